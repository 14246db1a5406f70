/*
 * Holds the shared constant values of the MDT app: fleet ids, order status codes, division and
 * channel values, preference and file names, Android request, notification and broadcast codes,
 * intent extra keys and two command strings. Most codes are strings, so they must be compared with
 * equals, not ==. Values are only unique within their own group: "18" is both ORDER_STATUS_NO_CAB
 * and CAB_TYPE_SBP, and 1 is both FILE_CHOOSER_RESULT_CODE and PERMISSIONS_GPS, so a value alone
 * does not tell which group it belongs to.
 */
package com.brilator.mdt;

/**
 * MDT constants.
 */
public interface Constants {
    public static final String APK_NAME = "mdt.apk";
    public static final String KEY = "YOUR_KEY_HERE";

    /**
     * Fleet ids are string codes and are listed out of numeric order; no two fleet constants share
     * a value, and numbers such as 10, 11, 19 to 21 and 25 have no constant.
     */
    public static final String FLEET_ID_AMERICAN_TAXI = "1";
    public static final String FLEET_ID_CENTRAL_COAST_CAB = "2";
    public static final String FLEET_ID_AUGUSTA_YELLOW_CAB = "3";
    public static final String FLEET_ID_HAPPY_TAXI = "4";
    public static final String FLEET_ID_GOLD_CAB = "5";
    public static final String FLEET_ID_GREEN_ENDEAVOR_CAB = "6";
    public static final String FLEET_ID_OTHER = "7";
    public static final String FLEET_ID_GREEN_TEAM = "8";
    public static final String FLEET_ID_HAPPY_TAXI_OC = "9";
    public static final String FLEET_ID_NIGHT_RIDES = "14";
    public static final String FLEET_ID_AMERICAN_BLUE = "17";
    public static final String FLEET_ID_APP_CAB = "18";
    public static final String FLEET_ID_ACE_CAB = "22";
    public static final String FLEET_ID_HAPPY_VALLEY_RIDE = "12";
    public static final String FLEET_ID_LEX_CAB = "16";
    public static final String FLEET_ID_TAXI_TAXI = "15";
    public static final String FLEET_ID_MO_TOWN = "23";
    public static final String FLEET_ID_SAVANNAH = "24";
    public static final String FLEET_ID_OHIO_VALLEY = "26";
    public static final String FLEET_ID_BLUE_VAN = "27";
    public static final String FLEET_ID_ROBINS_TAXI = "28";

    public static final String FLEET_ID_WILD_HORSE = "13";

    /**
     * Anchored at both ends, so the single group captures the whole text; it needs a comma or
     * period followed by " Bid " with a space on each side, so "Order 12, Bid now" matches while
     * "Order 12, Bid" at the end of the text does not.
     */
    public static final String REGEX_OPEN_ORDER = "^(.*[,\\.] Bid .*)$";
    public static final String UPDATE_AVAILABLE = "AVAILABLE";
    /**
     * Ends with a slash, so a file name such as APK_NAME can be appended directly.
     */
    public static final String UPDATE_URL = "http://mdt.dispatch.example:8080/android/";
    public static final String CARD_ONE_BIN = "1006";
    public static final String CAB_TYPE_SCHOOL = "8";
    public static final String CAB_TYPE_SBP = "18";
    public static final String RATIONAL_CODE_AT_DEFINED = "AT_DEFINED";
    /**
     * Order status codes are strings and are not numbered in workflow order; each status has its
     * own value.
     */
    public static final String ORDER_STATUS_OPEN = "1";
    public static final String ORDER_STATUS_NOLOAD = "3";
    public static final String ORDER_STATUS_ACCEPTED = "4";
    public static final String ORDER_STATUS_MATCHED = "5";
    public static final String ORDER_STATUS_COMPLETE = "2";
    public static final String ORDER_STATUS_CANCELLED = "10";
    public static final String ORDER_STATUS_DUP = "12";
    public static final String ORDER_STATUS_TEMP = "11";
    public static final String ORDER_STATUS_ONSITE = "13";
    public static final String ORDER_STATUS_LOADED = "14";
    public static final String ORDER_STATUS_UNCONFIRMED_NOLOAD = "15";
    public static final String ORDER_STATUS_NO_CAB = "18";
    public static final String ORDER_STATUS_AIRPORT_PRE_ORDER = "17";
    public static final String ORDER_STATUS_HOLD = "24";
    public static final String ORDER_STATUS_CUSTOMER_COMPLETED = "19";
    public static final String ORDER_STATUS_COMPLETED_BY_107_PROG = "20";
    public static final String ORDER_STATUS_NO_MATCH = "22";
    public static final String ORDER_STATUS_DOUBLE = "21";
    public static final String ORDER_STATUS_REDISPATCHED = "23";

    /**
     * Division ids are strings, compared as text like the other codes.
     */
    public static final String DIVISION_ID_NORTH = "1";
    public static final String DIVISION_ID_SOUTH = "2";
    public static final String DEFAULT_SOUTH_CHANNEL = "A";

    public static final String TOP_LIGHT_TYPE_COLOR = "COLOR";
    public static final String TOP_LIGHT_TYPE_RED = "RED";

    public static final String PREF_MDT_SETTINGS = "MDTSettings";
    public static final String FILE_BROADCASTS = "broadcasts.dat";
    /**
     * The standard Java system property key that holds the platform line separator.
     */
    public static final String PROP_LINE_SEPARATOR = "line.separator";

    /**
     * Request codes for activity results and permission requests; the four permission codes are 1
     * to 4 plus 5 for the full-screen intent, so each permission result can be told apart.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int PERMISSIONS_GPS = 1;
    public static final int PERMISSIONS_STORAGE_READ = 2;
    public static final int PERMISSIONS_STORAGE_WRITE = 3;
    public static final int PERMISSIONS_RECORD_AUDIO = 4;
    public static final int PERMISSIONS_FULL_SCREEN_INTENT = 5;
    /**
     * Each notification kind has its own id, so posting one replaces only an earlier notification
     * of the same kind.
     */
    public static final int NOTIFICATION_ID_MESSAGE_SERVICE = 1;
    public static final int NOTIFICATION_ID_METER_SERVICE = 2;
    public static final int NOTIFICATION_ID_ON_HOLD_ORDER = 3;
    public static final int NOTIFICATION_ID_RET_TO_AIRPORT = 4;
    public static final int NOTIFICATION_ID_WEB_PAGE_LINK = 5;
    /**
     * Channel ids start with the application package name and differ in their suffix.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.brilator.mdt";
    public static final String NOTIFICATION_CHANNEL_ID_ON_HOLD_ORDER = "com.brilator.mdt.on.hold.order";
    public static final String NOTIFICATION_CHANNEL_ID_RET_TO_AIRPORT = "com.brilator.mdt.return.to.airport";
    public static final String NOTIFICATION_CHANNEL_ID_WEB_PAGE_LINK = "com.brilator.mdt.web.page.link";

    /**
     * Action strings for broadcasts from the on-hold order, return-to-airport and web page link
     * notifications.
     */
    public static final String BROADCAST_ACTION_ON_HOLD_ORDER = "com.brilator.mdt.broadcast.order.on.hold.action";
    public static final String BROADCAST_ACTION_RET_TO_AIRPORT = "com.brilator.mdt.broadcast.return.to.airport.action";
    public static final String BROADCAST_ACTION_WEB_PAGE_LINK = "com.brilator.mdt.broadcast.web.page.link.action";
    /**
     * Request codes 1 to 11 are all distinct, so each action has its own code.
     */
    public static final int BROADCAST_REQUEST_CODE_START = 1;
    public static final int BROADCAST_REQUEST_CODE_STOP = 2;
    public static final int BROADCAST_REQUEST_CODE_PAUSE = 3;
    public static final int BROADCAST_REQUEST_CODE_RESUME = 4;
    public static final int BROADCAST_REQUEST_CODE_SHOW = 5;
    public static final int BROADCAST_REQUEST_CODE_ACCEPT = 6;
    public static final int BROADCAST_REQUEST_CODE_REJECT = 7;
    public static final int BROADCAST_REQUEST_CODE_RET_TO_ORD = 8;
    public static final int BROADCAST_REQUEST_CODE_RET_TO_MDW = 9;
    public static final int BROADCAST_REQUEST_CODE_WEB_PAGE_SHOW = 10;
    public static final int BROADCAST_REQUEST_CODE_WEB_PAGE_CANCEL = 11;
    /**
     * Keys for the values carried in those broadcasts' extras.
     */
    public static final String EXTRA_ON_HOLD_ORDER_ACTION = "on.hold.order.action";
    public static final String EXTRA_ON_HOLD_ORDER_ID = "on.hold.order.id";
    public static final String EXTRA_ON_HOLD_ORDER_ADDRESS ="on.hold.order.address";
    public static final String EXTRA_ON_HOLD_ORDER_TIME ="on.hold.order.time";
    public static final String EXTRA_RET_TO_AIRPORT_CMD = "extra.return.to.airport.command";
    public static final String EXTRA_WEB_PAGE_LINK = "web.page.link";
    public static final String EXTRA_WEB_PAGE_LINK_ACTION = "web.page.link.action";
    public static final String EXTRA_WEB_PAGE_LINK_MESSAGE = "web.page.link.message";

    /**
     * Command strings; the RET_TO_ORD and RET_TO_MDW request codes above pair with these two.
     */
    public static final String CMD_RET_TO_ORD = "RETORD";
    public static final String CMD_RET_TO_MDW = "RETMDW";
}
