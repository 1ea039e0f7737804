// Stand-in for the scanner SDK's folder names, which can't be had.
package com.momo.xscan.utils;

public class MDir {
    /**
     * Captured frames waiting for upload.
     */
    public static final String mn_images = "mn_images";
}
