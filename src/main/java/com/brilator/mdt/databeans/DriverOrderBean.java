/*
 * Order summary mapped to JSON through Gson field annotations. Each field has @SerializedName
 * giving its JSON key and @Expose, so every field is included even when Gson is built to exclude
 * fields without @Expose. Gson binds the fields directly, so JSON keys come from the annotations,
 * not from the accessor names.
 */
package com.brilator.mdt.databeans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverOrderBean {

	/**
	 * The key is "callBackNumber" with a capital B, and JSON must match that casing exactly or the
	 * field stays null.
	 */
	@SerializedName("callBackNumber")
	@Expose
	private String	callBackNumber;
	@SerializedName("confNumber")
	@Expose
	private String	confNumber;
	@SerializedName("customerName")
	@Expose
	private String	customerName;
	@SerializedName("desiredPickupDate")
	@Expose
	private String	desiredPickupDate;
	/**
	 * The JSON key "desitantionStreet" is spelled differently from the field name, and incoming
	 * JSON must use the key as written here. The getter and setter below use different spellings,
	 * so code that pairs accessors by name treats them as two separate properties.
	 */
	@SerializedName("desitantionStreet")
	@Expose
	private String	desitnationStreet;

	public String getDesiredPickupDate() {
		return desiredPickupDate;
	}

	public void setDesiredPickupDate(final String desiredPickupDate) {
		this.desiredPickupDate = desiredPickupDate;
	}

	public String getDesitnationStreet() {
		return desitnationStreet;
	}

	public void setDesitantionStreet(final String desitantionStreet) {
		this.desitnationStreet = desitantionStreet;
	}

	/**
	 * These fields are declared after some accessors, but Gson maps them the same way as the
	 * fields above because it binds by field, not by position in the class.
	 */
	@SerializedName("destinationCity")
	@Expose
	private String	destinationCity;
	/**
	 * estimatedRate is a String, so the amount is handed to callers as text and any arithmetic
	 * needs a parse first.
	 */
	@SerializedName("estimatedRate")
	@Expose
	private String	estimatedRate;
	@SerializedName("orderId")
	@Expose
	private String	orderId;
	@SerializedName("pickupCity")
	@Expose
	private String	pickupCity;
	@SerializedName("pickupStreet")
	@Expose
	private String	pickupStreet;
	@SerializedName("status")
	@Expose
	private String	status;

	public String getCallBackNumber() {
		return callBackNumber;
	}

	public void setCallBackNumber(final String callBackNumber) {
		this.callBackNumber = callBackNumber;
	}

	public String getConfNumber() {
		return confNumber;
	}

	public void setConfNumber(final String confNumber) {
		this.confNumber = confNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(final String destinationCity) {
		this.destinationCity = destinationCity;
	}

	public String getEstimatedRate() {
		return estimatedRate;
	}

	public void setEstimatedRate(final String estimatedRate) {
		this.estimatedRate = estimatedRate;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(final String orderId) {
		this.orderId = orderId;
	}

	public String getPickupCity() {
		return pickupCity;
	}

	public void setPickupCity(final String pickupCity) {
		this.pickupCity = pickupCity;
	}

	public String getPickupStreet() {
		return pickupStreet;
	}

	public void setPickupStreet(final String pickupStreet) {
		this.pickupStreet = pickupStreet;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

}
