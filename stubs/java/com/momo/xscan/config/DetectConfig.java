// Stand-in for the scanner SDK's detection settings, which can't be had.
package com.momo.xscan.config;

import android.graphics.RectF;

public class DetectConfig {
    /**
     * Size of each NV21 frame given to processFrame.
     */
    public int width;
    public int height;
    public int rotateDegree;
    public int restoreDegree;
    public boolean liveDetect;
    public boolean flipedShow;
    public boolean debug;
    public boolean isStrict;
    public RectF limitRect;

    public static DetectConfig obtain() {
        return new DetectConfig();
    }
}
