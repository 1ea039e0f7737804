package com.talvetra.mncertification.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class TextureUtil {

    private TextureUtil() {
    }

    /** Creates an external (OES) texture and a SurfaceTexture attached to it. */
    public static SurfaceTexture createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureName = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
        setLinearClampParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return new SurfaceTexture(textureName);
    }

    /** Linear filtering and clamp-to-edge for the texture bound to the target. */
    static void setLinearClampParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
