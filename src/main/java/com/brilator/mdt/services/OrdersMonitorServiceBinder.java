/*
 * Binder handed out by OrdersMonitorService.onBind, which lets a bound client reach the service
 * instance through getService.
 */
package com.brilator.mdt.services;

import android.os.Binder;

public class OrdersMonitorServiceBinder extends Binder 
{
	private OrdersMonitorService service;

	public OrdersMonitorServiceBinder(OrdersMonitorService service) 
	{
		this.service = service;
	}

	public OrdersMonitorService getService() 
	{
		return service;
	}
}
