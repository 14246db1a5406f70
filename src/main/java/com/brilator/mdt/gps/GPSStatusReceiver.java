/*
 * Callbacks through which GPSBroadcastReceiver and GPSServiceConnection report GPS state and
 * location text.
 */
package com.brilator.mdt.gps;

public interface GPSStatusReceiver {

	void updateGPSStatus(boolean status);

	void updateGPSAvailablity(boolean status);

	void updateGPSLocation(String location);

}
