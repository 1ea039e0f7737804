/*
 * Face-quality codes: NORMAL is 0, and each problem code counts up from NOFACE (50), so MULTI is
 * 51 and LIGHTSPOT is 59.
 */
package com.talvetra.mncertification.constance;

import com.momo.xscan.utils.keepflag.KeepAllFlagInterface;

public interface MNFCQulityCode extends KeepAllFlagInterface {

    int NORMAL = 0;         //正常
    int NOFACE = 50;        //没有脸
    int MULTI = NOFACE + 1;         //多张脸
    int SMALL = NOFACE + 2;         //人脸太小
    int OCC = NOFACE + 3;         //人脸被遮挡
    int NOTFRONT = NOFACE + 4;         //人脸非正面
    int BLUR = NOFACE + 5;         //人脸模糊
    int DARK = NOFACE + 6;         //图像太暗
    int LIGHT = NOFACE + 7;         //图像太亮
    int HICONTRAST = NOFACE + 8;         //图像对比度高
    int LIGHTSPOT = NOFACE + 9;         //图像光斑

}
