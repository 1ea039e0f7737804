// Stand-in for the scanner SDK's HTTP helper, which can't be had: form and multipart posts on OkHttp.
package com.momo.xscan.net;

import com.momo.xscan.net.http.callback.AbstractCallback;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestUtils {

    private static final MediaType IMAGE = MediaType.parse("image/jpeg");

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Posts the params as a URL-encoded form; null values are left out.
     */
    public static <T> void postEncodeRequest(String url, Map<String, Object> params, AbstractCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        post(url, body.build(), callback);
    }

    /**
     * Posts the params and the files, each as a part named "file", as a multipart form.
     */
    public static <T> void postEncodeFile(String url, List<File> files, Map<String, Object> params, AbstractCallback<T> callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        for (File file : files) {
            if (file != null) {
                body.addFormDataPart("file", file.getName(), RequestBody.create(IMAGE, file));
            }
        }
        post(url, body.build(), callback);
    }

    private static void post(String url, RequestBody body, AbstractCallback<?> callback) {
        sClient.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }
}
