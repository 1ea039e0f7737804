// Stand-in for the scanner SDK's entry point, which can't be had: keeps the context
// and prepares the detectors through CVCenter.
package com.momo.xscan;

import android.content.Context;

import com.talvetra.cvcenter.CVCenter;
import com.talvetra.cvcenter.interfaces.DetectorListener;

public class MNScanner {

    /**
     * Detector types a scan needs: face detection and liveness.
     */
    private static final int[] SCAN_DETECTORS = {1, 11};

    private static final MNScanner sInstance = new MNScanner();

    private Context mContext;

    public static MNScanner getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId) {
        mContext = context.getApplicationContext();
    }

    /**
     * Null until init runs.
     */
    public Context getContext() {
        return mContext;
    }

    public void prepareResource(DetectorListener.OnDetectorPreparedListener listener) {
        CVCenter.getInstance().prepareDetector(listener, SCAN_DETECTORS);
    }
}
