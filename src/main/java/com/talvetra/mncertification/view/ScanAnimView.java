/*
 * Sweeps a scan-line image up and down its frame. The constructor adds the hidden image, and
 * onMeasure fixes it at 77 px tall with a centred pivot. startScan runs a repeating animator whose
 * value moves the line and flips it between the two halves of each cycle. isScanning stops a
 * second startScan from stacking animators, and stopScan ends the animator, whose end listener
 * hides the line and clears its rotation.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvetra.mncertification.R;

public class ScanAnimView extends FrameLayout {

    private int mHeight = 0;
    private ValueAnimator mValueAnimator;
    private static final float LINE_HEIGHT_PERCENT = 0.3f;
    private float mProgress;
    private boolean isScanning = false;
    private ImageView mImageView;

    public ScanAnimView(Context context) {
        this(context, null);
    }

    public ScanAnimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.scan_line2);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 77);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = 77;
        }
        mImageView.setPivotX(width / 2f);
        // With the pivot at the image's centre, the 180-degree rotation flips it in place without
        // shifting it.
        mImageView.setPivotY(77 / 2f);
        mImageView.setLayoutParams(layoutParams);
        mHeight = height;
    }

    /**
     * Records which half of the cycle the last update was in, so the rotation is set only when the
     * direction changes, not on every frame.
     */
    private boolean isDowning = false;


    public void startScan() {
        if (isScanning) {
            return;
        }
        isScanning = true;
        mValueAnimator = new ValueAnimator();
        // 0..1 moves the line up, 1..2 moves it back down
        mValueAnimator.setFloatValues(0, 1f, 2f);
        mValueAnimator.setDuration(2000);
        // At 2000 ms per cycle, 10000 repeats keep the scan going for about five and a half hours
        // unless stopScan ends it.
        mValueAnimator.setRepeatCount(10000);
        mValueAnimator.addListener(new AnimUtil.AnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isDowning = false;
                mImageView.setRotation(0f);
                mImageView.setVisibility(View.GONE);
            }
        });
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float p = (Float) animation.getAnimatedValue();
                int y;
                if (p < 1) {
                    if (isDowning) {
                        isDowning = false;
                        mImageView.setRotation(0f);
                    }
                    // With a height of 1000, p = 0.25 gives y = 750 and p = 0.9 gives y = 100, so
                    // the line rises from the bottom edge to the top.
                    y = (int) (getHeight() * (1 - p));
                } else {
                    // In the second half the image is turned 180 degrees and descends; for
                    // example, p = 1.5 gives y = 500 and p = 2 gives y = 1000.
                    y = (int) (getHeight() * (p - 1));
                    if (!isDowning) {
                        isDowning = true;
                        mImageView.setRotation(180f);
                    }
                }
                mImageView.setY(y);
            }
        });
        mValueAnimator.start();
    }

    public void stopScan() {
        isScanning = false;
        if (mValueAnimator != null) {
            // end() jumps to the final value and fires onAnimationEnd, which resets isDowning and
            // the rotation and sets the line to GONE.
            mValueAnimator.end();
        }

    }
}
