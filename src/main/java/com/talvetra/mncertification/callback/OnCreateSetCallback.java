package com.talvetra.mncertification.callback;

/**
 * Reports set creation: the new set id on success, or an error code alone on failure.
 */
public interface OnCreateSetCallback {

    void onSuccess(String setId);

    void onFailure(int code);
}
