/*
 * Checks that LogcatRecorder copies log output into a file on external storage while it runs.
 * Robolectric's ShadowLog is pointed at the file named by the LOGCAT_FILE environment variable,
 * which the logcat command reads. The recorder is started, a unique mark is logged, and the
 * recorder is stopped. The recorder's file is then polled until it holds the mark or ten seconds
 * pass.
 */
package com.alvanex;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogcatRecorderTest {
    @Test
    public void writesTheLogToExternalStorageUntilStopped() throws Exception {
        // the log that the logcat command (stubs/bin/logcat here) reads
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE"), true), true);
        // The recorder's file lives under the external storage directory, so storage is reported
        // as mounted before that directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "Totalpay/TPLogcat0.log");
        LogcatRecorder recorder = LogcatRecorder.getInstance();
        // nanoTime makes the mark differ on each run, so text left in the file by an earlier run
        // cannot satisfy the check.
        String mark = "payment-log-" + System.nanoTime();
        recorder.start();
        try {
            Log.i("LogcatRecorderTest", mark);
            Thread.sleep(1000);
        } finally {
            recorder.stop();
            // the recorder sees the stop at the next line, then closes its file
            Log.i("LogcatRecorderTest", "stop");
        }
        // The recorder writes on its own schedule, so the file is polled every 200 ms for up to 10
        // s rather than read once.
        long end = System.currentTimeMillis() + 10000;
        boolean written = false;
        while (!written && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            written = log.exists()
                    && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(mark);
        }
        // ShadowLog is reset before the assertion, so later tests stop writing into the logcat
        // file whether this one passes or fails.
        ShadowLog.stream = null;
        assertTrue("the log line reached " + log, written);
    }
}
