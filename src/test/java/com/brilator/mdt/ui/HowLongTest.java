/*
 * Accepts order 7001 near a fixed position, then checks the packets dispatch receives from cab
 * 101: the how-long dialog answered with 10 minutes, the automatic how-long and distance requests,
 * and the callback-number request from the options. Each wait compares exact packet counts by
 * prefix.
 */
package com.brilator.mdt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** How long (dialog and automatic), distance request and the callback number on an accepted order. */
@RunWith(RobolectricTestRunner.class)
public class HowLongTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Counts packets received from cab 101 that start with the prefix, so repeated sends can be
     * told apart.
     */
    private long count(String prefix) {
        return t.dispatch.received("101").stream().filter(p -> p.startsWith(prefix)).count();
    }

    @Test
    public void howLongDistanceAndCallback() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        t.acceptOffer("7001", "3900 N LAKE");

        t.dispatch.sendToCab("101", "FILE|C101.WAV|MHOW.WAV");
        t.waitFor("how long dialog", () -> t.dialogs().contains("How many minutes until you arrive?"), 10);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("10");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.waitFor("5A: and 510", () -> count("5A: NORTHEAST") == 1 && count("510 NORTHEAST") == 1, 10);
        t.waitFor("reply told", () -> t.spoken().contains("Customer told you arrive in 10 minutes.."), 10);

        t.dispatch.sendToCab("101", "Auto How Long");
        t.dispatch.sendToCab("101", "Auto Distance Request");
        // A count of 2 means Auto How Long sent its own 5A: packet on top of the one from the
        // dialog answer.
        t.waitFor("5A: and ADR", () -> count("5A: NORTHEAST") == 2 && count("ADR NORTHEAST") == 1, 10);

        t.click(R.id.btnOptions);
        t.click(R.id.btn_req_phone);
        t.waitFor("5122", () -> count("5122 NORTHEAST") == 1, 10);
        t.waitFor("callback", () -> t.spoken().stream().anyMatch(x -> x.startsWith("Callback") && x.endsWith("3125550101")), 10);
    }
}
