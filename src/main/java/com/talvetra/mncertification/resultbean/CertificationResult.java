/*
 * Public-field result holder pairing an integer result code with a person id.
 */
package com.talvetra.mncertification.resultbean;

import android.support.annotation.Keep;

@Keep
public class CertificationResult {

    public int resultCode;
    public String personId;

}
