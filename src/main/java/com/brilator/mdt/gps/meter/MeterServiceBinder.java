/*
 * Wraps a TaxiMeterService so that a bound client in the same process can reach the instance
 * through getService.
 */
package com.brilator.mdt.gps.meter;

import android.os.Binder;

public class MeterServiceBinder extends Binder {

	private TaxiMeterService service = null;

	public MeterServiceBinder(TaxiMeterService service) {
		this.service = service;
	}

	public TaxiMeterService getService() {
		return service;
	}

}
