// Stand-in for the scanner SDK's captured image, which can't be had.
package com.momo.xscan.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * One captured frame: its id (local until the server hands out its own) and its image file.
 */
public class MNImage {
    public String imgId;
    public BitmapInfo bitmapInfo = new BitmapInfo();

    public static class BitmapInfo {
        public File mFile;
    }

    public MNImage(String imgId, File file) {
        this.imgId = imgId;
        bitmapInfo.mFile = file;
    }

    /**
     * Packs the images into one array: the count, then for each image its id and its file's
     * bytes, each behind its length (big-endian ints). An unreadable file is packed empty.
     */
    public static byte[] generatePostPB(List<MNImage> images) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(images.size());
            for (MNImage image : images) {
                byte[] id = image.imgId == null ? new byte[0] : image.imgId.getBytes(StandardCharsets.UTF_8);
                out.writeInt(id.length);
                out.write(id);
                byte[] data = readFile(image.bitmapInfo.mFile);
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }
}
