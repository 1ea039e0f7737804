// Stand-in for the debug logger, which can't be had: android.util.Log.
package com.cosmos.mdlog;

import android.util.Log;

public class MDLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void printErrStackTrace(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }
}
