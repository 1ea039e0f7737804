/*
 * Last stage of the chain. It draws the incoming texture to the default framebuffer, swapping
 * width and height for odd rotations, then unlocks the source's render buffer.
 */
package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

public class SurfaceEndPointFilter extends GLRenderer implements GLTextureInputRenderer {

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        if (curRotation % 2 == 1) {
            setWidth(source.getHeight());
            setHeight(source.getWidth());
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        onDrawFrame();
        source.unlockRenderBuffer();
    }
}
