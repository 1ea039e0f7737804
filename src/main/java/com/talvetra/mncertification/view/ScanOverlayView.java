/*
 * Builds a face-scan overlay from an inflated layout and one shared CircleConfig, and switches
 * between two modes. Normal mode is driven by face state and a silent-step progress view; active
 * mode shows a dotted circle and step icons. The constructor computes the config once and hands it
 * to every child view, so all of them draw around the same centre and radii. In active mode,
 * stepStart places an animated icon on the ring, and nextInteractiveStep shrinks it, drops a
 * checkmark at the finished step's slot and then advances ScanStatusProgressView; reset undoes all
 * of this state.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvetra.mncertification.MNLogger;
import com.talvetra.mncertification.R;
import com.momo.xscan.utils.MUIUtils;
import com.momo.xscan.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class ScanOverlayView extends FrameLayout implements ScanStatusProgressView.ScanProgressListener {

    private static final String TAG = ScanOverlayView.class.getCanonicalName();

    private ScanMaskView mScanMaskView;
    private ScanAnimView mScanAnimView;
    private ScanStatusCircleView mScanStatusCircleView;
    private ScanStatusProgressView mScanStatusProgressView;
    private NewNormalProgressView mNewNormalProgressView;
    private ScanNormalCircleView mScanNormalCircleView;

    /**
     * Step count shared by icon placement and the progress arc; each slot gets 2π divided by this
     * value of the circle.
     */
    private int mTotalStep;
    // 摄像头检测 交互式
    private int mInteractiveStep;
    // 摄像头检测 静默
    private int mSilenceStep;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACTIVE = 1;
    private int mMode;

    /**
     * 放动画的view
     */
    private ImageView mAnimationView;

    /**
     * Animation drawables keyed by their resource id and filled by prepareDrawable; a lookup
     * before the load has stored an entry returns null.
     */
    private HashMap<Integer, Drawable> mDrawableHashMap = new HashMap<>();
    /**
     * Checkmark views keyed by step slot; reset only hides them, so later runs reuse the same view
     * for the same slot.
     */
    private Map<Integer, ImageView> mRightsViews = new HashMap<>();

    public ScanOverlayView(@NonNull Context context) {
        this(context, null);
    }

    public ScanOverlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Computed first because every child below is configured from it right after lookup.
        mCircleConfig = initSizeConfig();

        LayoutInflater.from(context).inflate(R.layout.scan_overlay, this, true);
        mScanMaskView = findViewById(R.id.maskView);
        mScanMaskView.setSizeConfig(mCircleConfig);

        mScanAnimView = findViewById(R.id.scan_anim_view);
        // Example: circleY 733 and a screen width of 1080 give y = 733 - 540 = 193, so the scan
        // animation view starts half a screen width above the circle centre.
        mScanAnimView.setY(mCircleConfig.circleY - ((float) mCircleConfig.screenW) / 2);

        mScanStatusCircleView = findViewById(R.id.circleView);
        mScanStatusCircleView.setSizeConfig(mCircleConfig);

        mScanStatusProgressView = findViewById(R.id.progressView);
        mScanStatusProgressView.setSizeConfig(mCircleConfig);

        mNewNormalProgressView = findViewById(R.id.normalCircleView);
        mNewNormalProgressView.setSizeConfig(mCircleConfig);

        mScanNormalCircleView = findViewById(R.id.scanNormalCircleView);
        mScanNormalCircleView.setSizeConfig(mCircleConfig);

        mScanStatusProgressView.setScanProgressListener(this);

        // Loads the six animation drawables through ThreadUtils instead of inline;
        // addAnimationImageViewByStep locks the same instance, so it cannot read the map while
        // prepareDrawable holds the lock.
        ThreadUtils.execute(2, new Runnable() {
            @Override
            public void run() {
                prepareDrawable();
            }
        });
    }


    private CircleConfig mCircleConfig;

    /**
     * Worked example for a 1080×1920 screen with animSize 100: circleX is 540, circleY is
     * (int)(1920 × 0.382) = 733, circleR is 540 - 100 = 440 and interactiveProcessR is 440 + 50 =
     * 490, so 100 px icons centred on that radius reach the screen edges.
     */
    private CircleConfig initSizeConfig() {
        CircleConfig config = new CircleConfig();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        config.screenW = dm.widthPixels;
        config.screenH = dm.heightPixels;
        config.animSize = getResources().getDimensionPixelSize(R.dimen.guid_anim_size);
        config.circleX = config.screenW / 2;
        config.circleY = (int) (config.screenH * 0.382);
        config.circleR = (config.screenW / 2) - config.animSize;

        config.processW = MUIUtils.getPixels(getContext(), 10);
        config.processR = config.circleR + config.processW / 2;
        config.interactiveProcessR = config.circleR + config.animSize / 2;
        return config;
    }

    private synchronized void prepareDrawable() {
        Log.e(TAG, "prepareDrawable:0000 ");
        mDrawableHashMap.put(R.drawable.anim_blink, getDrawable(R.drawable.anim_blink));
        mDrawableHashMap.put(R.drawable.anim_left, getDrawable(R.drawable.anim_left));
        mDrawableHashMap.put(R.drawable.anim_right, getDrawable(R.drawable.anim_right));
        mDrawableHashMap.put(R.drawable.anim_up, getDrawable(R.drawable.anim_up));
        mDrawableHashMap.put(R.drawable.anim_down, getDrawable(R.drawable.anim_down));
        mDrawableHashMap.put(R.drawable.anim_open_mouth, getDrawable(R.drawable.anim_open_mouth));
        Log.e(TAG, "prepareDrawable:11111 ");
    }

    /**
     * Any mode value other than MODE_NORMAL is handled as active: the dotted status circle shows
     * and both normal-mode views are hidden.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (mode == MODE_NORMAL) {
            mScanStatusCircleView.setVisibility(GONE);
            mNewNormalProgressView.setVisibility(VISIBLE);
            mScanNormalCircleView.setVisibility(VISIBLE);
        } else {
            mScanStatusCircleView.setVisibility(VISIBLE);
            mNewNormalProgressView.setVisibility(GONE);
            mScanNormalCircleView.setVisibility(GONE);
        }
    }


    /**
     * Creates an animSize icon at the step's slot and starts its frame animation; when the
     * drawable is not loaded yet the background is null, the cast still succeeds and the start is
     * skipped.
     */
    private synchronized void addAnimationImageViewByStep(int nextInteractiveStep, int type) {
        mAnimationView = addImageView(nextInteractiveStep, mCircleConfig.animSize);
        mAnimationView.setBackgroundDrawable(mDrawableHashMap.get(getAnimByType(type)));
        AnimationDrawable background = (AnimationDrawable) mAnimationView.getBackground();
        if (background != null) {
            background.start();
        }
    }

    /**
     * Switches the status circle from its solid ring to the dotted ring.
     */
    public void startActiveScan() {
        mScanStatusCircleView.setStartScan(true);
    }

    public void startNormalScan() {
        mScanNormalCircleView.startAnim();
    }

    // animation
    public void startScanAnim() {
        mScanAnimView.startScan();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the scan animation started by startScanAnim once the overlay is detached.
        mScanAnimView.stopScan();
    }

    /**
     * Face state reaches the normal circle only in MODE_NORMAL; in active mode it is dropped.
     */
    public void setFaceState(boolean hasFace) {
        if (mMode == MODE_NORMAL) {
            mScanNormalCircleView.setFaceState(hasFace);
        }
    }

    /**
     * Clears progress in both modes: removes the current icon, restores the solid circle, resets
     * both progress views, hides every checkmark and zeroes both counters. Zeroing
     * mInteractiveStep also makes any checkmark animation still running skip showing itself and
     * advancing the arc.
     */
    public void reset() {
        if (mAnimationView != null) {
            removeView(mAnimationView);
            mAnimationView = null;
        }
        mScanStatusCircleView.setStartScan(false);
        mScanStatusProgressView.reset();
        for (Integer key : mRightsViews.keySet()) {
            ImageView view = mRightsViews.get(key);
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
        mInteractiveStep = 0;
        mSilenceStep = 0;
        mNewNormalProgressView.reset();
    }

    /**
     * Counts the step as finished before placeRightView, whose end callback reads the counter to
     * find the slot of the step just done.
     */
    public void nextInteractiveStep() {
        mInteractiveStep++;
        placeRightView();
    }

    public void nextSilenceStep() {
        Log.e("step_track_", "nextSilenceStep。。。");
        // Goes through the view's message queue, so calls from any thread update the counter and
        // progress view in the order they were posted.
        post(new Runnable() {
            @Override
            public void run() {
                mSilenceStep++;
                mNewNormalProgressView.setProgress(mSilenceStep);
            }
        });
    }

    public void finalStep() {
        post(new Runnable() {
            @Override
            public void run() {
                // Jumps straight to 100, however many silence steps were counted.
                mSilenceStep = 100;
                mNewNormalProgressView.setProgress(100);
            }
        });
    }

    /**
     * Shrinks the current icon to zero, then shows a checkmark at the finished step's slot and,
     * once that has scaled in, advances the progress arc by one step.
     */
    private void placeRightView() {
        if (mAnimationView == null) {
            MNLogger.e(TAG, "placeRightView imageView == null");
        }

        AnimUtil.scaleAnim(mAnimationView, 1, 0f, new AnimUtil.AnimListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd: ");
                // Read when the shrink ends, not when nextInteractiveStep ran; after one call from
                // 0 the counter is 1, so the checkmark goes to slot 0 at the top of the circle.
                final int position = mInteractiveStep - 1;
                final ImageView img = mRightsViews.get(position);
                final ImageView image;
                // Each slot's checkmark view is created once at 40 px and cached, so repeated runs
                // reuse it.
                if (img == null) {
                    image = addImageView(position, 40);
                    mRightsViews.put(position, image);
                } else {
                    image = img;
                }
                image.setVisibility(VISIBLE);
                image.setBackgroundResource(R.mipmap.right);
                // Hidden again right after its background is set; the scale-in's start callback
                // makes it visible.
                image.setVisibility(INVISIBLE);
                AnimUtil.scaleAnim(image, 0f, 1, new AnimUtil.AnimListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Both checks bail out when reset ran during the animations, leaving the
                        // checkmark hidden and the arc untouched.
                        if (mInteractiveStep != 0) {
                            image.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mInteractiveStep != 0) {
                            // Passes the finished step's slot, so the progress view treats that
                            // many steps as complete and animates the next one.
                            mScanStatusProgressView.nextStep(position);
                        }
                    }
                });
            }
        });
    }


    /**
     * The progress view ignores this once it has advanced past step 0, while the overlay's own
     * copy still changes.
     */
    public void setTotalStep(int totalStep) {
        mTotalStep = totalStep;
        mScanStatusProgressView.setTotalStep(totalStep);
    }

    /**
     * With an icon on screen, this shrinks and removes it and waits 400 ms before adding the icon
     * for type; with none, it adds the icon at once. The slot is read from mInteractiveStep when
     * the icon is added, so a nextInteractiveStep during the wait moves it to the next slot.
     */
    public void stepStart(final int type) {
        if (mAnimationView != null) {
            AnimUtil.scaleAnim(mAnimationView, 1, 0f, new AnimUtil.AnimListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeView(mAnimationView);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addAnimationImageViewByStep(mInteractiveStep, type);
                        }
                    }, 400);
                }

            });

        } else {
            addAnimationImageViewByStep(mInteractiveStep, type);
        }
    }

    @Override
    public void onScanProgressAnimEnd() {
        Log.d(TAG, "onScanProgressAnimEnd: ");
    }


    /**
     * Types are single-bit values from 4 to 128; any other value, 0 included, throws
     * IllegalArgumentException.
     */
    private synchronized int getAnimByType(int type) {
        switch (type) {
            case 4:
                return R.drawable.anim_blink;
            case 8:
                return R.drawable.anim_open_mouth;
            case 16:
                return R.drawable.anim_right;
            case 32:
                return R.drawable.anim_left;
            case 64:
                return R.drawable.anim_up;
            case 128:
                return R.drawable.anim_down;
        }
        throw new IllegalArgumentException("type == 0 ?????");
    }

    private Drawable getDrawable(int res) {
        return getContext().getResources().getDrawable(res);
    }

    /**
     * The centre x comes from getWidth(), which is 0 before the overlay is laid out, and the angle
     * comes from mTotalStep as set by setTotalStep.
     */
    private ImageView addImageView(int nextInteractiveStep, int animSize) {
        ImageView imageView = new ImageView(getContext());
        int circleY = mCircleConfig.circleY;
        int circleR = mCircleConfig.interactiveProcessR;
        LayoutParams params = new LayoutParams(animSize, animSize);
        addView(imageView, params);
        // 按步数在圆周上均分位置，从正上方顺时针排列
        int x = (int) (getWidth() / 2 + circleR * Math.sin((2d * nextInteractiveStep / mTotalStep) * Math.PI));
        int y = (int) (circleY - circleR * Math.cos((2d * nextInteractiveStep / mTotalStep) * Math.PI));
        // Shifts by half the size so the view is centred on the slot rather than anchored there by
        // its corner.
        imageView.setX(x - animSize / 2);
        imageView.setY(y - animSize / 2);
        return imageView;
    }


    /**
     * Sizes in pixels, computed once per overlay by initSizeConfig and read by each child's
     * setSizeConfig.
     */
    public static class CircleConfig {
        // 屏幕宽高
        public int screenW;
        public int screenH;
        // 外圆 x 轴坐标
        public int circleX;
        // 外圆 y 轴坐标
        public int circleY;
        // 外圆半径
        public int circleR;

        // 动画view 大小
        public int animSize;

        /**
         * Stroke width of the progress ring, from MUIUtils.getPixels with 10.
         */
        public int processW;
        /**
         * Radius through the middle of that stroke: circleR + processW / 2.
         */
        public int processR;
        /**
         * circleR + animSize / 2, which equals screenW / 2 - animSize / 2 up to integer rounding;
         * the status circle, the progress arc and the step icons all use it.
         */
        public int interactiveProcessR;
    }
}
