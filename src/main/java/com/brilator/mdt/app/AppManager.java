package com.brilator.mdt.app;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.RequestQueue;
import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.Polygon2D;
import com.brilator.listener.QueueListener;
import com.brilator.listener.TopicListener;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.comm.MQConnectionHandler;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.databeans.DriverOrderBean;
import com.brilator.mdt.gps.meter.beans.MeterConfig;
import com.brilator.mdt.loc.PositionData;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.loc.ProgressToOrder;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.message.QueueMessageReceiver;
import com.brilator.mdt.message.TopicMessageReceiver;
import com.brilator.mdt.speech.SpeechService;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.AudioUtils;
import com.brilator.mdt.util.BroadcastMessage;
import com.brilator.mdt.util.OrderBean;
import com.google.gson.Gson;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class AppManager {

    public static String primaryURL = "http://dispatch.example:8080/AT";
    private static String secondaryURL = "http://dispatch.example:8080/AT";
    private static String downloadsURL = "http://mdtbk.example:8080/Terminals";
    public static String mdtDownloadURL = "http://mdt.example:8080/mdt.apk";

    private static String driverName = "";
    private static StatusData statusData = new StatusData();
    private static CabData cabData = new CabData();

    private static MQConnectionHandlerImpl mqConnectionHandler = new MQConnectionHandlerImpl();
    public static final String TAG = "AppManager";
    public static final int TEN7_WAIT_SEC = 180;
    public static final int ERROR_WAIT_SEC = 5;
    public static final int POST_RADIUS = 300;

    private static final String PROPSFILE = "application.properties";
    private static final String DRIVERMSGS = "drivermsgs.txt";
    private static final int MAX_ATTEMPTS = 10;
    private static final int MAX_GPS_FAIL_DURATION = 10;


    private static int radius = POST_RADIUS;


    private static String driverId = null;

    private static Coordinate ordPos = null;
    private static double distance = -10;
    private static double destDistance = -1;
    private static int distAttempts = 0;
    private static long timeOffset = 0; //server time offset (diff between MDT & server)

    //Keeps track of the amount of time the MDT was asleep before it was woken up
    private static final long MAX_SLEEP_DURATION = 20;
    private static long lastSleepDuration = 0;


    private static String lastOpenZone = "";
    private static long lastOpenTime = 0;
    private static long bidSentTime = 0;

    private static int openZonesCount = 0;

    private static int onSiteRadius = POST_RADIUS; //initial onsite radius
    private static int autoLoadedRadius = onSiteRadius + 200;
    private static int autoCompleteRadius = 225;

    private static Polygon2D ohareBox = null;
    private static Polygon2D ohareDestPolygon = null;

    private static TreeMap<Long, String> queueMsgs = new TreeMap<Long, String>();
    private static TreeMap<Long, String> orderMsgs = new TreeMap<Long, String>();
    private static Vector<String> orderVoiceMsgs = new Vector<String>();

    private static String orderInfo = "";
    private static String orderStreet = "";
    private static String orderTown = "";
    private static String orderState = "IL";
    private static String rationalCode = "";
    private static String destStreet = "";
    private static String destTown = "";
    private static String destRationalCode = " ";
    private static String callbackNumber = "";
    private static Coordinate onSiteLocation = null;
    private static String channel = "";
    private static String channelMode = "Auto";

    private static Date noSignalTime = null;
    private static Date noGPSTime = null;

    private static boolean lastGPSStatus = false;

    private static boolean howLongRequest = false;
    private static String lastOrderId = null;

    private static String postLongitude = null;
    private static String postLatitude = null;

    private static PositionProvider posProvider = null;

    private static RequestQueue mRequestQueue;

    private static ArrayList<String> driverMessages = new ArrayList<String>();
    private static ArrayList<DriverOrderBean> driverOrders = new ArrayList<DriverOrderBean>();

    static int backSeat = 0;

    static Coordinate pickupCoord = null;
    static Coordinate destCoord = null;
    static ZoneDataBean destZone = null;
    private static ProgressDialog progressDialog;

    static boolean initialized = false;

    private static boolean noZoneLogin = true;

    private static Context context = null;

    public static SwipeData swipeData = new SwipeData();

    private static String confNumber = "";

    private static boolean bsmConnected = false;
    private static boolean bsmRestrictionEnabled = false;
    private static long bsmWarningMessageTime = -1;
    private static long lastBSMConnectedTime = -1;
    private static boolean bsmStatusMessageSent = false;

    private static boolean rateDeliveredToBSM = false;

    private static boolean mute = false; //application-wide mute setting

    private static OrderBean orderBean =  new OrderBean();
    private static DriverOrderBean driverOrderBean = new DriverOrderBean();

    public static final Gson gson = new Gson();

    static {
        // This runs once, on first use of the class. A failure while loading properties is caught,
        // so the built-in URLs stay as the defaults.
        loadProperties();

        setOhareDestPolygon();
    }

    public static boolean isNoZoneLogin() {
        return noZoneLogin;
    }

    public static void setNoZoneLogin(boolean b) {
        if (b) {
            // Passing true sets the flag only when the fleet id is "1" or "17"; for any other
            // fleet the previous value is kept. Passing false always clears it.
            if (getCabData() != null && "1".equals(getCabData().getFleetId()) || "17".equals(getCabData().getFleetId())) {
                noZoneLogin = true;
            }
        } else {
            noZoneLogin = false;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean isInit) {
        initialized = isInit;
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setTimeOffset(long msgTime) {
        long curTime = Calendar.getInstance().getTimeInMillis();
        // A positive offset means the device clock is ahead of the message time. For example,
        // local 1,000,500 ms minus message 1,000,000 ms gives 500.
        timeOffset = curTime - msgTime;
    }

    public static String getOrderState() {
        return orderState;
    }

    public static void setOrderState(final String prolintState) {
        orderState = prolintState;
    }

    public static String getOrderTown() {
        return orderTown;
    }

    public static void setOrderTown(String orderTown) {
        AppManager.orderTown = orderTown;
    }

    public static String getDestStreet() {
        return destStreet;
    }

    public static void setDestStreet(String destinationStreet) {
        destStreet = destinationStreet;
    }

    public static String getCallbackNumber() {
        return callbackNumber;
    }

    public static void setCallbackNumber(String callbackNumber) {
        AppManager.callbackNumber = callbackNumber;
    }

    public static String getDestTown() {
        return destTown;
    }

    public static void setDestTown(String destinationTown) {
        destTown = destinationTown;
    }

    public static String getDestRationalCode() {
        return destRationalCode;
    }

    public static void setDestRationalCode(String destinationRationalCode) {
        // The argument must not be null, because trim() is called on it. A blank code is stored as
        // "N/A".
        destRationalCode = (destinationRationalCode.trim().equals("")) ? "N/A" : destinationRationalCode;
    }

    public static boolean isDestinationAccurate(){
        // The startsWith check is case-sensitive and accepts any prefix of the literal, so "RANGE"
        // and "RANGE_INTER" both count as accurate. "N/A" does not.
        return "AT_DEFINED".equalsIgnoreCase(getDestRationalCode()) ||
                "ROOFTOP".equalsIgnoreCase(getDestRationalCode()) ||
                "RANGE_INTERPOLATED".startsWith(getDestRationalCode());
    }

    public static String getRationalCode() {
        return rationalCode;
    }

    public static void setRationalCode(String rationalCode) {
        // The argument must not be null. A blank code is stored as "N/A", which isPickupAccurate
        // never accepts.
        AppManager.rationalCode = ("".equals(rationalCode.trim())) ? "N/A" : rationalCode;
    }

    public static boolean isPickupAccurate(){
        return "AT_DEFINED".equalsIgnoreCase(getRationalCode()) ||
                "ROOFTOP".equalsIgnoreCase(getRationalCode()) ||
                "RANGE_INTERPOLATED".startsWith(getRationalCode());
    }

    public static Coordinate getOnSiteLocation() {
        return onSiteLocation;
    }

    public static void setOnSiteLocation(Coordinate onSiteLocation) {
        AppManager.onSiteLocation = onSiteLocation;
    }

    public static String getDriverName() {
        return driverName;
    }

    public static void setDriverName(String driverName) {
        AppManager.driverName = driverName;
    }

    public static String getOrderInfo() {
        return orderInfo;
    }

    public static void setOrderInfo(String orderInfo) {
        AppManager.orderInfo = orderInfo;
    }

    public static String getOrderAddr() {
        return orderStreet;
    }

    public static String getPickupPosition() {
        return (pickupCoord == null) ? "" : pickupCoord.getLatitude() + ", " + pickupCoord.getLongitude();
    }

    public static OrderBean getOrderBean() {
        return orderBean;
    }

    public static DriverOrderBean getDriverOrderBean() {
        return driverOrderBean;
    }

    public static void setDriverOrderBean(DriverOrderBean driverOrder){
        driverOrderBean = driverOrder;
    }

    /**
     * Coordinates are used for navigation when the pickup code is AT_DEFINED or the order carries
     * entrance coordinates.
     */
    public static boolean shouldUsePickupCoordinatesForNavigation(){
        boolean shouldUseCoords = false;
        if (AppManager.orderBean.getPickupRationalCode() != null &&
                "AT_DEFINED".equalsIgnoreCase(AppManager.orderBean.getPickupRationalCode().trim())){
            shouldUseCoords = true;
        }else{
            if (orderBean != null && orderBean.hasPickupEntranceCoords()){
                shouldUseCoords = true;
            }
        }
        return shouldUseCoords;
    }

    public static String getPickupCoordinatesForNavigation(){
        String coords = null;
        if (AppManager.orderBean != null){
            // When entrance coordinates exist, only pickupCoord is used. If its latitude or
            // longitude is blank, the result is null and the address position is not tried.
            if (AppManager.orderBean.hasPickupEntranceCoords() && AppManager.pickupCoord != null){
                if (AppManager.pickupCoord.getLatitude() != null && !"".equals(AppManager.pickupCoord.getLatitude().trim()) &&
                        AppManager.pickupCoord.getLongitude() != null && !"".equals(AppManager.pickupCoord.getLongitude().trim())){
                    coords = AppManager.pickupCoord.getLatitude().trim() + ", " + AppManager.pickupCoord.getLongitude().trim();
                }
            }else if (getPickupPosition() != null && !"".equals(getPickupPosition().trim())){
                coords = getPickupPosition();
            }
        }
        return coords;
    }

    public static String getDestPosition() {
        return destCoord != null ? destCoord.getLatitude() + ", " + destCoord.getLongitude() : "";
    }

    public static Coordinate getDestCoord() {
        Coordinate coord = null;

        // The destination coordinate is reported only while the order has a drop-off street.
        // Otherwise this returns null even if destCoord is set.
        if (orderBean != null && orderBean.getDropOffStreet1() != null && !"".equals(orderBean.getDropOffStreet1().trim())){
            coord = destCoord;
        }
        return coord;
    }

    public static void setDestCoord(Coordinate destCoord) {
        AppManager.destCoord = destCoord;
    }

    public static ZoneDataBean getDestZone() {
        return destZone;
    }

    public static void setOrderAddr(String orderAddr) {
        orderStreet = orderAddr;
    }

    public static String getAddrSize() {
        return addrSize;
    }

    public static void setAddrSize(String addrSize) {
        AppManager.addrSize = addrSize;
    }

    private static String addrSize = "32";

    public static String getCustomerName() {
        return cusName.trim();
    }

    private static String cusName = "";

    /**
     * Returns null when the name is not to be shown. A name with spaces yields its last word, so
     * "Mary Ann Smith" gives "Smith". A name with only commas yields the part before the first
     * comma, so "Smith,John" gives "Smith". The space test runs first, so "Smith, John" gives
     * "John".
     */
    public static String getCustomerNameForTopLight(){
        if (cusName == null) {
            cusName = "";
        }

        String name = null;
        if (shouldDisplayNameOnTopLight()){
            name = cusName.trim();

            try {
                if (name.contains(" ")) {
                    String[] arr = name.split(" ");
                    name = arr[arr.length - 1].trim();
                } else if (name.contains(",")) {
                    name = name.split(",")[0].trim();
                }
            } catch (Exception e) {
                name = cusName.trim();
            }
        }
        return name;
    }

    public static Polygon2D getOhareBox() {
        return ohareBox;
    }

    public static Polygon2D getOhareDestPolygon() {
        return ohareDestPolygon;
    }

    public static void setOhareBox(Polygon2D box) {
        ohareBox = box;
    }

    public static Coordinate getOrderPosition() {
        return ordPos;
    }

    public static double getDistance() {
        return distance;
    }

    public static float getTotalRate() {
        float totalRate = 0F;
        if (orderBean != null) {
            totalRate = orderBean.getTotalRate();
        }

        return totalRate;
    }

    public static String getEstimatedRate(){
        String rate = null;
        if (orderBean != null && orderBean.getEstimatedRate() != null && !"".equals(orderBean.getEstimatedRate().trim())) {
            rate = orderBean.getEstimatedRate();
        }
        return rate;
    }

    public static String getDiscountText(){
        String txt = null;
        if (orderBean != null && orderBean.getDiscountPaidByCompany() > 0F){
            txt = "(" + getFleetName() + " will pay you $" + AppUtils.formatNumberToCurrency(orderBean.getDiscountPaidByCompany()) + ")";
        }
        return txt;
    }

    public static double getTip(double total){
        double tip = 0D;

        return tip;
    }
    
    public static boolean shouldCalculateTip(){
        return (orderBean != null && orderBean.getTip() > 0F);
    }

    public static String getTip(){
        String tip = "";
        if (orderBean.getTip() > 0F) {
            // Tip values are floats, so 15 as a percent shows "15.0%" and 5 as an amount shows
            // "$5.0".
            tip = (orderBean.isTipAsPercent()) ? orderBean.getTip() + "%" : "$" + orderBean.getTip();
        }

        return tip;
    }

    public static long getPickupTime(){
        return (orderBean != null) ? orderBean.getPickupTime() : -1L;
    }

    public static void setDistance(double dist) {
        // -10 means no distance. Up to MAX_ATTEMPTS (10) such readings in a row are ignored and
        // the last distance is kept. The 11th is stored, and any stored value resets the counter.
        if (dist == -10 && distAttempts < MAX_ATTEMPTS) {
            distAttempts++;
            return;
        }

        distance = dist;
        distAttempts = 0;

        // Progress toward the order is re-evaluated only when a distance is actually stored.
        ProgressToOrder.handleProgress();
    }

    public static void setDestDistance(double distanceToDestination) {
        destDistance = distanceToDestination;
    }

    public static void resetDestDistance(){
        // Only a positive distance is reset to -1. Zero and negative values are left as they are.
        if (destDistance > 0) {
            destDistance = -1;
        }
    }

    public static double getDestDistance() {
        return destDistance;
    }

    private static void loadProperties() {
        try {
            InputStream is = AppManager.class.getResourceAsStream("/" + PROPSFILE);

            Properties p = new Properties();
            // A missing resource gives a null stream and the load throws. Any failure is caught
            // and leaves the defaults in place.
            p.load(is);

            primaryURL = p.getProperty("url.primary", primaryURL);
            secondaryURL = p.getProperty("url.secondary", secondaryURL);
            downloadsURL = p.getProperty("url.downloads", downloadsURL);
            mdtDownloadURL = p.getProperty("url.mdt.downloads", mdtDownloadURL);
        } catch (Exception ex) {
            Log.w(TAG, "failed to initRequestQueue properties for server communication and downloads", ex);
        }
    }

    public static void updateAirportPosition() {
        MsgManager.sendMessage("5711", false);
    }

    /**
     * Gets the current computed zone name and distance and forms a string which is displayed in the UI
     *
     * @return : String in the form: zone name-distance
     */

    public static String GetZoneAndDistance() {
        double dist;
        PositionData posData = getPosProvider().getPositionData();

        String result = "";
        dist = getDistance();

        if ((posData.getZone() != null) && (posData.getZone().getZoneName() != null)){
            result += posData.getZone().getZoneName();
        }
        // This excludes both sentinels, -1 and -10, so no distance is appended.
        if (dist > -1) {
            result += "-" + dist;
            result.substring(0, 3);
        }
        return result;
    }


    public static int getOnSiteRadius() {
        return onSiteRadius;
    }

    public static int getAutoLoadedRadius() {
        return autoLoadedRadius;
    }

    public static int getAutoCompleteRadius() {
        return autoCompleteRadius;
    }

    /**
     * The auto-loaded radius is kept at least 200 above the on-site radius and is only ever
     * raised. For example, on-site 400 with auto-loaded 500 raises it to 600. A zero or negative
     * on-site radius leaves it unchanged.
     */
    public static void setOnSiteRadius(int onSiteRadius) {
        AppManager.onSiteRadius = onSiteRadius;

        if (onSiteRadius > 0) {
            if ((autoLoadedRadius - onSiteRadius) < 200) {
                autoLoadedRadius = onSiteRadius + 200;
            }
        }
    }

    public static long getLastSleepTime() {
        return lastSleepDuration;
    }

    public static String getLastOrderId() {
        return lastOrderId;
    }

    public static void setLastOrderId(String orderId) {
        lastOrderId = orderId;
    }

    public static boolean isMute() {
        return mute;
    }

    public static void setMute(boolean mute) {
        AppManager.mute = mute;

        if (AppManager.mute){
            SpeechService.stop();
        }
    }

    public static ArrayList<String> getDriverMessages(){
        return driverMessages;
    }

    public static ArrayList<DriverOrderBean> getDriverOrders(){
        return driverOrders;
    }

    public static void initializeApplication(Context context) {
        // The flag stays false until the connection handler has finished its first run.
        setInitialized(false);

        AppManager.context = context;

        // A fresh handler gets a fresh initializing flag, so its one-time connect logic runs again
        // after each initialization.
        mqConnectionHandler = new MQConnectionHandlerImpl();

        loadDriverNumber();

        loadOrders();

        if (LocationManager.getInstance() == null) {
            // A null or "-1" fleet id is passed as null.
            String fleetId = (getCabData() != null && getCabData().getFleetId() != null && !"-1".equals(getCabData().getFleetId().trim())) ? getCabData().getFleetId().trim() : null;
            LocationManager.initializeInstance(fleetId);

            // Driver messages are loaded only when the location manager is created here. A
            // repeated initialization skips them.
            loadDriverMessages();
        } else {
            Log.w(TAG, "Zones are already loaded");
        }

        if (UIManager.getInstance() != null) {
            Vector<BroadcastMessage> messages = AppUtils.loadBroadcastMessages();

            BroadcastMessage msg;
            if (messages != null && messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    msg = messages.get(i);
                    UIManager.getInstance().displayBroadcastMessage(msg.getTimestamp(), msg.getMessage());
                }
            }
        }


        // The handler is registered before the queue and topic listeners, so it is in place before
        // incoming messages are handled.
        MessageManager.setConnectionHandler(mqConnectionHandler);

        QueueListener.instance().setMessageListener(new QueueMessageReceiver());

        TopicListener.instance().setMessageListener(new TopicMessageReceiver());

        MeterConfig.instance();
    }

    public static void processCabinformation() {
        String cabNumber = cabData.getCabNumber();
        String state = cabData.getState();
        String company = cabData.getCompany();

        if (cabNumber != null && ("".equals(cabNumber.trim()) == false)) {
            if (UIManager.getInstance() != null) {
                try {
                    UIManager.getInstance().displayCabNumber(cabNumber);
                } catch (Exception ex) {
                }
            }
        }

        if (isSouthCab()){
            Log.d(TAG, "setting to south channel");
            // South cabs are switched to channel "A".
            UIManager.getInstance().setChannel("A");
        }

        try {
            // only numeric cab numbers are processed further
            Integer.parseInt(cabNumber);

            // Numbers of five or more digits starting with "75", e.g. "75012", get company YCA and
            // state GEORGIA, with the quiz and auto-navigation off.
            if (cabNumber.length() >= 5 && cabNumber.startsWith("75")) {
                company = "YCA";
                state = "GEORGIA";
                cabData.setShowQuiz(false);
                cabData.setAutoNavigate(false);
            }

            cabData.setCompany(company);
            cabData.setState(state);
        } catch (Exception e) {
        }
    }

    public static PositionProvider getPosProvider() {
        return posProvider;
    }

    public static void speakAsync(int msgId){
        // context is set by initializeApplication. Every speakAsync overload needs it, including
        // the broadcast itself.
        speakAsync(context.getString(msgId), false);
    }

    public static void speakAsync(int msgId, boolean isFlush){
        speakAsync(context.getString(msgId), isFlush, false);
    }

    public static void speakAsync(String message){
        speakAsync(message, false, false);
    }

    public static void speakAsync(String message, boolean isFlush){
        speakAsync(message, isFlush, false);
    }

    public static void speakAsync(String message, boolean isFlush, boolean isReadSlow){
        if (message != null && !"".equals(message.trim())) {
            Intent ttsIntent = new Intent("com.brilator.mdt.speech.SpeechService.SPEAK");
            ttsIntent.putExtra("TEXT", AppManager.formatSpeechText(message));
            if (isFlush){ ttsIntent.putExtra("CLEAR_QUEUE", true); }
            if (isReadSlow){ ttsIntent.putExtra("READ_SLOW", true); }

            // The request goes out as a local broadcast, so only receivers in this process, such
            // as the speech service, see it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(ttsIntent);
        }else{
            Log.d(TAG, "invlaid message to read: " + message);
        }
    }

    public static void playAudio(int rawResourceId){
        if (context != null){
            AudioUtils.play(context, rawResourceId);
        }
    }

    /**
     * replaceAll takes regular expressions. The "." in " No. " matches any character, so any
     * four-character " No? " becomes " number ". " 10-7ed" is replaced first so it is not reduced
     * to "10 7ed". The en dash is turned into a space.
     */
    private static String formatSpeechText(String text){
        return (text != null) ? text.replaceAll(" 10-7ed", " 10 Sevened")
                .replaceAll(" 10-7", " 10 7").replaceAll("10-7 ", "10 7 ")
                .replaceAll(" 10-8", " 10 8").replaceAll("10-8 ", "10 8 ")
                .replaceAll(" 10-7", " 10 7").replaceAll("10-7 ", "10 7 ")
                .replaceAll(" 10-8", " 10 8").replaceAll("10-8 ", "10 8 ")
                .replaceAll("\u2013", " ").replaceAll(" No. ", " number ") : text;
    }

    public static boolean isHowLongRequest() {
        return howLongRequest;
    }

    public static void setHowLongRequest(boolean hlRequest) {
        AppManager.howLongRequest = hlRequest;
    }

    public static int getRadius() {
        return radius;
    }

    /**
     * handleConnected is synchronized, so overlapping connect callbacks run one after another.
     * Only the first call on an instance does any work, because initializing is never reset.
     */
    public static class MQConnectionHandlerImpl implements MQConnectionHandler {
        private boolean initializing = false;

        @Override
        public synchronized void handleConnected() {
            if (! initializing) {
                initializing = true;

                if (AppManager.getStatusData().isLogOut() == true) {
                    // While logged out, the two messages are spaced by sleeps that block the
                    // calling thread for up to five seconds. The versioned message is sent only
                    // when the cab is not posted.
                    MsgManager.sendMessage("5711", true);

                    try{Thread.sleep(2000);}catch(Exception e){} //force delay

                    if (AppManager.getStatusData().isCabPosted() == false) {
                        MsgManager.sendMessage("5123 V" + MainActivity.versionName, true);
                    }

                    try{Thread.sleep(3000);}catch(Exception e){} //force delay
                }else{
                    AppManager.handleZoneUpdate();
                }

                // This is the only place that sets the application as initialized after
                // initializeApplication has cleared it.
                AppManager.setInitialized(true);
            }
        }
    }
}
