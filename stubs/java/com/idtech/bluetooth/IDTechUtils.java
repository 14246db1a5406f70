/*
 * Stand-in for com.idtech.bluetooth.IDTechUtils of the IDTech Bluetooth card reader SDK, which
 * no package registry serves. Written from its caller (BTSwipeFragment).
 */
package com.idtech.bluetooth;

public class IDTechUtils {
    /** Two upper-case hex digits per byte, e.g. {0x02, 0xAF} gives "02AF". */
    public static String byteToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
