/*
 * Holds the logged-in cab's settings and session state: cab and driver numbers, auth token, device
 * and printer options, fleet flags and timing markers. Most members are plain accessors, but a few
 * derive values. The LED port is taken from a comma list, test cabs are matched against a fixed
 * set of numbers, and out-of-zone bidding is checked against a time window set per weekday. The
 * text message list is static, so all instances share it: setTextMessageList replaces its contents
 * and getTextMessageList returns a filtered copy. Two setters reach into other parts of the app:
 * clearing the COVID-question flag saves a timestamp through AppManager, and the assigned-order
 * flag starts or stops an animation through UIManager.
 */
package com.brilator.mdt.app;

import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CabData {
	
	/**
	 * This formatter and the next one are static and used only by isBidWithinAllowedTime, which
	 * joins today's date with a configured time to build the window bounds.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Static, so every instance sees the same messages. It is final, so setTextMessageList clears
	 * and refills it instead of replacing it.
	 */
	private final static List<TextMessageBean> textMessageList = new ArrayList<TextMessageBean>();
	/**
	 * A fixed set of cab numbers, filled once by the static block and read by isTestCab.
	 */
	private final static ArrayList<String> testCabNumbers = new ArrayList<String>();
	private String driverNumber = "";
	private String cabNumber = "";
	private String authToken = null;
	private String radioChannel = "";
	private String macAddress = "";
	private String ledPort = "";
	private String addressSize = "32";
	private String backSeat = "";
	private boolean bsmPush = false;
	private String topLightType = "";
	private boolean showQuiz = false;
	private boolean autoNavigate = true;
	private String state = "ILLINOIS"; //default
	private String company = "AT"; //default
	/**
	 * Starts at -1 until setLastBSMCheck stores a time. lastAssignedOrderCheck and
	 * lastCategoryCheck below follow the same convention.
	 */
	private long lastBSMCheck = -1;
	private String fleetId = "-1";
	private boolean schoolCab = false;
	private boolean schoolSpecial = false;
	private boolean van = false;
	private String rating = "";
	private String divisionId = "";
	/**
	 * Maps a Calendar day-of-week number (Sunday 1 through Saturday 7) to a window string of the
	 * form start-end, each part in HH:mm. isBidWithinAllowedTime reads it.
	 */
	private Map<Integer, String> outOfZoneBidTimeConfig = new HashMap<Integer, String>();
	private int printerPaperSize = -1;
	private boolean skipLineFeed = false;
	private String covidMsg = "";
	private String workChecklistMsg = "";
	private boolean loggingIn = false;
	private boolean askCovidQuestions = true;
	private boolean hasAssignedOrder = false;
	private long lastAssignedOrderCheck = -1;
	private String driverCategory = null;
	private long lastCategoryCheck = -1;
	private boolean allowOutOfZoneBroadcasts = true;
	/**
	 * Stays null until a setter supplies a list; there is no empty default.
	 */
	private List<String> driversWithPaymentDevice = null;
	private int minsToIdleForAssignRides = 0;
	private int minsToPickupForAssignRides = 0;

	static {
		testCabNumbers.add("9111");
		testCabNumbers.add("9119");
		testCabNumbers.add("9118");
		testCabNumbers.add("911");
		testCabNumbers.add("9995");
		testCabNumbers.add("9992");
		testCabNumbers.add("8300");
		testCabNumbers.add("8338");
	}

	public CabData() {
	}

	/**
	 * @return the cabNumber
	 */
	public String getCabNumber() {
		return cabNumber;
	}

	/**
	 * @param cabNumber
	 *            the cabNumber to set
	 */
	public void setCabNumber(String cabNumber) {
		// Trimmed so that isTestCab can compare exact list entries. A null argument throws
		// NullPointerException from trim.
		this.cabNumber = cabNumber.trim();
	}

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * @param authToken
	 *            the authToken to set
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * @return the driverNumber
	 */
	public String getDriverNumber() {
		return driverNumber;
	}

	/**
	 * @param driverNumber
	 *            the driverNumber to set
	 */
	public void setDriverNumber(String driverNumber) {
		this.driverNumber = driverNumber;
	}

	/**
	 * @return the radioChannel
	 */
	public String getRadioChannel() {
		return radioChannel;
	}

	/**
	 * @param radioChannel
	 *            the radioChannel to set
	 */
	public void setRadioChannel(String radioChannel) {
		this.radioChannel = radioChannel;
	}

	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * get all excluded ports
	 *
	 * @return the comma separated port list
	 */
	public String getExludedPorts() {
		// Returns the whole stored comma-separated string, whereas getLedPort returns only its
		// first entry.
		return this.ledPort;
	}

	public String getLedPort() {
		// assume always first one
		if (ledPort != null && !"".equals(ledPort.trim())) {
			// Example: " 5, 7,9" gives "5". A null or blank value skips the split and is returned
			// unchanged.
			return ledPort.split(",")[0].trim();
		}
		return ledPort;
	}

	public void setLedPort(String ledPort) {
		this.ledPort = ledPort;
	}

	public String getAddressSize() {
		return addressSize;
	}

	public void setAddressSize(String addressSize) {
		this.addressSize = addressSize;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getBackSeat() {
		return backSeat;
	}

	public void setBackSeat(String backSeat) {
		this.backSeat = backSeat;
	}

	public boolean hasBsmPush() {
		return bsmPush;
	}

	public void setBsmPush(boolean bsmPush) {
		this.bsmPush = bsmPush;
	}

	public String getTopLightType() {
		return topLightType;
	}

	public void setTopLightType(String topLightType) {
		this.topLightType = topLightType;
	}

	public boolean isShowQuiz() {
		return showQuiz;
	}

	public void setShowQuiz(boolean showQuiz) {
		this.showQuiz = showQuiz;
	}

	public boolean isAutoNavigate() {
		return autoNavigate;
	}

	public void setAutoNavigate(boolean autoNavigate) {
		this.autoNavigate = autoNavigate;
	}

	public String cabPlusMacNum() {
		// Example: cab "123" and address "AB" give "123+AB".
		return cabNumber + "+" + macAddress;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public long getLastBSMCheck() {
		return lastBSMCheck;
	}

	public void setLastBSMCheck(long lastBSMCheck) {
		this.lastBSMCheck = lastBSMCheck;
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}

	public boolean isSchoolCab() {
		return schoolCab;
	}

	public void setSchoolCab(boolean schoolCab) {
		this.schoolCab = schoolCab;
	}

	public boolean isSchoolSpecial() {
		return schoolSpecial;
	}

	public void setSchoolSpecial(boolean schoolSpecial) {
		this.schoolSpecial = schoolSpecial;
	}

	public boolean isVan() {
		return van;
	}

	public void setVan(boolean van) {
		this.van = van;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public boolean isTestCab() {
		// A null cabNumber gives false. Matching is exact string equality, so a number with
		// leading zeros or extra text is not a test cab.
		return (cabNumber != null && testCabNumbers != null && testCabNumbers.contains(cabNumber)) ? true : false;
	}

	public ArrayList<TextMessageBean> getTextMessageList(String status) {
		// This local name shadows the static field but refers to the same shared list.
		List<TextMessageBean> textMessageList = CabData.textMessageList;
		ArrayList<TextMessageBean> list = null;
		// Returns null, not an empty list, both when there are no messages and when none pass the
		// filter, so callers must check for null.
		if (textMessageList != null && !textMessageList.isEmpty()) {
			list = new ArrayList<TextMessageBean>();
			if (AppUtils.isNotEmptyAndNull(status)) { // apply status filter
				for (TextMessageBean msg : textMessageList) {
					// A message with a null status passes every filter; any other status must
					// equal the filter exactly.
					if (msg.getStatus() == null || msg.getStatus().equals(status)) {
						list.add(msg);
					}
				}
			} else { //no filter
				// Copies references into a new list. The caller may change the returned list
				// without touching the stored one, but the message beans themselves are shared.
				list.addAll(textMessageList);
			}
		}
		return (list != null && !list.isEmpty()) ? list : null;
	}

	public void setTextMessageList(List<TextMessageBean> list) {
		// The list is cleared first, so passing null or an empty list empties the stored messages.
		CabData.textMessageList.clear();
		if (list != null && !list.isEmpty()) {
			for (TextMessageBean bean : list) {
				CabData.textMessageList.add(bean);
			}
		}
	}

	public String getDivisionId() {
		return divisionId;
	}

	public void setDivisionId(String divisionId) {
		this.divisionId = divisionId;
	}

	public Map<Integer, String> getOutOfZoneBidTimeConfig() {
		return outOfZoneBidTimeConfig;
	}

	public void setOutOfZoneBidTimeConfig(Map<Integer, String> outOfZoneBidTimeConfig) {
		// Stores the given map itself. A null or empty map makes isBidWithinAllowedTime return
		// false.
		this.outOfZoneBidTimeConfig = outOfZoneBidTimeConfig;
	}

	public int getPrinterPaperSize() {
		return printerPaperSize;
	}

	public void setPrinterPaperSize(int printerPaperSize) {
		this.printerPaperSize = printerPaperSize;
	}

	public boolean shouldSkipLineFeed() {
		return skipLineFeed;
	}

	public void setSkipLineFeed(boolean skipLineFeed) {
		this.skipLineFeed = skipLineFeed;
	}

	/**
	 * Returns true only when today's entry exists, splits into exactly two parts, both parts
	 * parse, and the current moment lies between them with both ends included.
	 */
	public boolean isBidWithinAllowedTime() {

		boolean allowed = false;
		if (outOfZoneBidTimeConfig != null && outOfZoneBidTimeConfig.size() > 0) {
			// check if it is valid day
			Calendar cal = Calendar.getInstance();
			// The key is Calendar.DAY_OF_WEEK, so Sunday looks up key 1 and Saturday looks up key
			// 7.
			String timeInterval = outOfZoneBidTimeConfig.get(cal.get(Calendar.DAY_OF_WEEK));
			if (timeInterval != null && !"".equals(timeInterval.trim())) {
				// Example: "08:00-17:30" gives start 08:00 and end 17:30 on today's date; a string
				// with no dash or with two dashes is rejected.
				String[] arr = timeInterval.split("-"); // need to be 2
				if (arr.length == 2) {
					// check if the current time lies within today's interval
					try {
						// Each bound is built as today's "yyyy-MM-dd" plus the configured time. A
						// time that fails to parse throws, the exception is swallowed, and the
						// result stays false.
						Date start = DATE_TIME_FORMAT.parse(DATE_FORMAT.format(cal.getTime()) + " " + arr[0].trim());
						Date end = DATE_TIME_FORMAT.parse(DATE_FORMAT.format(cal.getTime()) + " " + arr[1].trim());
						// Both bounds fall on the same day, so a window such as "22:00-02:00"
						// never contains the current time.
						if (start.getTime() <= cal.getTimeInMillis() && cal.getTimeInMillis() <= end.getTime()) {
							allowed = true;
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		return allowed;
	}
	
	/**
	 * Returns true at any time unless AppManager reports a north cab. In that case it is true only
	 * on Monday before noon, local time.
	 */
	public boolean isValidOpenOrderReadTimeForOutOfZoneCabs() {
		
		boolean allowed = false;
		Calendar cal = Calendar.getInstance();
		if (AppManager.isNorthCab()) { //Monday before noon only
			// HOUR_OF_DAY is 0 to 23, so Monday 11:59 passes and Monday 12:00 does not.
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && cal.get(Calendar.HOUR_OF_DAY) < 12) {
					allowed = true;
			}
			
		} else {
			allowed = true; //always
		}
		
		return allowed;
	}

	public String getCovidMsg() {
		return covidMsg;
	}

	public void setCovidMsg(String covidMsg) {
		this.covidMsg = covidMsg;
	}

	public String getWorkChecklistMsg() {
		return workChecklistMsg;
	}

	public void setWorkChecklistMsg(String workChecklistMsg) {
		this.workChecklistMsg = workChecklistMsg;
	}

	public boolean isLoggingIn() {
		return loggingIn;
	}

	public void setLoggingIn(boolean loggingIn) {
		this.loggingIn = loggingIn;
	}

	public boolean shouldAskCovidQuestions() {
		return askCovidQuestions;
	}

	public void setAskCovidQuestions(boolean askCovidQuestions) {
		this.askCovidQuestions = askCovidQuestions;
		// Only clearing the flag records the current time through AppManager; setting it to true
		// saves nothing.
		if (!askCovidQuestions) {
			AppManager.saveCovidQuestionTimestamp(System.currentTimeMillis());
		}
	}

	public boolean isHasAssignedOrder() {
		return hasAssignedOrder;
	}

	public void setHasAssignedOrder(boolean hasAssignedOrder) {
		this.hasAssignedOrder = hasAssignedOrder;
		// When no UIManager instance exists, only the flag changes and no animation call is made.
		if (UIManager.getInstance() != null) {
			UIManager.getInstance().startStopAssignedRideAnimation(hasAssignedOrder);
		}
	}

	public String getDriverCategory() {
		return driverCategory;
	}

	public void setDriverCategory(String driverCategory) {
		this.driverCategory = driverCategory;
	}

	public long getLastAssignedOrderCheck() {
		return lastAssignedOrderCheck;
	}

	public void setLastAssignedOrderCheck(long lastAssignedOrderCheck) {
		this.lastAssignedOrderCheck = lastAssignedOrderCheck;
	}

	public long getLastCategoryCheck() {
		return lastCategoryCheck;
	}

	public void setLastCategoryCheck(long lastCategoryCheck) {
		this.lastCategoryCheck = lastCategoryCheck;
	}

	public boolean isAllowOutOfZoneBroadcasts() {
		return allowOutOfZoneBroadcasts;
	}

	public void setAllowOutOfZoneBroadcasts(boolean allowOutOfZoneBroadcasts) {
		this.allowOutOfZoneBroadcasts = allowOutOfZoneBroadcasts;
	}

	public List<String> getDriversWithPaymentDevice() {
		return driversWithPaymentDevice;
	}

	public void setDriversWithPaymentDevice(List<String> driversWithPaymentDevice) {
		// Stores the caller's list reference as given; null is accepted.
		this.driversWithPaymentDevice = driversWithPaymentDevice;
	}

	public int getMinsToIdleForAssignRides() {
		return minsToIdleForAssignRides;
	}

	public void setMinsToIdleForAssignRides(int minsToIdleForAssignRides) {
		this.minsToIdleForAssignRides = minsToIdleForAssignRides;
	}

	public int getMinsToPickupForAssignRides() {
		return minsToPickupForAssignRides;
	}

	public void setMinsToPickupForAssignRides(int minsToPickupForAssignRides) {
		this.minsToPickupForAssignRides = minsToPickupForAssignRides;
	}
}
