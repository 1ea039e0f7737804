/*
 * Public-field holder for one comparison outcome: score, quality and result codes, person id, and
 * beauty score.
 */
package com.talvetra.mncertification.resultbean;

import android.support.annotation.Keep;

@Keep
public class CompareResult {
    public double score;
    public int qualityCode;
    public int resultCode;
    public String personId;
    public float beautyScore;
}
