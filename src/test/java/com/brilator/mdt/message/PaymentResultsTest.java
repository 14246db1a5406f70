/*
 * Pays a 43.20 fare on cab 101 by keyed card after the backseat has supplied an e-mail and ZIP
 * without a card. It checks the approval dialog and speech, one e-mailed receipt, and a PAYMENT
 * line on the backseat. Dispatch then sends payment results in several formats, and each one must
 * be spoken, while a denial also reaches the backseat. Last, the payment list of an accepted order
 * must total the amounts it lists.
 */
package com.brilator.mdt.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payment results, the e-mailed receipt and the card transaction list. */
@RunWith(RobolectricTestRunner.class)
public class PaymentResultsTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Waits up to 10 for an exact match in the spoken list, so the text must be spoken as given,
     * with nothing added.
     */
    private void result(String text, String spoken) throws InterruptedException {
        t.dispatch.sendToCab("101", text);
        t.waitFor(spoken, () -> t.spoken().contains(spoken), 10);
    }

    @Test
    public void resultsAreShownSpokenMailedAndListed() throws Exception {
        t = Terminal.logIn("501");
        t.fare("43.20");
        // Empty tip and card fields with option E only update the receipt details; no payment is
        // made.
        t.dispatch.sendToCab("101", "BSM:CC:|rider@example.com|60614|E||43.20");
        t.waitFor("backseat receipt", () -> t.toasts().contains("Receipt updated from backseat!"), 10);
        t.click(R.id.btnManual);
        t.type("4111111111111111");
        t.click(R.id.txtExpiry);
        t.type("1229");
        t.click(R.id.btnSendKeyed);
        String approved = "Credit Card Approved $43.20; Code: 000101; VISA ending 1111";
        t.waitFor("approval dialog", () -> t.dialogs().contains(approved), 10);
        assertTrue(t.spoken().contains(approved));
        // Waits for exactly one message, so the receipt must be the only mail received by then.
        t.waitFor("receipt e-mail", () -> DispatchStandIn.mail().getReceivedMessages().length == 1, 10);
        MimeMessage mail = DispatchStandIn.mail().getReceivedMessages()[0];
        assertEquals("MetroRide Services: Receipt", mail.getSubject());
        assertEquals("rider@example.com", mail.getAllRecipients()[0].toString());
        String body = mail.getContent().toString();
        assertTrue(body, body.contains("Cab Number: 101") && body.contains("Approval Code: 000101") && body.contains("Total: $"));
        assertTrue(t.dispatch.backseat("101").contains("PAYMENT:$43.20"));

        // JSON amounts are shown with two decimals: 20.5 becomes 20.50 and 3 becomes 3.00.
        t.dispatch.sendToCab("101", "CC.APPROVED:{\"approval_code\":\"A77\",\"total_amount\":20.5,\"tip_amount\":3}");
        t.waitFor("CC.APPROVED dialog", () -> t.dialogs().contains("Credit Card Approved: Amount: 20.50, Tip 3.00, Approval Code: A77"), 10);
        // An approved BSM-CC-RESULT is spoken as its message, unchanged.
        result("BSM-CC-RESULT:{\"approvalCode\":\"B12\",\"fare\":30,\"tip\":5,\"message\":\"Approved $35.00 from the back seat\","
                + "\"approved\":true}", "Approved $35.00 from the back seat");
        // A declined result is spoken with "Credit Card Denied: " before its message.
        result("BSM-CC-RESULT:{\"message\":\"Card read error\",\"approved\":false}", "Credit Card Denied: Card read error");
        // Plain-text results are spoken exactly as sent.
        result("Partial Payment of $10.00 approved, $5.00 left", "Partial Payment of $10.00 approved, $5.00 left");
        result("Credit Card Denied: Expired card", "Credit Card Denied: Expired card");
        // The denial reason is passed on to the backseat as "DECLINED:" plus the reason.
        t.waitFor("backseat told", () -> t.dispatch.backseat("101").contains("DECLINED:Expired card"), 5);

        // the payment list of an order's options: this week's payments
        t.acceptOffer("7001", "3900 N LAKE");
        t.click(R.id.btnOptions);
        t.click(R.id.btn_payment_list);
        t.waitFor("payment list", () -> t.shows("Amount: $43.20, Approval Code: 000101"), 10);
        // the first opening already totals the week's payments
        double listed = t.screen().stream().filter(s -> s.startsWith("Amount: $"))
                .mapToDouble(s -> Double.parseDouble(s.substring(9, s.indexOf(',')))).sum();
        // At least 43.2, because the week's list may hold other payments as well; Locale.US keeps
        // the dot in the formatted total.
        assertTrue(t.screen().toString(), listed >= 43.2 && t.shows(String.format(java.util.Locale.US, "Total: $%.2f", listed)));
    }
}
