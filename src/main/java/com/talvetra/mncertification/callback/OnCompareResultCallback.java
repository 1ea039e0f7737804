/*
 * Receives a face comparison outcome: a CompareResult on success, or an error code and message on
 * failure.
 */
package com.talvetra.mncertification.callback;

import com.talvetra.mncertification.resultbean.CompareResult;

public interface OnCompareResultCallback {

    void onSuccess(CompareResult compareResult);

     void onFailure(int code, String msg);
}
