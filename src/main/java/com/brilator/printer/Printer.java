/*
 * Receipt printer driven by a sequence of formatting and text calls that are collected in call
 * order and sent together by print. Only print, printTestPage and getStatus declare
 * PrinterException, so the building calls report no failures of their own. setPaperSize sets the
 * line width used for padding and rules.
 */
package com.brilator.printer;

import com.brilator.printer.exceptions.PrinterException;

public interface Printer {
    public void setFontSize(int fontSize);

    public void alignLeft();
    public void alignCenter();
    public void alignRight();

    public void boldOn();
    public void boldOff();

    public void underlineOn();
    public void underlineOff();

    public void strikeThroughOn();
    public void strikeThroughOff();

    public void invertOn();
    public void invertOff();

    public void addText(String text);
    public void addTextLine(String text);
    public void addHorizontalLine();
    public void addHorizontalTab();
    public void addLineFeed();

    public void normalBaseFont();
    public void smallBaseFont();
    public void smallestBaseFont();

    public void print() throws PrinterException;
    public void printTestPage() throws PrinterException;
    public PrinterStatus getStatus() throws PrinterException;

    public void cutPaper();

    public void setPaperSize(int paperSize);
}
