/*
 * Holds the meter's fare settings as one shared instance: instance() creates it lazily, and
 * initialize() fills in the flag drop, flag distance, wait-time rate, speed limit and a single
 * rate type from a preset chosen by the cab's fleet id. Callers such as the meter service then
 * read these values through the getters. Until initialize() runs, the fields keep their declared
 * defaults and the rate map is null, so getRate returns 0 and getRateList returns null.
 */
package com.brilator.mdt.gps.meter.beans;

import com.brilator.mdt.app.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterConfig {
	
	private static MeterConfig instance = null;
	
	private Map<Integer, RateTypeBean> rates;
	private List<TaxBean> taxes;
	
	private double flagDrop = 0;
	private double flagDistance = 0;
	private long flagTime = 0;
	private double flagTimeRate = 0;
	/**
	 * Speed in miles per hour below which TaxiMeterService.verifyTime counts elapsed time as
	 * waiting.
	 */
	private double maxSpeed = 12;
	
	private double rateIncrementAmount = 0.2;
	private double waitTimeRatePerHour = 0; // amount per hour
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean isWaitTimerOff() {
		return waitTimerOff;
	}

	private boolean initialized = false;
	private boolean waitTimerOff = false;
	
	private MeterConfig() {
	}
	
	/**
	 * Synchronized so that concurrent first calls share one instance; it does not call
	 * initialize().
	 */
	public synchronized static MeterConfig instance() {
		if (instance == null) {
			instance = new MeterConfig();
		}
		return instance;
	}
	
	/**
	 * Get the rate for the specified rate type
	 */
	public Double getRate(Integer rateTypeId) {
		// Falls back to 0 when no rates are loaded or the id has no entry; otherwise the matching
		// RateTypeBean supplies its rate as a double.
		double rate = 0;
		if (rates != null && rates.size() > 0) {
			RateTypeBean rtb = rates.get(rateTypeId);
			if (rtb != null) {
				rate = rtb.getRate().doubleValue();
			}
		}
		return rate;
	}
	
	public Map<Integer, RateTypeBean> getRates() {
		return rates;
	}
	
	public List<RateTypeBean> getRateList() {
		// Returns null rather than an empty list when no rates are loaded; otherwise a new list
		// sorted by RateTypeBean's natural order, so callers can reorder it without touching the
		// map.
		List<RateTypeBean> rateList = null;
		if (rates != null && rates.size() > 0) {
			rateList = new ArrayList<RateTypeBean>();
			for (RateTypeBean rtb : rates.values()) {
				rateList.add(rtb);
			}
			Collections.sort(rateList);
		}
		return rateList;
	}
	
	/**
	 * Get a list of taxes
	 */
	public List<TaxBean> getTaxes() {
		return taxes;
	}

	public double getFlagDrop() {
		return flagDrop;
	}
	public double getMaxSpeed() {
		return maxSpeed;
	}
	public double getRateIncrementAmount() {
		return rateIncrementAmount;
	}
	public void setRateIncrementAmount(double rateIncrementAmount) {
		this.rateIncrementAmount = rateIncrementAmount;
	}
	public double getFlagDistance() {
		return flagDistance;
	}
	public long getFlagTime() {
		return flagTime;
	}
	
	public void setFlagTime(long flagTime) {
		this.flagTime = flagTime;
	}

	public double getWaitTimeRatePerHour() {
		return waitTimeRatePerHour;
	}

	public void initialize() {
		// Each branch replaces every setting and the rate map with the preset for the matching
		// fleet id; any id not listed takes the final branch. Each comparison reads the cab data
		// again.
		if ("24".equals(AppManager.getCabData().getFleetId())) {
			flagDrop = 3.44;
			flagDistance = 0.05;
			rateIncrementAmount = 0.49;
			maxSpeed = 15; // miles per hour
			waitTimeRatePerHour = 28;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 2.94));
			// flagTime is the number of seconds of waiting priced the same as the flag distance:
			// the final branch gives (0.6667 × 2.0) / (24 / 3600) ≈ 200.01, truncated to 200, and
			// a flagDistance of 0.0 gives 0.
			flagTime = (long)((flagDistance * flagDrop) / (waitTimeRatePerHour / 3600));
		} else if ("26".equals(AppManager.getCabData().getFleetId())) {
			flagDrop = 5;
			flagDistance = 0.5;
			rateIncrementAmount = 0.5;
			maxSpeed = 32; // miles per hour
			waitTimeRatePerHour = 60;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 5.00));
			flagTime = 0;
		} else if ("27".equals(AppManager.getCabData().getFleetId())) {
			flagDrop = 2;
			flagDistance = 0.0;
			rateIncrementAmount = 0.2;
			maxSpeed = 1; // miles per hour
			waitTimeRatePerHour = 20;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 2.00));
			flagTime = (long)((flagDistance * flagDrop) / (waitTimeRatePerHour / 3600));
		} else if ("28".equals(AppManager.getCabData().getFleetId())) {
			flagDrop = 2.5;
			flagDistance = 0.0;
			rateIncrementAmount = 0.25;
			maxSpeed = 1; // miles per hour
			waitTimeRatePerHour = 20;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 2.50));
			flagTime = 180;
		} else if ("22".equals(AppManager.getCabData().getFleetId())) {
			flagDrop = 2.5;
			flagDistance = 0.0;
			rateIncrementAmount = 0.2;
			maxSpeed = 1; // miles per hour
			waitTimeRatePerHour = 12;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 2.0));
			flagTime = (long)((flagDistance * flagDrop) / (waitTimeRatePerHour / 3600));
		} else {
			flagDrop = 2.0;
			flagDistance = 0.6667;
			rateIncrementAmount = 0.20;
			maxSpeed = 12; // miles per hour
			waitTimeRatePerHour = 24;
			waitTimerOff = false;
			rates = new HashMap<Integer, RateTypeBean>();
			rates.put(1, new RateTypeBean(1, 2.2));
			flagTime = (long)((flagDistance * flagDrop) / (waitTimeRatePerHour / 3600));
		}
		// Keeps flagTime from going below zero.
		if (flagTime < 0) {
			flagTime = 0;
			flagTimeRate = flagTime * (waitTimeRatePerHour / 3600);
			
		}		
		// isInitialized() reports true only after a preset has been applied.
		initialized = true;
	}
}
