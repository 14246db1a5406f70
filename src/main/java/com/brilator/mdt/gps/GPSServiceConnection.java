/*
 * Reports the GPS enabled state to a GPSStatusReceiver around binding to GPSService. On connect it
 * unwraps the GPSBinder and asks the service directly; on disconnect it reports GPS as off.
 */
package com.brilator.mdt.gps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class GPSServiceConnection implements ServiceConnection {

	private GPSStatusReceiver receiver = null;

	public GPSServiceConnection(GPSStatusReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds because GPSService.onBind returns its own GPSBinder within the same
		// process.
		GPSBinder binder = (GPSBinder) service;
		GPSService gpsService = binder.getService();
		receiver.updateGPSStatus(gpsService.isGPSEnabled());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		receiver.updateGPSStatus(false);
	}

}
