/*
 * Walks one double order through its card: a MULTI.ORDER: message brings up order 7004 with its
 * pickup, rates and count, and an alarm is spoken. The problem button sends PROBDBL with the order
 * id, the discounted rate opens fare entry with that amount, and No Load from the list sends DBLNL
 * and leaves the list empty.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A double order comes in as a card with its alarm; its buttons report to dispatch; its rate opens fare entry. */
@RunWith(RobolectricTestRunner.class)
public class DoubleOrdersTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Clicks a button of the newest alert dialog, then pumps so its handler has run before the
     * next wait.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        t.pump();
    }

    @Test
    public void doubleOrderCardReportsToDispatchAndOpensFareEntry() throws Exception {
        t = Terminal.logIn("501");
        // a public place with no entrance is still set apart from the city
        t.dispatch.order("7004").addProperty("pickupPublicPlaceName", "Wrigley Field");
        t.dispatch.sendToCab("101", "MULTI.ORDER:");
        t.waitFor("double order card", () -> t.shows("C7004"), 10);
        // The pickup line joins the place name with city and state, and both the full and the
        // discounted rate are shown.
        assertTrue(List.of("Omar Haddad", "Wrigley Field, CHICAGO, IL", "$19.00", "$17.10").stream().allMatch(t::shows));
        assertEquals("1", ((TextView) t.activity.findViewById(R.id.txtNumDoubleOrders)).getText().toString());
        t.waitFor("alarm", () -> t.spoken().contains("You got double order"), 10);
        t.click(R.id.btn_order_problem);
        answer(DialogInterface.BUTTON_POSITIVE);
        t.waitFor("PROBDBL", () -> t.dispatch.received("101").contains("PROBDBL7004"), 10);
        t.click(R.id.txt_discounted_rate);
        // The negative button on the rate dialog is what leads to fare entry, filled with the
        // discounted 17.10.
        answer(DialogInterface.BUTTON_NEGATIVE);
        t.waitFor("fare entry", () -> t.shows("17.10"), 10);
        t.click(R.id.actionBarDoubleOrders);
        t.click(R.id.btnNoLoad);
        t.waitFor("DBLNL", () -> t.dispatch.received("101").contains("DBLNL7004"), 10);
        t.waitFor("list refreshed", () -> t.spoken().contains("No double orders found."), 10);
    }
}
