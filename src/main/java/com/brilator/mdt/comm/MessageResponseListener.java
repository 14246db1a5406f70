/*
 * Callback told whether an outbound message was sent, with its payload.
 */
package com.brilator.mdt.comm;

public interface MessageResponseListener {
	
	void handleMessageResult(boolean success, String responseTxt);
	
}
