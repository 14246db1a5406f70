/*
 * Logs driver 501 in on cab 101 from a fresh start and checks the two dialogs that follow 10-8:
 * the COVID question, answered with its negative button, then the work checklist, after whose
 * positive answer no dialog stays open.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The prompts after a log in: the COVID question, then the work checklist. */
@RunWith(RobolectricTestRunner.class)
public class LoginPromptsTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void loginAsksCovidThenChecklist() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        LoginTest.enterDriverNumber(t, "501");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
        t.click(R.id.btnStartApp);
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 20);
        t.click(R.id.btnLogon);
        t.click(R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        t.waitFor("COVID question", () -> t.dialogs().contains("Yes, I have symptoms"), 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Exact list equality shows the checklist is the only open dialog, so the COVID question
        // has closed.
        t.waitFor("work checklist", () -> t.dialogs().equals(java.util.List.of("Yes, I understand")), 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pumping lets the dismissal finish before the empty check.
        t.pump();
        assertTrue(t.dialogs().isEmpty());
    }
}
