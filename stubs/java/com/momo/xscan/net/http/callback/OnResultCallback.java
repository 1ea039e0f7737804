// Stand-in for the scanner SDK's request result callback, which can't be had.
package com.momo.xscan.net.http.callback;

public interface OnResultCallback<T> {

    void onSuccess(T result);

    void onError(int code, String msg);
}
