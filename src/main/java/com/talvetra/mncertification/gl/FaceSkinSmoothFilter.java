/*
 * Softens the picture by mixing each pixel with a weighted average of itself and eight neighbours
 * two texels away, by an amount set through setSkinSmoothScale. The amount sits in a volatile
 * field so the GL thread sees the latest value. After linking, initShaderHandles adds the
 * texel-size and scale uniform locations to the base texture lookup. passShaderValues then sets
 * both on every draw, from the current render size and amount.
 */
package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

/**
 * Softens the image by blending a small gaussian blur of the neighbouring texels into the
 * original.
 */
public class FaceSkinSmoothFilter extends BasicFilter {

    private static final String UNIFORM_TEXEL_SIZE = "u_TexelSize";
    private static final String UNIFORM_SCALE = "u_Scale";

    /** 3x3 gaussian (weights 1-2-1) with taps two texels apart. */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D " + UNIFORM_TEXTURE0 + ";\n"
            + "uniform vec2 " + UNIFORM_TEXEL_SIZE + ";\n"
            + "uniform float " + UNIFORM_SCALE + ";\n"
            + "varying vec2 " + VARYING_TEXCOORD + ";\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(" + UNIFORM_TEXTURE0 + ", " + VARYING_TEXCOORD + ");\n"
            + "    vec2 dx = vec2(2.0 * " + UNIFORM_TEXEL_SIZE + ".x, 0.0);\n"
            + "    vec2 dy = vec2(0.0, 2.0 * " + UNIFORM_TEXEL_SIZE + ".y);\n"
            + "    vec2 c = " + VARYING_TEXCOORD + ";\n"
            + "    vec3 sum = color.rgb * 4.0;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c - dx).rgb * 2.0;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c + dx).rgb * 2.0;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c - dy).rgb * 2.0;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c + dy).rgb * 2.0;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c - dx - dy).rgb;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c + dx - dy).rgb;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c - dx + dy).rgb;\n"
            + "    sum += texture2D(" + UNIFORM_TEXTURE0 + ", c + dx + dy).rgb;\n"
            + "    vec3 smoothed = sum / 16.0;\n"
            + "    gl_FragColor = vec4(mix(color.rgb, smoothed, " + UNIFORM_SCALE + "), color.a);\n"
            + "}\n";

    private volatile float skinSmoothScale;
    private int texelSizeHandle = -1;
    /**
     * Stays -1 until the program is linked; GL ignores uniform calls at location -1.
     */
    private int scaleHandle = -1;

    /** Sets how much of the smoothed image is blended in, from 0 (none) to 1 (fully smoothed). */
    public void setSkinSmoothScale(float scale) {
        skinSmoothScale = scale;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        texelSizeHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXEL_SIZE);
        scaleHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_SCALE);
    }

    @Override
    protected void passShaderValues() {
        // Texel size follows the render size of the current frame, so a 640x480 frame gives steps
        // of 1/640 and 1/480 and the taps stay two pixels apart at any resolution.
        GLES20.glUniform2f(texelSizeHandle, 1f / getWidth(), 1f / getHeight());
        GLES20.glUniform1f(scaleHandle, skinSmoothScale);
    }
}
