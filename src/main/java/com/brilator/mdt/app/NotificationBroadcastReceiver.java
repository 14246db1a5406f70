/*
 * Handles taps on two kinds of notification, told apart by the intent action. For the
 * return-to-airport action it forwards an allowed command through MsgManager and then cancels that
 * notification either way. For the web page link action it cancels the link notification only when
 * the action extra equals 11. Other actions and null intents are ignored.
 */
package com.brilator.mdt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilator.mdt.Constants;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.NotificationUtils;

/**
 * broadcast receiver for system notification
 *
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public NotificationBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if ("com.brilator.mdt.broadcast.return.to.airport.action".equals(intent.getAction())) {
				String command = intent.getStringExtra("extra.return.to.airport.command");
				// Only these two command strings are sent. Any other value, or a missing extra, is
				// dropped, but the notification below is still cancelled.
				if (AppUtils.isNotEmptyAndNull(command) && ("RETORD".equals(command) || "RETMDW".equals(command))) {
					Log.d("ReturnToAirport", "command : '" + command + "'");
					MsgManager.sendMessage(command, false);
				}
				NotificationUtils.cancelNotification(context, Constants.NOTIFICATION_ID_RET_TO_AIRPORT);
			} else if ("com.brilator.mdt.broadcast.web.page.link.action".equals(intent.getAction())) { // handle web page link request action
				Log.d("WebPageBrodcast", "intent action '" + intent.getAction() + "'");
				// Defaults to -1 when the extra is missing, so nothing is cancelled in that case.
				int webPageAction = intent.getIntExtra("web.page.link.action", -1);
				if (webPageAction == 11) {
					NotificationUtils.cancelNotification(context, Constants.NOTIFICATION_ID_WEB_PAGE_LINK);
				}
			}
		}
	}
}
