/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of its own.
 */
package com.brilator.toplight.exceptions;

public class TopLightException extends Exception {

	private static final long serialVersionUID = -6295529320556556385L;

	public TopLightException() {
	}

	public TopLightException(Throwable throwable) {
		super(throwable);
	}

	public TopLightException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public TopLightException(String msg) {
		super(msg);
	}

}
