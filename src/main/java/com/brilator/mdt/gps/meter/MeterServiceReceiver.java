/*
 * Handles meter commands sent from the meter notification's buttons and keeps that notification
 * current. onReceive reads a command code and changes the static meter state held on
 * TaxiMeterService, namely its data object and its running and paused flags. It then rebuilds the
 * notification. updateNotification reads that same static state: while running it shows Stop plus
 * either Pause or Resume, and its text gives distance and fare.
 */
package com.brilator.mdt.gps.meter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.util.NotificationUtils;

public class MeterServiceReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// A missing extra yields 0, which matches no command, so nothing changes and no
		// notification is posted.
		int rqs = intent.getIntExtra("METER_COMMAND_KEY", 0);

		// 2 = start, 1 = stop, 3 = pause, 4 = resume
		if (rqs == TaxiMeterService.EXTRA_METER_START) {
			// Start also clears any pause, so the redrawn notification shows Stop and Pause.
			TaxiMeterService.data.start();
			TaxiMeterService.setMeterRunning(true);
			TaxiMeterService.setMeterPaused(false);
			updateNotification(context);

		} else if (rqs == TaxiMeterService.EXTRA_METER_STOP) {
			// Stop leaves the paused flag as it was; this does not affect the notification,
			// because that flag is read only while running.
			TaxiMeterService.data.stop();
			TaxiMeterService.setMeterRunning(false);
			updateNotification(context);
		} else if (rqs == TaxiMeterService.EXTRA_METER_PAUSE) {
			// Pause and resume flip only the paused flag and persist the meter data; the running
			// flag is unchanged.
			TaxiMeterService.setMeterPaused(true);
			TaxiMeterService.data.persist();
			updateNotification(context);
		} else if (rqs == TaxiMeterService.EXTRA_METER_RESUME) {
			TaxiMeterService.setMeterPaused(false);
			TaxiMeterService.data.persist();
			updateNotification(context);
		}
	}

	public static void updateNotification(Context context) {
		// stop button
		Intent stopIntent = new Intent(context, MeterServiceReceiver.class);
		// All three command intents share this action. Extras do not make PendingIntents distinct,
		// so each command also needs its own request code to keep its extra.
		stopIntent.setAction("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
		stopIntent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_STOP);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context,
				Constants.BROADCAST_REQUEST_CODE_STOP, stopIntent,
				NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

		Notification.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification needs a channel; the "com.brilator.mdt" channel must
			// be registered for it to appear.
			builder = new Notification.Builder(context, "com.brilator.mdt");
		} else {
			builder = new Notification.Builder(context);

		}

		// if meter is running
		if (TaxiMeterService.isMeterRunning()) {

			// Stop is offered whenever the meter runs, paused or not. When the meter is stopped
			// the notification has no action buttons.
			builder.addAction(R.drawable.stop, "Stop", stopPendingIntent);

			// if meter is paused
			if (TaxiMeterService.isMeterPaused()) {
				// resume button
				Intent resumeIntent = new Intent(context, MeterServiceReceiver.class);
				resumeIntent.setAction("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
				resumeIntent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_RESUME);
				PendingIntent resumePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
						Constants.BROADCAST_REQUEST_CODE_RESUME, resumeIntent,
						NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

				builder.addAction(R.drawable.resume, "Resume", resumePendingIntent);
			}
			// if meter is not paused
			else {
				// pause button
				Intent pauseIntent = new Intent(context, MeterServiceReceiver.class);
				pauseIntent.setAction("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
				pauseIntent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_PAUSE);
				PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context,
						Constants.BROADCAST_REQUEST_CODE_PAUSE, pauseIntent,
						NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

				builder.addAction(R.drawable.pause_res, "Pause", pausePendingIntent);
			}

		}

		// Tapping the notification opens MainActivity as a launcher entry with SHOW_METER set to
		// true. An activity started from a PendingIntent runs outside any existing activity, so it
		// needs FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.brilator.mdt.gps.meter.SHOW_METER", true);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				Constants.BROADCAST_REQUEST_CODE_SHOW, intent,
				NotificationUtils.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setContentIntent(resultPendingIntent);

		// collapsed view distance and fare
		String dist = getDistance();
		String fare = getFare();

		builder.setSmallIcon(R.drawable.icon);
		// Ongoing only while running, so the user can swipe the notification away after Stop.
		builder.setOngoing(TaxiMeterService.isMeterRunning());
		builder.setPriority(Notification.PRIORITY_HIGH);

		builder.setContentTitle("Taxi Meter");
		// Keeps repeated updates under the same id from sounding or vibrating again.
		builder.setOnlyAlertOnce(true);

		// single line info
		builder.setContentText(dist + " " + fare);

		// The collapsed view shows distance and fare on one line; the expanded inbox style puts
		// them on separate lines. With no meter data both strings are empty.
		Notification.Style style = new Notification.InboxStyle().addLine(dist).addLine(fare);

		builder.setStyle(style);

		Notification not = builder.build();

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// Reusing one fixed id replaces the previous meter notification instead of adding another.
		nm.notify(Constants.NOTIFICATION_ID_METER_SERVICE, not);
	}

	private static String getDistance() {
		StringBuilder sb = new StringBuilder();
		if (null != TaxiMeterService.data) {
			// Produces "Dist: <value> mi" from the meter data, or an empty string when there is no
			// data.
			sb.append("Dist: ").append(TaxiMeterService.data.getDistance(true)).append(" mi");
		}

		return sb.toString();

	}

	private static String getFare() {
		StringBuilder sb = new StringBuilder();
		if (null != TaxiMeterService.data) {

			// Produces "Fare: $" followed by the display total, or an empty string when there is
			// no data.
			sb.append("Fare: $").append(TaxiMeterService.data.getTotalDisplay());
		}

		return sb.toString();

	}

	/**
	 * Converts the bearing to string denoting the direction (N, S, E, W, SW, NE, ..)
	 */
	private static String getDirection(float bearing) {
		// Uses 45-degree sectors centred on each compass point, so a bearing of 30 gives NE.
		// Anything at or below 22.5 or above 337.5, including negative values and values of 360 or
		// more, stays N.
		String value = "N";
		if (22.5 < bearing && bearing <= 67.5) {
			value = "NE";
		} else if (67.5 < bearing && bearing <= 112.5) {
			value = "E";
		} else if (112.5 < bearing && bearing <= 157.5) {
			value = "SE";
		} else if (157.5 < bearing && bearing <= 202.5) {
			value = "S";
		} else if (202.5 < bearing && bearing <= 247.5) {
			value = "SW";
		} else if (247.5 < bearing && bearing <= 292.5) {
			value = "W";
		} else if (292.5 < bearing && bearing <= 337.5) {
			value = "NW";
		}
		return value;
	}

}
