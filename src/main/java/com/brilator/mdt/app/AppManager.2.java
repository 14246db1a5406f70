package com.brilator.mdt.app;
import android.util.Log;
import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.R;
import com.brilator.mdt.loc.PositionData;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.loc.ProgressToOrder;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.TopLightUtils;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

public class AppManager {

	private static String lastZoneKeypad = null;

	/**
	 * Off-post radius in yards, compared against the post distance in setGPSStatus.
	 */
	private static int radius = 300;

    private static String driverId = null;

    private static String driverName = "";

	private static StatusData statusData = new StatusData();

	private static CabData cabData = new CabData();

    // queue messages sent from dispatcher to show in the display
    private static TreeMap<Long, String> queueMsgs = new TreeMap<Long, String>();

	// order messages sent from dispatcher to show in the display
	private static TreeMap<Long, String> orderMsgs = new TreeMap<Long, String>();

	private static Vector<String> orderVoiceMsgs = new Vector<String>();

	/**
	 * The location of the GPS when the ONSITE message was received, or the
	 * pickup location if the cab was close enough to it.
	 */
	private static Coordinate onSiteLocation = null;

	private static String channelMode = "Auto"; // A,B,C or Auto

	// server connection lost time
	private static Date noSignalTime = null;

	private static Date noGPSTime = null;

	// GPS Status true: Active; false: Inactive
	private static boolean lastGPSStatus = false;

	// How Long request flag
	private static boolean howLongRequest = false;

	// cab ON POST longitude and latitude, last received on POST command
	private static String postLongitude = null;

	private static String postLatitude = null;

	// position provider instance
	private static PositionProvider posProvider = null;

    /**
     * Starts true, so no automatic zone messages are sent until it is set to false.
     */
    private static boolean noZoneLogin = true;

	public static void setRadius(int radius) {
		AppManager.radius = radius;
	}

	public static String getLastZoneKeypad() {
		return lastZoneKeypad;
	}

	public static void setLastZoneKeypad(String lastZoneKeypad) {
		AppManager.lastZoneKeypad = lastZoneKeypad;
	}

	public static String getPostLatitude() {
		return postLatitude;
	}

	public static void setPostLatitude(String postLatitude) {
		AppManager.postLatitude = postLatitude;
	}

	public static String getPostLongitude() {
		return postLongitude;
	}

	public static void setPostLongitude(String postLongitude) {
		AppManager.postLongitude = postLongitude;
	}

	public static StatusData getStatusData() {
		return statusData;
	}

	public static CabData getCabData() {
		return cabData;
	}

    public static TreeMap<Long, String> getQueueMessages() {
        return queueMsgs;
    }

    /**
     * Returns 0 if the map is null.
     */
    public static int getQueueMsgCount() {
        int count = 0;
        if (queueMsgs != null) {
            count = queueMsgs.size();
        }
        return count;
    }

	public static TreeMap<Long, String> getOrderMessages() {
		return orderMsgs;
	}

	public static int getOrdersMsgCount() {
		int count = 0;
		if (orderMsgs != null) {
			count = orderMsgs.size();
		}
		return count;
	}

	public static Vector<String> getOrderVoiceMessages() {
		return orderVoiceMsgs;
	}

	public static void resetNoSignalTime() {
		// server, network connection status
		noSignalTime = null;
	}

	public static void evaluateTextMessage(String message) {
		// Any text containing "ORD" lands here. While logged out, the cab is first put on post in
		// zone "00" at its current position and marked logged in.
		if (message.indexOf("ORD") != -1) {
			if (statusData.isLogOut()) {
				// if currently logged out, put the cab on post
				statusData.setCabPosted(true);
				// set the on post location
				PositionData posData = posProvider.getPositionData();
				setPostLongitude(posData.getLongitude());
				setPostLatitude(posData.getLatitude());
				ZoneDataBean zb = LocationManager.getInstance().getZone("00");
				posData.setZone(zb);
				posData.setLastPostZone(zb);
				statusData.setLogOut(false);
				showAndSpeakMessage(R.string.CAB_ON_POST);
			}
			String[] parts = message.split(" ");
			// Only an exact two-token "ORD <n>" updates the airport position; a non-numeric n is
			// ignored silently.
			if ("ORD".equals(parts[0]) && parts.length == 2) {
				try {
					ProgressToOrder.setPosAtAirport(Integer.parseInt(parts[1]));
				} catch (Exception e) {
				}
			}
		} else if (message.startsWith("Ready") || message.indexOf("CONF:") != -1
				|| message.startsWith("ZQuery")) {
			// nothing to do
		} else if (message.startsWith("Break started from")) {
			// display break time dialog
			message = message.replaceAll("<br/>", "");
			if (message.contains("Duration:") && message.contains("Minutes")) {
				try {
					// The 9 added to the index skips the 9 characters of "Duration:" itself.
					String time = message.substring(
							message.indexOf("Duration:") + 9, message
									.indexOf("Minutes")).trim();
					// The value between "Duration:" and "Minutes" is minutes, converted to
					// milliseconds; "Duration: 15 Minutes" gives 15 * 60 * 1000 = 900000 ms. A
					// non-numeric value is caught below and no dialog is shown.
					long duration = Long.parseLong(time) * 60 * 1000;
					if (UIManager.getInstance() != null) {
						UIManager.getInstance().showBreakTimerDialog(duration);
					}
				} catch (Exception e) {
					Log.e("AppManager",
							"Failed to show break time dialog", e);
				}
			}
		} else if (message.startsWith("Auto How Long")) {
			// auto how long message
			MsgManager.sendMessage("5A:", true);
		} else if (message.startsWith("Auto Distance Request")) {
			// auto distance request
			MsgManager.sendMessage("ADR", true);
		} else if (message.startsWith("You are registered")) {
			int index = message.indexOf("Driver:");
			if (index > -1) {
			    String drvNo = message.substring(index);
				// Subtracting 1 drops the separator character in front of "Driver:" so the
				// remaining text can still be matched by the prefixes below.
				message = message.substring(0, index - 1);
				// The driver id is taken only from the first registration that carries one; later
				// ones never overwrite it. When the quiz is on and validation fails, the cab is
				// logged out and driverId stays null.
				if (driverId == null) {
					index = drvNo.indexOf("Name:");
					if (index > -1) {
						driverName = drvNo.substring(index);
						// As above, the character in front of "Name:" is dropped along with the
						// name.
						drvNo = drvNo.substring(0, index - 1);
						driverName = driverName
								.replaceFirst("Name:", "");
					}
					drvNo = drvNo.replaceFirst("Driver:",
							"");
					if (getCabData().isShowQuiz()
							&& !validateDriverStatus(drvNo)) {
						statusData.setLogOut(true);
						showAndSpeakMessage(R.string.CAB_LOG_OUT);
					} else
						driverId = drvNo;
				}
			}
			// 10-7 returns early, so none of the login or 10-8 handling below runs for it.
			if (message.startsWith("You are registered 10-7.")) {
				setNoZoneLogin(true);
				statusData.setLogOut(true);
				MsgManager.clearCabStatus();
				if (UIManager.getInstance() != null)
					UIManager.getInstance().showStartupScreen();
				return;
			}
			boolean inZonePost = false;
			if (message.startsWith("You are registered in route.")) {
				setNoZoneLogin(true);
				statusData.setAcceptOrder(true);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showOrderAcceptedScreen();
					UIManager.getInstance().displayMessage(
							getCurrentOffsetTime(),
							R.string.ACCEPT_ORDER_MSG);
				}
				speakAsync(R.string.ACCEPT_ORDER_MSG);
				if (getStatusData().getDestZone() == null) {
					MsgManager.sendToBackSeat("ACCEPTED");
				} else {
					MsgManager.sendToBackSeat("ACCEPTED");
				}
			} else if (message.startsWith("You are registered at pickup.")) {
				setNoZoneLogin(true);
				statusData.setOnSite(true);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showOnSiteScreen(true);
					UIManager.getInstance().displayMessage(
							getCurrentOffsetTime(), R.string.ONSITE_MSG);
				}
				speakAsync(R.string.ONSITE_MSG);
				MsgManager.sendToBackSeat("ONSITE");
				sendRateToBackseat();
				if(getCabData()!=null && getCabData().getFleetId().equals("1")) {
					showAndSpeakMessage(R.string.SEATBELT_REMINDER,true,1,2000);
				}
			} else if (message.startsWith("You are registered loaded.")) {
				setNoZoneLogin(true);
				orderLoaded();
			} else {
				// Any other registration text counts as an in-zone login, which is the only case
				// that sends a zone change below.
				inZonePost = true;
			}
			// The logged-out state is cleared only once a driver id is known.
			if (driverId != null && statusData.isLogOut()) {
				statusData.setLogOut(false);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showMainScreen();
				}
				if (inZonePost) {
					boolean isInExpandedZone = false;
					// If the cab was posted from an expanded zone and locatePoint still places it
					// somewhere, no zone change is sent, so the post is kept.
					if (message.startsWith("You are registered in Zone") && getStatusData().isCabPosted() && getStatusData().isCabPostedFromExpandedZone()) {
						PositionData posData = posProvider.getPositionData();
						Coordinate c = new Coordinate(posData.getLatitude(),posData.getLongitude());
						String mZone = LocationManager.getInstance().locatePoint(c, 4);
						if (!"OUT OF BOUNDS".equalsIgnoreCase(mZone)) {
							isInExpandedZone = true;
						}
					}
					if (!isInExpandedZone) {
						sendZoneChangeMessage(getPosProvider()
							.getPositionData().getZone());
					}
					showAndSpeakMessage(R.string.CAB_LOG_IN);
				}
			}
			if (message.startsWith("You are registered 10-8.")) {
				getStatusData().setTenEight(true);
				MsgManager
						.clearCabStatus(!isNoZoneLogin());
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showMainScreen(false, true);
				}
                retrieveDoubleOrdersList(true);
                checkForBirthday();
			}
		}
	}

	/**
	 * Files are scanned in order and the first one that returns ends the scan. MHOW, TX, Q111 and
	 * files ignored while logged out fall through to the next file. Returns true for MREADY, for
	 * N00, or when no file returned; otherwise false.
	 */
	public static boolean evaluateVoiceMessage(String[] files) {
		for (int i = 0; i < files.length; i++) {
			if ("T8.WAV".equalsIgnoreCase(files[i])) {
				applicationLogin();
				return false;
			} else if ("TTIME.WAV".equalsIgnoreCase(files[i])) {
				applicationLogin();
				if (statusData.isLogOut()) {
					statusData.setLogOut(false);
					sendZoneChangeMessage(getPosProvider()
						.getPositionData().getZone());
					showAndSpeakMessage(R.string.CAB_LOG_IN);
				}
				return false;
			} else if ("CANNOT107.WAV".equalsIgnoreCase(files[i])) {
				applicationLogin();
				if (statusData.isLogOut()) {
					statusData.setLogOut(false);
					sendZoneChangeMessage(getPosProvider()
						.getPositionData().getZone());
					if (UIManager.getInstance() != null) {
						UIManager.getInstance().showMainScreen();
					}
					showAndSpeakMessage(R.string.CAB_LOG_IN);
				}
				speakAsync(R.string.FINISH_BEFORE_10_7);
				return false;
			} else if ("M108REQ.WAV".equalsIgnoreCase(files[i])) {
				showAndSpeakMessage(R.string.CAB_LOG_OUT);
				statusData.setLogOut(true);
				MsgManager.clearCabStatus();
				if (UIManager.getInstance() != null)
					UIManager.getInstance().showStartupScreen();
				speakAsync(R.string.TEN_EIGHT_REQ);
				return false;
			} else if ("MHOW.WAV".equalsIgnoreCase(files[i])) {
				// auto how long request
				MsgManager.sendMessage("5A:", true);
				if (getStatusData().isAcceptOrder()
						|| getStatusData().isOnSite()) {
					howLongRequest = true;
					String[] howLongFiles = new String[] { "HLong.wav" };
					speakAsync(R.string.HOW_LONG, true);
					if (UIManager.getInstance() != null) {
						UIManager.getInstance().showHowLongReplyDialog();
					}
				}
			} else if ("TX.WAV".equalsIgnoreCase(files[i])) {
				String[] channelFiles = new String[] { "10X.wav" };
			} else if (statusData.isLogOut()) {
				// the following are ignored while logged out
			} else if ("MREADY.WAV".equalsIgnoreCase(files[i])) {
				return true;
			} else if ("T00.WAV".equalsIgnoreCase(files[i])) {
				statusData.setOnSite(true);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showOnSiteScreen(true);
					if(getCabData()!=null && getCabData().getFleetId().equals("1")) {
						showAndSpeakMessage(R.string.SEATBELT_REMINDER,true,1,2000);
					}
				} else {
					// With no UI, the customer name goes to the top light on a separate thread so
					// this call does not wait on it.
					final String custName = getCustomerNameForTopLight();
					if (custName != null && !"".equals(custName.trim())) {
						new Thread() {
							@Override
							public void run() {
								TopLightUtils.displayMessage(custName, true);
							}
						}.start();
					}
				}

				PositionData curPos = getPosProvider().getPositionData();
				onSiteLocation = new Coordinate(curPos.getLatitude(), curPos
						.getLongitude());
				Coordinate pickupLocation = getOrderPosition();
				double osDistance = AppUtils.calculateDistance(onSiteLocation,
						pickupLocation);
				// miles to yards (1 mile = 1760 yards); if close enough to the
				// pickup, use the pickup location as the on site location
				if (1760 * osDistance < getOnSiteRadius() + 100) {
					onSiteLocation = pickupLocation;
				}
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(getCurrentOffsetTime(),
							R.string.ONSITE_MSG);
				}
				MsgManager.sendToBackSeat("ONSITE");
				sendRateToBackseat();
				speakAsync(R.string.ONSITE_MSG);
				return false;
			} else if ("T6.WAV".equalsIgnoreCase(files[i])) {
				if (statusData.isOnSite()) {
					orderLoaded();
				}
				return false;
			} else if ("AUTONOORDER.WAV".equalsIgnoreCase(files[i])) {
				speakAsync(R.string.NO_ORDER);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(getCurrentOffsetTime(),
							R.string.NO_ORDER);
				}
				return false;
			} else if ("AUTONOACCEPTEDORDER.WAV".equalsIgnoreCase(files[i])) {
				MsgManager.sendMessage("#", false);
				return false;
			} else if ("AUTONOTCLEAR.WAV".equalsIgnoreCase(files[i])) {
				return false;
			} else if ("AUTONLIC.WAV".equalsIgnoreCase(files[i])) {
				// ignore
				return false;
			} else if ("INVPOST.WAV".equalsIgnoreCase(files[i])) {
				// ignore invalid post
				return false;
			} else if ("INVDRNUM.WAV".equalsIgnoreCase(files[i])) {
				// error
				showAndSpeakErrorMessage(R.string.INVALID_DRIVER_NUM);
				return false;
			} else if ("AUTOORDERALREADYAPPR.WAV".equalsIgnoreCase(files[i])) {
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(getCurrentOffsetTime(),
							R.string.CREDIT_CARD_ALREADY_APPROVED);
				}
				showAndSpeakMessage(R.string.CREDIT_CARD_ALREADY_APPROVED);
				return false;
			} else if ("POST.WAV".equalsIgnoreCase(files[i])
					|| "N00.WAV".equalsIgnoreCase(files[i])) {
				// synchronously put data in status data
				if (files.length > i + 1) {
					// start pos
					if (files[i + 1].startsWith("N")) {
						String post = files[i + 1].substring(1);
						post = post.replaceAll(".WAV", "");
						statusData.setPost(post);
					}
					if (files.length > i + 2) {
						// end pos
						if (files[i + 2].startsWith("S")) {
							String postPos = files[i + 2].substring(1);
							postPos = postPos.replaceAll(".WAV",
									"");
							statusData.setPostPos(postPos);
						}
					}
				}
				statusData.setCabPosted(true);
				showAndSpeakMessage(R.string.CAB_ON_POST);
				if ("N00.WAV".equalsIgnoreCase(files[i])) {
					// set the on post location
					PositionData posData = posProvider.getPositionData();
					setPostLongitude(posData.getLongitude());
					setPostLatitude(posData.getLatitude());
					ZoneDataBean zb = LocationManager.getInstance().getZone(
							"00");
					posData.setZone(zb);
					posData.setLastPostZone(zb);
					// Unlike POST.WAV, N00 returns true after setting the post position to zone
					// "00".
					return true;
				}
				return false;
			} else if ("ZONE.WAV".equalsIgnoreCase(files[i])) {
				if (files.length > i + 1 && files[i + 1].startsWith("N")) {
					String zone = files[i + 1].substring(1);
					zone = zone.replaceAll(".WAV", "");
					// A zone reported as the literal text "null" is skipped.
					if ("null".equalsIgnoreCase(zone)) {
						return false;
					}
					ZoneDataBean zdb = posProvider.getPositionData().getZone();
					// Announces the destination zone only when the reported zone matches the
					// current keypad and a destination is set.
					if (zdb != null && !statusData.isLogOut()
							&& zone.equalsIgnoreCase(zdb.getZoneKeypad())
							&& statusData.getDestZone() != null) {
						showAndSpeakMessage(R.string.CAB_DEST_ZONE);
					}
				}
				return false;
			} else if ("Q111.WAV".equalsIgnoreCase(files[i])) {
				// auto off post verbal, speak it as fyi
				statusData.setCabPosted(false);
				speakAsync("Off Post.");
			} else if ("Q84.WAV".equalsIgnoreCase(files[i])) {
				// no load denied, using voice message to indicate this, simply
				// back to onsite
				speakAsync(R.string.ONSITE_MSG);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(getCurrentOffsetTime(),
							R.string.NO_LOAD_DENIED);
				}
				speakAsync(R.string.NO_LOAD_DENIED);
				return false;
			} else if ("Q13.WAV".equalsIgnoreCase(files[i])) {
				// airport closed
				speakAsync(R.string.AIRPORT_CLOSED);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(
							getCurrentOffsetTime(),
							R.string.AIRPORT_CLOSED);
				}
				return false;
			}
		}
		return true;
	}

	public static void setChannelMode(String channelMode) {
		AppManager.channelMode = channelMode;
		// switch to specified channel as long as channel mode is not auto
		if (!"Auto".equalsIgnoreCase(channelMode)) {
			sendChannelChangeMessage(channelMode, true);
		}
	}

	public static String getChannelMode() {
		return channelMode;
	}

	public static void sendChannelChangeMessage(String channel,
			boolean updateServer) {
		// send the message if channel change is allowed
		if ("Auto".equalsIgnoreCase(channelMode)
				|| channelMode.equalsIgnoreCase(channel)) {
			PositionData posData = posProvider.getPositionData();
			posData.setChannel(channel);
			if (updateServer) {
				MsgManager.sendMessage("#", false);
			}
			setChannel(channel);
			if (posData.getZone() != null && UIManager.getInstance() != null) {
				UIManager.getInstance().displayMessage(getCurrentOffsetTime(),
						posData.getZone().getZoneName() + " (" + channel + ")");
			}
			// Cabs of company "HT" get no spoken channel announcement.
			if (!getCabData().getCompany().equalsIgnoreCase("HT")) {
				String channelToSpeak = null;
				if ("A".equalsIgnoreCase(channel)) {
					channelToSpeak = "ae";
				} else {
					channelToSpeak = channel;
				}
				speakAsync("You are on Channel: " + channelToSpeak);
			}
		}
	}

	public static void handleZoneUpdate() {
		try {
			PositionData posData = posProvider.getPositionData();
			ZoneDataBean zdBean = posData.getZone();
			if (zdBean == null) {
				return;
			}
			String curZone = zdBean.getZoneKeypad();
			String lastZone = getLastZoneKeypad();

			// A zone change is sent only when the keypad differs from the last one recorded. Any
			// exception is swallowed so a bad position does not break the caller.
			if (curZone != null && !curZone.equals(lastZone)) {
				sendZoneChangeMessage(zdBean);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when the message was sent. The checks run in order: school special,
	 * destination-zone mismatch, missing zone name, auto zone-in disabled, then the keypad filter
	 * below.
	 */
	public static boolean sendZoneChangeMessage(ZoneDataBean zone) {
		if (isSchoolSpecial()) {
			return false;
		}
		String dZone = statusData.getDestZone();
		if (dZone != null && (zone == null || !dZone.equalsIgnoreCase(zone.getZoneKeypad()))) {
			return false;
		}
		if (zone == null || "".equals(zone.getZoneName())) {
			return false;
		}
        if (noZoneLogin) {
            Log.d("AppManager", "auto zone-in disabled, zone change message will not be sent");
            return false;
        }
		String zoneKeypad = zone.getZoneKeypad();
		// No message is sent for a cab with an order or a match, or for keypads "", "0", "00" and
		// "601". Keypad "12" is sent as "Z12".
		if (!statusData.cabHasOrderOrMatched() && zoneKeypad != null
				&& !zoneKeypad.equalsIgnoreCase("")
				&& !zoneKeypad.equalsIgnoreCase("0")
				&& !zoneKeypad.equalsIgnoreCase("00")
				&& !zoneKeypad.equalsIgnoreCase("601")) {
			StringBuffer sb = new StringBuffer();
			sb.append("Z").append(zoneKeypad);
			return MsgManager.sendMessage(sb.toString(), false);
		}
		return false;
	}

	public static void setGPSStatus(boolean status) {
		if (lastGPSStatus != status) {
			// state change
			lastGPSStatus = status;
		}
		if (status == false) {
			// GPS Inactive
			if (getStatusData().isLogOut()) {
				showAndSpeakErrorMessage(R.string.NO_GPS_CANNOT_10_8);
			} else {
				handleNoGPS();
			}
			// The first inactive report stamps the time; later reports measure the outage from
			// that stamp.
			if (noGPSTime == null) {
				noGPSTime = Calendar.getInstance().getTime();
			} else {
				Date currentTime = Calendar.getInstance().getTime();
				long timeDiff = currentTime.getTime() - noGPSTime.getTime();
				if (!statusData.isLogOut()) {
					if (!statusData.cabHasOrder()) {
						// With no order, device removal is handled for outages between 5 s (5000
						// ms) and 3 min (180000 ms). With an order, the window stretches to 36 min
						// (2160000 ms). While logged out, any outage past 5 s counts.
						if (timeDiff <= 180000 && timeDiff > 5000) {
							// up to 3 min
							posProvider.handleDeviceRemoved();
						}
					} else {
						// it has order
						if (timeDiff <= 2160000) {
							// 36 min
							if (timeDiff > 300000) {
								// 5 min
								posProvider.handleDeviceRemoved();
							} else if (timeDiff > 5000) {
								posProvider.handleDeviceRemoved();
							}
						}
					}
				} else {
					// for log off
					if (timeDiff > 5000) {
						posProvider.handleDeviceRemoved();
					}
				}
			}
		} else {
			// clear noGPSTime
			noGPSTime = null;
			// also reset no server times
			noSignalTime = null;
		}

		// This post-distance check runs whatever the GPS status is, using the last known position.
		if (statusData.isCabPosted() && postLongitude != null
				&& postLatitude != null) {
			// on POST, calculate distance between post location and current
			// location, if farther than the radius (in yards), call off post
			Coordinate post = new Coordinate(postLatitude, postLongitude);
			PositionData posData = posProvider.getPositionData();
			if (posData.getLatitude() != null
					&& posData.getLongitude() != null
					&& !"".equals(posData.getLatitude())
					&& !"".equals(posData.getLongitude())) {
				Coordinate cab = new Coordinate(posData.getLatitude(), posData
						.getLongitude());
				BigDecimal postDistance = new BigDecimal(AppUtils
						.findDistance(post, cab));
				// Miles times 1760 gives yards; 0.2 miles is 352 yards, which exceeds the default
				// radius of 300, so the cab goes off post.
				postDistance = postDistance.multiply(new BigDecimal(1760));
				if (postDistance.compareTo(new BigDecimal(radius)) > 0) {
					// need to off post to current zone in post message
					resetPost();
					ZoneDataBean zone = posData.getZone();
					// An empty or "0" keypad falls back to the zone where the cab last posted.
					if (zone.getZoneKeypad().equalsIgnoreCase("") || zone.getZoneKeypad().equalsIgnoreCase("0")) {
						// use last on post zone
						zone = posData.getLastPostZone();
					}
					sendZoneChangeMessage(zone);
				}
			}

		}

	}

}
