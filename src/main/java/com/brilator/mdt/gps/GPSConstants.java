/*
 * Holds the values shared by the GPS classes: the update rate for location requests, the status
 * codes carried in the STATUS extra, and the broadcast actions and extra keys that link the sender
 * to GPSBroadcastReceiver.
 */
package com.brilator.mdt.gps;

public interface GPSConstants {

	long GPS_UPDATE_TIME_INTERVAL = 2000; // in millis

	/**
	 * Zero distance means updates are paced by the 2000 ms interval alone.
	 */
	float GPS_UPDATE_DIST_INTERVAL = 0.0f; // meters

	/**
	 * These are the app's own status codes and differ from LocationProvider's values; GPSListener
	 * maps one to the other.
	 */
	int GPS_ENABLED = 4;

	int GPS_DISABLED = 5;

	int GPS_STATUS_AVAILABLE = 1;

	int GPS_STATUS_TEMP_UNAVAILABLE = 2;

	int GPS_STATUS_UNAVAILABLE = 3;

	String BROADCAST_ACTION_STATUS = "com.brilator.mdt.gps.GPSService.STATUS";

	String BROADCAST_ACTION_LOCATION = "com.brilator.mdt.gps.GPSService.LOCATION";

	String GPS_EXTRA_STATUS = "STATUS";

	String GPS_EXTRA_LOC = "LOCATION";
}
