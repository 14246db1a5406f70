/*
 * Holds the latest position, speed, zone and channel strings, which the loc package fills through
 * package-private setters. getLatitude treats a fix older than 90 seconds as stale. When stale, it
 * clears both coordinates and, at a throttled rate, shows and speaks a warning and sends a GPSLOST
 * message. Only setLatitude refreshes the timestamp, so latitude should be set with every fix.
 */
package com.brilator.mdt.loc;

import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;

public class PositionData {
	String longitude = null;
	String latitude = null;
	String speed = null;

	ZoneDataBean zone = null;
	ZoneDataBean lastPostZone = new ZoneDataBean();

	String channel = null;

	/**
	 * -1 means no fix yet, so every coordinate read counts as stale until the first setLatitude.
	 */
	private long lastUpdated = -1;

	private long lastGPSReminderTime = -1;

	PositionData() {

	}

	public String getSpeed() {
		return speed;
	}

	void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getLatitude() {
		if (System.currentTimeMillis() > lastUpdated + 90000) {
			if (System.currentTimeMillis() > lastGPSReminderTime + 90000) {
				if (lastGPSReminderTime != -1) {
					AppManager.showAndSpeakErrorMessage(R.string.gps_signal_lost);
					lastGPSReminderTime = System.currentTimeMillis();
					MsgManager.sendMessage("GPSLOST", true);
				} else {
					// The first stale read only arms the reminder. If it is armed at time t, the
					// first warning comes after t+180000 ms, then every 90 seconds.
					lastGPSReminderTime = System.currentTimeMillis() + 90000;
				}
			}
			latitude = null;
			longitude = null;
		}
		return formatCoord(latitude);
	}

	void setLatitude(String latitude) {
		this.latitude = latitude;
		lastUpdated = System.currentTimeMillis();
	}

	public String getLongitude() {
		// This checks the same timestamp but neither clears nor warns.
		if (System.currentTimeMillis() > lastUpdated + 90000) {
			return null;
		}
		return formatCoord(longitude);
	}

	void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public ZoneDataBean getZone() {
		return zone;
	}

	public void setZone(ZoneDataBean zone) {
		this.zone = zone;
	}

	public ZoneDataBean getLastPostZone() {
		return lastPostZone;
	}

	public void setLastPostZone(ZoneDataBean lastPostZone) {
		this.lastPostZone = lastPostZone;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	// Truncates the coordinate to at most six decimal places
	private String formatCoord(String target) {
		String ret = null;
		if(target != null) {
			if(target.contains("."))	{
				int idx = target.indexOf(".");
				int len = target.length()-1;
				int offset = len - idx;
				if(offset > 6) {
					// For "12.34567891", idx is 2, len is 10 and offset is 8, so this yields
					// "12.345678".
					ret = target.substring(0, idx + 6 +1);
				} else {
					ret = target;
				}
			} else {
				ret = target;
			}
		}
		return ret;
	}

}
