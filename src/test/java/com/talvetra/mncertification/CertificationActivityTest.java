/*
 * Drives CertificationActivity under Robolectric with a shadow front camera and synthetic preview
 * frames, checking result codes, on-screen tips, the scanning ring and the pushed session log for
 * silent and interactive runs. A test first grants what it needs and launches the activity through
 * the shared static helpers. Where frames matter, it waits for the models to be ready before
 * feeding them. It then waits for the activity to finish before reading the result, since results
 * arrive after the calls return. Failure cases cover denied permissions, a missing camera, leaving
 * the screen, exiting by dialog, spent chances, a missing scanner context and absent models.
 */
package com.talvetra.mncertification;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.momo.xscan.MNScanner;
import com.talvetra.cvcenter.CVCenter;
import com.talvetra.mncertification.resultbean.CertificationResult;
import com.talvetra.mncertification.view.ScanNormalCircleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

import static com.talvetra.mncertification.TestSdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificationActivityTest {

    /**
     * The order matches the grant arrays passed to onRequestPermissionsResult below: the two
     * storage permissions, then the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void setUp() throws Exception {
        init();
    }

    /**
     * Opening the camera is not enough: the helper waits until the activity's private
     * isResourceModelPrepared flag, read by reflection, is true, so frames are only fed once the
     * models are ready.
     */
    private static ShadowCamera startCamera(CertificationActivity activity) throws Exception {
        ShadowCamera camera = openCamera(activity);
        await(() -> ReflectionHelpers.<Boolean>getField(activity, "isResourceModelPrepared"));
        return camera;
    }

    private static void awaitFinish(CertificationActivity activity) throws Exception {
        await(activity::isFinishing);
    }

    @Test
    public void silentCertificationRegistersThePerson() throws Exception {
        grantAll();
        addFrontCamera();
        CertificationActivity activity = launch(false, null).get();
        ShadowCamera camera = startCamera(activity);
        // Six frames of the same kind and no action prompts are expected to end the silent run
        // with result code 0 and a non-empty person id.
        for (int i = 0; i < 6; i++) {
            camera.invokePreviewCallback(frame(false));
        }
        awaitFinish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CertificationResult result = MNFCService.getInstance().fetchResult(shadowOf(activity).getResultIntent());
        assertEquals(0, result.resultCode);
        assertTrue(!result.personId.isEmpty());
        // While the frames upload, the tips show the loading text.
        assertTrue(((TextView) activity.findViewById(R.id.tips)).getText().toString().startsWith("Verifying."));
    }

    @Test
    public void interactiveCertificationPassesEachStepAndLogsTheSession() throws Exception {
        grantAll();
        addFrontCamera();
        MNFCService.Config config = MNFCService.Config.obtain();
        config.actionCount = 5;
        config.title = "Verify it is you";
        CertificationActivity activity = launch(true, config).get();
        assertEquals("Verify it is you", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ShadowCamera camera = startCamera(activity);
        // Each frame differs from the one before, so each passes the step the one before began.
        for (int i = 0; i <= 5; i++) {
            camera.invokePreviewCallback(frame(i % 2 == 1));
            idleFor(1000);
        }
        for (int i = 0; i < 5; i++) {
            camera.invokePreviewCallback(frame(false));
        }
        awaitFinish(activity);

        assertEquals(0, resultCode(activity));
        String log = pushedLog();
        assertTrue(log, log.contains("\"video_detect_type\":\"interactive\""));
        assertTrue(log, log.contains("\"video_detect_result\":0"));
        assertTrue(log, log.contains("\"video_face_qualitys\":{\"0\":1}"));
        // The pattern requires exactly five action types, each from 1 to 6, matching the
        // actionCount set above.
        assertTrue(log, log.matches("(?s).*\"video_interactive_type\":\\[[1-6](,[1-6]){4}].*"));
    }

    @Test
    public void silentRingShowsWhetherAFaceIsSeenAndInteractiveHidesIt() throws Exception {
        grantAll();
        addFrontCamera();
        // As on the first launch in a process, before any ring has loaded the colours.
        ReflectionHelpers.setStaticField(ScanNormalCircleView.class, "COLOR_LINE_NO_FACE", 0);
        // Zeroing the static colour makes this launch check that the ring loads its no-face colour
        // itself.
        CertificationActivity activity = launch(false, null).get();
        ShadowCamera camera = startCamera(activity);
        View ring = activity.findViewById(R.id.scanNormalCircleView);
        assertEquals(View.VISIBLE, ring.getVisibility());
        int noFace = app().getResources().getColor(R.color.normal_circle_noface_color);
        assertEquals(noFace, (int) ReflectionHelpers.<Integer>getField(ring, "mColor"));
        // A blank NV21-sized buffer (width * height * 3 / 2 bytes, 460800 for a 640x480 frame)
        // holds no face, so the ring keeps the no-face colour until a real frame arrives.
        camera.invokePreviewCallback(new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2]);
        assertEquals(noFace, (int) ReflectionHelpers.<Integer>getField(ring, "mColor"));
        camera.invokePreviewCallback(frame(false));
        assertEquals(app().getResources().getColor(R.color.normal_circle_hasface_color), (int) ReflectionHelpers.<Integer>getField(ring, "mColor"));

        CertificationActivity interactive = launch(true, null).get();
        assertEquals(View.GONE, interactive.findViewById(R.id.scanNormalCircleView).getVisibility());
    }

    @Test
    public void actionCountIsClampedToThreeToSix() {
        // Each pair is the requested count and the stored count: 1 rises to 3 and 8 falls to 6,
        // while 0 is expected to become 4, not 3.
        int[][] cases = {{0, 4}, {1, 3}, {3, 3}, {6, 6}, {8, 6}};
        for (int[] c : cases) {
            MNFCService.Config config = MNFCService.Config.obtain();
            config.actionCount = c[0];
            CertificationActivity activity = launch(true, config).get();
            assertEquals(c[1], (int) ReflectionHelpers.<Integer>getField(activity, "actionCount"));
        }
    }

    @Test
    public void tipsFollowTheQualityCode() {
        // Each pair is a quality code and the tip it should produce; both 44 and 0 give the
        // front-face tip, and -1 gives the preparing tip.
        int[][] cases = {{-1, R.string.tip_detect_preparing}, {35, R.string.tip_detect_occ_face},
                {36, R.string.tip_detect_not_center_face}, {37, R.string.tip_detect_blur_face},
                {38, R.string.tip_detect_dark}, {40, R.string.tip_detect_light},
                {44, R.string.tip_detect_front_face}, {0, R.string.tip_detect_front_face}};
        for (int[] c : cases) {
            assertEquals(app().getString(c[1]), CertifyHelper.getScanMsgByErrorCode(app(), c[0]));
        }
    }

    @Test
    public void exitDialogCancelResumesAndConfirmEndsWith2001() throws Exception {
        grantAll();
        addFrontCamera();
        CertificationActivity activity = launch(false, null).get();
        ShadowCamera camera = startCamera(activity);

        // Back stops the preview and opens the exit dialog; its negative button must restart the
        // preview without finishing the activity.
        activity.onBackPressed();
        assertFalse(camera.isPreviewing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(camera::isPreviewing);
        assertFalse(activity.isFinishing());

        // The on-screen back button opens the same dialog, and confirming ends the run with 2001.
        // The log counts the one exit that was cancelled earlier.
        activity.findViewById(R.id.back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitFinish(activity);
        assertEquals(2001, resultCode(activity));
        String log = pushedLog();
        assertTrue(log, log.contains("\"video_cancel_exit_count\":1"));
        assertTrue(log, log.contains("\"video_detect_result\":2001"));
    }

    @Test
    public void deniedPermissionsBrokenCameraAndLeavingEndWithTheirCodes() throws Exception {
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Storage is still ungranted here, and denying all three permissions is expected to give
        // 2008, not the camera code.
        CertificationActivity noStorage = launch(false, null).get();
        noStorage.onRequestPermissionsResult(1, PERMISSIONS, new int[]{denied, denied, denied});
        assertEquals(2008, resultCode(noStorage));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CertificationActivity noCamera = launch(false, null).get();
        noCamera.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted, denied});
        assertEquals(2007, resultCode(noCamera));

        grant(Manifest.permission.CAMERA);
        // Clearing the shadow camera list leaves nothing to open, so opening fails with 2007, the
        // same code as a denied camera permission.
        ShadowCamera.clearCameraInfo();
        CertificationActivity brokenCamera = launch(false, null).get();
        openCamera(brokenCamera);
        assertEquals(2007, resultCode(brokenCamera));

        addFrontCamera();
        ActivityController<CertificationActivity> leaving = launch(false, null);
        openCamera(leaving.get());
        // Pausing and stopping the activity while the camera is open is expected to end the run
        // with 2009.
        leaving.pause().stop();
        assertEquals(2009, resultCode(leaving.get()));
    }

    @Test
    public void stepsThatNeverPassEndWith2002OnceTheChancesAreSpent() throws Exception {
        grantAll();
        addFrontCamera();
        CertificationActivity activity = launch(true, null).get();
        ShadowCamera camera = startCamera(activity);
        byte[] still = frame(false);
        long frames = 0;
        // A still frame never completes an action, and the cap of 200000 frames keeps the loop
        // finite if the activity never finishes.
        while (!activity.isFinishing() && frames < 1000L * 200) {
            camera.invokePreviewCallback(still);
            frames++;
        }
        assertEquals(2002, resultCode(activity));
        // Every chance was spent on one timed-out step, so far more frames than one round needs.
        assertTrue(frames > 1000L * 100);
    }

    @Test
    public void startingWithoutAScannerContextEndsWith2001() {
        // As a host that never called init leaves the scanner.
        ReflectionHelpers.setField(MNScanner.getInstance(), "mContext", null);
        // The activity result stays RESULT_OK, and 2001 is read from the result the activity hands
        // back once it finishes within the 700 ms of idle time.
        CertificationActivity activity = launch(false, null).get();
        idleFor(700);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2001, resultCode(activity));
    }

    @Test
    public void modelsThatFailThreeTimesEndWith1001() throws Exception {
        // Points the model directory at a new, empty temporary folder so that no model can load;
        // the test then waits only for a result intent and expects 1001.
        System.setProperty(CVCenter.MODEL_DIR_PROPERTY, Files.createTempDirectory("no-models").toString());
        grantAll();
        CertificationActivity activity = launch(false, null).get();
        await(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals(1001, resultCode(activity));
    }
}
