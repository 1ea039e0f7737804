// Stand-in for the model center, which can't be had: it loads one model file a detector type
// from a folder, the system property cvcenter.model.dir (default stubs/models).
package com.talvetra.cvcenter;

import com.momo.xscan.utils.MainThreadExecutor;
import com.momo.xscan.utils.ThreadUtils;
import com.talvetra.cvcenter.interfaces.DetectorListener;
import com.talvetra.resdownloader.utils.errorlog.ModelErrorProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CVCenter {

    public static final String MODEL_DIR_PROPERTY = "cvcenter.model.dir";
    public static final int ERROR_MODEL_MISSING = 1;
    public static final int ERROR_MODEL_EMPTY = 2;

    private static final CVCenter sInstance = new CVCenter();

    private final Map<Integer, Boolean> mPrepared = new ConcurrentHashMap<>();
    private volatile ModelErrorProxy mErrorLogProxy;

    public static CVCenter getInstance() {
        return sInstance;
    }

    public void registerErrorLogProxy(ModelErrorProxy proxy) {
        mErrorLogProxy = proxy;
    }

    /**
     * Loads the model of each type in the background and reports the results on the main thread.
     */
    public void prepareDetector(final DetectorListener.OnDetectorPreparedListener listener, final int[] types) {
        ThreadUtils.execute(1, new Runnable() {
            @Override
            public void run() {
                final Map<Integer, Boolean> result = new HashMap<>();
                for (int type : types) {
                    boolean loaded = load(type);
                    mPrepared.put(type, loaded);
                    result.put(type, loaded);
                }
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPrepared(result);
                    }
                });
            }
        });
    }

    /**
     * Whether the type's model loaded at its last preparation.
     */
    public boolean isDetectorPrepared(int type) {
        Boolean prepared = mPrepared.get(type);
        return prepared != null && prepared;
    }

    private boolean load(int type) {
        String modelName = "detector_" + type + ".model";
        File file = new File(System.getProperty(MODEL_DIR_PROPERTY, "stubs/models"), modelName);
        if (!file.isFile()) {
            logError(modelName, ERROR_MODEL_MISSING, "model file missing: " + file);
            return false;
        }
        try {
            if (Files.readAllBytes(file.toPath()).length > 0) {
                return true;
            }
            logError(modelName, ERROR_MODEL_EMPTY, "model file empty: " + file);
        } catch (IOException e) {
            logError(modelName, ERROR_MODEL_EMPTY, "model file unreadable: " + e);
        }
        return false;
    }

    private void logError(String modelName, int errorCode, String msg) {
        ModelErrorProxy proxy = mErrorLogProxy;
        if (proxy != null) {
            proxy.onLog(modelName, errorCode, msg);
        }
    }
}
