/*
 * Holds a comparison answer's data: a double match score, a float beauty score and an integer
 * quality code, filled by Gson and kept by @Keep so the field names still match the JSON keys.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

@Keep
public class CompareResultBean extends ResultBean<CompareResultBean.DataBean> {

    @Keep
    public static class DataBean extends BaseDataBean {
        private double score;
        private float beautyScore;
        private int qualityCode;

        public double getScore() {
            return score;
        }

        public float getBeautyScore() {
            return beautyScore;
        }

        public int getQualityCode() {
            return qualityCode;
        }
    }
}
