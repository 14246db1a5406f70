/*
 * Printer states reported by getStatus, from online to error conditions.
 */
package com.brilator.printer;

public enum PrinterStatus {

    ONLINE,
    OFFLINE,
    OUT_OF_PAPER,
    COVER_OPEN,
    ERROR
}
