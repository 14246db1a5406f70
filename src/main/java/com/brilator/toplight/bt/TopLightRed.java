package com.brilator.toplight.bt;

import com.brilator.toplight.exceptions.TopLightException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The single-colour (red) top light. It takes byte frames: STX, the upper-cased text cut or padded
 * with spaces to the sign's 30 characters, ETX. The clear frame is a line of spaces, and the
 * service writes it before every display frame.
 */
public class TopLightRed extends TopLight {

    private static final int MAX_CAPACITY = 30;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    @Override
    public byte[] getClearBytes() {
        return frame(getClearString());
    }

    @Override
    public String getClearString() {
        return DEFAULT_DISPLAY;
    }

    private static byte[] frame(String msg) {
        String ascii = new String(msg.toUpperCase(Locale.US).getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        String text = String.format(Locale.US, "%-" + MAX_CAPACITY + "." + MAX_CAPACITY + "s", ascii);
        byte[] data = new byte[MAX_CAPACITY + 2];
        data[0] = STX;
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, data, 1, MAX_CAPACITY);
        data[data.length - 1] = ETX;
        return data;
    }

    @Override
    public void clear(boolean isForce, boolean isPowerCycle, boolean attemptReconnect) throws TopLightException {
        BluetoothTopLightService.instance().sendToDevice(getDevice(), getClearBytes(), true, false, attemptReconnect);
    }

    /**
     * Does nothing when there is no adapter. The frame is sent twice, like the colour light's
     * repeats.
     */
    @Override
    public void display(String msg, boolean attemptReconnect) throws TopLightException {
        if (BluetoothTopLightService.instance().isAvailable()) {
            BluetoothTopLightService.instance().sendToDevice(getDevice(), frame(msg), false, true, attemptReconnect);
        }
    }
}
