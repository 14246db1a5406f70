/*
 * Checks the status request of a logged-in cab 101. It feeds position fixes, makes the cab
 * available so it zones in, and then asks for its status. Two dispatcher replies are sent back: a
 * zone position, which must be shown and spoken, and a null zone, which must make the cab ten-six,
 * be spoken, and leave the Available button visible.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ask the status (position in zone); the dispatcher's answer shows and is spoken. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void statusTellsThePositionInTheZone() throws Exception {
        t = Terminal.logIn("501");
        // Position fixes and the Available click only follow once startup work is done.
        t.waitFor("connected start-up done", AppManager::isInitialized, 30);
        // Four fixes step the latitude by 0.0001 degrees from 41.95, at a fixed longitude.
        for (int i = 0; i < 4; i++) {
            t.fixAfter(30, 41.95 + i * 0.0001, -87.625, 0);
        }
        t.click(R.id.btn_available_main_screen);
        t.waitFor("zone-in", () -> t.dispatch.received("101").contains("Z12"), 10);
        t.click(R.id.btn_status);
        // The status request is matched on dispatch by its exact text.
        t.waitFor("status asked", () -> t.dispatch.received("101").contains("5123 NORTHEAST; ==="), 10);

        t.dispatch.sendToCab("101", "Zone 12 Position 3");
        t.waitFor("position shown", () -> t.shows("Zone 12 Position 3"), 10);
        // Only the start and the ordinal are matched: position 3 is spoken as "Third".
        t.waitFor("position spoken", () -> t.spoken().stream().anyMatch(
                s -> s.startsWith("You are in Northeast Side, zone ") && s.contains(", Third.")), 10);

        // A null zone with position 0 marks the cab as ten-six and is spoken as out of the zone.
        t.dispatch.sendToCab("101", "Zone null Position 0");
        t.waitFor("out of zone", () -> AppManager.getStatusData().isCabTenSix(), 10);
        t.waitFor("out of zone spoken", () -> t.spoken().contains("You are out of the zone."), 10);
        assertTrue(t.activity.findViewById(R.id.btn_available_main_screen).getVisibility() == View.VISIBLE);
    }
}
