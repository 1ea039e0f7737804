/*
 * Holds a single int field, ec, read and written through a plain getter and setter.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

@Keep
public class BaseDataBean {
    private int ec;

    public int getEc() {
        return ec;
    }

    public void setEc(int ec) {
        this.ec = ec;
    }
}
