package com.brilator.mdt.exceptions;

/**
 * Checked exception thrown when the server answers with an error; the message tells which.
 */
public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerErrorException(String msg) {
		super(msg);
	}

}
