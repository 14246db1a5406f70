/*
 * Base for light types: subclasses supply display, clear and the clear payloads, while the base
 * finds the paired light through the service singleton and provides a default color command.
 */
package com.brilator.toplight.bt;

import android.bluetooth.BluetoothDevice;

import com.brilator.toplight.exceptions.TopLightException;

public abstract class TopLight {

    protected static final String DEFAULT_DISPLAY = "";
    protected static final String CMD_COLOR_WHITE = "#%255,255,255\n";

    public abstract void display(String msg, boolean attemptReconnect) throws TopLightException;

    public abstract void clear(boolean isForce, boolean isPowerCycle, boolean attemptReconnect) throws TopLightException;

    public abstract String getClearString();

    public abstract byte[] getClearBytes();

    /**
     * Tries four name fragments in order and returns the first paired device that matches, or
     * null. Matching is a case-insensitive substring test, so "LED" matches any paired name
     * containing "led".
     */
    protected BluetoothDevice getDevice() {
        BluetoothDevice device = BluetoothTopLightService.instance().getDevByName("LED");
        if(device == null) {
            device = BluetoothTopLightService.instance().getDevByName("Top_Light");
            if(device == null) {
                device = BluetoothTopLightService.instance().getDevByName("BTSAMPLE");
                if(device == null) {
                    device = BluetoothTopLightService.instance().getDevByName("HC-06");
                }
            }
        }
        return device;
    }

    /**
     * Checks pairing only, not whether the light is reachable.
     */
    public boolean isPaired() {
        return getDevice() != null;
    }

    public String getColorMessageString() {
        return CMD_COLOR_WHITE;
    }

}
