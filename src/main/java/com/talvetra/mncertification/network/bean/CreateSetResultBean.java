/*
 * Carries the set id that a server answer returns in its data; @Keep keeps the field name matching
 * its JSON key.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

@Keep
public class CreateSetResultBean extends ResultBean<CreateSetResultBean.DataBean> {

    @Keep
    public static class DataBean extends BaseDataBean {
        private String setId;

        public String getSetId() {
            return setId;
        }
    }
}
