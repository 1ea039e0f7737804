package com.talvetra.mncertification.gl;

/**
 * A pass that takes a source's texture, draws it into its own output and passes that on.
 */
public class BasicFilter extends GLTextureOutputRenderer implements GLTextureInputRenderer {

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        setRenderSize(source.getWidth(), source.getHeight());
        onDrawFrame();
        source.unlockRenderBuffer();
    }
}
