/*
 * Maps a one-to-many match answer: a ranked list of person ids with scores, plus a quality code,
 * which Gson parses into the nested beans from ResultBean's data object.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class MatchNResultBean extends ResultBean<MatchNResultBean.DataBean> {

    @Keep
    public static class DataBean extends BaseDataBean {
        /**
         * Best match first, as the server ranks them.
         */
        private List<ResultsBean> results;
        private int qualityCode;

        public List<ResultsBean> getResults() {
            return results;
        }

        public int getQualityCode() {
            return qualityCode;
        }

        @Keep
        public static class ResultsBean {
            /**
             * Gson leaves a key missing from the JSON at its default, so this reads null and score
             * reads 0.
             */
            private String personId;
            private double score;

            public String getPersonId() {
                return personId;
            }

            public double getScore() {
                return score;
            }
        }
    }
}
