/*
 * Collects one liveness session's events into a static LogInfo, then flushes it as a JSON line
 * through MMLogManager and starts a fresh record. The log methods change the shared LogInfo in
 * place: they append to lists, count quality codes in a map, set the result and type, and grow the
 * logs text line by line. forcePush serializes the record with Gson, writes it, replaces it with a
 * new LogInfo and asks for an upload. logCVDownload and logMatchOneEvent skip the session record
 * and write a standalone error JSON at once.
 */
package com.talvetra.mncertification.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talvetra.resdownloader.log.MLog;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MMLogger {

    private static final String TAG = "MNLogger_";

    /**
     * Replaced in forcePush, so events logged after a push go into the next record.
     */
    private static LogInfo sLogInfo = new LogInfo();

    public static void logLocalError(int error) {

        List<Integer> errors = sLogInfo.getVideo_detect_local_error();
        // Appends through the getter's live list; duplicates are kept, so each occurrence is
        // recorded in order.
        errors.add(error);
    }

    public static void logInteractType(int type) {

        List<Integer> interactors = sLogInfo.getVideo_interactive_type();
        interactors.add(type);
    }

    public static void logResult(int result) {

        sLogInfo.setVideo_detect_result(result);
    }

    public static void logQuality(String code) {

        Map<String, Integer> quality = sLogInfo.getVideo_face_qualitys();
        // Counts each code separately; for example, logging "A", "B", "A" leaves {A=2, B=1}.
        Integer times = quality.get(code);
        if (times != null) {
            times = times + 1;
            quality.put(code, times);
        } else {
            quality.put(code, 1);
        }
    }

    public static void logTimeOut(int type) {

        List<Integer> timeouts = sLogInfo.getVideo_interactive_timeout_type();
        timeouts.add(type);
    }


    public static void logDetectType(String type) {

        sLogInfo.setVideo_detect_type(type);
    }

    public static void logNetworkErrors(String errorDes) {

        List<String> logs = sLogInfo.getVideo_detect_network_errors();
        logs.add(errorDes);
    }

    public static void logLogs(String log) {
        String logs = sLogInfo.getVideo_detect_logs();
        // Each entry ends with a newline; for example, "x" then "y" gives "x\ny\n".
        if (TextUtils.isEmpty(logs)) {
            sLogInfo.setVideo_detect_logs(log + "\n");
        } else {
            sLogInfo.setVideo_detect_logs(logs + log + "\n");
        }
    }

    public static void cancelExitMark() {
        // Read, increment, write back: counts the session's cancel exits.
        int count = sLogInfo.getVideo_cancel_exit_count();
        count ++;
        sLogInfo.setVideo_cancel_exit_count(count);
    }

    // CV 模型下载错误日志
    public static void logCVDownload(String modelName , int errorType , String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Category 2 with log_type face_log_error marks a model-download error, unlike the
            // session record's default category 1.
            jsonObject.put("business_category" , 2);
            jsonObject.put("log_type" , "face_log_error");
            jsonObject.put("perfStatType" , 10);
            jsonObject.put("business_id" , "momopreviewlc");
            jsonObject.put("model_name" , modelName);
            jsonObject.put("model_error_type" , errorType);
            jsonObject.put("model_error_msg" , errorMsg);
            // Free space in MB, or -1 when it cannot be read.
            jsonObject.put("model_sd_free" , getFreeStorage());
        }
        catch (JSONException e) {
            // A JSON failure is logged, and the partly filled object is still written below.
            MLog.printErrStackTrace(TAG , e);
        }

        MMLogManager.write(jsonObject.toString());
    }

    // 人脸比对事件的远端日志
    public static void logMatchOneEvent(String personID , String serverCode ,
                                        String errorMsg , String finalResult) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Category 3 marks a face-comparison network event; the network description is sampled
            // at call time.
            jsonObject.put("business_category" , 3);
            jsonObject.put("log_type" , "face_log_error");
            jsonObject.put("perfStatType" , 10);
            jsonObject.put("business_id" , "momopreviewlc");
            jsonObject.put("network_error_msg" , errorMsg);
            jsonObject.put("network_error_code" , serverCode);
            jsonObject.put("face_person_Id" , personID);
            jsonObject.put("network_result" , finalResult);
            jsonObject.put("network_status" , DeviceUtils.netWorkDescrip());
        }
        catch (JSONException e) {
            MLog.printErrStackTrace(TAG , e);
        }
        MMLogManager.write(jsonObject.toString());
    }

    // 返回MB为单位
    private static long getFreeStorage() {
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Converts bytes to MB with two integer divisions, e.g. 1,610,612,736 / 1024 / 1024 =
            // 1536.
            return stat.getAvailableBytes() / 1024 / 1024;
        } catch (Exception e) {
            MLog.printErrStackTrace(TAG , e);
            return -1;
        }
    }

    public static void forcePush() {
        try {
            Gson gson = new Gson();
            // Gson reads LogInfo's fields directly, so the field names become the JSON keys.
            String logGson = gson.toJson(sLogInfo , LogInfo.class);
            MMLogManager.write(logGson);
        } catch (Exception e) {
            MLog.e(TAG, "LogInfo生成json失败");
        }

        // The reset happens even when serialization failed, so a record that failed to serialize
        // is dropped, not retried.
        sLogInfo = new LogInfo();

        // Requested after the write and reset; it does nothing if MMLogManager did not initialize.
        MMLogManager.forceUploadMMFile();
    }


}
