/*
 * A Robolectric test that drives the app's Settings button against a simulated BLE LED sign and
 * checks the exact bytes the app writes to it. The sign is a shadow device that is found by scan.
 * Its GATT connection interceptor adds service 0xFFF0, puts a Sign wrapper in front of the app's
 * callback so every write is recorded as hex, and reports the connection. The recorded list is
 * then compared with what CoolLEDUHelper writes for "HELLO" on a second, unconnected GATT, after a
 * leading formatCommand of 0x1f.
 */
package com.brilator.toplight.bt.le;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The BLE LED sign, sent its test text from Settings on test cab 911. */
@RunWith(RobolectricTestRunner.class)
public class BleSignTest {

    /**
     * Set only once startApp returns, so the teardown has nothing to stop if startup threw.
     */
    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /** The sign's GATT side: hands the events on to the app's callback and keeps what is written. */
    private static class Sign extends BluetoothGattCallback {
        /**
         * Shared with the test body, which polls its size and compares its contents once the
         * presses are done.
         */
        final List<String> written;
        /**
         * The app's own callback, which the wrapper replaces. It is null when the wrapper is used
         * only to capture the helper's writes.
         */
        final BluetoothGattCallback app;

        Sign(BluetoothGattCallback app, List<String> written) {
            this.app = app;
            this.written = written;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The write event is recorded and not passed on, so the app's callback never sees
            // onCharacteristicWrite.
            written.add(BluetoothSignService.bytesToHex(c.getValue()));
        }
    }

    /** Service 0xFFF0 with its readable, writable characteristic 0xFFF1. */
    private static BluetoothGattCharacteristic fff1(BluetoothGatt gatt) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[] {0});
        s.addCharacteristic(c);
        // This must happen before the app asks for discovery, which is why the interceptor calls
        // it first.
        shadowOf(gatt).addDiscoverableService(s);
        return c;
    }

    @Test
    public void settingsTestTextIsWrittenToTheSign() throws Exception {
        BluetoothDevice sign = ShadowBluetoothDevice.newInstance("A0:00:00:00:01:D3");
        shadowOf(sign).setName("CoolLEDU 1632");
        List<String> written = new ArrayList<>();
        BluetoothManager bm = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(sign).setGattConnectionInterceptor(gatt -> {
            // the sign takes the connection
            fff1(gatt);
            // The app's callback has to be read before setGattCallback replaces it, or the wrapper
            // would forward to itself.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new Sign(app, written));
            // Registers the sign so BluetoothManager lists it as a connected GATT device, matching
            // the state reported on the next line.
            shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, sign);
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        // advertising data: flags, service 0xFFF0, manufacturer data of the sign's id 0x01D3
        byte[] adv = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, 5, (byte) 0xFF, (byte) 0xD3, 1, 0, 0};
        // The AD structures are length-prefixed and multi-byte values are little-endian. F0 FF is
        // UUID 0xFFF0, and D3 01 is company id 0x01D3 followed by two zero data bytes. The RSSI is
        // -60 and the timestamp is 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(sign, ScanRecord.parseFromBytes(adv), -60, 0));

        t = Terminal.startApp(Terminal.CAB_911_WIFI);
        t.click(R.id.btnSettings);
        // the first press scans and connects the sign, the next one sends it the test text
        t.click(R.id.btn_send_to_top_light);
        // Gives the scan and connection that the first press started time to finish before the
        // second press sends.
        t.run(3000);
        t.click(R.id.btn_send_to_top_light);
        // At least three writes are awaited, but the assertion below needs the exact count and
        // order, so any extra write would fail it.
        t.waitFor("text on the sign", () -> written.size() >= 3, 10);

        // what the app's own helper writes for the test text
        BluetoothGatt other = ShadowBluetoothGatt.newInstance(sign);
        List<String> expected = new ArrayList<>();
        expected.add(BluetoothSignService.bytesToHex(CoolLEDUHelper.formatCommand(new byte[] {0x1f})));
        shadowOf(other).setGattCallback(new Sign(null, expected));
        // fff1 builds a fresh characteristic for this GATT, so nothing written by the app carries
        // over.
        CoolLEDUHelper.sendText("HELLO", fff1(other), other);
        assertEquals(expected, written);
    }
}
