/*
 * Lets an ordinary object handle broadcasts by implementing TaxiMeterBroadcastListener instead of
 * subclassing BroadcastReceiver. The single listener is fixed at construction, and intents are
 * silently dropped if it is null.
 */
package com.brilator.mdt.gps.meter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards received meter broadcasts to its listener.
 */
public class TaxiMeterBroadcastReceiver extends BroadcastReceiver {

	private TaxiMeterBroadcastListener listener = null;

	public TaxiMeterBroadcastReceiver(TaxiMeterBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onReceive(intent);
		}

	}

}
