package com.brilator.mdt.ui.helper;

import java.util.Date;

/**
 * One row of a message list: when it came and its text.
 */
public class ListMessageBean {
	private Date time;
	private String text;

	public ListMessageBean(Date time, String text) {
		this.time = time;
		this.text = text;
	}

	public Date getTime() {
		return time;
	}

	public String getText() {
		return text;
	}
}
