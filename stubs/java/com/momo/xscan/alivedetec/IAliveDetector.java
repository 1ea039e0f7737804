// Stand-in for the scanner SDK's liveness detector interface, which can't be had.
package com.momo.xscan.alivedetec;

import android.graphics.RectF;

import com.momo.xscan.bean.MNImage;
import com.momo.xscan.config.DetectConfig;

import java.util.List;

public interface IAliveDetector {

    void registerListener(AliveDetectCallback callback);

    void startDetect();

    void stopDetect();

    void reset();

    void pause();

    void resume();

    void release();

    /**
     * Takes one NV21 camera frame of config.width x config.height.
     */
    void processFrame(byte[] nv21, DetectConfig config);

    interface AliveDetectCallback {

        void onDetectStart();

        void onFaceDetecting(int faceErrorCode, RectF faceRect, boolean isInRect, String msg);

        /**
         * Quality of a frame before the main face is found: 0 good, 38 dark, 39 bright, 44 no face.
         */
        void onPreStartDetecting(int errorCode);

        void onMainFaceDetected();

        void onMainFaceCapturing(List<MNImage> images);

        void onMainFaceCaptured(List<MNImage> images);

        /**
         * Action types: 4 blink, 8 open mouth, 16 turn right, 32 turn left, 64 head up, 128 head down.
         */
        void onStepStart(int type, String msg);

        void onStepResult(int type, boolean isSuccess, String msg);

        void onSuccess(List<MNImage> images);

        /**
         * -1 face lost, -3 step timed out.
         */
        void onFailure(int errorCode, String msg);
    }
}
