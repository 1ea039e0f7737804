/*
 * Runs a face liveness check with the front camera and returns a result code, plus a person id on
 * success, to the caller through setResult. onCreate prepares the detector models and permissions,
 * and the camera starts once the surface has a size and every permission is granted. Each preview
 * frame is drawn and, once the models are loaded, passed to the AliveDetector, whose callbacks
 * drive the overlay view and the tip text. The captured images are then uploaded and registered on
 * the server, with delayed retries on error. The isFinished flag keeps the end paths from sending
 * a second result, and type 0 selects the silent mode while any other value selects the
 * interactive one.
 */
package com.talvetra.mncertification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.cvcenter.CVCenter;
import com.talvetra.cvcenter.interfaces.DetectorListener;
import com.talvetra.mncertification.gl.TextureUtil;
import com.talvetra.mncertification.constance.MNFCResultCode;
import com.talvetra.mncertification.network.MNRequest;
import com.talvetra.mncertification.network.bean.RegisterResultBean;
import com.talvetra.mncertification.network.bean.UploadResultBean;
import com.talvetra.mncertification.util.GameNotchScreenUtil;
import com.talvetra.mncertification.util.LogCons;
import com.talvetra.mncertification.util.MMLogger;
import com.talvetra.mncertification.view.CameraSurfaceView;
import com.talvetra.mncertification.view.LoadingTextView;
import com.talvetra.mncertification.view.ScanOverlayView;
import com.talvetra.mncertification.view.dialog.MDialog;
import com.momo.xscan.MNScanner;
import com.momo.xscan.alivedetec.AliveDetector;
import com.momo.xscan.alivedetec.IAliveDetector;
import com.momo.xscan.bean.MNImage;
import com.momo.xscan.config.DetectConfig;
import com.momo.xscan.net.http.callback.OnResultCallback;
import com.momo.xscan.utils.FileUtil;
import com.momo.xscan.utils.MDir;
import com.momo.xscan.utils.MUIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own detector callback, camera preview callback and surface callback, so
 * detector events, frames and surface changes all arrive here and share the fields below.
 */
@Keep
public class CertificationActivity extends AppCompatActivity implements IAliveDetector.AliveDetectCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "CertificationActivity..";
    /**
     * Matched in onRequestPermissionsResult so that only this activity's own permission request is
     * handled.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Result extra holding an MNFCResultCode value. Every finish sets it, while KEY_PERSON_ID is
     * added only when a non-empty person id is passed.
     */
    public static final String KEY_RESULT_CODE = "certification_result_code";
    public static final String KEY_PERSON_ID = "certification_result_person_id";
    /**
     * Shared ceiling for two counters: detection attempts in onFailure (mCurrentTime) and network
     * attempts across both upload and register (mCurrentNetRequestTime).
     */
    public static final int TOTAL_CHANCE = 1000;
    /**
     * Read from the "type" extra. isNormal treats 0 as the silent mode, and overlay mode, logging
     * and which detector callbacks act all depend on it.
     */
    private int type = 0;
    /**
     * Main-thread handler for delayed retries and the delayed close. onDestroy clears all of its
     * pending work.
     */
    private Handler mHandler = new Handler();

    /**
     * Number of interactive actions. initIntent keeps it in the range 3 to 6, and the same value
     * goes to the AliveDetector and to the overlay's step count.
     */
    private int actionCount = 4;
    private String title;
    private Context mContext;
    private CameraSurfaceView mSurfaceView;
    private SurfaceTexture mSurfaceTexture;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private ScanOverlayView mScanOverlayView;
    private TextView mTitle;
    private LoadingTextView mTips;
    private View mBack;

    private Camera mCamera;
    /**
     * Stays -1 until initCamera finds a front-facing camera. setRotation reads camera info with
     * this id.
     */
    private int mCameraId = -1;

    private DetectConfig mConfig;
    private AliveDetector mAliveDetector;

    /**
     * Set only after startPreview succeeds and cleared in surfaceDestroyed. surfaceChanged and the
     * permission callback check it so the camera is not opened a second time.
     */
    private boolean isPreviewing;
    /**
     * Time of the last tip shown from onPreStartDetecting, used to allow at most one tip per
     * TIME_NOTICE_BREAK ms.
     */
    private long mLastNoticeTime;

    private static final int TIME_NOTICE_BREAK = 1000;
    /**
     * Written by DetectReadyListener. Until it is true, frames are only drawn and are not passed
     * to the detector.
     */
    private boolean isResourceModelPrepared;

    /**
     * Config travels as a Serializable extra and is read back with getSerializableExtra. The
     * result reaches the calling activity's onActivityResult under requestCode.
     */
    public static void start(Activity context, int requestCode, int type, MNFCService.Config config) {
        Intent intent = new Intent(context, CertificationActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("config", config);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity variant, except the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void start(Fragment context, int requestCode, int type, MNFCService.Config config) {
        Intent intent = new Intent(context.getContext(), CertificationActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("config", config);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * All three counters start at 1 and are reported in logs: mCurrentTime counts detection
     * attempts, mCurrentLoadCVTime counts model loads, and mCurrentNetRequestTime counts network
     * attempts.
     */
    private int mCurrentTime = 1;
    private int mCurrentLoadCVTime = 1;
    private int mCurrentNetRequestTime = 1;

    private boolean isNormal() {
        return type == 0;
    }

    /**
     * Set by finish(int, String). finish(int) and the success path check it, so the first result
     * stands.
     */
    private boolean isFinished;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        FLog.log(TAG, "onCreate,saveInstanceState:" + saveInstanceState);
        mContext = this;
        // Window features have to be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        initWindow();
        super.onCreate(saveInstanceState);
        // Without a scanner context nothing can run, so the flow ends as a user cancel before the
        // layout is inflated.
        if (MNScanner.getInstance().getContext() == null) {
            finish(MNFCResultCode.ERROR_USER_CANCELED);
            return;
        }
        setContentView(R.layout.activity_certification);

        // The intent is read first because findViews and initDetector depend on type, actionCount
        // and title.
        initIntent();
        findViews();
        initDetector();
        showPrepareTips();
        // Models are loaded only with storage permission. If any permission is missing now, all are
        // requested and onRequestPermissionsResult calls prepareCV once storage is granted.
        if (Util.isAllPermissionGranted(this)) {
            prepareCV();
        }
        // Does nothing when every permission is already granted.
        Util.requestPermission(this, PERMISSION_REQUEST_CODE);
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("type", 0);
            MNFCService.Config config = (MNFCService.Config) intent.getSerializableExtra("config");
            // Reset to the default; a config whose actionCount is 0 also keeps 4.
            actionCount = 4;
            if (config != null) {
                // Non-zero values are clamped: 10 becomes 6, 2 becomes 3 and 5 stays 5.
                if (config.actionCount != 0) {
                    actionCount = config.actionCount;
                    if (actionCount > 6) {
                        actionCount = 6;
                    } else if (actionCount < 3) {
                        actionCount = 3;
                    }
                }
                title = config.title;
            }
        }
        Util.logDetectType(type);
    }


    private void prepareCV() {
        MNLogger.d(TAG, "prepare cv 当前第", String.valueOf(mCurrentLoadCVTime), "次");
        // Asks for detectors 1 and 11, the same ids that showPrepareTips checks. The result
        // arrives in DetectReadyListener.
        CVCenter.getInstance().prepareDetector(new DetectReadyListener(this), new int[]{1, 11});
    }

    /**
     * Holds the activity weakly so that a pending model callback does not keep a closed activity
     * alive. If the activity is gone, the callback does nothing.
     */
    private static class DetectReadyListener implements DetectorListener.OnDetectorPreparedListener {

        WeakReference<CertificationActivity> mWeakReference;

        public DetectReadyListener(CertificationActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onPrepared(Map<Integer, Boolean> map) {
            // Prepared only if every entry in the map is true; an empty map counts as prepared.
            boolean isPrepared = true;
            for (int key : map.keySet()) {
                isPrepared &= map.get(key);
            }
            CertificationActivity certificationActivity = get();
            if (certificationActivity == null) {
                return;
            }
            certificationActivity.isResourceModelPrepared = isPrepared;
            if (!isPrepared) {
                // Allows three loads in all. The first failure sees a counter of 1 and the second
                // sees 2, and each posts a retry 1.5 s later that raises the counter. The third
                // failure sees 3 and ends with ERROR_LOCAL_SERVICE.
                if (certificationActivity.mCurrentLoadCVTime == 3) {
                    certificationActivity.onLocalErrorFinish();
                    return;
                }
                certificationActivity.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        certificationActivity.prepareCV();
                        certificationActivity.mCurrentLoadCVTime++;
                    }
                }, 1500);
            }
        }

        CertificationActivity get() {
            return mWeakReference.get();
        }
    }

    private void initDetector() {
        // The circle mask is built from layout dimensions and screen width and converted into a
        // detection rectangle in a 720-pixel-wide coordinate space.
        int circleY = MUIUtils.getDimensionPixelSize(this, R.dimen.circle_y);
        int circleRadius = MUIUtils.getDimensionPixelSize(this, R.dimen.circle_mask_ratio);
        int width = getResources().getDisplayMetrics().widthPixels;
        int leftx = width / 2 - circleRadius;
        int topy = circleY - circleRadius;
        int rightx = leftx + circleRadius * 2;
        int bottomy = circleY + circleRadius;
        int offset = 50;
        // Scales screen pixels to the 720-wide space. On a 1080-pixel screen the ratio is 1.5, so
        // x = 540 becomes 360.
        float ratio = width * 1.f / 720;
        // Horizontal bounds follow the circle. Vertical bounds are widened by 100 units (offset *
        // 2) above and below, after scaling.
        RectF limitRect = new RectF(leftx / ratio, topy / ratio - offset * 2, rightx / ratio, bottomy / ratio + offset * 2);
        mConfig = DetectConfig.obtain();
        // The detector rotates and restores frames by 90 degrees, which fits the front camera's
        // landscape buffers shown in a portrait window.
        mConfig.rotateDegree = 90;
        mConfig.restoreDegree = 90;
        mConfig.liveDetect = true;
        mConfig.flipedShow = true;
        mConfig.debug = false;
        mConfig.limitRect = limitRect;
        mConfig.isStrict = true;
        mAliveDetector = new AliveDetector(this, type, actionCount);
        mAliveDetector.registerListener(this);
    }

    private void findViews() {
        mTitle = findViewById(R.id.title);
        mBack = findViewById(R.id.back);
        mScanOverlayView = findViewById(R.id.overlay_view);
        mTips = findViewById(R.id.tips);
        mSurfaceView = findViewById(R.id.surface);
        // Surface callbacks, not onCreate, start the camera, because the preview size depends on
        // the surface size.
        mSurfaceView.getHolder().addCallback(this);
        mScanOverlayView.setMode(type);
        mScanOverlayView.setTotalStep(actionCount);
        // The back button opens the same exit dialog as the system back key.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExit();
            }
        });
        if (title != null) {
            mTitle.setText(title);
        }
    }

    private void initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean notchScreen = GameNotchScreenUtil.isNotchScreen();
        // Full screen is only applied on screens without a notch.
        if (!notchScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initCamera(int width, int height) {
        // Camera ids need not match the facing constants, so the front camera is looked up by its
        // facing. May throw if the camera is missing or busy; start catches this and ends with 2007.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // If more than one camera faces front, the last one found is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraId = i;
            }
        }
        mCamera = Camera.open(mCameraId);
        FLog.log(TAG, "initCamera Camera.open after ");
        Camera.Parameters parameters = mCamera.getParameters();
        Point point = getBestPreviewSize(mCamera.getParameters().getSupportedPreviewSizes(), width, height);
        // These dimensions are stored in mConfig because onPreviewFrame uses them to draw each
        // buffer and the detector uses them to read it.
        mConfig.width = point.x;
        mConfig.height = point.y;
        parameters.setPreviewSize(point.x, point.y);
        FLog.log(TAG, "initCamera setParameters before ");
        mCamera.setParameters(parameters);
        FLog.log(TAG, "initCamera Camera.open after ");
        setRotation();
        FLog.log(TAG, "initCamera aaa ");
        // Frames arrive in onPreviewFrame from this point, and surfaceDestroyed clears this
        // callback.
        mCamera.setPreviewCallback(this);
        FLog.log(TAG, "initCamera bbb ");
    }

    /**
     * Picks the preview size whose aspect ratio is closest to the surface's, then among those
     * within 0.2 of it, the one whose width is nearest 1280. It sorts and trims the camera's list
     * in place.
     */
    private Point getBestPreviewSize(List<Camera.Size> supportedPreviewSizes, int width, int height) {
        // Height over width, because camera sizes are landscape while the surface is portrait. For
        // a 1080x1920 surface the target is 1.778: 1280x720 gives 1.778 (kept), while 640x480
        // gives 1.333, which is more than 0.2 off and is excluded.
        float destRatio = height * 1.f / width;


        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                float float1 = getDeltaAbs(o1, destRatio);
                float float2 = getDeltaAbs(o2, destRatio);
                return Float.compare(float1, float2);
            }
        });

        List<Camera.Size> sizeExclude = new ArrayList<>();
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            if (getDeltaAbs(supportedPreviewSize, destRatio) > 0.2) {
                sizeExclude.add(supportedPreviewSize);
            }
        }
        for (Camera.Size size : sizeExclude) {
            supportedPreviewSizes.remove(size);
        }
        // If every size was excluded, the first excluded size is used. Because the list was sorted
        // by ratio distance, that is the closest ratio.
        if (supportedPreviewSizes.size() == 0) {
            Camera.Size size = sizeExclude.get(0);
            return new Point(size.width, size.height);
        }

        // Collections.sort is stable, so sizes with equal width distance keep their ratio order.
        // For example, 1280x720 beats 1920x1080 because its distance is 0 against 640.
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                int delta1 = Math.abs(o1.width - 1280);
                int delta2 = Math.abs(o2.width - 1280);
                return Float.compare(delta1, delta2);
            }
        });
        Camera.Size size = supportedPreviewSizes.get(0);
        return new Point(size.width, size.height);
    }

    private float getDeltaAbs(Camera.Size size, float destRatio) {
        return Math.abs(getRatio(size) - destRatio);
    }

    private float getRatio(Camera.Size size) {
        return size.width * 1.f / size.height;
    }

    private void setRotation() {
        // The display rotation in degrees is combined with the sensor orientation to find the
        // preview's display orientation.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Example for the front camera: orientation 270 and degree 0 give 270, then 360 - 270 =
        // 90. Example for the back camera: orientation 90 and degree 0 give 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360; // compensate the mirror
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degree + 360) % 360;
        }

        mCamera.setDisplayOrientation(result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FLog.log(TAG, " onResume: ");
        if (mAliveDetector != null) {
            // Restarts detection when the activity returns to the foreground. Before initDetector
            // has run, the field is still null.
            mAliveDetector.startDetect();
        }
    }

    @Override
    protected void onPause() {
        FLog.log(TAG, " onPause: ");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the flow with ERROR_USER_BACKGROUND, so the camera is not
        // resumed after a stop.
        finish(MNFCResultCode.ERROR_USER_BACKGROUND);
    }

    @Override
    protected void onDestroy() {
        FLog.log(TAG, " onDestroy: ");
        // Drops pending retries and the delayed close so none of them run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (mAliveDetector != null) {
            mAliveDetector.release();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Every frame is drawn, but frames reach the detector only after the models are ready.
        mSurfaceView.render(data, mConfig.width, mConfig.height);
        if (isResourceModelPrepared) {
            mAliveDetector.processFrame(data, mConfig);
        }
    }

    @Override
    public void onDetectStart() {
        mScanOverlayView.startNormalScan();
    }

    @Override
    public void onFaceDetecting(int faceErrorCode, RectF faceRect, boolean isInRect, String msg) {

        MMLogger.logQuality(String.valueOf(faceErrorCode));
        MNLogger.d(TAG, isInRect ? "在" : "不在区域内，" + " onFaceDetected " + faceRect);
    }

    @Override
    public void onPreStartDetecting(int errorCode) {

        MMLogger.logQuality(String.valueOf(errorCode));
        // Codes 44 and -1 show the face state as off and every other code as on, in silent mode
        // only. Every code is logged.
        if (errorCode != 44 && errorCode != -1) {
            if (isNormal()) {
                mScanOverlayView.setFaceState(true);
            }
        } else {
            if (isNormal()) {
                mScanOverlayView.setFaceState(false);
            }
        }
        // Shows at most one tip per second so that messages arriving frame by frame stay readable.
        if (System.currentTimeMillis() - mLastNoticeTime > TIME_NOTICE_BREAK) {
            String tip = CertifyHelper.getScanMsgByErrorCode(getApplicationContext(), errorCode);
            showTip(tip);
            mLastNoticeTime = System.currentTimeMillis();
        }
    }


    private void showPrepareTips() {
        if (!CVCenter.getInstance().isDetectorPrepared(1)
                || !CVCenter.getInstance().isDetectorPrepared(11)) {
            showTip(MUIUtils.getString(this, R.string.tip_detect_preparing));
        }
    }

    private void showTip(final String tip) {
        // Posting to the view sets the text on the UI thread whichever thread calls showTip.
        mTips.post(new Runnable() {
            @Override
            public void run() {
                mTips.setText(tip);
            }
        });
    }

    @Override
    public void onMainFaceCapturing(List<MNImage> list) {
        // Only silent mode moves the overlay's silent step here.
        if (isNormal()) {
            mScanOverlayView.nextSilenceStep();
        }
    }


    @Override
    public void onMainFaceCaptured(final List<MNImage> mnImages) {
        // In silent mode the captured images go straight to upload. In interactive mode, onSuccess
        // starts the upload instead.
        if (isNormal()) {
            dealFinish(mnImages);
        }
    }

    @Override
    public void onMainFaceDetected() {
        // Silent mode advances a silent step, while interactive mode starts the active scan
        // animation.
        if (isNormal()) {
            Log.e("step_track_", "onMainFaceDetected。。。");
            mScanOverlayView.nextSilenceStep();
        } else {
            mScanOverlayView.startActiveScan();
        }
        MNLogger.d(TAG, "onMainFaceDetected: ");
    }

    /**
     * Here type is the action's step type, which shadows the detect-mode field; matchType maps it
     * for logging.
     */
    @Override
    public void onStepStart(int type, String msg) {
        Util.logStep(type);
        MNLogger.d(TAG, "onStepStart: type: " + type + "\n" + msg);
        showTip(msg);
        mScanOverlayView.stepStart(type);
    }

    @Override
    public void onStepResult(int type, boolean isSuccess, String msg) {
        MNLogger.e(TAG, "onMainFaceDetected:   type: " + type + "\n" + isSuccess + "\n" + msg);
        // A failed step only logs a timeout for its action type. The overlay advances only on
        // success.
        if (!isSuccess) {
            Util.logTimeOut(type);
        }
        if (isSuccess) {
            mScanOverlayView.nextInteractiveStep();
        }
    }

    @Override
    public void onSuccess(List<MNImage> mnImages) {
        MNLogger.d(TAG, "当前尝试次数: " + mCurrentTime);
        MNLogger.d(TAG, "onSuccess: " + mnImages.size());
        // Sends the detector's images into the same upload and register path used by silent mode.
        dealFinish(mnImages);
    }

    @Override
    public void onFailure(final int errorCode, String msg) {
        MNLogger.e(TAG, "当前尝试次数: " + mCurrentTime);
        // Counts the failure and logs its code. Up to TOTAL_CHANCE failures are allowed before the
        // flow ends with the result code mapped from errorCode.
        mCurrentTime++;
        MNLogger.e(TAG, "onFailure: " + msg);
        Util.logLocalError(errorCode);
        if (mCurrentTime > TOTAL_CHANCE) {
            onCertificationErrorFinish(errorCode);
        } else {

            // On a retry, detector and overlay are reset and detection restarts on the UI thread,
            // because the overlay is changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MNLogger.e(TAG, "重新开始: " + mCurrentTime);
                    mAliveDetector.stopDetect();
                    mAliveDetector.reset();
                    mScanOverlayView.reset();
                    mAliveDetector.startDetect();
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored, and the toast is shown on the UI thread.
     */
    private void toast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dealFinish(final List<MNImage> mnImages) {
        // Locks on this, as start and surfaceDestroyed do, so the preview is not stopped while
        // another thread opens or releases the camera.
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        }
        mAliveDetector.stopDetect();
        loadingTips();
        //上传图片，失败时延迟重试；
        MNRequest.uploadBaseImgs(mnImages, MNFCService.getInstance().getAppId()
                , new OnResultCallback<UploadResultBean>() {
                    @Override
                    public void onSuccess(UploadResultBean result) {
                        Log.e(TAG, "onSuccess: 0" + result.getClass().getName() + result.getData().toString());

                        // The server's guids replace the images' ids before registering, and
                        // registerInServer later sends these ids with the remaining images.
                        Util.updateGuid(mnImages, result.getData().getGuids());
                        registerInServer(mnImages);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Upload and register share one counter, so together they get up to 999
                        // retries, each one second after the previous error. A retry runs
                        // dealFinish again, which stops the preview and shows loading again.
                        if (mCurrentNetRequestTime >= TOTAL_CHANCE) {
                            onNetErrorFinish(code);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentNetRequestTime++;
                                    dealFinish(mnImages);
                                }
                            }, 1000);
                        }
                    }
                });
    }

    /**
     * The overlay animation starts on the UI thread, then the tip view switches to its loading
     * state.
     */
    private void loadingTips() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScanOverlayView.startScanAnim();
            }
        });
        mTips.loading();
    }

    /**
     * Starts registration and the upload of the remaining images at the same time. Only the
     * register result decides how the activity finishes.
     */
    private void registerInServer(final List<MNImage> mnImages) {
        MNRequest.register(MNFCService.getInstance().getAppId()
                , mnImages, new OnResultCallback<RegisterResultBean>() {
                    @Override
                    public void onSuccess(RegisterResultBean result) {

                        onSuccessFinish(result);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // A blacklist code ends the flow at once, while any other error is retried
                        // after one second until the shared counter reaches TOTAL_CHANCE. A retry
                        // also sends the remaining images again.
                        if (mCurrentNetRequestTime >= TOTAL_CHANCE || code == MNFCResultCode.ERROR_IN_BLACKLIST) {
                            onNetErrorFinish(code);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentNetRequestTime++;
                                    registerInServer(mnImages);
                                }
                            }, 1000);
                        }
                    }
                });

        // Collects the image ids, which updateGuid has set from the server when it returned five
        // guids.
        List<String> guids = new ArrayList<>();
        for (MNImage mnImage : mnImages) {
            guids.add(mnImage.imgId);
        }

        // The local image directory is deleted whatever the result of this upload is.
        MNRequest.uploadRestImgs(MNFCService.getInstance().getAppId()
                , mnImages, guids, new OnResultCallback<UploadResultBean>() {
                    @Override
                    public void onSuccess(UploadResultBean uploadResultBean) {
                        try {
                            FileUtil.deleteDir(FileUtil.getDir(MDir.mn_images));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        try {
                            FileUtil.deleteDir(FileUtil.getDir(MDir.mn_images));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Models need storage access, so they are loaded as soon as storage is granted, even if
        // the camera is not.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (Util.isSDCardPermissionGranted(this)) {
                prepareCV();
            }

            // A surface size of 0 means surfaceChanged has not run yet. In that case
            // surfaceChanged starts the camera later.
            if (Util.isAllPermissionGranted(this) && mSurfaceHeight != 0 && !isPreviewing) {
                start(mSurfaceWidth, mSurfaceHeight);
            }
            // A missing storage permission is reported before a missing camera permission, and
            // either one ends the flow.
            if (!Util.isSDCardPermissionGranted(this)) {
                onPermissionFinish(MNFCResultCode.ERROR_PERMISSION_SDCARD_NOT_DENIED);
            } else if (!Util.isCameraPermissionGranted(this)) {
                onPermissionFinish(MNFCResultCode.ERROR_PERMISSION_CAMERA_NOT_DENIED);
            }
        }
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FLog.log(TAG, " surfaceCreated: holder " + holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Later size changes do not reopen a camera that is already previewing.
        if (isPreviewing) {
            return;
        }
        // The size is kept so that onRequestPermissionsResult can start the camera if permission
        // arrives after the surface.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (Util.isAllPermissionGranted(this)) {
            start(width, height);
        }
    }

    private void start(int width, int height) {
        // The preview goes into a texture created once from TextureUtil, while the view draws
        // frames from the preview callback data.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = TextureUtil.createTexture();
        }
        try {
            FLog.log(TAG, " initCamera: before ");
            initCamera(width, height);
            FLog.log(TAG, " initCamera: after ");
            // Detection starts before preview, so the first frames are already handled by a
            // running detector.
            mAliveDetector.startDetect();
            synchronized (this) {
                if (mCamera != null) {
                    mCamera.setPreviewTexture(mSurfaceTexture);
                    mCamera.startPreview();
                    isPreviewing = true;
                }
            }
        } catch (Exception e) {
            // Any failure in opening or configuring the camera is reported as 2007, the same code
            // as a denied camera permission. A camera that did open is released for other apps.
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
            FLog.log(TAG, " initCamera: Exception catched  " + e);
            MNLogger.e(TAG, "startPreview:failed: " + e);
            onPermissionFinish(MNFCResultCode.ERROR_PERMISSION_CAMERA_NOT_DENIED);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FLog.log(TAG, " surfaceDestroyed: holder " + holder);
        //停止预览并释放相机
        synchronized (this) {
            if (mCamera != null) {
                MNLogger.e(TAG, "camera surfaceDestroyed null ");
                FLog.log(TAG, " stopPreview: ");
                mCamera.stopPreview();
                // The callback is cleared before release so that no frame arrives for a released
                // camera.
                mCamera.setPreviewCallback(null);
                FLog.log(TAG, " release: before ");
                mCamera.release();
                FLog.log(TAG, " release: after ");
                mCamera = null;
                isPreviewing = false;
            }
        }
    }

    private void onNetErrorFinish(int code) {
        finish(code);
    }

    private void onLocalErrorFinish() {
        finish(MNFCResultCode.ERROR_LOCAL_SERVICE);
    }

    /**
     * Maps detector error codes to result codes and logs each one. -6 and any unknown code both
     * end as ERROR_TIME_OUT.
     */
    private void onCertificationErrorFinish(int errorCode) {
        //检测错误码映射为结果码；
        if (errorCode == -4) {
            MMLogger.logLocalError(LogCons.Local.NOT_ALIVE);
            finish(MNFCResultCode.ERROR_NOT_LIVENESS);
        } else if (errorCode == -2) {
            MMLogger.logLocalError(LogCons.Local.FACE_CHANGE);
            finish(MNFCResultCode.ERROR_FACE_CHANGED);
        } else if (errorCode == -1) {
            MMLogger.logLocalError(LogCons.Local.FACE_LOSE);
            finish(MNFCResultCode.ERROR_FACE_LOSED);
        } else if (errorCode == -3) {
            MMLogger.logLocalError(LogCons.Local.TIME_OUT);
            finish(MNFCResultCode.ERROR_TIME_OUT);
        } else if (errorCode == -5) {
            MMLogger.logLocalError(LogCons.Local.FAIL_TOO_MANY);
            finish(MNFCResultCode.ERROR_FAILED_TOO_MANY_TIMES);
        } else if (errorCode == -6) {
            MMLogger.logLocalError(LogCons.Local.NOT_ENOUGH);
            finish(MNFCResultCode.ERROR_TIME_OUT);
        } else {
            MMLogger.logLocalError(LogCons.Local.UNKNOW);
            finish(MNFCResultCode.ERROR_TIME_OUT);
        }
    }


    private void onCancelErrorFinish() {
        finish(MNFCResultCode.ERROR_USER_CANCELED);
    }

    private void onPermissionFinish(int errorCode) {
        finish(errorCode);
    }

    /**
     * The result is logged and set only if nothing has finished yet, so later errors do not
     * overwrite an earlier result.
     */
    private void finish(int error) {
        if (!isFinished) {
            MMLogger.logResult(error);
            finish(error, null);
        }
    }

    /**
     * The overlay advances one step. Then a success code from the server returns the person id,
     * and any other server code ends as ERROR_LOCAL_SERVICE.
     */
    private void onSuccessFinish(RegisterResultBean result) {
        mScanOverlayView.nextSilenceStep();
        if (result.getCode() == MNRequest.CODE_SUCCESS) {
            if (!isFinished) {
                finish(MNFCResultCode.SUCCESS, result.getData().getPersonId());
            }
        } else {
            finish(MNFCResultCode.ERROR_LOCAL_SERVICE);
        }
    }

    private void finish(int error, String personId) {
        // Set before anything else so that callbacks firing during the delay below cannot finish
        // again.
        isFinished = true;
        logs(error, personId);
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT_CODE, error);
        if (!TextUtils.isEmpty(personId)) {
            intent.putExtra(KEY_PERSON_ID, personId);
        }
        // The outcome is always RESULT_OK, and success or failure is carried only by
        // KEY_RESULT_CODE.
        setResult(Activity.RESULT_OK, intent);
        MMLogger.forcePush();
        // Silent mode closes 700 ms later, while interactive mode closes at once.
        if (isNormal()) {
            //静默模式延迟关闭。
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 700);
        } else {
            finish();
        }
    }

    /**
     * Builds one summary log line with the mode, code, model state, person id and all three
     * attempt counters.
     */
    private void logs(int error, String personId) {
        String type = isNormal() ? LogCons.DetectType.SILENT : LogCons.DetectType.INTERACTIVE;
        MMLogger.logLogs(getPackageName() + "，扫脸方式：" + type + "，错误码：" + error + "，当前模型状态：" +
                isResourceModelPrepared + "，personId=" + personId + ",下载尝试：" + mCurrentLoadCVTime
                + ",网络尝试：" + mCurrentNetRequestTime + ",流程尝试：" + mCurrentTime);
    }

    @Override
    public void onBackPressed() {
        dialogExit();
    }

    /**
     * Detection and preview pause while the dialog is shown. Confirming ends as a user cancel,
     * declining clears the exit mark, and any dismissal restarts preview and detection.
     */
    private void dialogExit() {
        new MDialog(this).setOnSureListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelErrorFinish();
            }
        }).setOnCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MMLogger.cancelExitMark();
            }
        }).onDismiss(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCamera != null) {
                    mCamera.startPreview();
                }
                mAliveDetector.resume();
            }
        }).show();
        // The pause is done after show() is called, and onDismiss undoes it in every case.
        mAliveDetector.pause();
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Static helpers for permissions and for mapping codes to log values; none of them keep state.
     */
    @Keep
    private static final class Util {

        /**
         * Only a list of exactly five guids is applied, copied by index into the first five
         * images, so mnImages must hold at least five entries. Any other count leaves the ids
         * unchanged.
         */
        private static void updateGuid(final List<MNImage> mnImages, List<String> guids) {
            if (guids != null && guids.size() == 5) {
                for (int i = 0; i < guids.size(); i++) {
                    mnImages.get(i).imgId = guids.get(i);
                }
            }
        }

        /**
         * Asks for both storage permissions and the camera together, and only when at least one is
         * missing.
         */
        private static void requestPermission(Activity activity, int requestCode) {
            if (!isAllPermissionGranted(activity)) {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
            }
        }

        private static boolean isAllPermissionGranted(Activity activity) {
            return isSDCardPermissionGranted(activity) && isCameraPermissionGranted(activity);
        }

        private static boolean hasPermission(Context context, @NonNull String permission) {

            return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, permission);
        }

        public static boolean isSDCardPermissionGranted(Activity activity) {
            return hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        public static boolean isCameraPermissionGranted(Activity activity) {
            return hasPermission(activity, Manifest.permission.CAMERA);
        }

        /**
         * Uses the same code-to-log mapping as onCertificationErrorFinish but does not finish, and
         * unknown codes log nothing.
         */
        private static void logLocalError(int errorCode) {
            if (errorCode == -4) {
                MMLogger.logLocalError(LogCons.Local.NOT_ALIVE);
            } else if (errorCode == -2) {
                MMLogger.logLocalError(LogCons.Local.FACE_CHANGE);
            } else if (errorCode == -1) {
                MMLogger.logLocalError(LogCons.Local.FACE_LOSE);
            } else if (errorCode == -3) {
                MMLogger.logLocalError(LogCons.Local.TIME_OUT);
            } else if (errorCode == -5) {
                MMLogger.logLocalError(LogCons.Local.FAIL_TOO_MANY);
            } else if (errorCode == -6) {
                MMLogger.logLocalError(LogCons.Local.NOT_ENOUGH);
            }
        }

        private static void logDetectType(int type) {
            if (type == 0) {
                MMLogger.logDetectType(LogCons.DetectType.SILENT);
            } else {
                MMLogger.logDetectType(LogCons.DetectType.INTERACTIVE);
            }
        }

        private static void logStep(int type) {
            MMLogger.logInteractType(matchType(type));
        }

        private static void logTimeOut(int type) {
            MMLogger.logTimeOut(matchType(type));
        }

        /**
         * Step types are single-bit values: 4, 8, 16, 32, 64 and 128 map to one action each, and
         * any other value gives 0.
         */
        private static int matchType(int type) {
            if (type == 4) {
                return LogCons.Interactor.BLINK;
            } else if (type == 8) {
                return LogCons.Interactor.OPEN_MOUTH;
            } else if (type == 32) {
                return LogCons.Interactor.LEFT_HEAD;
            } else if (type == 16) {
                return LogCons.Interactor.RIGHT_HEAD;
            } else if (type == 64) {
                return LogCons.Interactor.UP_HEAD;
            } else if (type == 128) {
                return LogCons.Interactor.DOWN_HEAD;
            }
            return 0;
        }
    }


}
