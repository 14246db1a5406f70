package com.brilator.mdt.databeans;

/**
 * Simple POJO Bean to hold a Double Request order
 * 
 */
public class DoubleOrderDetailBean {

	/**
	 * All fields start as null. No defaults are applied.
	 */
	private String	orderId;
	private String	confNumber;

	private String	customerName;
	private String	pickupPublicPlaceName;
	private String	publicPlaceEntrance;
	private String	pickupStreet1;
	private String	pickupCityName;
	private String	pickupCityId;
	private String	pickupState;
	private String	destStreet1;
	private String	destCityName;
	private String	destCityId;
	private String	callbackNumber;
	private String	desiredPickupDate;
	private String	numPassengers;

	private String	cabType;
	private String	estimatedRate;
	/**
	 * Kept as text alongside estimatedRate, with no numeric format enforced.
	 */
	private String	discountedRate;
	private String	fleetId;
	/**
	 * canDouble and preferred are text flags. This bean fixes no set of allowed values.
	 */
	private String	canDouble;
	private String	preferred;
	private String	orderStatus;

	private String	specialInstructions;

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @param orderId the orderId to set
	 */
	public void setOrderId(final String orderId) {
		this.orderId = orderId;
	}

	/**
	 * @return the confNumber
	 */
	public String getConfNumber() {

		//  Left-pad the conf number with zeros to 5 digits 
		if (this.confNumber != null && this.confNumber.length() != 5) {
			// Loops 5 - length times. For "42" that is 3 passes, giving "00042". A value longer
			// than 5 makes the start negative, so it is returned unchanged.
			for (int i = 5 - this.confNumber.length(); i > 0; i--) {
				// Writes back into the field, so the padding sticks. Later calls find length 5 and
				// skip the loop.
				this.confNumber = "0" + this.confNumber;
			}
		}

		return confNumber;
	}

	/**
	 * @param confNumber the confNumber to set
	 */
	public void setConfNumber(final String confNumber) {
		// Stores the value as given. Padding happens only inside getConfNumber, and a null stored
		// here is returned as null by that getter.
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
	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	/**
	 * @return the pickupPublicPlaceName
	 */
	public String getPickupPublicPlaceName() {
		return pickupPublicPlaceName;
	}

	/**
	 * @param pickupPublicPlaceName the pickupPublicPlaceName to set
	 */
	public void setPickupPublicPlaceName(final String pickupPublicPlaceName) {
		this.pickupPublicPlaceName = pickupPublicPlaceName;
	}

	/**
	 * @return public place entrance 
	 */
	public String getPublicPlaceEntrance() {
		return publicPlaceEntrance;
	}

	/**
	 * @param publicPlaceEntrance the public place entrance to set
	 */
	public void setPublicPlaceEntrance(final String publicPlaceEntrance) {
		this.publicPlaceEntrance = publicPlaceEntrance;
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
	public void setPickupStreet1(final String pickupStreet1) {
		this.pickupStreet1 = pickupStreet1;
	}

	/**
	 * @return the pickupCityName
	 */
	public String getPickupCityName() {
		return pickupCityName;
	}

	/**
	 * @param pickupCityName the pickupCityName to set
	 */
	public void setPickupCityName(final String pickupCityName) {
		this.pickupCityName = pickupCityName;
	}

	/**
	 * @return the destStreet1
	 */
	public String getDestStreet1() {
		return destStreet1;
	}

	/**
	 * @param destStreet1 the destStreet1 to set
	 */
	public void setDestStreet1(final String destStreet1) {
		this.destStreet1 = destStreet1;
	}

	/**
	 * @return the pickupCityId
	 */
	public String getPickupCityId() {
		return pickupCityId;
	}

	/**
	 * @param pickupCityId the pickupCityId to set
	 */
	public void setPickupCityId(final String pickupCityId) {
		this.pickupCityId = pickupCityId;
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
	public void setPickupState(final String pickupState) {
		this.pickupState = pickupState;
	}

	/**
	 * @return the destCityName
	 */
	public String getDestCityName() {
		return destCityName;
	}

	/**
	 * @param destCityName the destCityName to set
	 */
	public void setDestCityName(final String destCityName) {
		this.destCityName = destCityName;
	}

	/**
	 * @return the destCityId
	 */
	public String getDestCityId() {
		return destCityId;
	}

	/**
	 * @param destCityId the destCityId to set
	 */
	public void setDestCityId(final String destCityId) {
		this.destCityId = destCityId;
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
	public void setCallbackNumber(final String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}

	/**
	 * @return the desiredPickupDate
	 */
	public String getDesiredPickupDate() {
		return desiredPickupDate;
	}

	/**
	 * @param desiredPickupDate the desiredPickupDate to set
	 */
	public void setDesiredPickupDate(final String desiredPickupDate) {
		this.desiredPickupDate = desiredPickupDate;
	}

	/**
	 * @return the numPassengers
	 */
	public String getNumPassengers() {
		return numPassengers;
	}

	/**
	 * @param numPassengers the numPassengers to set
	 */
	public void setNumPassengers(final String numPassengers) {
		this.numPassengers = numPassengers;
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
	public void setCabType(final String cabType) {
		this.cabType = cabType;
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
	public void setEstimatedRate(final String estimatedRate) {
		this.estimatedRate = estimatedRate;
	}

	/**
	 * @return the fleetId
	 */
	public String getFleetId() {
		return fleetId;
	}

	/**
	 * @param fleetId the fleetId to set
	 */
	public void setFleetId(final String fleetId) {
		this.fleetId = fleetId;
	}

	/**
	 * @return the canDouble
	 */
	public String getCanDouble() {
		return canDouble;
	}

	/**
	 * @param canDouble the canDouble to set
	 */
	public void setCanDouble(final String canDouble) {
		this.canDouble = canDouble;
	}

	/**
	 * @return the preferred
	 */
	public String getPreferred() {
		return preferred;
	}

	/**
	 * @param preferred the preferred to set
	 */
	public void setPreferred(final String preferred) {
		this.preferred = preferred;
	}

	/**
	 * @return the discountedRate
	 */
	public String getDiscountedRate() {
		return discountedRate;
	}

	/**
	 * @param discountedRate the discountedRate to set
	 */
	public void setDiscountedRate(final String discountedRate) {
		this.discountedRate = discountedRate;
	}

	/**
	 * @return the orderStatus
	 */
	public String getOrderStatus() {
		return orderStatus;
	}

	/**
	 * @param orderStatus the orderStatus to set
	 */
	public void setOrderStatus(final String orderStatus) {
		this.orderStatus = orderStatus;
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
	public void setSpecialInstructions(final String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	/**
	 * Reads the fields directly, so confNumber shows unpadded until getConfNumber has run once.
	 * Lists every field except customerName.
	 */
	@Override
	public String toString() {
		return "DoubleOrderDetailBean{" + "orderId=" + orderId + ", confNumber=" + confNumber + ", pickupPublicPlaceName=" + pickupPublicPlaceName + ", publicPlaceEntrance=" + publicPlaceEntrance
				+ ", pickupStreet1=" + pickupStreet1 + ", pickupCityName=" + pickupCityName + ", pickupCityId=" + pickupCityId + ", pickupState=" + pickupState + ", destStreet1=" + destStreet1
				+ ", destCityName=" + destCityName + ", destCityId=" + destCityId + ", callbackNumber=" + callbackNumber + ", desiredPickupDate=" + desiredPickupDate + ", numPassengers=" + numPassengers
				+ ", cabType=" + cabType + ", estimatedRate=" + estimatedRate + ", discountedRate=" + discountedRate + ", fleetId=" + fleetId + ", canDouble=" + canDouble + ", preferred=" + preferred
				+ ", orderStatus=" + orderStatus + ", specialInstructions=" + specialInstructions + '}';
	}

}
