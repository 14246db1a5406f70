/*
 * Starts the app for cab 404 of fleet 15 and enters driver 502 in the driver-number dialog. The
 * driver logs on without a zone and gets a fare of 18.75, which is pushed to the backseat with an
 * HTTP report. Cash payment must then send a CASHTRANS message with the fare and zero extras.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pay cash on cab 404 of fleet 15; its backseat monitor is reached by HTTP push. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    @Test
    public void backseatGetsTheFareAndCashSendsTheAmounts() throws Exception {
        t = Terminal.start("5c:cf:7f:00:04:04", "");
        t.waitFor("driver number dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dlg).getView()).setText("502");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the terminal is connected and the Logon screen shows.
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 20);
        t.click(R.id.btnLogon);
        t.click(R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        t.fare("18.75");
        t.click(R.id.btnSendToBackseat);
        t.waitFor("fare pushed to the backseat", () -> t.dispatch.backseat("404").contains("CC:18.75|000.00|000.00|000.00|000.00|"), 10);
        // Reaching this backseat is confirmed by an HTTP report beginning "bsm ".
        assertTrue(DispatchStandIn.http().reports("404").stream().anyMatch(r -> r.startsWith("bsm ")));
        t.click(R.id.btnCash);
        // Waits until dispatch holds more than one payload from cab 404.
        t.waitFor("cash sent", () -> t.dispatch.received("404").size() > 1, 10);
        assertTrue(t.dispatch.received("404").contains(
                "CASHTRANS{\"fare\":18.75,\"tolls\":0.0,\"extras\":0.0,\"fuelSurcharge\":0.0,\"airportTax\":0.0}"));
    }
}
