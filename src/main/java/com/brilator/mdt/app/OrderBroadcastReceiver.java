/*
 * Turns a response to an on-hold order notification into one call to
 * AppManager.sendOnHoldOrderResponse, passing the order id and whether the order was accepted.
 * Intents with any other action are ignored.
 */
package com.brilator.mdt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * broadcast receiver for on-hold order responses
 *
 */
public class OrderBroadcastReceiver extends BroadcastReceiver {

	public OrderBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if ("com.brilator.mdt.broadcast.order.on.hold.action".equals(intent.getAction())) {
				// Both extras default to -1, so a missing order id or action fails the check below
				// and nothing is sent.
				int actionId = intent.getIntExtra("on.hold.order.action", -1);
				int orderId = intent.getIntExtra("on.hold.order.id", -1);
				// 6 accepts the order, 7 declines it
				if (orderId > 0 && (actionId == 6 || actionId == 7)) {
					boolean accepted = (actionId == 6) ? true : false;
					Log.d("OnHoldOrder", "orderId : " + orderId + ", accepted '" + accepted + "', actionId '" + actionId + "'");
					AppManager.sendOnHoldOrderResponse(orderId, accepted);
				}
			}
		}
	}
}
