/*
 * Drives cab 101, logged in as driver 501, through the backseat monitor's link and payments.
 * Dispatch reports the monitor connected, and the cab answers "BNC2 true" and speaks it. A fare
 * sent by the driver shows up on the backseat, and a rider's swipe there comes back as an SWPBSM
 * payment and an approval. A disconnect flips the cab to "BNC2 false". Once dispatch restricts
 * cabs without a link, a BSMConfigUpdater run makes the Available button refuse zone-in and zone
 * out instead. Each step relies on the state the previous one left.
 */
package com.brilator.mdt.message;

import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.tasks.BSMConfigUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backseat monitor of cab 101 (over /queue/BSM): fare, card swipe, link state and restriction. */
@RunWith(RobolectricTestRunner.class)
public class BackseatTest {

    /**
     * Stays null if logIn throws, so stop() has to check it before stopping.
     */
    private Terminal t;

    @After
    public void stop() throws Exception {
        // Skipping stop when logIn never assigned t keeps the test's own failure as the one
        // reported.
        if (t != null) {
            t.stop();
        }
    }

    private boolean sent(String payload) {
        // A prefix match: true if any payload cab 101 has sent to dispatch so far begins with the
        // given text, whatever follows it.
        return t.dispatch.received("101").stream().anyMatch(p -> p.startsWith(payload));
    }

    @Test
    public void backseatGetsTheFareSwipesAndRestrictsWhenDisconnected() throws Exception {
        t = Terminal.logIn("501");
        t.dispatch.sendToCab("101", "BSM:CONNECTED");
        t.waitFor("BNC2 true", () -> sent("BNC2 true"), 10);
        t.waitFor("spoken", () -> t.spoken().contains("Backseat monitor connected."), 5);

        t.fare("43.20");
        t.click(R.id.btnSendToBackseat);
        // The fare goes out as its own field, followed by four zero-padded amount fields, each
        // separated by "|".
        t.waitFor("fare on the backseat", () -> t.dispatch.backseat("101").contains("CC:43.20|000.00|000.00|000.00|000.00|"), 10);
        // the rider swipes on the backseat, adds a tip and asks for e-mail and print
        String card = "027a00803f2b21000000%*4111111111111111^ORTIZ/ANN^2912101000000?;4111111111111111=2912101?"
                + "11223344556677889900".repeat(8) + "03";
        // The "|" fields are tip 5.00, e-mail, ZIP, option B, the card data and fare 43.20.
        t.dispatch.sendToCab("101", "BSM:CC:5.00|rider@example.com|60614|B|" + card + "|43.20");
        t.waitFor("backseat swipe sent", () -> t.toasts().contains("Credit card message sent to server!"), 10);
        // The amount sent is the fare plus the tip, 43.20 + 5.00 = 48.20, zero-padded to 048.20.
        assertTrue(sent("SWPBSM" + card + "?*048.20"));
        t.waitFor("approval", () -> t.dialogs().contains("Credit Card Approved $48.20; Code: 000101; VISA ending 1111"), 10);

        t.dispatch.sendToCab("101", "BSM:NO_CONNECTION");
        t.waitFor("BNC2 false", () -> sent("BNC2 false"), 10);
        t.waitFor("disconnected dialog", () -> t.dialogs().contains("The backseat monitor is disconnected."), 5);

        // dispatch restricts cabs without a backseat link; the updater's next run reads it
        t.dispatch.restrictBackseat(true);
        // Joining the updater's thread before the clicks below ensures the restriction has been
        // read by the time Available is pressed.
        Thread updater = new Thread(new BSMConfigUpdater());
        updater.start();
        updater.join();
        t.waitFor("startup tasks", com.brilator.mdt.app.AppManager::isInitialized, 20);
        // Five fixes near 41.95, -87.62, each moving latitude by 0.00001, give the cab a position,
        // so the refusal below can't come from a missing fix.
        for (int i = 0; i < 5; i++) {
            t.fixAfter(2, 41.95 + i * 0.00001, -87.62, 0);
        }
        t.click(R.id.btn_available_main_screen);
        t.waitFor("zone-in refused", () -> t.toasts().contains("BSM not connected, zone-in disabled"), 10);
        t.waitFor("zoned out", () -> sent("ZOUT"), 10);
        // No zone-in starting with Z1 may have reached dispatch after the refusal.
        assertTrue(t.dispatch.received("101").stream().noneMatch(p -> p.startsWith("Z1")));
    }
}
