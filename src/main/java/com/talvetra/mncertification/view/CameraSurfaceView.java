/*
 * Shows NV21 camera frames through an OpenGL ES 2 filter chain. The constructor links the input,
 * skin smoothing, lighting and a surface output. render hands each frame to the input and asks for
 * a redraw, and onDrawFrame starts the chain at the input on the GL thread. Surface size and
 * rotations are applied only when onSurfaceChanged sees new dimensions.
 */
package com.talvetra.mncertification.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.talvetra.mncertification.gl.FaceLightingFilter;
import com.talvetra.mncertification.gl.FaceSkinSmoothFilter;
import com.talvetra.mncertification.gl.NV21PreviewInput;
import com.talvetra.mncertification.gl.SurfaceEndPointFilter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer{

    private SurfaceEndPointFilter mSurfaceEndPointFilter;
    private byte[] mNV21Data;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    NV21PreviewInput mNV21PreviewInput;


    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context version and config chooser must be set before setRenderer. The config asks
        // for 8-bit RGBA, a 16-bit depth buffer and no stencil.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mNV21PreviewInput = new NV21PreviewInput();
        mSurfaceEndPointFilter = new SurfaceEndPointFilter();

        // Filter chain: NV21 input -> skin smoothing -> lighting -> surface output
        FaceLightingFilter faceLightingFilter = new FaceLightingFilter();
        faceLightingFilter.setSkinLightingScale(0.5f);
        FaceSkinSmoothFilter faceSkinSmoothFilter = new FaceSkinSmoothFilter();
        faceSkinSmoothFilter.setSkinSmoothScale(0.5f);
        mNV21PreviewInput.addTarget(faceSkinSmoothFilter);
        faceSkinSmoothFilter.addTarget(faceLightingFilter);
        faceLightingFilter.addTarget(mSurfaceEndPointFilter);
        setRenderer(this);
    }

    public void render(byte[] data, int previewWidth, int previewHeight){
        mNV21PreviewInput.setRenderSize(previewWidth, previewHeight);
        // The length passed is the pixel count, previewWidth * previewHeight; for example, 640 *
        // 480 gives 307200.
        mNV21PreviewInput.updateYUVBuffer(data, previewWidth * previewHeight);
        requestRender();
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The stored size starts at 0, so the first real surface always passes this check. A
        // repeat call with the same size leaves the rotation and render size untouched.
        if (mSurfaceHeight != height || mSurfaceWidth != width){
            mSurfaceHeight = height;
            mSurfaceWidth = width;
            mNV21PreviewInput.changeCurRotation(90);
            doSurfaceChange(width, height);
        }
    }

    private void doSurfaceChange(int width, int height) {
        mSurfaceEndPointFilter.setRenderSize(width, height);
        mSurfaceEndPointFilter.rotateClockwise90Degrees(0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mNV21PreviewInput.onDrawFrame();
    }
}
