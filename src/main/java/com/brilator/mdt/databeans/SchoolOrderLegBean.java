package com.brilator.mdt.databeans;

/**
 * One stop of a school order; the fields hold plain values with no checks. type drives the PICKUP
 * and DROPOFF counts in SchoolOrderBean, matched ignoring case. lat and lon are kept as text and
 * combined only when rationalCode is AT_DEFINED.
 */
public class SchoolOrderLegBean
{
	
	//Company defined ID for the particular leg of the school order
	private String sfdcLegId;
	
	//Vendor defined Place name
	private String placeName;
	
	//Vendor defined Address of the destination
	private String address;
	
	//Vendor defined type of destination Pickup, Drop off
	private String type;

	//Vendor defined code for how the coordinates were determined,
	//e.g. AT_DEFINED when lat/lon were given explicitly
	private String rationalCode;
	
	//Latitude coordinate of the leg location
	private String lat;
	
	//Longitude coordinate of the leg location
	private String lon;
	
	//Vendor defined special instruction for the driver for this leg
	private String specialInstructions;
	
	/**
	 * Read per index through SchoolOrderBean.getEntranceLink.
	 */
	private String entLink;
	
	/**
	 * Read per index through SchoolOrderBean.getEntranceName.
	 */
	private String entName;
	
	/**
	 * Shown trimmed in the legs summary, as "Unknown Passenger" when blank.
	 */
	private String passengerName;
	
	/**
	 * Left out of the legs summary when AppManager.isNorthCab() is true.
	 */
	private String callbackNumber;
	
	/**
	 * Counted per leg, separately from the order-level numberPass.
	 */
	private int numPassengers;
	
	/**
	 * Read per index through SchoolOrderBean.getLegStatus.
	 */
	private String legStatus;

	/**
	 * @return the sfdcLegId
	 */
	public String getSfdcLegId()
	{
		return sfdcLegId;
	}

	/**
	 * @param sfdcLegId the sfdcLegId to set
	 */
	public void setSfdcLegId(String sfdcLegId)
	{
		this.sfdcLegId = sfdcLegId;
	}
	
	/**
	 * @return the passengerName
	 */
	public String getPassengerName()
	{
		return passengerName;
	}

	/**
	 * @param passengerName the passengerName to set
	 */
	public void setPassengerName(String passengerName)
	{
		this.passengerName = passengerName;
	}

	/**
	 * @return the specialInstructions
	 */
	public String getSpecialInstructions()
	{
		return specialInstructions;
	}

	/**
	 * @param specialInstructions the specialInstructions to set
	 */
	public void setSpecialInstructions(String specialInstructions)
	{
		this.specialInstructions = specialInstructions;
	}

	/**
	 * @return the callbackNumber
	 */
	public String getCallbackNumber()
	{
		return callbackNumber;
	}

	/**
	 * @param callbackNumber the callbackNumber to set
	 */
	public void setCallbackNumber(String callbackNumber)
	{
		this.callbackNumber = callbackNumber;
	}

	/**
	 * @return the numPassengers
	 */
	public int getNumPassengers()
	{
		return numPassengers;
	}

	/**
	 * @param numPassengers the numPassengers to set
	 */
	public void setNumPassengers(int numPassengers)
	{
		this.numPassengers = numPassengers;
	}

	/**
	 * @return the legStatus
	 */
	public String getLegStatus(){
		return legStatus;
	}
	
	/**
	 * @param legStatus the legStatus to set
	 */
	public void setLegStatus(String legStatus){
		this.legStatus = legStatus;
	}
	
	/**
	 * @return the placeName
	 */
	public String getPlaceName()
	{
		return placeName;
	}

	/**
	 * @param placeName the placeName to set
	 */
	public void setPlaceName(String placeName)
	{
		this.placeName = placeName;
	}

	/**
	 * @return the address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address)
	{
		this.address = address;
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the rationalCode
	 */
	public String getRationalCode()
	{
		return rationalCode;
	}

	/**
	 * @param rationalCode the rationalCode to set
	 */
	public void setRationalCode(String rationalCode)
	{
		this.rationalCode = rationalCode;
	}

	/**
	 * @return the lat
	 */
	public String getLat()
	{
		return lat;
	}

	/**
	 * @param lat the lat to set
	 */
	public void setLat(String lat)
	{
		this.lat = lat;
	}

	/**
	 * @return the lon
	 */
	public String getLon()
	{
		return lon;
	}

	/**
	 * @param lon the lon to set
	 */
	public void setLon(String lon)
	{
		this.lon = lon;
	}
	
	/**
	 * @return the entLink
	 */
	public String getEntLink()
	{
		return entLink;
	}

	/**
	 * @param entLink the entLink to set
	 */
	public void setEntLink(String entLink)
	{
		this.entLink = entLink;
	}
	
	/**
	 * @return the entName
	 */
	public String getEntName()
	{
		return entName;
	}

	/**
	 * @param entName the entName to set
	 */
	public void setEntName(String entName)
	{
		this.entName = entName;
	}

}
