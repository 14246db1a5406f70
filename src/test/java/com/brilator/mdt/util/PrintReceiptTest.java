/*
 * Prints receipts to a bonded Bluetooth printer whose socket output is captured as the slip.
 * Printing with Bluetooth disabled must produce a failure toast. With Bluetooth enabled, the test
 * reads three slips: a driver copy of a manual fare with tip, a customer copy from an order's
 * payment list, and a customer copy printed when the meter is closed. loadPaper() must run before
 * each print, so every slip is read from an empty buffer.
 */
package com.brilator.mdt.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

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

/** Print receipts to the bonded Bluetooth printer (58 mm paper on cab 101). */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptTest {

    private Terminal t;
    /**
     * The bonded printer, whose shadow sockets supply the paper stream.
     */
    private BluetoothDevice printer;
    private InputStream paper;
    /**
     * Collects the slip bytes read so far; it is emptied by loadPaper() only.
     */
    private final ByteArrayOutputStream slip = new ByteArrayOutputStream();

    @After
    public void stop() throws Exception {
        // t is only assigned once logIn returns, so it can still be null if setup fails before
        // that.
        if (t != null) {
            t.stop();
        }
    }

    /** A fresh printer connection; what the app writes to it is read as the slip. */
    private void loadPaper() throws Exception {
        // Shadow device state is reset before a new socket is made, and the slip buffer is emptied
        // so each copy is read on its own.
        ShadowBluetoothDevice.reset();
        paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        slip.reset();
    }

    private String slip() {
        try {
            // Drains only what is available now and adds it to the bytes read earlier, so repeated
            // calls return the whole slip so far; ISO-8859-1 maps each byte to one character.
            while (paper.available() > 0) {
                slip.write(paper.read());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return slip.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void slipsArePrintedOrTheReasonIsTold() throws Exception {
        printer = ShadowBluetoothDevice.newInstance("00:02:5B:00:00:58");
        shadowOf(printer).setName("ZJ-5802");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // Bluetooth starts disabled so the first print attempt fails with the toast.
        shadowOf(adapter).setEnabled(false);
        t = Terminal.logIn("501");
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_payment);
        // A fare of 43.20 with the ten-percent tip gives a tip of 4.32 and a total of 47.52, as
        // checked below.
        t.type("43.20");
        t.click(R.id.radio_button_ten);
        t.click(R.id.btnPrint);
        t.waitFor("Bluetooth off", () -> t.toasts().contains("Print failed! Bluetooth is disabled!"), 10);

        shadowOf(adapter).setEnabled(true);
        loadPaper();
        t.click(R.id.btnPrint);
        // The wait ends once "Order Online", which each of these copies contains, has arrived on
        // the slip.
        t.waitFor("driver copy", () -> slip().contains("Order Online"), 10);
        String driverCopy = slip();
        for (String line : new String[] {"(Driver's Copy)", "Cab#: 101           Driver#: 501", "Fare:                     $43.20",
                "Tip:                       $4.32", "Total:                    $47.52", "Signature", "PERSONAL BELONGINGS"}) {
            assertTrue(line + " in " + driverCopy, driverCopy.contains(line));
        }

        // a transaction of the order's payment list, the customer copy
        t.acceptOffer("7001", "3900 N LAKE");
        t.click(R.id.btnOptions);
        t.click(R.id.btn_payment_list);
        t.waitFor("payment list", () -> t.shows("Approval Code: 204511"), 10);
        loadPaper();
        ListView list = t.activity.findViewById(R.id.cc_list);
        list.getChildAt(0).findViewById(R.id.btn_print).performClick();
        // The negative button of the dialog that follows is the choice that leads to the customer
        // copy checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        t.waitFor("customer copy", () -> slip().contains("Order Online"), 10);
        String customerCopy = slip();
        for (String line : new String[] {"(Customer's Copy)", "Total:                    $26.00", "Approval Code:            204511",
                "VISA                        1111"}) {
            assertTrue(line + " in " + customerCopy, customerCopy.contains(line));
        }

        // the taxi meter, stopped and closed from its screen: the driver has the customer copy printed
        t.click(R.id.actionBarMeter);
        t.click(R.id.btnStart);
        // Five fixes, 0.005 degrees of latitude apart, are fed three seconds apart; this drive
        // yields the meter fare of 3.60 checked below.
        for (int i = 0; i <= 4; i++) {
            t.fix(41.95 + i * 0.005, -87.66, 11);
            t.run(3000);
        }
        t.click(R.id.btnStop);
        t.waitFor("meter stopped", () -> t.shows("Start"), 5);
        loadPaper();
        t.click(R.id.btnClose);
        // Confirming the dialog after Close prints the customer copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        t.waitFor("customer copy", () -> slip().contains("Order Online"), 10);
        String meterCopy = slip();
        for (String line : new String[] {"(Customer's Copy)", "Fare:                      $3.60", "Total:                     $3.60"}) {
            assertTrue(line + " in " + meterCopy, meterCopy.contains(line));
        }
    }
}
