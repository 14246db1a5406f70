package com.brilator.mdt.net;

/**
 * These byte values travel in EXTRA_CONN_TO_SERVER and are compared with ==, so each one must stay
 * distinct.
 */
public interface ConnectivityConstants {

	/**
	 * When the conn broadcast received and the value is this constant it means
	 * that service is connected to the server.
	 */
	public static final byte CONNECTED = 0x1;

	/**
	 * When the conn broadcast received and the value is this constant it means
	 * that the service is disconnected from the server.
	 */
	public static final byte DISCONNECTED = 0x2;

	/**
	 * When the conn broadcast received and the value is this constant it means
	 * that the service is connecting to the server.
	 */
	public static final byte CONNECTING = 0x3;

	/**
	 * When the conn broadcast received and the value is this constant it means
	 * that the service changed status from mobile to wifi connected.
	 */
	public static final byte CHANGED_TO_WIFI = 0x4;

	/**
	 * When the conn broadcast received and the value is this constant it means
	 * that the service changed status from wifi to mobile connected.
	 */
	public static final byte CHANGED_TO_MOBILE = 0x5;
	
	/**
	 * Asks the receiver to bring the app to the front. No sound or colour change goes with it.
	 */
	public static final byte DISCONNECTED_BRING_TO_FRONT = 0x6;

}
