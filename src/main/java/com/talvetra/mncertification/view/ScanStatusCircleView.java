/*
 * Draws the active-mode status ring: a solid stroked circle while idle, and a ring of small black
 * dots once setStartScan(true) is called. Centre y and radius come from the overlay's
 * CircleConfig, while centre x is half the view's own width. setSizeConfig must run before the
 * first draw, because it creates the paints.
 */
package com.talvetra.mncertification.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvetra.mncertification.R;
import com.momo.xscan.utils.MUIUtils;

public class ScanStatusCircleView extends View {
    private int mCircleX;
    private int mCircleY;
    private int mRadius;

    private Paint mStopPaint;
    private Paint mStartDotPaint;
    private Paint mStartCirclePaint;
    private boolean isStartScan = false;

    public ScanStatusCircleView(Context context) {
        super(context, null);
    }

    public ScanStatusCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanStatusCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only circleY and interactiveProcessR are taken from the config; circleX is not used, and
     * onSizeChanged sets the centre x from the measured width.
     */
    public void setSizeConfig(ScanOverlayView.CircleConfig circleConfig) {
        mStopPaint = new Paint();
        mStopPaint.setColor(MUIUtils.getColor(getContext(), R.color.alive_state_circle_color));
        mStopPaint.setStyle(Paint.Style.STROKE);
        mStopPaint.setStrokeWidth(MUIUtils.getDimensionPixelSize(getContext(), R.dimen.stroke_width_alive_status_circle));

        mStartDotPaint = new Paint();
        mStartDotPaint.setColor(Color.BLACK);
        mStartDotPaint.setStyle(Paint.Style.FILL);

        mStartCirclePaint = new Paint();
        mStartCirclePaint.setColor(MUIUtils.getColor(getContext(), R.color.alive_state_circle_color));
        mStartCirclePaint.setStyle(Paint.Style.STROKE);

        mCircleY = circleConfig.circleY;
        mRadius = circleConfig.interactiveProcessR;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCircleX = w / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // i runs from 0 to 360 and draws at every multiple of 10, 37 times in all, but 0 and 360
        // land on the same spot, giving 36 dots 10 degrees apart.
        if (isStartScan) {
            for (int i = 0; i <= 360; i++) {
                if (i % 10 == 0) {
                    canvas.save();
                    canvas.rotate(i, mCircleX, mCircleY);
                    // Each 2 px dot is drawn straight below the centre at the radius, and the
                    // canvas rotation carries it round; save and restore keep the rotations from
                    // adding up.
                    canvas.drawCircle(mCircleX, mCircleY + mRadius, 2, mStartDotPaint);
                    canvas.restore();
                }
            }
        } else {
            canvas.drawCircle(mCircleX, mCircleY, mRadius, mStopPaint);
        }
    }

    /**
     * Invalidates so that the next draw shows the chosen ring.
     */
    public void setStartScan(boolean startScan) {
        isStartScan = startScan;
        invalidate();
    }
}
