/*
 * Logs driver 503, who is listed with a payment device, into cab 101 and sets a fare of 25. Each
 * of the three card buttons is then pressed, and each press must speak the payment-device prompt
 * once. The manual-entry screen must still be shown afterwards.
 */
package com.brilator.mdt.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A driver listed with a payment device (503 on cab 101) is told to use it for cards. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDeviceTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    @Test
    public void cardButtonsSendTheDriverToThePaymentDevice() throws Exception {
        t = Terminal.logIn("503");
        t.fare("25");
        for (int button : new int[] {R.id.btnSwipe, R.id.btnBTSwipe, R.id.btnManual}) {
            t.click(button);
        }
        // Half a second of run time lets the queued prompts be spoken before they are counted.
        t.run(500);
        // Exactly three: one prompt per click, with none dropped or merged.
        assertEquals(3, t.spoken().stream().filter("Use the payment device for card payments."::equals).count());
        assertTrue(t.shows("Manual Entry"));
    }
}
