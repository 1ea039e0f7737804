// Stand-in for the model downloader's device helper, which can't be had.
package com.talvetra.resdownloader.utils;

import android.os.Build;

public class SDKUtils {

    public static String getModle() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
