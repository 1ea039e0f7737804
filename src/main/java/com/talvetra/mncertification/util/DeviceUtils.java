package com.talvetra.mncertification.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.talvetra.mncertification.MNFCService;

import java.lang.reflect.Method;

public class DeviceUtils {

    /**
     * Describes the active network, e.g. "WIFI" or "MOBILE-LTE". Before init there is no context,
     * which gives "unknown"; no connected network gives "none".
     */
    public static String netWorkDescrip() {
        Context context = MNFCService.getInstance().getContext();
        if (context == null) {
            return "unknown";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        String type = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "OTHER";
        String subtype = info.getSubtypeName();
        return TextUtils.isEmpty(subtype) ? type : type + "-" + subtype;
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * MIUI sets ro.miui.notch to 1 on notch screens.
     */
    public static boolean isNotchScreenForMiUi() {
        return "1".equals(getSystemProperty("ro.miui.notch"));
    }

    /**
     * android.os.SystemProperties is hidden from apps, so it is read by reflection; any failure
     * reads as an empty value.
     */
    private static String getSystemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
