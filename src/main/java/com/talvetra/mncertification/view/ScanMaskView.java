package com.talvetra.mncertification.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Covers the whole view with the mask colour but for a clear circle of radius circleR at circleX,
 * circleY, through which the camera preview shows.
 */
public class ScanMaskView extends View {
    private static final int mMaskColor = Color.parseColor("#FFFFFF");
    private Paint mMaskPaint;
    private Path mMaskPath = new Path();
    private ScanOverlayView.CircleConfig mCircleConfig;

    public ScanMaskView(Context context) {
        this(context, null);
    }

    public ScanMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setColor(mMaskColor);
        mMaskPaint.setStyle(Paint.Style.FILL);
    }

    public void setSizeConfig(ScanOverlayView.CircleConfig circleConfig) {
        mCircleConfig = circleConfig;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCircleConfig == null) {
            return;
        }
        // The inverse fill paints everything outside the circle.
        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
        mMaskPath.addCircle(mCircleConfig.circleX, mCircleConfig.circleY, mCircleConfig.circleR, Path.Direction.CW);
        canvas.drawPath(mMaskPath, mMaskPaint);
    }
}
