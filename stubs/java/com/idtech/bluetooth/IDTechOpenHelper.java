/*
 * Stand-in for com.idtech.bluetooth.IDTechOpenHelper of the IDTech Bluetooth card reader SDK,
 * which no package registry serves; this machine has no reader. Written from its caller
 * (BTSwipeFragment). It acts as a reader that answers: connect() reports connecting and then
 * connected, setMSRReading('1' or '0') enables or disables reading, and a swipe is card data that
 * a caller hands to swipe(), which the connected helper passes on while reading is enabled. All
 * callbacks run on the main thread.
 */
package com.idtech.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IDTechOpenHelper {
    private static final int DISABLE_READING = 4;
    private static final int ENABLE_READING = 5;
    private static volatile IDTechOpenHelper connected = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile OnReceiveListener listener = null;
    private volatile boolean available = false;
    private volatile boolean reading = false;

    public IDTechOpenHelper(Context context) {
    }

    /**
     * Hands the card data of one swipe to the connected reader.
     * @return false when no connected reader has reading enabled
     */
    public static boolean swipe(byte[] cardData) {
        final IDTechOpenHelper helper = connected;
        if (helper == null || !helper.reading) {
            return false;
        }
        final byte[] data = cardData.clone();
        helper.handler.post(new Runnable() {
            @Override
            public void run() {
                helper.listener.onReceivedData(0, data);
            }
        });
        return true;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnecting();
                available = true;
                connected = IDTechOpenHelper.this;
                listener.onConnected();
            }
        });
    }

    /** mode '1' (49) enables reading, any other value disables it. */
    public void setMSRReading(int mode) {
        final boolean enable = mode == '1';
        reading = enable;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceivedSuccess(enable ? ENABLE_READING : DISABLE_READING);
            }
        });
    }
}
