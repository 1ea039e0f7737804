/*
 * Draws a circular progress ring for a step count out of TOTAL_STEP. setSizeConfig supplies the
 * centre, radius and stroke and builds both paints. setProgress turns a step into a percentage and
 * animates mCurrentProgress towards it. onDraw paints a full background ring plus a clockwise arc
 * from the top whose sweep follows mCurrentProgress. setSizeConfig has to run before the first
 * draw, since onDraw uses its paints.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;

public class NewNormalProgressView extends View {
    ScanOverlayView.CircleConfig mCircleConfig;
    private static final int BG_COLOR = Color.parseColor("#E4F1FC");
    private static final int PROGRESS_COLOR = Color.parseColor("#6595FF");
    private Paint mBgPaint;
    private Paint mProgressPaint;
    private int mCircleX;
    private int mCircleY;
    private int mCircleW;
    private int mCircleR;
    private static final int TOTAL_STEP = 7;
    private float mProgressDest = 0f;
    private ValueAnimator mValueAnimator;
    private float mCurrentProgress = 0f;
    RectF rect;

    public NewNormalProgressView(Context context) {
        this(context, null);
    }

    public NewNormalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValueAnimator = new ValueAnimator();
    }

    /**
     * Steps above 7 are clamped to 7, and zero or negative steps give 0 percent; reset relies on
     * this by passing 0.
     */
    public void setProgress(int currentStep) {
        Log.e("step_track_", "setProgress: " + currentStep);
        if (currentStep > TOTAL_STEP) {
            currentStep = TOTAL_STEP;
        }
        if (currentStep <= 0) {
            mProgressDest = 0;
        } else {
            // Each step adds a geometrically shrinking share of the total progress
            float ratio = 5f / 7f;
            // The firstElement and 1 - ratio factors cancel, leaving (1 - ratio^n) / (1 - ratio^7)
            // * 100. Step 1 gives about 31.6, step 2 about 54.1, step 6 about 95.8 and step 7
            // gives 100.
            double firstElement = Math.pow(1/ratio, TOTAL_STEP - 1);
            double up = firstElement * (1 - Math.pow(ratio, TOTAL_STEP));
            float down = (float) (up / (1 - ratio));
            double upProgress = firstElement * (1 - Math.pow(ratio, currentStep));
            double downProgress = upProgress / (1 - ratio);
            mProgressDest = (float) ((downProgress / down) * 100);
            // Any result above 99 is forced to exactly 100, so step 7 draws a complete ring.
            if (mProgressDest > 99) {
                mProgressDest = 100;
            }
        }

        // Cancelling first stops any running animation. mCurrentProgress still holds the last
        // drawn value, so the new animation starts where the arc is; for example, 31.6 to 54.1
        // passes the midpoint 42.85 over 300 ms.
        mValueAnimator.cancel();
        mValueAnimator.setFloatValues(mCurrentProgress, (mCurrentProgress + mProgressDest) / 2, mProgressDest);
        mValueAnimator.setDuration(300);
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        ArrayList<Animator.AnimatorListener> listeners = mValueAnimator.getListeners();
        if (listeners == null || listeners.isEmpty()) {

            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animated value is stored before redrawing, because onDraw reads
                    // mCurrentProgress rather than mProgressDest.
                    mCurrentProgress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        mValueAnimator.start();

    }

    public void setSizeConfig(ScanOverlayView.CircleConfig circleConfig) {
        mCircleConfig = circleConfig;
        mCircleY = mCircleConfig.circleY;
        mCircleX = mCircleConfig.circleX;
        mCircleR = mCircleConfig.processR;
        mCircleW = mCircleConfig.processW;

        mBgPaint = new Paint();
        mBgPaint.setStrokeWidth(mCircleW);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(BG_COLOR);
        mBgPaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint();
        mProgressPaint.setStrokeWidth(mCircleW);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setColor(PROGRESS_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rect == null) {
            rect = new RectF();
        }
        rect.left = mCircleX - mCircleR;
        rect.top = mCircleY - mCircleR;
        rect.right = mCircleX + mCircleR;
        rect.bottom = mCircleY + mCircleR;
        canvas.drawCircle(mCircleX, mCircleY, mCircleR, mBgPaint);
        canvas.drawArc(rect, 0, 360f, false, mBgPaint);
        // The sweep starts at -90 degrees, the top, and turns clockwise by progress * 3.6 degrees;
        // for example, 50 gives 180. The round cap shapes both ends of the arc.
        canvas.drawArc(rect, -90f, mCurrentProgress / 100f * 360f, false, mProgressPaint);
    }

    public void reset() {
        setProgress(0);
    }


}
