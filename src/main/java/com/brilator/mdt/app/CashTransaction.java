/*
 * Holds the parts of a cash payment (fare, tolls, tip, extras, fuel surcharge and airport tax) as
 * nullable Doubles that Gson fills from JSON. The string constructor parses into a temporary
 * instance and copies its fields into this one, rejecting empty input. The static fromJson parses
 * without those checks and returns Gson's object directly.
 */
package com.brilator.mdt.app;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

public class CashTransaction {
	private Double fare;
	private Double tolls;
	private Double tip;
	private Double extras;
	private Double fuelSurcharge;
	private Double airportTax;
	
	public CashTransaction() {
		
	}
	
	/**
	 * Null or empty input throws NullPointerException. JSON that Gson turns into null, such as the
	 * literal null, throws JsonIOException. Malformed JSON fails with whatever exception Gson
	 * throws.
	 */
	public CashTransaction(String json) throws JsonIOException, NullPointerException {		
		if (json == null || "".equals(json)) {
			throw new NullPointerException("json input string cannot be null or empty string");
		}
		Gson gson = new Gson();	
		CashTransaction ct = gson.fromJson(json, CashTransaction.class);
		if (ct == null) {
			throw new JsonIOException("failed to create CashTransaction instance from the input string");
		}
		this.copy(ct);
	}
	
	/**
	 * Fields missing from the JSON are null in the parsed instance, so they stay null after the
	 * copy.
	 */
	private void copy(CashTransaction ct) {
		if (ct != null) {
			this.fare = ct.fare;
			this.tolls = ct.tolls;
			this.tip = ct.tip;
			this.extras = ct.extras;
			this.fuelSurcharge = ct.fuelSurcharge;
			this.airportTax = ct.airportTax;
		}
	}
	
	/**
	 * Unlike the constructor, this returns Gson's result as is, so null or empty input gives null
	 * rather than an exception.
	 */
	public static CashTransaction fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, CashTransaction.class);
	}
	
	public Double getFare() {
		return fare;
	}
	public void setFare(Double fare) {
		this.fare = fare;
	}
	public Double getTolls() {
		return tolls;
	}
	public void setTolls(Double tolls) {
		this.tolls = tolls;
	}
	public Double getTip() {
		return tip;
	}
	public void setTip(Double tip) {
		this.tip = tip;
	}
	public Double getExtras() {
		return extras;
	}
	public void setExtras(Double extras) {
		this.extras = extras;
	}
	public Double getFuelSurcharge() {
		return fuelSurcharge;
	}
	public void setFuelSurcharge(Double fuelSurcharge) {
		this.fuelSurcharge = fuelSurcharge;
	}
	public Double getAirportTax() {
		return airportTax;
	}
	public void setAirportTax(Double airportTax) {
		this.airportTax = airportTax;
	}
}
