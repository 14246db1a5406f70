/*
 * Carries one order's data as plain strings, with a getter and setter for each field and no other
 * logic. Every field starts as the empty string, so a newly built bean never returns null. Values
 * pass through unchanged in both directions, and nothing checks format, range or consistency
 * between fields.
 */
package com.brilator.mdt.databeans;

public class AssignedOrderBean {

	/**
	 * The "" starting value holds only until a setter runs; the setters accept null and store it,
	 * so code that reads a populated bean should not assume the result is non-null.
	 */
	private String	orderId					= "";
	private String	customerName			= "";

	private String	pickupPublicPlaceName	= "";
	private String	pickupStreet1			= "";
	private String	pickupCityName			= "";
	/**
	 * The pickup city is held both as a name and as a separate id. They are set independently and
	 * nothing here keeps the two in agreement, so code that changes one must update the other
	 * itself.
	 */
	private String	pickupCityId			= "";
	private String	pickupState				= "";

	private String	destCityName			= "";
	private String	destCityId				= "";

	private String	callbackNumber			= "";
	/**
	 * The date, passenger count and rate are kept as raw text. No parsing or validation happens
	 * here, so a value such as "abc" for numPassengers is stored and returned as is.
	 */
	private String	desiredPickupDate		= "";
	private String	numPassengers			= "";

	private String	cabTypeId				= "";
	private String	estimatedRate			= "";
	private String	fleetId					= "";

	private String	airline					= "";
	private String	flightNumber			= "";
	/**
	 * Status is a free string; this class enforces no fixed set of allowed values.
	 */
	private String	status					= "";

	public String getOrderId() {
		return orderId;
	}

	/**
	 * The setters do no trimming or null handling, so whatever the caller passes is what every
	 * later getter returns.
	 */
	public void setOrderId(final String orderId) {
		this.orderId = orderId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public String getPickupPublicPlaceName() {
		return pickupPublicPlaceName;
	}

	public void setPickupPublicPlaceName(final String pickupPublicPlaceName) {
		this.pickupPublicPlaceName = pickupPublicPlaceName;
	}

	public String getPickupStreet1() {
		return pickupStreet1;
	}

	public void setPickupStreet1(final String pickupStreet1) {
		this.pickupStreet1 = pickupStreet1;
	}

	public String getPickupCityName() {
		return pickupCityName;
	}

	public void setPickupCityName(final String pickupCityName) {
		this.pickupCityName = pickupCityName;
	}

	public String getPickupCityId() {
		return pickupCityId;
	}

	public void setPickupCityId(final String pickupCityId) {
		this.pickupCityId = pickupCityId;
	}

	public String getPickupState() {
		return pickupState;
	}

	public void setPickupState(final String pickupState) {
		this.pickupState = pickupState;
	}

	public String getDestCityName() {
		return destCityName;
	}

	public void setDestCityName(final String destCityName) {
		this.destCityName = destCityName;
	}

	public String getDestCityId() {
		return destCityId;
	}

	public void setDestCityId(final String destCityId) {
		this.destCityId = destCityId;
	}

	public String getCallbackNumber() {
		return callbackNumber;
	}

	public void setCallbackNumber(final String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}

	public String getDesiredPickupDate() {
		return desiredPickupDate;
	}

	public void setDesiredPickupDate(final String desiredPickupDate) {
		this.desiredPickupDate = desiredPickupDate;
	}

	public String getNumPassengers() {
		return numPassengers;
	}

	public void setNumPassengers(final String numPassengers) {
		this.numPassengers = numPassengers;
	}

	public String getCabTypeId() {
		return cabTypeId;
	}

	public void setCabTypeId(final String cabTypeId) {
		this.cabTypeId = cabTypeId;
	}

	public String getEstimatedRate() {
		return estimatedRate;
	}

	public void setEstimatedRate(final String estimatedRate) {
		this.estimatedRate = estimatedRate;
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(final String fleetId) {
		this.fleetId = fleetId;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(final String airline) {
		this.airline = airline;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(final String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

}
