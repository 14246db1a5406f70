package com.brilator.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brilator.toplight.bt.BluetoothTopLightService;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Classic Bluetooth (SPP) link to a receipt printer. Adapter checks and the paired-device search
 * are the top light service's; each write opens an RFCOMM socket the same way, sends the bytes
 * and closes it.
 */
public class BluetoothPrinterService {

    private static final String TAG = "BluetoothPrinter";
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public boolean isAvailable() {
        return BluetoothTopLightService.instance().isAvailable();
    }

    public boolean isEnabled() {
        return BluetoothTopLightService.instance().isEnabled();
    }

    /**
     * First paired device whose name contains one of the names, tried in list order, ignoring
     * case; null when none is paired.
     */
    public BluetoothDevice getDevByName(List<String> names) {
        for (String name : names) {
            BluetoothDevice device = BluetoothTopLightService.instance().getDevByName(name);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * Tries a secure socket first and falls back to an insecure one.
     */
    public void write(BluetoothDevice device, byte[] data) throws IOException {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            socket.connect();
        } catch (Exception e) {
            Log.w(TAG, "failed to create secure connection with printer, error [" + e.getMessage() + "]");
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = device.createInsecureRfcommSocketToServiceRecord(PRINTER_UUID);
            socket.connect();
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } finally {
            socket.close();
        }
    }
}
