/*
 * Builds a receipt as a flat list of bytes and sends it over Bluetooth. Text and command calls
 * hand byte chunks to add, which appends each one followed by a byte 12. print copies the buffer
 * into an array, adds the trailing bytes, finds the device through BluetoothPrinterService and
 * writes to it. The line width max_chars and the skipLineFeed flag are static, so the last
 * constructor or setPaperSize call sets them for every instance.
 */
package com.brilator.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.brilator.bt.BluetoothPrinterService;
import com.brilator.printer.Printer;
import com.brilator.printer.PrinterStatus;
import com.brilator.printer.exceptions.PrinterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZJMiniPrinter implements Printer {

    private static final int MAX_CHARS_DEFAULT = 48;
    private static final int MAX_CHARS_48MM = 32;
    private static final int MAX_CHARS_58MM = 32;
    private static final int MAX_CHARS_80MM = 48;

    private static final List<String> VALID_DEVICE_NAMES = Arrays.asList("", "", "", "","","");

    /**
     * Characters per printed line, used to pad addLine and to size addHorizontalLine.
     */
    public static int max_chars = MAX_CHARS_DEFAULT;

    private static boolean skipLineFeed = false;

    /**
     * Bytes in sending order; only printTestPage clears it, so print sends everything added since
     * then.
     */
    private final ArrayList<Byte> data = new ArrayList<>();

    /**
     * A paperSize of zero or below skips setPaperSize and keeps whatever max_chars was last set.
     */
    public ZJMiniPrinter(Context context,  Handler mHandler, int paperSize, boolean skip) {

        skipLineFeed = skip;

        resetPrinter();
        if (paperSize > 0) {
            setPaperSize(paperSize);
        }
    }

    /**
     * Returns null when no service is given or the service finds no device; print reports a null
     * device as "Cannot find printer!".
     */
    private BluetoothDevice  getDevice(BluetoothPrinterService service) {
        BluetoothDevice device = null;
        if (service != null) {
            device = service.getDevByName(VALID_DEVICE_NAMES);
        }
        return device;
    }

    @Override
    public void print() throws PrinterException {

        if (data != null && data.size() > 0) {
            try {
                // Three extra slots hold the trailing bytes. For a 10-byte buffer dt has length
                // 13: bytes 10 and 11 are set and byte 12 stays zero.
                byte[] dt = new byte[data.size() + 3];
                for(int i=0; i < data.size(); i++) {
                    dt[i] = data.get(i);
                }

                // trailing line feed and carriage return, the last byte stays 0
                dt[dt.length - 3] = '\n';
                dt[dt.length - 2] = '\r';

                // Checks run in order: availability, then enabled, then device found. The
                // surrounding catch rewraps the first failure, so the caller sees, for example,
                // "Print failed! Bluetooth is disabled!".
                BluetoothPrinterService printer = new BluetoothPrinterService();
                if (printer.isAvailable()) {
                    if (printer.isEnabled()) {
                        BluetoothDevice device = getDevice(printer);
                        if (device != null) {
                            printer.write(device,dt);
                        } else {
                            throw new PrinterException("Cannot find printer!");
                        }
                    } else {
                        throw new PrinterException("Bluetooth is disabled!");
                    }
                } else {
                    throw new PrinterException("Bluetooth is not available!");
                }
            } catch (Exception e) {
                throw new PrinterException("Print failed! " + e.getMessage(), e);
            }
        } else {
            throw new PrinterException("Print failed, nothing to print!");
        }
    }

    @Override
    public PrinterStatus getStatus() throws PrinterException {

        // TODO - check printer status
        return PrinterStatus.ERROR;
    }

    @Override
    public void addText(String text) {

        // Null and empty strings add nothing, not even the separator byte; getBytes() encodes with
        // the platform default charset.
        if (text != null && !"".equals(text)) {
            add(text.getBytes());
        }
    }

    /**
     * Pads the gap so that left and right fill max_chars. With 32, "Fare" and "10.99" get 32 - 9 =
     * 23 spaces. A null side counts as empty. When both texts together reach the width, addSpaces
     * returns an empty string and the line runs longer.
     */
    public void addLine(String left, String right) {

        int charCount = 0;

        if (left != null) {
            charCount += left.length();
        } else {
            left = "";
        }

        if (right != null) {
            charCount += right.length();
        } else {
            right = "";
        }

        String txt = left + addSpaces(max_chars - charCount) + right;
        addTextLine(txt);
    }

    private String addSpaces(int count) {
        StringBuilder spaces = new StringBuilder();
        for (int i=0; i<count; i++) {
            spaces.append(" ");
        }
        return spaces.toString();
    }

    /**
     * Null or empty chunks are dropped; otherwise the chunk is boxed into an array one slot longer
     * than the input.
     */
    private void add(byte[] b) {

        if (b != null && (b.length > 0)) {
            Byte[] result = new Byte[b.length +1];
            arrayCopy(b, result);
            // each chunk ends with a form feed byte
            result[result.length -1] = (byte) 12;
            data.addAll(Arrays.asList(result));
        }
    }

    private void resetPrinter() {

        byte[] resetCommand = new byte[] {};
        add(resetCommand);
    }

    @Override
    public void addTextLine(String text) {

        addText(text);
        addLineFeed();
    }

    @Override
    public void addLineFeed() {

        if (skipLineFeed == false) {
            byte[] lineFeedCommand = new byte[] {};
            add(lineFeedCommand);
        }
    }

    @Override
    public void alignCenter() {

        byte[] alignCenterCommand = new byte[] {};
        add(alignCenterCommand);
    }

    @Override
    public void alignLeft() {

        byte[] alignLeftCommand = new byte[] {};
        add(alignLeftCommand);
    }

    @Override
    public void alignRight() {

        byte[] alignRightCommand  = new byte[] {};
        add(alignRightCommand);
    }

    @Override
    public void boldOn() {

        byte[] boldOnCommand = new byte[] {};
        add(boldOnCommand);
    }

    @Override
    public void boldOff() {

        byte[] boldOffCommand = new byte[] {};
        add(boldOffCommand);
    }

    @Override
    public void underlineOn() {

        byte[] underlineOnCommand = new byte[] {};
        add(underlineOnCommand);
    }

    @Override
    public void underlineOff() {

        byte[] underlineOffCommand = new byte[] {};
        add(underlineOffCommand);
    }

    @Override
    public void strikeThroughOn() {

        addText("");
    }

    @Override
    public void strikeThroughOff() {

        addText("");
    }

    @Override
    public void invertOn() {

        addText("");
    }

    @Override
    public void invertOff() {

        addText("");
    }

    /**
     * Writes max_chars dashes as a line of their own, for example 32 dashes for paper size 58.
     */
    @Override
    public void addHorizontalLine() {

        StringBuilder dashLine = new StringBuilder();
        for (int i=0; i< max_chars; i++) {
            dashLine.append("-");
        }
        addTextLine(dashLine.toString());
    }

    @Override
    public void addHorizontalTab() {

        byte[] tabCommand = new byte[] {};
        add(tabCommand);
    }

    @Override
    public void normalBaseFont() {

        addText("");
    }

    @Override
    public void smallBaseFont() {

        addText("");
    }

    @Override
    public void smallestBaseFont() {

        addText("");
    }

    /**
     * Sizes outside 0 to 7 are ignored. setFontSize(2) appends 0x1d 0x21 0x02 and then the
     * separator byte.
     */
    @Override
    public void setFontSize(int fontSize) {

        if (fontSize >=0 && fontSize <=7) {
            byte[] sizeCommand = new byte[] {0x1d,0x21,(byte) fontSize};
            add(sizeCommand);
        }
    }


    @Override
    public void cutPaper() {

        addText("");
    }

    /**
     * Paper sizes 48 and 58 give 32 characters per line; 80 and any other value give 48.
     */
    @Override
    public void setPaperSize(int paperSize) {

        switch (paperSize) {

            case 48:
                max_chars = MAX_CHARS_48MM;
                break;
            case 58:
                max_chars = MAX_CHARS_58MM;
                break;
            case 80:
                max_chars = MAX_CHARS_80MM;
                break;
            default:
                max_chars = MAX_CHARS_DEFAULT;
                break;
        }
    }

    /**
     * Copies only when the source fits, otherwise result is left unchanged. add always makes
     * result one slot longer, so the last slot is left for the separator.
     */
    private void arrayCopy(byte[] b, Byte[] result) {
        if ((b != null) && (result != null) && (b.length <= result.length)) {
            for (int i=0; i< b.length; i++) {
                result[i] = b[i];
            }
        }
    }

    /**
     * Discards the buffer, builds a sample receipt in which each label and its amount are separate
     * chunks, and then sends it through print, so print's failures reach the caller.
     */
    @Override
    public void printTestPage() throws PrinterException {

        data.clear();
        resetPrinter();

        boldOn();
        alignCenter();
        addTextLine("Taxi Dispatch Company");
        addTextLine("123 Dispatch Road");
        addTextLine("City, State 12345");
        addLineFeed();
        boldOff();

        alignLeft();
        addText("Date: MM/DD/YYYY");
        alignRight();
        addTextLine("Time:HH:MM PM");

        alignCenter();
        addHorizontalLine();

        alignLeft();
        addText("Fare");
        alignRight();
        addTextLine("10.99");

        alignLeft();
        addText("Fuel Surcharge");
        alignRight();
        addTextLine("1.00");

        alignLeft();
        addText("");
        alignRight();
        addTextLine("1.50");

        alignLeft();
        addText("Sub Total");
        alignRight();
        addTextLine("13.49");

        alignCenter();
        addHorizontalLine();

        alignLeft();
        addText("");
        alignRight();
        addTextLine("3.00");

        alignLeft();
        addText("Total");
        alignRight();
        boldOn();
        // setFontSize(2) and setFontSize(0) bracket the total, so only that amount is sent at size
        // 2.
        setFontSize(2);
        addTextLine("16.49");
        setFontSize(0);
        boldOff();

        alignCenter();
        addHorizontalLine();

        alignLeft();
        addTextLine("");
        addLineFeed();
        alignCenter();
        addTextLine("Order Online");
        addTextLine("http://www.domain.com");
        addTextLine("");
        addTextLine("");

        byte[] toPrint = new byte[data.size()];
        for (int i=0; i < data.size(); i++) {
            toPrint[i] = data.get(i);
        }

        print();
    }
}
