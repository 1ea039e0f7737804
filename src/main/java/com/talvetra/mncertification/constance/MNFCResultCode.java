/*
 * Result codes delivered to a caller's onError. 0 is success, 1001–1005 are service and network
 * failures, 2001–2010 are capture-session failures, and 3001–3003 are missing image, person or
 * face-set errors.
 */
package com.talvetra.mncertification.constance;

import com.momo.xscan.utils.keepflag.KeepAllFlagInterface;

/**
 * 接口返回结果码
 */
public interface MNFCResultCode extends KeepAllFlagInterface {
    int SUCCESS = 0;    // 正常返回

    /**
     * MNRequest uses this for the server's parameter error, 10002.
     */
    int ERROR_LOCAL_SERVICE = 1001;  //RPC服务异常

    int ERROR_NETWORK = 1002;    // 网络错误

    int ERROR_INVALID_APPID = 1003;  //APPID无效

    /**
     * Reported when a response cannot be parsed, or when it carries no data object.
     */
    int ERROR_SERVER = 1004;            //服务器错误

    int ERROR_IN_BLACKLIST = 1005;   //该用户不允许使用我们的服务

    int ERROR_USER_CANCELED = 2001;  //用户取消活体采集.

    int ERROR_TIME_OUT = 2002;       //操作超时

    int ERROR_NOT_LIVENESS = 2003;   //疑似伪造

    int ERROR_FACE_CHANGED = 2004;   //人脸差异较大

    int ERROR_FACE_LOSED = 2005;    //人脸丢失

    int ERROR_FAILED_TOO_MANY_TIMES = 2006;   //失败次数过多

    int ERROR_PERMISSION_CAMERA_NOT_DENIED = 2007; //未授权使用相机

    int ERROR_PERMISSION_SDCARD_NOT_DENIED = 2008; //未授权使用sdcard

    int ERROR_USER_BACKGROUND = 2009;               //用户进入后台

    int ERROR_BASE_FACE_INVALID = 2010;               //选择帧已损坏，请重新选择

    int ERROR_IMG_INVALID_ERROR = 3001;             //图片id无效

    int ERROR_PERSON_ID_INVALID_ERROR = 3002;       //个人库中不存该ID

    int ERROR_SET_ID_INVALID_ERROR = 3003;          //人脸库不存在
}
