/*
 * Brightens each pixel towards the curve c * (2 - c) by an adjustable amount, as one BasicFilter
 * pass in the GL chain. setSkinLightingScale stores the amount in a volatile field so the GL
 * thread reads the latest value. After linking, initShaderHandles looks up the scale uniform, and
 * passShaderValues sends the current amount on every draw, so a change shows from the next frame.
 */
package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

/**
 * Brightens the image by mixing it with a brightening curve, {@code c * (2 - c)}.
 */
public class FaceLightingFilter extends BasicFilter {

    private static final String UNIFORM_SCALE = "u_Scale";

    /**
     * For a channel of 0.5 the curve gives 0.5 * 1.5 = 0.75, and a scale of 0.4 outputs mix(0.5,
     * 0.75, 0.4) = 0.6; 0 and 1 map to themselves and alpha passes through.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D " + UNIFORM_TEXTURE0 + ";\n"
            + "uniform float " + UNIFORM_SCALE + ";\n"
            + "varying vec2 " + VARYING_TEXCOORD + ";\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(" + UNIFORM_TEXTURE0 + ", " + VARYING_TEXCOORD + ");\n"
            + "    vec3 bright = color.rgb * (2.0 - color.rgb);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, bright, " + UNIFORM_SCALE + "), color.a);\n"
            + "}\n";

    private volatile float skinLightingScale;
    private int scaleHandle = -1;

    /** Sets how much the image is brightened, from 0 (unchanged) to 1 (full curve). */
    public void setSkinLightingScale(float scale) {
        skinLightingScale = scale;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        scaleHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_SCALE);
    }

    @Override
    protected void passShaderValues() {
        GLES20.glUniform1f(scaleHandle, skinLightingScale);
    }
}
