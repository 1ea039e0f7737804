/*
 * A full-screen black mask with a round hole, ringed by a circle of short tick marks. The ticks
 * are white when the user is away and take on a blue gradient when the user appears. onSizeChanged
 * builds three full-size off-screen bitmaps: the ticks, a disc layer made of a white disc under a
 * gradient disc, and their composite. onDraw only paints the mask and then the composite.
 * Animators, or the instant userAppear/userLeave calls, change mOffsetRadius, redraw the disc
 * layer and the composite, and invalidate. Every public trigger does nothing until the first size
 * change has created the bitmaps.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.momo.xscan.utils.MUIUtils;

public class UserCertifyScanView extends View {

    private Context mContext;
    /**
     * Becomes true only at the end of onSizeChanged; before that the bitmaps and canvases are
     * null, so the public triggers return early.
     */
    private boolean isMeasure = false;

    private int mWidth;  // 控件的宽度
    private int mHeight; // 控件的高度

    /**
     * 遮罩层的画笔
     */
    private Paint mMaskPaint;

    /**
     * 遮层正确的显示区域
     */
    private Path mMaskPath;

    /**
     * 遮罩层的最大圆的半径
     */
    private int mMaskRadius;

    /**
     * 出现动画
     */
    private ValueAnimator mRadiusValueAnimator;

    /**
     * 圆形渐变背景Bitmap
     */
    private Bitmap mCircleBackgroundBitmap;

    /**
     * 圆形渐变背景画笔
     */
    private Paint mCircleBackgroundPaint;

    /**
     * 圆环的画笔
     */
    private Paint mScalePaint;

    /**
     * 圆环Bitmap
     */
    private Bitmap mScaleBitmap;

    /**
     * 圆环刻度的宽度
     */
    private int mScaleWidth;

    /**
     * 圆环刻度的区域（mScaleBottom 为刻度长度）
     */
    private int mScaleBottom;
    /**
     * Tick bounds for the tick at the top of the ring; they stay zero until makeScaleBitmap
     * computes them from circleX.
     */
    private int mScaleTop;
    private int mScaleLeft;
    private int mScaleRight;

    /**
     * A single upright tick; makeScaleBitmap rotates the canvas about the hole centre to stamp it
     * at every angle.
     */
    private RectF mScaleRect;

    /**
     * 圆环和圆形渐变背景的合成画笔
     */
    private Paint mScaleWithBackgroundPaint;

    /**
     * 圆环和圆形渐变背景的合成BitMap
     */
    private Bitmap mScaleWithBackgroundBitmap;

    /**
     * 圆环和圆形渐变背景的合成Canvas
     */
    private Canvas mScaleWithBackgroundCanvas;

    /**
     * 圆形渐变背景的Canvas
     */
    private Canvas circleBackgroundCanvas;

    /**
     * 圆环Padding参数
     */
    private int mScalePadding;

    /**
     * 圆心Y坐标
     */
    private int circleY;

    /**
     * 圆心X坐标
     */
    private int circleX;

    /**
     * Shared by both animators.
     */
    private static final int ANIM_DURATION = 250;//毫秒

    /**
     * 透明画笔（Clear）
     */
    private PorterDuffXfermode clearMode;
    /**
     * 透明画笔（SRC）
     */
    private PorterDuffXfermode srcMode;
    private Paint clearPaint; //擦除画笔
    private Paint mCircleWhitePaint;//白心圆圈画笔
    /**
     * Mirror of the appear animator, but with integer values running from mScaleBottom down to 0,
     * so the offset moves in whole pixels.
     */
    private ValueAnimator mRadiusLeaveValueAnimator;
    /**
     * 背景圆半径偏移
     */
    private float mOffsetRadius;
    /**
     * 白色背景圆半径
     */
    private int radius;
    private ScanListener mScanListener;
    /**
     * Shared by both animators, so neither one starts while the other is running.
     */
    private boolean isAnimRunning = false;

    public UserCertifyScanView(Context context) {
        this(context, null);
    }

    public UserCertifyScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserCertifyScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        // The view draws through a software layer, so the shader composition and xfermode drawing
        // below are done in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mMaskRadius = MUIUtils.getPixels(getContext(), 118.0F);
        mScaleWidth = MUIUtils.getPixels(getContext(), 1.0F);
        mScaleBottom = MUIUtils.getPixels(getContext(), 10.0F);
        mScalePadding = MUIUtils.getPixels(getContext(), 4.0F);
        // The hole centre's vertical position is fixed here, while its horizontal position comes
        // from the width in onSizeChanged.
        circleY = MUIUtils.getPixels(getContext(), 283.0F);

        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setColor(Color.parseColor("#000000"));

        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStyle(Paint.Style.FILL);
        mScalePaint.setColor(Color.WHITE);

        mCircleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleBackgroundPaint.setAntiAlias(true);
        mCircleBackgroundPaint.setStyle(Paint.Style.FILL);

        mScaleWithBackgroundPaint = new Paint();
        mScaleWithBackgroundPaint.setAntiAlias(true);
        mScaleWithBackgroundPaint.setStyle(Paint.Style.FILL);

        // Built from fields that are still zero; makeScaleBitmap overwrites all four edges once
        // the width is known.
        mScaleRect = new RectF(mScaleLeft, mScaleTop, mScaleRight, mScaleBottom + mScaleTop);

        mCircleWhitePaint = new Paint();
        mCircleWhitePaint.setAntiAlias(true);
        mCircleWhitePaint.setStyle(Paint.Style.FILL);
        mCircleWhitePaint.setColor(Color.WHITE);

        clearPaint = new Paint();
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        // Both animators take mScaleBottom as their range, so they must be created after it is
        // assigned above.
        initUserLeaveAnim();
        initUserAppearAnim();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
        circleX = mWidth / 2;

        // With EVEN_ODD filling, points inside both the circle and the rectangle are covered twice
        // and stay unfilled, so the mask is black everywhere except a round hole.
        mMaskPath = new Path();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addCircle(circleX, circleY, mMaskRadius, Path.Direction.CW);
        mMaskPath.addRect(0, 0, mWidth, mHeight, Path.Direction.CW);

        // Order matters: drawCircle needs the canvas and radius from makeCircleBackgroundBitmap,
        // and the composite wraps both finished bitmaps in shaders.
        makeScaleBitmap();
        makeCircleBackgroundBitmap();
        drawCircle();
        composeScaleWithBackgroundPaint();

        isMeasure = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The mask is drawn first so the ticks in the composite land on top of the black area.
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.drawBitmap(mScaleWithBackgroundBitmap, 0, 0, null);
    }

    /**
     * 生成圆环的Bitmap图片
     */
    private void makeScaleBitmap() {
        // Integer halving: a 3 px width gives mScaleWidth / 2 = 1, so the tick spans circleX-1 to
        // circleX+1 and is 2 px wide.
        mScaleLeft = circleX - mScaleWidth / 2;
        mScaleRight = circleX + mScaleWidth / 2;

        // The tick runs radially from mMaskRadius + mScalePadding out to that plus mScaleBottom.
        // With 118, 4 and 10 units this is 122 to 132, just outside the hole.
        mScaleTop = circleY - mMaskRadius - mScaleBottom - mScalePadding;

        mScaleRect.left = mScaleLeft;
        mScaleRect.top = mScaleTop;
        mScaleRect.right = mScaleRight;
        mScaleRect.bottom = mScaleBottom + mScaleTop;

        mScaleBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(mScaleBitmap);

        // Stepping every 3 degrees from 0 to 360 inclusive gives 121 draws. Angles 0 and 360
        // coincide, so there are 120 distinct ticks.
        for (int i = 0; i <= 360; i++) {
            if (i % 3 == 0) {
                canvasTemp.save();
                canvasTemp.rotate(i, circleX, circleY);
                // The corner radius is a fixed 10 px, not a scaled value.
                canvasTemp.drawRoundRect(mScaleRect, 10, 10, mScalePaint);
                canvasTemp.restore();
            }
        }
    }

    /**
     * 生成渐变背景的Bitmap
     */
    private void makeCircleBackgroundBitmap() {
        // The outer edge of the ticks; it is the white disc radius and the full reach of the
        // gradient disc.
        radius = mMaskRadius + mScalePadding + mScaleBottom;
        mCircleBackgroundBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        circleBackgroundCanvas = new Canvas(mCircleBackgroundBitmap);

        // The gradient spans exactly the ring's vertical extent, top to bottom; CLAMP holds the
        // end colours beyond it.
        LinearGradient linearGradient = new LinearGradient(
                circleX,
                circleY - mMaskRadius - mScalePadding - mScaleBottom,
                circleX,
                circleY + mMaskRadius + mScalePadding + mScaleBottom,
                Color.parseColor("#32d2e5"), Color.parseColor("#10a0f6"),
                Shader.TileMode.CLAMP);

        mCircleBackgroundPaint.setShader(linearGradient);
    }

    /**
     * 绘制一个白心的圆圈
     */
    private void drawCircle() {
        // The whole bitmap is cleared first, so a larger disc from an earlier frame does not
        // linger while the offset shrinks.
        clearPaint.setXfermode(clearMode);
        circleBackgroundCanvas.drawPaint(clearPaint);

        clearPaint.setXfermode(srcMode);

        circleBackgroundCanvas.drawCircle(circleX, circleY, radius, mCircleWhitePaint);

        // At offset 0 the gradient radius is mMaskRadius + mScalePadding, the inner end of the
        // ticks, so they sit over white. At offset mScaleBottom it reaches the outer edge and
        // every tick pixel is gradient-coloured.
        circleBackgroundCanvas.drawCircle(circleX, circleY, radius - mScaleBottom + mOffsetRadius, mCircleBackgroundPaint);
    }

    /**
     * Called once per size change; later frames reuse this bitmap and only repaint it via
     * drawBackgroundCircle.
     */
    private void composeScaleWithBackgroundPaint() {
        mScaleWithBackgroundBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mScaleWithBackgroundCanvas = new Canvas(mScaleWithBackgroundBitmap);
        drawBackgroundCircle();
    }

    /**
     * 根据动画的移动画背景渐变圆
     */
    private void drawBackgroundCircle() {
        // Shaders are rebuilt on every call so each one samples the bitmaps' current pixels after
        // drawCircle has redrawn them.
        BitmapShader scaleShader = new BitmapShader(mScaleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        BitmapShader circleBackgroundShader = new BitmapShader(mCircleBackgroundBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // MULTIPLY gives alpha Sa*Da, so the result is transparent wherever there is no tick.
        // Because the ticks are white, their colour is whatever the disc layer holds beneath them.
        Shader compositeShader = new ComposeShader(circleBackgroundShader, scaleShader, PorterDuff.Mode.MULTIPLY);
        mScaleWithBackgroundPaint.setShader(compositeShader);

        clearPaint.setXfermode(clearMode);
        // Clears the previous frame's composite before repainting.
        mScaleWithBackgroundCanvas.drawPaint(clearPaint);

        clearPaint.setXfermode(srcMode);
        // Painting only a disc of the outer tick radius keeps the composite inside the ring area.
        mScaleWithBackgroundCanvas.drawCircle(circleX, circleY, mMaskRadius + mScalePadding + mScaleBottom, mScaleWithBackgroundPaint);
    }

    /**
     * 初始化出现动画
     */
    private void initUserAppearAnim() {
        // Values run from 0 to mScaleBottom, which is the offset range in which the gradient grows
        // over the ticks.
        mRadiusValueAnimator = ValueAnimator.ofFloat(0, mScaleBottom);
        mRadiusValueAnimator.setInterpolator(new LinearInterpolator());
        mRadiusValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffsetRadius = (float) animation.getAnimatedValue();
                drawCircle();
                drawBackgroundCircle();
                // Each frame redraws both off-screen layers before invalidating, since onDraw only
                // copies the composite.
                invalidate();
            }
        });
        mRadiusValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimRunning = false;
                if (mScanListener != null) {
                    // Reports the end of the appear animation. Android's cancel() also calls
                    // onAnimationEnd on a running animator, so this fires after cancelAnim too.
                    mScanListener.onStartScanAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mRadiusValueAnimator.setDuration(ANIM_DURATION);
    }

    /**
     * 初始化撤销动画
     */
    private void initUserLeaveAnim() {
        mRadiusLeaveValueAnimator = ValueAnimator.ofInt(mScaleBottom, 0);
        mRadiusLeaveValueAnimator.setInterpolator(new LinearInterpolator());
        mRadiusLeaveValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields Integer values, hence this cast rather than the float cast used by
                // the appear animator.
                mOffsetRadius = (int) animation.getAnimatedValue();
                drawCircle();
                drawBackgroundCircle();
                invalidate();
            }
        });
        mRadiusLeaveValueAnimator.setDuration(ANIM_DURATION);
        mRadiusLeaveValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimRunning = false;
                if (mScanListener != null) {
                    // Reports the end of the leave animation; as with the appear animator, this
                    // also fires after cancellation.
                    mScanListener.onUserLeaveAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * 外界触发出现状态（无动画）
     */
    public void userAppear() {
        if (!isMeasure) {
            return;
        }
        // Jumps straight to the final state of the appear animation, so the ticks are fully
        // gradient-coloured.
        mOffsetRadius = mScaleBottom;
        drawCircle();
        drawBackgroundCircle();
        invalidate();
    }

    /**
     * 外界触发撤销状态（无动画）
     */
    public void userLeave() {
        if (!isMeasure) {
            return;
        }
        // Jumps straight to the state at the end of the leave animation, so the ticks are white.
        mOffsetRadius = 0;
        drawCircle();
        drawBackgroundCircle();
        invalidate();
    }

    /**
     * 开始出现动画
     */
    public void startUserAppearAnim() {
        if (!isMeasure || mRadiusValueAnimator == null) {
            return;
        }
        // Both checks are needed: isRunning covers this animator, and isAnimRunning also refuses a
        // start while the other animator is still running.
        if (!mRadiusValueAnimator.isRunning() && !isAnimRunning) {
            mRadiusValueAnimator.start();
        }
    }

    /**
     * 开始撤销动画
     */
    public void startUserLeaveAnim() {
        if (!isMeasure || mRadiusLeaveValueAnimator == null) {
            return;
        }
        if (!mRadiusLeaveValueAnimator.isRunning() && !isAnimRunning) {
            mRadiusLeaveValueAnimator.start();
        }
    }

    /**
     * 取消当前动画
     */
    public void cancelAnim() {
        // Cancelling resets isAnimRunning through each onAnimationCancel, so a new animation can
        // start afterwards.
        if (mRadiusValueAnimator != null) {
            mRadiusValueAnimator.cancel();
        }
        if (mRadiusLeaveValueAnimator != null) {
            mRadiusLeaveValueAnimator.cancel();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animators once the view leaves the window, so their update callbacks stop
        // redrawing and invalidating it.
        cancelAnim();
    }

    public void setScanListener(ScanListener scanListener) {
        this.mScanListener = scanListener;
    }

    /**
     * Callbacks for the ends of the two animations, invoked from their onAnimationEnd handlers.
     */
    public interface ScanListener {
        void onStartScanAnimEnd();

        void onUserLeaveAnimEnd();
    }
}
