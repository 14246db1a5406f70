/*
 * Android bound service that finds one particular BLE sign, connects to it over GATT, reads each
 * of its characteristics and then writes command frames to the one whose UUID matches a fixed
 * value. scanLeDevice starts a timed scan, or runs testDevice if a GATT link is already up. The
 * scan callback filters adverts by name and by the id from getDeviceId, then connects. The GATT
 * callback posts service discovery, queues every characteristic and calls readCharacteristics, and
 * onCharacteristicRead stores the matching characteristic in ledCharacteristic. The static context
 * must be set by onBind or instance(Context) before scanning, and writes need ledCharacteristic,
 * which is filled in only after discovery and reads finish.
 */
package com.brilator.toplight.bt.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class BluetoothSignService extends Service {

    private Binder binder = new LocalBinder();
    private boolean readingCharacteristics;

    /**
     * The LE scanner is fetched from btAdapter, which is usable here even though it is declared
     * further down, because every instance field initializer runs before a constructor body. The
     * constructor runs once at class load for the static instance, and again for each instance the
     * system creates when binding.
     */
    public BluetoothSignService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bound service stores itself as the shared static context, replacing any value set
        // through instance(Context).
        context = this;
        return binder;
    }

    public class LocalBinder extends Binder {

        public BluetoothSignService getService() {
            return BluetoothSignService.this;
        }

    }


    /**
     * Static, so it is shared by every instance and the last writer wins. scanLeDevice needs it to
     * get the BluetoothManager, and the scan callback needs it for connectGatt.
     */
    private static Context context;

    /**
     * Created eagerly at class load, so this is a different object from the one Android binds
     * unless callers use only instance(Context).
     */
    private static final BluetoothSignService instance = new BluetoothSignService();


    public static BluetoothSignService instance(Context cnt) {
        // Each call replaces the shared context and always returns the same object.
        context = cnt;
        return instance;
    }

    /**
     * Scan timeout in milliseconds: 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothLeScanner bluetoothLeScanner;

    private boolean scanning;
    /**
     * With no Looper argument the handler binds to the looper of the thread that constructs the
     * object, and every delayed step below runs there.
     */
    private Handler handler = new Handler();
    /**
     * Passed as the token to postAtTime, so removeCallbacksAndMessages(scanTimeoutToken) cancels
     * only the scan timeout and not the other posted reads or commands.
     */
    private final Object scanTimeoutToken = new Object();

    private ScanCallback leScanCallback;

    private BluetoothGattCallback bluetoothGattCallback;

    private BluetoothManager bluetoothManager;

    private BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic ledCharacteristic = null;

    /**
     * onServicesDiscovered fills this queue and readCharacteristics drains it.
     */
    private Queue<BluetoothGattCharacteristic> characteristicQueue = new LinkedList<>();
    private Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    /**
     * Toggles scanning: a call while a scan is running stops it and cancels the timeout. Below API
     * 26 it does nothing at all.
     */
    public void scanLeDevice() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        // When the device from an earlier connect is still connected, scanning is skipped and the
        // test sequence is sent straight to the existing link.
        if (bluetoothGatt != null && bluetoothGatt.getDevice() != null && bluetoothManager != null) {
            boolean connected = bluetoothManager.getConnectionState(bluetoothGatt.getDevice(), BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
            if (connected) {
                Log.i("BLE", "already connected to: " + bluetoothGatt.getDevice().getAddress());
                testDevice();
                return;
            }
        }

        if (!scanning) {
            // The callbacks are rebuilt before each scan, so leScanCallback is never null here
            // even after disconnect has cleared it.
            initScanCallback();
            // The timeout is posted on the static instance's handler and removed from that same
            // handler in the else branch, so the two calls must keep using the same handler. For
            // example, a scan started at uptime 50000 ms is stopped at 60000 ms if still running.
            instance.handler.postAtTime(() -> {
                if (scanning) {
                    scanning = false;
                    bluetoothLeScanner.stopScan(leScanCallback);
                    Log.i("BLE", "scanning stopped");
                }
            }, scanTimeoutToken, SystemClock.uptimeMillis() + SCAN_PERIOD);
            scanning = true;
            Log.i("BLE", "starting scan ...");
            ScanSettings settings = new ScanSettings.Builder().build();
            bluetoothLeScanner.startScan(leScanCallback);
        } else {
            // A second call while scanning acts as a manual stop: the pending timeout is removed
            // so it cannot call stopScan again.
            scanning = false;
            instance.handler.removeCallbacksAndMessages(scanTimeoutToken);
            bluetoothLeScanner.stopScan(leScanCallback);
            Log.i("BLE", "scanning stopped");
        }

    }

    /**
     * Releases the GATT client. It is a no-op when nothing was connected, and below API 26 it does
     * nothing.
     */
    public void disconnect() {

        if (bluetoothGatt == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // If a scan is running it is stopped right away, and the close is delayed by 1 second.
            // The lambda checks bluetoothGatt again because another call may already have closed
            // it by then.
            if (scanning) {
                bluetoothLeScanner.stopScan(leScanCallback);
                handler.postDelayed(() -> {
                    scanning = false;
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                        leScanCallback = null;
                    }
                }, 1000);
            } else {
                bluetoothGatt.close();
                bluetoothGatt = null;
                // Clearing leScanCallback is harmless for the next scan, because scanLeDevice
                // rebuilds it through initScanCallback.
                leScanCallback = null;
            }
        }
    }

    /**
     * Empties the whole queue in one call and schedules a read for each entry at 500 ms steps. For
     * example, three queued characteristics are read at 500, 1000 and 1500 ms after this call,
     * which spaces the requests out.
     */
    private void readCharacteristics() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int time = 500;
            do {
                // poll returns null on an empty queue, and the do-while body runs at least once,
                // so the null check covers an empty queue.
                BluetoothGattCharacteristic ch = characteristicQueue.poll();
                if (ch != null) {
                    Log.i("BLE", "reading characteristics: " + ch.getUuid().toString());
                    handler.postDelayed(() -> {
                        bluetoothGatt.readCharacteristic(ch);
                    }, time);
                    time += 500;
                }
            } while (!characteristicQueue.isEmpty());
        }

    }

    /**
     * Same scheduling as readCharacteristics, applied to descriptorQueue: reads run at 500 ms,
     * 1000 ms and so on.
     */
    private void readDescriptor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int time = 500;
            do {
                BluetoothGattDescriptor desc = descriptorQueue.poll();
                if (desc != null) {
                    Log.i("BLE", "reading descriptor: " + desc.getUuid().toString());
                    handler.postDelayed(() -> {
                        bluetoothGatt.readDescriptor(desc);
                    }, time);
                    time += 500;
                }
            } while (!descriptorQueue.isEmpty());
        }

    }

    /**
     * Builds both callbacks on API 26 and above. bluetoothGattCallback is assigned in this same
     * call, before scanLeDevice starts the scan, so it is set by the time a scan result can call
     * connectGatt.
     */
    private void initScanCallback() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            leScanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    super.onScanResult(callbackType, result);

                    // Accepts only adverts whose device name is non-null and, lower-cased,
                    // contains a fixed substring.
                    if (result.getDevice() != null && result.getDevice().getName() != null && result.getDevice().getName().toLowerCase().contains("coolled")) {

                        Log.i("BLE", "callback type: " + callbackType + ", device: " + result.getDevice().getName() + " (" + result.getDevice().getAddress() + ")" + ", scan record: " + bytesToHex(result.getScanRecord().getBytes()));
                        // The id comes from getDeviceId. It may be null for a short record, and
                        // the equalsIgnoreCase call below then simply returns false.
                        String devId = getDeviceId(result.getScanRecord().getBytes());
                        Log.i("BLE", "parsed device ID: " + devId);

                        if ("01D3".equalsIgnoreCase(devId)) {
                            Log.i("BLE", "found device - mac '" + result.getDevice().getAddress() + "', deviceId '" + devId + "', connecting ...");
                            // The scan is stopped before connecting, and autoConnect is false, so
                            // connectGatt makes a direct connection attempt to this device.
                            bluetoothLeScanner.stopScan(leScanCallback);
                            bluetoothGatt = result.getDevice().connectGatt(context, false, bluetoothGattCallback);
                        }

                    }

                }
            };

            bluetoothGattCallback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    Log.i("BLE", "onConnectionStateChange() :: new state: " + newState + ", status: " + status);

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("BLE", "onConnectionStateChange() :: connected to device: " + gatt.getDevice().getName());
                        // Service discovery is posted 750 ms after the connected state is
                        // reported, instead of being run inside the callback.
                        handler.postDelayed(() -> {
                            gatt.discoverServices();
                        }, 750);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i("BLE", "onConnectionStateChange() :: disconnected from device: " + gatt.getDevice().getName());
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    Log.w("BLE", "onServicesDiscovered() :: status: " + status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = bluetoothGatt.getServices();
                        Log.i("BLE", "onServicesDiscovered() :: services discovered :: uuid: " + services);

                        if (services != null && !services.isEmpty()) {
                            for (BluetoothGattService s : services) {
                                List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
                                Log.i("BLE", "onServicesDiscovered() :: service uuid: " + s.getUuid().toString() + ", characteristics: " + chars);
                                // Every characteristic of every service is queued, in the order
                                // the services were listed.
                                characteristicQueue.addAll(chars);
                            }
                            Log.i("BLE", "characteristics size: " + characteristicQueue.size());
                            // This schedules the whole queue at once, so the queue is already
                            // empty by the time the first onCharacteristicRead fires.
                            readCharacteristics();
                        }
                    }

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);

                    byte[] value = characteristic.getValue();
                    Log.i("BLE", "onCharacteristicRead() :: uuid: " + characteristic.getUuid().toString() + ", status: " + status + ", value: " + (value != null ? new String(value) : null) + ", hex: " + (value != null ? bytesToHex(value) : null) + ", remaining chars size: " + characteristicQueue.size());

                    // The UUID is compared as a string, ignoring case. If several services expose
                    // it, the last one read wins.
                    if (characteristic.getUuid().toString().equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                        ledCharacteristic = characteristic;
                    }

                    // Only triggers more reads if something was added to the queue after
                    // readCharacteristics emptied it.
                    if (characteristicQueue.size() > 0) {
                        readCharacteristics();
                    }

                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);

                    Log.i("BLE", "onDescriptorRead() :: uuid: " + descriptor.getUuid().toString() + ", ch uuid: " + descriptor.getCharacteristic().getUuid() + ", value: " + new String(descriptor.getValue()) + ", hex: " + bytesToHex(descriptor.getValue()) + ", remaining chars size: " + descriptorQueue.size());

                    if (descriptorQueue.size() > 0) {
                        readDescriptor();
                    }

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    super.onCharacteristicWrite(gatt, characteristic, status);

                    Log.i("BLE", "onCharacteristicWrite() :: uuid: " + characteristic.getUuid().toString() + ", status: " + status + ", value: " + bytesToHex(characteristic.getValue()));

                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                    Log.i("BLE", "onReliableWriteCompleted() :: device: " + gatt.getDevice().getAddress() + ", status: " + status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    Log.i("BLE", "onCharacteristicChanged() :: uuid: " + characteristic.getUuid().toString() + ", value: " + bytesToHex(characteristic.getValue()));
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    Log.i("BLE", "onReadRemoteRssi() :: rssi: " + rssi + ", status: " + status);
                }

            };

        }
    }

    // device id is taken from scan record bytes 9 and 10, in reversed order
    public static String getDeviceId(byte[] scanRecord) {
        // For example, if byte 9 is 0xAB and byte 10 is 0xCD, the result is "CDAB". Records
        // shorter than 11 bytes return null.
        String devId = null;
        String hex = bytesToHex(scanRecord);
        if (scanRecord.length >= 11) {
            devId = bytesToHex(new byte[]{scanRecord[10], scanRecord[9]});
        }
        return devId;
    }


    /**
     * Walks the advertising data as length, type, data structures, where the length byte counts
     * the type byte plus the data. Each value is stored as hex in reversed byte order, keyed by
     * type, and a later structure with the same type overwrites an earlier one.
     */
    public static Map<Integer, String> ParseRecord(byte[] scanRecord) {
        Map<Integer, String> ret = new HashMap<>();
        for (int i = 0; i < scanRecord.length; ) {
            int fieldLen = scanRecord[i++];
            if (fieldLen == 0) {
                break;
            }
            // The type is a signed byte widened to int, so for example 0xFF becomes the key -1.
            int type = scanRecord[i++];
            if (type == 0) {
                break;
            }
            // Example: for 03 FF 34 12, fieldLen is 3, so two data bytes {34,12} are copied and
            // stored as "1234". If the range runs past the end, copyOfRange pads with zeros.
            byte[] val = Arrays.copyOfRange(scanRecord, i, i + fieldLen - 1);
            if (val != null && val.length > 0) {
                StringBuilder sb = new StringBuilder(val.length * 2);
                for (int j = val.length - 1; j >= 0; j--) {
                    sb.append(String.format("%02X", val[j]));
                }
                ret.put(type, sb.toString());
            }
            // Skips the data bytes to reach the next length byte. Parsing stops at a zero length
            // or a zero type, which marks padding at the end of a record.
            i += fieldLen - 1;
        }
        return ret;
    }

    /**
     * Schedules two steps relative to this call: the first command at 2000 ms, which needs
     * ledCharacteristic, and the text at 4000 ms, both handed to CoolLEDUHelper.
     */
    private void testDevice() {

        long delay = 2000;

        handler.postDelayed(() -> {
            if (ledCharacteristic == null) {
                Log.w("BLE", "cannot send command, characteristic is null");
                return;
            }
            sendCommandToDevice(CoolLEDUHelper.formatCommand(new byte[]{0x1f}));
        }, delay);

        delay += 2000;

        handler.postDelayed(() -> {
            CoolLEDUHelper.sendText("HELLO", ledCharacteristic, bluetoothGatt);
        }, delay);

        delay += 50;

    }

    /**
     * These fixed command frames are sent unchanged by sendCommandToDevice; sendTextToDisplay uses
     * CMD_SCROLL_UP.
     */
    private static final byte[] CMD_STATIC = new byte[]{0x01, 0x00, 0x02, 0x06, 0x06, 0x02, 0x05, 0x03};
    private static final byte[] CMD_SCROLL_LEFT = new byte[]{0x01, 0x00, 0x02, 0x06, 0x06, 0x02, 0x06, 0x03};
    private static final byte[] CMD_SCROLL_RIGHT = new byte[]{0x01, 0x00, 0x02, 0x06, 0x06, 0x02, 0x07, 0x03};
    private static final byte[] CMD_SCROLL_UP = new byte[]{0x01, 0x00, 0x02, 0x06, 0x06, 0x04, 0x03};
    private static final byte[] CMD_SCROLL_DOWN = new byte[]{0x01, 0x00, 0x02, 0x06, 0x06, 0x05, 0x03};

    private static final byte[] CMD_TURN_OFF_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x05, 0x00, 0x03};
    private static final byte[] CMD_TURN_ON_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x05, 0x02, 0x05, 0x03};
    private static final byte[] CMD_BRIGHT_MIN_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x04, 0x00, 0x03};
    private static final byte[] CMD_BRIGHT_MAX_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x04, (byte) 0xff, 0x03};
    private static final byte[] CMD_MIRROR_ON_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x0c, 0x02, 0x05, 0x03};
    private static final byte[] CMD_MIRROR_OFF_U = new byte[]{0x01, 0x00, 0x02, 0x06, 0x0c, 0x00, 0x03};
    private static final byte[] CMD_DEV_INFO_U = new byte[]{0x01, 0x00, 0x02, 0x05, 0x1f, 0x03};

    private static final byte[] CMD_START_SCREEN_U = new byte[]{0x01, 0x00, 0x02, (byte) 0x06, 0x23, 0x01, 0x03};
    private static final byte[] CMD_SNOW_FLAKE = new byte[]{0x01, 0x00, 0x02, (byte) 0x06, 0x06, 0x06, 0x03};
    private static final byte[] CMD_PICTURE = new byte[]{0x01, 0x00, 0x02, (byte) 0x06, 0x06, 0x07, 0x03};
    private static final byte[] CMD_LASER = new byte[]{0x01, 0x00, 0x02, (byte) 0x06, 0x06, 0x08, 0x03};

    private static final byte[] CMD_BRIGHT_MIN = new byte[]{0x01, 0x00, 0x02, 0x06, 0x08, 0x0a, 0x03};
    private static final byte[] CMD_BRIGHT_MAX = new byte[]{0x01, 0x00, 0x02, 0x06, 0x08, (byte) 0xff, 0x03};

    private static final byte[] CMD_SPEED_MIN = new byte[]{0x01, 0x00, 0x02, 0x06, 0x07, 0x00, 0x03};
    private static final byte[] CMD_SPEED_MAX = new byte[]{0x01, 0x00, 0x02, 0x06, 0x07, (byte) 0xff, 0x03};

    /**
     * Returns a new array holding a followed by b. Arrays.copyOf first pads a with zeros up to the
     * total length, then arraycopy fills that tail; for example {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = Arrays.copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    private void sendTextToDisplay(String text) {

        // Warns and returns until onCharacteristicRead has stored the target characteristic.
        if (ledCharacteristic == null) {
            Log.w("BLE", "cannot send text message, characteristic is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendCommandToDevice(CMD_SCROLL_UP);

        }
    }

    /**
     * Neither ledCharacteristic nor bluetoothGatt is checked here, so callers must ensure both are
     * non-null. The value is written without response.
     */
    private void sendCommandToDevice(byte[] value) {
        // Below API 26 this silently sends nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The write type and value are stored on the characteristic object itself, which
            // writeCharacteristic then uses, so both must be set before the write call.
            ledCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            ledCharacteristic.setValue(value);
            bluetoothGatt.writeCharacteristic(ledCharacteristic);
            Log.i("BLE", "sent message to device, data: " + bytesToHex(value));
        }
    }

    /**
     * Two uppercase hex digits per byte with no separator, so {0x0A, (byte) 0xFF} gives "0AFF".
     * Negative bytes still print as two digits, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

}
