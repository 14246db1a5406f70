/*
 * Keeps the back-seat receipt choices in static fields shared by the whole process: an email, a
 * zip, a timestamp, and whether to email or print the receipt. Every caller reads and writes the
 * same values, with no instance involved.
 */
package com.brilator.mdt.app;

public class BackSeatData {

    private static String email;
    private static String zip;
    private static long timestamp;
    private static boolean emailReceipt = false;
    private static boolean printReceipt = true;

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        BackSeatData.email = email;
    }

    public static String getZip() {
        return zip;
    }

    public static void setZip(String zip) {
        BackSeatData.zip = zip;
    }

    public static long getTimestamp() {
        return timestamp;
    }

    public static void setTimestamp(long timestamp) {
        BackSeatData.timestamp = timestamp;
    }

    public static boolean isEmailReceipt() {
        return emailReceipt;
    }

    public static void setEmailReceipt(boolean emailReceipt) {
        BackSeatData.emailReceipt = emailReceipt;
    }

    public static boolean isPrintReceipt() {
        return printReceipt;
    }

    public static void setPrintReceipt(boolean printReceipt) {
        BackSeatData.printReceipt = printReceipt;
    }

    /**
     * Clears email, zip and timestamp but leaves both receipt flags as they were.
     */
    public static void reset() {
        email = null;
        zip = null;
        // After reset the timestamp reads -1, not the 0 that a never-set field holds.
        timestamp = -1;
    }
}
