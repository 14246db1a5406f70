/*
 * An Android service that owns the GPS subscription. It builds its listener and binder once in the
 * constructor and fetches the LocationManager in onCreate. It requests GPS updates on each start
 * command and removes them in onDestroy. Bound clients get the binder and can ask isGPSEnabled or
 * call removeListener.
 */
package com.brilator.mdt.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

public class GPSService extends Service {

	private LocationManager locationManager = null;

	private GPSListener listener = null;

	private GPSBinder binder = null;

	public GPSService() {
		listener = new GPSListener(this);
		binder = new GPSBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here rather than in the constructor, because system services need the context
		// that is attached only by the time onCreate runs.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != locationManager) {
			try {
				// Each start command registers the same listener object again, so repeated starts
				// replace the earlier request rather than adding one. Without location permission
				// a SecurityException is logged, and the service keeps running with no updates.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSConstants.GPS_UPDATE_TIME_INTERVAL,
						GPSConstants.GPS_UPDATE_DIST_INTERVAL, listener);
			} catch (SecurityException e) {
				Log.e("GPSService", "security exception occurred when trying to subscribe for location updates", e);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != locationManager) {
			locationManager.removeUpdates(listener);
		}
	}

	public void removeListener() {
		// Assumes onCreate has already set locationManager.
		locationManager.removeUpdates(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public boolean isGPSEnabled() {

		boolean enabled = false;
		if (null != locationManager) {
			// Reports false when no LocationManager could be obtained.
			enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return enabled;
	}

}
