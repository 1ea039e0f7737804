// Stand-in for the scanner SDK's OkHttp callback, which can't be had.
package com.momo.xscan.net.http.callback;

import com.momo.xscan.utils.MainThreadExecutor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses a response on OkHttp's thread and delivers onSuccess on the main thread; a failed call
 * or an HTTP error status reaches onError(call, e) on OkHttp's thread. A parse that throws hands
 * onSuccess a null result.
 */
public abstract class AbstractCallback<T> implements Callback {

    public abstract T onParseResponse(Response response);

    public abstract void onSuccess(T result);

    public abstract void onError(Call call, Exception e);

    @Override
    public void onFailure(Call call, IOException e) {
        onError(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            response.close();
            onError(call, new IOException("HTTP " + response.code() + " " + response.message()));
            return;
        }
        T parsed;
        try {
            parsed = onParseResponse(response);
        } catch (RuntimeException e) {
            parsed = null;
        } finally {
            response.close();
        }
        final T result = parsed;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }
}
