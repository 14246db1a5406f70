/*
 * Checks what the app sends to the colour top light over a classic Bluetooth socket, whose output
 * is captured as the light's text. The test message must appear and be spoken. For each of two
 * orders the cab arrives on site, and the customer's surname must be sent at least five times.
 * After the order is cancelled, or after it is marked loaded, the last text sent must end in the
 * expected asterisks.
 */
package com.brilator.mdt.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The colour top light of cab 101, bonded over classic Bluetooth: the test text and the customer's surname on site. */
@RunWith(RobolectricTestRunner.class)
public class TopLightTest {

    private Terminal t;
    /**
     * The light's socket output, taken once before login; every write by the app is read from it.
     */
    private InputStream light;
    /**
     * Keeps every byte read from the light, so shown() returns the whole history.
     */
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Drains what is available into the history and returns all of it; ISO-8859-1 keeps one
     * character per byte.
     */
    private String shown() {
        try {
            while (light.available() > 0) {
                shown.write(light.read());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return shown.toString(StandardCharsets.ISO_8859_1);
    }

    /** How often the text was sent to the light. */
    private int times(String text) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "A*A*" split on "A*" gives three pieces, which is 2 matches; quote makes "*" literal.
        return shown().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Accepts the order, then sends a fix just north of the pickup and one on it. On Site is
     * clicked after both, and the wait covers the on-site screen and the customer name.
     */
    private void onSite(String orderId, double lat, double lon, String name) throws Exception {
        t.acceptOffer(orderId, "");
        t.fixAfter(2, lat + 0.00001, lon, 0);
        t.fixAfter(2, lat, lon, 0);
        t.click(R.id.btnOnSite);
        t.waitFor("on-site screen", () -> t.shows("No Load") && t.shows(name), 10);
    }

    @Test
    public void testTextAndSurnamesAreShownAndCleared() throws Exception {
        BluetoothDevice topLight = ShadowBluetoothDevice.newInstance("98:D3:31:00:00:01");
        shadowOf(topLight).setName("LED-TOP");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(topLight));
        shadowOf(adapter).setEnabled(true);
        light = shadowOf(topLight.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        t = Terminal.logIn("501");
        t.availableAt(41.9530, -87.6390);
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_messages);
        t.click(R.id.btn_toplight_test);
        t.waitFor("test on the light", () -> shown().contains("TEST*"), 10);
        t.waitFor("test spoken", () -> t.spoken().contains("Message sent to top light."), 10);

        onSite("7001", 41.9530, -87.6390, "Joan Price");
        // The surname is sent repeatedly while on site, so the test waits for at least five sends.
        t.waitFor("surname on the light", () -> times("PRICE*") >= 5, 10);
        t.run(3000);
        t.click(R.id.btnCustomerCanceled);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.run(3000);
        // After the cancel is confirmed and time has passed, the latest text sent must end with
        // the surname followed by three asterisks.
        assertTrue(shown(), shown().endsWith("PRICE***"));

        t.waitFor("order cancelled", () -> t.spoken().contains("The order was cancelled."), 10);
        onSite("7002", 41.9590, -87.6880, "Raj Patel");
        t.waitFor("second surname", () -> times("PATEL*") >= 5, 10);
        t.run(3000);
        t.click(R.id.btnLoaded);
        t.run(3000);
        // After Loaded, the latest text sent must end in two asterisks.
        assertTrue(shown(), shown().endsWith("**"));
    }
}
