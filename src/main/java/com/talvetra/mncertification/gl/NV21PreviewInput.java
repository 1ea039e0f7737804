package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * First pass of the chain: uploads the latest NV21 camera frame and converts it to RGB.
 * {@link #updateYUVBuffer} may be called from the camera thread; drawing happens on the GL thread.
 */
public class NV21PreviewInput extends GLTextureOutputRenderer {

    private static final String UNIFORM_TEXTURE_Y = "u_TextureY";
    private static final String UNIFORM_TEXTURE_VU = "u_TextureVU";

    /** Y in the luminance texture; V in the luminance and U in the alpha of the VU texture. */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D " + UNIFORM_TEXTURE_Y + ";\n"
            + "uniform sampler2D " + UNIFORM_TEXTURE_VU + ";\n"
            + "varying vec2 " + VARYING_TEXCOORD + ";\n"
            + "void main() {\n"
            + "    float y = texture2D(" + UNIFORM_TEXTURE_Y + ", " + VARYING_TEXCOORD + ").r;\n"
            + "    vec4 vu = texture2D(" + UNIFORM_TEXTURE_VU + ", " + VARYING_TEXCOORD + ");\n"
            + "    float v = vu.r - 0.5;\n"
            + "    float u = vu.a - 0.5;\n"
            + "    gl_FragColor = vec4(clamp(vec3(y + 1.402 * v,\n"
            + "                                   y - 0.344 * u - 0.714 * v,\n"
            + "                                   y + 1.772 * u), 0.0, 1.0), 1.0);\n"
            + "}\n";

    private final Object frameLock = new Object();
    private ByteBuffer yBuffer;
    private ByteBuffer vuBuffer;
    private int frameWidth;
    private int frameHeight;
    private boolean hasFrame;
    private int textureY;
    private int textureVU;
    private int textureYHandle = -1;
    private int textureVUHandle = -1;

    /**
     * Keeps a copy of the Y plane ({@code pixelCount} bytes) and the interleaved VU plane
     * ({@code pixelCount / 2} bytes) of an NV21 frame whose size was given by setRenderSize.
     */
    public void updateYUVBuffer(byte[] data, int pixelCount) {
        int vuCount = pixelCount / 2;
        synchronized (frameLock) {
            if (yBuffer == null || yBuffer.capacity() != pixelCount) {
                yBuffer = ByteBuffer.allocateDirect(pixelCount);
                vuBuffer = ByteBuffer.allocateDirect(vuCount);
            }
            // Cast to Buffer: the covariant ByteBuffer overrides are missing on older Android.
            ((Buffer) yBuffer).clear();
            yBuffer.put(data, 0, pixelCount);
            ((Buffer) vuBuffer).clear();
            vuBuffer.put(data, pixelCount, vuCount);
            frameWidth = getWidth();
            frameHeight = getHeight();
            hasFrame = true;
        }
    }

    /** Converts the latest frame into the output texture and passes it on; no frame, no draw. */
    @Override
    public void onDrawFrame() {
        synchronized (frameLock) {
            if (!hasFrame) {
                return;
            }
            if (textureY == 0 || textureVU == 0) {
                int[] ids = new int[2];
                GLES20.glGenTextures(2, ids, 0);
                textureY = ids[0];
                textureVU = ids[1];
            }
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            ((Buffer) yBuffer).position(0);
            uploadPlane(textureY, GLES20.GL_LUMINANCE, frameWidth, frameHeight, yBuffer);
            ((Buffer) vuBuffer).position(0);
            uploadPlane(textureVU, GLES20.GL_LUMINANCE_ALPHA, frameWidth / 2, frameHeight / 2,
                    vuBuffer);
        }
        super.onDrawFrame();
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /** Camera rows start at the top of the image, so the texture is read upside down. */
    @Override
    protected float[] getTextureCoordinates(int rotation) {
        float[] coords = super.getTextureCoordinates(rotation);
        for (int i = 1; i < coords.length; i += 2) {
            coords[i] = 1f - coords[i];
        }
        return coords;
    }

    @Override
    protected void initShaderHandles() {
        textureYHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXTURE_Y);
        textureVUHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXTURE_VU);
    }

    @Override
    protected void bindShaderTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureY);
        GLES20.glUniform1i(textureYHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureVU);
        GLES20.glUniform1i(textureVUHandle, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private static void uploadPlane(int texture, int format, int width, int height,
            ByteBuffer data) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        TextureUtil.setLinearClampParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, data);
    }
}
