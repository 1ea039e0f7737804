// Stand-in for the scanner SDK's general helper, which can't be had.
package com.momo.xscan.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

public class Utils {

    public static String byte2Base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
