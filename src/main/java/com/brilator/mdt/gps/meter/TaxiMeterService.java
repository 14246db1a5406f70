package com.brilator.mdt.gps.meter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.mdt.Constants;
import com.brilator.mdt.db.TaxiMeterDBHelper;
import com.brilator.mdt.gps.meter.beans.MeterConfig;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

/**
 * Turns GPS fixes into meter distance and wait time. Meter flags, data and context are static, so
 * the static helpers only broadcast while an instance exists: context is set in onCreate and
 * cleared in onDestroy.
 */
public class TaxiMeterService extends Service implements LocationListener {
	
	private static final String TAG = "TaxiMeterService";

	public static final String METER_UPDATE_BROADCAST_ACTION = "com.brilator.mdt.gps.meter.TaxiMeterService.METER_UPDATE_ACTION";
	public static final String METER_BROADCAST_ACTION = "com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION";
	public static final String METER_STATUS_BROADCAST_ACTION = "com.brilator.mdt.gps.meter.TaxiMeterService.METER_STATUS_ACTION";
	
	public static final int EXTRA_METER_STOP = 1;
	public static final int EXTRA_METER_START = 2;
	public static final int EXTRA_METER_PAUSE = 3;
	public static final int EXTRA_METER_RESUME = 4;	
	public static final int EXTRA_METER_SERVICE_READY = 5;
	public static final int EXTRA_METER_SERVICE_ACTIVE = 6;
	public static final int EXTRA_METER_SERVICE_STOPPED = 7;
	public static final int EXTRA_METER_SERVICE_GPS_WARN = 8;
	public static final int EXTRA_METER_SERVICE_GPS_MOCK = 9;
	
	public static final String METER_COMMAND_BROADCAST_KEY = "METER_COMMAND_KEY";
	public static final String EXTRA_SHOW_METER = "com.brilator.mdt.gps.meter.SHOW_METER";
	
	/**
	 * Distances are in meters from Location.distanceTo. A fix within 50 m of the last counted fix
	 * is not added and does not move lastLocation, so slow creep builds up until it passes 50 m.
	 * TIME_THRESHOLD is 2 minutes in milliseconds.
	 */
	private static final int MIN_DIST_THRESHOLD = 50;
	private static final int DIST_THRESHOLD = 333;
	private static final int TIME_THRESHOLD = 120000;
	private static final long GPS_UPDATE_DIST_INTERVAL = 1;
	private static final long GPS_UPDATE_TIME_INTERVAL = 2500;
	
	private MeterServiceBinder binder = new MeterServiceBinder(this);
	private static TaxiMeterDBHelper dbHelper;
	private LocationManager locationManager;
	private MeterServiceReceiver broadcastReceiver;
	private Thread timerTask = null;
	private static Context context;
	/**
	 * A single intent with no extras is reused for every update; receivers read the static data
	 * themselves.
	 */
	private static final Intent updateIntent = new Intent(METER_UPDATE_BROADCAST_ACTION);
	public static TaxiMeterData data;
	private Location lastLocation = null;
	private Location currentLocation = null;
	private static boolean meterRunning;
	private static boolean meterPaused;
	private static long lastLocationUpdateTime = -1;
	
	public static boolean isMeterRunning() {
		return meterRunning;
	}

	/**
	 * Setting the flag also pushes a data update and an ACTIVE or READY status, so callers need
	 * not broadcast separately.
	 */
	public static void setMeterRunning(boolean meterRunning) {
		TaxiMeterService.meterRunning = meterRunning;
		sendBroadcast();
		sendStatusBroadcast(isMeterRunning() ? EXTRA_METER_SERVICE_ACTIVE : EXTRA_METER_SERVICE_READY);
	}

	public static boolean isMeterPaused() {
		return meterPaused;
	}

	public static void setMeterPaused(boolean meterPaused) {
		TaxiMeterService.meterPaused = meterPaused;
		sendBroadcast();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind() called");
		sendStatusBroadcast(isMeterRunning() ? EXTRA_METER_SERVICE_ACTIVE : EXTRA_METER_SERVICE_READY);
		return binder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
	    return super.onUnbind(intent); // if we return true, every new client that will bind, will get a callback to onRebind
	}
	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Both flags are reset first, so a recreated service runs again only if an active meter is
		// found stored.
		meterPaused = false;
		meterRunning = false;		
		dbHelper = new TaxiMeterDBHelper(this);
		data = new TaxiMeterData(this, dbHelper);
		IntentFilter f = new IntentFilter();
		f.addAction(METER_BROADCAST_ACTION);
		broadcastReceiver = new MeterServiceReceiver();
		// Not exported, so only this app can deliver METER_BROADCAST_ACTION commands.
		ContextCompat.registerReceiver(this, broadcastReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Set after data and the receiver exist, so the broadcasts fired by setMeterRunning below
		// already go out.
		context = this;
		if (dbHelper.findActiveMeterData()) {
			setMeterRunning(true);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (locationManager != null) {
    		// While the meter runs, each cycle posts a no-fix wait-time check, sleeps 5 s,
    		// persists, then sleeps 5 s again, which is about one check and one save every 10 s.
    		// When idle it only sleeps.
    		timerTask = new Thread(new Runnable() {
    		   	public void run() {
    		   		// keep refreshing after unexpected errors, stop only when interrupted
    		   		while (true) {
	    		   		try {
	        		   		while(true) {
	        		   			if (isMeterRunning()) {
		        		   			if (UIManager.getInstance() != null &&
		        		   				UIManager.getInstance().getActivity() != null) {
		        	    				// Runs on the UI thread, the same main looper that
		        	    				// delivers onLocationChanged here, so verifyTime calls do
		        	    				// not overlap.
		        	    				UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
		        	    					@Override
		        							public void run() {
		        	    						// if gps location not received for 5 seconds, assume the car not moving
		        	    		   				if (System.currentTimeMillis() - lastLocationUpdateTime > 5000) {
		        	    		   					verifyTime(-1, true);
		        	    		   				}	        	    		   				
		        							}
		        	    				});
		        		   			}	    		   				
	        		   				Thread.sleep(5000);
	        		   				try {
	        		   					data.persist();
	        		   				} catch (Exception e) {
	        		   					Log.w(TAG, "error while trying to persist meter data, error message '"+e.getMessage()+"' -- exception ignored");
	        		   				}
	        		   			}
	        		   			Thread.sleep(5000);
	        		   		}
	    		   		}catch (InterruptedException ie) {
	    		   			// Interruption from onDestroy is the only exit; any other exception
	    		   			// falls to the outer loop, which starts again.
	    		   			Log.d(TAG, "TaxiMeter view refresher thread interrupted", ie);
	    		   			return;
	    		   		} catch (Exception e) {
	    		   			Log.w(TAG, "error while trying to refresh TaxiMeter view", e);
	    		   		}
    		   		}
    		   	}
    		});
    		timerTask.start();
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_TIME_INTERVAL, GPS_UPDATE_DIST_INTERVAL, this);
				// READY is sent only when the subscription succeeded.
				sendStatusBroadcast(EXTRA_METER_SERVICE_READY);
			} catch (SecurityException e) {
				// thrown when the location permission has not been granted
				Log.e(TAG, "security exception occurred when trying to subscribe for location updates", e);
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		sendStatusBroadcast(EXTRA_METER_SERVICE_STOPPED);
		context = null;
		if (timerTask != null) {
			timerTask.interrupt();
		}
		unregisterReceiver(broadcastReceiver);
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper.close();
		}
		NotificationManagerCompat.from(this).cancel(Constants.NOTIFICATION_ID_METER_SERVICE);
		super.onDestroy();
	}
	@Override
	public void onLocationChanged(Location location) {
		// verify that the location update didn't come from a mock location provider
		if (AppUtils.isMockGPSLocation(this, location)) {
			Log.w(TAG, "GPS location received from a Mock location provider, mileage will not be calculated");
			// broadcast error message to user every one minute on mock location mileage calculation		
			if (lastLocationUpdateTime <= 0) {
				lastLocationUpdateTime = System.currentTimeMillis();
				sendStatusBroadcast(EXTRA_METER_SERVICE_GPS_MOCK);
			} else if (System.currentTimeMillis() - lastLocationUpdateTime > 60000) {
				lastLocationUpdateTime = System.currentTimeMillis();
				sendStatusBroadcast(EXTRA_METER_SERVICE_GPS_MOCK);
			}
		} else {
			
			boolean broadcast = false;
			currentLocation = location;
			data.updateLocation(location);
			if (location.hasBearing()) {
				data.setBearing(location.getBearing());
			}
			// lastLocation is null when moving from pause to resume, or when the meter is starting
			if (isMeterPaused()) {
				if (lastLocation != null) {
					lastLocation = null;
				}
			} else if (isMeterRunning()) {
				if (lastLocation != null) {
	    	   		// This is taken before lastLocationUpdateTime is refreshed below, so it is the
	    	   		// gap since the last counted fix.
	    	   		long timeDiff = System.currentTimeMillis() - lastLocationUpdateTime;
					
					float currentDist = lastLocation.distanceTo(location);
					if (location.hasSpeed()) {
						data.setCurrentSpreed(location.getSpeed());
					}
					// since were using the distance threshold also for broadcasting
					// it is important to use a minimal threshold so the device
					// doesn't drain it's battery life due to extensive call for
					// updating the meter view
					if (currentDist > MIN_DIST_THRESHOLD) {
						broadcast = true;
						if (currentDist <= DIST_THRESHOLD &&
								(lastLocationUpdateTime <= 0 ||
								System.currentTimeMillis() - lastLocationUpdateTime <= TIME_THRESHOLD)){
							data.addDistance(currentDist);
						} else {
							data.addDistance(currentDist);
						}
		        	    // The base advances only on a counted move, so each step is measured from
		        	    // the last counted point, not the previous fix.
		        	    lastLocation = location;
		        	    lastLocationUpdateTime = System.currentTimeMillis();
					}
					double speed = -1;
					if (location.hasSpeed()) {
						// GPS speed is in meters per second; maxSpeed is in miles per hour
						speed = location.getSpeed() * 2.23694;
					} else if (lastLocationUpdateTime > 0) {
						// calculate speed in meters per seconds, then convert to miles per hour
						speed = (currentDist / (double) (timeDiff / (double)1000));
						speed = speed * 2.23694;
						Log.w(TAG, "speed : "+speed+", dist '"+currentDist+"', diff '"+timeDiff+"'");
					}
					verifyTime(speed, false);
				} else {
					lastLocation = location;
				}
			} else {
				lastLocation = null;
			}
			if (broadcast) {
				sendBroadcast();
			}
		}
		if (data != null) {
			data.syncMeterDataWithServer();
		}
	}
	
	/**
	 * Adds the whole seconds since the last wait-time stamp when the gap is between 2 and 30 s and
	 * the speed test passes. Example: a 9,800 ms gap adds 9 s. Needs data set by onCreate.
	 */
	public static void verifyTime(double speed, boolean sendBroadcast) {
		// if no location was received or if distance from last location is minimal for 
		// more then 2 seconds, increment the wait time
		if (isMeterRunning() && !isMeterPaused()) {
			if (data.getLastUpdateForTime() > 0) {
				long timeDiff = System.currentTimeMillis() - data.getLastUpdateForTime();
				// adding wait time only if time difference from last meter wait time adding
				// is more than 2 seconds but less than 30 seconds, this is to prevent
				// mistaken time addition when the device returns from a suspended state
				if (timeDiff > 2000 && timeDiff < 30000) {
					long locTimeDiff = System.currentTimeMillis() - lastLocationUpdateTime;
					// only if speed == -1 and distance from last location update is more than
					// 5 seconds then add to wait time, or if speed was explicitly given
					if ((speed == -1 && locTimeDiff > 5000) || speed < MeterConfig.instance().getMaxSpeed()) {
						Log.i(TAG, "adding wait time, speed '"+speed+"', time diff '"+timeDiff+"'");
						data.addWaitTime((timeDiff / 1000));
						if (sendBroadcast) {
							sendBroadcast();
						}
					}
				}
			}
			// The stamp moves even when nothing was added, so a gap over 30 s, such as after a
			// suspend, is dropped and counting restarts from now.
			data.setLastUpdateForTime(System.currentTimeMillis());
		} else if (data.getLastUpdateForTime() > 0) {
			// Clearing to 0 makes the first call after a start or resume only set the stamp.
			data.setLastUpdateForTime(0);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only the GPS provider changes status; both unavailable states map to GPS_WARN.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			if (status == LocationProvider.AVAILABLE) {
				sendStatusBroadcast(isMeterRunning() ? EXTRA_METER_SERVICE_ACTIVE : EXTRA_METER_SERVICE_READY);
			} else if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				sendStatusBroadcast(EXTRA_METER_SERVICE_GPS_WARN);
			}			
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	public static TaxiMeterData getData() {
		return data;
	}
	public static void setData(TaxiMeterData data) {
		TaxiMeterService.data = data;		
	}
	
	/**
	 * Adds the last leg, from the last counted fix to the newest fix, which the 50 m threshold had
	 * held back.
	 */
	public void stopMeter() {
		if (lastLocation != null && currentLocation != null &&
				data != null) {
			data.addDistance(lastLocation.distanceTo(currentLocation));
		}
	}
	
	/**
	 * Does nothing before onCreate or after onDestroy, when context is null.
	 */
	public static void sendBroadcast() {
		if (context != null) {
			MeterServiceReceiver.updateNotification(context);
			LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
		}
	}
	
	private static void sendStatusBroadcast(int status) {
		if (context != null) {
			Intent broadcastIntent = new Intent(METER_STATUS_BROADCAST_ACTION);
			broadcastIntent.putExtra(METER_COMMAND_BROADCAST_KEY, status);
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		}
	}	
}
