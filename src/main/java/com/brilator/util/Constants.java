/*
 * Holds shared configuration names and fallbacks: the properties file name, keys for the message
 * host, port, credentials, heartbeat and connection-verify intervals, plus default port, heartbeat
 * and ping interval values. Interface fields are implicitly public static final, so each is a
 * compile-time constant.
 */
package com.brilator.util;

public interface Constants {
	public String PROP_FILE_NAME 								= "messages.properties";
	
	public String PROP_MSG_HOST 								= "messages.host";
	public String PROP_MSG_PORT 								= "messages.port";
	public String PROP_MSG_USER 								= "messages.user";
	public String PROP_MSG_PASS 								= "messages.pass";
	
	public int MSG_DEFAULT_PORT 								= 61613;
	/**
	 * The three verify-interval keys line up by name with the three PING_DEFAULT values below.
	 */
	public String PROP_MSG_CONN_VERIFY_INTERVAL_INIT = "messages.conn.verify.interval.init";
	public String PROP_MSG_CONN_VERIFY_INTERVAL_PRIORITY_RAISED = "messages.conn.verify.interval.priority.raised";
	public String PROP_MSG_CONN_VERIFY_INTERVAL_RAISED 			= "messages.conn.verify.interval.raised";

	public String PROP_HEART_BEAT_INTERVAL	= "messages.heartbeat.interval";
	public long HEARTBEAT_DEFAULT_INTERVAL 					= 30_000L;
	public long PING_DEFAULT_INIT_INTERVAL 					= 5_000L;
	public long PING_DEFAULT_PRIORITY_RAISED_INTERVAL 		= 8_000L;
	public long PING_DEFAULT_RAISED_INTERVAL 				= 25_000L;
	
	public static final String PING = "PING";
}
