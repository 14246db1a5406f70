package com.brilator.mdt.util.geocode;

import android.util.Log;

import com.brilator.gps.databeans.Coordinate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Geocoder depends of google geocoding service to request for
 * coordinates
 * 
 */
public class GoogleGeocoder {

    private static String   baseURL;
    private static String   outputFormat;
    private static String   sensor;
    private static String   urlEncoding;
    private static String   geocodeURL;
    private static String   directionsURL;

    private static final String DEFAULT_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/";
    private static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/";
    private static final String DEFAULT_OUTPUT_FORMAT = "xml";
    private static final String DEFAULT_SENSOR = "true";
    private static final String DEFAULT_URL_ENCODING = "UTF-8";

	private static final Integer mutex = 1;
    private static GoogleGeocoder instance = null;

	public GoogleGeocoder() {
		initialize();
	}

	/**
	 * Writes shared static fields, so every new instance reloads them for all users. Returns false
	 * if any step threw, but the constructor ignores the result.
	 */
	private static boolean initialize() {
        boolean state = false;
        try {

            Log.i("GoogleGeocoder", "GoogleGeocoder initializing ...");

            
            /**
             * If any of these attributes not set from properties, following default values will be used.
             */
            baseURL = GeocodeUtils.getProperty("geocoding.google.url", DEFAULT_GEOCODE_URL);
            outputFormat = GeocodeUtils.getProperty("geocoding.google.output", DEFAULT_OUTPUT_FORMAT);
            sensor = GeocodeUtils.getProperty("geocoding.google.sensor", DEFAULT_SENSOR);
            urlEncoding = GeocodeUtils.getProperty("geocoding.google.url.encoding", DEFAULT_URL_ENCODING);
            String tempDirURL = GeocodeUtils.getProperty("geocoding.google.directions.url", DEFAULT_DIRECTIONS_URL);

            // With default values this ends in "geocode/xml?sensor=true", so every further
            // parameter must be appended with "&".
            geocodeURL = baseURL + outputFormat + "?sensor=" + sensor;
            directionsURL = tempDirURL + outputFormat + "?sensor=" + sensor;

            state = true;

            Log.i("GoogleGeocoder", "GoogleGeocoder initialized.");
        } catch (Exception e) {
            Log.e("GoogleGeocoder", "Failed to initialize GoogleGeocoder:"+e.getMessage());
        }
        return state;
    }

    public static GoogleGeocoder getInstance() {
        if (instance == null) {
            synchronized (mutex) {
                instance = new GoogleGeocoder();
            }
        }

        return instance;
    }

    /**
     * Form encoding: a space becomes "+" and a comma "%2C". The charset name comes from
     * properties, and an unknown name throws.
     */
    private String encodeURL(final String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, urlEncoding);
    }

    /**
     * Sends request to webservice and gets as much result as
     * this request can return.
     * @param request Request URL
     * @return Result. all the XML out from webservice.
     * @throws Exception
     */
    private String getResult(final String request) throws Exception {

        Log.d("GoogleGeocoder","SENDING REQUEST [" + request + "]");

        StringBuffer result = new StringBuffer();

        /**
         * Send the request URL to geocoding webservice and read the result.
         */
        URL url = new URL(request);
        URLConnection urlConn = url.openConnection();
        urlConn.setUseCaches(false);
        HttpURLConnection httpConn = (HttpURLConnection) urlConn;
        try {
            int rc = httpConn.getResponseCode();
            // Any status below 400, including redirects, is read as success. 4xx and 5xx only log, and
            // the method returns an empty string, which callers treat as no result.
            if (rc < 400) {
                BufferedReader input = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                try {
                    String line;
                    while ((line = input.readLine()) != null) {
                        result.append(line);
                    }
                } finally {
                    input.close();
                }
                Log.d("GoogleGeocoder", "RESPONSE XML[" + result.toString() +"]");
            } else {
                Log.w("GoogleGeocoder", "Failed to connect to geocoding service, error code [" +
                                          rc + "], message [" + httpConn.getResponseMessage() + "]");
            }
        } finally {
            httpConn.disconnect();
        }

        // Never null. The result is an empty string when nothing was read.
        return result.toString();
    }

    /**
     * Gets coordinates for the given address
     * @param street street of the address, could be empty string
     * @param city city of the address, could be empty string
     * @param state state of the address, could be empty string
     * @return Coordinate, or null if no coordinate found on web service for given address
     */
    public Coordinate getCoordinates(final String street, final String city, final String state) {
        String requestURL = geocodeURL + "&address=";
        List<Coordinate> list = null;

        // Non-empty parts are joined with commas: "12 Main St", "Boston", "MA" gives "12 Main
        // St,Boston,MA". Without the state a trailing comma stays, "12 Main St,Boston,". If all
        // parts are empty, an empty address is sent.
        String address = "";
        address = (street != null && !"".equals(street)) ? address + street + "," : address;
        address = (city != null && !"".equals(city)) ? address + city + "," : address;
        address = (state != null && !"".equals(state)) ? address + state : address;

        try {
            requestURL += encodeURL(address);
            String result = getResult(requestURL);
            // An empty or whitespace-only body skips parsing, and the method returns null.
            if (result != null && !"".equals(result.trim())) {
                XMLParser xmlParser = new XMLParser();
                Coordinate coord = xmlParser.getCoordinates(result);
                if (coord != null) {
                    list = new ArrayList<Coordinate>();
                    list.add(coord);
                }
            }
        } catch (Exception e) {
            // Any network, encoding or parse failure ends as a null return.
            Log.w("GoogleGeocoder", "getCoordinates failed:" + e.getMessage());
            list = null;
        }

        if (list != null && list.size() != 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Retrives step-by-step directions from google directions webservice.
     * @param src Contains the address of source point.
     * @param dest Contains the address of destination point.
     * @return XML directions.
     */
    public String getDirections(String src, String dest) {

        String response = "";
        try {

            // A null src or dest makes the encoder throw. The catch turns that, like any failure,
            // into an empty response.
            final String requestURL = directionsURL + "&origin=" + encodeURL(src) + "&destination=" + encodeURL(dest);

            response = getResult(requestURL);
        } catch (Exception e) {
            Log.w("GoogleGeocoder","getDirections failed:" + e.getMessage());
        }

        return response;
    }
}
