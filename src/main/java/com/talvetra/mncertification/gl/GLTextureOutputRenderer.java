package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A render pass that draws into its own framebuffer texture and hands that texture to its targets.
 */
public class GLTextureOutputRenderer extends GLRenderer {

    protected int texture_out;

    private final List<GLTextureInputRenderer> targets =
            new CopyOnWriteArrayList<GLTextureInputRenderer>();
    private int frameBuffer;
    private int bufferWidth;
    private int bufferHeight;
    private int lockCount;

    /** Adds a renderer that receives this pass's output texture after each draw. */
    public void addTarget(GLTextureInputRenderer target) {
        targets.add(target);
    }

    /** Called by a target once it has finished reading the output texture. */
    public synchronized void unlockRenderBuffer() {
        if (lockCount > 0) {
            lockCount--;
        }
    }

    /**
     * Draws into the output texture, then passes it to every target. While a target still holds
     * the last output, the frame is skipped.
     */
    @Override
    public void onDrawFrame() {
        synchronized (this) {
            if (getWidth() <= 0 || getHeight() <= 0 || lockCount > 0) {
                return;
            }
        }
        ensureFrameBuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        super.onDrawFrame();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        synchronized (this) {
            lockCount = targets.size();
        }
        for (GLTextureInputRenderer target : targets) {
            target.newTextureReady(texture_out, this, true);
        }
    }

    private void ensureFrameBuffer() {
        int width = getWidth();
        int height = getHeight();
        if (frameBuffer != 0 && texture_out != 0
                && bufferWidth == width && bufferHeight == height) {
            return;
        }
        releaseFrameBuffer();
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        texture_out = ids[0];
        bufferWidth = width;
        bufferHeight = height;

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_out);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        TextureUtil.setLinearClampParameters(GLES20.GL_TEXTURE_2D);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_out, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void releaseFrameBuffer() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
            frameBuffer = 0;
        }
        if (texture_out != 0) {
            GLES20.glDeleteTextures(1, new int[] {texture_out}, 0);
            texture_out = 0;
        }
    }
}
