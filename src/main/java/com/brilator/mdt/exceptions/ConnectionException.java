package com.brilator.mdt.exceptions;

/**
 * Checked exception thrown when the server cannot be reached.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException() {
	}

}
