// Stand-in for the file logger's uploader: the log server can't be had, so a sent file is kept as
// sent in the folder named by the system property mmfile.upload.dir (default: an "uploaded"
// folder beside the file).
package com.cosmos.mmfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DefaultMMFileUploader {

    public static final String UPLOAD_DIR_PROPERTY = "mmfile.upload.dir";

    private final String mDeviceId;
    private final String mAppId;
    private int mSent;

    public DefaultMMFileUploader(String deviceId, String appId) {
        mDeviceId = deviceId;
        mAppId = appId;
    }

    /**
     * Whether the file was sent.
     */
    public boolean upload(String file) {
        File source = new File(file);
        File dir = new File(System.getProperty(UPLOAD_DIR_PROPERTY, new File(source.getParentFile(), "uploaded").getPath()));
        File sent = new File(dir, mAppId + "_" + mDeviceId + "_" + System.currentTimeMillis() + "_" + (mSent++) + "_" + source.getName());
        try {
            dir.mkdirs();
            Files.copy(source.toPath(), sent.toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
