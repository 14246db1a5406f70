/*
 * Holds the terminal's single current order, cab data and status data as static state. Dispatcher
 * text messages, voice-file lists and order address blocks become state changes, screen updates,
 * speech and outgoing messages. handleAddress resets the order fields, parses tagged lines into
 * orderBean and the history maps, and appends the raw text to a file that loadOrders replays at
 * start-up. GPS status feeds the zone-change and post-radius logic. Server calls use either
 * blocking HttpURLConnection reads or one lazily built Volley queue. initializeApplication must
 * run first, because speech and preferences use the context it stores.
 */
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
import com.brilator.gps.zones.ZoneTypeConstants;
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
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.format.DateUtils;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.brilator.mdt.R;
import com.brilator.mdt.databeans.AssignedOrderBean;
import com.brilator.mdt.databeans.CabInfoBean;
import com.brilator.mdt.databeans.CreditCardResponse;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.databeans.SendToBSMRequest;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.databeans.StatusUpdateResult;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.databeans.ZoneInfoDataBean;
import com.brilator.mdt.databeans.ZoneQueryDataBean;
import com.brilator.mdt.exceptions.ConnectionException;
import com.brilator.mdt.exceptions.ServerErrorException;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.ui.OrderAcceptedFragment;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.NotificationUtils;
import com.brilator.mdt.util.ToastUtils;
import com.brilator.mdt.util.TopLightUtils;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import openjdk.java.awt.geom.Point2D;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application manager class. It retrieves cab information.
 *
 * Holds the state of the single current order in static fields, so every caller shares one order
 * at a time.
 */
public class AppManager {

    /**
     * These are the service base URLs. loadProperties replaces the defaults from the bundled
     * properties file when that file provides the matching keys.
     */
    public static String primaryURL = "http://dispatch.example:8080/AT";
    private static String secondaryURL = "http://dispatch.example:8080/AT";
    private static String downloadsURL = "http://mdtbk.example:8080/Terminals";
    public static String mdtDownloadURL = "http://mdt.example:8080/mdt.apk";
    private static String driversURL = "http://drivers.cabservice.example";

    private static String driverName = "";
    /**
     * requestCabInformation and requestCabInfo replace both objects with new instances, so any
     * reference obtained before those calls keeps pointing at the old object.
     */
    private static StatusData statusData = new StatusData();
    private static CabData cabData = new CabData();

    /**
     * initializeApplication recreates this handler and hands it to MessageManager. Its
     * handleConnected only does work on the first call for each instance.
     */
    private static MQConnectionHandlerImpl mqConnectionHandler = new MQConnectionHandlerImpl();
    public static final String TAG = "AppManager";
    public static final int TEN7_WAIT_SEC = 180;
    public static final int ERROR_WAIT_SEC = 5;
    public static final int POST_RADIUS = 300;

    private static final String PROPSFILE = "application.properties";
    private static final String DRIVERMSGS = "drivermsgs.txt";
    private static final int MAX_ATTEMPTS = 10;
    private static final int MAX_GPS_FAIL_DURATION = 10;


    /**
     * Post radius in yards. setGPSStatus compares it with the distance from the post location,
     * converted from miles to yards, and resetPost puts it back to 300.
     */
    private static int radius = POST_RADIUS;


    private static String driverId = null;

    /**
     * Pickup coordinate of the current order. It is set from the LAT: line in handleAddress and
     * cleared when a new order replaces the old one.
     */
    private static Coordinate ordPos = null;
    /**
     * -10 marks an unknown distance. setDistance ignores that value for up to MAX_ATTEMPTS calls
     * in a row before storing it, and GetZoneAndDistance only shows values above -1.
     */
    private static double distance = -10;
    /**
     * -1 means there is no destination distance. resetDestDistance only clears positive values.
     */
    private static double destDistance = -1;
    private static int distAttempts = 0;
    private static long timeOffset = 0; //server time offset (diff between MDT & server)

    //Keeps track of the amount of time the MDT was asleep before it was woken up
    private static final long MAX_SLEEP_DURATION = 20;
    /**
     * Seconds to wait before the next open-zone send. handleOpenOrderIntervals computes and
     * returns it, and every caller of that method shares it.
     */
    private static long lastSleepDuration = 0;


    /**
     * Zone of the last open-order announcement. setLastOpenZone stamps lastOpenTime and resets
     * bidSentTime to 0. handleOpenOrderIntervals clears this zone after each wait.
     */
    private static String lastOpenZone = "";
    private static long lastOpenTime = 0;
    private static long bidSentTime = 0;

    /**
     * Number of callers currently inside handleOpenOrderIntervals, including callers still waiting
     * for the class lock. It is only read or changed while holding openZonesLock, and it is used
     * to split MAX_SLEEP_DURATION among those callers.
     */
    private static int openZonesCount = 0;
    private static final Object openZonesLock = new Object();

    /**
     * Radii in yards. The T00 handling treats a cab within onSiteRadius plus 100 yards of the
     * pickup as being at the pickup. setOnSiteRadius keeps autoLoadedRadius at least 200 yards
     * above onSiteRadius.
     */
    private static int onSiteRadius = POST_RADIUS; //initial onsite radius
    private static int autoLoadedRadius = onSiteRadius + 200;
    private static int autoCompleteRadius = 225;

    //Airport auto ten six area.
    private static Polygon2D ohareBox = null;
    //O'Hare destination area.
    private static Polygon2D ohareDestPolygon = null;

    // queue messages sent from dispatcher to show in the display
    private static TreeMap<Long, String> queueMsgs = new TreeMap<Long, String>();
    // order messages sent from dispatcher to show in the display
    //order history, keyed by the time the order was received
    private static TreeMap<Long, String> orderMsgs = new TreeMap<Long, String>();
    /**
     * Spoken form of each order, appended in the order received by handleAddress and loadOrders.
     */
    private static Vector<String> orderVoiceMsgs = new Vector<String>();

    /**
     * Fields of the current order. handleAddress clears them when a new order arrives and none is
     * accepted. orderState falls back to IL and the rational codes fall back to N/A rather than
     * staying blank.
     */
    private static String orderInfo = "";
    private static String orderStreet = "";
    private static String orderTown = "";
    private static String orderState = "IL";
    private static String rationalCode = "";
    private static String destStreet = "";
    private static String destTown = "";
    private static String destRationalCode = " ";
    private static String callbackNumber = "";
    /**
     * The location of the GPS when the ONSITE message was received, or the
     * pickup location if the cab was close enough to it.
     */
    private static Coordinate onSiteLocation = null;
    /**
     * Current radio channel. It is only changed through setChannel, which also forwards the value
     * to MessageManager.
     */
    private static String channel = "";
    // A,B,C or Auto
    private static String channelMode = "Auto";

    // server connection lost time
    private static Date noSignalTime = null;
    /**
     * Time GPS was first reported inactive. setGPSStatus measures the outage from it, and clears
     * it together with noSignalTime once GPS returns.
     */
    private static Date noGPSTime = null;

    // GPS Status true: Active; false: Inactive
    private static boolean lastGPSStatus = false;

    // How Long request flag
    private static boolean howLongRequest = false;
    private static String lastOrderId = null;

    // cab ON POST longitude and latitude, last received on POST command
    private static String postLongitude = null;
    /**
     * Stored as text. setGPSStatus only checks the post radius while the cab is posted and both
     * values are non-null; resetPost clears them.
     */
    private static String postLatitude = null;

    // position provider instance
    private static PositionProvider posProvider = null;

    /**
     * Built once by initRequestQueue on the first sendRequest call. The queue has no response
     * cache.
     */
    private static RequestQueue mRequestQueue;

    //driver messages loaded from drivermsgs.txt
    private static ArrayList<String> driverMessages = new ArrayList<String>();
    /**
     * Orders from the last server reply. retrieveDriverLastSixHoursOrders reuses them for 90
     * seconds after a successful fetch.
     */
    private static ArrayList<DriverOrderBean> driverOrders = new ArrayList<DriverOrderBean>();

    /**
     * Cycles through 0, 1 and 2 on startTaxiMeter calls. The value 1 selects the extend display
     * mode.
     */
    static int backSeat = 0;

    /**
     * Pickup point of the current order, used to build navigation coordinates. AppUtils.setupCoord
     * is applied to it after parsing.
     */
    static Coordinate pickupCoord = null;
    //destination coordinate and zone.
    static Coordinate destCoord = null;
    /**
     * Zone containing destCoord, looked up from LocationManager when a DLAT: line is parsed.
     */
    static ZoneDataBean destZone = null;
    /**
     * Shared by every Volley request that shows progress. A new showProgressDialog call replaces
     * this reference, so dismissProgressDialog only dismisses the latest dialog.
     */
    private static ProgressDialog progressDialog;

    /**
     * Set false at the start of initializeApplication. The MQ connection handler sets it true once
     * its start-up messages or its zone update have been sent.
     */
    static boolean initialized = false;

    /**
     * While this is true, sendZoneChangeMessage sends nothing. handleAddress requests true for
     * each new order.
     */
    private static boolean noZoneLogin = true;

    /**
     * Application context saved by initializeApplication. Speech, notifications and shared
     * preferences all use it, so those calls only work after initialization.
     */
    private static Context context = null;

    public static SwipeData swipeData = new SwipeData();

    private static String confNumber = "";

    private static boolean bsmConnected = false;
    private static boolean bsmRestrictionEnabled = false;
    /**
     * -1 means no backseat warning is pending. It is set back to -1 whenever the monitor reports
     * connected.
     */
    private static long bsmWarningMessageTime = -1;
    private static long lastBSMConnectedTime = -1;
    private static boolean bsmStatusMessageSent = false;

    private static boolean rateDeliveredToBSM = false;

    private static boolean mute = false; //application-wide mute setting

    /**
     * The current order. handleAddress clears and refills this same instance instead of replacing
     * it.
     */
    private static OrderBean orderBean =  new OrderBean();
    private static DriverOrderBean driverOrderBean = new DriverOrderBean();

    /**
     * Shared Gson instance used for all JSON parsing and request bodies here.
     */
    public static final Gson gson = new Gson();

	/**
	 * Keypad of the last zone reported. handleZoneUpdate sends a zone change only when the current
	 * zone's keypad differs from this value.
	 */
	private static String lastZoneKeypad = null;

    static {
        // Runs once when the class loads, before any other static method. It reads the server URLs
        // from the properties file and builds the destination polygon.
        loadProperties();

        setOhareDestPolygon();
    }

    public static boolean isNoZoneLogin() {
        return noZoneLogin;
    }

    /**
     * A true request is only applied for fleet ids 1 and 17; other fleets keep the current value.
     * A false request is always applied.
     */
    public static void setNoZoneLogin(boolean b) {
        if (b) {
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

    /**
     * Stores how far the device clock runs ahead of the given server time. For example, a device
     * time of 10,000 ms and a message time of 9,000 ms give an offset of 1,000.
     * getCurrentOffsetTime subtracts the offset back out to estimate server time.
     */
    public static void setTimeOffset(long msgTime) {
        long curTime = Calendar.getInstance().getTimeInMillis();
        timeOffset = curTime - msgTime;
    }

    public static String getOrderState() {
        return orderState;
    }

    public static void setOrderState(final String state) {
        orderState = state;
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

    /**
     * The argument must be non-null because it is trimmed first. Blank codes are stored as N/A.
     */
    public static void setDestRationalCode(String destinationRationalCode) {
        destRationalCode = (destinationRationalCode.trim().equals("")) ? "N/A" : destinationRationalCode;
    }

    /**
     * A code counts as accurate when it equals AT_DEFINED or ROOFTOP, ignoring case, or when it is
     * any leading part of RANGE_INTERPOLATED, matched case-sensitively. So RANGE and
     * RANGE_INTERPOLATED both count, while N/A does not.
     */
    public static boolean isDestinationAccurate(){
        return "AT_DEFINED".equalsIgnoreCase(getDestRationalCode()) ||
                "ROOFTOP".equalsIgnoreCase(getDestRationalCode()) ||
                "RANGE_INTERPOLATED".startsWith(getDestRationalCode());
    }

    public static String getRationalCode() {
        return rationalCode;
    }

    /**
     * Same rule as setDestRationalCode: the input must be non-null, and blank input is stored as
     * N/A.
     */
    public static void setRationalCode(String rationalCode) {
        AppManager.rationalCode = ("".equals(rationalCode.trim())) ? "N/A" : rationalCode;
    }

    /**
     * Same test as isDestinationAccurate, applied to the pickup rational code.
     */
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

    /**
     * Formats the stored strings as "lat, lon", or returns an empty string when no pickup has been
     * parsed.
     */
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
     * Coordinates are preferred when the pickup rational code is AT_DEFINED, or when the order
     * flagged entrance coordinates with a COORDS line.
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

    /**
     * With entrance coordinates, both trimmed parts must be non-blank, otherwise the result stays
     * null. Without them, the method falls back to getPickupPosition and returns null when that is
     * empty.
     */
    public static String getPickupCoordinatesForNavigation(){
        String coords = null;
        if (AppManager.orderBean != null){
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

    /**
     * The destination point is only reported while the order has a non-blank drop-off street.
     * Otherwise this returns null, even when destCoord is set.
     */
    public static Coordinate getDestCoord() {
        Coordinate coord = null;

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
     * Returns null when the order turns off the top-light name. Otherwise, a name containing
     * spaces gives its last word ("A B C" gives "C"), and a name with a comma but no space gives
     * the part before the comma ("X,Y" gives "X").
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
        // Returns zero when there is no order bean.
        float totalRate = 0F;
        if (orderBean != null) {
            totalRate = orderBean.getTotalRate();
        }

        return totalRate;
    }

    public static String getEstimatedRate(){
        String rate = null;
        // Returns null rather than blank when the order has no estimate, so callers can test for
        // null.
        if (orderBean != null && orderBean.getEstimatedRate() != null && !"".equals(orderBean.getEstimatedRate().trim())) {
            rate = orderBean.getEstimatedRate();
        }
        return rate;
    }

    public static String getDiscountText(){
        String txt = null;
        // Text is only produced for a positive company-paid discount, and it includes the fleet
        // name from getFleetName.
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
        // True when the current order carries a positive tip from its TIP: line.
        return (orderBean != null && orderBean.getTip() > 0F);
    }

    public static String getTip(){
        String tip = "";
        // Percent tips print in float form such as "15.0%" and amounts such as "$5.0". An order
        // without a tip gives an empty string.
        if (orderBean.getTip() > 0F) {
            tip = (orderBean.isTipAsPercent()) ? orderBean.getTip() + "%" : "$" + orderBean.getTip();
        }

        return tip;
    }

    public static long getPickupTime(){
        // Returns -1 when there is no order bean.
        return (orderBean != null) ? orderBean.getPickupTime() : -1L;
    }

    /**
     * The unknown-distance value -10 is skipped up to MAX_ATTEMPTS times in a row: ten such calls
     * raise distAttempts to 10 and return, and the eleventh is stored. Any stored value resets the
     * counter and calls ProgressToOrder.handleProgress.
     */
    public static void setDistance(double dist) {
        if (dist == -10 && distAttempts < MAX_ATTEMPTS) {
            distAttempts++;
            return;
        }

        distance = dist;
        distAttempts = 0;

        ProgressToOrder.handleProgress();
    }

    public static void setDestDistance(double distanceToDestination) {
        destDistance = distanceToDestination;
    }

    public static void resetDestDistance(){
        // Only positive distances are cleared, so a distance of 0 stays as it is.
        if (destDistance > 0) {
            destDistance = -1;
        }
    }

    public static double getDestDistance() {
        return destDistance;
    }

    private static void loadProperties() {
        // Reads the properties file from the classpath root. Any failure, including a missing
        // file, is logged and the built-in URLs stay in place.
        try (InputStream is = AppManager.class.getResourceAsStream("/" + PROPSFILE)) {
            Properties p = new Properties();
            p.load(is);

            primaryURL = p.getProperty("url.primary", primaryURL);
            secondaryURL = p.getProperty("url.secondary", secondaryURL);
            downloadsURL = p.getProperty("url.downloads", downloadsURL);
            mdtDownloadURL = p.getProperty("url.mdt.downloads", mdtDownloadURL);
            driversURL = p.getProperty("url.drivers", driversURL);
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
        // Requires posProvider, which requestCabInformation or requestCabInfo create. The result
        // joins zone name and distance, so zone "North" at 1.5 gives "North-1.5".
        double dist;
        PositionData posData = getPosProvider().getPositionData();

        String result = "";
        dist = getDistance();

        if ((posData.getZone() != null) && (posData.getZone().getZoneName() != null)){
            result += posData.getZone().getZoneName();
        }
        // The distance part is left out while the distance is -1 or lower, so the -10 unknown
        // marker never appears in the text.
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
     * Keeps a gap of at least 200 yards above the on-site radius. With autoLoadedRadius at 500,
     * setting 400 leaves a gap of 100 and raises it to 600, while setting 200 leaves it at 500.
     * Zero or negative radii are stored but do not change autoLoadedRadius.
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
        // Muting also stops any speech already in progress.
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

    /**
     * Marks the app as not initialized until the MQ connection handler finishes. The context is
     * stored first because later steps speak and open files through it.
     */
    public static void initializeApplication(Context context) {
        setInitialized(false);

        AppManager.context = context;

        // A fresh handler means its one-time start-up logic runs again on the next connection.
        mqConnectionHandler = new MQConnectionHandlerImpl();

        // Both steps need the UI activity; without it, the saved driver number and order history
        // are not loaded.
        loadDriverNumber();

        loadOrders();

        // Zones and driver messages are only loaded the first time LocationManager is created. A
        // missing cab record or fleet id -1 passes null as the fleet id.
        if (LocationManager.getInstance() == null) {
            String fleetId = (getCabData() != null && getCabData().getFleetId() != null && !"-1".equals(getCabData().getFleetId().trim())) ? getCabData().getFleetId().trim() : null;
            LocationManager.initializeInstance(fleetId);

            loadDriverMessages();
        } else {
            Log.w(TAG, "Zones are already loaded");
        }

        if (UIManager.getInstance() != null) {
            // Saved broadcast messages are shown again each time this runs while a UI exists.
            Vector<BroadcastMessage> messages = AppUtils.loadBroadcastMessages();

            BroadcastMessage msg;
            if (messages != null && messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    msg = messages.get(i);
                    UIManager.getInstance().displayBroadcastMessage(msg.getTimestamp(), msg.getMessage());
                }
            }
        }


        // The connection handler and message listeners are attached last, after zone and order
        // state are ready.
        MessageManager.setConnectionHandler(mqConnectionHandler);

        QueueListener.instance().setMessageListener(new QueueMessageReceiver());

        TopicListener.instance().setMessageListener(new TopicMessageReceiver());

        MeterConfig.instance();
    }

    /**
     * Shows the cab number and forces channel A for division-2 cabs. Numeric cab numbers of at
     * least five digits that start with 75 get fixed company and state values, and their quiz and
     * auto-navigation settings are turned off.
     */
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
            UIManager.getInstance().setChannel("A");
        }

        try {
            // only numeric cab numbers are processed further
            Integer.parseInt(cabNumber);

            // For example, 75012 matches, while 7501 (four digits) and 12345 do not. A non-numeric
            // cab number throws above and skips the company and state update.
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
        // These overloads need the context from initializeApplication to resolve string resources
        // and to send the broadcast.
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

    /**
     * Blank text is only logged. Otherwise a local broadcast carries the spoken form of the text,
     * with optional flags to clear the speech queue or to read slowly. Only receivers inside this
     * app get the broadcast.
     */
    public static void speakAsync(String message, boolean isFlush, boolean isReadSlow){
        if (message != null && !"".equals(message.trim())) {
            Intent ttsIntent = new Intent("com.brilator.mdt.speech.SpeechService.SPEAK");
            ttsIntent.putExtra("TEXT", AppManager.formatSpeechText(message));
            if (isFlush){ ttsIntent.putExtra("CLEAR_QUEUE", true); }
            if (isReadSlow){ ttsIntent.putExtra("READ_SLOW", true); }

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
     * Rewrites codes for speech: " 10-7ed" becomes " 10 Sevened", "10-7" and "10-8" lose the dash,
     * an en dash becomes a space and " No. " becomes " number ". The patterns are regular
     * expressions applied in order, so the 10-7ed rule must run before the plain 10-7 rules.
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
     * Runs start-up messaging when the message connection comes up. Nothing in this class clears
     * the initializing flag, so only the first call on an instance does anything;
     * initializeApplication creates a new instance so the logic can run again.
     */
    public static class MQConnectionHandlerImpl implements MQConnectionHandler {
        private boolean initializing = false;

        @Override
        public synchronized void handleConnected() {
            if (! initializing) {
                initializing = true;

                // When logged out, two start-up messages are sent with pauses between them; the
                // second one, carrying the app version, is only sent if the cab is not posted.
                // When logged in, the current zone is reported instead.
                if (AppManager.getStatusData().isLogOut() == true) {
                    MsgManager.sendMessage("5711", true);

                    // Fixed two-second pause between the sends, taken while holding this handler's
                    // lock.
                    try{Thread.sleep(2000);}catch(Exception e){} //force delay

                    if (AppManager.getStatusData().isCabPosted() == false) {
                        MsgManager.sendMessage("5123 V" + MainActivity.versionName, true);
                    }

                    try{Thread.sleep(3000);}catch(Exception e){} //force delay
                }else{
                    AppManager.handleZoneUpdate();
                }

                // Initialization is only flagged complete after the start-up messages or the zone
                // update.
                AppManager.setInitialized(true);
            }
        }
    }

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

	/**
	 * Dispatches on the text of a dispatcher message. Registration messages carry login, pickup,
	 * load and 10-7/10-8 state changes. Break, auto how-long and auto distance messages open a
	 * dialog or send a reply. Ready, CONF: and ZQuery messages are ignored.
	 */
	public static void evaluateTextMessage(String message) {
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
			// A message only counts when it has exactly two space-separated parts and the first is
			// ORD; for example, "ORD 14" records airport position 14. A non-numeric second part is
			// ignored.
			String[] parts = message.split(" ");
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
			// The duration is the text between "Duration:" (9 characters) and "Minutes". For
			// example, "Duration: 15 Minutes" gives 15, which becomes 900,000 ms.
			if (message.contains("Duration:") && message.contains("Minutes")) {
				try {
					String time = message.substring(
							message.indexOf("Duration:") + 9, message
									.indexOf("Minutes")).trim();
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
			// Splits "You are registered ... Driver:<num> Name:<name>". The message keeps the part
			// before "Driver:", minus one preceding character. The driver number and name are only
			// taken while driverId is still unknown.
			int index = message.indexOf("Driver:");
			if (index > -1) {
			    String drvNo = message.substring(index);
				message = message.substring(0, index - 1);
				if (driverId == null) {
					index = drvNo.indexOf("Name:");
					if (index > -1) {
						driverName = drvNo.substring(index);
						drvNo = drvNo.substring(0, index - 1);
						driverName = driverName
								.replaceFirst("Name:", "");
					}
					drvNo = drvNo.replaceFirst("Driver:",
							"");
					// With the quiz enabled, a failed validateDriverStatus check logs the cab out
					// instead of accepting the driver number, so driverId stays null.
					if (getCabData().isShowQuiz()
							&& !validateDriverStatus(drvNo)) {
						statusData.setLogOut(true);
						showAndSpeakMessage(R.string.CAB_LOG_OUT);
					} else
						driverId = drvNo;
				}
			}
			// A 10-7 registration logs the cab out, clears its status and returns to the start-up
			// screen; nothing below runs for it.
			if (message.startsWith("You are registered 10-7.")) {
				setNoZoneLogin(true);
				statusData.setLogOut(true);
				MsgManager.clearCabStatus();
				if (UIManager.getInstance() != null)
					UIManager.getInstance().showStartupScreen();
				return;
			}
			boolean inZonePost = false;
			// The "in route", "at pickup" and "loaded" registrations restore order progress. Any
			// other registration text counts as a zone or post registration and is flagged in
			// inZonePost.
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
				// Fleet 1 also gets a seat belt reminder, spoken once.
				if(getCabData()!=null && getCabData().getFleetId().equals("1")) {
					showAndSpeakMessage(R.string.SEATBELT_REMINDER,true,1,2000);
				}
			} else if (message.startsWith("You are registered loaded.")) {
				setNoZoneLogin(true);
				orderLoaded();
			} else {
				inZonePost = true;
			}
			// A logged-out cab with a known driver is logged back in. For a zone registration, it
			// also reports its zone, unless it was posted from an expanded zone and is still
			// inside one.
			if (driverId != null && statusData.isLogOut()) {
				statusData.setLogOut(false);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showMainScreen();
				}
				if (inZonePost) {
					boolean isInExpandedZone = false;
					if (message.startsWith("You are registered in Zone") && getStatusData().isCabPosted() && getStatusData().isCabPostedFromExpandedZone()) {
						PositionData posData = posProvider.getPositionData();
						Coordinate c = new Coordinate(posData.getLatitude(),posData.getLongitude());
						// Any result other than "OUT OF BOUNDS" is taken to mean the cab is still
						// inside an expanded airport zone, so no zone change is sent.
						String mZone = LocationManager.getInstance().locatePoint(c, ZoneTypeConstants.ZONE_TYPE_ID_AIRPORTS_EXPANDED);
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
			// A 10-8 registration marks the cab ten-eight and passes whether auto zone-in is on to
			// clearCabStatus. It then refreshes double orders in automated mode and checks for the
			// birthday greeting.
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
	 * Scans voice file names in order, ignoring case. Returns true for MREADY.WAV, for N00.WAV
	 * posting, and when no returning branch matches; every other handled file returns false.
	 * MHOW.WAV, TX.WAV and Q111.WAV act but keep scanning. While logged out, every file name that
	 * does not match one of the branches up to TX.WAV is skipped.
	 */
	public static boolean evaluateVoiceMessage(String[] files) {
		for (int i = 0; i < files.length; i++) {
			// T8, TTIME and CANNOT107 all resend the login message first. The last two also log a
			// logged-out cab back in and report its zone.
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
				// The how-long question is only put to the driver while an order is accepted or
				// the cab is on site; the automatic reply above is sent in every case.
				if (getStatusData().isAcceptOrder()
						|| getStatusData().isOnSite()) {
					howLongRequest = true;
					speakAsync(R.string.HOW_LONG, true);
					if (UIManager.getInstance() != null) {
						UIManager.getInstance().showHowLongReplyDialog();
					}
				}
			} else if ("TX.WAV".equalsIgnoreCase(files[i])) {
				// nothing is played for this one, and the cases below are skipped
			} else if (statusData.isLogOut()) {
				// the following are ignored while logged out
			} else if ("MREADY.WAV".equalsIgnoreCase(files[i])) {
				return true;
			} else if ("T00.WAV".equalsIgnoreCase(files[i])) {
				// On site: with a UI, the on-site screen is shown, plus a seat belt reminder for
				// fleet 1. Without a UI, the customer name goes to the top light from a background
				// thread.
				statusData.setOnSite(true);
				if (UIManager.getInstance() != null) {
					UIManager.getInstance().showOnSiteScreen(true);
					if(getCabData()!=null && getCabData().getFleetId().equals("1")) {
						showAndSpeakMessage(R.string.SEATBELT_REMINDER,true,1,2000);
					}
				} else {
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
					// For example, 0.1 mile is 176 yards, which is under the default 300 plus 100,
					// so the pickup point is used. 0.3 mile is 528 yards, so the GPS point is
					// kept.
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
				// T6 only loads the order when the cab is on site; otherwise it is ignored.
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
				// Answers with the same "#" message that applicationLogin sends.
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
						// For example, the files POST.WAV, N12.WAV and S3.WAV give post 12 here
						// and post position 3 below.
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
				// Only N00.WAV records the current position as the post location, sets zone 00 as
				// both current and last post zone, and returns true.
				if ("N00.WAV".equalsIgnoreCase(files[i])) {
					// set the on post location
					PositionData posData = posProvider.getPositionData();
					setPostLongitude(posData.getLongitude());
					setPostLatitude(posData.getLatitude());
					ZoneDataBean zb = LocationManager.getInstance().getZone(
							"00");
					posData.setZone(zb);
					posData.setLastPostZone(zb);
					return true;
				}
				return false;
			} else if ("ZONE.WAV".equalsIgnoreCase(files[i])) {
				// Announces the destination zone when the named zone matches the current zone's
				// keypad, the cab is logged in and a destination zone is set; for example, N15.WAV
				// names zone 15. A zone named "null" is ignored.
				if (files.length > i + 1 && files[i + 1].startsWith("N")) {
					String zone = files[i + 1].substring(1);
					zone = zone.replaceAll(".WAV", "");
					if ("null".equalsIgnoreCase(zone)) {
						return false;
					}
					ZoneDataBean zdb = posProvider.getPositionData().getZone();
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

	/**
	 * Does nothing when a fixed mode is set and the requested channel differs from it. Otherwise
	 * the position data and MessageManager get the new channel, the server is told with a "#"
	 * message when requested, and the zone and channel are shown. Except for company HT, the
	 * channel is also spoken, with A spoken as "ae".
	 */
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

	/**
	 * Sends a zone change only when the current zone's keypad differs from lastZoneKeypad. No zone
	 * means nothing to do, and any exception, for example before posProvider exists, is swallowed.
	 */
	public static void handleZoneUpdate() {
		try {
			PositionData posData = posProvider.getPositionData();
			ZoneDataBean zdBean = posData.getZone();
			if (zdBean == null) {
				return;
			}
			String curZone = zdBean.getZoneKeypad();
			String lastZone = getLastZoneKeypad();

			if (curZone != null && !curZone.equals(lastZone)) {
				sendZoneChangeMessage(zdBean);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when a Z message is sent; for example, keypad 12 sends "Z12". Nothing is
	 * sent for school-special cabs, for a zone other than a set destination zone, for unnamed
	 * zones, while auto zone-in is off, while the cab has or is matched to an order, or for
	 * keypads blank, 0, 00 or 601.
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

	/**
	 * An inactive status warns the driver or starts the no-GPS timer. From the second inactive
	 * call on, once the outage passes 5 seconds, the position provider is told the device was
	 * removed: up to 3 minutes without an order, up to 36 minutes with one, and with no limit when
	 * logged out. An active status clears both outage timers. In every case, a posted cab is then
	 * checked against its post radius.
	 */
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
			if (noGPSTime == null) {
				noGPSTime = Calendar.getInstance().getTime();
			} else {
				Date currentTime = Calendar.getInstance().getTime();
				long timeDiff = currentTime.getTime() - noGPSTime.getTime();
				if (!statusData.isLogOut()) {
					if (!statusData.cabHasOrder()) {
						// For example, a 10-second outage with no order triggers the call, but a
						// 4-minute outage does not.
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
				postDistance = postDistance.multiply(new BigDecimal(1760));
				// For example, 0.2 miles becomes 352 yards, which is over the default 300, so the
				// cab goes off post. 0.15 miles is 264 yards, so the cab stays on post.
				if (postDistance.compareTo(new BigDecimal(radius)) > 0) {
					// need to off post to current zone in post message
					resetPost();
					ZoneDataBean zone = posData.getZone();
					if (zone == null || zone.getZoneKeypad().equalsIgnoreCase("") || zone.getZoneKeypad().equalsIgnoreCase("0")) {
						// use last on post zone
						zone = posData.getLastPostZone();
					}
					sendZoneChangeMessage(zone);
				}
			}

		}

	}

	/**
	 * Only acts when there is no order. The first call starts the timer and warns. A later call
	 * made more than ten minutes on clears the zone, sends NOGPS and clears the timer, so the next
	 * call starts a new cycle and warns again.
	 */
	public static void handleNoGPS() {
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

	/**
	 * Leaves the post by clearing the posted flag and the post location, and restores the 300-yard
	 * radius.
	 */
	public static void resetPost() {
		getStatusData().setCabPosted(false);
		
		postLongitude = null;
		postLatitude = null;
		radius = 300;
	}

	/**
	 * @param resId the string resource id
	 * @return the string
	 */
	public static String getString(int resId) {
		// Returns null when no UI or activity exists, so callers must allow for null.
		String result = null;
		
		if (UIManager.getInstance() != null) {
			Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				result = activity.getString(resId);
			}
		}
		
		return result;
	}

	/**
	 * Empty resource strings are skipped; anything else goes to the String overload.
	 */
	public static void showAndSpeakErrorMessage(int resId) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
				String message = activity.getString(resId);
				if (message != null && !"".equals(message.trim())) {
					showAndSpeakErrorMessage(message);
				}
			}
		}
	}

	/**
	 * The error toast only appears while the UI is visible, but the message is spoken whenever an
	 * activity exists.
	 */
	public static void showAndSpeakErrorMessage(final String message) {
		if (UIManager.getInstance() != null) {
			final Activity activity = UIManager.getInstance().getActivity();
			if (activity != null) {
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

	/**
	 * When runOnUIThread is false, the toast is shown on the current thread, so the caller must
	 * already be on the UI thread.
	 */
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

	/**
	 * Shows the message once and speaks it numTimes times with the read-slow flag set, with a
	 * silence marker before each repeat. For example, numTimes 2 and interval 2000 give
	 * "msg<silence>2000ms</silence>msg". numTimes 1, or an interval of zero, speaks it once.
	 */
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

	/**
	 * Nothing is shown when no UIManager exists. The posted variant runs on the UI thread.
	 */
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

	/**
	 * isLong chooses the long error toast. Both paths need a UIManager instance.
	 */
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

	/**
	 * The load time is only recorded when logged out or when first loading on site. The order is
	 * then marked loaded, the screen and speech are updated, and the backseat is sent a trip size
	 * taken from the estimated rate.
	 */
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
		
		// A rate of 7 or less is short and 21 or more is long, so $15 gives medium. No estimate
		// parses to 0, which gives short.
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

	/**
	 * Sends "FARE:" plus the rate, such as "FARE:15.0", and marks the rate as not yet delivered.
	 * Negative rates are not sent.
	 */
	public static void sendRateToBackseat() {
		double rate = AppManager.getRate();

		if (rate >= 0) {
			AppManager.setRateDeliveredToBSM(false);
			MsgManager.sendToBackSeat("FARE:" + rate);	
		}
	}

	public static void sendRateToBackseat(String strRate, boolean showStatus) {
		// Takes the first $ amount from the given text; for example, "Total $12.50 due" gives 12.5
		// and sends "FARE:12.5".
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
			// The payment form is "CC:" plus the rate followed by five pipe separators, such as
			// "CC:12.5|||||".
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
		// Keeps MessageManager's channel in step with this one.
		AppManager.channel = channel;
		MessageManager.setChannel(channel);
	}

	public static String getLastOpenZone() {
		return lastOpenZone;
	}

	/**
	 * A new open zone resets the bid time, so an earlier bid does not count for it, and starts the
	 * interval that handleOpenOrderIntervals measures from.
	 */
	public static void setLastOpenZone(String lastOpenZone) {
		AppManager.lastOpenZone = lastOpenZone;
		bidSentTime = 0;
		lastOpenTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Records the bid time only for the zone opened last. Being synchronized on the class, it
	 * waits while handleOpenOrderIntervals sleeps inside its class lock.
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
		// The caller is counted before taking the class lock, so callers still waiting for the
		// lock are included when the next interval is split.
		synchronized(openZonesLock) { openZonesCount++; }
		synchronized(AppManager.class) {	
			long cTime = Calendar.getInstance().getTimeInMillis();
			// There is no wait when the same zone is announced again, or when a bid was sent
			// within the previous interval. Otherwise the caller sleeps out what remains; for
			// example, lastOpenTime 100,000 ms, a 20 s interval and a current time of 112,000 ms
			// give 8 s. A deadline already passed gives zero or less, and no sleep.
			if (zone.equalsIgnoreCase(lastOpenZone)) {
				lastSleepDuration = 0;
			}
			else if (bidSentTime > lastOpenTime && bidSentTime < (lastOpenTime + (lastSleepDuration * 1000))) {
				lastSleepDuration = 0;
					
			}
			else {
				long nextSendTime = (lastOpenTime + (lastSleepDuration * 1000));
				lastSleepDuration = (nextSendTime - cTime) / 1000;
			}
			
			try {
			if (lastSleepDuration > 0) {
				Thread.sleep(lastSleepDuration * 1000);
			}
			} catch (Exception e) {}
			
			// The new interval is 20 seconds split among current callers, with a floor of 5. One
			// caller gives 20, three give 6, and five give 4, which is raised to 5.
			synchronized(openZonesLock) { lastSleepDuration = MAX_SLEEP_DURATION/openZonesCount; }
			if (lastSleepDuration < 5) {
				lastSleepDuration = 5;
			}
			
			synchronized(openZonesLock) { openZonesCount--; }
			
			// Once cleared, the same-zone shortcut above only applies after setLastOpenZone sets a
			// zone again.
			lastOpenZone = "";
			
			return lastSleepDuration;
		}
		
	}

	/**
	 * Keeps only the address lines meant for display.
	 */
	public static String filterAddress(String addr) {
		// Keeps lines starting with PLACE, CELL, DUE, NAME, DEST, ST, CONF, RATE, BDY, SPEC, TOWN
		// or " VAN REQUEST" unchanged. DPLACE: lines become "DEST PLACE: " plus the trimmed rest.
		// Other lines, such as LAT:, RCODE: or TIP:, are dropped. Each kept line ends with the
		// line separator.
		StringBuffer sb = new StringBuffer();
		if (addr.startsWith("AR:")) {
			addr = addr.replaceFirst("AR:", "");
		}
		
		// Lines are split on the platform line separator, the same separator recordOrder writes.
		String strParts[] = addr.split(System.getProperty("line.separator"));
		
		for (int i = 0; i < strParts.length; i++){
			String part = strParts[i];
			if (part.startsWith("PLACE:"
					) || part.startsWith("CELL:") || part.startsWith("DUE:") ||
					part.startsWith("NAME:") || part.startsWith("DEST:") || part.startsWith("ST:")) {
				sb.append(part);
				sb.append(System.getProperty("line.separator"));
				continue;
			}
			if (part.startsWith("DPLACE:")) {
				sb.append("DEST PLACE: ");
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

	/**
	 * Parses an order block of tagged lines into the shared order state and returns orderBean.
	 * Assigned rides (AR: prefix) go into a separate bean that is returned at once. Otherwise each
	 * line updates fields, and the kept lines form orderInfo and the spoken text. When isLoad is
	 * false, the order is also recorded, shown and spoken; loadOrders passes true to restore state
	 * without those effects.
	 */
	public static OrderBean handleAddress(long timestamp, String address, boolean isLoad) {
		StringBuffer sbText = new StringBuffer();
		StringBuffer sbVoice = new StringBuffer();
		boolean isAssignedRide = false;
		boolean isAirportOrder = false;
		boolean isSchoolOrder = false;
		boolean dontAddToOrderInfo = false;
		
		try {
			// If an assigned ride fails to parse, the error is logged and the block is parsed as a
			// normal order.
			if(address!=null && address.startsWith("AR:")) {
				return getAssignedOrderBean(address);
			}
		} catch(Exception e) {
			Log.w("AppManager", "error while recording Assigned ride", e);
		}

		String [] tokens;
		String addy;
		// While an order is accepted, the fields are not cleared, so another block adds to or
		// overwrites the current order instead of replacing it.
		if(!isAssignedRide && !getStatusData().isAcceptOrder()) {
			setNoZoneLogin(true);
			ordPos = null;
			ohareBox = null;
			ProgressToOrder.clear();
			cusName = "";
			orderInfo = "";
			orderStreet = "";
			orderTown = "";
			orderState = "IL";
			pickupCoord = null;
			callbackNumber = "";
			setRationalCode("");
			destStreet = "";
			destTown = "";
			destCoord = null;
			setDestRationalCode("");
			destZone = null;
			confNumber = "";
			orderBean.clear();
		}
		
		// Each line is handled by the first matching prefix. vAddy is the upper-case spoken form,
		// and lines handled with continue are left out of orderInfo.
		tokens = address.split(System.getProperty("line.separator"));
		for(int i=0;i<tokens.length;i++) {
			addy = tokens[i];
			String vAddy = addy.toUpperCase(Locale.US);
			if(addy.startsWith("PLACE:")) {
				// The airport checks look at the start of the whole block, so they only apply when
				// PLACE is its first line. O'Hare orders also set order type A and a fixed speed
				// for ProgressToOrder.
				if(address.startsWith("PLACE: Midway") || address.startsWith("PLACE: MDW")) {
					orderTown = "Midway";
					orderBean.setPickupCity("Midway");
					isAirportOrder = true;
				}else if(address.startsWith("PLACE: O'Hare") || address.startsWith("PLACE: ORD")) {
					orderTown = "O'Hare";
					orderBean.setPickupCity("O'Hare");
					isAirportOrder = true;
					ProgressToOrder.setOrderType("A");
					ProgressToOrder.setSpeedInMiles(0.056818);
				}else {
					orderBean.setPickupPlaceName(addy.substring(7));
					//check for number of passengers!
					if(addy.contains("+")) {
						try {
							String p = addy.substring(addy.lastIndexOf("+")+1).trim();
							orderBean.setNumPassengers(Integer.parseInt(p));
						} catch(Exception e) {
							Log.w("AppManager", "failed to extract number of passengers", e); 
						}
					}
				}
			}else if(addy.startsWith("CELL:")) {
				// The bean gets the number alone, while callbackNumber keeps the whole line
				// including the CELL: prefix.
				orderBean.setCallbackNumber(addy.substring(5).trim());
				setCallbackNumber(addy);
			}else if(addy.startsWith("DUE:")) {
				vAddy = "Due at " + addy.substring(addy.length() - 7);
				if(!isAssignedRide) {
					try {
						// Characters 5 to 15 are parsed as "MM-dd HH:mm", which has no year. If
						// the due month is before the current month, next year is assumed, so in
						// December a due time of "01-05 08:30" lands in January of the following
						// year.
						SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
						Date idate = formatter.parse(addy.substring(5, 16));
						Calendar cal = Calendar.getInstance();
						long curTime = getCurrentOffsetTime();
						int curYear = cal.get(Calendar.YEAR);
						ProgressToOrder.setLastDistTime(curTime);
						int curMonth = cal.get(Calendar.MONTH);
						cal.setTime(idate);
						int ordMonth = cal.get(Calendar.MONTH);
						// due date has no year; an earlier month means next year
						if(ordMonth < curMonth) curYear++;
						cal.set(Calendar.YEAR, curYear);
						ProgressToOrder.setDueTime(cal.getTimeInMillis());
						orderBean.setPickupTime(cal.getTimeInMillis());
						int timeTilDue = (int) (ProgressToOrder.getDueTime() - curTime);
							// Due within 16 minutes (960,000 ms), or already past, gives order
							// type I. Later times give type T. For type T, when half the remaining
							// time plus 3.5 minutes exceeds 15 minutes, that sum becomes the
							// check-before time; for example, 40 minutes remaining gives 20 + 3.5
							// = 23.5 minutes.
							if(curTime >= ProgressToOrder.getDueTime() || timeTilDue < 960000) {
								ProgressToOrder.setSpeedInMiles(0.071022727);
								ProgressToOrder.setOrderType("I");
							}else {
								ProgressToOrder.setSpeedInMiles(0.071022727);
								ProgressToOrder.setOrderType("T");
								int halfTime = timeTilDue / 2;
								if((double)halfTime+210000 > 900000) {
									halfTime = timeTilDue / 2;
									ProgressToOrder.setCheckBeforeMillis(halfTime + 210000);
								}
							}
					}catch(Exception e) {
					}
				}
				sbVoice.append(vAddy);
			}else if(addy.trim().equals("COORDS")) {
				// A bare COORDS line marks the pickup coordinates as an entrance point, which
				// navigation then prefers.
				orderBean.setPickupEntranceCoords(true);
			}else if(addy.startsWith("LAT:")) {
				// Expects "LAT:<lat> LON:<lon>" separated by one space; each part loses its first
				// four characters. For O'Hare blocks, a terminal named on the second line replaces
				// the point with a fixed terminal location, checked from 5 down to a generic
				// TERMINAL. That line becomes the pickup street, and the airport box is set.
				String [] pos = addy.split(" ");
				String lat = pos[0].substring(4);
				String lon = pos[1].substring(4);
				if(address.startsWith("PLACE: O'Hare") || address.startsWith("PLACE: ORD")) {
					// fixed pickup points for the O'Hare terminals
					if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 5")) {
						lat = "41973945"; lon = "-87889617";
						orderBean.setPickupLat("41.973945");
						orderBean.setPickupLon("-87.889617");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 3")) {
						lat = "41977449"; lon = "-87897710";
						orderBean.setPickupLat("41.977449");
						orderBean.setPickupLon("-87.897710");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 2")) {
						lat = "41977353"; lon = "-87901133";
						orderBean.setPickupLat("41.977353");
						orderBean.setPickupLon("-87.901133");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 1") || 
							tokens[1].toUpperCase(Locale.US).contains("TERMINAL")) {
						lat = "41977082"; lon = "-87904834";
						orderBean.setPickupLat("41.977082");
						orderBean.setPickupLon("-87.904834");
					}else {
						orderBean.setPickupLat(lat);
						orderBean.setPickupLon(lon);
					}
					orderStreet = tokens[1];
					orderBean.setPickupStreet1(tokens[1]);
					setOHAREAutoTenSixBounds();
				}
				// Progress timers start and the pickup point is stored. For a live order (not a
				// loaded one), the cab is also marked accepted and parsing pauses for three
				// seconds.
				if(!isAssignedRide) {
					ProgressToOrder.setReadyTime(getCurrentOffsetTime());
					ProgressToOrder.setLastDistTime(getCurrentOffsetTime());
					// ordPos is only set when both parts are non-blank. A failure while building
					// or setting up pickupCoord is ignored.
					if(!"".equals(lat.trim()) && !"".equals(lon.trim())) ordPos = new Coordinate(lat, lon);
					try {
						pickupCoord = new Coordinate(lat, lon);
						AppUtils.setupCoord(pickupCoord);
					}catch(Exception e) {}
					if(!isLoad) {
						statusData.setAcceptOrder(true);
						try {
							Thread.sleep(3000);
						}catch(Exception e) {}
					}
				}
				continue;
			}else if(addy.startsWith("DLAT:")) {
				// Both parts lose their first five characters. The destination point, its zone and
				// the drop-off fields are then set, and any failure is ignored.
				String [] pos = addy.split(" ");
				String lat = pos[0].substring(5);
				String lon = pos[1].substring(5);
				try {
					destCoord = new Coordinate(lat, lon);
					orderBean.setDropOffLat(lat);
					orderBean.setDropOffLon(lon);
					AppUtils.setupCoord(destCoord);
					destZone = LocationManager.getInstance().getZone(destCoord);
					orderBean.setDropOffZone(destZone);
				}catch(Exception e) {}
				continue;
			}else if(addy.startsWith("NAME:")) {
				if(!isAssignedRide) {
					cusName = addy.substring(5);
					orderBean.setCustomerName(addy.substring(5));
				}
			}else if(addy.startsWith("STATE:")) {
				if(!isAssignedRide) {
					// A blank state falls back to IL.
					orderState = addy.substring(6).trim();
					if("".equals(orderState.trim())) orderState = "IL";
					orderBean.setPickupState(orderState);
				}
				continue;
			}else if(addy.startsWith("CT:")) {
				String cabType = addy.substring(3).trim();
				// Cab type 8 marks a school order, which, like an airport order, keeps DEST lines
				// in the order text.
				if("8".equals(cabType)) {
					isSchoolOrder = true;
				}
				continue;
			}else if(addy.startsWith("RCODE:")) {
				setRationalCode(addy.substring(6).trim());
				orderBean.setPickupRationalCode(addy.substring(6).trim());
				continue;
			}else if(addy.startsWith("DPLACE:")) {
				orderBean.setDropOffPlaceName(addy.substring(7).trim());
				continue;
			}else if(addy.startsWith("CONF:")) {
				confNumber = addy.substring(5).trim();
				orderBean.setConfNumber(confNumber);
			}else if(addy.startsWith("DEST:")) {
				// A DEST:TCODE: line gives the drop-off town from character 12 on. A DEST line
				// containing TOWN: gives the street before TOWN: and the town from six characters
				// after it; OHARE with a blank or "- -" street becomes "O'Hare Airport". For
				// orders that are neither airport nor school, both forms are left out of
				// orderInfo.
				if(addy.startsWith("DEST:TCODE:")) {
					destTown=addy.substring(12).trim(); 
					orderBean.setDropOffCity(addy.substring(12).trim());
					if(!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
				int idx = addy.indexOf("TOWN:");
				if(idx > -1) {
					destStreet=addy.substring(5, idx).trim();
					orderBean.setDropOffStreet1(addy.substring(5, idx).trim());
					destTown=addy.substring(idx+6).trim();
					orderBean.setDropOffCity(addy.substring(idx+6).trim());
					if("OHARE".equals(destTown)) {
						if("- -".equals(destStreet.trim()) || "".equals(destStreet.trim())) {
							destStreet="O'Hare Airport";
							orderBean.setDropOffStreet1("O'Hare Airport");
							orderBean.setDropOffPlaceName("");
						}
					}
					if(!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
			}else if(addy.startsWith("DRCODE:")) {
				setDestRationalCode(addy.substring(7).trim().toUpperCase(Locale.US));
				orderBean.setDropOffRationalCode(addy.substring(7).trim().toUpperCase(Locale.US));
				continue;
			}else if(addy.startsWith("DTOWNZONEIDS:")) {
				orderBean.setDropOffZoneIds(addy.substring("DTOWNZONEIDS:".length()).trim());
				continue;
			}else if(addy.contains("Flat Rate:")) {
				dontAddToOrderInfo = true;
				//add following to save school ride fee
				if(addy.toLowerCase(Locale.US).contains("school ride")) {
					orderBean.setEstimatedRate(addy.replaceFirst("Flat Rate:", "").trim());
				}else {
					orderBean.setEstimatedRate(addy);
					if(addy.startsWith("$")) {
						try {
							String r = addy.substring(1, addy.indexOf("(Flat Rate")).trim();
							float rate = Float.parseFloat(r);
							orderBean.setTotalRate(rate);
						}catch(Exception e) {}
					}
				}
			}else if((addy.toLowerCase(Locale.US).contains("rate ") || addy.toLowerCase(Locale.US).contains(" rate")) && addy.contains("$") && addy.contains(":")) {
				dontAddToOrderInfo = true;
				orderBean.setEstimatedRate(addy);
			}else if(addy.startsWith("TIP:")) {
				//get tip amount
				try {
					// "TIP: $5" stores 5 as an amount, and "TIP: 15%" stores 15 as a percent. A
					// tip that does not parse is ignored.
					boolean isPercent = false;
					String t = addy.substring(4).trim();
					if(t.startsWith("$")) {
						t = t.substring(1).trim();
					}else if(t.endsWith("%")) {
						t = t.substring(0, t.length()-1).trim();
						isPercent = true;
					}
					float tip = Float.parseFloat(t);
					orderBean.setTip(tip);
					orderBean.setTipAsPercent(isPercent);
				}catch(Exception e) {
				}
			}else if(addy.startsWith("NOTOPLIGHT")) {
				dontAddToOrderInfo = true;
				orderBean.setDisplayNameOnTopLight(false);
			}else if(addy.startsWith("SPEC:")) {
				orderBean.setSpecialInstructions(addy.substring(5).trim());
			}
			else if(addy.trim().startsWith("Corp Spec. Inst.:")) {
				// The label is 17 characters long. A "Voucher#:" inside splits off the voucher
				// number, so "Corp Spec. Inst.: Call first Voucher#: 881" gives "Call first" and
				// "881".
				String inst = addy.trim().substring(17).trim();
				if(inst.contains("Voucher#:")){
					int idx = inst.indexOf("Voucher#:");
					orderBean.setVoucherNumber(inst.substring(idx+9).trim());
					inst = inst.substring(0, idx).trim();
				}
				orderBean.setCorpSpecialInstructions(inst);
			}
			else if(addy.trim().startsWith("Voucher Chrg:")) {
				orderBean.setChargeAccount(addy.trim().substring(13).trim());
			}
			else if(addy.trim().startsWith("Voucher#:")) {
				orderBean.setVoucherNumber(addy.trim().substring(9).trim());
			}
			else if(addy.trim().startsWith("BDY:")) {
				orderBean.setBodyChargeMessage(addy.trim().substring(4).trim());
			}else if(addy.trim().startsWith("SCH:")) {
				orderBean.setSchoolOrder(true);
			}else if(addy.trim().startsWith("NONAV")) {
				orderBean.setAutoNavigation(false);
			}else if(addy.trim().startsWith("DISC-AMT:")) {
				// Discount alerts are only shown and spoken for live orders, so a replayed order
				// does not repeat them.
				if(!isLoad) {
					try {
						String str = addy.trim().substring(9);
						float amt = Float.parseFloat(str);
						orderBean.setDiscountPaidByCompany(amt);
						if(UIManager.getInstance()!=null) {
							String msg = "Discounted Ride:\n"+getDiscountText();
							UIManager.getInstance().showAlertDialog(msg);
							speakAsync(msg);
						}
					}catch(Exception e) {
					}
				}				
			}else if(addy.trim().startsWith("Airline:")) {
				try {
					// "Airline: X, Flight#: 123" gives airline "X" and flight "123". A missing
					// comma throws, and the line is then ignored.
					addy = addy.substring(addy.trim().indexOf("Airline:")+8).trim();
					String airline = addy.substring(0, addy.indexOf(","));
					String flightNumber = addy.substring(addy.indexOf("Flight#:")+8).trim();
					orderBean.setAirline(airline);
					orderBean.setFlightNumber(flightNumber);
				}catch(Exception e) {
					
				}
			}else if(addy.startsWith("NAME:") || addy.startsWith("CONF:") || addy.startsWith("RATE:") || 
					addy.startsWith("BDY:") || addy.startsWith("DEST:") || addy.startsWith("SPEC:") || 
					addy.startsWith(" VAN REQUEST")) {
				//don't add.
			}else {
				// Remaining lines are street, town and similar text. Upper-case abbreviations with
				// a space on each side are spelled out for speech; for example, "ST:12 N MAIN AVE
				// +2" becomes "ST:12 NORTH MAIN AVENUE " with 2 passengers. An abbreviation at the
				// very end has no trailing space and is left as it is.
				String temp = vAddy;
				temp = temp.replaceAll(" E ", " EAST ");
				temp = temp.replaceAll(" W ", " WEST ");
				temp = temp.replaceAll(" S ", " SOUTH ");
				temp = temp.replaceAll(" N ", " NORTH ");
				temp = temp.replaceAll(" AV ", " AVENUE ");
				temp = temp.replaceAll(" AVE ", " AVENUE ");
				temp = temp.replaceAll(" TR ", " TRAIL ");
				temp = temp.replaceAll(" LN ", " LANE ");
				temp = temp.replaceAll(" BLVD ", " BOULLAVARD ");
				temp = temp.replaceAll(" BLV ", " BOULLAVARD ");
				temp = temp.replaceAll(" PKWY ", " PARKWAY ");
				temp = temp.replaceAll(" ST ", " STREET ");
				temp = temp.replaceAll(" DR ", " DRIVE ");
				temp = temp.replaceAll(" CIR ", " CIRCLE ");
				temp = temp.replaceAll(" TER ", " TERRACE ");
				temp = temp.replaceAll(" RT ", " ROUTE ");
				temp = temp.replaceAll(" HW ", " HIGHWAY ");
				temp = temp.replaceAll(" RD ", " ROAD ");
				temp = temp.replaceAll(" CT ", " COURT ");
				int index = -1;
				if((index = temp.indexOf("+")) != -1) {
					try {
						String pass = temp.substring(index+1).trim();
						orderBean.setNumPassengers(Integer.parseInt(pass));
					} catch(Exception e) {
						Log.w("AppManager", "error while extracting number of passengers", e); 
					}
					temp = temp.substring(0,index);
				}
				// The ST:, ST2: and TOWN: labels set pickup fields. orderStreet gets the expanded
				// upper-case text with ST: replaced by a space.
				if(addy.startsWith("ST:")) {
					orderStreet = temp.replaceFirst("ST:", " ");
					orderBean.setPickupStreet1(temp.replaceFirst("ST:", " "));
				}else if(addy.startsWith("ST2:")) {
					orderBean.setPickupStreet2(temp.replaceFirst("ST2:", " "));
					temp = temp.replaceFirst("ST2:", "");
				}else if(addy.startsWith("TOWN:")) {
					orderTown = temp.replaceFirst("TOWN:", "");
					orderBean.setPickupCity(temp.replaceFirst("TOWN:", ""));
				}
				sbVoice.append(temp);
			}

			// The skip flag only covers the current line.
			if(dontAddToOrderInfo) {
				dontAddToOrderInfo = false;
			}else {
				sbText.append(addy + System.getProperty("line.separator"));
			}
		}

		// Live orders only: the order is added to the history and voice lists, the accepted sound
		// plays, and the details are spoken after a one-second pause on a separate thread. The
		// accepted screen is then shown and the raw block is appended to the order file.
		if(!isLoad) {
			orderMsgs.put(Long.valueOf(timestamp), sbText.toString());
			orderVoiceMsgs.add(sbVoice.toString());
			final String orderDetails = sbVoice.toString();//for use in inner class
			if(isAssignedRide) {
				address = "AR:"+address;
				AppManager.speakAsync(orderDetails);
			}else if(UIManager.getInstance() != null) {
				new Thread(new Runnable() { public void run() {
					try {
						AppManager.playAudio(R.raw.orderaccepted);
						Thread.sleep(1000);
					}catch(Exception e) {
					}finally {
						AppManager.speakAsync(orderDetails);
					}
				} }).start();
				OrderAcceptedFragment.setNavigationStarted(false);
				UIManager.getInstance().showOrderAcceptedScreen();
			}
			// When a UI exists, recordOrder also puts the raw block into orderMsgs under the same
			// timestamp, replacing the text added above.
			recordOrder(timestamp, address);
		}
		// orderInfo is set for loaded orders too, so a replay restores the order text.
		orderInfo = sbText.toString();
		return orderBean;
	}

	/**
	 * Parses an assigned-ride block into a new bean flagged as assigned, using the same line rules
	 * as handleAddress but without timers, screens or history. Of the shared state, only
	 * callbackNumber is changed.
	 */
	private static OrderBean getAssignedOrderBean(String msg) {
		
		OrderBean oBean = new OrderBean();
		oBean.setAssigned(true);
		
		msg = msg.replaceFirst("AR:", "");
		String[] addressParts = msg.split(System.getProperty("line.separator"));
		String part = "";

		boolean isAirportOrder = false;
		boolean isSchoolOrder = false;

		for (int i = 0; i < addressParts.length; i++) {

			part = addressParts[i];

			if (part.startsWith("PLACE:")) {

				if (msg.startsWith("PLACE: Midway")
						|| msg.startsWith("PLACE: MDW")) {
					oBean.setPickupCity("Midway");
					isAirportOrder = true;
				} else if (msg.startsWith("PLACE: O'Hare")
						|| msg.startsWith("PLACE: ORD")) {
					oBean.setPickupCity("O'Hare");
					isAirportOrder = true;
				} else {
					oBean.setPickupPlaceName(part.substring(7));
					if (part.contains("+")) {
						try {
							String p = part.substring(
									part.lastIndexOf("+") + 1).trim();
							oBean.setNumPassengers(Integer.parseInt(p));
						} catch (Exception e) {
							// log and ignore
							Log.w("AppManager",
									"failed to extract number of passengers", e);
						}

					}
				}
			} else if (part.startsWith("CELL:")) {
				oBean.setCallbackNumber(part.substring(5).trim());
				AppManager.setCallbackNumber(part);

			} else if (part.startsWith("DUE:")) {
				// Same yearless due-date rule as handleAddress: a month earlier than the current
				// one means next year.
				try {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"MM-dd HH:mm", Locale.US);
					Date date = formatter.parse(part.substring(5, 16));
					Calendar cal = Calendar.getInstance();
					int curYear = cal.get(Calendar.YEAR);
					int curMonth = cal.get(Calendar.MONTH);
					cal.setTime(date);
					int ordMonth = cal.get(Calendar.MONTH);
					int year = curYear;
					if (ordMonth < curMonth) {
						year++;
					}
					cal.set(Calendar.YEAR, year);
					oBean.setPickupTime(cal.getTimeInMillis());
				} catch (Exception e) {
					// ignore
				}

			} else if (part.trim().equals("COORDS")) {
				oBean.setPickupEntranceCoords(true);
			} else if (part.startsWith("LAT:")) {
				String[] pos = part.split(" ");
				String lat = pos[0].substring(4);
				String lon = pos[1].substring(4);

				// Unlike handleAddress, blocks that are not O'Hare get no pickup coordinates from
				// this line.
				if (msg.startsWith("PLACE: O'Hare") || msg.startsWith("PLACE: ORD")) {
					if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 5")) {
						oBean.setPickupLat("41.973945");
						oBean.setPickupLon("-87.889617");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 3")) {
						oBean.setPickupLat("41.977449");
						oBean.setPickupLon("-87.897710");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 2")) {
						oBean.setPickupLat("41.977353");
						oBean.setPickupLon("-87.901133");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 1") 
							|| addressParts[1].toUpperCase(Locale.US).contains("TERMINAL") ) {
						oBean.setPickupLat("41.977082");
						oBean.setPickupLon("-87.904834");
					} else {
						oBean.setPickupLat(lat);
						oBean.setPickupLon(lon);
					}
					oBean.setPickupStreet1(addressParts[1]);
				}

			} else if (part.startsWith("DLAT:")) {
				String[] pos = part.split(" ");
				String lat = pos[0].substring(5);
				String lng = pos[1].substring(5);

				try {
					Coordinate destCoord = new Coordinate(lat, lng);
					oBean.setDropOffLat(lat);
					oBean.setDropOffLon(lng);
					AppUtils.setupCoord(destCoord);

					ZoneDataBean destZone = LocationManager.getInstance()
							.getZone(destCoord);
					oBean.setDropOffZone(destZone);
				} catch (Exception e) {
					// ignore.
				}

			} else if (part.startsWith("NAME:")) {
				oBean.setCustomerName(part.substring(5));
			} else if (part.startsWith("STATE:")) {
				String orderState = part.substring(6).trim();

				if ("".equals(orderState.trim())) {
					orderState = "IL";
				}
				oBean.setPickupState(orderState);
			} else if (part.startsWith("CT:")) {// cab type.
				String cabType = part.substring(3).trim();
				if ("8".equals(cabType)) {
					isSchoolOrder = true;
				}
			} else if (part.startsWith("RCODE:")) {
				oBean.setPickupRationalCode(part.substring(6).trim());
			} else if (part.startsWith("DPLACE:")) {
				oBean.setDropOffPlaceName(part.substring(7).trim());
			} else if (part.startsWith("CONF:")) {
				oBean.setConfNumber(part.substring(5).trim());
			} else if (part.startsWith("DEST:")) {
				if (part.startsWith("DEST:TCODE:")) {
					oBean.setDropOffCity(part.substring(12).trim());
					// only airport and school orders also read the town from this line
					if (!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
				int idx = part.indexOf("TOWN:");
				if (idx > -1) {
					String destStreet = part.substring(5, idx).trim();
					oBean.setDropOffStreet1(destStreet);
					String destTown = part.substring(idx + 6).trim();
					oBean.setDropOffCity(destTown);

					if (("OHARE".equals(destTown))
							&& ("- -".equals(destStreet
									.trim()) || "".equals(destStreet.trim()))) {
						oBean.setDropOffStreet1("O'Hare Airport");
						oBean.setDropOffPlaceName("");
					}
				}
			} else if (part.startsWith("DRCODE:")) {
				oBean.setDropOffRationalCode(part.substring(7).trim()
						.toUpperCase(Locale.US));
			} else if (part.startsWith("DTOWNZONEIDS:")) {
				oBean.setDropOffZoneIds(part
						.substring("DTOWNZONEIDS:".length()).trim());
			} else if (part.contains("Flat Rate:")) {
				if (part.toLowerCase(Locale.US).contains("school ride")) {
					oBean.setEstimatedRate(part
							.replaceFirst("Flat Rate:", "").trim());
				} else {
					oBean.setEstimatedRate(part);
					if (part.startsWith("$")) {
						try {
							String r = part.substring(1,
									part.indexOf("(Flat Rate")).trim();
							float rate = Float.parseFloat(r);
							oBean.setTotalRate(rate);
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} else if (((part.toLowerCase(Locale.US).contains("rate ")) || part
					.toLowerCase(Locale.US).contains(" rate"))
					&& part.contains("$") && part.contains(":")) {
				oBean.setEstimatedRate(part);
			} else if (part.startsWith("TIP:")) {
				boolean isPercent = false;
				try {
					String t = part.substring(4).trim();
					if (t.startsWith("$")) {
						t = t.substring(1).trim();
					} else if (t.endsWith("%")) {
						t = t.substring(0, t.length() - 1).trim();
						isPercent = true;
					}
					float tip = Float.parseFloat(t);
					oBean.setTip(tip);
					oBean.setTipAsPercent(isPercent);
				} catch (Exception e) {
					// ignore
				}

			} else if (part.startsWith("NOTOPLIGHT")) {
				oBean.setDisplayNameOnTopLight(false);
			} else if (part.startsWith("SPEC:")) {
				oBean.setSpecialInstructions(part.substring(5).trim());
			} else if (part.trim().startsWith("Corp Spec. Inst.:")) {
				String inst = part.trim().substring(17).trim();
				if (inst.contains("Voucher#:")) {
					int idx = inst.indexOf("Voucher#:");
					oBean.setVoucherNumber(inst.substring(idx + 9).trim());
					inst = inst.substring(0, idx).trim();
				}
				oBean.setCorpSpecialInstructions(inst);
			} else if (part.trim().startsWith("Voucher Chrg:")) {
				oBean.setChargeAccount(part.trim().substring(13).trim());
			} else if (part.trim().startsWith("Voucher#:")) {
				oBean.setVoucherNumber(part.trim().substring(9).trim());
			} else if (part.trim().startsWith("BDY:")) {
				oBean.setBodyChargeMessage(part.trim().substring(4).trim());
			} else if (part.trim().startsWith("DISC-AMT:")) {
				try {
					String str = part.trim().substring(9);
					float amt = Float.parseFloat(str);
					oBean.setDiscountPaidByCompany(amt);
				} catch (Exception e) {
					// ignore
				}

			} else if (part.trim().startsWith("Airline:")) {
				try {
					part = part.substring(part.trim().indexOf("Airline:") + 8)
							.trim();
					String airline = part.substring(0, part.indexOf(","));
					String flightNumber = part.substring(
							part.indexOf("Flight#:") + 8).trim();
					oBean.setAirline(airline);
					oBean.setFlightNumber(flightNumber);
				} catch (Exception e) {
					// ignore.
				}

			} else if (part.startsWith("NAME:") || part.startsWith("CONF:")
					|| part.startsWith("RATE:") || part.startsWith("BDY:")
					|| part.startsWith("DEST:") || part.startsWith("SPEC:")
					|| part.startsWith(" VAN REQUEST")) {
				// nothing to extract from these lines

			} else {
				// figure out how many passengers based on "+"
				int index;
				// The index is moved past "+" to read the count, then stepped back to cut the line
				// just before it; for example, "ST:12 MAIN +2" gives "ST:12 MAIN " and 2
				// passengers.
				if ((index = part.indexOf("+")) != -1) {
					index++;
					try {
						String pass = part.substring(index).trim();
						oBean.setNumPassengers(Integer.parseInt(pass));
					} catch (Exception e) {
						Log.w(
								"AppManager",
								"error while extracting number of passengers",
								e);
					}

					part = part.substring(0, index - 1);
				}

				if (part.startsWith("ST:")) {
					oBean.setPickupStreet1(part.replaceFirst("ST:", " "));
				} else if (part.startsWith("ST2:")) {
					oBean.setPickupStreet2(part.replaceFirst("ST2:", " "));
				} else if (part.startsWith("TOWN:")) {
					oBean.setPickupCity(part.replaceFirst("TOWN:", ""));
				}

			}
		}

		return oBean;
	}

	/**
	 * Builds "You have an assigned ride. " followed by the due time and the remaining street-like
	 * lines, with abbreviations spelled out and passenger counts removed, then shows and speaks
	 * it. Tagged data lines such as coordinates, codes and rates are not read out.
	 */
	private static void speakAssignedRide(final String msg) {

		StringBuilder sb = new StringBuilder("You have an assigned ride. ");
		String[] addressParts = msg.split(System.getProperty("line.separator"));
		String part = "";

		for (int i = 0; i < addressParts.length; i++) {

			part = addressParts[i];
			String vPart = part.toUpperCase(Locale.US);

			if (part.startsWith("PLACE:") || part.startsWith("CELL:")
					|| part.startsWith("NAME:")
					|| (part.startsWith("LAT:")) || part.startsWith("DLAT:")
					|| (part.startsWith("STATE:")) || (part.startsWith("CT:"))
					|| (part.startsWith("RCODE:"))
					|| (part.startsWith("DPLACE:")) || (part.startsWith("CONF:"))
					|| (part.startsWith("DEST:"))
					|| (part.startsWith("DRCODE:"))
					|| (part.startsWith("DTOWNZONEIDS:"))
					|| (part.contains("(Flat Rate:"))) {

				// do not read this to the driver

			} else if (part.startsWith("DUE:")) {

				sb.append("Due at ");

				sb.append(part.substring(part.length() - 7));

			} else if (part.startsWith("NAME:") || part.startsWith("CONF:")
					|| part.startsWith("RATE:") || part.startsWith("BDY:")
					|| part.startsWith("DEST:") || part.startsWith("SPEC:")
					|| part.startsWith(" VAN REQUEST")) {
				// do not read this to the driver

			} else {

				vPart = vPart.replaceAll(" E ", " EAST ").replaceAll(" W ",
						" WEST ").replaceAll(" S ", " SOUTH ").replaceAll(" N ",
						" NORTH ").replaceAll(" AV ", " AVENUE ").replaceAll(
						" AVE ", " AVENUE ").replaceAll(" TR ", " TRAIL ")
						.replaceAll(" LN ", " LANE ").replaceAll(" BLVD ",
								" BOULLAVARD ").replaceAll(" BLV ",
								" BOULLAVARD ").replaceAll(" PKWY ",
								" PARKWAY ").replaceAll(" ST ", " STREET ")
						.replaceAll(" DR ", " DRIVE ").replaceAll(" CIR ",
								" CIRCLE ").replaceAll(" TER ", " TERRACE ")
						.replaceAll(" RT ", " ROUTE ").replaceAll(" HW ",
								" HIGHWAY ").replaceAll(" RD ", " ROAD ")
						.replaceAll(" CT ", " COURT ");

				int index;
				if ((index = vPart.indexOf("+")) != -1) {

					vPart = vPart.substring(0, index);

				}
				sb.append(vPart);

			}

		}

		showAndSpeakMessage(sb.toString());

	}

	/**
	 * Stores a four-corner box as ohareBox, replacing any earlier one. handleAddress builds it for
	 * O'Hare pickups and clears it for new orders.
	 */
	private static void setOHAREAutoTenSixBounds() {

		ohareBox = new Polygon2D();
		ohareBox.addPoint(new Point2D.Double(41.982438,87.898529));

		ohareBox.addPoint(new Point2D.Double(41.982438,87.906554));

		ohareBox.addPoint(new Point2D.Double(41.975834,87.906554));

		ohareBox.addPoint(new Point2D.Double(41.975834,87.898529));
	}

	/**
	 * Built once, from the static initializer. The last point repeats the first to close the ring.
	 * Points are stored as (latitude, longitude), the same order isInOhareDestPolygon passes them
	 * in.
	 */
	private static void setOhareDestPolygon() {
		
		ohareDestPolygon = new Polygon2D();
		ohareDestPolygon.addPoint(new Point2D.Double(41.9755356,-87.9034426)); //87d54'12.391"W 41d58'31.928"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.973709,-87.8861478)); //87d53'10.133"W 41d58'25.352"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9742602,-87.885512)); //87d53'7.843"W 41d58'27.369"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9760599,-87.8855012)); //87d53'7.804"W 41d58'33.816"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9761603,-87.8864121)); //87d53'11.083"W 41d58'34.177"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9764159,-87.8882237)); //87d53'17.605"W 41d58'35.097"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9769514,-87.8915627)); //87d53'29.626"W 41d58'37.025"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9743714,-87.8918827)); //87d53'30.778"W 41d58'27.737"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9750008,-87.8976599)); //87d53'51.576"W 41d58'30.003"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.979878,-87.8961538)); //87d53'46.154"W 41d58'47.561"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9804984,-87.8959889)); //87d53'45.560"W 41d58'49.794"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9827038,-87.8956194)); //87d53'44.230"W 41d58'57.734"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9826386,-87.9028371)); //87d54'10.213"W 41d58'57.499"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9814133,-87.9064043)); //87d54'23.055"W 41d58'53.084"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9767359,-87.9069773)); //87d54'25.118"W 41d58'36.245"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9755356,-87.9034426)); //87d54'12.391"W 41d58'31.928"N
	}

	/**
	 * Returns false when the polygon has not been built.
	 */
	public static boolean isInOhareDestPolygon(double lat, double lng) {

		boolean isInAirport = false;

		if (ohareDestPolygon != null) {
			isInAirport = ohareDestPolygon.contains(lat, lng);
		}

		return isInAirport;

	}

	/**
	 * Uses the provider's current position strings. Returns false when there is no provider or
	 * either string is empty.
	 */
	public static boolean isInOhareDestPolygon() {

		boolean isInAirport = false;


		if (ohareDestPolygon != null && posProvider != null
				&& posProvider != null
				&& AppUtils.isNotEmptyAndNull(posProvider.getPositionData().getLatitude())
				&& AppUtils.isNotEmptyAndNull(posProvider.getPositionData().getLongitude())) {
			isInAirport = ohareDestPolygon.contains(Double.parseDouble(posProvider.getPositionData().getLatitude()), Double.parseDouble(posProvider.getPositionData().getLongitude()));
		}

		return isInAirport;

	}

	/**
	 * Appends a timestamp line and the raw message to orderMsgs.dat, the format loadOrders reads
	 * back; the method is synchronized, so two records cannot mix their lines. It then trims the
	 * in-memory history and, when a UI exists, shows the order and adds it to the history.
	 */
	public static synchronized void recordOrder(long timeReceived, String msg) {

		OutputStreamWriter outputStreamWriter = null;
		try {

			outputStreamWriter = new OutputStreamWriter(
					UIManager.getInstance().getActivity().openFileOutput(
							"orderMsgs.dat", Context.MODE_APPEND));
			outputStreamWriter.write(timeReceived + "");
			outputStreamWriter.write(System.getProperty("line.separator"));
			outputStreamWriter.write(msg);
			outputStreamWriter.write(System.getProperty("line.separator"));
			outputStreamWriter.flush();

		} catch (Exception e) {
			Log.e("recordOrder", e.getMessage());
		} finally {
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
			} catch (Exception ignore) {
				// ignore
			}
		}
		Long keyToRemove = null;
		try {

			// drop the oldest entry once the history is full
			if (orderMsgs.size() > 20) {
				// The loop ends holding the smallest key, which is the first in the TreeMap's
				// ascending order. For example, with 21 entries the earliest is removed, leaving
				// 20 before the new one is added.
				Set<Map.Entry<Long, String>> st = orderMsgs.entrySet();
				Iterator<Map.Entry<Long, String>> it = st.iterator();
				while (it.hasNext()) {
					Map.Entry<Long, String> me = it.next();
					if (keyToRemove != null
							&& keyToRemove <= me.getKey().longValue()) {
						continue;
					}
					keyToRemove = me.getKey();
				}
			}
			if (keyToRemove != null) {
				orderMsgs.remove(keyToRemove);
			}
		} catch (Exception e) {
			// log and ignore.
			Log
					.w(
							"AppManager",
							"failed to remove item from order messages TreeMap, ignored, exception: " + e.getMessage());
		}

		try {
			if (UIManager.getInstance() != null) {
				UIManager.getInstance().displayOrderMessage(timeReceived, msg);

				// add current order to the history
				orderMsgs.put(timeReceived, msg);
			}
		} catch (Exception e) {
			// log and ignore
			Log
					.w(
							"AppManager",
							"error while putting order message on the order history screen",
							e);
		}

	}

	/**
	 * Numbers each line of the bundled drivermsgs.txt resource, so the second line becomes "2:
	 * <text>", and appends it to driverMessages. A missing resource throws inside the try and
	 * leaves the list unchanged.
	 */
	@SuppressWarnings("resource")
	public static void loadDriverMessages() {
		
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			in = AppManager.class.getResourceAsStream("/drivermsgs.txt");
			isr = new InputStreamReader(in);
			br = new BufferedReader(isr);
			String driverMessage = "";
			int i = 0;
			while ((driverMessage = br.readLine()) != null) {
				AppManager.driverMessages.add((i + 1) + ": " + driverMessage);
				i++;
			}
		} catch (Exception e) {
			// ignore
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignore) {

			}
			try {
				if (isr != null) {
					isr.close();
				}
			} catch (Exception ignore) {

			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignore) {

			}
		}
	}

	/**
	 * Reads the first line of driver.dat and keeps it only if it parses as an integer; for
	 * example, " 0421 " is trimmed to "0421" and stored. A missing file or non-numeric text leaves
	 * the driver number unset and is logged.
	 */
	private static void loadDriverNumber() {

		BufferedReader br = null;
		try {

			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				InputStream inputStream = UIManager.getInstance()
						.getActivity().openFileInput("driver.dat");

				if (inputStream != null) {
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					br = new BufferedReader(inputStreamReader);
					String driverNum = br.readLine();
					if (driverNum != null) {
						driverNum = driverNum.trim();
						Integer.parseInt(driverNum);
						AppManager.getCabData().setDriverNumber(driverNum);
					}
				}
			}
		} catch (Exception e) {
			Log.i("AppManager", "saved driver number not found");

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignore) {

			}

		}

	}

	/**
	 * Sets the number and rewrites driver.dat in private mode (0) as a single line. Without an
	 * activity nothing happens, and the number is not set either.
	 */
	public static synchronized void saveDriverNumber(final String driverNumber) {
		// check whether it is valid
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			OutputStreamWriter outputWriter = null;
			try {
				getCabData().setDriverNumber(driverNumber);
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("driver.dat", 0));
				outputWriter.write(driverNumber);
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager", "Failed to save driver number, reason ["
						+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
	}

	/**
	 * Returns -1 when there is no activity, no file or no readable number. Otherwise returns the
	 * millisecond timestamp saved by saveCovidQuestionTimestamp.
	 */
	public static long readCovidQuestionsTimestamp() {
		// read the latest questions timestamp from file
		long result = -1;
		BufferedReader reader = null;
		String s;

		try {
			InputStream is = null;
			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				is = UIManager.getInstance().getActivity()
						.openFileInput("covid.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						result = Long.parseLong(s.trim());
						Log.d("AppManager", "covid timestamp from file '"
								+ result + "', current time '"
								+ System.currentTimeMillis() + "'");
					}
				}
			}
		} catch (Exception ex) {
			Log.i("AppManager", "saved covid question timestamp not found");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		return result;
	}

	/**
	 * Overwrites covid.dat with the timestamp as a single line.
	 */
	public static synchronized void saveCovidQuestionTimestamp(
			final long timestamp) {
		OutputStreamWriter outputWriter = null;
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("covid.dat", 0));
				outputWriter.write(Long.toString(timestamp));
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager",
						"Failed to save covid questions timestamp for time '"
								+ timestamp + "', reason [" + ex.getMessage()
								+ "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
		
	}

	/**
	 * True unless website.dat holds a time less than one hour (3,600,000 ms) old; a time saved 30
	 * minutes ago gives false. A missing or unreadable file, or a blank line, gives true.
	 */
	public static boolean showDriversWebsite() {
		// read the latest website timestamp from file
		boolean result = true;
		BufferedReader reader = null;
		String s;

		try {
			InputStream is = null;
			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				is = UIManager.getInstance().getActivity()
						.openFileInput("website.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						result = System.currentTimeMillis() - (3600000L) > Long
								.parseLong(s.trim());
					}
				}
			}
		} catch (Exception ex) {
			Log.i("AppManager", "website.dat file not found");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		return result;
	}

	/**
	 * Overwrites website.dat with the timestamp as a single line; showDriversWebsite reads it
	 * back.
	 */
	public static synchronized void saveDriverWebsiteTimestamp(
			final long timestamp) {
		OutputStreamWriter outputWriter = null;
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("website.dat", 0));
				outputWriter.write(Long.toString(timestamp));
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager",
						"Failed to save driver's website display timestamp, reason ["
								+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
		
	}

	/**
	 * Reads "driverNumber,savedAt,flag,date" from driver_bday.dat. A record for another driver, or
	 * one older than 12 hours (43,200,000 ms), gives null. Flag 0 returns the saved birth date,
	 * and flag 1 returns a time 24 hours ahead, which is not today.
	 */
	public static Date getBirthdayLocally(final String driverNumber) {
		Date result = null;
		// read the latest birthday timestamp information from file
		BufferedReader reader = null;
		String s;

		if (AppUtils.isNotEmptyAndNull(driverNumber)
				&& UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null)
			try {
				InputStream is = UIManager.getInstance().getActivity()
						.openFileInput("driver_bday.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						String[] arr = s.split(",");
						if (arr.length >= 2
								&& arr[0].trim().equals(driverNumber)) {
							long timestamp = Long.parseLong(arr[1].trim());
							if (timestamp > (System.currentTimeMillis() - 43200000L)) {
								if (arr.length > 2
										&& "0".equals(arr[2].trim())) {
									if (arr.length > 3) {
										result = new Date(
												Long.parseLong(arr[3].trim()));
									}
								} else if (arr.length > 2
										&& "1".equals(arr[2].trim())) {
									result = new Date(
											System.currentTimeMillis() + 86400000L);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.i("AppManager", "saved birthday check info not found");
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (final Exception ex) {
					}
			}

		return result;
	}

	/**
	 * Overwrites the file with one line such as "1234,<now>,0,<birth date millis>".
	 */
	public static synchronized void saveBirthdayInfoLocally(
			final String driverNumber, final int flag, final long timestamp) {
		if (AppUtils.isNotEmptyAndNull(driverNumber)
				&& UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			OutputStreamWriter outputWriter = null;
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("driver_bday.dat", 0));
				outputWriter.write(driverNumber + ","
						+ System.currentTimeMillis() + "," + flag + ","
						+ timestamp);
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager", "Failed to save driver number, reason ["
						+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
	}

	/**
	 * Rebuilds the order history from orderMsgs.dat, where each record is a timestamp line
	 * followed by its text lines. A line that parses as a long closes the text gathered since the
	 * previous timestamp and stores it under that timestamp. Payment, MULTI.ORDER and
	 * assigned-ride records are kept whole, while others go through filterAddress.
	 */
	public static void loadOrders() {
		BufferedReader reader = null;
		String s;
		long timestamp = -1;
		StringBuffer sbs = new StringBuffer();
		Vector<String> v = new Vector<String>();
		String lastAddress = "";
		boolean gotAddress = false;

		try {
			InputStream is = UIManager.getInstance().getActivity()
					.openFileInput("orderMsgs.dat");
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is);
				reader = new BufferedReader(isr);
				while ((s = reader.readLine()) != null) {
					try {
						long prevTimestamp = timestamp;
						timestamp = Long.parseLong(s);
						if (timestamp > 0) {
							v.add(sbs.toString());
							if (prevTimestamp <= 0) {
								// no order text precedes the first timestamp
							} else if (sbs.toString().startsWith(
									"Credit Card Approved")
									|| sbs.toString().startsWith(
											"Partial Payment")
									|| sbs.toString().startsWith("MULTI.ORDER")
									|| sbs.toString().startsWith("AR:")) {
								orderMsgs.put(prevTimestamp, sbs.toString());
								orderVoiceMsgs.add(sbs.toString());
							} else {
								orderMsgs.put(prevTimestamp, filterAddress(sbs
										.toString()));
								orderVoiceMsgs.add(sbs.toString());
								lastAddress = sbs.toString();
								gotAddress = true;
							}
							sbs = new StringBuffer();
						}
						v.add("" + timestamp);
					} catch (Exception ex) {
						// Non-numeric lines make parseLong throw; the non-blank ones join the
						// current record's text.
						if (!"".equals(s.trim()))
							sbs.append(s
									+ System.getProperty("line.separator"));
					}
				}
				// process last order
				if (timestamp > 0) {
					v.add(sbs.toString());
					if (sbs.toString().startsWith("Credit Card Approved")
							|| sbs.toString().startsWith("Partial Payment")
							|| sbs.toString().startsWith("MULTI.ORDER")
							|| sbs.toString().startsWith("AR:")) {
						orderMsgs.put(timestamp, sbs.toString());
						orderVoiceMsgs.add(sbs.toString());
					} else {
						orderMsgs.put(timestamp, filterAddress(sbs.toString()));
						orderVoiceMsgs.add(sbs.toString());
						lastAddress = sbs.toString();
						gotAddress = true;
					}
				}

				// Only the last plain order, not a payment note, is replayed with isLoad true to
				// restore the current order state.
				if (gotAddress)
					handleAddress(timestamp, lastAddress, true);
			}
		} catch (Exception ex) {
			Log.w("AppManager",
					"Failed to load orders, reason [" + ex.getMessage() + "]");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		// check orders size
		final int max = 20;
		// v holds a text entry before each timestamp, plus the final text, so 20 orders need 40
		// entries. For example, 25 records give 51 entries (including a leading empty one), which
		// are trimmed to the last 40, starting at the sixth timestamp, and the file is rewritten
		// with them.
		if (v.size() > max * 2) {
			// there are 2 lines for every order hence we double the value
			while (v.size() > max * 2)
				v.remove(0);

			// write last orders into file
			OutputStreamWriter os = null;
			BufferedWriter bf = null;
			try {
				os = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("orderMsgs.dat", 0));
				bf = new BufferedWriter(os);

				for (int i = 0; i < v.size(); i++) {
					bf.write(v.get(i));
					bf.newLine();
				}
				bf.flush();
			} catch (Exception e) {
			} finally {
				if (os != null)
					try {
						os.close();
						bf.close();
					} catch (final Exception ex) {
					}
			}
		}

	}

	/**
	 * Blocking lookup of the cab by MAC address, starting over with fresh status, cab and position
	 * objects. The reply holds "|"-separated records of "="-separated fields: cab number, then
	 * equipment id and value, fleet, cab type and division; "123=8=COLOR=1" sets cab 123, a color
	 * top light and fleet 1. Returns true when a non-blank record was read.
	 */
	public static boolean requestCabInformation(String macAddress)
			throws ConnectionException, ServerErrorException {
		statusData = new StatusData();
		cabData = new CabData();
		posProvider = new PositionProvider();

		boolean result = false;

		String addr = primaryURL + "/servlet/CabInfo?command=getCabInfo&macs='"
				+ macAddress + "'";

		try {
			URL url = new URL(addr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();

			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line, resp = "";
			while ((line = rd.readLine()) != null) {
				resp += line;
			}
			rd.close();
			// after we got response , check for errors
			if (resp.startsWith("ERROR-")) {
				conn.disconnect();
				throw new ServerErrorException(resp);
			}

			// process cab response
			String[] str = resp.split("\\|");
			for (int i = 0; i < str.length; i++) {
				String data = str[i];
				if (!"".equals(data.trim())) {
					// got some data
					String[] subData = data.split("=");
					// get cab number
					String cabNumber = subData[0];
					getCabData().setCabNumber(cabNumber);
					MessageManager.setCabNumber(cabNumber);
					result = true;
					// check if more parameters are available
					if (subData.length >= 3) {
						// get equipment
						String equipId = subData[1];
						// get specified data
						if ("6".equals(equipId)) {
							// mac address
							getCabData().setMacAddress(subData[2]);
						} else if ("7".equals(equipId)) {
							getCabData().setAddressSize(subData[2]);
						} else if ("8".equals(equipId)) {
							// TopLight type
							String ledData = subData[2];
							if (ledData != null)
								ledData = ledData.trim();
							if ("COLOR".equalsIgnoreCase(ledData)) {
								getCabData().setTopLightType("COLOR");
							} else {
								getCabData().setTopLightType("RED");
							}
						} else if ("9".equals(equipId)) {
							getCabData().setBackSeat(subData[2]);
							if (UIManager.getInstance() != null)
								UIManager.getInstance().startBSMConfigUpdater();
						} else if ("10".equals(equipId)) {
							getCabData().setBsmPush(true);
							if (UIManager.getInstance() != null)
								UIManager.getInstance().startBSMConfigUpdater();
						}
						if(subData.length > 3){
							getCabData().setFleetId(subData[3]);
						}
						if(subData.length > 4){
							// Cab type 8 marks a school cab, matching the CT:8 school-order rule
							// in handleAddress.
							getCabData().setSchoolCab("8".equalsIgnoreCase(subData[4]));
						}
						if(subData.length > 5){
							getCabData().setDivisionId(subData[5].trim());
						}
					}
				}
			}
			conn.disconnect();
		} catch (IOException e) {
			throw new ConnectionException();
		}
		// Runs after every read that completes, even when no record was found.
		processCabinformation();
		return result;
	}

	/**
	 * Authenticates the terminal and loads its configuration, again with fresh status, cab and
	 * position objects. The URL carries the URL-encoded version name and code, API level, maker
	 * and model when known, and the MAC. A 404 is only logged and returns false. Any other non-2xx
	 * code throws ServerErrorException, and I/O failures throw ConnectionException.
	 */
	public static boolean requestCabInfo(String macAddress) throws ConnectionException, ServerErrorException {
		statusData = new StatusData();
		cabData = new CabData();
		posProvider = new PositionProvider();
		boolean found = false;
		StringBuilder urlStr = new StringBuilder(primaryURL);
		if (!primaryURL.endsWith("/")) {
			urlStr.append("/");
		}
		String vname = "";
		try {
			vname = URLEncoder.encode(MainActivity.versionName, "UTF-8");
		}
		catch (Exception ex) {}
		String vnum = "";
		try {
			vnum = Integer.toString(MainActivity.versionCode);
			vnum = URLEncoder.encode(vnum, "UTF-8");
		}
		catch (Exception ex) {}
		urlStr.append("mdt/svc/auth?vname=").append(vname).append("&vnum=").append(vnum);
		if (MainActivity.apiLevel > 0) {
			urlStr.append("&api=").append(MainActivity.apiLevel);
		}
		if (AppUtils.isNotEmptyAndNull(MainActivity.manufacturer)) {
			try {
				urlStr.append("&mk=").append(URLEncoder.encode(MainActivity.manufacturer, "UTF-8"));
				urlStr.append("&mod=").append(URLEncoder.encode(MainActivity.model, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				
			}
		}
		urlStr.append("&macs='").append(macAddress).append("'");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Ten-second connect and read timeouts limit how long the blocking call can take.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int rc = conn.getResponseCode();
            if (rc < 200 || rc >= 300) {
            	if (rc == 404) {
                    Log.w("AppManager", "failed to authenticate MDT, server responded with NOT FOUND error code");
            	}
            	else {
            		Log.w("AppManager", "failed to authenticate MDT, http response code is: " + rc);
            		conn.disconnect();
            		throw new ServerErrorException("Error code: " + rc);
            	}
            }
            else {
            	InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                CabInfoBean cab = gson.fromJson(sb.toString(), CabInfoBean.class);
                cabData.setCabNumber(cab.getCabNumber());
                MessageManager.setCabNumber(cab.getCabNumber());
                found = true;
                cabData.setAuthToken(cab.getAuthToken());
                cabData.setMacAddress(cab.getLaptop());
                cabData.setAddressSize(cab.getOs());
                cabData.setFleetId(cab.getFleetId());
                cabData.setSchoolCab(cab.isSchool() || cab.isSbp());
                cabData.setSchoolSpecial(cab.isSchoolSpecial());
                cabData.setDivisionId(cab.getDivisionId());
                cabData.setOutOfZoneBidTimeConfig(cab.getOutOfZoneBidTimeConfig());
                cabData.setCovidMsg(cab.getCovidMsg());
                cabData.setWorkChecklistMsg(cab.getWorkChecklistMsg());
                cabData.setAllowOutOfZoneBroadcasts(cab.isAllowOutOfZoneBroadcasts());
                cabData.setDriversWithPaymentDevice(cab.getDriversWithPaymentDevice());
                cabData.setMinsToIdleForAssignRides(cab.getMinsToIdleForAssignRides());
                cabData.setMinsToPickupForAssignRides(cab.getMinsToPickupForAssignRides());
                String led = cab.getLed();
                // A blank LED setting leaves the top light type unchanged. COLOR selects color,
                // and any other value selects red.
                if (led == null || "".equals(led.trim())) {
                } else {
                	led = led.trim();
                    if ("COLOR".equalsIgnoreCase(led)) {
                    	getCabData().setTopLightType("COLOR");
                    } else {
                    	getCabData().setTopLightType("RED"); //default
                    }
                }
                // A push-capable backseat setting takes precedence over a plain backseat id.
                // Either one starts the backseat config updater when a UI exists.
                if (cab.getBackseatPush() == null || "".equals(cab.getBackseatPush().trim())) {
                	if (cab.getBackseat() != null && !"".equals(cab.getBackseat().trim())) {
                		getCabData().setBackSeat(cab.getBackseat());
                		if (UIManager.getInstance() != null) {
                			UIManager.getInstance().startBSMConfigUpdater();
                		}
                	}
                } else {
                	getCabData().setBsmPush(true);
                	if (UIManager.getInstance() != null) {
            			UIManager.getInstance().startBSMConfigUpdater();
            		}
                }
                if (cab.getPrinterPaperSize() != null && !"".equals(cab.getPrinterPaperSize().trim())) {
                	try {
                		// "80 LF" gives paper size 80 with line feeds skipped, while "58" gives 58
                		// without. Text with no digits throws and is only logged.
                		boolean skipLineFeed = cab.getPrinterPaperSize().toUpperCase().contains("LF");
                		String size = cab.getPrinterPaperSize().trim().replaceAll("[^\\d]", "");
                		getCabData().setPrinterPaperSize(Integer.parseInt(size));
                		getCabData().setSkipLineFeed(skipLineFeed);
                	} catch (Exception ex) {
                		Log.w("AppManager", "failed to set printer paper size, config value '" + cab.getPrinterPaperSize() + "', reason '" + ex.getMessage() + "'", ex);
                	}
                }
                // Only a positive on-site distance replaces the default radius.
                if (cab.getOnSiteDistance() > 0) {
                	setOnSiteRadius(cab.getOnSiteDistance());
                }
            }
            conn.disconnect();
        }
        catch (IOException ex) {
            throw new ConnectionException();
        }
        if (found) {
        	processCabinformation();
        }
        return found;
	}

	/**
	 * Fetches the text message list, adding did=2 for division-2 cabs, and saves the raw JSON to
	 * text-messages.dat only when it holds at least one message. The list is then loaded from that
	 * file in every case, so a failed or empty fetch leaves the last saved list in use.
	 */
	public static void requestTextMessagesList() {
		String urlStr = primaryURL + "/servlet/CabInfo?command=getTextMessageList";
		if (isSouthCab()) {
			urlStr += "&did=2";
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
			String str = sb.toString();
			if (str.startsWith("ERROR")) {
				Log.w("AppManager", "error response received for text messag list request: " + str);
			} else {
				TextMessageBean[] list = gson.fromJson(str, TextMessageBean[].class);
				if (list != null && list.length > 0) {
					OutputStreamWriter outOutputStreamWriter = null;
					BufferedWriter out = null;
					try {
						outOutputStreamWriter = new OutputStreamWriter(
								UIManager.getInstance().getActivity().openFileOutput("text-messages.dat", 0));
						out = new BufferedWriter(outOutputStreamWriter);
						out.write(str);
						out.flush();
					} catch (Exception ex) {
					
					} finally {
						try {
							if (outOutputStreamWriter != null) {
								outOutputStreamWriter.close();
							}
							if (out != null) {
								out.close();
							}
						} catch (Exception ex1) {}
					}
				}
			}
		} catch (Exception ex) {
			Log.w("AppManager", "error while trying to request text message list from server, error '" + ex.getMessage() + "'", ex);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					
				}
			}
		}
		loadTextMessagesList();
	}

	/**
	 * Reads text-messages.dat into one string and sets the cab's text message list when it has
	 * entries. A missing file is only logged.
	 */
	public static void loadTextMessagesList() {
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
	    String message = null;
		try {
			inputStream = UIManager.getInstance().getActivity().openFileInput("text-messages.dat");
		    if (inputStream != null) {
		        inputStreamReader = new InputStreamReader(inputStream);
		        br = new BufferedReader(inputStreamReader);
		        StringBuilder text = new StringBuilder();
		        while ((message = br.readLine()) != null) {
		            text.append(message);
		        }
		        TextMessageBean[] list = gson.fromJson(text.toString(), TextMessageBean[].class);
		        if (list != null && list.length > 0) {
		        	getCabData().setTextMessageList(Arrays.asList(list));
		        }
		    }
		} catch (Exception ex) {
			Log.w("AppManager", "Failed to load text message list, reason [" + ex.getMessage() + "]");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Asks the server for the next assigned order and records in CabData whether one exists and
	 * when the check was made. A 204 is turned into an error by parseNetworkResponse, so the error
	 * listener handles it and records the check time. Other failures set the check time to -1.
	 */
	public static void hasOrderAssigned() {
		String url = primaryURL;
		if (url != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += "mdt/svc/orders/assigned/next";
			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					Log.d("AppManager", "assigned order service response: " + response.toString());
					try {
						List<AssignedOrderBean> assignedOrderList = gson.fromJson(response.toString(), new TypeToken<List<AssignedOrderBean>>(){}.getType());
						getCabData().setHasAssignedOrder(assignedOrderList != null && !assignedOrderList.isEmpty());
						getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
					} catch (Exception ex) {
						Log.w("AppManager", "error occurred while tyring to parse response to check next assigned order, error message '" + ex.getMessage() + "'", ex);
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					StringBuilder errMsg = new StringBuilder();
					getCabData().setHasAssignedOrder(false);
					if (error != null) {
						if (error.networkResponse != null) {
							if (error.networkResponse.statusCode == 204) { //NO CONTENT
								errMsg.append("No assigned order found!");
								getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
							} else {
								errMsg.append("Error: Failed to retrieve assigned order(s), error code '").append(error.networkResponse.statusCode);
								errMsg.append("', message '").append(error.getMessage()).append("'");
								getCabData().setLastAssignedOrderCheck(-1);
							}
						} else {
							errMsg.append("Error: Failed to retrieve assigned order(s), error code 'unknown'");
							getCabData().setLastAssignedOrderCheck(-1);
						}
					} else {
						errMsg.append("Error: Failed to retrieve assigned order(s), unknown error");
						getCabData().setLastAssignedOrderCheck(-1);
					}
					Log.w("AppManager", errMsg.toString());
				}
			};
			try {
				// A null cab number throws here and is logged, and then no request is sent.
				String cabNumber = getCabData().getCabNumber().trim();
				url += "?cabNumber=" + cabNumber;
				JsonArrayRequest req = new JsonArrayRequest(Request.Method.POST, url, null, listener, errorListener) {
					@Override
			        public Map<String, String>  getHeaders() {
						// Headers are only added when an auth value exists. Without one, the
						// request carries no headers at all, not even Content-Type.
						Map<String, String> params = new HashMap<>();
						String auth = AppUtils.getMDTAuthHeaderValue();
						if (auth != null && !"".equals(auth.trim())) {
							params.put("Content-Type", "application/json");
							params.put("Authorization", auth);
						}
				        return params;
			        }
					@Override
					protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
						// A 204 reply is returned as a VolleyError that carries the response, so
						// the error listener handles the no-content case by its status code.
						if (response.statusCode == 204) {
							return Response.error(new VolleyError(response));
						} else {
							return super.parseNetworkResponse(response);
						}
					}
				};
				sendRequest(req);
			} catch (Exception ex) {
				Log.w("AppManager", "error occurred while trying to retrieve next assigned order, error message '" + ex.getMessage() + "'", ex);
			}
		}
	}

	/**
	 * Shows the cached category when it was fetched within the last 30 minutes (1,800,000 ms); a
	 * check 10 minutes ago skips the request. A reply with data caches and shows it, and an empty
	 * reply clears it with check time -1. A 204 clears the category but records the time, so calls
	 * in the next 30 minutes show a null category.
	 */
	public static void getAndDisplayDriverCategory() {
		if (getCabData().getLastCategoryCheck() > 0
			&& ((getCabData().getLastCategoryCheck() + 1800l * 1000l) > System.currentTimeMillis())) {
			try {
				UIManager.getInstance().displayDriverCategory(getCabData().getDriverCategory());
			} catch (Exception ex) {
				
			}
			return;
		}
		String url = primaryURL;
		if (url != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += "mdt/svc/driver/category?cn=" + getCabData().getCabNumber() + "&dn=" + getCabData().getDriverNumber();
			Response.Listener<JSONObject> listener = response -> {
                Log.d("AppManager", "driver category service response: " + response.toString());
                try {
                    StandardResponse res = gson.fromJson(response.toString(), StandardResponse.class);
                    if (res != null && AppUtils.isNotEmptyAndNull(res.getData().toString())) {
                        getCabData().setDriverCategory(res.getData().toString());
                        getCabData().setLastCategoryCheck(System.currentTimeMillis());
                        UIManager.getInstance().displayDriverCategory(getCabData().getDriverCategory());
                    } else {
                        getCabData().setDriverCategory(null);
                        getCabData().setLastCategoryCheck(-1);
                    }
                } catch (Exception ex) {
                    Log.w("AppManager", "error occurred while tyring to parse response to for driver category, error message '" + ex.getMessage() + "'", ex);
                }
            };
			Response.ErrorListener errorListener = error -> {
                StringBuilder errMsg = new StringBuilder();
                getCabData().setDriverCategory(null);
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) { //NO CONTENT
                            errMsg.append("No category found!");
                            getCabData().setLastCategoryCheck(System.currentTimeMillis());
                        } else {
                            errMsg.append("Error: Failed to get driver category, error code '").append(error.networkResponse.statusCode);
                            errMsg.append("', message '").append(error.getMessage()).append("'");
                            getCabData().setLastCategoryCheck(-1);
                        }
                    } else {
                        errMsg.append("Error: Failed to get driver category, error code 'unknown'");
                        getCabData().setLastCategoryCheck(-1);
                    }
                } else {
                    errMsg.append("Error: Failed to get driver category, unknown error");
                    getCabData().setLastCategoryCheck(-1);
                }
                Log.w("AppManager", errMsg.toString());
            };
			try {
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
					@Override
			        public Map<String, String>  getHeaders() {
						Map<String, String> params = new HashMap<>();
						String auth = AppUtils.getMDTAuthHeaderValue();
						if (auth != null && !"".equals(auth.trim())) {
							params.put("Content-Type", "application/json");
							params.put("Authorization", auth);
						}
				        return params;
			        }
					@Override
					protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
						if (response.statusCode == 204) {
							return Response.error(new VolleyError(response));
						} else {
							return super.parseNetworkResponse(response);
						}
					}
				};
				sendRequest(req);
			} catch (Exception ex) {
				Log.w("AppManager", "error occurred while trying to retrieve next assigned order, error message '" + ex.getMessage() + "'", ex);
			}
		}
	}

	/**
	 * Displays the screen with the list of assigned orders for the cab
	 */
	public static void showAssingedOrdersList() {
		
		// Fetches all assigned orders for the cab, shows progress while waiting, and opens the
		// assigned orders screen with the list. Any failure opens the screen with null instead,
		// and a 204 shows "No assigned order found!" in a dialog. A successful reply also
		// refreshes the cached has-assigned-order flag.
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/orders/assigned";

			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
	
				@Override
				public void onResponse(JSONArray response) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "assigned order service response: "
							+ response.toString());
	
					try {
	
						List<AssignedOrderBean> list = gson.fromJson(
								response.toString(),
								new TypeToken<List<AssignedOrderBean>>() {
								}.getType());
	
						UIManager.getInstance().showAssignedOrdersScreen(list);
						
						getCabData().setHasAssignedOrder(list != null && !list.isEmpty());
						getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response and show assigned orders, error message '"
										+ e.getMessage() + "'", e);
	
						String msg = "Error: Failed to retrieve assigned orders!";
	
						showDialogMessage(msg);
					}
					
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No assigned order found!");
								
							} else {
	
								errMsg.append("Error: Failed to retrieve assigned order(s), error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to retrieve assigned order(s), error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to retrieve assigned order(s), unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
					
					showDialogMessage(errMsg.toString());
					
					if (UIManager.getInstance() != null) {

						UIManager.getInstance().showAssignedOrdersScreen(null);
					
					}
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cabNumber=" + cabNumber;
	
				JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONArray> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				// Both listeners dismiss the dialog shown here.
				showProgressDialog();
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to retrieve assigned orders, error message '"
								+ e.getMessage() + "'", e);
	
				showDialogMessage("Error: Failed to retrieve assigned orders!");
				
				if (UIManager.getInstance() != null) {
	
					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Cannot retrieve assigned orders, server not configured!");
			
			if (UIManager.getInstance() != null) {
				
				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}

	/**
	 * Updates any return opt-in/out status 
	 * 
	 * @param optIn true to opt in, false to opt out
	 */
	public static void sendAnyReturnRequest(final boolean optIn) {
		
		// Sends the opt-in or opt-out choice with cab, driver and fleet, shows progress, then
		// shows and speaks the server message. SUCCESS shows it as a normal message and any other
		// status as an error; an empty message is replaced by a fixed text.
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/cab/anyreturn?cn=" + getCabData().getCabNumber();
			url = url + "&dn=" + getCabData().getDriverNumber();
			url = url + "&fleetId=" + getCabData().getFleetId();
			url = url + "&optin=" + optIn;

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject resp) {

					dismissProgressDialog();

					Log.d("AppManager", "any return opt-in/out service response: "
							+ resp.toString());

					try {

						StandardResponse response = gson.fromJson(
								resp.toString(), StandardResponse.class);

						String msg = response.getMessage();
						
						if(AppUtils.isEmptyOrNull(msg)){
							
							msg = "Unknown reply for any return opt-in/out status update request!";
						
						}
						
						if (response.getStatusCode().equals("SUCCESS")) {
							
							showAndSpeakMessage(msg);
						
						} else {

							showAndSpeakErrorMessage(msg);

						}

					} catch (Exception e) {

						Log.w("AppManager",
								"error occurred while tyring to parse response for any return opt-in/out request, error message '"
										+ e.getMessage() + "'", e);

						String msg = "Error: Failed to update any return opt-in/out status!";

						showDialogMessage(msg);
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					dismissProgressDialog();

					StringBuilder errMsg = new StringBuilder();

					if (error != null) {

						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("Any return opt-in/out is not available!");
								
							} else {

								errMsg.append("Error: Failed to update any return opt-in/out status, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
						} else {
	
							errMsg.append("Error: Failed to update any return opt-in/out status, error code 'unknown'");
	
						}

					} else {

						errMsg.append("Error: Failed to update any return opt-in/out status, unknown error");

					}

					Log.w("AppManager", errMsg.toString());

					showDialogMessage(errMsg.toString());

				}
			};

			try {

				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,

				url, null, listener, errorListener) {

					@Override
					public Map<String, String> getHeaders() {

						Map<String, String> params = new HashMap<String, String>();

						String auth = AppUtils.getMDTAuthHeaderValue();

						if (auth != null && !"".equals(auth.trim())) {

							params.put("Content-Type", "application/json");

							params.put("Authorization", auth);

						}

						return params;
					}

					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {

						if (response.statusCode == 204) {

							return Response.error(new VolleyError(response));

						}

						return super.parseNetworkResponse(response);
					}

				};

				sendRequest(request);

				showProgressDialog();

			} catch (Exception e) {

				Log.w("AppManager",
						"error occurred while sending request to update any return status, error message '"
								+ e.getMessage() + "'", e);

				showDialogMessage("Error: Failed to update any return opt-in/out status!");

				if (UIManager.getInstance() != null) {

					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Failed to update any return opt-in/out status, server not configured!");
			
			if (UIManager.getInstance() != null) {

				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}

	/**
	 * Sends the driver's accept/reject answer for an on-hold order
	 */
	public static void sendOnHoldOrderResponse(final int orderId, final boolean accepted) {
		
		// Sends the driver's accept or reject answer for an on-hold order. Both outcomes first
		// cancel the notification with id 3. The server message is only spoken when it is
		// non-empty.
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/order/onhold/response?cn=" + getCabData().getCabNumber();
			url = url + "&fleetId=" + getCabData().getFleetId();
			url = url + "&did=" + (getCabData().getDivisionId() != null ? getCabData().getDivisionId() : "");
			url = url + "&oid=" + orderId;
			url = url + "&accepted=" + accepted;

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject resp) {
					
					// remove the on-hold order notification
					NotificationUtils.cancelNotification(context, 3);

					Log.d("AppManager", "on hold order action service response: "
							+ resp.toString());

					try {

						StandardResponse response = gson.fromJson(
								resp.toString(), StandardResponse.class);

						String msg = response.getMessage();
						
						if(AppUtils.isNotEmptyAndNull(msg)){
							
							if (response.getStatusCode().equals("SUCCESS")) {
								
								showAndSpeakMessage(msg);
							
							} else {
	
								showAndSpeakErrorMessage(msg);
	
							}
						}
						
					} catch (Exception e) {

						Log.w("AppManager",
								"error occurred while tyring to parse response for on-hold action request, error message '"
										+ e.getMessage() + "'", e);

						String msg = "Error: Failed to update on-hold order status!";

						showAndSpeakErrorMessage(msg);
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					NotificationUtils.cancelNotification(context, 3);

					StringBuilder errMsg = new StringBuilder();

					if (error != null) {

						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("On-Hold order service is not available!");
								
							} else {

								errMsg.append("Error: Failed to update on-hold order status, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
						} else {
	
							errMsg.append("Error: Failed to update on-hold order status, error code 'unknown'");
	
						}

					} else {

						errMsg.append("Error: Failed to update on-hold order status, unknown error");

					}

					Log.w("AppManager", errMsg.toString());

					showAndSpeakErrorMessage(errMsg.toString());

				}
			};

			try {

				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,

				url, null, listener, errorListener) {

					@Override
					public Map<String, String> getHeaders() {

						Map<String, String> params = new HashMap<String, String>();

						String auth = AppUtils.getMDTAuthHeaderValue();

						if (auth != null && !"".equals(auth.trim())) {

							params.put("Content-Type", "application/json");

							params.put("Authorization", auth);

						}

						return params;
					}

					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {

						if (response.statusCode == 204) {

							return Response.error(new VolleyError(response));

						}

						return super.parseNetworkResponse(response);
					}

				};

				sendRequest(request);

			} catch (Exception e) {

				Log.w("AppManager",
						"error occurred while sending driver response for on-hold order confirmation, error message '"
								+ e.getMessage() + "'", e);

				showAndSpeakErrorMessage("Error: Failed to update on-hold order status!");

				if (UIManager.getInstance() != null) {

					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Failed to update on-hold order status, server not configured!");
			
			if (UIManager.getInstance() != null) {

				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}

	/**
	 * Retrieves the dues balance and fee ("balance|fee") and shows the dues payment screen
	 */
	public static void showDuesPaymentScreen() {
		
		// Fetches the dues balance and opens the payment screen with it. A SUCCESS message
		// "125.50|2.00" gives balance 125.5 and fee 2.0, and a plain "80" gives balance 80 and fee
		// 0. Any other status, or a bad number, leaves -1 and 0, which is also what the screen
		// gets after request errors.
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/dues/balance";

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject result) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "dues balance service response: "
							+ result.toString());
	
					StandardResponse response = gson.fromJson(
							result.toString(), StandardResponse.class);
										
					double balance = -1;
					double fee = 0;
										
					try {
					
						if (response.getStatusCode().equals("SUCCESS")) {
													
							String resp = response.getMessage();
							
							if(resp.contains("|")) {
								
								String[] arr = resp.split("\\|");
								
								balance = Double.parseDouble(arr[0].trim());
								
								if(arr.length > 1) {									
									fee = Double.parseDouble(arr[1].trim());									
								}
							
							} else {
							
								balance = Double.parseDouble(resp);
							
							}
						}
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response for dues balance request, error message '"
										+ e.getMessage() + "'", e);			
					}

					if (UIManager.getInstance() != null) {

						UIManager.getInstance().showDuesPaymentScreen(balance, fee);
					}
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No balance found!");
								
							} else {
	
								errMsg.append("Error: Failed to find dues balance, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to find dues balance, error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to find dues balance, unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
	
					if (UIManager.getInstance() != null) {
	
						UIManager.getInstance().showDuesPaymentScreen(-1.0, 0.0);
					}
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cn=" + cabNumber;
				url = url + "&fleetId=" + getCabData().getFleetId();
				url = url + "&divisionId=" + getCabData().getDivisionId();
	
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				showProgressDialog();
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to find dues balance, error message '"
								+ e.getMessage() + "'", e);
	
				if (UIManager.getInstance() != null) {
	
					UIManager.getInstance().showDuesPaymentScreen(-1.0, 0.0);
				}
			}
		} else {
			
			showDialogMessage("Error: Cannot show dues payment screen, server not configured!");
		}

	}

	public static void retrieveDoubleOrdersList(final boolean isAutomated){
		
		retrieveDoubleOrdersList(isAutomated, false);
	}

	/**
	 * Retrieves the double orders for the cab; automated calls show no progress or error dialogs
	 */
	public static void retrieveDoubleOrdersList(final boolean isAutomated, final boolean playSound){
		
		// Does nothing without a cab number. Fetches the cab's double orders, stores them in
		// OrdersMonitorService (or clears the store when the list is empty) and updates the UI.
		// Automated calls show no progress or error dialogs. playSound only plays the notification
		// for a non-empty list, and a 204 clears the UI list.
		if(getCabData() == null || getCabData().getCabNumber() == null || "".equals(getCabData().getCabNumber().trim())){
			
			return;
		}
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/orders/double/list";

			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
	
				@Override
				public void onResponse(JSONArray response) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "double orders service response: "
							+ response.toString());
	
					try {
	
						List<DoubleOrderDetailBean> list = gson.fromJson(
								response.toString(),
								new TypeToken<List<DoubleOrderDetailBean>>() {
								}.getType());
	
						if(list != null && list.size() > 0){
							
							OrdersMonitorService.saveOrders(list);
						
						} else {
							
							OrdersMonitorService.saveOrders(null);
						
						}
						
						if (UIManager.getInstance() != null
								&& UIManager.getInstance().getActivity() != null) {
							
							UIManager.getInstance().updateDoubleOrders(list, !isAutomated);
							
							if(playSound && list.size() > 0){
								
								UIManager.getInstance().playDoubleOrderNotification();
							}
						}
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response for retrieving double orders, error message '"
										+ e.getMessage() + "'", e);
	
						if(!isAutomated){
						
							String msg = "Error: Failed to retrieve double orders!";
	
							showDialogMessage(msg);
						}
					}
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No double order found!");
								
								if (UIManager.getInstance() != null) {

									UIManager.getInstance().updateDoubleOrders(null, !isAutomated);
								}
								
							} else {
	
								errMsg.append("Error: Failed to retrieve double order(s), error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to retrieve double order(s), error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to retrieve double order(s), unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
					
					if(!isAutomated){
						
						showDialogMessage(errMsg.toString());
					}
					
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cabNumber=" + cabNumber;
	
				JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONArray> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				if(!isAutomated){
	
					showProgressDialog();
				}
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to retrieve double orders, error message '"
								+ e.getMessage() + "'", e);
	
				String msg = "Error: Failed to retrieve double orders!";
	
				if(!isAutomated){
					
					showDialogMessage(msg);
				}
			}
		
		} else {
			
			String msg = "Error: Cannot retrieve double orders, server not configured!";
			
			Log.w("AppManager", msg);
			
			if(!isAutomated){
				
				showDialogMessage(msg);
			}
		}

	}

    /**
     * Needs a driver number. A locally saved birth date that falls today, once moved to the
     * current year, shows the greeting right away. In every other case, including a saved date
     * that is not today, the server is asked; a SUCCESS reply with a yyyy-MM-dd date shows the
     * greeting if it is today and saves flag 0, otherwise it saves flag 1.
     */
    public static void checkForBirthday() {
        if (getCabData() == null || !AppUtils.isNotEmptyAndNull(getCabData().getDriverNumber()))
            return; // no driver number, user may not be authenticated so let's skip this step

        boolean foundLocally = false; // found date of birth from local data
        boolean isTodayUserBirthday = false;
        Date dob = getBirthdayLocally(getCabData().getDriverNumber());
        if (dob != null) {
            Calendar cal = Calendar.getInstance();
            int thisYear = cal.get(Calendar.YEAR);
            cal.setTime(dob);
            cal.set(Calendar.YEAR, thisYear);
            isTodayUserBirthday = DateUtils.isToday(cal.getTimeInMillis());
            foundLocally = true;
        }

        if (foundLocally && isTodayUserBirthday) { // user's birthday, celebrate with driver
            showBirthdayMessage();
        } else if (dob == null || (dob != null && !isTodayUserBirthday)) {
            // didn't find locally or it's not user's birthday let's check with server to be sure
            if(primaryURL != null) {
                String url = primaryURL;
                if (!url.endsWith("/"))
                    url = url + "/";
                url = url + "mdt/svc/driver/birthday/check";
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        Log.d("AppManager", "birthday check service response: " + response.toString());
                        try {
                            StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                            if (result != null) {
                                if ("SUCCESS".equalsIgnoreCase(result.getStatusCode())) {
                                    String dob = result.getMessage();
                                    if (AppUtils.isNotEmptyAndNull(dob)) {
                                        try {
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                            Date dobDate = formatter.parse(dob);
                                            boolean isTodayUserBirthday = false;
                                            Calendar cal = Calendar.getInstance();
                                            int thisYear = cal.get(Calendar.YEAR);
                                            cal.setTime(dobDate);
                                            cal.set(Calendar.YEAR, thisYear);
                                            isTodayUserBirthday = DateUtils.isToday(cal.getTimeInMillis());
                                            if (isTodayUserBirthday) { // user's birthday, celebrate with driver
                                                AppManager.showBirthdayMessage();
                                                AppManager.saveBirthdayInfoLocally(AppManager.getCabData().getDriverNumber(),
                                                        0, dobDate.getTime());
                                            } else { // not driver's birthday, but at least save the day for future reference
                                                AppManager.saveBirthdayInfoLocally(AppManager.getCabData().getDriverNumber(),
                                                        1, dobDate.getTime());
                                            }
                                        } catch (Exception ex) {
                                            // ignore, we will check again next time to see if it's driver's birthday
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("AppManager", "error occurred while tyring to parse response for retrieving double orders, error message '"
                                    + ex.getMessage() + "'", ex);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        if (error != null) {
                            if (error.networkResponse != null) {
                                // 204 (no content) is not reported
                                if (error.networkResponse.statusCode != 204) {
                                    Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, error code '"
                                            + error.networkResponse.statusCode + "', message '" + error.getMessage() + "'");
                                }
                            } else {
                                Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, error code 'unknown'");
                            }
                        } else {
                            Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, unknown error");
                        }
                    }
                };

                try {
                    String driverNumber = getCabData().getDriverNumber().trim();
                    url = url + "?dn=" + driverNumber;

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                            null, listener, errorListener) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<>();
                            String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                            if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                                params.put("Content-Type", "application/json");
                                params.put("Authorization", authHeaderValue);
                            }
                            return params;
                        }

                        @Override
                        protected Response<JSONObject> parseNetworkResponse(
                                NetworkResponse response) {

                            if (response.statusCode == 204) {
                                return Response.error(new VolleyError(response));
                            }

                            return super.parseNetworkResponse(response);
                        }
                    };

                    sendRequest(request);
                } catch (Exception ex) {
                    Log.w("AppManager", "error occurred while trying to check if today is driver's birthday, error message '"
                            + ex.getMessage() + "'", ex);
                }
            }
        }
    }

    /**
     * Tells the server the greeting was shown. The reply is only logged.
     */
    public static void sendBirthdayMessageDelivered() {
        if (getCabData() == null || !AppUtils.isNotEmptyAndNull(getCabData().getDriverNumber()))
            return; // no driver number, user may not be authenticated so let's skip this step

        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/driver/birthday/delivered";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "birthday delivered service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            // 204 (no content) is not reported
                            if (error.networkResponse.statusCode != 204) {
                                Log.w("AppManager", "Error: Failed to save driver's birthday delivery status, error code '"
                                        + error.networkResponse.statusCode + "', message '" + error.getMessage() + "'");
                            }
                        } else {
                            Log.w("AppManager", "Error: Failed to save birthday delivery status, error code 'unknown'");
                        }
                    } else {
                        Log.w("AppManager", "Error: Failed to save birthday delivery status, unknown error");
                    }
                }
            };

            try {
                String driverNumber = getCabData().getDriverNumber().trim();
                url = url + "?dn=" + driverNumber;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                        null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {

                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        }

                        return super.parseNetworkResponse(response);
                    }
                };

                sendRequest(request);
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to save driver's birthday delivery status, error message '"
                        + ex.getMessage() + "'", ex);
            }
        }
    }

    public static void showBirthdayMessage() {
        if(UIManager.getInstance() != null)
            UIManager.getInstance().showBirthdayMessage();
    }

    /**
     * Sends the driver's yes or no COVID answer with the cab number. Replies and failures are only
     * logged.
     */
    public static void sendCovidResponseToServer(boolean answeredYes) {
        if(getCabData() == null || getCabData().getCabNumber() == null || "".equals(getCabData().getCabNumber().trim()))
            return; // no need to send this if user is not authenticated

        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/covid/response";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("AppManager", "COVID-19 service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: COVID-19 service returned error, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: COVID-19 service returned error, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: COVID-19 service returned error, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cn=" + cabNumber + "&ans=" + answeredYes;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {

                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        }

                        return super.parseNetworkResponse(response);
                    }
                };

                sendRequest(request);
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while sending COVID-19 response to server, error message '"
                        + ex.getMessage() + "'", ex);
            }
        } else {
            Log.w("AppManager", "Error: Cannot send COVID-19 response, server not configured!");
        }
    }

    /**
     * Uses the orders OrdersMonitorService has stored (queried with 30) and shows them. When none
     * are stored, it fetches them from the server in non-automated mode and returns null.
     */
    public static List<DoubleOrderDetailBean> findDoubleOrders() {
        List<DoubleOrderDetailBean> doubleOrders = OrdersMonitorService.findOrders(30);
        if(doubleOrders == null) {
            retrieveDoubleOrdersList(false);
        } else {
            if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                UIManager.getInstance().showDoubleOrdersScreen(doubleOrders);
            } else {
                Log.w("AppManager", "failed to show double orders, either UIManager or Activity is null");
            }
        }
        return doubleOrders;
    }

    /**
     * Asks the server to call the customer; fleets 1 and 17 also send the division. Replies are
     * shown in a dialog: success with a default text when the message is empty, failure with
     * "ERROR: " added unless the text already starts with "error".
     */
    public static synchronized void sendCallCustomerRequest() {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/call/customer";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "call customer service response: " + response.toString());
                    StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                    String msg = result.getMessage();
                    if (result.getStatusCode().equalsIgnoreCase("SUCCESS")) {
                        if (AppUtils.isEmptyOrNull(msg))
                            msg = "Request has been sent to call customer to notify that you are on-site";
                        showDialogMessage(msg);
                    } else {
                        if (AppUtils.isEmptyOrNull(msg))
                            msg = "ERROR: Unknown error, please contact dispatch!";
                        else if (!msg.trim().toLowerCase().startsWith("error"))
                            msg = "ERROR: " + msg.trim();
                        showDialogMessage(msg);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to send request to call customer, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to send request to call customer, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to send request to call customer, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                    showDialogMessage(errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cn=" + cabNumber + "&fleetId=" + getCabData().getFleetId();

                if (isAmericanTaxiOrBlue() && AppUtils.isNotEmptyAndNull(getCabData().getDivisionId())) {
                    url += "&divisionId=" + getCabData().getDivisionId();
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {

                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        }

                        return super.parseNetworkResponse(response);
                    }
                };

                sendRequest(request);

                showProgressDialog();
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to send request to call customer, error message '"
                        + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to send request to call customer!");
            }
        } else {
            showDialogMessage("Error: Cannot send request to call customer, server not configured!");
        }

    }

    /**
     * True when the stored orders queried with 60 are non-empty. No server call is made.
     */
    public static boolean hasDoubleOrders() {
        List<DoubleOrderDetailBean> doubleOrders = OrdersMonitorService.findOrders(60);
        return (doubleOrders != null && doubleOrders.size() > 0);
    }

    /**
     * Puts an assigned order back out. The outcome, success or the server's error message, is
     * shown in a dialog.
     */
    public static synchronized void redispatchAssignedRide(String orderId) {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/orders/redispatch";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "redispatch assigned order service response: " + response.toString());
                    StatusUpdateResult result = gson.fromJson(response.toString(), StatusUpdateResult.class);
                    if ("SUCCESS".equalsIgnoreCase(result.getStatus())) {
                        showDialogMessage("Order has been put out successfully!");
                    } else {
                        showDialogMessage("ERROR: " + result.getMessage());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to put out assigned order, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to put out assigned order, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to put out assigned order, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                    showDialogMessage(errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cabNumber=" + cabNumber + "&oid=" + orderId;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {

                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        }

                        return super.parseNetworkResponse(response);
                    }
                };

                sendRequest(request);

                showProgressDialog();
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to redispatch assigned order id '"
                        + orderId + "', error message '" + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to put out assigned order!");
            }
        } else {
            showDialogMessage("Error: Cannot put out assigned order, server not configured!");
        }
    }

    /**
     * Posts a JSON body with the cab number and the message to the backseat service. Gson builds
     * the body when Volley asks for it, and replies are only logged.
     */
    public static void sendToBSMPush(String message) {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/bsm/send";
            final String _url = url;
            final SendToBSMRequest bsmRequest = new SendToBSMRequest(getCabData().getCabNumber(), message);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("AppManager", "redispatch assigned order service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to put out assigned order, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to put out assigned order, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to put out assigned order, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                }
            };

            try {
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {

                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        }

                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    public byte[] getBody() {
                        String json = gson.toJson(bsmRequest);
                        Log.d("AppManager", "sendToBackSeat() - url '" + _url + "',  request body: " + json);
                        return json.getBytes();
                    }
                };

                sendRequest(request);
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to send message '" + message +
                        "' to BSM, error message '" + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to put out assigned order!");
            }
        }
    }

    /**
     * Every Volley call goes through here. The timeout is 5 seconds with one retry and a backoff
     * multiplier of 1.0. Any pending request for the same URL is cancelled first, so of identical
     * pending requests only the newest gets a reply.
     */
    private static void sendRequest(Request request) {
        initRequestQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, // 5 seconds
                1,
                1.0f));

        try {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> pending) {
                    return pending.getUrl().equals(request.getUrl());
                }
            });
        } catch (Exception ex) { /* ignore */}

        mRequestQueue.add(request);
    }

    /**
     * Creates a new cancelable, indeterminate "please wait" dialog on the UI thread and keeps it
     * in progressDialog. Nothing is shown without an activity.
     */
    private static void showProgressDialog() {
        if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
            // prepare progress dialog
            final Activity activity = UIManager.getInstance().getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.please_wait));
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Only dismisses a dialog that is still showing, and does so on the UI thread, so calls made
     * with no dialog showing do nothing.
     */
    private static void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing() && UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null)
            UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
    }

    /**
     * Lazily builds a queue with no cache and a HurlStack-based network, then starts it.
     */
    private static void initRequestQueue() {
        if (mRequestQueue == null) {
            // no disk based cache, don't store response from server
            Cache cache = new NoCache();

            Network network = new BasicNetwork(new HurlStack());

            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
        }
    }

    /**
     * Shows a non-cancelable dialog with a single OK button on the UI thread. It needs a UIManager
     * instance and shows nothing without an activity.
     */
    private static void showDialogMessage(final String msg) {
        final Activity activity = UIManager.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false);

                    AlertDialog d = dlg.create();
                    d.setOnShowListener(new GenericOnShowListener(true, false, false));
                    d.show();

                }
            });
        }
    }

    /**
     * Blocking request for the latest app version number, with cab, division and fleet added when
     * known. A body of " 57 " gives 57. A non-2xx code, an I/O failure or a non-numeric reply
     * gives -1.
     */
    public static int getVersion() {
        int version = -1;
        String strUrl = primaryURL + "/servlet/OnlineOrderServices?command=appVersion&app=mdt";
        
        CabData cabData = getCabData();
        if (cabData != null) {
        	if (cabData.getCabNumber() != null && !"".equals(cabData.getCabNumber().trim())) {
        		strUrl += "&cabNumber=" + getCabData().getCabNumber();
        	}
        	
        	if (cabData.getDivisionId() != null && !"".equals(cabData.getDivisionId().trim())) {
        		strUrl += "&divId=" + getCabData().getDivisionId();
    		}
        	
        	if (cabData.getFleetId() != null && !"".equals(cabData.getFleetId().trim())) {
        		strUrl += "&fleetId=" + getCabData().getFleetId();
        	}        		
        }
        
        String response = "";
        try {
            URL myUrl = new URL(strUrl);
            URLConnection urlCon = myUrl.openConnection();
            HttpURLConnection httpCon = (HttpURLConnection)urlCon;
            
            int rc = httpCon.getResponseCode();
            if (rc >= 200 && rc < 300) {            	
	            InputStreamReader in = new InputStreamReader(httpCon.getInputStream());
	            BufferedReader reader = new BufferedReader(in);
	            
	            String line;
	            while ((line = reader.readLine()) != null) {
	                response += line;
	            }
	            reader.close();
	            httpCon.disconnect();
	            response = response.trim();
	            version = Integer.parseInt(response);
            } 
            else {
            	Log.w("AppManager", "failed to get version, http response code is: " + rc);
            	httpCon.disconnect();
            }
        } 
        catch(IOException | NumberFormatException e) {
            Log.w("AppManager", "failed to get version", e);
        }
        
        return version;
    }

    /**
     * Blocking request that returns the trimmed ratings text. Text starting with ERROR gives null,
     * while a non-2xx code or an I/O failure gives an empty string.
     */
    public static String getDriverRatings(String driverNumber) {
        String strUrl = primaryURL + "/servlet/CabInfo?command=getDriverRatings&driverNumber=" + driverNumber;

        String response = "";
        try {
            URL myUrl = new URL(strUrl);
            URLConnection urlCon = myUrl.openConnection();
            HttpURLConnection httpCon = (HttpURLConnection) urlCon;

            int rc = httpCon.getResponseCode();
            if (rc >= 200 && rc < 300) {
                InputStreamReader in = new InputStreamReader(httpCon.getInputStream());
                BufferedReader reader = new BufferedReader(in);

                String line;
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                reader.close();
                httpCon.disconnect();
                response = response.trim();
                if (response.startsWith("ERROR")) {
                    Log.w("AppManager", "Error while getting driver ratings, server response: " + response);
                    response = null;
                }
            }
            else {
                Log.w("AppManager", "failed to get driver ratings, http response code is: " + rc);
                httpCon.disconnect();
            }
        }
        catch (IOException e) {
            Log.w("AppManager", "failed to get driver ratings", e);
        }

        return response;
    }

    // asks the login quiz status page whether the driver is cleared; on a network error
    // the result falls back to whether the internet is connected
    public static boolean validateDriverStatus(String driverNo){
        // Division-1 cabs use the north page path. The reply must split into exactly two parts on
        // "<br>", with the second part being name=value; "x<br>clear=true" gives true, and any
        // other shape gives false.
        String addr;
        String quizClear = "false";
        if(isNorthCab())
            addr = driversURL + "/driversnorth/jsp/getLoginQuizStatus.jsp?dn="+driverNo+"&cn="+getCabData().getCabNumber();
        else
        addr = driversURL + "/drivers/jsp/getLoginQuizStatus.jsp?dn="+driverNo+"&cn="+getCabData().getCabNumber();
        HttpURLConnection conn;
        boolean result = false;
         try{
            URL url = new URL(addr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            InputStream is = conn.getInputStream();//stream to read the contents of the page in
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line = "", resp = "";
            String str[];
        
            while((line = br.readLine()) != null)
                   {
                resp += line;
            
            }
            
            str = resp.split("<br>");
            
            if(str.length == 2 && str[1].split("=").length > 1) quizClear = str[1].split("=")[1];
            
            conn.disconnect();
            result = "true".equals(quizClear);     
         }
         catch(IOException e){
             result = AppUtils.isInternetConnected();
         }
         
        return result;
    }

    /**
     * Takes the first $ amount in the estimated rate, up to the next space; "Est: $23.40 - $30"
     * gives 23.4. No estimate, no $, or text that does not parse gives 0.
     */
    private static Double getRate() {
        Double dRate = 0.0;
        try {
            String rate = getEstimatedRate();
            if(rate != null && rate.contains("$")) {
                rate = rate.substring(rate.indexOf("$"));
                String val = rate.split(" ")[0];
                if(val != null) {
                    String val1 = val.replace("$", "");
                    dRate = Double.parseDouble(val1);
                }
            }
        } catch(Exception e) { }

        return dRate;
    }

    /**
     * Same rule applied to the given text; "FARE $9 total" gives 9.0.
     */
    public static Double getRate(String rate) {
        Double dRate = 0.0;
        try
        {
            if(rate != null && rate.contains("$")) {
                String val = rate.substring(rate.indexOf("$")).split(" ")[0];
                if(val != null) {
                    String val1 = val.replace("$", "");
                    dRate = Double.parseDouble(val1);
                }
            }
        } catch(Exception e) { }

        return dRate;
    }

    public static long getCurrentOffsetTime() {
        return System.currentTimeMillis() - timeOffset;
    }

    /**
     * Collects driver, cab, customer and pickup and drop-off texts, then runs the display switch
     * for the given status. Afterwards backSeat becomes (status + 1) mod 3, so status 2 gives 0.
     */
    public static void startTaxiMeter(int status) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Driver", driverName);
        map.put("Cab", getCabData().getCabNumber());
        map.put("Customer", cusName);

        map.put("PickupStreet", orderStreet);
        map.put("PickupTown", orderTown);
        map.put("DropOff", destTown);

        startTaxiMeter(map, status);
        backSeat = ++status % 3;
    }

    /**
     * Uses the stored backSeat as the status and then advances it through 0, 1 and 2.
     */
    public static void startTaxiMeter(HashMap<String, String> map) {
        int status = backSeat;
        startTaxiMeter(map, status);
        backSeat = ++backSeat % 3;
    }

    /**
     * Status 1 runs DisplaySwitch.exe with /extend and then waits two seconds. Any other status
     * uses /clone with no wait.
     */
    private static void startTaxiMeter(HashMap<String, String> map, int status) {
        String command = "C:\\Windows\\System32\\DisplaySwitch.exe";
        if(status == 1) {
            command += " /extend";
        }
        else {
            command += " /clone";
        }

        executeCommand(command);
        if(status == 1) {
            try { Thread.sleep(2000);} catch(Exception ex) { }
        }
    }

    /**
     * Starts the command as a separate process, with the security manager cleared for the call and
     * restored afterwards. Failures only print the stack trace.
     */
    public static void executeCommand(String command) {
        try {
            SecurityManager sm = System.getSecurityManager();
            System.setSecurityManager(null);
            Process pid = Runtime.getRuntime().exec(command);
            Log.d("AppManager", "executing process: " + pid);
            System.setSecurityManager(sm);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getConfNumber() {
        return confNumber;
    }

    /**
     * True when the cab has a non-blank backseat id or backseat push support.
     */
    public static boolean hasBackseatMonitor() {
        return (cabData != null && cabData.getBackSeat() != null && !"".equals(cabData.getBackSeat().trim())) || cabData.hasBsmPush();
    }

    public static boolean isBackseatRestrictionEnabled() {
        return bsmRestrictionEnabled;
    }

    public static void setBackseatRestrictionEnabled(boolean enabled) {
        bsmRestrictionEnabled = enabled;
    }

    public static boolean isBackseatMonitorConnected() {
        return bsmConnected;
    }

    /**
     * A connected report clears any pending warning and records the connection time. "BNC2 true"
     * is only sent to the server on a change from disconnected to connected.
     */
    public static void setBackseatMonitorConnected(boolean connected) {
        if(connected){
            bsmWarningMessageTime = -1;
            lastBSMConnectedTime = System.currentTimeMillis();

            if(!bsmConnected){
                MsgManager.sendMessage("BNC2 true", true);
            }
        }

        bsmConnected = connected;
    }

    public static void setBSMWarningMessageTime(long bsmWarningMessageTime) {
        AppManager.bsmWarningMessageTime = bsmWarningMessageTime;
    }

    public static long getBSMWarningMessageTime(){
        return bsmWarningMessageTime;
    }

    /**
     * True only when backseat restriction is on, the fleet is 1 or 17 and a status message has
     * been sent, and the cab is not ten-six. It also needs either no order or a pending warning,
     * and more than 5 minutes (300,000 ms) since the warning; with no warning (-1), the time test
     * always passes.
     */
    public static  boolean should106DueToBSM(){
        boolean should106 = false;
        if(isBackseatRestrictionEnabled() && isAmericanTaxiOrBlue() && bsmStatusMessageSent){
            if((!AppManager.getStatusData().cabHasOrderOrMatched() ||
                AppManager.getBSMWarningMessageTime() != -1) &&
                !AppManager.getStatusData().isCabTenSix() &&
                System.currentTimeMillis() > AppManager.getBSMWarningMessageTime() + 300000){
                should106 = true;
            }
        }

        return should106;
    }

    public static long getLastBSMConnectedTime(){
        return lastBSMConnectedTime;
    }

    public static void setLastBSMConnectedTime(long lastBSMConnectedTime) {
        AppManager.lastBSMConnectedTime = lastBSMConnectedTime;
    }

    public static boolean getBSMStatusMessageSent(){
        return bsmStatusMessageSent;
    }

    public static void setBSMStatusMessageSent(boolean isSent){
        bsmStatusMessageSent = isSent;
    }

    public static boolean getRateDeliveredToBSM(){
        return rateDeliveredToBSM;
    }

    public static void setRateDeliveredToBSM(boolean delivered){
        rateDeliveredToBSM = delivered;
    }

    /**
     * Restricted when the cab has a backseat monitor, restriction is on and the monitor is not
     * connected.
     */
    public static boolean shouldRestrictDueToBSM(){
        boolean restricted = false;
        if(hasBackseatMonitor() && isBackseatRestrictionEnabled() && !bsmConnected) {
            restricted = true;
        }
        return restricted;
    }

    /**
     * Compares the trimmed ids, ignoring case. Returns false when either id is missing, or when
     * the given one is blank.
     */
    public static boolean isValidFleet(String fleetId) {

        boolean isFleet = false;
        if (fleetId != null && !"".equals(fleetId.trim()) && getCabData() != null
        		&& getCabData().getFleetId() != null) {
            isFleet = fleetId.trim().equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanTaxi() {

        boolean isFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isFleet = "1".equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanBlue() {

        boolean isFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isFleet = "17".equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanTaxiOrBlue() {

        boolean isValidFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isValidFleet = ("1".equalsIgnoreCase(getCabData().getFleetId().trim()) ||
                    "17".equalsIgnoreCase(getCabData().getFleetId().trim()));
        }

        return isValidFleet;

    }

    public static boolean isAugusta() {

        return (getCabData() != null && getCabData().getFleetId() != null && "3".equalsIgnoreCase(getCabData().getFleetId().trim()));

    }

    public static boolean isSavannah() {

        return (getCabData() != null && getCabData().getFleetId() != null && "24".equalsIgnoreCase(getCabData().getFleetId().trim()));

    }

    /**
     * Division 2 counts as south and division 1 as north, compared after trimming.
     */
    public static boolean isSouthCab() {
    	return (getCabData() != null && getCabData().getDivisionId() != null && "2".equals(getCabData().getDivisionId().trim()));
    }

    public static boolean isNorthCab() {
    	return (getCabData() != null && getCabData().getDivisionId() != null && "1".equals(getCabData().getDivisionId().trim()));    
    }

    public static boolean isSchoolSpecial() {
        return (getCabData() != null && getCabData().isSchoolSpecial());
    }

    public static int getMinsToIdleForAssignRides() {
        return getCabData() != null ? getCabData().getMinsToIdleForAssignRides() : 0;
    }

    public static int getMinsToPickupForAssignRides() {
        return getCabData() != null ? getCabData().getMinsToPickupForAssignRides() : 0;
    }

    public static boolean shouldDisplayNameOnTopLight() {
        OrderBean orderBean = AppManager.orderBean;

        return orderBean != null && orderBean.shouldDisplayNameOnTopLight();
    }

    /**
     * Out-of-zone broadcasts are allowed when there is no cab data.
     */
    public static boolean allowOutOfZoneBroadcasts() {
        return getCabData() == null || getCabData().isAllowOutOfZoneBroadcasts();
    }

    /**
     * Resets swipeData, then fills it from the card response with money values formatted as
     * currency. A null response leaves the old data in place.
     */
    public static void fillSwipeData(CreditCardResponse response) {
        if (response != null) {
            //fill in swipe information
            swipeData.reset();
            swipeData.setApprovalCode(response.getApprovalCode());
            swipeData.setFare(AppUtils.formatNumberToCurrency(response.getFare()));
            swipeData.setTip(AppUtils.formatNumberToCurrency(response.getTip()));
            swipeData.setDiscount(AppUtils.formatNumberToCurrency(response.getDiscount()));
            swipeData.setTax(AppUtils.formatNumberToCurrency(response.getTax()));
            swipeData.setFirstFour(response.getFirstFour());
            swipeData.setLastFour(response.getLastFour());
            swipeData.setSubTotal(AppUtils.formatNumberToCurrency(response.calculateSubTotal()));
            swipeData.setTotal(AppUtils.formatNumberToCurrency(response.calculateTotal()));
        }
    }

    /**
     * Unknown or missing fleet ids give the default "Taxi Company"; fleets 1 and 17 share one
     * name.
     */
    public static String getFleetName() {
        String fleetName = "Taxi Company";

        CabData cabData = AppManager.cabData;
        if (cabData != null && cabData.getFleetId() != null) {
            switch (cabData.getFleetId()) {
                case "1":
                case "17":
                    fleetName = "FleetAlpha";
                    break;
                case "27":
                    fleetName = "FleetBravo";
                    break;
                case "28":
                    fleetName = "FleetEcho";
                    break;
                case "22":
                    fleetName = "FleetCharlie";
                    break;
                case "26":
                    fleetName = "FleetDelta";
                    break;
            }
        }

        return fleetName;
    }

    /**
     * The zone-in-to-bid message is only spoken for north cabs that are ten-six and outside the
     * allowed bid time.
     */
    public static boolean shouldSpeakZoneInToBidMessage() {
        boolean shouldSpeak = false;
        if (isNorthCab() && statusData.isCabTenSix() && !getCabData().isBidWithinAllowedTime()) {
            shouldSpeak = true;
        }

        return shouldSpeak;
    }

    public static boolean isTestCab() {
        return getCabData() != null && getCabData().isTestCab();
    }

    /**
     * Builds a multi-line summary of pickup (only when street1 is set), airline and flight,
     * destination, due time, passengers, customer name and order number. North cabs get only place
     * and town for pickup and drop-off, and no customer name. One passenger gives "1 passenger"
     * and two give "2 passengers".
     */
    public static String getOrderDetailsToSpeak(OrderBean oBean) {
        StringBuilder sb = new StringBuilder();

        if (oBean != null) {
            String lineSeparator = System.getProperty("line.separator");
            if (AppUtils.isNotEmptyAndNull(oBean.getPickupStreet1())) {
                sb.append("Pickup: ");
                if (AppUtils.isNotEmptyAndNull(oBean.getPickupPlaceName())) {
                    sb.append(oBean.getPickupPlaceName().trim());
                    sb.append(", ");
                }
                if (isNorthCab()) { //skip pickup address for north cabs
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupCity())) {
                        sb.append(oBean.getPickupCity().trim());
                    }
                }
                else { // South Cab and default
                    sb.append(oBean.getPickupStreet1().trim());
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupStreet2())) {
                        sb.append(", ");
                        sb.append(oBean.getPickupStreet2().trim());
                    }
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupCity())) {
                        sb.append(", ");
                        sb.append(oBean.getPickupCity().trim());
                    }
                }
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getAirline()) && AppUtils.isNotEmptyAndNull(oBean.getFlightNumber())) {
                sb.append("Airline: ");
                sb.append(oBean.getAirline().trim());
                sb.append(" Flight#: ");
                sb.append(oBean.getFlightNumber().trim());
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet1()) || AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                sb.append("Destination: ");
                if (AppUtils.isNotEmptyAndNull(oBean.getDropOffPlaceName())) {
                    sb.append(oBean.getDropOffPlaceName().trim());
                    sb.append(", ");
                }

                if (isNorthCab()) { //skip drop-off street1/2 for north cabs
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                        sb.append(oBean.getDropOffCity().trim());
                    }
                }
                else { // South cab and default
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet1())) {
                        sb.append(oBean.getDropOffStreet1().trim());
                        if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet2())) {
                            sb.append(", ");
                            sb.append(oBean.getDropOffStreet2().trim());
                        }
                        sb.append(" ");
                    }
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                        sb.append(", ");
                        sb.append(oBean.getDropOffCity().trim());
                    }
                }
                sb.append(lineSeparator);
            }
            if (oBean.getPickupTime() > 0) {
                sb.append("Due: ");
                sb.append(AppUtils.format(oBean.getPickupTime(), "MMM dd hh:mma"));
                sb.append(lineSeparator);
            }
            if (oBean.getNumPassengers() > 0) {
                sb.append(oBean.getNumPassengers());
                if (oBean.getNumPassengers() == 1) {
                    sb.append(" passenger");
                }
                else {
                    sb.append(" passengers");
                }
                sb.append(lineSeparator);
            }
            // The line break after the customer section is added even when the name is empty.
            if (!isNorthCab()) { // for North Cab do not print customer name
                if (AppUtils.isNotEmptyAndNull(oBean.getCustomerName())) {
                    sb.append("Customer Name: ");
                    sb.append(oBean.getCustomerName().trim());
                }
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getConfNumber())) {
                sb.append("Order #: ");
                sb.append(oBean.getConfNumber());
            }
        }

        return sb.toString();
    }

    public static void requestNearbyZones(boolean silent) {
        requestNearbyZones(null, null, silent);
    }    

    /**
     * With no coordinates given, the provider's current position is URL-encoded and used. The
     * request is only sent when both values are non-empty. A list reply loads the zone query data,
     * and a 404 shows "No nearby zones found!". Silent requests show no progress dialog.
     */
    public static void requestNearbyZones(final String pos_lat, final String pos_lon, final boolean silentRequest) {
        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "nearby zones list response: " + result.toString());
                List<ZoneQueryDataBean> zBeans = gson.fromJson(result.toString(),
                        new TypeToken<List<ZoneQueryDataBean>>() {
                        }.getType());
                if (zBeans != null && !zBeans.isEmpty() && UIManager.getInstance() != null) {
                    UIManager.getInstance().loadZoneQueryData(zBeans);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No nearby zones found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find nearby zones, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("No nearby zones found!");
                        } else {
                            errMsg.append("Failed to find nearby zones, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find nearby zones, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find nearby zones, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            String lon = pos_lon;
            String lat = pos_lat;
            if (AppUtils.isEmptyOrNull(lat) || AppUtils.isEmptyOrNull(lon)) {
                lat = URLEncoder.encode(posProvider.getPositionData().getLatitude(), "UTF-8");
                lon = URLEncoder.encode(posProvider.getPositionData().getLongitude(), "UTF-8");
            }
            if (AppUtils.isNotEmptyAndNull(lat) && AppUtils.isNotEmptyAndNull(lon)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/zones/nearby?cn=");
                serviceURL.append(URLEncoder.encode(cabData.getCabNumber(), "UTF-8"));
                serviceURL.append("&lat=");
                serviceURL.append(lat);
                serviceURL.append("&lng=");
                serviceURL.append(lon);
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to find nearby zones, error message '" +
                    e.getMessage() + "'", e);
        }
    }

    /**
     * Requires a division id. Posts to the return group zones path with that id, always shows
     * progress, and shows a non-empty list of returned zones.
     */
    public static void loadReturnGroupZones() {
        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                dismissProgressDialog();
                Log.d("AppManager", "return group zones list response: " + result.toString());
                List<ZoneInfoDataBean> zBeans = gson.fromJson(result.toString(),
                        new TypeToken<List<ZoneInfoDataBean>>() {
                        }.getType());
                if (zBeans != null && !zBeans.isEmpty() && UIManager.getInstance() != null) {
                    UIManager.getInstance().showReturnGroupZones(zBeans);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No zones found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find zones, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("No zones found!");
                        } else {
                            errMsg.append("Failed to find zones, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find zones, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find zones, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            if (getCabData() != null && AppUtils.isNotEmptyAndNull(getCabData().getDivisionId())) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("/zones/return/group/div/");
                serviceURL.append(getCabData().getDivisionId());
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                showProgressDialog();
            }
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to find nearby zones, error message '" +
                    e.getMessage() + "'", e);
        }
    }

    public static void retrieveDriverMessagesList() {
        retrieveDriverMessagesList(false);
    }

    /**
     * Pulls driver messages for the cab's fleet and division without a progress dialog. force
     * skips the six-hour freshness check.
     */
    public static void retrieveDriverMessagesList(boolean force) {
        if (getCabData() != null) {
            pullDriverMessages(cabData.getFleetId(), cabData.getDivisionId(), true, force);
        }
    }

    /**
     * Expired unless the saved timestamp is within the last 6 hours (21,600,000 ms). A missing key
     * (-1), or a missing context that throws inside the try, counts as expired.
     */
    public static boolean isDriverMessageListExpired() {
        boolean expired = true;

        try {
            SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
            //check if messages timestamp is older than 6 hours
            long ts = settings.getLong("driver_msgs_timestamp", -1L);
            if (ts > System.currentTimeMillis() - (6L * 60L * 60L * 1000L)) {
                Log.w("AppManager", "messages were retrieved at '" + new Date(ts) + "', not expired yet!");
                expired = false;
            }
        } catch (Exception ex) {
            Log.e("pullDriverMessages", ex.getMessage());
        }

        return expired;
    }

    /**
     * Skips the request when it is not forced, the list is still fresh and the local store already
     * has messages. Otherwise a fleet id is needed. A non-empty reply is saved locally and the UI
     * reloads; the timestamp is only stored when saving does not return -1.
     */
    public static void pullDriverMessages(final String pFleetId, final String pDivisionId,
                                          final boolean silentRequest, final boolean force) {
        //check if it's time to retrieve messages again
        if (!force && !isDriverMessageListExpired()) {
            //check if local db value is set too
            List<String> messages = OrdersMonitorService.getDriverMessages();
            if (messages != null && !messages.isEmpty()) {
                //timestamp not expired and local db already has values, use that
                return;
            }
        }

        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "driver messages list response: " + result.toString());
                ArrayList<String> driverMsgs = gson.fromJson(result.toString(),
                        new TypeToken<List<String>>() {
                        }.getType());
                //save them to local db
                if (driverMsgs != null && !driverMsgs.isEmpty()) {
                    if (OrdersMonitorService.saveDriverMessages(driverMsgs) != -1L) {
                        //notify UI manager about update
                        UIManager.getInstance().reloadDriverMessages();
                        //save timestamp for driver messages
                        SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putLong("driver_msgs_timestamp", System.currentTimeMillis());
                        editor.commit();
                    }
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No Driver messages found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find Driver messages, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("Driver messages not found!");
                        } else {
                            errMsg.append("Failed to find Driver messages, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find Driver messages, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find Driver messages, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            StringBuilder errMsg = new StringBuilder();

            if (AppUtils.isEmptyOrNull(pFleetId)) {
                errMsg.append("Failed to find Driver messages, unknown error");
                Log.e("AppManager", errMsg.toString());
            }

            if (AppUtils.isNotEmptyAndNull(pFleetId)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/driver/messages?fleetId=");
                serviceURL.append(URLEncoder.encode(pFleetId, "UTF-8"));
                serviceURL.append("&divisionId=");
                serviceURL.append(URLEncoder.encode(pDivisionId, "UTF-8"));
                sendRequest(new JsonArrayRequest(Request.Method.GET,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e1) {
            Log.w("AppManager", "error occurred while trying to pull driver messages, error message '" +
                    e1.getMessage() + "'", e1);
        }
    }

    public static void retrieveDriverLastSixHoursOrders() {
        if (getCabData() != null) {
            retrieveDriverLastSixHoursOrders(getCabData().getCabNumber(), true);
        }
    }

    /**
     * Reuses orders fetched in the last 90 seconds and shows them at once. Otherwise requests the
     * cab's payment orders; a non-empty reply replaces driverOrders, clears the selected order,
     * shows the popup and records the time. The popup call casts context to an Activity.
     */
    public static void retrieveDriverLastSixHoursOrders(final String pCabNumber, final boolean silentRequest) {
        //check if has any saved driver orders locally that are less than 90 seconds old
        try {
            SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
            //check if timestamp is older than 90 seconds
            long ts = settings.getLong("driver_orders_timestamp", -1L);
            if (ts > System.currentTimeMillis() - (90L * 1000L)) {
                if (driverOrders != null && driverOrders.size() != 0) {
                    Log.w("AppManager", "Driver orders were retrieved at '" + new Date(ts) + "', won't send request again");
                    setDriverOrderBean(null);
                    UIManager.getInstance((Activity) context).showOrderListPopupWindow(driverOrders, context);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e("retrieveDriverOrders", ex.getMessage());
        }

        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "driver orders list response: " + result.toString());
                driverOrders = gson.fromJson(result.toString(),
                        new TypeToken<List<DriverOrderBean>>() {
                        }.getType());

                if (driverOrders != null && driverOrders.size() != 0) {
                    setDriverOrderBean(null);
                    UIManager.getInstance((Activity) context).showOrderListPopupWindow(driverOrders, context);
                    //save timestamp for driver orders
                    SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
                    Editor editor = settings.edit();
                    editor.putLong("driver_orders_timestamp", System.currentTimeMillis());
                    editor.commit();
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No Driver orders found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find Driver orders, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("Driver orders not found!");
                        } else {
                            errMsg.append("Failed to find Driver orders, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find Driver orders, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find Driver orders, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            StringBuilder errMsg = new StringBuilder();

            if (AppUtils.isEmptyOrNull(pCabNumber)) {
                errMsg.append("Failed to find Driver orders, unknown error");
                Log.e("AppManager", errMsg.toString());
            }

            if (AppUtils.isNotEmptyAndNull(pCabNumber)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/orders/payment?cabNumber=");
                serviceURL.append(URLEncoder.encode(pCabNumber, "UTF-8"));
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e1) {
            Log.w("AppManager", "error occurred while trying to pull driver orders, error message '" +
                    e1.getMessage() + "'", e1);
        }

    }

    public static void retrieveCreditCardPaymentList() {
        retrieveCreditCardPaymentList(false);
    }

    /**
     * Fetches this week's card transactions, and on a 204 retries once with week=last before
     * reporting that there are none. A second 204 shows "No credit card transactions found!".
     * Needs a cab number and a configured server.
     */
    public static void retrieveCreditCardPaymentList(final boolean lastWeek) {
        if (getCabData() == null || getCabData().getCabNumber() == null ||
                "".equals(getCabData().getCabNumber().trim()))
            return;

        String requestPrimaryURL = primaryURL;
        if (requestPrimaryURL == null) {
            String errMsg = "Error: Cannot retrieve credit card transactions, server not configured!";
            Log.w("AppManager", errMsg);
            showDialogMessage(errMsg);
            return;
        }
        if (!requestPrimaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL + "mdt/svc/payment/list";
        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                dismissProgressDialog();
                Log.d("AppManager", "credit card transactions service response: " + response.toString());
                try {
                    List<PaymentBean> list = gson.fromJson(response.toString(),
                            new TypeToken<List<PaymentBean>>() {
                            }.getType());
                    if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                        UIManager.getInstance().showCreditCardTransactionsScreen(list);
                    }
                } catch (Exception e) {
                    Log.w("AppManager", "error occurred while tyring to parse response for retrieving credit card transactions, error message '" +
                            e.getMessage() + "'", e);
                    showDialogMessage("Error: Failed to retrieve credit card transactions!");
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            if (!lastWeek) {
                                retrieveCreditCardPaymentList(true);
                                Log.d("AppManager", "trying to get transactions for last week");
                                return;
                            } else {
                                errMsg.append("No credit card transactions found!");
                            }
                        } else {
                            errMsg.append("Error: Failed to retrieve credit card transactions, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Error: Failed to retrieve credit card transactions, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Error: Failed to retrieve credit card transaction, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
                showDialogMessage(errMsg.toString());
            }
        };
        try {
            String cabNum = getCabData().getCabNumber().trim();
            StringBuilder serviceURL = new StringBuilder();
            serviceURL.append(primaryURL);
            serviceURL.append("?cabNumber=");
            serviceURL.append(cabNum);
            if (lastWeek) {
                serviceURL.append("&week=last");
            }
            sendRequest(new JsonArrayRequest(Request.Method.POST,
                    serviceURL.toString(), null, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String authValue = AppUtils.getMDTAuthHeaderValue();
                    if (authValue != null && !"".equals(authValue.trim())) {
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", authValue);
                    }
                    return params;
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                    if (response.statusCode == 204) {
                        //hack to handle 204 no content response
                        return Response.error(new VolleyError(response));
                    }
                    return super.parseNetworkResponse(response);
                }
            });
            showProgressDialog();
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to retrieve credit card transactions, error message '" +
                    e.getMessage() + "'", e);
            showDialogMessage("Error: Failed to retrieve credit card transactions!");
        }
    }

    /**
     * True when the current driver number exactly matches an entry in the cab's list of drivers
     * with a payment device.
     */
    public static boolean hasPaymentDevice() {
        if (cabData.getDriversWithPaymentDevice() != null && !cabData.getDriversWithPaymentDevice().isEmpty()) {
            for (String driverId : cabData.getDriversWithPaymentDevice()) {
                if (driverId != null && driverId.equals(cabData.getDriverNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
