/*
 * Binding callbacks for TaxiMeterService that only log connect and disconnect at warning level
 * under the "MeterService" tag. It keeps no reference to the service, so binding through it has no
 * effect beyond the log.
 */
package com.brilator.mdt.gps.meter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MeterServiceConnection implements ServiceConnection {

	private static final String TAG = "MeterService";

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		MeterServiceBinder binder = (MeterServiceBinder) service;
		Log.w(TAG, "connected to TaxiMeterService");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "disconnected from TaxiMeterService");
	}

}
