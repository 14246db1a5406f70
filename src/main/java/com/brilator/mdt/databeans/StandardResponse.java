package com.brilator.mdt.databeans;

/**
 * Common server reply: a status code such as "SUCCESS", a message and any data, which Gson reads
 * as a String, number, list or map depending on the JSON.
 */
public class StandardResponse {

	private String	statusCode;

	private String	message;

	private Object	data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

}
