/*
 * Turns driver keypad codes and app events into pipe-delimited frames and sends them to the
 * "TOOL.DEFAULT" message queue. sendMessage is the central path: it throttles repeated messages,
 * blocks most codes after logout, checks each code against the cab's current status with
 * isValidMessage, and rewrites short codes into payloads that carry the zone name and distances.
 * The static fields (timestamps, the auto-message interval, the auto-destination flag) are shared
 * by every caller and by the queue result callback, handleMessageResult, which reads the payload
 * code back out of the frame and passes it to updateStatus. Separate helpers clear the cab or its
 * post, relay text to the back-seat monitor, and send a differently laid-out credit-card frame.
 */
package com.brilator.mdt.message;

import android.os.AsyncTask;
import android.util.Log;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.ZoneTypeConstants;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.CabData;
import com.brilator.mdt.app.StatusData;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.comm.MessageResponseListener;
import com.brilator.mdt.loc.PositionData;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.loc.ProgressToOrder;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member but handleMessageResult is static; the one instance, created in the static block,
 * is passed to the queue as the result listener on each framed send.
 */
public class MsgManager implements MessageResponseListener {

    public static final String TEN_SEVEN = "10-7 soon";

    public static final String ZONE_OUT = "Zone Out soon";

    public static final String ZONED_OUT_MSG = "You are out of zone, 10-8 again";

    public static final String LOG_IN_MSG = "Please 10-8";

    public static final String NO_LOG_IN_MSG = "Can Not 10-8";

    public static final String CAB_ZONE_LOG_OUT = "Zone/Logged Out";

    public static final String CAB_POST_DISABLED = "No more posts except OHARE and MIDWAY.";

    public static final String CAB_CLEAR_MSG = "Cab Cleared";

    /**
     * Prefix of the notice shown and spoken after processRequest sends a two-character how-long
     * reply.
     */
    public static final String HOWLONG_REPLIED = "Howlong reply sent as: ";

    /**
     * processRequest hands entries longer than this straight to sendMessage, and while logged out
     * sendMessage drops any unforced message longer than this.
     */
    public static final int MSG_LIMIT = 15;

    private static final String TAG = "MsgManager";

    /**
     * Frame delimiters; sendMessage rewrites "EOS" and "|" inside the payload so the payload
     * cannot end the frame early or add fields.
     */
    public static final String CDT_SEPARATE = "|";

    public static final String CDT_SOS = "SOS";

    public static final String CDT_EOS = "EOS";

    /**
     * processClearCab sends CO after a load only once more than this many seconds (60,000 ms) have
     * passed since the load time.
     */
    private static int waitSeconds = 60;

    /**
     * Set to the current time on each successful queue hand-off and each successful result
     * callback.
     */
    private static long lastMsgTime = 0;

    /**
     * sendAutoMessage fires only when this plus autoMessageInterval is in the past; since every
     * send resets it, the auto message goes out only after that much silence.
     */
    private static long autoMsgTime = 0;

    /**
     * Updated only when the sent or acknowledged payload starts with "GPS".
     */
    private static long gpsMsgTime = 0;

    // 30 seconds
    private static final long MIN_DOSF_INTERVAL = 30000;

    // 2 minutes
    private static final long MIN_OSF_INTERVAL = 120000;

    // 2 minutes
    private static final long MIN_CUSTOM_INTERVAL = 120000;

    // 5 minutes
    private static final int AUTO_MSG_INTERVAL = 300000;

    /**
     * Drops to 30,000 ms after a failed send so the auto message retries sooner, and returns to
     * 300,000 ms after the next success.
     */
    private static int autoMessageInterval = AUTO_MSG_INTERVAL;

    /**
     * Compared with MIN_OSF_INTERVAL so an OSF payload goes out at most once per 2 minutes.
     */
    private static long lastOSFTime = 0;

    /**
     * Compared with MIN_DOSF_INTERVAL so a DOSF payload goes out at most once per 30 seconds.
     */
    private static long lastDOSFTime = 0;

    /**
     * Keyed by the whole DM message text, so only an identical text repeated within 2 minutes is
     * dropped; different texts are throttled separately.
     */
    private static HashMap<String, Long> lastCustomMsgTimes = new HashMap<String, Long>();

    private static MessageResponseListener msgResponseListener;

    /**
     * True while a delayed re-send of "11" from handleDestinationZoneMessage is waiting; a second
     * long ETA does not start another timer.
     */
    private static boolean autoDestOn = false;

    static {
        // The timestamps start at class-load time, so the first auto message waits a full interval
        // rather than firing at once.
        long currentTime = System.currentTimeMillis();
        lastMsgTime = currentTime;
        autoMsgTime = currentTime;
        gpsMsgTime = currentTime;
        msgResponseListener = new MsgManager();
    }

    public static long getGpsMsgTime() {
        return gpsMsgTime;
    }

    public static long getLastMsgTime() {
        return lastMsgTime;
    }

    /**
     * Sends a periodic message on a new thread. Example: autoMsgTime 1,000,000 and interval
     * 300,000 fire only once the clock passes 1,300,000. autoMsgTime is updated before the thread
     * starts, so a call made after this one returns will not start a second thread.
     */
    public static void sendAutoMessage() {
        Calendar calendar = Calendar.getInstance();
        long curTime = calendar.getTimeInMillis();
        if ((autoMsgTime + autoMessageInterval) < curTime) {
            autoMsgTime = curTime;
            new Thread(new Runnable() {
                public void run() {
                    // In zone "ORD" or "MDW" the code "5711" is sent; anywhere else "#" is sent,
                    // and sendMessage expands it to "5123" with zone and distance.
                    ZoneDataBean zoneBean = AppManager.getPosProvider().getPositionData().getZone();
                    String zone = zoneBean != null ? zoneBean.getZoneName() : null;
                    if ("ORD".equals(zone) || "MDW".equals(zone)) {
                        sendMessage("5711", false);
                    } else {
                        sendMessage("#", false);
                    }
                }
            }).start();
        }
    }

    /**
     * Drops the order and sends "#" forced, so it goes out even when the cab is marked logged out.
     */
    public static void processBackToPosition() {
        AppManager.setNoZoneLogin(false);
        StatusData statusData = AppManager.getStatusData();
        statusData.setNoOrder();
        sendMessage("#", true);
    }

    /**
     * Picks one clearing action from the cab status; fleet "15" is always treated as forced.
     * Returns true only on branches that clear the cab or post or send CO. The already-cleared
     * branch, the load-time wait and the destination-zone branch that only resets local status
     * return false.
     */
    public static boolean processClearCab(boolean forced) {
        if (!forced) {
            CabData cabData = AppManager.getCabData();
            if ("15".equals(cabData.getFleetId())) {
                forced = true;
            }
        }
        boolean cleared = false;
        StatusData statusData = AppManager.getStatusData();
        if (forced) {
            // A forced clear sends CO when an order is loaded, otherwise it reports the current
            // zone.
            clearCab(statusData.isOrderLoaded(), forced);
            cleared = true;
        } else if (statusData.isCabPosted()) {
            clearPost();
            cleared = true;
        } else if (statusData.isCabTenSix() && !statusData.isOrderLoaded()) {
            clearCab(false, forced);
            cleared = true;
        } else if (!statusData.isOrderLoaded() && statusData.getLoadTime() == null
                && statusData.getDestZone() == null) {
            AppManager.showAndSpeakMessage(R.string.CAB_ALREADY_CLEARED);
            if (AppManager.getStatusData() != null) {
                AppManager.getStatusData().setCabTenSix(false);
            }
            if (UIManager.getInstance() != null) {
                UIManager.getInstance().setCabAvailable();
            }
        } else if (statusData.getDestZone() != null) {
            // With an accepted or on-site order the status is reset locally and the back seat is
            // told to clear, but nothing goes to the queue.
            if (statusData.isAcceptOrder() || statusData.isOnSite()) {
                statusData.setCabTenSix(false);
                if (UIManager.getInstance() != null) {
                    UIManager.getInstance().setCabAvailable();
                }
                AppManager.resetPost();
                statusData.setDestZone(null);
                sendToBackSeat("CLEAR");
            } else {
                clearCab(statusData.isOrderLoaded(), forced);
                cleared = true;
            }
        } else if (statusData.getLoadTime() != null) {
            // Example: a load 45 s ago gives diff 45,000, which is not above 60,000, so the driver
            // gets an error; a load 75 s ago sends CO.
            Date preDate = statusData.getLoadTime();
            Calendar calendar = Calendar.getInstance();
            Date nowDate = calendar.getTime();
            long diff = nowDate.getTime() - preDate.getTime();
            if (diff > (waitSeconds * 1000)) {
                sendMessage("CO", false);
                cleared = true;
            } else {
                AppManager.showAndSpeakErrorMessage(R.string.CAB_NOT_CLEAR_MESSAGE);
            }
        } else if (statusData.isOrderLoaded()) {
            sendMessage("CO", false);
            cleared = true;
        }
        return cleared;
    }

    /**
     * Drops the post and announces the current zone again, so the cab returns to the zone it is
     * in.
     */
    private static void clearPost() {
        AppManager.resetPost();
        PositionData posData = AppManager.getPosProvider().getPositionData();
        AppManager.setNoZoneLogin(false);
        AppManager.sendZoneChangeMessage(posData.getZone());
        AppManager.showAndSpeakMessage(R.string.CAB_POST_MSG);
    }

    /**
     * clearCabStatus runs first, so the status is already reset when CO or the zone change is
     * sent; forced is passed on so CO still goes out after logout.
     */
    private static void clearCab(boolean sendCO, boolean forced) {
        clearCabStatus();
        if (UIManager.getInstance() != null) {
            UIManager.getInstance().showMainScreen();
        }
        PositionData posData = AppManager.getPosProvider().getPositionData();
        AppManager.setNoZoneLogin(false);
        if (sendCO) {
            sendMessage("CO", forced);
        } else {
            AppManager.sendZoneChangeMessage(posData.getZone());
        }
    }

    public static void clearCabStatus() {
        clearCabStatus(true);
    }

    /**
     * Both paths drop the order, the post and the destination zone and send "CLEAR" to the back
     * seat; available=false keeps the ten-six flag set instead of marking the cab available.
     */
    public static void clearCabStatus(boolean available) {
        StatusData statusData = AppManager.getStatusData();
        statusData.setNoOrder();
        if (available) {
            statusData.setCabTenSix(false);
            if (UIManager.getInstance() != null) {
                UIManager.getInstance().setCabAvailable();
            }
        } else {
            statusData.setCabTenSix(true);
        }
        AppManager.resetPost();
        statusData.setDestZone(null);
        sendToBackSeat("CLEAR");
    }

    /**
     * Returns sendMessage's result; "ZQ" payloads are framed unchanged and skip the zone-in
     * checks.
     */
    public static boolean sendZoneQueryMessage(String zoneNumber) {
        boolean sent = sendMessage("ZQ" + zoneNumber, false);
        return sent;
    }

    /**
     * Filters keypad entries before sendMessage. Empty entries and entries over 15 characters skip
     * every filter here; sendMessage still rejects the empty ones.
     */
    public static void processRequest(String message) {
        if (message.length() <= 0 || message.length() > MSG_LIMIT) {
            sendMessage(message, false);
            return;
        }
        // During a how-long request a two-character entry is sent with a "5" prefix, e.g. "12"
        // becomes "512"; the request flag is cleared only if the send succeeds.
        if (AppManager.isHowLongRequest() && (message.length() == 2)) {
            boolean sent = sendMessage("5" + message, false);
            if (sent) {
                AppManager.setHowLongRequest(false);
                AppManager.showAndSpeakErrorMessage(HOWLONG_REPLIED + message);
            }
            return;
        }
        // A leading '1' passes only for "10", "100", "1901" to "1903" or any "11..." code, so "12"
        // is dropped silently. Any entry starting with 'Z' is always dropped here.
        if (message.charAt(0) == '1') {
            if (!message.equals("10") && !message.equals("100") && !message.startsWith("11")
                    && !message.equals("1901") && !message.equals("1902") && !message.equals("1903")) {
                return;
            }
        } else if (message.charAt(0) == 'Z') {
            return;
        }
        if (message.charAt(0) == '8') {
            // The position is read before the send so the zone reported afterwards matches the
            // zone at login time.
            PositionProvider provider = AppManager.getPosProvider();
            PositionData posData = null;
            if (provider != null) {
                posData = provider.getPositionData();
            }
            sendMessage(message, false);
            if (posData != null) {
                // report the current zone after logging in
                AppManager.sendZoneChangeMessage(posData.getZone());
            }
        } else if (message.startsWith("5711")) {
            // "5711" is not sent from the keypad; it updates the airport position instead.
            AppManager.updateAirportPosition();
        } else {
            sendMessage(message, false);
        }
    }

    /**
     * A payload of "C" hits the logout branch in sendMessage, which marks the cab logged out and
     * shows the startup screen before framing it.
     */
    public static void sendClearCabMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append("C");
        sendMessage(sb.toString(), false);
    }

    /**
     * The first matching branch decides. Prefixes at the top are accepted in any status; after
     * them the cab's status picks the accepted set, checked in the order accepted order, on site,
     * loaded, ten-six, then idle. Because "C" matches early, "CO" is accepted in any status.
     * Example: "5000" is rejected with an accepted order, accepted when loaded, then subject to
     * the bid checks at the end.
     */
    public static boolean isValidMessage(String inputString) {
        boolean validMessage = false;
        StatusData statusData = AppManager.getStatusData();

        if (inputString.startsWith("RETORD")
                || inputString.startsWith("RETMDW")) {
            validMessage = true;
        } else if (inputString.startsWith("CCOF")) {
            validMessage = true;
        } else if (inputString.startsWith("5901") || inputString.startsWith("5902")
                || inputString.startsWith("ARPTSTATUS")) {
            validMessage = true;
        } else if (inputString.startsWith("GPS")) {
            validMessage = true;
        } else if (inputString.startsWith("SPD")) {
            validMessage = true;
        } else if (inputString.startsWith("DBL") || inputString.startsWith("JAMDBL")
                || inputString.startsWith("PROBDBL")) {
            validMessage = true;
        } else if (inputString.startsWith("BNC2")) {
            validMessage = true;
        } else if (inputString.startsWith("DM")) {
            // DM text must be 4 to 255 characters long, prefix included.
            if ((inputString.length() > 3) && (inputString.length() < 256)) {
                validMessage = true;
            }
        } else if (inputString.startsWith("K") || inputString.startsWith("UNIMAG")
                || inputString.startsWith("IDTECH") || inputString.startsWith("SWPBSM")
                || inputString.startsWith("DUES")) {
            validMessage = true;
        } else if (inputString.startsWith("DT")) {
            validMessage = true;
        } else if (inputString.startsWith("C")) {
            validMessage = true;
        } else if (inputString.startsWith("9")) {
            validMessage = true;
        } else if (inputString.startsWith("#") || inputString.equals("5123")) {
            validMessage = true;
        } else if (inputString.startsWith("5100")) {
            // "5100" is rejected in every status, and this bypasses the bid checks.
            return false;
        }
        else if (inputString.startsWith("5A:") || inputString.startsWith("ADR")) {
            validMessage = true;
        } else if (statusData.isAcceptOrder()) {
            // "5000" matches the "5" prefix, so it is rejected explicitly afterward.
            if (inputString.startsWith("5") || inputString.startsWith("4") || inputString.startsWith("32")
                    || inputString.startsWith("31") || inputString.startsWith("5102") || inputString.startsWith("ARPTSTATUS")) {
                if (inputString.startsWith("5000")) {
                    return false;
                }
                validMessage = true;
            }
        } else if (statusData.isOnSite()) {
            if (inputString.startsWith("5411") || inputString.startsWith("6") || inputString.startsWith("LOADED")
                    || inputString.startsWith("5000") || inputString.startsWith("5811")
                    || inputString.startsWith("0") || inputString.startsWith("DAR") || inputString.startsWith("5122")) {
                if (inputString.startsWith("5000")) {
                    return false;
                }
                validMessage = true;
            }
        } else if (statusData.isOrderLoaded()) {
            if (inputString.startsWith("6") || inputString.startsWith("LOADED")
                    || inputString.startsWith("CO") || inputString.startsWith("AOC")) {
                validMessage = true;
            } else if (inputString.startsWith("11")) {
                validMessage = true;
            } else if (inputString.startsWith("5000")) {
                validMessage = true;
            }
        } else if (statusData.isCabTenSix()) {
            // "31", "32", "5102" and "ZQ00" must match exactly here, so longer variants are
            // rejected while ten-six.
            if (inputString.startsWith("5000") || inputString.startsWith("4") || inputString.startsWith("6") || inputString.startsWith("7") || inputString.startsWith("8")
                    || inputString.equals("31") || inputString.equals("32") || inputString.equals("5102")
                    || inputString.equals("ZQ00")) {
                validMessage = true;
            }
        } else if (inputString.startsWith("11")) {
            validMessage = false;
        } else if (inputString.startsWith("4") || inputString.startsWith("32") || inputString.startsWith("31")
                || inputString.startsWith("5102")) {
            validMessage = true;
        } else if (inputString.startsWith("6") || inputString.startsWith("ZOUT")
                || inputString.startsWith("LOADED") || inputString.startsWith("REJORD")
                || inputString.startsWith("MDTCLOSED")) {
            validMessage = true;
        } else if ( inputString.startsWith("NOGPS") || inputString.startsWith("GPSLOST")) {
            validMessage = true;
        } else if (!statusData.cabHasOrder()) {
            validMessage = true;
        }
        if (validMessage) {
            // bids require the cab to be zoned in and, where restricted, a connected BSM
            if (inputString.startsWith("5000")) {
                // When the zone-in notice applies, the driver is told and the bid is rejected;
                // otherwise the BSM restriction rejects it without any message.
                boolean readZoneInMsg = AppManager.shouldSpeakZoneInToBidMessage();
                if (readZoneInMsg) {
                    AppManager.showAndSpeakMessage("To hear or bid on open orders you must be zoned in.");
                    validMessage = false;
                } else {
                    boolean isFleetReadyForRestriction = AppManager.shouldRestrictDueToBSM();
                    if (isFleetReadyForRestriction) {
                        validMessage = false;
                    }
                }
            }
        }
        return validMessage;
    }

    /**
     * Called from handleMessageResult with the first word of the payload that was sent, so it
     * reacts to what actually went out. Codes over 15 characters are ignored. Example: keypad "31"
     * is sent as "DW", and its result makes this method send "#".
     */
    public static void updateStatus(String inputString) {
        StatusData statusData = AppManager.getStatusData();
        if (inputString.length() > 15) {
            return;
        }
        if (statusData.isOnSite()) {
            // On site only warnings are spoken; the status is left unchanged.
            if (inputString.startsWith("6")) {
                // no status change on site
            } else if (inputString.startsWith("0")) {
                AppManager.showAndSpeakErrorMessage(R.string.NO_LOAD_MSG);
            } else if (inputString.startsWith("5811")) {
                AppManager.showAndSpeakErrorMessage(R.string.CUST_CANCEL_MSG);
            }
        } else if (statusData.isOrderLoaded()) {
            // no status change while loaded
        } else if (inputString.startsWith("32") || inputString.startsWith("31") || inputString.startsWith("5102")
                || inputString.equals("DW")) {
            sendMessage("#", false);
        } else if (inputString.startsWith("6") || inputString.startsWith("ZOUT")) {
            // A sent "6..." or "ZOUT" payload marks the cab ten-six and unavailable on screen.
            statusData.setCabTenSix(true);
            if (UIManager.getInstance() != null) {
                UIManager.getInstance().setCabUnavailable();
            }
        } else if (inputString.startsWith("5000")) {
            // The text after "5000" is stored as the bid time, e.g. "5000123" passes "123".
            AppManager.setBidSentTime(inputString.substring(4));
        }
    }

    /**
     * Without both coordinates the cab is not posted. Otherwise it stores the post coordinates and
     * zone and sets the expanded-zone flag whenever the point falls in any zone of the
     * expanded-airport type.
     */
    private static void postCab(PositionData pos) {
        if (pos.getLongitude() == null || pos.getLatitude() == null) {
            AppManager.showAndSpeakErrorMessage(R.string.NO_GPS_CANNOT_POST);
        } else {
            AppManager.setPostLongitude(pos.getLongitude());
            AppManager.setPostLatitude(pos.getLatitude());
            AppManager.getPosProvider().getPositionData().setLastPostZone(pos.getZone());
            Coordinate coord = new Coordinate(pos.getLatitude(), pos.getLongitude());
            String zone = LocationManager.getInstance().locatePoint(coord, ZoneTypeConstants.ZONE_TYPE_ID_AIRPORTS_EXPANDED);
            if (!"OUT OF BOUNDS".equalsIgnoreCase(zone)) {
                AppManager.getStatusData().setCabPostedFromExpandedZone(true);
            }
        } 
    }

    /**
     * Runs sendMessage on a new thread; its boolean result is discarded.
     */
    public static void sendMessageAsync(final String inputString, final boolean forced) {
        new Thread(new Runnable() {
            public void run() {
                sendMessage(inputString, forced);
            }
        }).start();
    }

    /**
     * Handles "11" plus an optional zone code. The destination comes from the accurate
     * destination, or else the street address; a non-empty rational code without accuracy fails;
     * failing those it comes from the zone code in the message. The ETA then decides: 300 s or
     * less sends "Z<keypad> 2" now, longer starts a timer that retries "11". Returns true only for
     * the immediate send.
     */
    public static boolean handleDestinationZoneMessage(final String inputString) {
        String dest_zone = inputString.substring(2);
        int seconds = Integer.MAX_VALUE;
        try {
            PositionData posData = AppManager.getPosProvider().getPositionData();
            String source = posData.getLatitude() + ", " + posData.getLongitude();
            String streetName = AppManager.getDestStreet();
            String rationalCode = AppManager.getDestRationalCode();
            ZoneDataBean destZone = null;
            String dest = null;
            if (AppManager.isDestinationAccurate()) {
                destZone = AppManager.getDestZone();
                dest = AppManager.getDestPosition();
            } else if (!"".equals(rationalCode)) {
                AppManager.showAndSpeakErrorMessage("Destination location not accurate.");
                return false;
            } else if (!"".equals(streetName.trim())) {
                destZone = AppManager.getDestZone();
                dest = AppManager.getDestPosition();
            } else if (!"".equals(dest_zone.trim())) {
                destZone = LocationManager.getInstance().getZone(dest_zone);
                // Builds the same "lat, lon" text form as the source string, since both go to
                // AppUtils.timeToOrder.
                dest = destZone.getCenterLAT() + ", " + "-" + destZone.getCenterLON();
            } else {
                AppManager.showAndSpeakErrorMessage("Destination location not available.");
                return false;
            }
            // The destination zone is stored before the ETA is known, so it stays set even when
            // the time calculation then fails.
            AppManager.getStatusData().setDestZone(destZone.getZoneKeypad());
            String msg = "Z" + destZone.getZoneKeypad() + " 2";
            String sec = AppUtils.timeToOrder(source, dest);
            if ("".equals(sec.trim())) {
                AppManager.showAndSpeakErrorMessage("Error in calculating time.");
                return false;
            }
            try {
                seconds = Integer.valueOf(sec);
            } catch (Exception e) {
                AppManager.showAndSpeakErrorMessage("Error in calculating time: " + sec);
                return false;
            }
            if (seconds <= 300) {
                autoDestOn = false;
                sendMessage(msg, false);
            } else {
                // Example: 1,000 s gives Math.ceil(16.67) = 17.0, shown as "17.0 minutes".
                AppManager.showAndSpeakErrorMessage("Time required: " + Math.ceil((double) seconds / 60) + " minutes. Auto Dest On.");
                if (autoDestOn) {
                    return false;
                }
                autoDestOn = true;
                final int travelSeconds = seconds;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Waits half the travel time above 900 s, otherwise travel minus 240
                            // s. Example: 1,000 s sleeps 500,000 ms; 600 s sleeps 360,000 ms. The
                            // retried "11" recomputes the ETA from the newer position.
                            int thread_sleep = travelSeconds > 900 ? (travelSeconds / 2) * 1000 : (travelSeconds - 240) * 1000;
                            Thread.sleep(thread_sleep);
                            // If a short ETA was sent in the meantime the flag is already false,
                            // so the timer does nothing.
                            if (autoDestOn) {
                                autoDestOn = false;
                                sendMessage("11", false);
                            }
                        } catch (Exception e) {

                        }
                    }
                }).start();
                return false;
            }
        } catch (Exception e) {
            // Any exception in the lookup or calculation ends with the generic send-failed
            // message.
            AppManager.showAndSpeakErrorMessage(R.string.MESSAGE_SEND_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Steps in order: DM throttling, the "0" rewrite, the logout gate, isValidMessage, rewriting
     * payloads under 10 characters, escaping, framing and the queue hand-off. Returns true only
     * when a frame reached the queue; "11" returns false because its send, if any, happens on a
     * background task.
     */
    public static boolean sendMessage(String inputString, boolean forced) {
        if (inputString == null || inputString.length() <= 0) {
            return false;
        }

        if (inputString.startsWith("DM")) {
            long curTime = System.currentTimeMillis();
            Long lastCustomMsgTime = lastCustomMsgTimes.get(inputString);
            // The time is stored before validity is checked, so a DM rejected later still starts
            // its 2-minute window.
            if (lastCustomMsgTime != null && lastCustomMsgTime + MIN_CUSTOM_INTERVAL > curTime) {
                return false;
            }
            lastCustomMsgTime = curTime;
            lastCustomMsgTimes.put(inputString, lastCustomMsgTime);
            // A '*' as the seventh character, or the "DMSCH" prefix, forces the DM past the logout
            // gate.
            if (inputString.length() > 6 && inputString.charAt(6) == '*') {
                forced = true;
            } else if (inputString.startsWith("DMSCH")) {
                forced = true;
            }
        }
        if (inputString.equals("0") && AppManager.getLastOrderId() != null) {
            inputString = "DAR" + AppManager.getLastOrderId();
        }
        // While logged out and unforced, only messages that start with '8' or "NOGPS" and are at
        // most 15 characters pass.
        if (!forced && AppManager.getStatusData().isLogOut()
                && (inputString.charAt(0) != '8' && !inputString.startsWith("NOGPS")
                || inputString.length() > MSG_LIMIT)) {
            return false;
        }
        boolean validMessage = isValidMessage(inputString);
        if (!validMessage) {
            return validMessage;
        }
        final PositionData posData = AppManager.getPosProvider().getPositionData();
        String longitude = posData.getLongitude();
        String latitude = posData.getLatitude();
        // the incoming inputString is the remaining, modify the inputString to
        // include position data
        if (inputString.length() > 0 && inputString.length() < 10) {

            if (inputString.startsWith("11")) {
                // Runs handleDestinationZoneMessage on a background task; this call returns false
                // at once.
                AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
                    protected Void doInBackground(final String... params) {
                        handleDestinationZoneMessage(params[0]);
                        return null;
                    }
                };
                task.execute(inputString);
                return false;
            } else if (inputString.startsWith("GPS")) {
                inputString = inputString + " ";
                // Example: "GPS" in zone "A1" becomes "GPS A1", or "GPS ---" without a zone name.
                if (posData.getZone() != null && posData.getZone().getZoneName() != null && !"".equals(posData.getZone().getZoneName())) {
                    inputString += posData.getZone().getZoneName();
                } else {
                    inputString += "---";
                }
            } else if ("#".equals(inputString) || "5123".equals(inputString)) {
                // "#" and "5123" both become "5123 <zone>; <distance>", e.g. "5123 A1; 0.4". A
                // distance of -1 or less is written as "===".
                inputString = "5123";
                double distance = AppManager.getDistance();
                inputString += " ";
                if (posData.getZone() != null && posData.getZone().getZoneName() != null
                        && !"".equals(posData.getZone().getZoneName())) {
                    inputString += posData.getZone().getZoneName();
                } else {
                    inputString += "---";
                }
                inputString += "; ";
                if (distance > -1) {
                    inputString += distance;
                } else {
                    inputString += "===";
                }
            } else if (inputString.startsWith("ZOUT")
                    || inputString.startsWith("6")
                    || inputString.startsWith("LOADED")
                    || inputString.startsWith("REJORD")
                    || inputString.startsWith("NOGPS")) {
                if (inputString.startsWith("NOGPS")) {
                    // "NOGPS" is renamed before the suffix is added, so it goes out as "ZOUT
                    // <zone>; <distance>".
                    inputString = "ZOUT";
                }
                double distance = AppManager.getDistance();
                inputString += " ";
                if (posData.getZone() != null && posData.getZone().getZoneName() != null
                        && !"".equals(posData.getZone().getZoneName())) {
                    inputString += posData.getZone().getZoneName();
                } else {
                    inputString += "---";
                }
                inputString += "; ";
                if (distance > -1) {
                    inputString += distance;
                } else {
                    inputString += "===";
                }
            } else if (inputString.startsWith("ZQ")) {
                // Zone queries are framed unchanged; this branch must stay ahead of the general
                // 'Z' branch so they skip the coordinate and BSM checks.
                if (inputString.length() < 2) {
                    return false;
                }
            } else if (inputString.startsWith("Z")) {
                try {
                    // A zone-in needs both coordinates; without them nothing is sent.
                    if (longitude == null || longitude.trim().equals("") || latitude == null || latitude.trim().equals("")) {
                        return false;
                    }
                    boolean isFleetReadyForRestriction = AppManager.shouldRestrictDueToBSM();
                    if (isFleetReadyForRestriction) {
                        Log.d(TAG, "zone-in message deprecated due to BSM connectivity");
                        // notify the driver that zoning in was not allowed due to lack of BSM connectivity
                        AppManager.showErrorMessage("BSM not connected, zone-in disabled");
                        StatusData statusData = AppManager.getStatusData();
                        // zone him out
                        if (statusData != null && (!statusData.isCabTenSix()) && (! statusData.cabHasOrderOrMatched())) {
                            // An idle cab with no order is zoned out with a forced "ZOUT" when
                            // zone-in is refused, so it does not stay zoned in.
                            sendMessage("ZOUT", true);
                        }
                        return false;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error while trying to determine if zone-in should be restricted due to " +
                                "BSM connectivity", e);
                }
                AppManager.resetPost();
            } else if ("CO".equals(inputString)) {
                // Only for the fleets selected by this AppManager check. A destination distance
                // beyond the on-site radius, or unknown (-1), turns CO into "DOSF "; a distance of
                // exactly 0 keeps CO.
                if (AppManager.isAmericanTaxiOrBlue()) {
                    boolean showDosf = true;
                    if(AppManager.isSouthCab()){
                        if(AppManager.getOrderBean().isDestAirport()){
                            if(AppManager.isInOhareDestPolygon()){
                                showDosf = false;
                            }
                        }
                    }
                    if(showDosf) {
                        if (AppManager.getDestDistance() > 0) {
                            double destDistance = AppUtils.getDistanceInYards(AppManager.getDestDistance());
                            if (destDistance > AppManager.getOnSiteRadius()) {
                                AppManager.showAndSpeakErrorMessage(R.string.CAB_DEST_DISTANCE);
                                inputString = "DOSF ";
                            }
                        }
                        else if (AppManager.getDestDistance() == -1) {
                            AppManager.showAndSpeakErrorMessage(R.string.CAB_DEST_DISTANCE);
                            inputString = "DOSF ";
                        }
                    }

                    if ("DOSF".equals(inputString.trim())) {
                        // DOSF is throttled to once per 30 s; CO itself is not.
                        if (lastDOSFTime + MIN_DOSF_INTERVAL > System.currentTimeMillis()) {
                            // don't send DOSF, wait for minimum time before
                            // sending to avoid spamming
                            return false;
                        }
                        if (posData.getZone() != null && posData.getZone().getZoneName() != null
                                && !"".equals(posData.getZone().getZoneName())) {
                            inputString += posData.getZone().getZoneName();
                        } else {
                            inputString += "---";
                        }
                        // Example result: "DOSF A1; 1.2", the zone name followed by the rounded
                        // destination distance.
                        if (inputString.startsWith("DOSF") && AppManager.getDestDistance() > -1) {
                            inputString += "; " + AppUtils.getRoundedDistance(AppManager.getDestDistance());
                        }
                    }
                }
            } else if (inputString.charAt(0) == '7' || inputString.charAt(0) == 'C') {
                // "CO" is caught above, so this covers the other codes that start with '7' or 'C'.
                // The cab is marked logged out before framing, so later unforced messages hit the
                // logout gate.
                AppManager.showAndSpeakMessage(R.string.LOG_OUT_MSG);
                AppManager.getStatusData().setLogOut(true);
                if (UIManager.getInstance() != null) {
                    UIManager.getInstance().showStartupScreen();
                }
            } else if (inputString.startsWith("2")) {
                // 2001, 2002, 2003 and 2005 map to fixed codes. Any other "200..." becomes "PORD"
                // and posts the cab. "2601" sets radius 1000 and posts, and "2602" becomes "MDW".
                // Any other '2' code swaps the 2 for P and posts, e.g. "245" becomes "P45".
                if (inputString.startsWith("200") || inputString.startsWith("2601") || inputString.startsWith("2602")) {
                    if (inputString.startsWith("2001")) {
                        inputString = "ORD1";
                    } else if (inputString.startsWith("2002")) {
                        inputString = "ORD2";
                    } else if (inputString.startsWith("2003")) {
                        inputString = "ORD3";
                    } else if (inputString.startsWith("2005")) {
                        inputString = "ORD5";
                    } else if (inputString.startsWith("200")) {
                        inputString = "PORD";
                        postCab(posData);
                    } else if (inputString.startsWith("2601")) {
                        inputString = "PMDW";
                        AppManager.setRadius(1000);
                        postCab(posData);
                    } else if (inputString.startsWith("2602")) {
                        inputString = "MDW";
                    }
                } else {
                    inputString = "P" + inputString.substring(1);
                    postCab(posData);
                }
            } else if (inputString.startsWith("4")) {
                // Example: "4" in zone "A1" is sent as "DA A1".
                inputString = "DA";
                inputString += " ";
                if (posData.getZone() != null && posData.getZone().getZoneName() != null
                        && !"".equals(posData.getZone().getZoneName())) {
                    inputString += posData.getZone().getZoneName();
                } else {
                    inputString += "---";
                }
            } else if (inputString.startsWith("31") || inputString.startsWith("32")) {
                // The "DW" payload triggers updateStatus to send "#" once the result comes back.
                inputString = "DW";
            } else if (inputString.startsWith("9")) {
                // Only the newest voice message is checked, because the first pass of the loop
                // either breaks or returns. The code is sent only when that message starts with an
                // approval phrase.
                int vSize = AppManager.getOrderVoiceMessages().size();
                if (vSize > 0) {
                    for (int i = vSize - 1; i >= 0; i--) {
                        String lastOrder = AppManager.getOrderVoiceMessages().get(i);
                        if (lastOrder.startsWith("Credit Card Approved")
                                || lastOrder.startsWith("Partial Payment")) {
                            break;
                        } else {
                            return false;
                        }
                    }
                    // an approval was found, so the message is framed and sent below
                } else {
                    return false;
                }
            } else if (inputString.equals("10")) {
                inputString = "DBE";
            } else if (inputString.equals("100")) {
                ZoneDataBean zone_bean = AppManager.getPosProvider().getPositionData().getZone();
                // Uses the zone's region id unless it is empty or the literal backslash-N value;
                // otherwise it falls back to "DBB 1".
                if (zone_bean != null && AppUtils.isNotEmptyAndNull(zone_bean.getRegionId()) && !zone_bean.getRegionId().equals("\\N")) {
                    inputString = "DBB " + AppManager.getPosProvider().getPositionData().getZone().getRegionId();
                } else {
                    inputString = "DBB 1";
                }
            } else if ((inputString.startsWith("5") && inputString.length() == 3)
                    || (inputString.startsWith("500") && (!inputString.startsWith("5000")))
                    || inputString.equals("5A:") || inputString.equals("ADR")
                    || inputString.equals("51") || inputString.startsWith("5811")
                    || inputString.startsWith("5411") || inputString.startsWith("5122")
                    || inputString.startsWith("DT") || inputString.startsWith("LTE")) {
                double distance = AppManager.getDistance();
                // For "LTE" the text after the fourth character replaces the distance, e.g. "LTE
                // 45" gives 45.0, and the code becomes "DTE". A parse failure keeps AppManager's
                // distance.
                if(inputString.startsWith("LTE")) {
                    String mSeconds = inputString.substring(4);
                    inputString = "DTE";
                    try{
                        distance = Double.parseDouble(mSeconds);
                    }catch(Exception ex){

                    }
                }
                // Every code except DTE is cut to four characters before the suffix is added.
                if (inputString.length() > 4 && (!inputString.startsWith("DTE"))) {
                    inputString = inputString.substring(0, 4);
                }
                if (inputString.startsWith("500") || inputString.startsWith("500A")) {
                    try {
                        String[] temp = inputString.split(" ");
                        if (temp.length >= 2) {
                            distance = Double.valueOf(temp[1].trim());
                        }
                    } catch (Exception e) {
                    }
                    String fiveStatus =  inputString.startsWith("500A") ? "500A" : "500";
                    CabData cabData = AppManager.getCabData();
                    // Fleets 15, 22 and 23 keep the status code as is; other fleets, or missing
                    // cab data, get the on-site check. Example: radius 100 yd and a distance that
                    // converts to 250 yd becomes "OSF" with a spoken warning.
                    if (cabData == null || (!AppManager.isValidFleet("15"))
                            && (!AppManager.isValidFleet("22"))
                            && (!AppManager.isValidFleet("23"))) {
                        if (distance > -1) {
                            double destDistance = AppUtils.getDistanceInYards(distance);
                            if (destDistance > AppManager.getOnSiteRadius()) {
                                String distanceFormat = AppManager.getString(R.string.CAB_DISTANCE);
                                if(AppUtils.isNotEmptyAndNull(distanceFormat)) {
                                    AppManager.showAndSpeakErrorMessage(String.format(distanceFormat, AppManager.getOnSiteRadius()));
                                }
                                inputString = "OSF";
                            } else {
                                inputString = fiveStatus;
                            }
                        } else if (AppManager.getOrderPosition() != null) {
                            inputString = "OSF";
                        } else {
                            inputString = fiveStatus;
                        }
                    } else {
                        inputString = fiveStatus;
                    }
                    if ("OSF".equals(inputString)) {
                        if (lastOSFTime + MIN_OSF_INTERVAL > System.currentTimeMillis()) {
                            // don't send OSF, wait for minimum time before
                            // sending to avoid spamming
                            return false;
                        }
                    }
                }
                inputString += " ";
                if (posData.getZone() != null && posData.getZone().getZoneName() != null && !"".equals(posData.getZone().getZoneName())) {
                    inputString += posData.getZone().getZoneName();
                } else {
                    inputString += "---";
                }
                inputString += "; ";
                // "5A:" while on site always reports distance 0.0.
                if (inputString.startsWith("5A:") && AppManager.getStatusData().isOnSite()) {
                    inputString += "0.0";
                } else if (distance > -1) {
                    inputString += distance;
                } else {
                    inputString += "===";
                }
                // DTE and OSF get a third field, e.g. "OSF A1; 0.8; 1.2"; ADR gets the ten-four
                // distance instead.
                if (inputString.startsWith("DTE") || inputString.startsWith("OSF")) {
                    inputString += "; " + AppUtils.getRoundedDistance(ProgressToOrder.addedDistance);
                } else if (inputString.startsWith("ADR")) {
                    inputString += "; " + AppUtils.getRoundedDistance(ProgressToOrder.tenFourDistance);
                }

            }
        }
        CabData cabData = AppManager.getCabData();
        String radioChannel = cabData.getRadioChannel();
        // A channel in the position data overrides the cab's configured radio channel.
        if (posData.getChannel() != null) {
            radioChannel = posData.getChannel();
        }
        inputString = inputString.replaceAll("EOS", "EO\\$").replaceAll("\\|", ":");

        // Frame layout: SOS|cab+mac|driver|channel|payload|lon|lat|speed|EOS. The payload is field
        // index 4, which handleMessageResult reads back.
        StringBuffer sb = new StringBuffer();
        sb.append(CDT_SOS);
        sb.append(CDT_SEPARATE);
        sb.append(cabData.cabPlusMacNum());
        sb.append(CDT_SEPARATE);
        sb.append(cabData.getDriverNumber());
        sb.append(CDT_SEPARATE);
        sb.append(radioChannel);
        sb.append(CDT_SEPARATE);
        sb.append(inputString);
        sb.append(CDT_SEPARATE);
        sb.append(longitude);
        sb.append(CDT_SEPARATE);
        sb.append(latitude);
        sb.append(CDT_SEPARATE);
        // speed
        sb.append(posData.getSpeed());
        sb.append(CDT_SEPARATE);
        // end of data
        sb.append(CDT_EOS);
        String message = sb.toString();
        try {
            Log.i("SEND:", message);
            MessageManager.getInstance().sendToQueue("TOOL.DEFAULT", message, msgResponseListener);
            // Any successful send resets the auto-message timer and the normal interval, and it
            // feeds the GPS, OSF and DOSF timestamps used by the throttles.
            autoMsgTime = lastMsgTime = System.currentTimeMillis();
            autoMessageInterval = AUTO_MSG_INTERVAL;
            if (inputString.startsWith("GPS")) {
                gpsMsgTime = lastMsgTime;
            } else if (inputString.startsWith("OSF")) {
                lastOSFTime = lastMsgTime;
            } else if (inputString.startsWith("DOSF")) {
                lastDOSFTime = lastMsgTime;
            }
            PositionProvider positionProvider = AppManager.getPosProvider();
            positionProvider.setLastPos(new Coordinate(latitude, longitude));
            return true;
        } catch (Exception e) {
            // After a failure the auto message retries after 30 s instead of 5 minutes.
            autoMessageInterval = 30000;
            AppManager.showAndSpeakErrorMessage(R.string.MESSAGE_SEND_FAILED);
            return false;
        }
    }

    /**
     * Sends the string as given, with no validation, framing or timestamp update; only a failure
     * changes the auto-message interval.
     */
    public static void sendDirectMessage(String inputString) {
        try {
            Log.i("SEND:", inputString);
            MessageManager.getInstance().sendToQueue("TOOL.DEFAULT", inputString, msgResponseListener);
        } catch (Exception e) {
            autoMessageInterval = 30000;
            AppManager.showAndSpeakErrorMessage(R.string.MESSAGE_SEND_FAILED);
        }
    }

    /**
     * Queue callback for each framed send. On success it reduces the frame to its payload code and
     * repeats sendMessage's timestamp bookkeeping, so the throttles and the auto-message timer
     * follow acknowledged sends too.
     */
    public void handleMessageResult(boolean success, String message) {
        if (success) {
            try {
                // The queue hands back the whole frame; status goes by the code of its payload.
                String[] fields = message.split("\\|");
                // Example: a payload field of "5123 A1; 0.4" yields "5123". With fewer than five
                // fields the whole message is used.
                message = fields.length > 4 ? fields[4].split(" ")[0] : message;
                updateStatus(message);
                autoMsgTime = lastMsgTime = System.currentTimeMillis();
                autoMessageInterval = AUTO_MSG_INTERVAL;
                if (message.startsWith("GPS")) {
                    gpsMsgTime = lastMsgTime;
                } else if (message.startsWith("OSF")) {
                    lastOSFTime = lastMsgTime;
                } else if (message.startsWith("DOSF")) {
                    lastDOSFTime = lastMsgTime;
                }
                PositionData posData = AppManager.getPosProvider().getPositionData();
                String longitude = posData.getLongitude();
                String latitude = posData.getLatitude();
                PositionProvider positionProvider = AppManager.getPosProvider();
                positionProvider.setLastPos(new Coordinate(latitude, longitude));
            } catch (Exception e) {
                autoMessageInterval = 30000;
                AppManager.showAndSpeakErrorMessage(R.string.MESSAGE_SEND_FAILED);
            }
        } else {
            // A failed result only informs the driver; no timestamps or status change.
            AppManager.showAndSpeakErrorMessage(R.string.MESSAGE_SEND_FAILED);
        }
    }

    public static void sendToBackSeat(String msg) {
        sendToBackSeat(msg, false);
    }

    /**
     * With no back-seat monitor nothing is sent, and the driver hears about it only when
     * showStatus is set. With BSM push enabled the message goes through AppManager; otherwise it
     * is queued to "BSM" as "<cab>|<msg>" with no result listener.
     */
    public static void sendToBackSeat(String msg, boolean showStatus) {
        if (AppManager.hasBackseatMonitor()) {
            // if backseat monitor configured in app, then check to see
            // if we need to send to backseat
            if (AppManager.getCabData() != null && AppManager.getCabData().hasBsmPush()) {
                AppManager.sendToBSMPush(msg);
                if (showStatus) {
                    AppManager.showAndSpeakMessage("Message sent to BSM");
                }
            } else {
                Log.d(TAG, "sending message [" + msg + "] to BSM");

                // The flag is set before the send is tried, so it tells whether the latest message
                // handed here was "__STATUS__", whether or not it was delivered.
                if ("__STATUS__".equals(msg)) {
                    AppManager.setBSMStatusMessageSent(true);
                } else {
                    AppManager.setBSMStatusMessageSent(false);
                }

                // cab number is source
                String cabNum = AppManager.getCabData().getCabNumber();
                try {
                    MessageManager.getInstance().sendToQueue("BSM", cabNum + "|" + msg, null);
                    if (showStatus) {
                        AppManager.showAndSpeakMessage("Message sent to BSM");
                    }
                    Log.i(TAG, "message [" + msg + "] sent to BSM");
                } catch (Exception ex) {
                    Log.d(TAG, "failed to send message [" + msg + "] to backseat monitor", ex);
                    if (showStatus) {
                        AppManager.showAndSpeakMessage("Failed to send message to BSM, error occurred.");
                    }
                }
            }
        } else if (showStatus) {
            AppManager.showAndSpeakErrorMessage("Failed to send message, BSM not available.");
        }
    }

    /**
     * Builds a different layout, SOS|cab|mac|L|1|charge|EOS, and queues it under the cab number
     * with no listener. Failures are only logged and leave the auto-message interval unchanged.
     */
    public static void sendDummyCreditCardMessage(String creditCardCharge) {
        String cabNum = AppManager.getCabData().getCabNumber();

        StringBuffer sb = new StringBuffer();
        sb.append(CDT_SOS);
        sb.append(CDT_SEPARATE);
        // set source to cab number
        sb.append(cabNum);
        sb.append(CDT_SEPARATE);
        sb.append(AppManager.getCabData().getMacAddress());
        sb.append(CDT_SEPARATE);
        // set radio channel to 'L' specifically
        sb.append("L");
        sb.append(CDT_SEPARATE);
        // message type
        sb.append("1");
        sb.append(CDT_SEPARATE);

        sb.append(creditCardCharge);

        sb.append(CDT_SEPARATE);
        // end of data
        sb.append(CDT_EOS);
        String message = sb.toString();
        try {
            MessageManager.getInstance().sendToQueue(cabNum, message, null);
        } catch (Exception ex) {
            Log.d(TAG, "failed to send dummy credit card message", ex);
        }
    }

}
