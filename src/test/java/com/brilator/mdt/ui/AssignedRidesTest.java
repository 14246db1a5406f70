/*
 * From the options screen, the blinking Assigned Ride button opens the assigned rides list. The
 * ride is put out, and a second opening asks dispatch with 5102. A due-soon warning shows a dialog
 * with AudioService running until it is confirmed. An AR message is spoken as an assigned ride
 * with its pickup town and order number.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.audio.AudioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Assigned rides: list, put out, accept next, warning with its sound, an announced assigned ride. */
@RunWith(RobolectricTestRunner.class)
public class AssignedRidesTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Presses OK on the most recent alert dialog, then pumps so the work that click queues runs
     * before the next step.
     */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.pump();
    }

    @Test
    public void assignedRidesAreListedPutOutTakenAndAnnounced() throws Exception {
        t = Terminal.logIn("501");
        t.click(R.id.btn_options_main_screen);
        // The button blinks through an animation, so a non-null animation means it is blinking.
        t.waitFor("blinking Assigned Ride", () -> t.activity.findViewById(R.id.btn_assigned_ride).getAnimation() != null, 10);
        t.click(R.id.btn_assigned_ride);
        t.waitFor("assigned rides", () -> t.shows("Status: Assigned"), 10);
        assertTrue(t.screen().containsAll(java.util.List.of("Pickup: CHICAGO", "Airline: Southwest, Flight#: WN220",
                "Dest: MIDWAY", "41.00")));

        t.click(R.id.btnPutOut);
        // Confirms the put-out; the call after the success dialog closes that dialog too.
        ok();
        t.waitFor("put out", () -> t.dialogs().contains("Order has been put out successfully!"), 10);
        ok();
        t.click(R.id.btn_assigned_ride);
        // Opening assigned rides again sends 5102 to dispatch.
        t.waitFor("5102", () -> t.dispatch.received("101").contains("5102"), 10);

        t.dispatch.sendToCab("101", "ASSIGNED.RIDE.WARN:Your assigned ride C7003 is due in 15 minutes");
        t.waitFor("warning", () -> t.dialogs().contains("Your assigned ride C7003 is due in 15 minutes"), 10);
        // The warning sound runs in AudioService, which OK must stop.
        assertNotNull(t.service(AudioService.class));
        ok();
        assertNull(t.service(AudioService.class));

        // The AR message keeps its fields on separate lines, split by newlines.
        t.dispatch.sendToCab("101", "AR:ST: 3500 N HALSTED ST\nTOWN: CHICAGO\nDEST: 5700 S CICERO AVE TOWN: MIDWAY\nCONF: C7003");
        t.waitFor("assigned ride spoken", () -> t.spoken().stream().anyMatch(
                s -> s.startsWith("You have an assigned ride. Pickup: CHICAGO") && s.contains("Order #: C7003")), 10);
    }
}
