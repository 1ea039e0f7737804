/*
 * Draws two rings of four short arcs around a point and spins them in opposite directions.
 * setSizeConfig sets the centre, colours and paint, and onMeasure sets the radii and arc
 * rectangles. startAnim drives mOffset from 0 to 360 and redraws on each step, and setFaceState
 * picks the line colour. setSizeConfig must run before the first draw, because onDraw uses mPaint.
 */
package com.talvetra.mncertification.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.talvetra.mncertification.R;
import com.momo.xscan.utils.MUIUtils;

public class ScanNormalCircleView extends View {

    /**
     * These are static, so all instances share them, and they hold 0 until setSizeConfig first
     * runs, which also sets mColor to the no-face colour.
     */
    private static int COLOR_LINE_HAS_FACE;
    private static int COLOR_LINE_NO_FACE;
    private int mColor = COLOR_LINE_NO_FACE;
    private RectF mInnerRectF;
    private RectF mOutRectF;
    private int mWidth;
    private int mCenterX;
    private int mCenterY;
    private Paint mPaint;
    private int mInnerRadius;
    private int mOuterRadius;
    private ValueAnimator mValueAnimator;
    private int mOffset;


    public ScanNormalCircleView(Context context) {
        this(context, null);
    }

    public ScanNormalCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeConfig(ScanOverlayView.CircleConfig circleConfig) {
        mCenterX = circleConfig.circleX;
        mCenterY = circleConfig.circleY;
        COLOR_LINE_HAS_FACE = MUIUtils.getColor(getContext(), R.color.normal_circle_hasface_color);
        COLOR_LINE_NO_FACE = MUIUtils.getColor(getContext(), R.color.normal_circle_noface_color);
        // mColor is set again here because its field initialiser ran before the static colours
        // were loaded.
        mColor = COLOR_LINE_NO_FACE;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_LINE_HAS_FACE);
        mPaint.setStrokeWidth(MUIUtils.getDimensionPixelSize(getContext(), R.dimen.stroke_width_normal_circle));
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();

        // The two rings sit at circle_r minus and plus MUIUtils.getPixels(5f), one on each side of
        // the configured radius.
        mInnerRadius = MUIUtils.getDimensionPixelSize(getContext(), R.dimen.circle_r) - MUIUtils.getPixels(getContext(), 5f);
        mOuterRadius = MUIUtils.getDimensionPixelSize(getContext(), R.dimen.circle_r) + MUIUtils.getPixels(getContext(), 5f);

        // The config's centre X is replaced by half the measured width, while centre Y keeps the
        // config value.
        mCenterX = mWidth / 2;
        // The rectangles are built only on the first measure, so later measures with a new width
        // leave them unchanged.
        if (mInnerRectF == null) {
            mInnerRectF = new RectF(mCenterX - mInnerRadius, mCenterY - mInnerRadius, mCenterX + mInnerRadius, mCenterY + mInnerRadius);
            mOutRectF = new RectF(mCenterX - mOuterRadius, mCenterY - mOuterRadius, mCenterX + mOuterRadius, mCenterY + mOuterRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
        // Inner and outer arcs rotate in opposite directions
        for (int i = 0; i < 4; i++) {
            // Each ring has four 80-degree arcs spaced 90 degrees apart, leaving 10-degree gaps.
            // At offset 0 the inner arcs start at -130, -40, 50 and 140 and the outer arcs at -85,
            // 5, 95 and 185. Adding mOffset on one ring and subtracting it on the other makes them
            // turn opposite ways.
            canvas.drawArc(mInnerRectF, -130 + mOffset + i * 90, 80, false, mPaint);
            canvas.drawArc(mOutRectF, -85 - mOffset + i * 90, 80, false, mPaint);
        }

    }

    public void setFaceState(boolean hasFace) {
        // No invalidate is called here, so the colour shows on the next redraw, which the running
        // animation triggers on every update.
        mColor = hasFace ? COLOR_LINE_HAS_FACE : COLOR_LINE_NO_FACE;
    }

    public void startAnim() {
        mValueAnimator = ValueAnimator.ofInt(0, 360);
        // One full turn takes 3000 ms, and the animation restarts up to 10000 times.
        mValueAnimator.setDuration(3000);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.setRepeatCount(10000);

        mValueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mValueAnimator != null){
            // Ending the animator when the view leaves the window stops further offset updates and
            // invalidates.
            mValueAnimator.end();
        }
    }
}
