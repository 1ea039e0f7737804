/*
 * Draws the active-mode progress arc clockwise from the top, one equal share of the circle per
 * finished step. nextStep sets the finished count and runs a 200 ms animation that grows the arc
 * by one share through offset. When it ends, offset returns to 0 and the count goes up by one, so
 * the arc keeps the length it reached, and the listener is told. setSizeConfig supplies the paint,
 * centre y and radius, and onSizeChanged builds the oval from the view's width.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.talvetra.mncertification.R;
import com.momo.xscan.utils.MUIUtils;

public class ScanStatusProgressView extends View {
    private Paint mProgressPaint;
    private int mCircleX;
    private int mCircleY;
    private int mRadius;

    private RectF mOval;
    /**
     * Default of 4 until setTotalStep changes it.
     */
    private int mTotalStep = 4;
    private int mCurrentStep;
    /**
     * Extra sweep in degrees, added while the step animation runs.
     */
    private int offset;
    private ScanProgressListener mScanProgressListener;

    public ScanStatusProgressView(Context context) {
        this(context, null);
    }

    public ScanStatusProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanStatusProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setSizeConfig(ScanOverlayView.CircleConfig circleConfig) {
        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(
                MUIUtils.getDimensionPixelSize(getContext(), R.dimen.stroke_width_progress_circle));
        mProgressPaint.setColor(MUIUtils.getColor(getContext(), R.color.progress_circle_color));
        mProgressPaint.setAntiAlias(true);

        mCircleY = circleConfig.circleY;
        mRadius = circleConfig.interactiveProcessR;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCircleX = w / 2;
        mOval = new RectF(mCircleX - mRadius, mCircleY - mRadius,
                mCircleX + mRadius, mCircleY + mRadius);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The completed steps share the full circle, so the last one closes it whatever the step
        // count. mOval is created only in onSizeChanged.
        canvas.drawArc(mOval, -90, mCurrentStep * 360f / mTotalStep + offset, false, mProgressPaint);
    }


    /**
     * Ignored once any step has been counted, so the share per step stays fixed during a run;
     * reset brings the count back to 0 and allows it again.
     */
    public void setTotalStep(int totalStep) {
        if (mCurrentStep > 0) {
            return;
        }
        mTotalStep = totalStep;
    }

    public void nextStep(int currentStep) {
        mCurrentStep = currentStep;
        startProgressAnim();
    }

    private ValueAnimator nextProgressAnim;

    private void startProgressAnim() {
        // A call while an animation runs starts nothing, though nextStep has already overwritten
        // mCurrentStep, and the running animation's end adds one to that new value.
        if (nextProgressAnim != null && nextProgressAnim.isRunning()) {
            return;
        }
        // The target uses integer division: with 7 steps the offset ends at 51, while a settled
        // share is 360 / 7 ≈ 51.4 degrees. With 4 steps, nextStep(0) grows the sweep from 0 to 90
        // and leaves mCurrentStep at 1, still 90 degrees.
        nextProgressAnim = ValueAnimator.ofInt(0, 360 / mTotalStep);
        nextProgressAnim.setInterpolator(new LinearInterpolator());
        nextProgressAnim.setDuration(200);
        nextProgressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        nextProgressAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                offset = 0;
                mCurrentStep++;
                if (mScanProgressListener != null) {
                    mScanProgressListener.onScanProgressAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        nextProgressAnim.start();
    }

    /**
     * ValueAnimator.cancel also fires onAnimationEnd, which adds one to mCurrentStep and notifies
     * the listener, so the zeroing has to come after it.
     */
    public void reset() {
        if (nextProgressAnim != null) {
            nextProgressAnim.cancel();
        }
        mCurrentStep = 0;
        offset = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here also runs the end listener, so a final increment and callback can still
        // happen on detach.
        if (nextProgressAnim != null) {
            nextProgressAnim.cancel();
        }
    }

    /**
     * Implemented by ScanOverlayView, which only logs the call.
     */
    interface ScanProgressListener {
        void onScanProgressAnimEnd();
    }

    public void setScanProgressListener(ScanProgressListener mScanProgressListener) {
        this.mScanProgressListener = mScanProgressListener;
    }
}
