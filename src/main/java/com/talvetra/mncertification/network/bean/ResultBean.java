package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

/**
 * Common shape of every server answer: {"code":..., "message":..., "data":{"ec":..., ...}}.
 * Gson fills data with the subclass's own data type.
 */
@Keep
public class ResultBean<D extends BaseDataBean> {
    private int code;
    private String message;
    private D data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public D getData() {
        return data;
    }
}
