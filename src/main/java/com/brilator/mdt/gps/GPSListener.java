/*
 * Receives GPS callbacks from the LocationManager that GPSService registers it with. Each fix is
 * rounded to six decimals and passed, with the service, to the app's PositionProvider. Provider
 * enable and disable events and status changes are turned into GPSConstants codes and sent as
 * local STATUS broadcasts. They are also passed to the PositionProvider when one exists. Status
 * changes also update the shared StatusData and are dropped when they repeat the last status seen.
 */
package com.brilator.mdt.gps;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.StatusData;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.util.ToastUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GPSListener implements LocationListener {

	private static final String TAG = GPSListener.class.getSimpleName();

	private GPSService service = null;

	/**
	 * Locale.US forces a dot as decimal separator, so Double.valueOf can parse the output. The
	 * pattern keeps at most six fractional digits and drops trailing zeros.
	 */
	private static final DecimalFormat coordFormat = new DecimalFormat("#.######",
			DecimalFormatSymbols.getInstance(Locale.US));

	/**
	 * Starts at -1, which is none of the LocationProvider status values, so the first status
	 * report always gets past the duplicate check.
	 */
	private int previousStatus = -1;

	public GPSListener(GPSService service) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (null != loc) {
			// Rounds by formatting and reparsing, for example 40.71234567 becomes "40.712346" and
			// is stored back as 40.712346.
			loc.setLatitude(Double.valueOf(coordFormat.format(loc.getLatitude())));
			loc.setLongitude(Double.valueOf(coordFormat.format(loc.getLongitude())));
		}

		// The fix is passed on even when null; only the rounding is skipped.
		PositionProvider provider = AppManager.getPosProvider();
		if (provider != null) {
			provider.handleGPSLocation(loc, service);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			Log.d(TAG, service.getResources().getString(R.string.gps_disabled));

			Intent intent = new Intent(GPSConstants.BROADCAST_ACTION_STATUS);
			intent.putExtra(GPSConstants.GPS_EXTRA_STATUS, GPSConstants.GPS_DISABLED);
			LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

			// Besides the broadcast, the user sees a toast and the PositionProvider is told
			// directly.
			ToastUtils.show(service, service.getResources().getString(R.string.gps_disabled));

			if (AppManager.getPosProvider() != null) {
				AppManager.getPosProvider().handleGPSStatusChange(GPSConstants.GPS_DISABLED);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			Log.d(TAG, service.getResources().getString(R.string.gps_enabled));

			Intent intent = new Intent(GPSConstants.BROADCAST_ACTION_STATUS);
			intent.putExtra(GPSConstants.GPS_EXTRA_STATUS, GPSConstants.GPS_ENABLED);
			LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

			ToastUtils.show(service, service.getResources().getString(R.string.gps_enabled));

			if (AppManager.getPosProvider() != null) {
				AppManager.getPosProvider().handleGPSStatusChange(GPSConstants.GPS_ENABLED);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {

			// A repeated status returns early, so StatusData, listeners and the provider see each
			// change only once.
			if (previousStatus == status) {
				return;
			}

			StatusData data = AppManager.getStatusData();
			// StatusData gets the raw LocationProvider value, not the GPSConstants code that is
			// broadcast.
			data.setGpsStatus(status);
			previousStatus = status;

			Intent intent = new Intent(GPSConstants.BROADCAST_ACTION_STATUS);
			// Maps AVAILABLE to GPS_STATUS_AVAILABLE (1), OUT_OF_SERVICE to GPS_STATUS_UNAVAILABLE
			// (3) and TEMPORARILY_UNAVAILABLE to GPS_STATUS_TEMP_UNAVAILABLE (2). Any other value
			// is recorded, but nothing is broadcast.
			if (status == LocationProvider.AVAILABLE) {
				intent.putExtra(GPSConstants.GPS_EXTRA_STATUS, GPSConstants.GPS_STATUS_AVAILABLE);
				LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
				if (AppManager.getPosProvider() != null) {
					AppManager.getPosProvider().handleGPSStatusChange(GPSConstants.GPS_STATUS_AVAILABLE);

				}

			} else if (status == LocationProvider.OUT_OF_SERVICE) {
				intent.putExtra(GPSConstants.GPS_EXTRA_STATUS, GPSConstants.GPS_STATUS_UNAVAILABLE);
				LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
				if (AppManager.getPosProvider() != null) {
					AppManager.getPosProvider().handleGPSStatusChange(GPSConstants.GPS_STATUS_UNAVAILABLE);
				}

			} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				intent.putExtra(GPSConstants.GPS_EXTRA_STATUS, GPSConstants.GPS_STATUS_TEMP_UNAVAILABLE);
				LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
				if (AppManager.getPosProvider() != null) {
					AppManager.getPosProvider().handleGPSStatusChange(GPSConstants.GPS_STATUS_TEMP_UNAVAILABLE);
				}
			}
		}
	}

}
