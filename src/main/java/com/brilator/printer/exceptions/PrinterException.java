package com.brilator.printer.exceptions;

/**
 * Checked exception for a printer that cannot be reached or fails to print; every constructor
 * delegates to Exception.
 */
public class PrinterException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrinterException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public PrinterException(String msg) {
		super(msg);
	}

}
