/*
 * Turns local GPS broadcasts into calls on a GPSStatusReceiver. A STATUS broadcast carries a
 * GPSConstants code. Enabled and disabled codes go to updateGPSStatus, and the availability codes
 * go to updateGPSAvailablity. A LOCATION broadcast passes its string extra to updateGPSLocation.
 */
package com.brilator.mdt.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSBroadcastReceiver extends BroadcastReceiver {

	private GPSStatusReceiver receiver = null;

	public GPSBroadcastReceiver(GPSStatusReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (null != intent) {
			if (GPSConstants.BROADCAST_ACTION_STATUS.equals(intent.getAction())) {
				// A missing extra yields -1, which matches no constant, so the broadcast is
				// ignored.
				int status = intent.getIntExtra(GPSConstants.GPS_EXTRA_STATUS, -1);

				if (GPSConstants.GPS_ENABLED == status) {
					receiver.updateGPSStatus(true);
				} else if (GPSConstants.GPS_DISABLED == status) {
					receiver.updateGPSStatus(false);
				} else if (GPSConstants.GPS_STATUS_AVAILABLE == status) {
					receiver.updateGPSAvailablity(true);
				} else if (GPSConstants.GPS_STATUS_UNAVAILABLE == status
						|| GPSConstants.GPS_STATUS_TEMP_UNAVAILABLE == status) {
					receiver.updateGPSAvailablity(false);
				}

			} else if (GPSConstants.BROADCAST_ACTION_LOCATION.equals(intent.getAction())) {
				receiver.updateGPSLocation(intent.getStringExtra(GPSConstants.GPS_EXTRA_LOC));
			}
		}

	}

}
