package com.talvetra.mncertification.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of a render pass: draws {@link #texture_in} as a full-screen quad into the currently bound
 * framebuffer, rotated by {@link #curRotation} clockwise quarter turns.
 */
public class GLRenderer {

    protected static final String ATTRIBUTE_POSITION = "a_Position";
    protected static final String ATTRIBUTE_TEXCOORD = "a_TexCoord";
    protected static final String VARYING_TEXCOORD = "v_TexCoord";
    protected static final String UNIFORM_TEXTURE0 = "u_Texture0";

    private static final String VERTEX_SHADER =
            "attribute vec4 " + ATTRIBUTE_POSITION + ";\n"
            + "attribute vec2 " + ATTRIBUTE_TEXCOORD + ";\n"
            + "varying vec2 " + VARYING_TEXCOORD + ";\n"
            + "void main() {\n"
            + "    " + VARYING_TEXCOORD + " = " + ATTRIBUTE_TEXCOORD + ";\n"
            + "    gl_Position = " + ATTRIBUTE_POSITION + ";\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D " + UNIFORM_TEXTURE0 + ";\n"
            + "varying vec2 " + VARYING_TEXCOORD + ";\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(" + UNIFORM_TEXTURE0 + ", " + VARYING_TEXCOORD + ");\n"
            + "}\n";

    /** Quad corners as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    private static final float[] VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    /** Texture coordinates for the quad corners, one row per clockwise quarter turn. */
    private static final float[][] TEXTURE_COORDINATES = {
            {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f},
            {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f},
            {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f},
            {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f},
    };

    protected int texture_in;
    /** Number of clockwise quarter turns, 0..3. */
    protected int curRotation;
    protected int programHandle;

    private int width;
    private int height;
    private boolean programBuilt;
    private int positionHandle = -1;
    private int texCoordHandle = -1;
    private int textureHandle = -1;
    private final FloatBuffer vertexBuffer = createFloatBuffer(VERTICES);
    private FloatBuffer texCoordBuffer;
    private int texCoordRotation = -1;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRenderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Adds quarter turns clockwise; an odd count swaps width and height. */
    public void rotateClockwise90Degrees(int numOfTimes) {
        curRotation = normalizeRotation(curRotation + numOfTimes);
        if (numOfTimes % 2 != 0) {
            int w = width;
            width = height;
            height = w;
        }
    }

    /** Sets the rotation from degrees (90 is one clockwise quarter turn); the size is unchanged. */
    public void changeCurRotation(int degrees) {
        curRotation = normalizeRotation(degrees / 90);
    }

    /** Draws the input into the currently bound framebuffer. */
    public void onDrawFrame() {
        if (!programBuilt) {
            programBuilt = true;
            buildProgram();
        }
        GLES20.glUseProgram(programHandle);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (texCoordBuffer == null || texCoordRotation != curRotation) {
            texCoordRotation = curRotation;
            texCoordBuffer = createFloatBuffer(getTextureCoordinates(curRotation));
        }
        if (positionHandle >= 0) {
            ((Buffer) vertexBuffer).position(0);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8,
                    vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionHandle);
        }
        if (texCoordHandle >= 0) {
            ((Buffer) texCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8,
                    texCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
        }
        bindShaderTextures();
        passShaderValues();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (positionHandle >= 0) {
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
        if (texCoordHandle >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }
    }

    /** Subclasses return their own fragment shader, reading {@code v_TexCoord}. */
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /** Texture coordinates of the quad corners (bottom-left, bottom-right, top-left, top-right). */
    protected float[] getTextureCoordinates(int rotation) {
        return TEXTURE_COORDINATES[normalizeRotation(rotation)].clone();
    }

    /** Called once after the program is linked, to look up extra uniform locations. */
    protected void initShaderHandles() {
        textureHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXTURE0);
    }

    /** Binds the input texture(s) before drawing. */
    protected void bindShaderTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in);
        GLES20.glUniform1i(textureHandle, 0);
    }

    /** Hook for extra uniform values (such as a scale), called after the program is in use. */
    protected void passShaderValues() {
    }

    private void buildProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShader);
        GLES20.glAttachShader(programHandle, fragmentShader);
        GLES20.glBindAttribLocation(programHandle, 0, ATTRIBUTE_POSITION);
        GLES20.glBindAttribLocation(programHandle, 1, ATTRIBUTE_TEXCOORD);
        GLES20.glLinkProgram(programHandle);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(programHandle, ATTRIBUTE_POSITION);
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, ATTRIBUTE_TEXCOORD);
        initShaderHandles();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int normalizeRotation(int quarterTurns) {
        return ((quarterTurns % 4) + 4) % 4;
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        // Cast to Buffer: the covariant overrides are missing on older Android.
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
