/*
 * Turns a face-scan error code into a localized tip string for the user, with the front-face tip
 * as the fallback for any code it does not list.
 */
package com.talvetra.mncertification;

import android.content.Context;

import com.momo.xscan.utils.MUIUtils;

public class CertifyHelper {

    /**
     * Starts from the front-face tip, so codes 42 to 45 and any unlisted code return it; for
     * example errorCode 0 falls through to default and returns tip_detect_front_face. Code -1
     * gives the preparing tip, and 39 to 41 all share the light tip. Each string is read through
     * MUIUtils.getString with the given context.
     */
    public static String getScanMsgByErrorCode(Context context, int errorCode) {
        String resTips = MUIUtils.getString(context, R.string.tip_detect_front_face);
        switch (errorCode) {
            case -1:
                resTips = MUIUtils.getString(context, R.string.tip_detect_preparing);
                break;
            case 35:
                resTips = MUIUtils.getString(context, R.string.tip_detect_occ_face);
                break;
            case 36://人脸偏离中心点
                resTips = MUIUtils.getString(context, R.string.tip_detect_not_center_face);
                break;
            case 37:
                resTips = MUIUtils.getString(context, R.string.tip_detect_blur_face);
                break;
            case 38://低光
                resTips = MUIUtils.getString(context, R.string.tip_detect_dark);
                break;
            case 39:
                resTips = MUIUtils.getString(context, R.string.tip_detect_light);
                break;
            case 40:
                resTips = MUIUtils.getString(context, R.string.tip_detect_light);
                break;
            case 41:
                resTips = MUIUtils.getString(context, R.string.tip_detect_light);
                break;
            case 42:
                resTips = MUIUtils.getString(context, R.string.tip_detect_front_face);
                break;
            case 43:
                resTips = MUIUtils.getString(context, R.string.tip_detect_front_face);
                break;
            case 44:
                resTips = MUIUtils.getString(context, R.string.tip_detect_front_face);
                break;
            case 45:
                resTips = MUIUtils.getString(context, R.string.tip_detect_front_face);
                break;
            default:
                break;
        }
        return resTips;
    }
}
