/*
 * Sends text to a Bluetooth top light sign, clears it, and disconnects from it. Each public call
 * first checks shouldSendMessage, then builds a colour or red TopLight from the cab's top light
 * type. It checks that the light is paired and does the Bluetooth work on a new background thread,
 * so callers never block. Failures there are only logged. displayingCustName is set by callers
 * through setDisplayingCustName and reset after each successful clear; clearIfNotDefault acts only
 * while it is true.
 */
package com.brilator.mdt.util;

import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.toplight.bt.BluetoothTopLightService;
import com.brilator.toplight.bt.TopLight;
import com.brilator.toplight.bt.TopLightColor;
import com.brilator.toplight.bt.TopLightRed;
import com.brilator.toplight.exceptions.TopLightException;

public class TopLightUtils {
	private static final String TAG = "TopLightUtils";

	/**
	 * This flag is written from the background threads below and read on the caller's thread.
	 */
	private static boolean displayingCustName = false;



	public static boolean isDisplayingCustName() {
		return displayingCustName;
	}

	public static void setDisplayingCustName(boolean displayingCustName) {
		TopLightUtils.displayingCustName = displayingCustName;
	}
	
   	public static void displayMessage(String message, boolean attemptReconnect) {
   		// No spoken confirmation is given.
   		displayMessage(message, attemptReconnect, false);
	}
	
   	public static void displayMessage(String message, boolean attemptReconnect, boolean successMessage) {
   		if (shouldSendMessage()) {
	    	if (message != null) {
	    		final String msg = message;
	    		final boolean retry = attemptReconnect;
	    		final TopLight topLight = getTopLight();
	    		
	    		// Pairing is checked before the thread starts and checked again inside it, since
	    		// the state can change before the thread runs.
	    		if (topLight.isPaired()) {
					new Thread() {
						public void run() {
							try {
								if (topLight.isPaired()) {
									topLight.display(msg, retry);
								} 
								// The spoken confirmation runs once display returns without
								// throwing; a TopLightException skips it.
								if (successMessage) {
									AppManager.speakAsync("Message sent to top light.");
								}
							} catch (TopLightException ex) {
								Log.w(TAG, "error while trying to send message to top light, error message '" + ex.getMessage() + "'", ex);
							}
						}
					}.start();
	    		}
	    	} else {
	    		// A null message is logged and shown and spoken to the user as an error.
	    		String msg = "No message to display on top light";
	    		Log.w(TAG, msg);
		    	AppManager.showAndSpeakErrorMessage(msg);
	    	}
   		}
	}

   	/**
   	 * Each call builds a new instance. Only the exact, case-sensitive value "COLOR" gives
   	 * TopLightColor; any other value, such as "color" or "RED", gives TopLightRed.
   	 */
   	private static TopLight getTopLight() {
   		TopLight topLight;
   		if ("COLOR".equals(AppManager.getCabData().getTopLightType())) {
   			topLight = new TopLightColor();
   		} else {
   			topLight = new TopLightRed();
   		}
   		return topLight;
	}
   	
   	public static void clear(boolean displayDefault, boolean attemptReconnect) {
   		if (shouldSendMessage()) {
	   		final boolean setDefault = displayDefault;
	   		final boolean retry = attemptReconnect;
	   		final TopLight topLight = getTopLight();
	   		
	   		if (topLight.isPaired()) {
				new Thread() {
					public void run() {
						try {
							// displayDefault and attemptReconnect are passed as the first and
							// third flags, with the second fixed to false, unlike the true used by
							// clear() and initialize().
							topLight.clear(setDefault, false, retry);
							TopLightUtils.setDisplayingCustName(false);
						} catch (TopLightException ex) {
							Log.w(TAG, "error while trying to send clear top light, error message '" + ex.getMessage() + "'", ex);
						}
					}
				}.start();
	   		} else {
	   			Log.d(TAG, "Bluetooth top light is not paired");
	   		}
   		}
	}
    
   	public static void clearIfNotDefault() {
   		// Does nothing unless displayingCustName is true, and then clears with all three flags
   		// false.
   		if (shouldSendMessage() && displayingCustName) {
	   		final TopLight topLight = getTopLight();
	   		
	   		if (topLight.isPaired()) {
				new Thread() {
					public void run() {
						try {
							topLight.clear(false, false, false);
							TopLightUtils.setDisplayingCustName(false);
						} catch (TopLightException ex) {
							Log.w(TAG, "error while trying to clear top light, error message '" + ex.getMessage() + "'", ex);
						}
					}
				}.start();
	   		} else {
	   			Log.d(TAG, "Bluetooth top light is not paired");
	   		}
   		}
	}
	
   	public static void clearAndDisconnect() {
   		if (shouldSendMessage()) {
	   		final TopLight topLight = getTopLight();
	   		
	   		if (topLight.isPaired()) {
				new Thread() {
					public void run() {
						try {
							topLight.clear(false, true, false);
							TopLightUtils.setDisplayingCustName(false);
						} catch (TopLightException ex) {
							Log.w(TAG, "error while trying to clear and disconnect from top light, error message '" + ex.getMessage() + "'", ex);
						} finally {
							// The disconnect in finally runs even when clear throws.
							TopLightUtils.disconnect();
						}
					}
				}.start();
	   		} else {
	   			Log.d(TAG, "Bluetooth top light is not paired");
	   		}
   		}
	}

	/**
	 * Makes the same call as initialize() and differs from it only in its log text.
	 */
	public static void clear() {
   		if (shouldSendMessage()) {
			final TopLight topLight = getTopLight();

	   		if (topLight.isPaired()) {
				new Thread() {
					public void run() {
						try {
							topLight.clear(false, true, false);
							TopLightUtils.setDisplayingCustName(false);
						} catch (TopLightException ex) {
							Log.w(TAG, "error while trying to clear top light, error message '" + ex.getMessage() + "'", ex);
						}
					}
				}.start();
	   		} else {
	   			Log.d(TAG, "Bluetooth top light is not paired");
	   		}
		}
	}

    public static void initialize() {
   		if (shouldSendMessage()) {
			final TopLight topLight = getTopLight();

	   		if (topLight.isPaired()) {
				new Thread() {
					public void run() {
						try {
							topLight.clear(false, true, false);
							TopLightUtils.setDisplayingCustName(false);
						} catch (TopLightException ex) {
							Log.w(TAG, "error while trying to initialize top light, error message '" + ex.getMessage() + "'", ex);
						}
					}
				}.start();
	   		} else {
	   			Log.d(TAG, "Bluetooth top light is not paired");
	   		}
		}
	}
    
    public static void disconnect() {
   		BluetoothTopLightService.instance().disconnect();
	}

	private static boolean shouldSendMessage() {
		// send top light messages for 1 & 17
		boolean shouldSend = false;
		// getCabData() is null-checked before its top light type is read. All four conditions must
		// hold; a blank type such as "  " blocks sending.
		if (AppManager.getCabData() != null &&
				(AppManager.isValidFleet("1") ||
				AppManager.isValidFleet("17")) &&
				AppManager.getCabData().getTopLightType() != null && 
				!"".equals(AppManager.getCabData().getTopLightType().trim())) {
			shouldSend = true;
		}	
		return shouldSend;
	}

}
