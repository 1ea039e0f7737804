/*
 * Holds the list of guids that an upload answer returns; toString prints it as guids=[...], or
 * guids=null when the key was absent.
 */
package com.talvetra.mncertification.network.bean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class UploadResultBean extends ResultBean<UploadResultBean.DataBean> {

    @Keep
    public static class DataBean extends BaseDataBean {
        private List<String> guids;

        public List<String> getGuids() {
            return guids;
        }

        @Override
        public String toString() {
            return "guids=" + guids;
        }
    }
}
