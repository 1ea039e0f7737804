/*
 * Carries the person id that a registration answer returns, as the type Gson fills for
 * ResultBean's data.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

@Keep
public class RegisterResultBean extends ResultBean<RegisterResultBean.DataBean> {

    @Keep
    public static class DataBean extends BaseDataBean {
        private String personId;

        public String getPersonId() {
            return personId;
        }
    }
}
