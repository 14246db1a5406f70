/*
 * Exercises fare entry: each typed value refreshes the discount, tip and total rows, an empty fare
 * and a blank total are refused aloud, and Complete then opens the payment options along with the
 * order picker for an order finished earlier. Keys go to whichever field holds focus, so focus()
 * moves between fields before typing.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enter the fare, discount, tip and total, and go on to the payment options. */
@RunWith(RobolectricTestRunner.class)
public class FareEntryTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Trims the text so comparisons ignore surrounding spaces.
     */
    private String text(int id) {
        return ((TextView) t.activity.findViewById(id)).getText().toString().trim();
    }

    /**
     * Clearing focus first makes the request a real change even if the field already had it, so
     * focus listeners run; pump lets their effects land.
     */
    private void focus(int id) {
        t.activity.findViewById(id).clearFocus();
        t.activity.findViewById(id).requestFocus();
        t.pump();
    }

    @Test
    public void fareTipAndTotalUpdateLiveAndCompleteOpensPaymentOptions() throws Exception {
        t = Terminal.logIn("501");
        // an order of this cab finished an hour ago, for the order picker
        t.dispatch.order("7004").addProperty("finishedAt", System.currentTimeMillis() - 3600000L);
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_payment);
        t.click(R.id.btnComplete);
        t.waitFor("empty amount refused", () -> t.spoken().contains("Enter a valid amount."), 5);

        t.type("40");
        focus(R.id.txtDiscount);
        t.type("10");
        t.click(R.id.tgl_discount_percent);
        // 10 percent of the 40 fare is 4.00, shown in parentheses as a deduction.
        assertEquals("(4.00)", text(R.id.txtDiscountR));
        // the discount cleared leaves none; entered again, it counts again
        t.activity.findViewById(R.id.btnBack).performLongClick();
        assertEquals("0.00", text(R.id.txtDiscountR));
        assertEquals("40.00", text(R.id.txtTotalR));
        t.type("10");
        assertEquals("(4.00)", text(R.id.txtDiscountR));
        t.click(R.id.radio_button_fifteen);
        // The tip is 15 percent of the discounted 36.00, which is 5.40, and the total is 36.00 +
        // 5.40 = 41.40.
        assertEquals("5.40", text(R.id.txtTipR));
        assertEquals("41.40", text(R.id.txtTotalR));

        t.click(R.id.radio_button_other);
        focus(R.id.txtTotal);
        t.activity.findViewById(R.id.btnBack).performLongClick();
        t.click(R.id.btnComplete);
        t.waitFor("blank total refused", () -> t.spoken().contains("Enter the total."), 5);
        assertFalse(t.shows("Manual Entry"));
        // a typed total gives the tip to the cent
        t.type("36.30");
        // The tip is the typed total less the discounted fare: 36.30 − 36.00 = 0.30.
        assertEquals("0.30", text(R.id.txtTipR));
        assertEquals("36.30", text(R.id.txtTotalR));

        t.click(R.id.radio_button_twenty);
        t.click(R.id.btnComplete);
        t.waitFor("payment options", () -> t.shows("Manual Entry"), 5);
        // Twenty percent of 36.00 is 7.20, so the total carried to the payment options is 43.20.
        assertTrue(t.shows("43.20"));
        t.waitFor("order picker", () -> t.dialogs().contains("Omar Haddad"), 10);
        assertTrue(t.dialogs().contains("Conf: C7004"));
        assertTrue(t.spoken().contains("Select an order"));
    }
}
