/*
 * Works one school order for cab 503 leg by leg. Once the startup tasks finish, the cab is placed
 * near the pickup and the order for Mia Chen and Noah Chen is accepted from the list. The parents
 * are texted, and the pickup leg goes on site and then loaded. The dropoff is refused while the
 * cab is far away and completed once it arrives. A final entrance link message must raise
 * notification 5, which opens WebPageActivity with the link. The helpers rely on
 * SchoolOrdersTest.in to find a leg's button by its address.
 */
package com.brilator.mdt.ui;

import static com.brilator.mdt.ui.SchoolOrdersTest.in;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brilator.mdt.AndroidBack;
import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;
import com.brilator.standin.DispatchStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The legs of a school order worked from accept to complete, the parents texted, the cab's position and the entrance images. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBack.class)
public class SchoolLegTest {

    /**
     * Matched against the text shown in each leg row, so they must stay as the legs display them.
     */
    private static final String PICKUP = "4020 N KENMORE AVE", DROPOFF = "615 W KEMPER PL";

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Presses the button on the leg showing the address; pump lets the dialog or screen change
     * appear before the next step reads it.
     */
    private void leg(String address, int button) {
        in(t, R.id.layout_current_school_order_legs, address, button).performClick();
        t.pump();
    }

    /** The cab drives to the point and stays there until the app has sent dispatch a message with that position. */
    private void at(double lat, double lon) throws InterruptedException {
        // One long first step reaches the point, then a single-step fix is fed on each poll until
        // the provider's last position, parsed from its string form, is within 0.001 degrees of
        // the target latitude.
        t.fixAfter(600, lat, lon, 0);
        t.waitFor("position sent", () -> {
            t.fixAfter(1, lat, lon, 0);
            return Math.abs(Double.parseDouble(AppManager.getPosProvider().getLastPos().getLatitude()) - lat) < 0.001;
        }, 40);
    }

    @Test
    public void legsAreWorkedFromAcceptToCompleteAndParentsTexted() throws Exception {
        t = Terminal.logInSchoolCab("503");
        t.waitFor("startup tasks", AppManager::isInitialized, 20);
        at(41.9560, -87.6560);
        // The school GPS feed for 303 reports the point with its trailing zeros dropped.
        t.waitFor("school GPS feed", () -> DispatchStandIn.http().reports("303").contains("gps 41.956,-87.656"), 15);

        t.click(R.id.btn_school_orders_list);
        t.waitFor("open school orders", () -> t.shows("Total Orders: 2 (2 Open)"), 10);
        // btnAction1 on the list row accepts the order; the current orders screen then shows it as
        // 1 of 2.
        in(t, R.id.order_list_placeholder, "Mia Chen, Noah Chen", R.id.btnAction1).performClick();
        t.waitFor("accepted", () -> t.shows("1 of 2 - Order #: C7101") && t.shows("Accepted"), 10);

        leg(PICKUP, R.id.btnAction1);
        Dialog notify = ShadowDialog.getLatestDialog();
        notify.findViewById(R.id.btn_send).performClick();
        t.waitFor("parents texted", () -> t.dialogs().contains("Message sent to the family of Mia Chen, Noah Chen"), 10);
        // Sending from the notify dialog must show the sent text and also reach the HTTP service
        // as a notify report for leg L-1001-1.
        assertTrue(DispatchStandIn.http().reports("303").contains("notify L-1001-1: Your school cab is on the way."));
        SchoolOrdersTest.yes(t);

        leg(PICKUP, R.id.btnAction2);
        t.waitFor("on site", () -> t.spoken().contains("School order on-site accepted"), 10);
        t.waitFor("on site leg", () -> t.shows("On Site"), 10);
        // Pressed again once on site, the same leg button opens the load dialog listing both
        // students.
        leg(PICKUP, R.id.btnAction2);
        Dialog load = ShadowDialog.getLatestDialog();
        assertTrue(t.dialogs().containsAll(List.of("Mia Chen", "Noah Chen")));
        load.findViewById(R.id.btnRequestNoLoad).performClick();
        // With no student marked, the request shows the error row; marking both students lets the
        // second press go through as loaded.
        assertEquals(View.VISIBLE, load.findViewById(R.id.row_error).getVisibility());
        load.findViewById(R.id.txt_stutent_1a).performClick();
        load.findViewById(R.id.txt_stutent_2a).performClick();
        load.findViewById(R.id.btnRequestNoLoad).performClick();
        t.waitFor("loaded", () -> t.spoken().contains("School order leg loaded"), 10);
        t.waitFor("loaded leg", () -> t.shows("Loaded"), 10);

        leg(DROPOFF, R.id.btnAction1);
        // Still near the pickup, completing the dropoff is refused with a too-far dialog and a
        // spoken denial.
        t.waitFor("too far", () -> t.dialogs().contains("You are too far from 615 W KEMPER PL, CHICAGO, IL"), 10);
        assertTrue(t.spoken().stream().anyMatch(m -> m.startsWith("School order leg completion denied")));
        SchoolOrdersTest.yes(t);
        // Moves to the dropoff before the second try, which completes the leg and removes C7101
        // from the screen.
        at(41.9250, -87.6440);
        leg(DROPOFF, R.id.btnAction1);
        t.waitFor("completed", () -> t.spoken().contains("School order leg completed"), 10);
        t.waitFor("order done", () -> !t.shows("C7101"), 10);

        // The entrance link message carries a link and an address; it must raise notification 5.
        t.dispatch.sendToCab("303", "SCH.ENT.LINK:{\"link\":\"http://127.0.0.1:8080/schools-app/entrance/L-1001-2\",\"address\":\"615 W KEMPER PL\"}");
        NotificationManager nm = (NotificationManager) t.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        t.waitFor("entrance images", () -> shadowOf(nm).getNotification(5) != null, 10);
        // Reads the saved intent behind the notification to check its target activity and its
        // web.page.link extra.
        Intent show = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(WebPageActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/schools-app/entrance/L-1001-2", show.getStringExtra("web.page.link"));
    }
}
