/*
 * Writes to logcat under one fixed tag: d logs only after setEnable(true), while e always logs.
 */
package com.talvetra.mncertification;

import android.util.Log;

public class MNLogger {
    public static final String TAG = "lc_mn_certification";

    /**
     * Off by default, so d does nothing until setEnable(true) is called.
     */
    private static boolean DEBUG = false;

    public static void setEnable(boolean value) {
        DEBUG = value;
    }

    public static void d(String... msg) {
        if (DEBUG) {
            Log.d(TAG, appendStr(msg));
        }
    }

    /**
     * Joins the arguments, each followed by a space, with null shown as "null"; for example ("a",
     * null) gives "a null ", and a null array gives "null ".
     */
    private static String appendStr(String... args) {
        StringBuilder sb = new StringBuilder();
        if (args == null) {
            return "null ";
        }
        for (Object e : args) {
            sb.append(e == null ? "null" : e.toString()).append(" ");
        }
        return sb.toString();
    }

    public static void e(String msg, String appendMsg) {
        // Not gated by DEBUG; msg is added to the tag and appendMsg becomes the log text.
        Log.e(TAG + " " + msg, appendMsg);
    }
}
