/*
 * Accumulates one face-detection session's metrics in a shared static LogInfo through the log
 * methods, then forcePush serializes it with Gson, hands the JSON to MMLogManager, starts a fresh
 * LogInfo and forces an upload. logCVDownload bypasses that state and writes its own JSON record
 * at once.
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

public class MNLogger {

    private static final String TAG = "MNLogger_";
    /**
     * Replaced by forcePush, so each pushed record holds only what was logged since the previous
     * push.
     */
    private static LogInfo sLogInfo = new LogInfo();

    public static void logLocalError(int errorCode) {
        List<Integer> local_errors =  sLogInfo.getVideo_detect_local_error();
        local_errors.add(errorCode);
    }

    public static void logInteractType(int interactType) {
        List<Integer> interactTypes = sLogInfo.getVideo_interactive_type();
        interactTypes.add(interactType);
    }

    public static void logResult(int result) {
        sLogInfo.setVideo_detect_result(result);
    }

    public static void logQuality(String quality){
        Map<String,Integer> results = sLogInfo.getVideo_face_qualitys();

        // Counts calls per quality key: the first "blur" stores 1, the second 2; the put is
        // required because num++ rebinds a new Integer rather than changing the one held in the
        // map.
        Integer num = results.get(quality);
        if(num!=null){
            num++;
            results.put(quality,num);
        }
        else {
            results.put(quality,1);
        }
    }

    public static void logTimeOut(int second){
        List<Integer> timeouts = sLogInfo.getVideo_interactive_timeout_type();
        timeouts.add(second);
    }

    public static void logDetectType(String json){
        sLogInfo.setVideo_detect_type(json);
    }

    public static void logNetworkErrors(String errorDes){
        List<String> networkErrors = sLogInfo.getVideo_detect_network_errors();
        networkErrors.add(errorDes);
    }

    public static void logLogs(String logs){
        String saveLogs = sLogInfo.getVideo_detect_logs();
        // Each entry ends with a newline, so saved "a\n" plus "b" becomes "a\nb\n"; null or empty
        // saved text starts fresh.
        if(TextUtils.isEmpty(saveLogs)){
            sLogInfo.setVideo_detect_logs(logs+"\n");
        }
        else {
            sLogInfo.setVideo_detect_logs(saveLogs+logs+"\n");
        }
    }

    public static void logCVDownload(String modelName,int errorType,String errorMsg){
        JSONObject json = new JSONObject();

        try {
            json.put("business_category",2);
            json.put("business_id","momopreviewlc");

            json.put("model_name",modelName);
            json.put("model_error_type",errorType);
            json.put("model_error_msg",errorMsg);
            json.put("model_sd_free",getFreeStorage());
        } catch (JSONException e) {
            MLog.printErrStackTrace(TAG,e);
        }

        // Written even when a put fails, carrying whatever fields were added before the exception.
        MMLogManager.write(json.toString());
    }

    private static long getFreeStorage(){
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getAvailableBytes();
        }
        catch (Exception e){
            MLog.printErrStackTrace(TAG,e);
            // -1 marks unreadable storage in the model_sd_free field.
            return -1;
        }
    }

    public static void forcePush() {
        try{
            Gson gson = new Gson();
            String jsonString =  gson.toJson(sLogInfo,LogInfo.class);
            MMLogManager.write(jsonString);
        }catch (Exception e){
            MLog.e(TAG,"LogInfo生成json失败");
        }

        // Reset runs even when serialization fails, so that session's metrics are dropped rather
        // than retried.
        sLogInfo = new LogInfo();
        MMLogManager.forceUploadMMFile();
    }
}
