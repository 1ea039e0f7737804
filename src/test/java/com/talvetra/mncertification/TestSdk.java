package com.talvetra.mncertification;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.cosmos.mmfile.DefaultMMFileUploader;
import com.momo.xscan.bean.MNImage;
import com.talvetra.cvcenter.CVCenter;
import com.talvetra.mncertification.util.MMLogger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import stubs.faceapi.FaceApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app, the phone and its camera for the tests; the stand-in face API server runs
 * on loopback for the whole test run.
 */
public class TestSdk {
    public static final String APP_ID = "test-app";
    public static final int FRAME_WIDTH = 320;
    public static final int FRAME_HEIGHT = 240;

    private static FaceApiServer sServer;

    /**
     * Points the SDK at the stand-in server and the shipped models, then initialises it as a host
     * app would.
     */
    public static synchronized void init() throws IOException {
        if (sServer == null) {
            sServer = FaceApiServer.start(0, APP_ID);
            System.setProperty("mnfc.url.base", "http://127.0.0.1:" + sServer.getPort());
        }
        // Frames come only as the test moves the clock, so the turning scan ring can't run it on.
        ShadowChoreographer.setPaused(true);
        System.setProperty(CVCenter.MODEL_DIR_PROPERTY, "stubs/models");
        MNFCService.getInstance().init(RuntimeEnvironment.getApplication(), APP_ID);
        // Sends what earlier tests left in the log, so that each test reads only its own.
        MMLogger.forcePush();
        System.setProperty(DefaultMMFileUploader.UPLOAD_DIR_PROPERTY,
                Files.createTempDirectory("mmfile-sent").toString());
    }

    /**
     * Runs the task while the stand-in server is down, then starts it again on the same port.
     */
    public static synchronized void withServerDown(Callable<?> task) throws Exception {
        int port = sServer.getPort();
        sServer.stop();
        try {
            task.call();
        } finally {
            sServer = FaceApiServer.start(port, APP_ID);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantAll() {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A phone's two cameras: the back one at id 0 and the front one at id 1.
     */
    public static void addFrontCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Starts the certification from a host activity, as MNFCService does, and launches the
     * activity it asked for.
     */
    public static ActivityController<CertificationActivity> launch(boolean interactive, MNFCService.Config config) {
        Activity host = Robolectric.setupActivity(Activity.class);
        if (interactive) {
            MNFCService.getInstance().startInteractiveCertification(host, 7, config);
        } else {
            MNFCService.getInstance().startSilentCertification(host, 7, config);
        }
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CertificationActivity.class, intent).setup();
    }

    /**
     * Gives the activity its surface size, as the SurfaceHolder does, and returns the camera it
     * opened.
     */
    public static ShadowCamera openCamera(CertificationActivity activity) {
        activity.surfaceChanged(null, 0, 1080, 1920);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        return camera == null ? null : shadowOf(camera);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, letting background work finish, until the condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    public static int resultCode(CertificationActivity activity) {
        return MNFCService.getInstance().fetchResult(shadowOf(activity).getResultIntent()).resultCode;
    }

    /**
     * A textured NV21 frame: a checkerboard of 40 px squares, inverted when shifted.
     */
    public static byte[] frame(boolean shifted) {
        byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                boolean light = ((x / 40 + y / 40) % 2 == 0) != shifted;
                nv21[y * FRAME_WIDTH + x] = (byte) (light ? 190 : 70);
            }
        }
        for (int i = FRAME_WIDTH * FRAME_HEIGHT; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }

    /**
     * A PNG of stripes of the given width, as a photo of a person would be.
     */
    public static File image(int stripe) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, (x / stripe) % 2 == 0 ? 0xD0C0B0 : 0x403830);
            }
        }
        File file = File.createTempFile("face", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    public static List<MNImage> images(File file) {
        List<MNImage> images = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            images.add(new MNImage("local-" + i, file));
        }
        return images;
    }

    /**
     * Pushes the session log and returns all the log text sent to the log server so far.
     */
    public static String pushedLog() throws IOException {
        MMLogger.forcePush();
        StringBuilder text = new StringBuilder();
        File[] sent = new File(System.getProperty(DefaultMMFileUploader.UPLOAD_DIR_PROPERTY)).listFiles();
        if (sent != null) {
            for (File file : sent) {
                InputStream in = new GZIPInputStream(new FileInputStream(file));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                text.append(out.toString("UTF-8"));
            }
        }
        return text.toString();
    }
}
