/*
 * Callback that TaxiMeterBroadcastReceiver hands each received intent to, without the context.
 */
package com.brilator.mdt.gps.meter;

import android.content.Intent;

public interface TaxiMeterBroadcastListener {

	public void onReceive(Intent intent);
}
