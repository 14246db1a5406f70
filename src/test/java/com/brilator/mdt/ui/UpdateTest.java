/*
 * Runs Check Updates from settings on cab 901's sibling test cab 911 once the start-up version
 * check has run. Dispatch is made to offer version 269, and the download must be reported. The
 * downloaded package is then refused with a log line from MainActivity. No APK may be left in the
 * download folder, and no install activity may be started.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Settings' Check Updates on test cab 911: a newer version is downloaded, and an APK not signed like the app is refused. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void checkUpdatesRefusesAnApkNotSignedLikeTheApp() throws Exception {
        t = Terminal.startApp(Terminal.CAB_911_WIFI);
        // The start-up check must finish first, so the click below triggers a separate check.
        t.waitFor("start's version check", () -> t.activity.getSharedPreferences("MDTSettings", 0)
                .getLong("update_chek_time", 0) > 0, 10);
        t.click(R.id.btnSettings);
        // The version is raised only after the start-up check, so it is the manual check that
        // finds it.
        t.dispatch.setAppVersion(269);
        t.click(R.id.btn_check_updates);
        t.waitFor("download", () -> !DispatchStandIn.http().reports("downloads").isEmpty(), 10);
        t.waitFor("refusal", () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.equals("downloaded package does not match the installed application")), 10);
        // After the refusal is logged, the terminal runs a while longer so that any later file or
        // intent work would have happened before the checks.
        t.run(300);
        assertFalse(new File(t.activity.getFilesDir(), "download/mdt.apk").exists());
        Intent started;
        // Drains every activity intent started in the application; none may be a package install.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(started.toString(), Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction()));
        }
    }
}
