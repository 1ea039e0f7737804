// Stand-in for the scanner SDK's face and liveness engine, which can't be had. It finds no real
// face: it judges each frame by its brightness and texture, and an action by how much a frame
// differs from the first frame of its step.
package com.momo.xscan.alivedetec;

import android.content.Context;
import android.graphics.Bitmap;

import com.momo.xscan.bean.MNImage;
import com.momo.xscan.config.DetectConfig;
import com.momo.xscan.utils.FileUtil;
import com.momo.xscan.utils.MDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Type 0 (silent): once a good frame shows a face, the next 5 good frames are captured. Other
 * types (interactive): actionCount steps, each passed by a frame that differs enough from the
 * step's first frame, then 5 good frames are captured.
 */
public class AliveDetector implements IAliveDetector {

    private static final int QUALITY_GOOD = 0;
    private static final int QUALITY_DARK = 38;
    private static final int QUALITY_BRIGHT = 39;
    private static final int QUALITY_NO_FACE = 44;

    private static final List<Integer> ACTION_TYPES = Arrays.asList(4, 8, 16, 32, 64, 128);
    private static final String[] ACTION_TIPS = {"Please blink", "Please open your mouth",
            "Please turn your head right", "Please turn your head left", "Please raise your head",
            "Please lower your head"};

    private static final int CAPTURE_COUNT = 5;
    /**
     * A step that no frame passes within this many frames times out.
     */
    private static final int STEP_FRAME_LIMIT = 150;
    /**
     * Frames are judged on a GRID x GRID sample of their luminance.
     */
    private static final int GRID = 32;
    private static final int FLAT_DEVIATION = 10;
    private static final int DARK_MEAN = 50;
    private static final int BRIGHT_MEAN = 210;
    private static final int STEP_CHANGE = 20;

    private final int mType;
    private final int mActionCount;
    private AliveDetectCallback mCallback;

    private boolean isDetecting;
    private boolean isPaused;
    private boolean isFaceFound;
    private boolean isDone;
    private List<Integer> mSteps;
    private int mStepIndex;
    private int mStepFrames;
    private int[] mStepFirstSample;
    private final List<MNImage> mImages = new ArrayList<>();

    public AliveDetector(Context context, int type, int actionCount) {
        mType = type;
        mActionCount = actionCount;
    }

    @Override
    public synchronized void registerListener(AliveDetectCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void startDetect() {
        if (isDetecting || mCallback == null) {
            return;
        }
        isDetecting = true;
        mCallback.onDetectStart();
    }

    @Override
    public synchronized void stopDetect() {
        isDetecting = false;
    }

    /**
     * Forgets the round so far: the next round starts by looking for the face again.
     */
    @Override
    public synchronized void reset() {
        isFaceFound = false;
        isDone = false;
        mSteps = null;
        mStepIndex = 0;
        mStepFirstSample = null;
        mImages.clear();
    }

    @Override
    public synchronized void pause() {
        isPaused = true;
    }

    @Override
    public synchronized void resume() {
        isPaused = false;
    }

    @Override
    public synchronized void release() {
        isDetecting = false;
        mCallback = null;
        reset();
    }

    @Override
    public synchronized void processFrame(byte[] nv21, DetectConfig config) {
        if (!isDetecting || isPaused || isDone || mCallback == null) {
            return;
        }
        int[] sample = sample(nv21, config.width, config.height);
        int quality = quality(sample);
        if (!isFaceFound) {
            mCallback.onPreStartDetecting(quality);
            if (quality == QUALITY_GOOD) {
                isFaceFound = true;
                mCallback.onMainFaceDetected();
                if (mType != 0) {
                    mSteps = new ArrayList<>(ACTION_TYPES);
                    Collections.shuffle(mSteps);
                    startStep(sample);
                }
            }
            return;
        }
        if (mSteps != null && mStepIndex < mActionCount) {
            processStep(sample, quality);
        } else if (quality != QUALITY_GOOD) {
            mCallback.onPreStartDetecting(quality);
        } else {
            capture(nv21, config);
        }
    }

    private void startStep(int[] firstSample) {
        mStepFirstSample = firstSample;
        mStepFrames = 0;
        int type = mSteps.get(mStepIndex);
        mCallback.onStepStart(type, tip(type));
    }

    private void processStep(int[] sample, int quality) {
        int type = mSteps.get(mStepIndex);
        if (quality == QUALITY_NO_FACE) {
            isDone = true;
            mCallback.onFailure(-1, "face lost");
            return;
        }
        if (difference(sample, mStepFirstSample) >= STEP_CHANGE) {
            mCallback.onStepResult(type, true, tip(type));
            mStepIndex++;
            if (mStepIndex < mActionCount) {
                startStep(sample);
            }
        } else if (++mStepFrames >= STEP_FRAME_LIMIT) {
            isDone = true;
            mCallback.onStepResult(type, false, tip(type));
            mCallback.onFailure(-3, "step timed out");
        }
    }

    private void capture(byte[] nv21, DetectConfig config) {
        try {
            mImages.add(save(nv21, config.width, config.height));
        } catch (IOException e) {
            return;
        }
        List<MNImage> images = new ArrayList<>(mImages);
        mCallback.onMainFaceCapturing(images);
        if (images.size() < CAPTURE_COUNT) {
            return;
        }
        isDone = true;
        if (mType == 0) {
            mCallback.onMainFaceCaptured(images);
        } else {
            mCallback.onSuccess(images);
        }
    }

    private static String tip(int type) {
        return ACTION_TIPS[ACTION_TYPES.indexOf(type)];
    }

    /**
     * Luminance (the NV21 Y plane) at GRID x GRID points spread over the frame.
     */
    private static int[] sample(byte[] nv21, int width, int height) {
        int[] sample = new int[GRID * GRID];
        for (int y = 0; y < GRID; y++) {
            int row = (y * height / GRID) * width;
            for (int x = 0; x < GRID; x++) {
                sample[y * GRID + x] = nv21[row + x * width / GRID] & 0xFF;
            }
        }
        return sample;
    }

    /**
     * A flat frame shows no face; otherwise the mean brightness decides.
     */
    private static int quality(int[] sample) {
        long sum = 0;
        for (int value : sample) {
            sum += value;
        }
        double mean = (double) sum / sample.length;
        double variance = 0;
        for (int value : sample) {
            variance += (value - mean) * (value - mean);
        }
        if (Math.sqrt(variance / sample.length) < FLAT_DEVIATION) {
            return QUALITY_NO_FACE;
        } else if (mean < DARK_MEAN) {
            return QUALITY_DARK;
        } else if (mean > BRIGHT_MEAN) {
            return QUALITY_BRIGHT;
        }
        return QUALITY_GOOD;
    }

    /**
     * Mean absolute difference of two samples, 0..255.
     */
    private static int difference(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return (int) (sum / a.length);
    }

    /**
     * Writes the frame as a JPEG file in the images folder.
     */
    private MNImage save(byte[] nv21, int width, int height) throws IOException {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = (nv21[y * width + x] & 0xFF) - 16;
                int v = (nv21[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                int c = 1192 * Math.max(lum, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        String id = UUID.randomUUID().toString();
        File file = new File(FileUtil.getDir(MDir.mn_images), id + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return new MNImage(id, file);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
