/*
 * Formats text for the light and sends it through the service singleton. display sends with a
 * prepared clear message ahead of the text, five times 250 ms apart. clear sends the prepared
 * clear message twice, and failures of the second attempt are ignored.
 */
package com.brilator.toplight.bt;

import android.bluetooth.BluetoothDevice;

import com.brilator.toplight.exceptions.TopLightException;

import java.util.Locale;

public class TopLightColor extends TopLight {

    private static final String CLEAR_MSG = "";
    private static final int MAX_CAPACITY = 30;

    @Override
    public byte[] getClearBytes() {
        return CLEAR_MSG.getBytes();
    }

    @Override
    public String getClearString() {
        return CLEAR_MSG;
    }

    /**
     * Uppercases with Locale.US, truncates to 29 characters, removes every '*', trims and appends
     * one '*', so the result is at most 30 characters. Truncation happens before removal. Example:
     * "hi *there" gives "HI THERE*". Null stays null.
     */
    private static String prepareData(String data) {

        if(data != null) {
            data = data.toUpperCase(Locale.US);

            if(data.length() > (MAX_CAPACITY - 1)) {
                data = data.substring(0, (MAX_CAPACITY - 1));
            }
            data = (data.replaceAll("\\*","").trim() + "*");

        }

        return data;
    }

    /**
     * The first send reports failures to the caller; the second, 150 ms later, is best effort.
     */
    @Override
    public void clear(boolean isForce, boolean isPowerCycle, boolean attemptReconnect) throws TopLightException {

        BluetoothDevice device = getDevice();

        BluetoothTopLightService.instance().sendToDevice(device, prepareData(CLEAR_MSG), attemptReconnect, null, true);

        // try to clear twice to ensure its cleared
        try {
            Thread.sleep(150);
            BluetoothTopLightService.instance().sendToDevice(device, prepareData(CLEAR_MSG), attemptReconnect, null, true);
        }catch(Exception e) {
            // drop exception
        }
    }

    /**
     * Does nothing when the adapter is absent. A null device from getDevice surfaces as "Cannot
     * find top light!".
     */
    @Override
    public void display(String msg, boolean attemptReconnect) throws TopLightException {

        if(BluetoothTopLightService.instance().isAvailable()) {
            BluetoothDevice device = getDevice();

            // send clear message before sending a display message
            BluetoothTopLightService.instance().sendToDevice(device, prepareData(msg), attemptReconnect, prepareData(CLEAR_MSG), true, 5, 250);


        }
    }
}
