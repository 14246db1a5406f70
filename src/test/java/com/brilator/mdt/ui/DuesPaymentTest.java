/*
 * Fills the dues form field by field and presses Process through three refusals and one approval.
 * An amount above the total is refused on the field and a four-digit ZIP is refused aloud, and
 * neither sends anything; an expired card reaches dispatch and is declined, and a fresh form with
 * a later expiry is approved.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay the driver's dues (balance 40.00, fee 2.50 at the stand-in) by card. */
@RunWith(RobolectricTestRunner.class)
public class DuesPaymentTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Focuses the field and long-presses Back to clear it, so retyping replaces the old value
     * instead of appending.
     */
    private void field(int id, String keys) {
        t.click(id);
        t.activity.findViewById(R.id.btnBack).performLongClick();
        t.type(keys);
    }

    private String dues() {
        return t.dispatch.received("101").stream().filter(p -> p.startsWith("DUES")).collect(Collectors.joining("\n"));
    }

    @Test
    public void duesAreValidatedSentAndAnswered() throws Exception {
        t = Terminal.logIn("501");
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_dues_payment);
        t.waitFor("dues screen", () -> t.shows("Balance: $40.00") && t.shows("Fee: $2.50") && t.shows("Total: $42.50"), 10);
        field(R.id.txtCCNum, "4111111111111111");
        field(R.id.txtExpiry, "0120");
        field(R.id.txtCvv, "123");
        field(R.id.txtZip, "6061");
        field(R.id.txtAmount, "50");
        t.click(R.id.btnProcess);
        // 50 exceeds the 42.50 total, so the field carries the error.
        assertEquals("Invalid amount.", ((TextView) t.activity.findViewById(R.id.txtAmount)).getError().toString());
        field(R.id.txtAmount, "42.50");
        t.click(R.id.btnProcess);
        t.waitFor("ZIP refused", () -> t.spoken().contains("Invalid ZIP code."), 5);
        field(R.id.txtZip, "60614");
        t.click(R.id.btnProcess);
        t.waitFor("declined", () -> t.shows("Dues Payment Denied: Card expired"), 10);
        // The whole joined string must match a single packet, so only the expired-card attempt was
        // sent: card number, expiry 0120, then 42.50 as 04250, followed by two 64-digit hex
        // fields.
        assertTrue(dues(), dues().matches("DUES4111111111111111012004250\\$[0-9A-F]{64}\\$[0-9A-F]{64}"));

        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_dues_payment);
        t.waitFor("dues screen", () -> t.shows("Total: $42.50"), 10);
        field(R.id.txtCCNum, "4111111111111111");
        field(R.id.txtExpiry, "1229");
        field(R.id.txtCvv, "123");
        field(R.id.txtZip, "60614");
        field(R.id.txtAmount, "42.50");
        t.click(R.id.btnProcess);
        t.waitFor("approved", () -> t.shows("Dues Payment Approved: $42.50"), 10);
    }
}
