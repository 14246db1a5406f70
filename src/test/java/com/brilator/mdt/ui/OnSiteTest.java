/*
 * Brings cab 501 on site at order 7001 twice. The first time the customer cancels; then Ready:7001
 * offers the same order again and the driver reports No Load. Each step waits for a payload that
 * dispatch receives for cab 101 and for the matching spoken prompt. Each of the two steps ends
 * back on the main screen, recognised by "Order History".
 */
package com.brilator.mdt.ui;

import android.content.DialogInterface;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** On site, the customer cancels (confirmed, 5811); on the order offered again, No Load (DAR<order>) is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class OnSiteTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Accepts the offer, then feeds two fixes about a metre apart near the pickup before On Site
     * is pressed; the on-site screen is recognised by the No Load button and the passenger's name.
     */
    private void onSite() throws Exception {
        t.acceptOffer("7001", "3900 N LAKE");
        t.fixAfter(2, 41.95301, -87.6390, 0);
        t.fixAfter(2, 41.9530, -87.6390, 0);
        t.click(R.id.btnOnSite);
        t.waitFor("on-site screen", () -> t.shows("No Load") && t.shows("Joan Price"), 10);
    }

    @Test
    public void customerCancelAndNoLoad() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.9530, -87.6390);
        onSite();
        t.waitFor("500", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("500 NORTHEAST")), 5);
        t.waitFor("on site spoken", () -> t.spoken().contains("You are on site."), 5);

        t.click(R.id.btnCustomerCanceled);
        // Confirms the cancel dialog; the 5811 payload is only awaited after this press.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.waitFor("5811", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("5811 NORTHEAST")), 10);
        t.waitFor("cancel prompt", () -> t.spoken().contains("Customer cancel sent."), 10);
        t.waitFor("order cancelled", () -> t.spoken().contains("The order was cancelled."), 10);
        t.waitFor("main screen", () -> t.shows("Order History"), 10);

        // Ready:7001 brings the same order back, so onSite() can run again and the DAR payload
        // carries 7001.
        t.dispatch.sendToCab("101", "Ready:7001");
        onSite();
        t.click(R.id.btnNoLoad);
        t.waitFor("no load for the order", () -> t.dispatch.received("101").contains("DAR7001"), 10);
        t.waitFor("no load confirmed", () -> t.spoken().contains("No load confirmed."), 10);
        t.waitFor("main screen", () -> t.shows("Order History"), 10);
    }
}
