/*
 * Detects whether the device has a display cutout and how tall it is, caching both answers in
 * static fields so later calls skip the vendor probes. isNotchScreen picks a probe by
 * Build.MANUFACTURER, either reflection on a vendor-only framework class or a package-manager
 * feature flag, and falls back to false. getNotchHeight first asks isNotchScreen, then takes the
 * height from a vendor size query or from the status-bar dimension. The Context comes from the
 * MNFCService singleton, and the methods that need it return false or 0 when it is null.
 * isForceHideNotch separately reads a global setting.
 */
package com.talvetra.mncertification.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import com.cosmos.mdlog.MDLog;
import com.talvetra.mncertification.MNFCService;

import java.lang.reflect.Method;

/**
 * Android 获取刘海屏的高度
 *
 */

public class GameNotchScreenUtil {
    public static final String TAG = GameNotchScreenUtil.class.getSimpleName();

    /**
     * Cached cutout answer; it is only meaningful once isNotchScreenValueInited is true.
     */
    private static boolean isNotchScreen = false;

    private static boolean isNotchScreenValueInited = false;

    /**
     * Cached cutout height in pixels; it stays 0 on devices without a cutout.
     */
    private static int notchHeight = 0;

    private static boolean isNotchHeightValueInited = false;

    /**
     * Shared lock for both lazy probes, so only one thread runs a probe at a time.
     */
    private static final Object obj = new Object();

    /**
     * 判断是否是刘海屏手机
     * @return
     */
    public static boolean isNotchScreen() {
        // Fast path without locking: once the flag is set, the cached answer is returned and
        // logged.
        if (isNotchScreenValueInited) {
            MDLog.i(TAG, "isNotchScreen = " + isNotchScreen);
            return isNotchScreen;
        }
        synchronized (obj) {
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("vivo".equalsIgnoreCase(manufacturer)) {
                isNotchScreen = hasNotchInScreenForVivo();
            } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                Context context = MNFCService.getInstance().getContext();
                // Returns false without setting the inited flag, so a later call made once a
                // context exists probes again.
                if (context == null) {
                    return false;
                }
                isNotchScreen = hasNotchInScreenForHuawei(context);
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                isNotchScreen = hasNotchInScreenForOppo();
            } else if (DeviceUtils.isMIUI()) {
                isNotchScreen = DeviceUtils.isNotchScreenForMiUi();
            } else {
                isNotchScreen = false;
            }
        }
        // Marks the answer as cached after the lock is released, once the value has been stored.
        isNotchScreenValueInited = true;
        MDLog.i(TAG, "isNotchScreen = " + isNotchScreen);
        return isNotchScreen;
    }

    /**
     * 获取刘海高度，非刘海屏返回0
     * @return
     */
    public static int getNotchHeight() {
        Context context = MNFCService.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        // A device without a cutout reports 0 and never marks the height cached, so the cheap
        // check reruns on each call.
        if ( !isNotchScreen() ) {
            notchHeight = 0;
        } else {
            if ( !isNotchHeightValueInited ) {
                synchronized (obj) {
                    String manufacturer = android.os.Build.MANUFACTURER;
                    if ("huawei".equalsIgnoreCase(manufacturer)) {
                        // Index 1 of the vendor [width, height] array is the height; on any
                        // failure the {0, 0} default yields 0.
                        notchHeight = getNotchSizeForHuawei(context)[1];
                        isNotchHeightValueInited = true;
                    } else {
                        // Other vendors use the status-bar height as the cutout height.
                        notchHeight = getStatusBarHeight(context);
                        isNotchHeightValueInited = true;
                    }
                }
            }
        }
        MDLog.i(TAG, "getNotchHeight height = " + notchHeight);
        return notchHeight;
    }

    /**
     * -1 marks the status-bar height as not yet measured; any measured value, including the 25dp
     * fallback, replaces it.
     */
    private static int statusHeight = -1;

    /**
     * 获取statusBar的高度
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        if (statusHeight != -1) {
            return statusHeight;
        }
        // Looks up the framework's status_bar_height dimension by name; the resolved pixel size is
        // cached below.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        // A zero size falls back to 25dp in pixels. For example, 25 × density 3.0 = 75 px, and 25
        // × 2.75 = 68.75, which rounds to 69 px.
        if (statusBarHeight == 0) {
            statusBarHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics()));
        }
        statusHeight = statusBarHeight;
        return statusHeight;
    }

    private static boolean hasNotchInScreenForOppo() {
        Context context = MNFCService.getInstance().getContext();
        if (context == null) {
            return false;
        }
        // The vendor's system feature flag, as reported by the package manager, is the cutout
        // answer.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean hasNotchInScreenForVivo() {
        boolean ret = false;
        try {
            // On builds without this class, forName throws, and the catch leaves ret false.
            Class FtFeature = Class.forName("android.util.FtFeature");
            if (FtFeature == null) {
                return false;
            }
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            if (method == null) {
                return false;
            }

            // Invokes the static isFeatureSupport with the constant shown; a null Boolean counts
            // as no cutout.
            Boolean notch = (Boolean) method.invoke(FtFeature, 0x00000020 );
            if (notch == null) {
                return false;
            }

            ret = notch.booleanValue();
        } catch (Exception e) {
            // 不支持时按非刘海屏处理
        }

        return ret;
    }

    /**
     * 华为刘海屏幕判断
     * @param context
     * @return
     */
    private static boolean hasNotchInScreenForHuawei(Context context) {
        boolean ret = false;
        try {
            // Loads the vendor utility through the app's class loader; any reflection failure is
            // logged and ret stays false.
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            MDLog.w(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            MDLog.w(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            MDLog.w(TAG, "hasNotchInScreen Exception");
        } finally {
            // Returning from finally hands back ret in every outcome, so no exception escapes this
            // probe.
            return ret;
        }
    }

    /**
     * 华为获取刘海宽高
     * @param context
     * @return
     */
    private static int[] getNotchSizeForHuawei(Context context) {
        // The default {0, 0} is what callers get whenever the reflective call fails.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            MDLog.w(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            MDLog.w(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            MDLog.w(TAG, "getNotchSize Exception");
        } finally {
            return ret;
        }
    }

    /**
     * 如果用户在设置中将状态栏刘海屏设置关闭了，刘海屏显示效果就将不起作用，此时需要直接返回false
     * @return
     */
    public static boolean isForceHideNotch() {
        // Settings.Global exists only from API 17 (JELLY_BEAN_MR1), so older releases report
        // false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Context context = MNFCService.getInstance().getContext();
            if (context == null) {
                return false;
            }
            // Reads the global force_black setting, defaulting to 0 when absent; only the value 1
            // counts as the cutout being hidden.
            int isForceHidden = Settings.Global.getInt(context.getContentResolver(),
                    "force_black", 0);
            return isForceHidden == 1;
        }
        return false;
    }

}
