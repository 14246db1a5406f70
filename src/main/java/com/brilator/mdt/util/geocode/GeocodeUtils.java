package com.brilator.mdt.util.geocode;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class GeocodeUtils {

	private static boolean initialized = false;
	private static Properties properties = new Properties();


	/**
	 * The first four codes equal the location_type strings XMLParser stores as rationale codes, so
	 * they can be compared directly.
	 */
	public static String				S_GC_ROOFTOP							= "ROOFTOP";
	public static String				S_GC_ROOFTOP_DISPLAY					= "Rooftop";

	public static String				S_GC_RANGE_INTERPOLATED					= "RANGE_INTERPOLATED";
	public static String				S_GC_RANGE_INTERPOLATED_DISPLAY			= "Range Interpolated";

	public static String				S_GC_GEOMETRIC_CENTER					= "GEOMETRIC_CENTER";
	public static String				S_GC_GEOMETRIC_CENTER_DISPLAY			= "Geometric Center";

	public static String				S_GC_APPROXIMATE						= "APPROXIMATE";
	public static String				S_GC_APPROXIMATE_DISPLAY				= "Approximate";

	public static String				S_GC_AT_DEFINED							= "AT_DEFINED";
	public static String				S_GC_AT_DEFINED_DISPLAY					= "AmericanTaxi Defined";

	public static String				S_GC_CUSTOMER_DEFINED					= "CUSTOMER_DEFINED";
	public static String				S_GC_CUSTOMER_DEFINED_DISPLAY			= "Customer Defined";

	public static String				S_GC_INVALID							= "INVALID";
	public static String				S_GC_INVALID_DISPLAY					= "Invalid";

	/**
	 * There are some rationals that we trust while the others are disputable.
	 * SHould request geocoding API for response when its a disputable rational
	 */
	public static boolean shouldRequestToGeocode(String rationalCode) {
		// We don't have to request google geocoding webservice
		// in any of the above rationals
		return !(S_GC_ROOFTOP.equals(rationalCode) ||
				 S_GC_AT_DEFINED.equals(rationalCode) ||
				 S_GC_CUSTOMER_DEFINED.equals(rationalCode));
	}

	public static String getProperty(String key, String def) {
		if( !initialized ){
			init();
		}
		return properties.getProperty(key, def);
	}

	public static String getProperty(String key) {
		if( !initialized ){
			init();
		}
		return properties.getProperty(key);
	}

	/**
	 * Loads geocoding.properties from the classpath root on first use. initialized is set before
	 * the load, so a missing or unreadable file is not retried. Lookups then return the given
	 * default, or null when there is none.
	 */
	private static void init(){
		properties = new Properties();
		InputStream is = null;
		try{
			initialized = true;

			// An absent resource gives null here, and load then throws, which the catch below
			// logs.
			is = GeocodeUtils.class.getResourceAsStream("/geocoding.properties");
			properties.load(is);

		}catch (Exception e) {
			Log.e("Failed to read properties file []", e.getMessage());
		}finally{
			if( is != null ){
				try{
					is.close();
				}catch (Exception e) {
					// nothing more to do with the stream
				}
			}
		}

	}


}
