/*
 * Gives a client that binds to GPSService a direct reference to the running service instance,
 * which GPSService.onBind hands out.
 */
package com.brilator.mdt.gps;

import android.os.Binder;

public class GPSBinder extends Binder {

	private GPSService service = null;

	public GPSBinder(GPSService service) {
		this.service = service;
	}

	public GPSService getService() {
		return service;
	}

}
