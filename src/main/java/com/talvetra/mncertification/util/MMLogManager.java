/*
 * Sets up the MMFile logging pipeline in the static initializer, then lets callers append JSON
 * lines under one business key and force an upload. Initialization builds a config from the
 * MNFCService context and app id, plus a common header whose body is JSON holding the user agent,
 * app id and device id, and installs it. Only a zero install code sets hasInited. write and
 * forceUploadMMFile do nothing until that flag is set. init runs only from the static block, so a
 * null context at first class load leaves file logging off for the life of the process.
 */
package com.talvetra.mncertification.util;

import android.content.Context;
import android.os.Build;

import com.cosmos.mdlog.MDLog;
import com.cosmos.mmfile.DefaultMMFileUploader;
import com.cosmos.mmfile.MMFileConfig;
import com.cosmos.mmfile.MMFileHelper;
import com.cosmos.mmfile.MMLogInfo;
import com.talvetra.mncertification.MNFCService;
import com.talvetra.mncertification.MNLogger;
import com.talvetra.resdownloader.utils.SDKUtils;
import com.mm.mdata.MData;
import com.momo.xscan.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MMLogManager {

    // 日志业务标识
    private static final String BUSINESS_KEY = "mmface-sdk";

    /**
     * Becomes true only on a zero install code and is never reset.
     */
    private static volatile boolean hasInited = false;

    static {
        // Runs once, on first use of the class; MNFCService must already hold a context by then.
        init();
    }

    private static void init() {
        // 构建公参分类
        List<String> heads = new ArrayList<>(2);

        // The only header category is "common", paired below with the JSON body from
        // getCommonBody.
        heads.add("common");

        Context context = MNFCService.getInstance().getContext();
        if (context == null) {
            return;
        }

        String appId = MNFCService.getInstance().getAppId();

        // Cache and log directories are both the app's private files dir; logs are compressed but
        // not encrypted, and the upload strategy is given 60*60 = 3600.
        MMFileConfig config = new MMFileConfig.Builder()
                .cacheDir(context.getFilesDir().getAbsolutePath())
                .appId(appId)
                .deviceId(MData.getMmuid(context))
                .commonInfo(new MMLogInfo(heads, getCommonBody()))
                .logDir(context.getFilesDir().getAbsolutePath())
                .uploader(new DefaultMMFileUploader(MData.getMmuid(context), appId) {
                    @Override
                    public boolean upload(String file) {
                        // Delegates to the default uploader and only adds a debug log of the
                        // boolean result.
                        boolean result = super.upload(file);
                        MNLogger.d("CVCENTER_-API", "upload Log result:%b", String.valueOf(result));
                        return result;
                    }
                })
                .isCrypt(false)
                .isCompress(true)
                .logUploadStrategy(60*60)
                .filePrefix("mnfc_log_")
                .build();


        // Registers this config for BUSINESS_KEY; the returned code is logged whatever its value.
        int code = MMFileHelper.install(config , new String[]{BUSINESS_KEY});
        if (code == 0){
            hasInited =  true;
        }
        MNLogger.e("CVCENTER_" , "MMFileHelper install:" + code);
    }

    private static String getCommonBody() {
        JSONObject jsonObject = new JSONObject();
        // Any Throwable while filling the object is logged and swallowed, so the header stays
        // valid JSON, possibly missing the later keys.
        try {
            String userAgent = getUserAgent();
            MNLogger.d("MMLoggerManager", userAgent);
            jsonObject.put("useragent", userAgent);

            MNFCService instance = MNFCService.getInstance();
            jsonObject.put("appId" , instance.getAppId());
            jsonObject.put("deviceId" , MData.getMmuid(instance.getContext()));
        } catch (Throwable th) {
            MDLog.printErrStackTrace("CVCENTER_" , th);
        }
        return jsonObject.toString();
    }

    /**
     * Builds the text "packageName/appVersion Android/VERSION (model; Android release; Gapps 0;
     * lang_COUNTRY; 1; manufacturer)".
     */
    private static String getUserAgent() {
        StringBuffer sb = new StringBuffer();

        Context context = MNFCService.getInstance().getContext();

        // A null context gives placeholder names instead of an exception.
        String packageName = context == null ? "context.null" : Utils.getPackageName(context);
        String appVersion = context == null ? "contextNull" : Utils.getAppVersionName(context);

        sb.append(packageName)
                .append("/")
                .append(appVersion)
                .append(" ");

        sb.append("Android").append("/").append(MNFCService.VERSION).append(" ");
        sb.append("(");
        sb.append(SDKUtils.getModle())
                .append(";").append(" ");
        sb.append("Android")
                .append(" ")
                .append(Build.VERSION.RELEASE);
        sb.append(";")
                .append(" Gapps 0")
                .append(";").append(" ");
        sb.append(Locale.getDefault().getLanguage())
                .append("_")
                .append(Locale.getDefault().getCountry());

        sb.append(";").append(" ");
        sb.append("1")
                .append(";").append(" ");
        sb.append(SDKUtils.getManufacturer());

        sb.append(")");

        try {
            // Encodes with the platform default charset and decodes as UTF-8; Android's default is
            // UTF-8, so the text comes back unchanged, and a failure returns the plain string.
            return new String(sb.toString().getBytes(), "UTF-8");
        } catch (Exception e) {
            return sb.toString();
        }
    }

    public static void forceUploadMMFile (){
        try {
            // Skips quietly when install failed or never ran.
            if (!hasInited){
                return;
            }
            MMFileHelper.forceUploadMMFile(BUSINESS_KEY);
        }
        catch (Exception ex) {
            MNLogger.e("MMLoggerManager", "forceUploadMMFile exception :" + ex);
        }
    }

    public static void write(String content) {
        MNLogger.d("MMLogManager", content);
        // Content always goes to the debug log, even when the file log is off.
        if (!hasInited) {
            return;
        }
        try {
            // Helper exceptions are logged, not passed on to the caller.
            MMFileHelper.write(BUSINESS_KEY, content);
        }
        catch (Exception e) {
            MNLogger.e("MMLoggerManager", " exception :" + e);
        }
    }

}
