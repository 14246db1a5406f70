package com.brilator.mdt.util;

import com.brilator.gps.databeans.ZoneDataBean;

/**
 * Mutable holder for one order. Text fields start as "" rather than null, but no setter checks its
 * argument, so a getter returns null whenever null was passed in.
 */
public class OrderBean {
	private String confNumber = "";
	private String customerName = "";
	private String callbackNumber = "";
	private String secondCallbackNumber = "";
	private String specialInstructions = "";
	private String bodyChargeMessage = "";
	private String corpSpecialInstructions = "";
	private String chargeAccount = "";
	private String voucherNumber = "";
	private String estimatedRate = "";
	private String couponCode = "";
	private String cabType = "";
	private boolean isChargeOrder = false;
	/**
	 * -1 marks "no pickup time set". clear() restores -1, so code testing for an unset time should
	 * compare against -1, not 0.
	 */
	private long pickupTime = -1;
	private String pickupPlaceName = "";
	private String pickupStreet1 = "";
	private String pickupStreet2 = "";
	private String pickupCity = "";
	private String pickupState = "";
	private String pickupZip = "";
	/**
	 * Coordinates are kept as text. Nothing here parses or validates them, so an empty or
	 * non-numeric value reaches whoever reads it.
	 */
	private String pickupLat = "";
	private String pickupLon = "";
	private String pickupRationalCode = "";
	private String dropOffPlaceName = "";
	private String dropOffStreet1 = "";
	private String dropOffStreet2 = "";
	private String dropOffCity = "";
	private String dropOffState = "";
	private String dropOffZip = "";
	private String dropOffLat = "";
	private String dropOffLon = "";
	private String dropOffRationalCode = "";
	/**
	 * Stays null until set, and clear() sets it back to null. Every caller of getDropOffZone must
	 * handle null.
	 */
	private ZoneDataBean dropOffZone = null;
	private String dropOffZoneIds = "";
	/**
	 * Amounts are held as float. Any rounding or total calculation is left to the code that reads
	 * them.
	 */
	private float totalRate = 0.0f;
	/**
	 * Stored as entered. Whether it is an amount or a percentage depends on isTipAsPercent, and
	 * this class does no conversion between the two.
	 */
	private float tip = 0.0f;
	private boolean isTipAsPercent = false;
	private float discountPaidByCompany = 0.0f;
	private boolean pickupEntranceCoords = false;
	/**
	 * This and autoNavigation default to true, and clear() resets them to true rather than false.
	 */
	private boolean displayNameOnTopLight = true;
	/**
	 * Defaults to 1, not 0, and clear() restores 1. No range check is made, so zero or negative
	 * counts pass through the setter unchanged.
	 */
	private int numPassengers = 1;
	private boolean assigned = false;
	private boolean schoolOrder = false;
	private boolean autoNavigation = true;
	/**
	 * No initializer, unlike the other String fields, so this and flightNumber are null on a new
	 * bean.
	 */
	private String airline;
	private String flightNumber;
	
	/**
	 * @return the confNumber
	 */
	public String getConfNumber() {
		return confNumber;
	}

	/**
	 * @param confNumber the confNumber to set
	 */
	public void setConfNumber(String confNumber) {
		this.confNumber = confNumber;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * @param customerName the customerName to set
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * @return the callbackNumber
	 */
	public String getCallbackNumber() {
		return callbackNumber;
	}

	/**
	 * @param callbackNumber the callbackNumber to set
	 */
	public void setCallbackNumber(String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}
	
	/**
	 * @return the secondCallbackNumber
	 */
	public String getSecondCallbackNumber() {
		return secondCallbackNumber;
	}

	/**
	 * @param secondCallbackNumber the secondCallbackNumber to set
	 */
	public void setSecondCallbackNumber(String secondCallbackNumber) {
		this.secondCallbackNumber = secondCallbackNumber;
	}

	/**
	 * @return the specialInstructions
	 */
	public String getSpecialInstructions() {
		return specialInstructions;
	}

	/**
	 * @param specialInstructions the specialInstructions to set
	 */
	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	/**
	 * @return the bodyChargeMessage
	 */
	public String getBodyChargeMessage() {
		return bodyChargeMessage;
	}

	/**
	 * @param bodyChargeMessage the bodyChargeMessage to set
	 */
	public void setBodyChargeMessage(String bodyChargeMessage) {
		this.bodyChargeMessage = bodyChargeMessage;
	}
	
	/**
	 * @return the corpSpecialInstructions
	 */
	public String getCorpSpecialInstructions() {
		return corpSpecialInstructions;
	}

	/**
	 * @param corpSpecialInstructions the corpSpecialInstructions to set
	 */
	public void setCorpSpecialInstructions(String corpSpecialInstructions) {
		this.corpSpecialInstructions = corpSpecialInstructions;
	}

	/**
	 * @return the chargeAccount
	 */
	public String getChargeAccount() {
		return chargeAccount;
	}

	/**
	 * @param chargeAccount the chargeAccount to set
	 */
	public void setChargeAccount(String chargeAccount) {
		this.chargeAccount = chargeAccount;
	}

	/**
	 * @return the voucherNumber
	 */
	public String getVoucherNumber() {
		return voucherNumber;
	}

	/**
	 * @param voucherNumber the voucherNumber to set
	 */
	public void setVoucherNumber(String voucherNumber) {
		this.voucherNumber = voucherNumber;
	}

	/**
	 * @return the estimatedRate
	 */
	public String getEstimatedRate() {
		return estimatedRate;
	}

	/**
	 * @param estimatedRate the estimatedRate to set
	 */
	public void setEstimatedRate(String estimatedRate) {
		this.estimatedRate = estimatedRate;
	}

	/**
	 * @return the couponCode
	 */
	public String getCouponCode() {
		return couponCode;
	}

	/**
	 * @param couponCode the couponCode to set
	 */
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	/**
	 * @return the cabType
	 */
	public String getCabType() {
		return cabType;
	}

	/**
	 * @param cabType the cabType to set
	 */
	public void setCabType(String cabType) {
		this.cabType = cabType;
	}

	/**
	 * @return the isChargeOrder
	 */
	public boolean isChargeOrder() {
		return isChargeOrder;
	}

	/**
	 * @param isChargeOrder the isChargeOrder to set
	 */
	public void setChargeOrder(boolean isChargeOrder) {
		this.isChargeOrder = isChargeOrder;
	}

	/**
	 * @return the pickupTime
	 */
	public long getPickupTime() {
		return pickupTime;
	}

	/**
	 * @param pickupTime the pickupTime to set
	 */
	public void setPickupTime(long pickupTime) {
		this.pickupTime = pickupTime;
	}

	/**
	 * @return the pickupPlaceName
	 */
	public String getPickupPlaceName() {
		return pickupPlaceName;
	}

	/**
	 * @param pickupPlaceName the pickupPlaceName to set
	 */
	public void setPickupPlaceName(String pickupPlaceName) {
		this.pickupPlaceName = pickupPlaceName;
	}

	/**
	 * @return the pickupStreet1
	 */
	public String getPickupStreet1() {
		return pickupStreet1;
	}

	/**
	 * @param pickupStreet1 the pickupStreet1 to set
	 */
	public void setPickupStreet1(String pickupStreet1) {
		this.pickupStreet1 = pickupStreet1;
	}

	/**
	 * @return the pickupStreet2
	 */
	public String getPickupStreet2() {
		return pickupStreet2;
	}

	/**
	 * @param pickupStreet2 the pickupStreet2 to set
	 */
	public void setPickupStreet2(String pickupStreet2) {
		this.pickupStreet2 = pickupStreet2;
	}

	/**
	 * @return the pickupCity
	 */
	public String getPickupCity() {
		return pickupCity;
	}

	/**
	 * @param pickupCity the pickupCity to set
	 */
	public void setPickupCity(String pickupCity) {
		this.pickupCity = pickupCity;
	}

	/**
	 * @return the pickupState
	 */
	public String getPickupState() {
		return pickupState;
	}

	/**
	 * @param pickupState the pickupState to set
	 */
	public void setPickupState(String pickupState) {
		this.pickupState = pickupState;
	}

	/**
	 * @return the pickupZip
	 */
	public String getPickupZip() {
		return pickupZip;
	}

	/**
	 * @param pickupZip the pickupZip to set
	 */
	public void setPickupZip(String pickupZip) {
		this.pickupZip = pickupZip;
	}

	/**
	 * @return the pickupLat
	 */
	public String getPickupLat() {
		return pickupLat;
	}

	/**
	 * @param pickupLat the pickupLat to set
	 */
	public void setPickupLat(String pickupLat) {
		this.pickupLat = pickupLat;
	}

	/**
	 * @return the pickupLon
	 */
	public String getPickupLon() {
		return pickupLon;
	}

	/**
	 * @param pickupLon the pickupLon to set
	 */
	public void setPickupLon(String pickupLon) {
		this.pickupLon = pickupLon;
	}

	/**
	 * @return the pickupRationalCode
	 */
	public String getPickupRationalCode() {
		return pickupRationalCode;
	}

	/**
	 * @param pickupRationalCode the pickupRationalCode to set
	 */
	public void setPickupRationalCode(String pickupRationalCode) {
		this.pickupRationalCode = pickupRationalCode;
	}

	/**
	 * @return the dropOffPlaceName
	 */
	public String getDropOffPlaceName() {
		return dropOffPlaceName;
	}

	/**
	 * @param dropOffPlaceName the dropOffPlaceName to set
	 */
	public void setDropOffPlaceName(String dropOffPlaceName) {
		this.dropOffPlaceName = dropOffPlaceName;
	}

	/**
	 * @return the dropOffStreet1
	 */
	public String getDropOffStreet1() {
		return dropOffStreet1;
	}

	/**
	 * @param dropOffStreet1 the dropOffStreet1 to set
	 */
	public void setDropOffStreet1(String dropOffStreet1) {
		this.dropOffStreet1 = dropOffStreet1;
	}

	/**
	 * @return the dropOffStreet2
	 */
	public String getDropOffStreet2() {
		return dropOffStreet2;
	}

	/**
	 * @param dropOffStreet2 the dropOffStreet2 to set
	 */
	public void setDropOffStreet2(String dropOffStreet2) {
		this.dropOffStreet2 = dropOffStreet2;
	}

	/**
	 * @return the dropOffCity
	 */
	public String getDropOffCity() {
		return dropOffCity;
	}

	/**
	 * @param dropOffCity the dropOffCity to set
	 */
	public void setDropOffCity(String dropOffCity) {
		this.dropOffCity = dropOffCity;
	}

	/**
	 * @return the dropOffState
	 */
	public String getDropOffState() {
		return dropOffState;
	}

	/**
	 * @param dropOffState the dropOffState to set
	 */
	public void setDropOffState(String dropOffState) {
		this.dropOffState = dropOffState;
	}

	/**
	 * @return the dropOffZip
	 */
	public String getDropOffZip() {
		return dropOffZip;
	}

	/**
	 * @param dropOffZip the dropOffZip to set
	 */
	public void setDropOffZip(String dropOffZip) {
		this.dropOffZip = dropOffZip;
	}

	/**
	 * @return the dropOffLat
	 */
	public String getDropOffLat() {
		return dropOffLat;
	}

	/**
	 * @param dropOffLat the dropOffLat to set
	 */
	public void setDropOffLat(String dropOffLat) {
		this.dropOffLat = dropOffLat;
	}

	/**
	 * @return the dropOffLon
	 */
	public String getDropOffLon() {
		return dropOffLon;
	}

	/**
	 * @param dropOffLon the dropOffLon to set
	 */
	public void setDropOffLon(String dropOffLon) {
		this.dropOffLon = dropOffLon;
	}

	/**
	 * @return the dropOffRationalCode
	 */
	public String getDropOffRationalCode() {
		return dropOffRationalCode;
	}

	/**
	 * @param dropOffRationalCode the dropOffRationalCode to set
	 */
	public void setDropOffRationalCode(String dropOffRationalCode) {
		this.dropOffRationalCode = dropOffRationalCode;
	}

	/**
	 * @return the dropOffZone
	 */
	public ZoneDataBean getDropOffZone() {
		return dropOffZone;
	}

	/**
	 * @param dropOffZone the dropOffZone to set
	 */
	public void setDropOffZone(ZoneDataBean dropOffZone) {
		this.dropOffZone = dropOffZone;
	}

	/**
	 * @return the dropOffZoneIds
	 */
	public String getDropOffZoneIds() {
		return dropOffZoneIds;
	}

	/**
	 * @param dropOffZoneIds the dropOffZoneIds to set
	 */
	public void setDropOffZoneIds(String dropOffZoneIds) {
		this.dropOffZoneIds = dropOffZoneIds;
	}

	/**
	 * @return the totalRate
	 */
	public float getTotalRate() {
		return totalRate;
	}

	/**
	 * @param totalRate the totalRate to set
	 */
	public void setTotalRate(float totalRate) {
		this.totalRate = totalRate;
	}

	/**
	 * @return the tip
	 */
	public float getTip() {
		return tip;
	}

	/**
	 * @param tip the tip to set
	 */
	public void setTip(float tip) {
		this.tip = tip;
	}

	/**
	 * @return the isTipAsPercent
	 */
	public boolean isTipAsPercent() {
		return isTipAsPercent;
	}

	/**
	 * @param isTipAsPercent the isTipAsPercent to set
	 */
	public void setTipAsPercent(boolean isTipAsPercent) {
		this.isTipAsPercent = isTipAsPercent;
	}

	/**
	 * @return the discountPaidByCompany
	 */
	public float getDiscountPaidByCompany() {
		return discountPaidByCompany;
	}

	/**
	 * @param discountPaidByCompany the discountPaidByCompany to set
	 */
	public void setDiscountPaidByCompany(float discountPaidByCompany) {
		this.discountPaidByCompany = discountPaidByCompany;
	}

	/**
	 * @return the hasPickupEntranceCoords
	 */
	public boolean hasPickupEntranceCoords() {
		// Named with "has" instead of "is", so JavaBeans introspection finds no read method for
		// this property, only the setter.
		return pickupEntranceCoords;
	}

	/**
	 * @param pickupEntranceCoords the pickupEntranceCoords to set
	 */
	public void setPickupEntranceCoords(boolean pickupEntranceCoords) {
		this.pickupEntranceCoords = pickupEntranceCoords;
	}
	
	/**
	 * @return the shouldDisplayNameOnTopLight
	 */
	public boolean shouldDisplayNameOnTopLight() {
		// Named with "should" instead of "is", so JavaBeans introspection sees
		// displayNameOnTopLight as write-only.
		return displayNameOnTopLight;
	}

	/**
	 * @param displayNameOnTopLight the displayNameOnTopLight to set
	 */
	public void setDisplayNameOnTopLight(boolean displayNameOnTopLight) {
		this.displayNameOnTopLight = displayNameOnTopLight;
	}
	
	/**
	 * @return the numPassengers
	 */
	public int getNumPassengers() {
		return numPassengers;
	}

	/**
	 * @param numPassengers the numPassengers to set
	 */
	public void setNumPassengers(int numPassengers) {
		this.numPassengers = numPassengers;
	}
	
	/**
	 * @return the assigned
	 */
	public boolean isAssigned() {
		return assigned;
	}

	/**
	 * @param assigned the assigned to set
	 */
	public void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	/**
	 * @return the schoolOrder
	 */
	public boolean isSchoolOrder() {
		return schoolOrder;
	}

	/**
	 * @param schoolOrder the schoolOrder to set
	 */
	public void setSchoolOrder(boolean schoolOrder) {
		this.schoolOrder = schoolOrder;
	}
	
	/**
	 * @return the autoNavigation
	 */
	public boolean isAutoNavigation() {
		return autoNavigation;
	}

	/**
	 * @param autoNavigation the autoNavigation to set
	 */
	public void setAutoNavigation(boolean autoNavigation) {
		this.autoNavigation = autoNavigation;
	}

	/**
	 * @return the airline
	 */
	public String getAirline() {
		return airline;
	}

	/**
	 * @param airline the airline to set
	 */
	public void setAirline(String airline) {
		this.airline = airline;
	}

	/**
	 * @return the flightNumber
	 */
	public String getFlightNumber() {
		return flightNumber;
	}

	/**
	 * @param flightNumber the flightNumber to set
	 */
	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	/**
	 * Resets every field so one instance can be reused for the next order. Each value here must
	 * match its field initializer. A field added to the class but not listed here keeps its value
	 * from the previous order.
	 */
	public void clear() {
		confNumber 				= "";
		customerName 			= "";
		callbackNumber 			= "";
		secondCallbackNumber 	= "";
		specialInstructions 	= "";
		corpSpecialInstructions	= "";
		bodyChargeMessage 		= "";
		chargeAccount 			= "";
		voucherNumber 			= "";
		estimatedRate 			= "";
		couponCode 				= "";
		cabType 				= "";
		isChargeOrder 			= false;
		pickupTime 				= -1;
		pickupPlaceName 		= "";
		pickupStreet1 			= "";
		pickupStreet2 			= "";
		pickupCity 				= "";
		pickupState 			= "";
		pickupZip 				= "";
		pickupLat 				= "";
		pickupLon 				= "";
		pickupRationalCode 		= "";
		dropOffPlaceName 		= "";
		dropOffStreet1 			= "";
		dropOffStreet2 			= "";
		dropOffCity 			= "";
		dropOffState 			= "";
		dropOffZip 				= "";
		dropOffLat 				= "";
		dropOffLon 				= "";
		dropOffRationalCode 	= "";
		// Unlike the text fields, the zone resets to null rather than to an empty object.
		dropOffZone				= null;
		dropOffZoneIds			= "";
		totalRate 				= 0.0f;
		tip 					= 0.0f;
		isTipAsPercent 			= false;
		discountPaidByCompany 	= 0.0f;
		pickupEntranceCoords 	= false;
		displayNameOnTopLight 	= true;
		numPassengers 			= 1;
		assigned 				= false;
		schoolOrder 			= false;
		autoNavigation 			= true;
		// airline and flightNumber start as null on a new bean but become "" after clear(), so
		// callers reading them should accept either.
		airline 				= "";
		flightNumber 			= "";
	}
	
	/**
	 * Treats the pickup as an airport only when pickupCity, ignoring case, is exactly "OHare",
	 * "O'Hare" or "Midway". "ohare" matches; "O Hare", " Midway" with a leading space, or a null
	 * city return false.
	 */
	public boolean isPickupAirport(){
		return "OHare".equalsIgnoreCase(pickupCity)
				|| "O'Hare".equalsIgnoreCase(pickupCity)
				|| "Midway".equalsIgnoreCase(pickupCity);
	}
	
	/**
	 * Uses the same three city spellings as isPickupAirport, applied to dropOffCity. A spelling
	 * added to one method is not picked up by the other.
	 */
	public boolean isDestAirport(){
		return "OHare".equalsIgnoreCase(dropOffCity)
				|| "O'Hare".equalsIgnoreCase(dropOffCity)
				|| "Midway".equalsIgnoreCase(dropOffCity);
	}
}
