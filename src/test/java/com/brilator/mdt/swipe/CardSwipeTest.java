package com.brilator.mdt.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.idtech.bluetooth.IDTechOpenHelper;

import IDTech.MSR.uniMag.uniMagReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Pay by card swipe on the audio-jack reader and on the Bluetooth reader. */
@RunWith(RobolectricTestRunner.class)
public class CardSwipeTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /** A reader packet: STX, length, track lengths, the tracks, 40 encrypted bytes, a check byte and ETX. */
    public static byte[] packet(String track1, String track2) {
        int length = 10 + track1.length() + track2.length() + 42;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {2, (byte) (length - 6), (byte) ((length - 6) >> 8), (byte) 0x80, 0x3F,
                (byte) track1.length(), (byte) track2.length(), 0, 0, 0});
        b.writeBytes((track1 + track2).getBytes());
        for (int i = 0; i < 41; i++) {
            b.write(0x11 * (i % 15 + 1));
        }
        b.write(3);
        return b.toByteArray();
    }

    private String payment() {
        return t.dispatch.received("101").stream().filter(p -> p.startsWith("UNIMAG")).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void swipesOnBothReadersAreSentAndAnswered() throws Exception {
        t = Terminal.logIn("501");
        // an order of this cab finished an hour ago: the order picker shows and the driver picks none
        t.dispatch.order("7004").addProperty("finishedAt", System.currentTimeMillis() - 3600000L);
        t.fare("43.20");
        t.waitFor("order picker", () -> t.dialogs().contains("Omar Haddad"), 10);
        // the backseat gave the rider's ZIP and e-mail, without a card
        t.dispatch.sendToCab("101", "BSM:CC:|rider@example.com|60614|E||43.20");
        t.waitFor("backseat receipt", () -> t.toasts().contains("Receipt updated from backseat!"), 10);
        t.click(R.id.btnSwipe);
        t.waitFor("reader connected", () -> t.screen().contains("CONNECTED"), 5);
        t.click(R.id.btnSwipeCard);
        assertTrue(uniMagReader.swipe((byte) 0, packet("%B4111111111111111^ORTIZ/ANN^2912101000000?",
                ";4111111111111111=29121010000000?")));
        t.pump();
        t.click(R.id.btnSend);
        t.waitFor("swipe sent", () -> payment() != null, 10);
        assertTrue(payment(), payment().matches("UNIMAG027a00803f2b21000000%B4111111111111111\\^ORTIZ/ANN\\^.*\\?;4111.*"
                + "ddeeff112233445566778899aabb03\\?\\*043\\.20\\$[0-9A-F]{64}\\$.*\\$43\\.20\\$.*"));
        // no order: after the ZIP, an empty field, the callback (empty), tip, extras, fare and order id (empty)
        List<String> fields = Arrays.asList(payment().substring(payment().indexOf("?*") + 2).split("\\$", -1));
        assertEquals(payment(), List.of("", "", "0.00", "000.00", "43.20", ""), fields.subList(2, fields.size()));
        t.waitFor("approval", () -> t.shows("Credit Card Approved $43.20"), 10);
        assertTrue(t.shows("Available"));

        // the Bluetooth reader, bonded, with a card that fails the check digit
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:1C:97:00:00:01");
        shadowOf(reader).setName("ID_TECH BT MSR");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(reader));
        t.fare("25");
        t.click(R.id.btnBTSwipe);
        t.click(R.id.btnSwipeCard);
        t.waitFor("reader connected", () -> t.screen().contains("CONNECTED"), 5);
        assertTrue(IDTechOpenHelper.swipe(packet("%B4111111111111112^ORTIZ/ANN^2912101000000?",
                ";4111111111111112=29121010000000?")));
        t.pump();
        t.click(R.id.btnSend);
        t.waitFor("swipe sent", () -> payment().contains("4111111111111112"), 10);
        assertTrue(payment(), payment().matches("UNIMAG027a.*%B4111111111111112\\^.*aabb03\\?\\*025\\.00"));
        t.waitFor("denial", () -> t.shows("Credit Card Denied: Invalid card number"), 10);
        assertTrue(t.shows("Available"));
    }
}
