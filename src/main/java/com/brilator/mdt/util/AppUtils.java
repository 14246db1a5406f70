package com.brilator.mdt.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.loc.LocationManager;
import com.brilator.loc.SpatialAnalyzerV2;
import com.brilator.mdt.Constants;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.CabData;
import com.brilator.mdt.gps.meter.TaxiMeterData;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.geocode.GoogleGeocoder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Static helpers shared by the screens, services and message handlers: text guards, money and
 * date text, zones for display and speech, distances, connectivity and the broadcast history.
 */
public class AppUtils
{
    private static final String TAG = "AppUtils";

    /**
     * The one Gson of the app, shared with AppManager.
     */
    public static final Gson gson = AppManager.gson;

    private static final String BROADCAST_FILE = "broadcast-messages.dat";
    /**
     * The broadcast list shows at most 64 rows, so only the latest 64 messages are kept.
     */
    private static final int MAX_BROADCAST_MESSAGES = 64;
    /**
     * Open orders end with ", Bid <keypad>" or ". Bid <keypad>", e.g. "12 Main St. Bid 5".
     */
    private static final Pattern OPEN_ZONE = Pattern.compile("[,.] Bid (\\w+)");
    private static final List<String> ONES = Arrays.asList("zero", "one", "two", "three", "four",
            "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen",
            "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen");
    private static final List<String> TENS = Arrays.asList("", "", "twenty", "thirty", "forty",
            "fifty", "sixty", "seventy", "eighty", "ninety");

    public static boolean isNotEmptyAndNull(String value)
    {
        return value != null && !"".equals(value.trim());
    }

    public static boolean isEmptyOrNull(String value)
    {
        return !isNotEmptyAndNull(value);
    }

    /**
     * The cab's auth token that the auth service returned; null before the cab is authorised.
     */
    public static String getMDTAuthHeaderValue()
    {
        CabData cabData = AppManager.getCabData();
        return cabData != null ? cabData.getAuthToken() : null;
    }

    /**
     * Ten digits (or eleven starting with 1) show as "(312) 555-0100"; other numbers are returned
     * trimmed, and a blank number gives "".
     */
    public static String formatPhoneNumber(String number)
    {
        if (isEmptyOrNull(number))
            return "";
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1"))
            digits = digits.substring(1);
        if (digits.length() != 10)
            return number.trim();
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * Plain "0.00" text, half up, with no currency sign or grouping whatever the locale: callers
     * split it on '.' and parse it back.
     */
    public static String formatNumberToCurrency(double amount)
    {
        return new BigDecimal(String.valueOf(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds the float's shown value, so 1.005f gives "1.01". Ints come here too.
     */
    public static String formatNumberToCurrency(float amount)
    {
        return new BigDecimal(String.valueOf(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds to cents by the same rule as formatNumberToCurrency.
     */
    public static double round(double amount)
    {
        return Double.parseDouble(formatNumberToCurrency(amount));
    }

    /**
     * Shows the order's estimated rate, or hides the label when there is none.
     */
    public static void showRate(TextView txtRate)
    {
        String rate = AppManager.getEstimatedRate();
        if (isEmptyOrNull(rate))
        {
            txtRate.setVisibility(View.GONE);
            return;
        }
        txtRate.setText(rate);
        txtRate.setVisibility(View.VISIBLE);
    }

    /**
     * A time of 0 or less (not set) gives "".
     */
    public static String format(long time, String pattern)
    {
        return time > 0 ? new SimpleDateFormat(pattern, Locale.US).format(new Date(time)) : "";
    }

    public static boolean isInternetConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Uses the activity that UIManager holds; false while there is none.
     */
    public static boolean isInternetConnected()
    {
        UIManager uiManager = UIManager.getInstance();
        return uiManager != null && uiManager.getActivity() != null && isInternetConnected(uiManager.getActivity());
    }

    /**
     * True when the card number of the backseat swipe, which follows "%*", starts with the CardOne
     * BIN.
     */
    public static boolean isCardOneSwipeData(String data)
    {
        return data != null && data.contains("%*" + Constants.CARD_ONE_BIN);
    }

    /**
     * Accepted, on site and loaded orders are in progress.
     */
    public static boolean isInProgressOrderStatus(String status)
    {
        return Constants.ORDER_STATUS_ACCEPTED.equals(status) || Constants.ORDER_STATUS_ONSITE.equals(status)
                || Constants.ORDER_STATUS_LOADED.equals(status);
    }

    /**
     * Name of the zone with this keypad, null when the keypad is unknown or zones aren't loaded.
     */
    public static String getZoneName(String keypad)
    {
        LocationManager locationManager = LocationManager.getInstance();
        ZoneDataBean zone = locationManager != null && keypad != null ? locationManager.getZone(keypad.trim()) : null;
        return zone != null ? zone.getZoneName() : null;
    }

    /**
     * Keypad after " Bid " in an open-order broadcast, e.g. "5" from "12 Main St. Bid 5."; null
     * when the text offers no zone.
     */
    public static String extractZoneKeypad(String message)
    {
        Matcher matcher = OPEN_ZONE.matcher(message != null ? message : "");
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * E.g. "no cabs", "one cab", "twenty three cabs".
     */
    public static String getCabsCountInWords(int count)
    {
        if (count <= 0)
            return "no cabs";
        return numberInWords(count) + (count == 1 ? " cab" : " cabs");
    }

    private static String numberInWords(int number)
    {
        if (number < 20)
            return ONES.get(number);
        if (number < 100)
            return TENS.get(number / 10) + (number % 10 > 0 ? " " + ONES.get(number % 10) : "");
        if (number < 1000)
            return ONES.get(number / 100) + " hundred" + (number % 100 > 0 ? " " + numberInWords(number % 100) : "");
        return String.valueOf(number);
    }

    /**
     * Zone codes are spelled out so the speech engine reads them the way dispatch does: "12"
     * becomes " 1 2" and "MDW" " M D W". Words such as "East" or "NORTHWEST" stay as they are. Each word gets a
     * space before it, as callers append the speech straight after "zone".
     */
    public static String getZoneSpeech(String zone)
    {
        StringBuilder sb = new StringBuilder();
        for (String word : (zone != null ? zone.trim() : "").split("\\s+"))
        {
            sb.append(' ');
            sb.append(word.matches(".*[0-9].*|[A-Z]{1,3}") ? word.replaceAll("(?<=.)(?=.)", " ") : word);
        }
        return sb.toString();
    }

    /**
     * Digits of a recognised bid: "twenty one", "21", "2 1" and "two one" all give "21", "one
     * hundred five" gives "105". Other words are skipped; no number gives "".
     */
    public static String convertStringToNumberForBid(String text)
    {
        StringBuilder digits = new StringBuilder();
        int number = -1;
        for (String word : (text != null ? text : "").toLowerCase(Locale.US).split("[^a-z0-9]+"))
        {
            int value = ONES.indexOf(word);
            if (value < 0 && TENS.indexOf(word) > 1)
                value = TENS.indexOf(word) * 10;
            if (word.matches("[0-9]+"))
            {
                if (number >= 0)
                    digits.append(number);
                digits.append(word);
                number = -1;
            }
            else if ("hundred".equals(word))
            {
                number = (number > 0 ? number : 1) * 100;
            }
            else if (value >= 0)
            {
                // A word adds to a round number before it ("twenty" "one"); otherwise it starts the
                // next digits ("two" "one").
                if (number > 0 && (value < 10 ? number >= 20 && number % 10 == 0 : number % 100 == 0))
                {
                    number += value;
                }
                else
                {
                    if (number >= 0)
                        digits.append(number);
                    number = value;
                }
            }
        }
        if (number >= 0)
            digits.append(number);
        return digits.toString();
    }

    /**
     * Great-circle distance in miles.
     */
    public static double calculateDistance(Coordinate from, Coordinate to)
    {
        // the order position keeps the order's raw coordinates, e.g. "41977082" (AppManager.handleAddress)
        Coordinate a = new Coordinate(from.getLatitude(), from.getLongitude());
        Coordinate b = new Coordinate(to.getLatitude(), to.getLongitude());
        setupCoord(a);
        setupCoord(b);
        return SpatialAnalyzerV2.computeDistance(a, b);
    }

    public static double findDistance(Coordinate from, Coordinate to)
    {
        return calculateDistance(from, to);
    }

    public static double getDistanceInYards(double miles)
    {
        return miles * 1760;
    }

    /**
     * Miles to one decimal, so distances under 0.05 become 0.
     */
    public static double getRoundedDistance(double miles)
    {
        return Math.round(miles * 10) / 10.0;
    }

    /**
     * Puts the decimal point into raw order coordinates, e.g. "41977082" and "-87904834" become
     * "41.977082" and "-87.904834". Same rule as ZoneV2: three degree digits when the value starts
     * with 1, otherwise two.
     */
    public static void setupCoord(Coordinate coord)
    {
        coord.setLatitude(setupDegrees(coord.getLatitude()));
        coord.setLongitude(setupDegrees(coord.getLongitude()));
    }

    private static String setupDegrees(String value)
    {
        value = value.trim();
        if (value.indexOf(".") > -1)
            return value;
        String sign = value.startsWith("-") ? "-" : "";
        String digits = value.substring(sign.length());
        int degrees = digits.startsWith("1") ? 3 : 2;
        return sign + digits.substring(0, degrees) + "." + digits.substring(degrees);
    }

    @SuppressWarnings("deprecation")
    public static boolean isMockGPSLocation(Context context, Location location)
    {
        return location != null && location.isFromMockProvider();
    }

    /**
     * Sends the running meter's total to the backseat monitor as a fare.
     */
    public static void sendMeterDataToBackseat()
    {
        TaxiMeterData data = TaxiMeterService.getData();
        if (data != null)
            MsgManager.sendToBackSeat("FARE:" + data.getTotalDisplay());
    }

    public static String toJson(Object bean)
    {
        return gson.toJson(bean);
    }

    /**
     * Driving time in seconds between two "lat, lon" points from the directions service, or ""
     * when there is no route.
     */
    public static String timeToOrder(String source, String dest)
    {
        try
        {
            String xml = GoogleGeocoder.getInstance().getDirections(source, dest);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            XPath xPath = XPathFactory.newInstance().newXPath();
            if ("OK".equals(xPath.evaluate("/DirectionsResponse/status", doc).trim()))
            {
                Double seconds = (Double) xPath.evaluate("sum(/DirectionsResponse/route[1]/leg/duration/value)", doc, XPathConstants.NUMBER);
                return String.valueOf(seconds.longValue());
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "failed to get the time to order, error message '" + e.getMessage() + "'");
        }
        return "";
    }

    public static synchronized void saveBroadcastMessage(BroadcastMessage message)
    {
        Vector<BroadcastMessage> messages = loadBroadcastMessages();
        messages.add(message);
        while (messages.size() > MAX_BROADCAST_MESSAGES)
            messages.remove(0);
        try (Writer out = new OutputStreamWriter(UIManager.getInstance().getActivity()
                .openFileOutput(BROADCAST_FILE, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
        {
            out.write(gson.toJson(messages));
        }
        catch (Exception e)
        {
            Log.w(TAG, "failed to save broadcast message, error message '" + e.getMessage() + "'");
        }
    }

    /**
     * Oldest first; empty when nothing was saved.
     */
    public static synchronized Vector<BroadcastMessage> loadBroadcastMessages()
    {
        Vector<BroadcastMessage> messages = null;
        try (Reader in = new InputStreamReader(UIManager.getInstance().getActivity().openFileInput(BROADCAST_FILE),
                StandardCharsets.UTF_8))
        {
            messages = gson.fromJson(in, new TypeToken<Vector<BroadcastMessage>>() {}.getType());
        }
        catch (Exception e)
        {
            Log.d(TAG, "no broadcast messages loaded, reason '" + e.getMessage() + "'");
        }
        return messages != null ? messages : new Vector<BroadcastMessage>();
    }
}
