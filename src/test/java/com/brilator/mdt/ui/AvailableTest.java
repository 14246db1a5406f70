/*
 * Pressing Available with no position sends only 8501, and zone-in waits for a fix. Once fixes
 * arrive, Available zones into zone 11, and Unavailable sends the zone-out and shows the
 * out-of-zone text. Available again zones in a second time, shows the queue position and speaks
 * availability. A break message brings an End Break dialog whose button sends DBE, and personal
 * time sends DW.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Available and unavailable in the zone of the fix, break and personal time. */
@RunWith(RobolectricTestRunner.class)
public class AvailableTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private boolean sent(String payload) {
        // Unlike a prefix check, the payload must match exactly.
        return t.dispatch.received("101").contains(payload);
    }

    @Test
    public void availableZonesInWhereTheFixIsUnavailableZonesOut() throws Exception {
        t = Terminal.logIn("501");
        t.waitFor("connected start-up done", AppManager::isInitialized, 30);
        t.click(R.id.btn_available_main_screen);
        t.run(1000);
        // Only 8501 has reached dispatch, so Available sent no zone-in without a fix.
        assertEquals("no zone-in without a fix", List.of("8501"), t.dispatch.received("101"));

        // Four fixes near 41.96, -87.675, each moving latitude by 0.0001, placing the cab in zone
        // 11.
        for (int i = 0; i < 4; i++) {
            t.fixAfter(30, 41.96 + i * 0.0001, -87.675, 0);
        }
        t.waitFor("zone-in on the fix", () -> sent("Z11"), 10);
        t.click(R.id.btn_unavailable_main_screen);
        t.waitFor("zone out", () -> sent("ZOUT NORTHWEST; ==="), 10);
        t.waitFor("out of zone", () -> t.shows("You are out of the zone."), 10);
        t.click(R.id.btn_available_main_screen);
        // The list starts 8501, Z11, then the zone-out, so a Z11 at index above 2 is the second
        // zone-in.
        t.waitFor("zone-in again", () -> t.dispatch.received("101").lastIndexOf("Z11") > 2, 10);
        t.waitFor("position shown", () -> t.shows("Zone 11 Position 1"), 10);
        assertTrue(t.spoken().contains("You are available."));

        t.dispatch.sendToCab("101", "Break started from 10:00 Duration: 15 Minutes");
        t.waitFor("break dialog", () -> t.dialogs().contains("End Break"), 10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.waitFor("break ended", () -> sent("DBE"), 10);

        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_personal);
        t.waitFor("personal time", () -> sent("DW"), 10);
    }
}
