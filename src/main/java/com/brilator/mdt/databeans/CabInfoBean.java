package com.brilator.mdt.databeans;

import java.util.List;
import java.util.Map;

/**
 * Per-cab settings. Equipment fields are free text, feature switches are booleans, and the numeric
 * settings carry their own defaults.
 */
public class CabInfoBean {

	private String	cabNumber;
	private String	fleetId;
	private String	divisionId;

	//  Equipment 

	private String	radio;
	private String	meter;
	private String	pager;
	private String	swipe;
	private String	carPhone;
	private String	laptop;
	private String	os;
	private String	led;

	private String	backseat;

	private String	backseatPush;
	private String	printerPaperSize;
	/**
	 * The primitive booleans school, sbp and schoolSpecial default to false.
	 */
	private boolean	school;

	private boolean	sbp;

	private boolean	schoolSpecial;

	private String authToken;

	private String covidMsg;

	private String workChecklistMsg;
	
	/**
	 * Null until set. The getter returns the stored map itself, so changes made by a caller show
	 * up in this bean.
	 */
	private Map<Integer, String>  outOfZoneBidTimeConfig;
	
	/**
	 * Starts at -1 rather than 0, so a reader can tell a value that was never set from an explicit
	 * zero.
	 */
	private int schoolOrderNoLoadWait = -1;
	
	/**
	 * Also -1 until set, for the same reason.
	 */
	private int onSiteDistance = -1;

	/**
	 * Defaults to true, unlike the other booleans here, so out-of-zone broadcasts stay on unless
	 * turned off.
	 */
	private boolean allowOutOfZoneBroadcasts = true;
	
	/**
	 * Null, not an empty list, until set. Callers have to check for null before iterating.
	 */
	private List<String> driversWithPaymentDevice = null;
	
	/**
	 * Defaults to 5 when never set. The setter does no range check, so zero or negative values are
	 * kept.
	 */
	private int minsToIdleForAssignRides = 5;
	
	/**
	 * Defaults to 10 when never set. No range check here either.
	 */
	private int minsToPickupForAssignRides = 10;

    /**
	 * @return the cabNumber
	 */
	public String getCabNumber() {
		return cabNumber;
	}

	/**
	 * @param cabNumber the cabNumber to set
	 */
	public void setCabNumber(final String cabNumber) {
		this.cabNumber = cabNumber;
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
	 * @return the divisionId
	 */
	public String getDivisionId() {
		return divisionId;
	}

	/**
	 * @param divisionId the divisionId to set
	 */
	public void setDivisionId(final String divisionId) {
		this.divisionId = divisionId;
	}

	/**
	 * @return the radio
	 */
	public String getRadio() {
		return radio;
	}

	/**
	 * @param radio the radio to set
	 */
	public void setRadio(final String radio) {
		this.radio = radio;
	}

	/**
	 * @return the meter
	 */
	public String getMeter() {
		return meter;
	}

	/**
	 * @param meter the meter to set
	 */
	public void setMeter(final String meter) {
		this.meter = meter;
	}

	/**
	 * @return the pager
	 */
	public String getPager() {
		return pager;
	}

	/**
	 * @param pager the pager to set
	 */
	public void setPager(final String pager) {
		this.pager = pager;
	}

	/**
	 * @return the swipe
	 */
	public String getSwipe() {
		return swipe;
	}

	/**
	 * @param swipe the swipe to set
	 */
	public void setSwipe(final String swipe) {
		this.swipe = swipe;
	}

	/**
	 * @return the carPhone
	 */
	public String getCarPhone() {
		return carPhone;
	}

	/**
	 * @param carPhone the carPhone to set
	 */
	public void setCarPhone(final String carPhone) {
		this.carPhone = carPhone;
	}

	/**
	 * @return the laptop
	 */
	public String getLaptop() {
		return laptop;
	}

	/**
	 * @param laptop the laptop to set
	 */
	public void setLaptop(final String laptop) {
		this.laptop = laptop;
	}

	/**
	 * @return the os
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @param os the os to set
	 */
	public void setOs(final String os) {
		this.os = os;
	}

	/**
	 * @return the led
	 */
	public String getLed() {
		return led;
	}

	/**
	 * @param led the led to set
	 */
	public void setLed(final String led) {
		this.led = led;
	}

	/**
	 * @return the backseat
	 */
	public String getBackseat() {
		return backseat;
	}

	/**
	 * @param backseat the backseat to set
	 */
	public void setBackseat(final String backseat) {
		this.backseat = backseat;
	}

	/**
	 * @return the backseatPush
	 */
	public String getBackseatPush() {
		return backseatPush;
	}

	/**
	 * @param backseatPush the backseatPush to set
	 */
	public void setBackseatPush(final String backseatPush) {
		this.backseatPush = backseatPush;
	}

	/**
	 * @return the printerPaperSize
	 */
	public String getPrinterPaperSize() {
		return printerPaperSize;
	}

	/**
	 * @param printerPaperSize the printerPaperSize to set
	 */
	public void setPrinterPaperSize(final String printerPaperSize) {
		this.printerPaperSize = printerPaperSize;
	}

	public boolean isSchool() {
		return school;
	}

	public void setSchool(final boolean school) {
		this.school = school;
	}

	public boolean isSbp() {
		return sbp;
	}

	public void setSbp(final boolean sbp) {
		this.sbp = sbp;
	}

	public boolean isSchoolSpecial() {
		return schoolSpecial;
	}

	public void setSchoolSpecial(final boolean schoolSpecial) {
		this.schoolSpecial = schoolSpecial;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}

	
	public String getCovidMsg() {
		return covidMsg;
	}

	
	public void setCovidMsg(final String covidMsg) {
		this.covidMsg = covidMsg;
	}

	
	public String getWorkChecklistMsg() {
		return workChecklistMsg;
	}

	
	public void setWorkChecklistMsg(final String workChecklistMsg) {
		this.workChecklistMsg = workChecklistMsg;
	}

	
	/**
	 * Returns the stored reference, not a copy.
	 */
	public Map<Integer, String> getOutOfZoneBidTimeConfig() {
		return outOfZoneBidTimeConfig;
	}

	
	public void setOutOfZoneBidTimeConfig(final Map<Integer, String> outOfZoneBidTimeConfig) {
		this.outOfZoneBidTimeConfig = outOfZoneBidTimeConfig;
	}

	
	public int getSchoolOrderNoLoadWait() {
		return schoolOrderNoLoadWait;
	}

	
	public void setSchoolOrderNoLoadWait(final int schoolOrderNoLoadWait) {
		this.schoolOrderNoLoadWait = schoolOrderNoLoadWait;
	}

	
	public int getOnSiteDistance() {
		return onSiteDistance;
	}

	
	public void setOnSiteDistance(final int onSiteDistance) {
		this.onSiteDistance = onSiteDistance;
	}

	
	public boolean isAllowOutOfZoneBroadcasts() {
		return allowOutOfZoneBroadcasts;
	}

	
	public void setAllowOutOfZoneBroadcasts(final boolean allowOutOfZoneBroadcasts) {
		this.allowOutOfZoneBroadcasts = allowOutOfZoneBroadcasts;
	}

	
	/**
	 * Returns the stored list, which may be null.
	 */
	public List<String> getDriversWithPaymentDevice() {
		return driversWithPaymentDevice;
	}

	public void setDriversWithPaymentDevice(final List<String> driversWithPaymentDevice) {
		this.driversWithPaymentDevice = driversWithPaymentDevice;
	}

	
	public int getMinsToIdleForAssignRides() {
		return minsToIdleForAssignRides;
	}

	
	public void setMinsToIdleForAssignRides(final int minsToIdleForAssignRides) {
		this.minsToIdleForAssignRides = minsToIdleForAssignRides;
	}

	
	public int getMinsToPickupForAssignRides() {
		return minsToPickupForAssignRides;
	}

	
	public void setMinsToPickupForAssignRides(final int minsToPickupForAssignRides) {
		this.minsToPickupForAssignRides = minsToPickupForAssignRides;
	}
}
