/*
 * Builds face-service requests and funnels every response through ResultDealCallback. Each public
 * method puts appId and its own fields into a parameter map, then posts through RequestUtils.
 * Requests with images as files go as multipart uploads; all others go as form-encoded requests.
 * ResultDealCallback parses the body into the given bean with a shared Gson and sorts the outcome.
 * A null parse, a code other than 10000, missing data or a nonzero ec reach callback.onError with
 * a translated MNFCResultCode. Otherwise callback.onSuccess gets the bean. Transport failures are
 * posted to the main thread as ERROR_NETWORK.
 */
package com.talvetra.mncertification.network;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talvetra.mncertification.MNLogger;
import com.talvetra.mncertification.constance.MNFCResultCode;
import com.talvetra.mncertification.network.bean.CompareResultBean;
import com.talvetra.mncertification.network.bean.CreateSetResultBean;
import com.talvetra.mncertification.network.bean.MatchNResultBean;
import com.talvetra.mncertification.network.bean.RegisterResultBean;
import com.talvetra.mncertification.network.bean.ResultBean;
import com.talvetra.mncertification.network.bean.UploadResultBean;
import com.talvetra.mncertification.util.MMLogger;
import com.momo.xscan.bean.MNImage;
import com.momo.xscan.net.RequestUtils;
import com.momo.xscan.net.http.callback.AbstractCallback;
import com.momo.xscan.net.http.callback.OnResultCallback;
import com.momo.xscan.utils.MainThreadExecutor;
import com.momo.xscan.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * 请求类
 */

public class MNRequest {

    /**
     * 服务器返回的结果码
     */
    public static final int CODE_SUCCESS = 10000;       //成功

    /**
     * Equals ServerCode.ERROR_SERVER, which matchServerCode maps to MNFCResultCode.ERROR_SERVER.
     */
    public static final int CODE_SERVER_ERROR = 10001;  // 服务器错误

    public static final int CODE_PARAMS_ERROR = 10002;  // 参数有误

    public static final int CODE_INNER_ERROR = 20001;  // 服务器错误码

    public static final int CODE_EMPTY_ERROR = 20002;  // 服务器错误码

    /**
     * 图片类型
     */
    public static final int IMG_URL = 1;                // 图片链接
    /**
     * These values, with IMG_URL, are sent as the type parameter and choose which image field or
     * file the request carries. compareWithPerson handles 1 to 3; matchN also handles 4.
     */
    public static final int IMG_FEATURE = 2;            //图片特征
    public static final int IMG_BYTE = 3;               //图片字节
    public static final int IMG_PERSONID = 4;           //personId


    /**
     * One Gson instance, shared by every ResultDealCallback, parses response bodies.
     */
    private static Gson sGson = new Gson();             // 解析json工具

    /**
     * Every endpoint below is this base plus a path. The system property mnfc.url.base points it
     * at another server.
     */
    private static final String URL_BASE = System.getProperty("mnfc.url.base", "https://face-api.example");
    /**
     * Every endpoint string is built once, when the class loads. A change to mnfc.url.base after
     * that has no effect.
     */
    private static final String URL_UPLOAD_BASE_IMGS = URL_BASE + "/uploadBaseImg";    // 上传基准帧

    private static final String URL_UPLOAD_4_IMGS = URL_BASE + "/uploadOtherImg";  // 上传返回图片

    private static final String URL_REGISTER = URL_BASE + "/register";                //注册

    private static final String URL_1_WITH_1 = URL_BASE + "/matchOne";                // 1:1

    private static final String URL_CREATE_SET = URL_BASE + "/createSet";               //创建人脸库

    private static final String URL_MATCH_N = URL_BASE + "/matchN";       // 1:N

    /**************上传基准帧************************/

    /**
     * 上传基准帧图片信息
     *
     * @param mnImages
     * @param appId
     * @param resultCallback 返回链接
     */
    public static void uploadBaseImgs(List<MNImage> mnImages, final String appId, final OnResultCallback<UploadResultBean> resultCallback) {
        List<File> files = new ArrayList<File>(mnImages.size());
        // Only the first image's file is uploaded as the base frame. With an empty list, the
        // request is still sent, carrying no file.
        if (mnImages.size() > 0) {
            files.add(mnImages.get(0).bitmapInfo.mFile);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        // The name uploadBaseImg makes ResultDealCallback.onError also record network failures
        // through MMLogger.logNetworkErrors.
        RequestUtils.postEncodeFile(URL_UPLOAD_BASE_IMGS, files, params,
                new ResultDealCallback<UploadResultBean>("uploadBaseImg", UploadResultBean.class, resultCallback));
    }

    /**
     * Uploads every image except index 0, which uploadBaseImgs sends, together with the guids. For
     * example, five images produce four files here.
     */
    public static void uploadRestImgs(String appId, List<MNImage> mnImages, List<String> guids, OnResultCallback<UploadResultBean> resultCallback) {
        List<File> files = new ArrayList<File>(mnImages.size());
        for (int i = 0; i < mnImages.size(); i++) {
            if (i == 0) {
                continue;
            }
            files.add(mnImages.get(i).bitmapInfo.mFile);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);

        // The guid list becomes one JSON array string, such as ["a","b"], so it travels in a
        // single form field.
        JSONArray jsonArray = new JSONArray();
        for (String guid : guids) {
            jsonArray.put(guid);
        }
        params.put("guids", jsonArray.toString());
        // uploadOtherImg is not one of the names onError logs, so network failures here only reach
        // the callback.
        RequestUtils.postEncodeFile(URL_UPLOAD_4_IMGS, files, params,
                new ResultDealCallback<UploadResultBean>("uploadOtherImg", UploadResultBean.class, resultCallback));
    }

    /**
     * 注册
     *
     * @param appId
     * @param mnImages
     * @param callback
     */
    public static void register(String appId, List<MNImage> mnImages, final OnResultCallback<RegisterResultBean> callback) {
        Map<String, Object> parms = new HashMap<>();
        parms.put("appId", appId);

        // All images are serialized together by MNImage.generatePostPB. They are sent
        // Base64-encoded in the single imgMsg field, not as file parts.
        byte[] imgMsgs = MNImage.generatePostPB(mnImages);
        String imgMsg = Utils.byte2Base64(imgMsgs);
        parms.put("imgMsg", imgMsg);

        // register is the other method name whose network failures onError also logs through
        // MMLogger.
        RequestUtils.postEncodeRequest(URL_REGISTER, parms,
                new ResultDealCallback<RegisterResultBean>("register", RegisterResultBean.class, callback));
    }

    /**
     * 一比一
     *
     * @param imgUrl
     */
    public static void comparePersonWithImgUrl(@NonNull String appId, String imgUrl, @NonNull final String personId
            , @NonNull final OnResultCallback<CompareResultBean> callback) {
        // Type IMG_URL makes compareWithPerson send imgUrl; the feature string and file list stay
        // null.
        compareWithPerson(appId, IMG_URL, personId, imgUrl, null, null, callback);
    }

    /**
     * 一比一
     *
     * @param imgMsg
     */
    public static void comparePersonWithImgMsg(@NonNull String appId, String imgMsg, @NonNull final String personId
            , @NonNull final OnResultCallback<CompareResultBean> callback) {
        // Type IMG_FEATURE makes compareWithPerson send imgMsg instead of a URL.
        compareWithPerson(appId, IMG_FEATURE, personId, null, imgMsg, null, callback);
    }

    /**
     * 一比一 基准帧 None 唯一
     *
     * @param imgFile
     */
    public static void comparePersonWithImgFile(String appId, File imgFile, String personId, OnResultCallback<CompareResultBean> callback) {
        // The file is wrapped in a one-element list because the multipart post takes a list. Type
        // IMG_BYTE routes it to that post.
        List<File> imgFiles = new ArrayList<>();
        imgFiles.add(imgFile);
        compareWithPerson(appId, IMG_BYTE, personId, null, null, imgFiles, callback);
    }

    /**
     * Shared 1:1 path. It always sends appId, personId and type. IMG_URL and IMG_FEATURE add their
     * field and post a form request. IMG_BYTE posts the files as multipart and returns early. Any
     * other type falls through to the form request with no image field.
     */
    private static void compareWithPerson(@NonNull String appId, int type, @NonNull final String personId, String imgUrl, String imgMsg, List<File> imgFile,
                                          @NonNull final OnResultCallback<CompareResultBean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("personId", personId);
        params.put("type", type);
        if (type == IMG_URL) {
            params.put("imgUrl", imgUrl);
        } else if (type == IMG_FEATURE) {
            params.put("imgMsg", imgMsg);
        } else if (type == IMG_BYTE) {
            // This anonymous subclass logs a match-one event on transport failure, then lets the
            // base class notify the caller.
            RequestUtils.postEncodeFile(URL_1_WITH_1, imgFile, params, new ResultDealCallback<CompareResultBean>("matchOne", CompareResultBean.class, callback) {
                @Override
                public void onError(Call call, Exception e) {
                    // The HTTP status is guessed from the exception text. A message containing 500
                    // is tagged 500, one containing 400 is tagged 400, and anything else is tagged
                    // unknown. A message containing both numbers is tagged 500 because that test
                    // runs first. String.valueOf turns a null message into "null", so contains
                    // cannot throw.
                    String httpStatus = "unknown";
                    if (String.valueOf(e.getMessage()).contains("500")) {
                        httpStatus = "500";
                    } else if (String.valueOf(e.getMessage()).contains("400")) {
                        httpStatus = "400";
                    }
                    MMLogger.logMatchOneEvent(personId, httpStatus, "使用bytes的：：：" + e.getMessage(), String.valueOf(MNFCResultCode.ERROR_NETWORK));
                    // The base onError still posts ERROR_NETWORK to the caller; without this call
                    // the caller would never hear of the failure.
                    super.onError(call, e);
                }
            });
            // Returning here keeps the form-encoded post below from also being sent.
            return;
        }
        // Form-encoded path for URL, feature and unrecognized types. Its failure log uses a
        // different prefix from the file path, so the two can be told apart.
        RequestUtils.postEncodeRequest(URL_1_WITH_1, params,
                new ResultDealCallback<CompareResultBean>("matchOne", CompareResultBean.class, callback) {
                    @Override
                    public void onError(Call call, Exception e) {
                        String httpStatus = "unknown";
                        if (String.valueOf(e.getMessage()).contains("500")) {
                            httpStatus = "500";
                        } else if (String.valueOf(e.getMessage()).contains("400")) {
                            httpStatus = "400";
                        }
                        MMLogger.logMatchOneEvent(personId, httpStatus, "with URL的：：：" + e.getMessage(), String.valueOf(MNFCResultCode.ERROR_NETWORK));
                        super.onError(call, e);
                    }
                });
    }

    /***********创建人脸库************************/
    public static void createSet(String appId, final OnResultCallback<CreateSetResultBean> onResultCallback) {
        Map<String, Object> parms = new HashMap<>();
        parms.put("appId", appId);

        // The two-argument constructor leaves the method name null. Failures here get no MMLogger
        // entry, and debug lines print "null" as the name.
        RequestUtils.postEncodeRequest(URL_CREATE_SET, parms, new ResultDealCallback<CreateSetResultBean>(CreateSetResultBean.class, onResultCallback));
    }

    /**************1:N*********************/
    public static void matchN(String appId, int type, String setId, float threshold, int topN, String imgUrl,
                              String imgMsg, File imgFile, String personId, OnResultCallback<MatchNResultBean> callback) {
        // threshold and topN go to the server as given, with no range check here.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("type", type);
        params.put("setId", setId);
        params.put("threshold", threshold);
        params.put("topN", topN);

        if (type == IMG_URL) {
            params.put("imgUrl", imgUrl);
        } else if (type == IMG_FEATURE) {
            params.put("imgMsg", imgMsg);
        } else if (type == IMG_PERSONID) {
            params.put("personId", personId);
        } else if (type == IMG_BYTE) {
            // IMG_BYTE sends the single file as a multipart upload and returns, so the form post
            // below is skipped.
            List<File> files = new ArrayList<>(1);
            files.add(imgFile);
            RequestUtils.postEncodeFile(URL_MATCH_N, files, params, new ResultDealCallback<MatchNResultBean>(MatchNResultBean.class, callback));
            return;
        }
        // Types 1, 2 and 4, and any unknown value, use the form-encoded request.
        RequestUtils.postEncodeRequest(URL_MATCH_N, params, new ResultDealCallback<MatchNResultBean>(MatchNResultBean.class, callback));
    }


    /**************************中间层（解析数据）***************************/
    /**
     * 对结果进行处理 ，判断失败和成功
     * 业务成功 CODE=10000 ec=0
     * @param <T>
     */
    private static class ResultDealCallback<T extends ResultBean> extends AbstractCallback<T> {
        private static final String TAG = "ResultCallBack";
        /**
         * Final receiver of every outcome, whether success, translated server error or network
         * error.
         */
        OnResultCallback<T> callback;
        /**
         * Bean class that Gson parses each response body into.
         */
        private Class<T> clazz;

        /**
         * Null when built with the two-argument constructor. In onSuccess, matchOne failures go to
         * logMatchOneEvent and failures under any other non-null name go to logNetworkErrors.
         * onError logs only uploadBaseImg and register.
         */
        private String mMethodName;

        public ResultDealCallback(String methodName, Class<T> clazz, OnResultCallback<T> callback) {
            this.mMethodName = methodName;
            this.clazz = clazz;
            this.callback = callback;
        }

        public ResultDealCallback(Class<T> clazz, OnResultCallback<T> callback) {
            this.clazz = clazz;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T onParseResponse(Response response) {

            // The body is read once as a whole string, since an OkHttp body can be consumed only
            // once. It is logged, then parsed into clazz.
            try {
                String str = response.body().string();
                MNLogger.d(TAG, mMethodName + " Response :" + response +str);
                return sGson.fromJson(str, clazz);
            } catch (IOException | JsonParseException e) {
                MNLogger.d(TAG, " Response parse error:" + e.getMessage());
                e.printStackTrace();
            }
            // An IO or JSON syntax failure ends here with null, which onSuccess reports as
            // ERROR_SERVER.
            return null;
        }


        /**
         * Transport-level failure: no response was parsed, so the code is always ERROR_NETWORK
         * with the exception message.
         */
        public void onError(Call call, final Exception e) {
            MNLogger.d(TAG, " Response net error:" + e.getMessage());
            if (mMethodName != null && (mMethodName.equals("uploadBaseImg") || mMethodName.equals("register"))) {
                MMLogger.logNetworkErrors(mMethodName + "-" + MNFCResultCode.ERROR_NETWORK + "-onError::" + e);
            }
            // Delivery is posted through MainThreadExecutor, whereas onSuccess calls the callback
            // on whichever thread runs it.
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(MNFCResultCode.ERROR_NETWORK, e.getMessage());
                }
            });
        }

        /**
         * Checks run in a fixed order: null result, then top-level code, then data and ec. The
         * data object is examined only once the code is 10000.
         */
        @Override
        public void onSuccess(T result) {
            if (result == null) {
                if (mMethodName != null) {
                    if (mMethodName.equals("matchOne")) {
                        MMLogger.logMatchOneEvent("", "0", "解析json失败", String.valueOf(MNFCResultCode.ERROR_SERVER));
                    } else {
                        MMLogger.logNetworkErrors(mMethodName + "-" + MNFCResultCode.ERROR_SERVER + "-json解析失败");
                    }
                }
                MNLogger.d(TAG, mMethodName + " Response server error: result == null");
                // A null result means the body could not be read or parsed.
                callback.onError(MNFCResultCode.ERROR_SERVER, "result is null");

            } else if (result.getCode() != CODE_SUCCESS) {
                if (mMethodName != null) {
                    if (mMethodName.equals("matchOne")) {
                        MMLogger.logMatchOneEvent("", String.valueOf(result.getCode()), result.getMessage() + ",getCode() != 10000", String.valueOf(matchServerCode(result.getCode())));
                    } else {
                        MMLogger.logNetworkErrors(mMethodName + "-" + result.getCode() + "-code != 10000");
                    }
                }
                MNLogger.d(TAG, mMethodName + " Response server error:" + result.getCode());
                // matchServerCode translates the top-level code. For example, 10003 becomes
                // ERROR_INVALID_APPID (1003). An unmapped code such as 10005 passes through
                // matchBusinessCode unchanged and reaches the caller as 10005.
                callback.onError(matchServerCode(result.getCode()), "request failure");

            } else if (result.getData() == null || result.getData().getEc() != 0) {
                // Reached only with code 10000. A missing data object counts as failure in the
                // same way as a nonzero ec.
                MNLogger.d(TAG, mMethodName + " Response server error: result.getData().getEc() != 0");
                if (mMethodName != null) {
                    if (mMethodName.equals("matchOne")) {
                        MMLogger.logMatchOneEvent("", result.getData() == null ? "data==null" : String.valueOf(result.getData().getEc()), "getData().getEc() != 0", result.getData() == null ? "data==null" : String.valueOf(matchBusinessCode(result.getData().getEc())));
                    } else {
                        MMLogger.logNetworkErrors(mMethodName + "-" + (result.getData() == null ? "data==null" : String.valueOf(result.getData().getEc())) + "-ec != 0 , business error");
                    }
                }
                // 无 data 时按服务器错误处理
                callback.onError(result.getData() == null ? MNFCResultCode.ERROR_SERVER : matchBusinessCode(result.getData().getEc()), "business error");

            } else {
                // Only a result with code 10000, non-null data and ec 0 reaches the caller's
                // onSuccess.
                callback.onSuccess(result);
            }
        }

        /**
         * 服务器返回错误码映射到业务码
         *
         * @param ec
         * @return
         */
        private int matchBusinessCode(int ec) {
            // Translates a data-level ec into an MNFCResultCode. For example, 10023 becomes
            // ERROR_SET_ID_INVALID_ERROR (3003) and 10012 becomes 3002.
            switch (ec) {
                // ERROR_URL_INVALID maps to the image-id code.
                case ServerCode.ERROR_URL_INVALID:
                    return MNFCResultCode.ERROR_IMG_INVALID_ERROR;
                case ServerCode.ERROR_PERSONID_NOT_EXISTS:
                    return MNFCResultCode.ERROR_PERSON_ID_INVALID_ERROR;
                case ServerCode.ERROR_SETID_INVALID:
                    return MNFCResultCode.ERROR_SET_ID_INVALID_ERROR;
                case ServerCode.ERROR_BASE_FACE_INVALID:
                    return MNFCResultCode.ERROR_BASE_FACE_INVALID;
                case ServerCode.ERROR_IN_BLACKLIST:
                    return MNFCResultCode.ERROR_IN_BLACKLIST;
                default:
                    // Any unlisted ec is returned as is, so callers can receive raw server codes.
                    return ec;
            }
        }

        /**
         * 请求失败错误码映射到业务码
         *
         * @param serverCode
         * @return
         */
        private int matchServerCode(int serverCode) {
            // Translates a top-level code other than 10000. Unlisted values fall through to
            // matchBusinessCode, so 10023 at top level still becomes 3003.
            switch (serverCode) {
                case ServerCode.ERROR_SERVER:
                    return MNFCResultCode.ERROR_SERVER;      //服务器出错
                case ServerCode.ERROR_APPID_INVALID:
                    return MNFCResultCode.ERROR_INVALID_APPID;     //APPID无效
                case ServerCode.ERROR_PARAMS:
                    // The server's parameter error, 10002, maps to ERROR_LOCAL_SERVICE (1001).
                    return MNFCResultCode.ERROR_LOCAL_SERVICE;       //参数错误
                case ServerCode.ERROR_IMG_INVALID:
                    return MNFCResultCode.ERROR_IMG_INVALID_ERROR;            //图片无效
                case ServerCode.ERROR_IN_BLACKLIST:
                    return MNFCResultCode.ERROR_IN_BLACKLIST;            //加入黑名单
                default:
                    return matchBusinessCode(serverCode);
            }
        }
    }
}
