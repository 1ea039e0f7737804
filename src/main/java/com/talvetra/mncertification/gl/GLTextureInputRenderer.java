/*
 * Hands a finished texture, and its producer, to the next stage.
 */
package com.talvetra.mncertification.gl;

public interface GLTextureInputRenderer {

    void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData);
}
