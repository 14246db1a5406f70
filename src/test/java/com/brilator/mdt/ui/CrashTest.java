/*
 * Checks the crash path: an exception left uncaught on a worker thread must start CrashActivity
 * with a text report, and that screen must show the report unchanged. The test empties the queue
 * of started activities, blocks process exit while the thread dies, then reads the next started
 * intent and builds the crash screen from it.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception opens CrashActivity with the error report. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * SecurityManager is deprecated for removal, hence the suppressed warning.
     */
    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionOpensTheCrashScreenWithTheReport() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
        // Drains the intents started during start-up so the next one read is the crash screen's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // only what the crash starts counts
        }
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("meter lost", new ArithmeticException("divide by zero"));
        });
        // the handler ends the process after starting the crash screen: blocked here, as the test JVM must live on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so the test can still start the thread and
            // later clear the manager.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            worker.start();
            worker.join();
        } finally {
            // Cleared in finally so the exit block never outlives this test, even when start or
            // join throws.
            System.setSecurityManager(null);
        }
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        String report = crash.getStringExtra("ERROR_REPORT");
        // The report leads with the exception's class and message, then the stack trace section;
        // the cause and the firmware details follow in their own sections.
        assertTrue(report, report.startsWith("java.lang.IllegalStateException: meter lost\n\n--------- Stack trace ---------"));
        assertTrue(report, report.contains("--------- Cause ---------\n\njava.lang.ArithmeticException: divide by zero"));
        assertTrue(report, report.contains("--------- Firmware ---------\n\nSDK: 35"));
        // The screen is built from the same intent, so its text must equal the extra exactly.
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        assertEquals(report, ((TextView) screen.findViewById(R.id.txtErrorMsg)).getText().toString());
    }
}
