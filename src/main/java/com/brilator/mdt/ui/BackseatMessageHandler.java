/*
 * Declares one callback that receives a message as a plain string.
 */
package com.brilator.mdt.ui;

public interface BackseatMessageHandler {
	public void handleMessage(String message);
}
