/*
 * Checks open-order bidding for cab 501. A broadcast for zone 12 is sent until it is heard. The
 * zone 12 row in Broadcast History is then bid on, dispatch receives 500012, and the offer that
 * follows is accepted and then cancelled by dispatch. After that the cab is out of zone. The
 * fleet's out-of-zone bid hours are emptied, and a keypad bid for zone 11 must be refused aloud
 * and never reach dispatch.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Open-order broadcasts are spoken and listed, Bid on a row sends 5000<zone> and wins the
 * offer; out of zone, a keypad bid is refused when the fleet allows no out-of-zone bids now.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOrderBidTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void broadcastIsHeardListedAndBidOn() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        // the zone-in may still be moving the cab's subscription to its zone's channel: broadcast until heard
        t.sendUntil(() -> t.spoken().stream().anyMatch(s -> s.startsWith("1 open order in Zone 12")),
                () -> t.dispatch.broadcastOpenOrders("1", "C"));
        // Matches with startsWith because the spoken text goes on past the bid number.
        t.waitFor("broadcast spoken", () -> t.spoken().stream().anyMatch(s -> s.startsWith("1 open order in Zone 12 NORTHEAST, Bid 12")), 15);
        t.click(R.id.btn_broadcast_history);
        ListView list = t.activity.findViewById(R.id.msg_list_broadcast);
        // Rows may be laid out after the screen opens, so the zone 12 row is polled for before its
        // Bid button is pressed.
        t.waitFor("zone 12 row", () -> row(list, "Zone 12") != null, 10);
        row(list, "Zone 12").findViewById(R.id.btn_bid).performClick();
        t.waitFor("bid", () -> t.dispatch.received("101").contains("500012"), 10);
        t.waitFor("bid told", () -> t.spoken().stream().anyMatch(s -> s.startsWith("Bid sent for all orders in zone 12")), 10);
        t.waitFor("offer won", () -> t.shows("Pickup: 3900 N LAKE"), 10);
        t.click(R.id.btnOrderAccept);
        t.waitFor("accepted screen", () -> t.shows("C7001"), 15);
        t.dispatch.cancel("101");
        t.waitFor("main screen", () -> t.shows("Order History"), 15);

        // 10-6, at an hour when the fleet allows no out-of-zone bids
        t.waitFor("out of zone", () -> AppManager.getStatusData().isCabTenSix(), 10);
        // An empty config leaves no hours for out-of-zone bids, so the refusal below does not
        // depend on the time the test runs.
        AppManager.getCabData().setOutOfZoneBidTimeConfig(new HashMap<>());
        // Notes how many payloads were already received, so the final check looks only at what
        // comes after the keypad bid.
        int sent = t.dispatch.received("101").size();
        t.click(R.id.btn_bid_main_screen);
        Dialog keypad = ShadowDialog.getLatestDialog();
        // Keys 1, 1 and then the action key enter zone 11, which would be sent as 500011.
        keypad.findViewById(R.id.btnOne).performClick();
        keypad.findViewById(R.id.btnOne).performClick();
        keypad.findViewById(R.id.btnAction).performClick();
        t.waitFor("refused", () -> t.spoken().stream().anyMatch(s -> s.startsWith("To hear or bid on open orders you must be zoned in")), 10);
        // Waits a further 1000 so that a late send would still be caught by the check below.
        t.run(1000);
        assertFalse(t.dispatch.received("101").subList(sent, t.dispatch.received("101").size()).contains("500011"));
    }

    /**
     * Returns the first child whose msg_main_text contains the text, or null. Only child views the
     * ListView currently holds are searched, so a row that is not laid out is not found.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.msg_main_text)).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
