package com.brilator.mdt.databeans;

/**
 * Server reply carrying a status code, a count given as text and a message.
 */
public class GenericResponseDTO {

	private String	statusCode;

	private String	count;

	private String	message;

	public String getStatusCode() {
		return statusCode;
	}

	public String getCount() {
		return count;
	}

	public String getMessage() {
		return message;
	}

}
