package com.brilator.mdt.comm;

/**
 * Allows for async callbacks as connections are made
 */
public interface MQConnectionHandler {
	
	/**
	 * Connected handler. At this point a MQConnection is available to be used.
	 */
	public void handleConnected();

}
