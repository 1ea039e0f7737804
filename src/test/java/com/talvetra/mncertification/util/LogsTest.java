/*
 * Checks that LogInfo records a network type once the SDK is initialised, and that the debug
 * loggers obey their switches. FLog writes a line to a file only when TOGGLE_WRITE_FILE is set.
 * Logger drops debug messages when disabled but still emits errors.
 */
package com.talvetra.mncertification.util;

import com.talvetra.mncertification.FLog;
import com.talvetra.mncertification.Logger;
import com.talvetra.mncertification.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void logInfoRecordsTheNetwork() throws Exception {
        TestSdk.init();
        String network = new LogInfo().getNetwork_status();
        assertTrue(network, network.startsWith("MOBILE") || network.startsWith("WIFI"));
    }

    @Test
    public void debugLogsFollowTheirSwitches() throws Exception {
        // Removes any file left by an earlier run, so the existence checks reflect this test only.
        File file = new File("/sdcard/mm.log");
        file.delete();
        FLog.log("tag", "off");
        assertFalse(file.exists());
        FLog.TOGGLE_WRITE_FILE = true;
        try {
            FLog.log("tag", "on");
            // The whole file must be one line: a time as HH:mm:ss, three dashes, two spaces, then
            // tag_message and a newline.
            assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").matches("\\d\\d:\\d\\d:\\d\\d---  tag_on\n"));
        } finally {
            // The switch is static, so it is reset in finally to keep other tests from writing the
            // file.
            FLog.TOGGLE_WRITE_FILE = false;
            file.delete();
        }

        Logger.setEnable(false);
        Logger.d("sub", "hidden");
        Logger.e("sub", "shown");
        Logger.setEnable(true);
        // The logcat tag is Logger.TAG, a space and the sub tag. One entry means only the error
        // was logged while disabled.
        assertEquals(1, ShadowLog.getLogsForTag(Logger.TAG + " sub").size());
    }
}
