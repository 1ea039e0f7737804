/*
 * Wraps Android logging under a shared tag plus the caller's sub-tag; d writes only while the
 * static switch set through setEnable is on.
 */
package com.talvetra.mncertification;

import android.util.Log;

public class Logger{
    public static final String TAG = "lc_mn_certification";
    private static boolean DEBUG = true;

    public static void setEnable(boolean b){
        DEBUG = b;
    }

    public static void d(String subTAG,String msg){
        if(DEBUG) Log.e(TAG + " "+subTAG,msg);
    }

    public static void e(String subTAG,String msg){
        //不受DEBUG开关影响 无论何时都打印日志
        Log.e(TAG + " "+subTAG,msg);
    }
}
