/*
 * Logs a school cab in with driver 503 and checks the zone that dispatch assigns. The shared
 * enterDriverNumber first proves that the start-up driver-number dialog refuses an empty entry,
 * then submits the number. The test then makes four fixAfter calls at one point, refuses a cleared
 * login field before anything is sent, logs in, and checks the zone packets, screen text and
 * speech.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in (10-8) with the driver number. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /** The first start asks the driver number; an empty one is refused. */
    static void enterDriverNumber(Terminal t, String dn) throws Exception {
        t.waitFor("driver number dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the dialog's view tree for its input field.
        EditText field = editText(dlg.getWindow().getDecorView());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first click with nothing typed must leave the dialog up with the error, which is why
        // the same button can be clicked again.
        assertEquals("Driver number is required.", String.valueOf(field.getError()));
        field.setText(dn);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        t.pump();
    }

    /**
     * Depth-first search returning the first EditText under v, or null when the tree has none; a
     * view that is not a group ends its branch.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void schoolCabLogsInToItsZone() throws Exception {
        t = Terminal.start(Terminal.CAB_202_WIFI, "");
        enterDriverNumber(t, "503");
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 30);
        t.waitFor("connection handled", AppManager::isInitialized, 30);
        for (int i = 0; i < 4; i++) {
            t.fixAfter(30, 41.93, -87.67, 0);
        }
        t.click(R.id.btnLogon);
        TextView field = t.activity.findViewById(R.id.txtLogin);
        // The field starts with the number given at the first-start dialog.
        assertEquals("503", field.getText().toString());
        field.setText("");
        t.click(R.id.btnLogin);
        assertEquals("Enter your driver number.", String.valueOf(field.getError()));
        // No packet led by 8 reached dispatch for cab 202 while the login was refused.
        assertTrue(t.dispatch.received("202").stream().noneMatch(p -> p.startsWith("8")));
        t.type("503");
        t.click(R.id.btnLogin);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        t.waitFor("zone in", () -> t.dispatch.received("202").contains("Z13"), 10);
        // 8503 is checked only once the zone packet Z13 has arrived.
        assertTrue(t.dispatch.received("202").contains("8503"));
        t.waitFor("zone position", () -> t.shows("In zone SOUTHWEST (13), Position 1"), 10);
        assertTrue(t.spoken().contains("You are logged in."));
        // a zone with a label
        t.dispatch.sendToCab("202", "Zone 14 Position 2");
        t.waitFor("labelled zone position", () -> t.shows("You are in Southeast Side, zone SOUTHEAST (14), Position 2"), 10);
        assertTrue(t.spoken().contains("You are in Southeast Side, zone SOUTHEAST, Position 2. ."));
    }
}
