/*
 * Robolectric tests of the MNFCService singleton: that init keeps the application context, that
 * preloading detector models retries and then reports, and that result intents are read back. Each
 * test starts from TestSdk.init, which points the model directory back at the shipped models,
 * reinitialises the singleton and flushes the session log. That reset lets one test change the
 * model directory without affecting the next. Preload results arrive through a callback, so the
 * tests poll with await, which also moves the main looper's clock forward in 50 ms steps.
 */
package com.talvetra.mncertification;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.momo.xscan.MNScanner;
import com.talvetra.cvcenter.CVCenter;
import com.talvetra.mncertification.resultbean.CertificationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static com.talvetra.mncertification.TestSdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MNFCServiceTest {

    @Before
    public void setUp() throws Exception {
        // Needed before every test: the retry test below replaces the model directory property,
        // and only init sets it back.
        init();
    }

    @Test
    public void initKeepsTheApplicationContextForTheScanner() {
        // A real Activity is passed so the test can tell whether init kept the activity itself or
        // its application context.
        Activity activity = Robolectric.setupActivity(Activity.class);
        MNFCService.getInstance().init(activity, "another-app");
        assertEquals("another-app", MNFCService.getInstance().getAppId());
        assertSame(app(), MNFCService.getInstance().getContext());
        assertSame(app(), MNScanner.getInstance().getContext());
    }

    @Test
    public void preloadHandsOnTheModelsAfterOneAttempt() throws Exception {
        // The callback may fire off the test thread, so the map is handed over through an atomic
        // reference that await polls.
        AtomicReference<Map<Integer, Boolean>> result = new AtomicReference<>();
        MNFCService.getInstance().preloadResource(result::set);
        await(() -> result.get() != null);
        // The map is keyed by detector id; with the shipped models both detectors 1 and 11 load on
        // the first attempt.
        assertEquals(2, result.get().size());
        assertTrue(result.get().get(1) && result.get().get(11));
        assertTrue(CVCenter.getInstance().isDetectorPrepared(11));
    }

    @Test
    public void preloadRetriesEveryTwoSecondsAndHandsOnTheThirdFailure() throws Exception {
        // A fresh directory holding only detector_1.model, so detector 11 is missing on every
        // attempt.
        File models = Files.createTempDirectory("models").toFile();
        Files.copy(new File("stubs/models/detector_1.model").toPath(), new File(models, "detector_1.model").toPath());
        // Overrides the directory set by init; the next test's init restores it.
        System.setProperty(CVCenter.MODEL_DIR_PROPERTY, models.getPath());
        AtomicReference<Map<Integer, Boolean>> result = new AtomicReference<>();
        AtomicLong doneAt = new AtomicLong();
        // The clock that await advances, so the retry waits pass in looper time rather than real
        // time.
        long start = SystemClock.uptimeMillis();
        MNFCService.getInstance().preloadResource(map -> {
            doneAt.set(SystemClock.uptimeMillis());
            result.set(map);
        });
        await(() -> result.get() != null);

        assertTrue(result.get().get(1));
        assertEquals(false, result.get().get(11));
        // Three attempts with two 2000 ms waits between them take at least 4000 ms.
        assertTrue(doneAt.get() - start >= 4000);
        // Each attempt's failure reached the session log through MMLogger.logCVDownload.
        String log = pushedLog();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of matches, including one at the very end; 3 means one entry per attempt.
        assertEquals(log, 3, log.split("\"model_name\":\"detector_11.model\"", -1).length - 1);
        assertTrue(log, log.contains("\"model_error_type\":" + CVCenter.ERROR_MODEL_MISSING));
    }

    @Test
    public void fetchResultReadsTheCodeAndPersonId() {
        Intent intent = new Intent();
        // An intent without the code extra yields -1, and a null intent yields a result whose
        // personId is null.
        assertEquals(-1, MNFCService.getInstance().fetchResult(intent).resultCode);
        intent.putExtra(CertificationActivity.KEY_RESULT_CODE, 0);
        intent.putExtra(CertificationActivity.KEY_PERSON_ID, "p1");
        CertificationResult result = MNFCService.getInstance().fetchResult(intent);
        assertEquals(0, result.resultCode);
        assertEquals("p1", result.personId);
        assertNull(MNFCService.getInstance().fetchResult(null).personId);
    }
}
