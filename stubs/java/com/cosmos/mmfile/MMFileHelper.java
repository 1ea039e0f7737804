// Stand-in for the file logger, which can't be had: one text file a business in the log folder,
// handed to the uploader (gzipped when the config asks for it) when forced or when the upload
// interval has passed.
package com.cosmos.mmfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class MMFileHelper {

    private static MMFileConfig sConfig;
    private static long sLastUpload;

    /**
     * Makes the log folder; 0 when it is there, -1 when it can't be made.
     */
    public static synchronized int install(MMFileConfig config, String[] businesses) {
        File dir = new File(config.logDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        sConfig = config;
        sLastUpload = System.currentTimeMillis();
        return 0;
    }

    /**
     * Appends one line to the business's log file; a new file starts with the common info.
     */
    public static synchronized void write(String business, String content) throws IOException {
        if (sConfig == null) {
            return;
        }
        File file = logFile(business);
        boolean isNew = !file.exists();
        file.getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        try {
            if (isNew && sConfig.commonInfo != null) {
                writer.write(sConfig.commonInfo + "\n");
            }
            writer.write(content + "\n");
        } finally {
            writer.close();
        }
        if (System.currentTimeMillis() - sLastUpload >= sConfig.logUploadStrategy * 1000) {
            forceUploadMMFile(business);
        }
    }

    /**
     * Hands the business's log file to the uploader; once sent, the file starts over.
     */
    public static synchronized void forceUploadMMFile(String business) throws IOException {
        if (sConfig == null || sConfig.uploader == null) {
            return;
        }
        File file = logFile(business);
        if (!file.exists()) {
            return;
        }
        sLastUpload = System.currentTimeMillis();
        File sent = file;
        if (sConfig.isCompress) {
            File cacheDir = new File(sConfig.cacheDir);
            cacheDir.mkdirs();
            sent = new File(cacheDir, file.getName() + ".gz");
            InputStream in = new FileInputStream(file);
            OutputStream out = new GZIPOutputStream(new FileOutputStream(sent));
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        if (sConfig.uploader.upload(sent.getPath())) {
            file.delete();
        }
        if (sent != file) {
            sent.delete();
        }
    }

    private static File logFile(String business) {
        return new File(sConfig.logDir, sConfig.filePrefix + business + ".log");
    }
}
