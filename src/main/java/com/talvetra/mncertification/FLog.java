/*
 * Appends timestamped lines to a fixed log file on external storage, but only while the static
 * flag TOGGLE_WRITE_FILE is true.
 */
package com.talvetra.mncertification;

import android.support.annotation.Keep;

import com.momo.xscan.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@Keep
public class FLog {

    /**
     * Defaults to false, so log returns at once until some caller sets this; it is read again on
     * every call.
     */
    public static boolean TOGGLE_WRITE_FILE = false;

    @Keep
    public static void log(String tag, String log) {
        if (!TOGGLE_WRITE_FILE) {
            return;
        }
        File logFile = new File("/sdcard/mm.log");
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            String date = simpleDateFormat.format(new Date());
            // Each entry looks like "HH:mm:ss---  tag_log" plus a newline and is appended (the
            // last argument is true). Any exception is printed and swallowed, so logging never
            // throws to the caller.
            FileUtil.writeStr(logFile, date + "---  " + tag + "_" + log + "\n", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
