package com.brilator.mdt.app;

import android.app.Activity;
import com.brilator.mdt.R;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.ToastUtils;
import java.util.Calendar;
import java.util.Date;

public class AppManager {
	private static int radius = 300;
	private static long lastSleepDuration = 0;
	private static String lastOpenZone = "";
	private static long lastOpenTime = 0;
	private static long bidSentTime = 0;
	private static int openZonesCount = 0;
	private static StatusData statusData = new StatusData();
	private static String channel = "";
	private static Date noSignalTime = null;
	private static String postLongitude = null;
	private static String postLatitude = null;
	private static PositionProvider posProvider = null;


	public static void handleNoGPS() {
		// Nothing here happens while the cab has an order; the timer keeps its start time.
		if (!statusData.cabHasOrder()) {
			
			if (noSignalTime == null) {
				// no gps was detected so start the timer
				noSignalTime = Calendar.getInstance().getTime();
				showAndSpeakErrorMessage(R.string.NO_GPS_ZONE_OUT);
			}
			else {
				// if more than 10 minutes have elapsed and no gps signal is still detected 
				// then send out a no gps message
				Date currentTime = Calendar.getInstance().getTime();
				// 10 * 60 * 1000 = 600000 ms. After that, the zone is cleared and NOGPS is
				// repeated, once every 10 minutes.
				if (currentTime.getTime() - noSignalTime.getTime() > (10 * 60 * 1000)) {
					// erase the current zone
					posProvider.getPositionData().setZone(null); 
					
					// send out a repeat of a no gps message 
					MsgManager.sendMessage("NOGPS", false);
					 
					// reset the timer until next reminder
					AppManager.resetNoSignalTime();
				}
			}
		}
	}
	
	public static void handleMockLocation() {
		// The zone-out is sent before the exit dialog, so it goes out even if the UI is gone.
		if (!statusData.cabHasOrder()) {
			// the location may be fake, so send a zone out to make sure the cab is off dispatch 
			MsgManager.sendMessage("ZOUT", true);
			
			// then display a message and exit the program 
			if (UIManager.getInstance() != null) {
				String msg = UIManager.getInstance().getString(R.string.fake_gps);
				UIManager.getInstance().showAlertDialogAndExit(msg);
			}
		}
	}
	
	public static void resetPost() {
		getStatusData().setCabPosted(false);
		
		postLongitude = null;
		postLatitude = null;
		// 300 matches the starting radius.
		radius = 300;
	}
	
	/**
	 * @param resId the string resource id
	 * @return the string
	 */
	public static String getString(int resId) {
		// Stays null when there is no UI manager or activity.
		String result = null;
		
		if (UIManager.getInstance() != null) {
			Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				result = activity.getString(resId);
			}
		}
		
		return result;
	}
	
	public static void showAndSpeakErrorMessage(int resId) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				String message = activity.getString(resId);
				// Blank or whitespace-only text is skipped. The resource-id overloads of
				// showAndSpeakMessage skip only the empty string.
				if (message != null && !"".equals(message.trim())) {
					showAndSpeakErrorMessage(message);
				}
			}
		}
	}

	
	public static void showAndSpeakErrorMessage(final String message) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				// The toast appears only while the UI is visible, but the message is always
				// spoken.
				if (UIManager.getInstance().isVisible()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.showError(activity, message);
						}
					});
				}
				speakAsync(message);
			}
		}
	}

	
	public static void showAndSpeakErrorMessage(final String message, boolean runOnUIThread) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				if (runOnUIThread) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.showError(activity, message);
						}
					});
				}
				else {
					ToastUtils.showError(activity, message);
				}
				
				speakAsync(message);
			}
		}
	}
	
	
	public static void showAndSpeakMessage(int resId) {
		showAndSpeakMessage(resId, false);
	}

	/**
	 * @param resId the message id
	 * @param slow flag to play back slow 
	 */
	public static void showAndSpeakMessage(int resId, final boolean slow) {
		if (UIManager.getInstance() != null) {

			Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				String message = activity.getString(resId);
				if (message != null && !"".equals(message)) {
					showAndSpeakMessage(message, slow);
				}
			}
		}
	}
	
	
	public static void showAndSpeakMessage(int resId, final boolean slow, final int numTimes, final long interval) {
		
		if (UIManager.getInstance() != null) {

			Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				String message = activity.getString(resId);
				if (message != null && !"".equals(message)) {
					showAndSpeakMessage(message, slow, numTimes, interval);
				}
			}
		}
	}

	
	public static void showAndSpeakMessage(final String message) {
		showAndSpeakMessage(message, false);
	}

	public static void showAndSpeakMessage(final String message, final boolean slow) {
		showAndSpeakMessage(message, slow, true);
	}

	public static void showAndSpeakMessage(final String message, final boolean slow, boolean runOnUIThread) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				if (runOnUIThread) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(activity, message);
						}
					});
				}
				else {
					ToastUtils.show(activity, message);
				}
				
				speakAsync(message);
			}
		}
	}

	
	public static void showAndSpeakMessage(final String message, final boolean slow, int numTimes, long interval) {
		showAndSpeakMessage(message, slow, numTimes, interval, true);
	}

	
	public static void showAndSpeakMessage(final String message, final boolean slow, int numTimes, long interval, boolean runOnUIThread) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				
				if (runOnUIThread) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(activity, message);
						}
					});
				}
				else {
					ToastUtils.show(activity, message);
				}
				
				// repeat the message with a silence marker of the given interval in between
				StringBuilder sbMsg = new StringBuilder(message);
				// numTimes 3 and interval 2000 give
				// "msg<silence>2000ms</silence>msg<silence>2000ms</silence>msg". numTimes of 1 or
				// less, or an interval of 0 or less, speaks the message once.
				for (int i = 1; i < numTimes && interval > 0; i++) {
					sbMsg.append("<silence>");
					sbMsg.append(interval);
					sbMsg.append("ms</silence>");
					sbMsg.append(message);
				}
				
				speakAsync(sbMsg.toString(), false, true);
			}
		}
	}
	
	public static void showMessage(String message) {
		showMessage(message, true);
	}

	public static void showMessage(final String message, boolean runOnUIThread) {
		if (runOnUIThread) {
			if (UIManager.getInstance() != null) {
				UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.show(UIManager.getInstance().getActivity(), message);
					}
				});
			}
		}
		else {
			if (UIManager.getInstance() != null) {
				ToastUtils.show(UIManager.getInstance().getActivity(), message);
			}
		}
	}
	
	
	
	public static void showErrorMessage(String message) {
		showErrorMessage(message, false);
	}

	public static void showErrorMessage(String message, boolean isLong) {
		showErrorMessage(message, isLong, true);
	}

	
	public static void showErrorMessage(final String message, final boolean isLong, boolean runOnUIThread) {
		if (runOnUIThread) {
			if (UIManager.getInstance() != null) {
				UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (isLong) {
							ToastUtils.showErrorLong(UIManager.getInstance().getActivity(), message);
						}
						else {
							ToastUtils.showError(UIManager.getInstance().getActivity(), message);
						}
					}
				});
			}
		}
		else {
			if (UIManager.getInstance() != null) {
				if (isLong) {
					ToastUtils.showErrorLong(UIManager.getInstance().getActivity(), message);
				}
				else {
					ToastUtils.showError(UIManager.getInstance().getActivity(), message);
				}
			}
		}
	}
	
	
	public static void applicationLogin() {
		MsgManager.sendMessage("#", true);
	}
	
	public static void orderLoaded() {
		if (statusData.isLogOut()) {
			statusData.setLoadTime(Calendar.getInstance().getTime());
		}
		else if (statusData.isOnSite() && statusData.getLoadTime() == null) {
			statusData.setLoadTime(Calendar.getInstance().getTime());
		}
		statusData.setOrderLoaded(true);
		
		if (UIManager.getInstance() != null) {
			UIManager.getInstance().showOrderLoadedScreen();
		    UIManager.getInstance().displayMessage(getCurrentOffsetTime(), R.string.LOAD_ORDER_MSG);
		}

		speakAsync(R.string.LOAD_ORDER_MSG);
		
		// A rate up to 7 is short, 21 and up is long, and anything in between is medium.
		if (AppManager.getRate() <= 7) { // the rate is less than or equal to seven, send the short message
			MsgManager.sendToBackSeat("LOADED_SHORT");
		}
		else if (AppManager.getRate() >= 21) { // the rate is more than or equal to twenty one, send the long message
			MsgManager.sendToBackSeat("LOADED_LONG");
		}
		else { // the rate is in between seven and twenty one, send the medium message
			MsgManager.sendToBackSeat("LOADED_MEDIUM");
		}
		
		sendRateToBackseat(); // send out the rate to the backseat
		
		// driver belongings reminder
		if (AppManager.getCabData() != null &&
				AppManager.getCabData().getFleetId().equals("1")) {

			AppManager.showAndSpeakMessage(R.string.BELONGINGS_REMINDER, true, 1, 2000);
		}
	}
	
	public static void sendRateToBackseat() {
		double rate = AppManager.getRate();

		// A negative rate sends nothing. The delivered flag is cleared first, so each send is
		// tracked again.
		if (rate >= 0) {
			AppManager.setRateDeliveredToBSM(false);
			MsgManager.sendToBackSeat("FARE:" + rate);	
		}
	}
	
	public static void sendRateToBackseat(String strRate, boolean showStatus) {
		double rate = AppManager.getRate(strRate);

		if (rate >= 0) {
			AppManager.setRateDeliveredToBSM(false);
			MsgManager.sendToBackSeat("FARE:" + rate, showStatus);
		}
	}
	
	public static void sendRateToBackseatForPayment(String strRate, boolean showStatus) {
		double rate = AppManager.getRate(strRate);

		if (rate >= 0) {
			AppManager.setRateDeliveredToBSM(false);
			MsgManager.sendToBackSeat("CC:" + rate + "|||||", showStatus);
		}
	}

	
	
	/**
	 * @return the channel
	 */
	public static String getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	private static void setChannel(String channel) {
		AppManager.channel = channel;
		MessageManager.setChannel(channel);
	}

	public static String getLastOpenZone() {
		return lastOpenZone;
	}
	
	/**
	 * A new open zone starts a fresh window: no bid yet, and the open time is now.
	 */
	public static void setLastOpenZone(String lastOpenZone) {
		AppManager.lastOpenZone = lastOpenZone;
		bidSentTime = 0;
		lastOpenTime = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Records the bid time only for the zone opened last, compared without case.
	 */
	public static synchronized void setBidSentTime(String sentZone) {
		if (AppManager.lastOpenZone.equalsIgnoreCase(sentZone)) {
			bidSentTime = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	/**
	 * Waits until the next send time for the given open zone and
	 * returns the interval, in seconds, to use for the next one.
	 */
	public static long handleOpenOrderIntervals(String zone) {
		openZonesCount++;
		synchronized(AppManager.class) {	
			long cTime = Calendar.getInstance().getTimeInMillis();
			// A repeat of the zone just opened goes out at once.
			if (zone.equalsIgnoreCase(lastOpenZone)) {
				lastSleepDuration = 0;
			}
			else if (bidSentTime > lastOpenTime && bidSentTime < (lastOpenTime + (lastSleepDuration * 1000))) {
				lastSleepDuration = 0;
					
			}
			else {
				// Otherwise wait out the rest of the last window; with lastOpenTime 1000 ms,
				// duration 20 s and now 15000 ms, next send is 21000 ms and the wait is 6 s. A
				// time already past gives zero or less, so there is no wait.
				long nextSendTime = (lastOpenTime + (lastSleepDuration * 1000));
				lastSleepDuration = (nextSendTime - cTime) / 1000;
			}
			
			// The sleep runs while holding the class lock, so setBidSentTime also waits until it
			// ends. An interrupted sleep just ends the wait early.
			try {
			if (lastSleepDuration > 0) {
				Thread.sleep(lastSleepDuration * 1000);
			}
			} catch (Exception e) {}
			
			// Integer division: 1 queued zone gives 20 s, 3 give 6 s, 5 give 4 s, which is raised
			// to the 5 s floor.
			lastSleepDuration = 20/openZonesCount;
			if (lastSleepDuration < 5) {
				lastSleepDuration = 5;
			}
			
			openZonesCount--;
			
			// Cleared so a later zone, or a bid naming the old one, no longer matches it.
			lastOpenZone = "";
			
			return lastSleepDuration;
		}
		
	}
	
	/**
	 * Keeps only the address lines meant for display.
	 */
	public static String filterAddress(String addr) {
		StringBuffer sb = new StringBuffer();
		if (addr.startsWith("AR:")) {
			addr = addr.replaceFirst("AR:", "");
		}
		
		// Splits on the platform line separator, so lines joined by another separator stay as one
		// line.
		String strParts[] = addr.split(System.getProperty("line.separator"));
		
		for (int i = 0; i < strParts.length; i++){
			String part = strParts[i];
			// Lines with none of the listed prefixes are dropped. Each kept line ends with a
			// separator, and the result is empty if nothing matches.
			if (part.startsWith("PLACE:"
					) || part.startsWith("CELL:") || part.startsWith("DUE:") ||
					part.startsWith("NAME:") || part.startsWith("DEST:") || part.startsWith("ST:")) {
				sb.append(part);
				sb.append(System.getProperty("line.separator"));
				continue;
			}
			if (part.startsWith("DPLACE:")) {
				sb.append("DEST PLACE: ");
				// 7 is the length of "DPLACE:".
				sb.append(part.substring(7).trim());
				sb.append(System.getProperty("line.separator"));
				continue;
			}
			if (part.startsWith("CONF:") || part.startsWith("RATE:") || part.startsWith("BDY:") || part.startsWith("SPEC:") ||
					part.startsWith(" VAN REQUEST") || part.startsWith("TOWN:")) {
				sb.append(part);
				sb.append(System.getProperty("line.separator"));
			}
		}
		
		return sb.toString();
	}
	

}
