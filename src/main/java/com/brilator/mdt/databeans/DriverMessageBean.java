package com.brilator.mdt.databeans;

import java.util.List;

/**
 * The prepared driver messages kept in the local database, with the time (ms) they were last
 * updated.
 */
public class DriverMessageBean {

	private List<String>	driverMsgList;

	private long	lastUpdated;

	public List<String> getDriverMsgList() {
		return driverMsgList;
	}

	public void setDriverMsgList(final List<String> driverMsgList) {
		this.driverMsgList = driverMsgList;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(final long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

}
