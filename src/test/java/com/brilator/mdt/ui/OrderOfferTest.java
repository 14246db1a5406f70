/*
 * Offers cab 501 order 7002, which is rejected through its confirm dialog and reaches dispatch as
 * REJORD. Order 7001 is then offered and left unanswered past 30 seconds of main-looper time,
 * which must send 5123. After that 7001 is accepted with DA and cancelled by dispatch, ending on
 * the main screen.
 */
package com.brilator.mdt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An order offer is rejected, the next goes unanswered, then is accepted and cancelled by dispatch. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void offerIsRejectedAskedForAcceptedAndCancelled() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        t.dispatch.offer("101", "7002");
        t.waitFor("order matched screen", () -> t.shows("Pickup: 4200 N WESTERN"), 10);
        t.waitFor("ready prompt", () -> t.spoken().contains("Ready. Pickup: 4200 N WESTERN AVE, CHICAGO"), 10);
        t.click(R.id.btnOrderReject);
        // Rejecting takes the positive button of the confirm dialog; REJORD is only awaited after
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.waitFor("REJORD", () -> t.dispatch.received("101").contains("REJORD NORTHEAST; ==="), 10);
        t.waitFor("main screen", () -> t.shows("Available") || t.shows("Unavailable"), 10);

        t.dispatch.offer("101", "7001");
        t.waitFor("second offer", () -> t.shows("Pickup: 3900 N LAKE"), 10);
        // Counts earlier payloads first so that only a 5123 sent after this offer passes the
        // check.
        int before = t.dispatch.received("101").size();
        // Advances the main looper by 31 s, one past the 30 s wait, instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        t.waitFor("status asked after 30 s", () -> t.dispatch.received("101").subList(before,
                t.dispatch.received("101").size()).contains("5123 NORTHEAST; ==="), 10);
        t.click(R.id.btnOrderAccept);
        t.waitFor("DA", () -> t.dispatch.received("101").contains("DA NORTHEAST"), 10);
        t.waitFor("accepted screen", () -> t.shows("C7001"), 15);

        t.dispatch.cancel("101");
        t.waitFor("order cancelled", () -> t.spoken().contains("The order was cancelled."), 15);
        t.waitFor("main screen", () -> t.shows("Order History"), 10);
    }
}
