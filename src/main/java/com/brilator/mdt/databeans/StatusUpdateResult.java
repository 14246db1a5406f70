package com.brilator.mdt.databeans;

/**
 * Reply of the status update services: status "SUCCESS" or an error, with a message.
 */
public class StatusUpdateResult {

	private String	status;

	private String	message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

}
