package com.brilator.mdt.util;

import java.io.Serializable;

/**
 * A broadcast message kept on the device: its time (epoch ms) and text.
 */
public class BroadcastMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private long timestamp;
	private String message;

	public BroadcastMessage(long timestamp, String message) {
		this.timestamp = timestamp;
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

}
