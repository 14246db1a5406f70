/*
 * Logs driver 502 out and back in, then exits the app, checking the packets dispatch records from
 * cab 101 at each step and that MessageManager is gone once the activity is destroyed.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.standin.DispatchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out (10-7); log in again with the saved number, then exit after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        // After the exit has destroyed the activity, only the dispatch side is stopped; otherwise
        // the whole terminal is.
        if (t.activity.isDestroyed()) {
            DispatchStandIn.stop();
        } else {
            t.stop();
        }
    }

    @Test
    public void logOutReturnsToStartupAndExitSendsOutOfService() throws Exception {
        t = Terminal.logIn("502");
        t.click(R.id.cab_log_out);
        t.waitFor("10-7", () -> t.dispatch.sent("101").contains("You are registered 10-7."), 10);
        t.waitFor("startup screen", () -> t.shows("Logon"), 10);
        assertTrue(t.dispatch.received("101").contains("7"));
        t.click(R.id.btnLogon);
        assertEquals("502", ((TextView) t.activity.findViewById(R.id.txtLogin)).getText().toString());
        t.click(R.id.btnLoginNoZone);
        // Two 8502 packets, one from the first login and one from this one, mark the second log
        // in.
        t.waitFor("10-8 again", () -> t.dispatch.received("101").stream().filter("8502"::equals).count() == 2
                && t.shows("Options"), 20);
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.cab_exit);
        t.waitFor("exit confirmation", () -> t.dialogs().contains("Do you want to exit the application?"), 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        t.pump();
        assertTrue(t.activity.isFinishing());
        // The packet starting with 6 is awaited only after the activity is destroyed.
        t.destroy();
        t.waitFor("out of service", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("6")), 10);
        // No MessageManager service remains once the app has exited.
        assertNull(t.service(MessageManager.class));
    }
}
