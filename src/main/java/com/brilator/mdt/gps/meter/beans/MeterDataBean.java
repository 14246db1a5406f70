/*
 * Holder of a meter run that is filled one setter at a time; only the id, end time and rate type
 * can be read back, so the other values leave the object only through its fields. Unset numbers
 * stay 0, booleans false and references null.
 */
package com.brilator.mdt.gps.meter.beans;

import java.util.List;

/**
 * Copy of one meter run, sent to the server as JSON. Times are epoch ms, the wait time in ms, the
 * distance in miles and the rate per mile of the rate type.
 */
public class MeterDataBean {
	
	private long id;
	private String cabNumber;
	private String fleetId;
	private long startTime;
	private long endTime;
	private int rateType;
	/**
	 * Boxed, so an unset rate stays null rather than 0, and setRate also accepts null.
	 */
	private Double rate;
	private long waitTime;
	private float distance;
	private double fare;
	/**
	 * Held as a whole number, unlike fare and tax.
	 */
	private int extras;
	private double tax;
	private String startLocation;
	private String lastKnownLocation;
	private boolean timeOff;
	private List<String> locationDetails;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setCabNumber(String cabNumber) {
		this.cabNumber = cabNumber;
	}
	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * Returns 0 until setEndTime is called.
	 */
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getRateType() {
		return rateType;
	}
	public void setRateType(int rateType) {
		this.rateType = rateType;
	}
	public void setRate(Double rate) {
		this.rate = rate;
	}
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public void setFare(double fare) {
		this.fare = fare;
	}
	public void setExtras(int extras) {
		this.extras = extras;
	}
	public void setTax(double tax) {
		this.tax = tax;
	}
	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}
	public void setLastKnownLocation(String lastKnownLocation) {
		this.lastKnownLocation = lastKnownLocation;
	}
	public void setTimeOff(boolean timeOff) {
		this.timeOff = timeOff;
	}
	/**
	 * The list is kept as given, not copied, so later changes the caller makes to it show in this
	 * bean.
	 */
	public void setLocationDetails(List<String> locationDetails) {
		this.locationDetails = locationDetails;
	}

}
