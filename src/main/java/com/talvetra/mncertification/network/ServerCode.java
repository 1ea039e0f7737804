/*
 * Raw server codes. 10000 is success, and the other 100xx values are errors that MNRequest
 * translates into MNFCResultCode values. Codes with no mapping, such as ERROR_SENSITIVE_PERSON,
 * reach callers unchanged.
 */
package com.talvetra.mncertification.network;

import com.momo.xscan.utils.keepflag.KeepAllFlagInterface;

public class ServerCode implements KeepAllFlagInterface {
    /**
     * 服务器公用错误码
     */
    public static final int ERROR_SERVER = 10001;      //服务器出错
    /**
     * Same value as MNRequest.CODE_PARAMS_ERROR.
     */
    public static final int ERROR_PARAMS = 10002;     //参数错误
    public static final int ERROR_APPID_INVALID = 10003;     //APPID无效
    public static final int ERROR_IMG_INVALID = 10004;     //图片无效
    /**
     * Same value as MNRequest.CODE_SUCCESS, the code onSuccess requires.
     */
    public static final int SUCCESS = 10000;     //成功
    public static final int ERROR_SENSITIVE_PERSON = 10005;     //敏感人物

    /**
     * 校验错误码
     */
    public static final int ERROR_URL_INVALID = 10011;     //url无效
    /**
     * Maps to ERROR_PERSON_ID_INVALID_ERROR (3002).
     */
    public static final int ERROR_PERSONID_NOT_EXISTS = 10012;     //personid在个人库中不存在

    /**
     * 创建人脸库访问码
     */
    public static final int ERROR_IN_BLACKLIST = 10015;     //禁止访问

    /**
     * matchN(N:1)
     */
    public static final int ERROR_SETID_INVALID = 10023;     //setid不存或无效

    /**
     * 基准帧无效
     */
    public static final int ERROR_BASE_FACE_INVALID = 10027;     //基准帧无效
}
