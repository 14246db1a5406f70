package com.brilator.mdt.databeans;

/**
 * A prepared text message the driver can send to a customer. A null status means the message fits
 * every order status.
 */
public class TextMessageBean {

	private long	id;

	private String	label;

	private String	contents;

	private int		minToWait;

	private String	status;

	public long getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getContents() {
		return contents;
	}

	public int getMinToWait() {
		return minToWait;
	}

	public String getStatus() {
		return status;
	}

}
