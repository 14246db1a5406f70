/*
 * Runs three payments through cab 101. A keyed card is checked for card number and MMYY expiry
 * before any K packet goes out; a second keyed card is sent with the order picker left unanswered;
 * card on file needs a confirmation number and a PIN. Each step reads the packets dispatch
 * received by prefix and the approval or denial text.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay by manual card entry or by the card on file. */
@RunWith(RobolectricTestRunner.class)
public class ManualPaymentTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Joins every received packet with the prefix, one per line, so later calls also see all
     * earlier sends.
     */
    private String sent(String prefix) {
        return t.dispatch.received("101").stream().filter(p -> p.startsWith(prefix)).collect(Collectors.joining("\n"));
    }

    @Test
    public void keyedCardAndCardOnFileAreValidatedSentAndAnswered() throws Exception {
        t = Terminal.logIn("501");
        t.fare("25");
        t.click(R.id.btnManual);
        t.type("4111111111111112");
        t.click(R.id.btnSendKeyed);
        t.waitFor("invalid card", () -> t.spoken().contains("Invalid credit card number."), 5);
        t.activity.findViewById(R.id.btnBack).performLongClick();
        t.type("5500000000000004");
        t.click(R.id.txtExpiry);
        // Three digits are refused as not MMYY; typing 9 next appends to them, giving 1229.
        t.type("122");
        t.click(R.id.btnSendKeyed);
        t.waitFor("expiry format", () -> t.spoken().contains("Enter the expiry date as MMYY."), 5);
        // Nothing was sent for either refusal.
        assertEquals("", sent("K"));
        t.type("9");
        t.click(R.id.btnSendKeyed);
        t.waitFor("keyed entry sent", () -> !sent("K").isEmpty(), 10);
        // After the card and the expiry comes the fare 25 as 02500, then $-separated fields
        // including the total 25.00.
        assertTrue(sent("K"), sent("K").matches("K5500000000000004122902500\\$\\$.*\\$25\\.00\\$.*"));
        t.waitFor("approval", () -> t.shows("Credit Card Approved $25.00"), 10);

        // keyed again with no order: an order of this cab finished an hour ago, the picker shows, none is picked
        t.dispatch.order("7004").addProperty("finishedAt", System.currentTimeMillis() - 3600000L);
        t.fare("12");
        t.waitFor("order picker", () -> t.dialogs().contains("Omar Haddad"), 10);
        t.click(R.id.btnManual);
        t.type("5500000000000004");
        t.click(R.id.txtExpiry);
        t.type("1229");
        t.click(R.id.btnSendKeyed);
        t.waitFor("keyed entry sent", () -> sent("K").contains("01200$"), 10);
        // after the ZIP, an empty field, the callback (empty), tip, extras and fare
        List<String> fields = Arrays.asList(sent("K").split("\n")[1].split("\\$", -1));
        assertEquals(sent("K"), List.of("", "", "0.00", "000.00", "12.00"), fields.subList(2, fields.size()));
        t.waitFor("approval", () -> t.shows("Credit Card Approved $12.00"), 10);

        // card on file: the PIN is needed, a wrong one is denied
        t.fare("31.50");
        t.click(R.id.btnCreditCardOnFile);
        t.waitFor("pin asked", () -> t.toasts().contains("Please enter Credit Card Pin."), 5);
        ((TextView) t.activity.findViewById(R.id.txtConfNum)).setText("C7003");
        ((TextView) t.activity.findViewById(R.id.txtCreditCardPin)).setText("1234");
        t.click(R.id.btnCreditCardOnFile);
        // The PIN 1234 is denied; 4321 on the next try is approved.
        t.waitFor("denial", () -> t.dispatch.sent("101").toString().contains("Credit Card Denied: No card on file"), 10);
        ((TextView) t.activity.findViewById(R.id.txtCreditCardPin)).setText("4321");
        t.click(R.id.btnCreditCardOnFile);
        t.waitFor("approval", () -> t.dispatch.sent("101").toString().contains("Credit Card Approved $31.50"), 10);
        // The last CCOF packet carries the total padded to 031.50, the confirmation number and the
        // PIN, with empty cab and driver ids.
        assertTrue(sent("CCOF").endsWith("CCOF{\"total\":\"031.50\",\"confNumber\":\"C7003\",\"cabId\":\"\",\"driverId\":\"\",\"creditCardPin\":\"4321\"}"));
    }
}
