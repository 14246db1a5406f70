/*
 * An Android foreground service that keeps one STOMP client connected to a message broker for a
 * cab, subscribed to the cab's own queue and, when one is requested, a channel topic. A background
 * watchdog thread loops: with no cab number it only waits; while disconnected it builds a new
 * client, subscribes and broadcasts the connection state; while connected it sends a rotating PING
 * to the cab's queue and raises the queue subscription priority when the previous ping was not
 * marked received through setPingReceived. Static fields hold the cab number, the requested
 * channel and the ping intervals shared with static callers, and instance points at the latest
 * created service. Outbound sends and channel switches run in AsyncTasks that wait up to three
 * 5-second rounds for a client. Server errors reach message() as the client's error listener,
 * which tears the connection down and wakes the watchdog so it reconnects on its next pass.
 */
package com.brilator.mdt.comm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.listener.QueueListener;
import com.brilator.listener.TopicListener;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.net.ConnectivityConstants;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.message.OutboundMessage;
import com.brilator.stomp.Client;
import com.brilator.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Listener;

/**
 * Registered as the client's error listener on each connect, so broker errors arrive in message().
 */
public class MessageManager extends Service implements Listener {
	
	private static final String TAG = "MessageManager";
	private static final String QUEUE_PREFIX = "/queue/";
	private static final String TOPIC_PREFIX = "/topic/";
	
	private static MQConnectionHandler connHandler = null;
	private static String cabNumber = null;
	/**
	 * Channel asked for by setChannel or connectToChannel; channel holds the one actually
	 * subscribed, and the two differ until ChannelHandler or a reconnect completes the switch.
	 */
	private static String newChannel = null;
	/**
	 * Sleep between watchdog passes; reset to initialPingInterval on teardown, priority raise or
	 * server error, and set to raisedPingInterval only through raisePingInterval().
	 */
	private static long pingInterval = Constants.PING_DEFAULT_INIT_INTERVAL; // milliseconds
	private static long initialPingInterval = Constants.PING_DEFAULT_INIT_INTERVAL;
	private static long priorityRaisedPingInterval = Constants.PING_DEFAULT_PRIORITY_RAISED_INTERVAL;
	private static long raisedPingInterval = Constants.PING_DEFAULT_RAISED_INTERVAL;
	private static long heartbeatInterval = Constants.HEARTBEAT_DEFAULT_INTERVAL;
	/**
	 * Set when a client is built and on each pass where the last ping came back; a failed connect
	 * more than three minutes after it brings MainActivity to the front.
	 */
	private static Date lastConnectedTime = null;
	private static int watchdogCount = 1;
	/**
	 * Most recently created service; static methods such as setChannel and verifyChannelConnection
	 * act on it.
	 */
	private static MessageManager instance = null;
	private static final Random RANDOM = new Random();
	
	private Client client = null;
	private MessageBinder serviceBinder = new MessageBinder();
	private String channel = null;
	private Properties props = null;
	private ConnectionWatchdog watchdog = null;
	/**
	 * Set at the start of teardown and cleared only when the watchdog begins a new connect;
	 * isConnected() and the senders treat true as no connection even while client is non-null.
	 */
	private boolean isDisconnecting = false;
	/**
	 * Consumer priority sent as activemq.priority on the cab queue subscription; raised by one per
	 * missed ping up to 8, and set back to 0 in onCreate, on server error and on a channel switch.
	 */
	private byte priority = 0;
	/**
	 * Cycles through 1, 2, 3 to choose the PING suffix.
	 */
	private byte pingCounter = 1;
	/**
	 * False from the moment a ping is sent until something calls setPingReceived(true); the next
	 * watchdog pass reads it to decide whether to raise priority.
	 */
	private boolean pingReceived = true;
	
	/**
	 * Returned from onBind so bound components can reach this service object directly.
	 */
	public class MessageBinder extends Binder {
		
		public MessageManager getService() {
			return MessageManager.this;
		}
	};
	
	private class ConnectionWatchdog extends Thread {
		
		/**
		 * Cleared by close(); the loop checks it once per pass, so close() also interrupts the
		 * thread to cut the sleep short.
		 */
		private boolean keepWatching = true;
		/**
		 * True only while the thread is inside Thread.sleep, so message() interrupts a sleeping
		 * watchdog and not one in the middle of a connect or send.
		 */
		private boolean sleeping = false;
		
		public ConnectionWatchdog() {
			Log.d("WatchDog", "watchdog count is: " + watchdogCount);
		}
		
		public void setKeepWatching(boolean keepWatching) {
			this.keepWatching = keepWatching;
		}
		
		public synchronized boolean isSleeping() {
			return sleeping;
		}
		
		private synchronized void setSleeping(boolean flag) {
			sleeping = flag;
		}
		
		@Override
		public void run() {
			while(keepWatching) {
				// Without a cab number there is no queue name to subscribe to, so the pass only
				// logs and sleeps.
				if(cabNumber == null || "".equals(cabNumber.trim())) {
					Log.i(TAG, "Cab number not found, did not try to connect yet");
				}
				else if(client == null || !client.isConnected()) {
					try {
						// Cleared before connecting so isConnected() turns true as soon as client
						// is assigned below.
						isDisconnecting = false;
						// Listeners get CONNECTING here and CONNECTED on the same intent at the
						// end; a failure in between sends no further state from this pass.
						Intent connIntent = new Intent("com.brilator.mdt.net.Connectivity.ACTION.SERVER_CONN");
						connIntent.putExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER", ConnectivityConstants.CONNECTING);
						LocalBroadcastManager
							.getInstance(MessageManager.this)
							.sendBroadcast(connIntent);
						Map<String, String> headers = new HashMap<String, String>();
						// Example: cab 42 at millis 1000 with random 37 gives CAB-42-TS-1000-37;
						// the timestamp and random 0..99 suffix keep IDs distinct across
						// reconnects.
						String clientId = generateClientId();
						headers.put("client-id", clientId);
						Log.d(TAG, "connecting with client-id: " + clientId);
						// Port defaults to 61613 and user and password to empty strings; an
						// unparsable port throws NumberFormatException and lands in the catch
						// below.
						client = new Client(props.getProperty("messages.host"),
								    			Integer.parseInt(props.getProperty("messages.port", "61613")),
								    			props.getProperty("messages.user", ""),
								    			props.getProperty("messages.pass", ""),
								    			headers, 0);
						lastConnectedTime = new Date();
						client.addErrorListener(MessageManager.this);
						// asks the server to drop any stray connections for this cab
						client.send("/queue/TOOL.DEFAULT", getDisconnectString());
						// The map is reused, so clearing it keeps client-id off the subscribe
						// frame.
						headers.clear();
						
						
						headers.put("activemq.priority", Byte.toString(priority));
						// The queue subscription uses id 0 and the channel topic id 1;
						// raisePriority, ChannelHandler and unsubscribeAndDisconnect unsubscribe
						// by the same ids.
						headers.put("id", "0");
						client.subscribe(QUEUE_PREFIX + cabNumber, QueueListener.instance(), headers);
						// Only a non-blank requested channel is subscribed, and channel is updated
						// to it so a later teardown unsubscribes the right topic.
						if(newChannel != null && !"".equals(newChannel.trim())) {
							headers.clear();
							headers.put("id", "1");
							if(newChannel != null && !"".equals(newChannel.trim())) {
								client.subscribe(TOPIC_PREFIX + "Channel" + newChannel, TopicListener.instance(), headers);
								channel = newChannel;
							}
						}
						connIntent.putExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER", ConnectivityConstants.CONNECTED);
						LocalBroadcastManager
							.getInstance(MessageManager.this)
							.sendBroadcast(connIntent);
					}
					catch(Exception ex) {
						Log.e(TAG, "Failed to connect to server, we were connected until '" +
								lastConnectedTime + "'", ex);
						// Example: last connected at t, failing at t+181 s while accepting orders
						// exceeds 3*60*1000 ms and MainActivity is started with
						// DISCONNECTED_BRING_TO_FRONT; at t+179 s only the error is logged.
						if(lastConnectedTime != null && 
								System.currentTimeMillis() - lastConnectedTime.getTime() >
								3 * 60 * 1000 && AppManager.getStatusData().isAcceptOrder()) {
							Log.w(TAG, "forcing application to front since connection has been lost for a long time now, last connection time was '" +
									lastConnectedTime + "'");
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							// NEW_TASK is required to start an activity from a service context;
							// SINGLE_TOP reuses a MainActivity already on top.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER", ConnectivityConstants.DISCONNECTED_BRING_TO_FRONT);
							getApplicationContext().startActivity(intent);
						}
					}
				}
				else {
					try {
						
						Log.d(TAG, "client null? " + (client == null) +
								", connected? " + (client == null ? false : client.isConnected()) +
								", MessageManger reference '" + MessageManager.this + "'");
						
							// A false flag means the ping sent on the previous pass was never
							// reported back.
							if(!pingReceived) {
								
								Log.w(TAG, "did not receive PING message sent earlier, will raise priority");
								try {
									// A throw here means priority already reached 8; it is passed
									// to message() as a server error, which tears down and resets
									// priority, and continue skips this pass's ping and sleep.
									raisePriority();
								}
								catch(Exception ex) {
									getInstance().message(new HashMap<String, String>(), ex.getMessage());
									continue;
								}
							}
							else {
								
								// Ping came back, so the link counts as alive now.
								lastConnectedTime = new Date();
								
							}
							String ping = getNextPing();
							String dest = QUEUE_PREFIX + cabNumber;
							Log.d(TAG, "sending ping: " + ping + " to " + dest);
							// Cleared before sending so a reply handled quickly on another thread
							// is not overwritten afterwards.
							pingReceived = false;
							client.send(dest, ping);
						
					}
					catch(Exception ex) {
						
						Log.w(TAG, "error while sending PING message", ex);
						// Only a link that still reports connected and is not already being torn
						// down is closed, avoiding a second teardown.
						if(client != null && client.isConnected() &&
								!isDisconnecting) {
							
							unsubscribeAndDisconnect();
							
						}
					}
				}
				
				try {
					// The interrupt from message() or close() ends the sleep early; it is only
					// logged and the loop goes on to check keepWatching.
					setSleeping(true);
					Thread.sleep(pingInterval);
				}
				catch(java.lang.InterruptedException intr) {
					
					Log.i(TAG, "interrupted while sleeping during PING intervals, ignored");
					
				}
				catch(Exception ex) {
					
					Log.i(TAG, "error [" + ex.getMessage() + "] while sleeping during PING intervals, ignored");
					
				}finally {
					setSleeping(false);
				}
			}
			// Reached after close() clears keepWatching; the client is disconnected on this
			// thread.
			closeClient();
			Log.i(TAG, "Connection Watchdog Stopped!");
		}
	};
	
	/**
	 * Loads properties so props is set before onCreate; failures are ignored here because onCreate
	 * loads again and logs them.
	 */
	public MessageManager() {
		
		try {
			
			initProperties();
			
		}catch(Exception ex) {
			
		}
		
	}
	
	public static synchronized MessageManager getInstance() {
		return instance;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		if(instance != null) {
			
			Log.w(TAG, "Instance is not null");
			
			close();
			
		}
		
		// Static callers act on this object from here on.
		instance = this;
		
		// Ping state starts fresh: priority 0, counter at PING-1, and no ping outstanding.
		priority = 0;
		pingCounter = 1;
		pingReceived = true;
		
		QueueListener.instance().resetPingFlags();
		
		try {
			initProperties();
		}
		catch(Exception ex) {
			Log.w(TAG, "Failed to load properties from file: messages.properties", ex);
		}
		
		// The first connect is attempted on the watchdog's first pass if a cab number is already
		// set.
		startWatchdog();
		
		showNotification();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}
	
	private void startWatchdog() {
		try {
			
			watchdog = new ConnectionWatchdog();
			watchdog.start();
			Log.i(TAG, "connection watchdog started");
			
		}
		catch(Exception ex) {
			Log.w(TAG, "Failed to start connection watchdog thread", ex);
		}
	}
	
	/**
	 * With a watchdog, the thread disconnects the client itself once its loop ends, and interrupt
	 * cuts short its sleep; without one, the client is closed here directly.
	 */
	private void close() {
		
		if(watchdog != null) {
			
			watchdog.setKeepWatching(false);
			watchdog.interrupt();
		}
		else {
			
			closeClient();
			
		}
		
	}

	/**
	 * Promotes the service to the foreground with an ongoing notification; maximum priority and
	 * the service category are set only on API 24 and later.
	 */
	public void showNotification() {
		NotificationCompat.Builder builder1 =
				new NotificationCompat.Builder(this, "com.brilator.mdt")
						.setOngoing(true)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle("SampleCab - MDT is running");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			builder1.setPriority(NotificationCompat.PRIORITY_MAX).setCategory(Notification.CATEGORY_SERVICE);
		}
		Notification notification = builder1.build();
		startForeground(com.brilator.mdt.Constants.NOTIFICATION_ID_MESSAGE_SERVICE, notification);
	}
	/**
	 * Does nothing when there is no client or it already reports disconnected.
	 */
	private void closeClient() {

		if(client != null && client.isConnected()) {

			Log.i(TAG, "disconnecting from server");

			unsubscribeAndDisconnect();

		}



	}
	@Override
	public void onRebind(Intent i) {
		super.onRebind(i);
	}
	
	/**
	 * Reads messages.properties from the classpath into props, then derives the intervals; each
	 * falls back to its Constants default on a parse failure, and the three ping intervals also on
	 * a negative value. A missing resource makes load throw before any interval changes.
	 */
	private void initProperties() throws IOException {
		
		if(props == null) {
			
			props = new Properties();
			
		}
		
		InputStream in = MessageManager.class.getResourceAsStream("/messages.properties");
		
		try {
			props.load(in);
		}
		finally {
			if(in != null) {
				in.close();
			}
		}
		
		try {
		
			// Only this block also sets pingInterval; a parse failure leaves pingInterval as it
			// was. Example: "abc" or "-1" use the default, "0" is kept.
			initialPingInterval = Long.parseLong(props
								  .getProperty("messages.conn.verify.interval.init",
									 "5000"));
			
			if(initialPingInterval < 0) {
			
				initialPingInterval = Constants.PING_DEFAULT_INIT_INTERVAL;
			}
			pingInterval = initialPingInterval;
			
		}
		catch(Exception ex) {
		
			initialPingInterval = Constants.PING_DEFAULT_INIT_INTERVAL;
		}
		
		try {
			
			priorityRaisedPingInterval = Long.parseLong(props
										 .getProperty("messages.conn.verify.interval.priority.raised",
										   "8000"));
			if(priorityRaisedPingInterval < 0) {
				
				priorityRaisedPingInterval = Constants.PING_DEFAULT_PRIORITY_RAISED_INTERVAL;
			}
		}
		catch(Exception ex) {
			
			priorityRaisedPingInterval = Constants.PING_DEFAULT_PRIORITY_RAISED_INTERVAL;
			
		}
		
		try {
			
			raisedPingInterval = Long.parseLong(props
								 .getProperty("messages.conn.verify.interval.raised",
										 	"25000"));
			
			if(raisedPingInterval < 0) {
				
				raisedPingInterval = Constants.PING_DEFAULT_RAISED_INTERVAL;
			}
		}
		catch(Exception ex) {
			
			raisedPingInterval = Constants.PING_DEFAULT_RAISED_INTERVAL;
		}

		try {

			heartbeatInterval = Long.parseLong(props.getProperty("messages.heartbeat.interval", "30000"));

		} catch(Exception e) {

			heartbeatInterval = Constants.HEARTBEAT_DEFAULT_INTERVAL;
		}
	}
	
	/**
	 * notifyConnectionHandler calls handleConnected on the handler stored here.
	 */
	public static void setConnectionHandler(MQConnectionHandler connHandler) {
		
		MessageManager.connHandler = connHandler;
		
	}
	
	/**
	 * Read by every queue name built afterwards, including connects, pings and unsubscribes.
	 */
	public static void setCabNumber(String cabNumber) {
		
		MessageManager.cabNumber = cabNumber;
		
	}
	
	/**
	 * Ignored when AppManager.isSchoolSpecial() is true; otherwise records the request and, with a
	 * running service, switches topics in the background; without one, the watchdog subscribes it
	 * at the next connect.
	 */
	public static void setChannel(String channel) {

		if(AppManager.isSchoolSpecial())
			return;

		newChannel = channel;
		
		if(instance != null) {
			
			instance.connectToChannel(channel);
			
		}
	}
	
	public static String getCabNumber() {
		
		return cabNumber;
	}
	
	/**
	 * When TopicListener reports it is time to reconnect, re-runs the normal switch with the same
	 * channel name, which unsubscribes and subscribes id 1 again.
	 */
	public static void verifyChannelConnection() {
		
		if(instance != null && instance.channel != null && TopicListener.isTimeToReconnect()) {
			
			TopicListener.resetLastMessageReceivedTime();
			
			setChannel(instance.channel);
		}
	}
	
	/**
	 * Re-subscribes the cab queue with an activemq.priority one higher; throws once priority is 8
	 * or more. On success the ping flags, counter and interval are reset; a subscribe failure
	 * closes the client so the watchdog reconnects.
	 */
	public void raisePriority() throws Exception {
		
		if(isConnected()) {
			
			// Example: priority -3 becomes -1 here and 0 after the increment; 7 becomes 8; 8
			// throws.
			if(priority < 0) {
				
				priority = -1;
				
			}
			else if(priority >= 8) {
				
				throw new Exception("max priority (" + priority + " >= 8) reached");
				
			}
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("id", "0");
			priority++;
			
			Log.i(TAG, "trying to raise priority to: " + priority);
			
			try {
				
				// An unsubscribe failure is only logged; the subscribe below is still tried with
				// the new priority.
				client.unsubscribe(QUEUE_PREFIX + cabNumber, headers);
				
			}
			catch(Exception ex) {
				
				Log.w(TAG, 	"Failed to unsubscribe from queue '" +
							cabNumber +"', reason [" +
							ex.getMessage() +"]");
				
			}
			
			headers.put("activemq.priority", Byte.toString(priority));
			
			try {
			
				// Checked again since message() on another thread may have begun teardown
				// meanwhile.
				if(isConnected()) {
				
					client.subscribe(QUEUE_PREFIX + cabNumber, QueueListener.instance(), headers);
					QueueListener.instance().resetPingFlags();

					pingCounter = 1;
					pingReceived = true;
					
					resetPingInterval();
					
				}
				else {
					
					Log.w(TAG, "unsubscribed from queue but cannot raise priority, no connection to server");
					
				}
				
			}
			catch(Exception ex) {
				
				Log.e(TAG,	"Failed to subscribe to queue '" +
							cabNumber +"' after raising the consumer priority", ex);
				
				closeClient();
				
			}
			
		}
		else {
			
			Log.w(TAG, "cannot raise priority, no connection to server");
			
		}
	}
	
	/**
	 * Example: successive calls return PING-1, PING-2, PING-3, PING-1; a counter outside 1..3
	 * yields bare PING and resets to 1.
	 */
	private String getNextPing() {
		
		String msg = "PING";
		
		switch(pingCounter) {
		case 1:
			msg += "-1";
			pingCounter++;
			break;
		case 2:
			msg += "-2";
			pingCounter++;
			break;
		case 3:
			msg += "-3";
			pingCounter = 1;
			break;
			default:
				pingCounter = 1;
				break;
		}
		
		return msg;
		
	}
	
	public static long currentPingInterval() {
		return pingInterval;
	}
	
	public static void resetPingInterval() {
		pingInterval = initialPingInterval;
	}
	
	/**
	 * Takes effect from the watchdog's next sleep; resetPingInterval restores the initial value.
	 */
	public static long raisePingInterval() {
		pingInterval = raisedPingInterval;
		return pingInterval;
	}
	
	public void setPingReceived(boolean flag) {
		pingReceived = flag;
	}
	
	private String generateClientId() {
		return "CAB-" + cabNumber + "-TS-" + System.currentTimeMillis() + "-" + RANDOM.nextInt(100);
	}

	private String getDisconnectString() {
		return "DISCONNECT:CAB-" + cabNumber;
	}
	
	/**
	 * Null or blank names are ignored; otherwise the switch runs off the caller's thread in a
	 * ChannelHandler.
	 */
	private void connectToChannel(String channel) {
		Log.d(TAG, "channel change request received for channel: " + channel);
		if(channel != null && !"".equals(channel.trim())) {
			newChannel = channel;
			if(instance != null) {
				
				new ChannelHandler().execute();
			}
		}
	}
	
	/**
	 * True while a client object exists and no teardown has started; it does not ask the client
	 * whether its socket is up.
	 */
	public boolean isConnected() {
		return (client != null && !isDisconnecting);
	}
	
	/**
	 * Returns at once; waiting and sending happen in a MessageSender with no listener, so a
	 * failure is only logged.
	 */
	public void sendMessage(OutboundMessage msg) throws LoginException, IOException {	
		new MessageSender().execute(msg);
	}
	
	public void notifyConnectionHandler() {
		if(connHandler != null) {
			connHandler.handleConnected();
		}
	}
	
	/**
	 * Message type 0 makes MessageSender use a /queue/ destination; the listener receives the
	 * outcome.
	 */
	public void sendToQueue(String queueName, String content, MessageResponseListener msgResponseListener) {
		OutboundMessage msg = new OutboundMessage(queueName, content);
		msg.setMessageType(0);
		new MessageSender(msgResponseListener).execute(msg);
	}
	
	/**
	 * Sends one OutboundMessage on a background thread, waiting up to three 5-second rounds (15 s)
	 * for a usable client first.
	 */
	private class MessageSender extends AsyncTask<OutboundMessage, Void, Void> {
		
		private MessageResponseListener msgResponseListener = null;
		
		public MessageSender() { }
		
		public MessageSender(MessageResponseListener msgResponseListener) {
			this.msgResponseListener = msgResponseListener;
		}
		
		@Override
		protected Void doInBackground(OutboundMessage... params) {
			if(params != null && params.length > 0) {
				OutboundMessage msg = params[0];
				if(msg != null) {
					String dest = null;
					// Type 0 goes to /queue/, every other type to /topic/; destination 42 with
					// type 1 becomes /topic/42.
					if(msg.getMessageType() == 0) {
						dest = QUEUE_PREFIX + msg.getDestination();
					}
					else {
						dest = TOPIC_PREFIX + msg.getDestination();
					}
					boolean sent = false;
					try {
						for(int i = 0; i < 3 && 
							(client == null || isDisconnecting); i++) {
							
							try {
								Log.w(TAG, "client is not connected, client null? '" +
										(client == null) + "', watchdog running? '" +
										((watchdog != null) ? watchdog.keepWatching : false) +
										"', isDisconnecting '" + isDisconnecting +
										"', not connected to server, waiting for 5 seconds ...");
								Thread.sleep(5000);
							}
							catch(Exception ex) {}
						}
						// Copied to a local so a teardown that sets client to null between the
						// check and the send cannot null out the reference used for sending.
						Client sendClient = client;
						if(sendClient != null && !isDisconnecting) {
							
							sendClient.send(dest, msg.getData());
							sent = true;
							
						}
						else {
							
							Log.w(TAG,	"cannot send message to '" +
										dest + "', client null? '" +
										(client == null) +
										"', watchdog running? '" +
										(watchdog != null && watchdog.keepWatching) + 
										"', isDisconnecting '" + isDisconnecting +
										"', not connected to server");
							
							// A missing or stopped watchdog is restarted so a later send may find
							// a connection.
							if(watchdog == null || !watchdog.keepWatching) {
								
								startWatchdog();
								
							}
						}
						// The listener gets sent=false both when no client was available and,
						// through the catch, when send throws.
						if(msgResponseListener != null) {
							msgResponseListener.handleMessageResult(sent, msg.getData());
						}
					}
					catch(Exception ex) {
						Log.e(TAG, "Failed to send", ex);
						if(!sent && msgResponseListener != null) {
							msgResponseListener.handleMessageResult(false, msg.getData());
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Switches the topic subscription from channel to newChannel under id 1 after waiting up to 15
	 * s for a client.
	 */
	private class ChannelHandler extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if(newChannel != null && !"".equals(newChannel.trim())) {
				
				for(int i = 0; i < 3 && (client == null || isDisconnecting); i++) {
				
					try {
						Thread.sleep(5000);
					}
					catch(Exception ex) {}
				}
				
				if(client != null && !isDisconnecting && client.isConnected()) {

					try {
						
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("id", "1");
						
						// Only an already subscribed channel is dropped first; ping interval and
						// priority are reset with it.
						if(channel != null && !"".equals(channel.trim())) {
							
							client.unsubscribe(TOPIC_PREFIX + "Channel" + channel, headers);
							resetPingInterval();
							priority = 0;
						}
						
						client.subscribe(TOPIC_PREFIX + "Channel" + newChannel, TopicListener.instance(), headers);
						
						channel = newChannel;
						
						Log.i(TAG, "connected to channel: " + newChannel);
					}
					catch(Exception ex) {
						
						Log.w(TAG, "Failed to connect to channel: " + newChannel);
					}
				}
				else {
					
					Log.w(TAG, "cannont connect to channel, still not connected to server, giving up");
					
					if(watchdog == null || !watchdog.keepWatching) {
						
						startWatchdog();
						
					}
					
				}
			}
			else {
				Log.d(TAG, "cannont connect to channel if it is null or empty string");
			}
			return null;
		}
	}

	/**
	 * "No subscription matched" errors are ignored; any other error disconnects, resets interval,
	 * counter, flags and priority, broadcasts DISCONNECTED and wakes a sleeping watchdog so it
	 * reconnects without waiting out the interval.
	 */
	@Override
	public void message(@SuppressWarnings("rawtypes") Map headers, String data) {
		
		if(data != null && data.startsWith("org.apache.activemq.transport.stomp.ProtocolException: No subscription matched")) {
			Log.i(TAG, "'No subscription matched' subscription exception occurred, ignored, data [" + data + "]");
		}
		else {
			
			Log.e(TAG, "server error occurred, data [" + data + "]");
			
			unsubscribeAndDisconnect();
			pingInterval = initialPingInterval;
			pingCounter = 1;
			QueueListener.instance().resetPingFlags();
			priority = 0;
			
			Intent connIntent = new Intent("com.brilator.mdt.net.Connectivity.ACTION.SERVER_CONN");
			connIntent.putExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER", ConnectivityConstants.DISCONNECTED);
			LocalBroadcastManager
				.getInstance(this)
				.sendBroadcast(connIntent);
			
			if(watchdog.isSleeping()) {
				
				watchdog.interrupt();
				
			}
		}
	}
	
	/**
	 * Sets isDisconnecting so senders back off, detaches the error listener so teardown errors do
	 * not re-enter message(), unsubscribes queue id 0 and topics id 1, then disconnects and nulls
	 * client in finally even if an unsubscribe throws.
	 */
	private void unsubscribeAndDisconnect() {
		
		try {
			
			isDisconnecting = true;
			
			QueueListener.instance().resetPingFlags();
			
			resetPingInterval();

			if(client != null) {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("id", "0");
				client.delErrorListener(this);
				client.unsubscribe(QUEUE_PREFIX + cabNumber, headers);

				Log.i(TAG, "client unsubscribed from queue '" + QUEUE_PREFIX + cabNumber + "'");
				// the channel topic is subscribed under its own id "1"
				headers.put("id", "1");

				if(channel != null && !"".equals(channel.trim())) {

					client.unsubscribe(TOPIC_PREFIX + "Channel" + channel, headers);
					Log.i(TAG, "client unsubscribed from topic '" +
							TOPIC_PREFIX + "Channel" + channel + "'");

				}

				// A requested channel that differs from the subscribed one is unsubscribed under
				// id 1 as well.
				if(newChannel != null && !"".equals(newChannel.trim()) &&
						!newChannel.equals(channel)) {

					client.unsubscribe(TOPIC_PREFIX + "Channel" + newChannel, headers);
					Log.i(TAG, "client unsubscribed from topic '" +
							TOPIC_PREFIX + "Channel" + newChannel + "'");

				}
			} else {

				Log.w(TAG, "cannot unsubscribe, client is null, MessageManager reference '" + this + "'");

			}

		} catch(Exception ex) {

			Log.w(TAG, "Failed to disconnect from server, error [" + ex.getMessage() + "]");

		} finally {

			if(client != null) {

				if(!client.isConnected()) {

					Log.w(TAG, "client was already disconnected before calling disconnect()");

				}

				// Runs whether or not the client still reports a connection; nulling client lets
				// the watchdog's next pass build a new one.
				client.disconnect();
				client = null;

			} else {

				Log.w(TAG, "unable to disconnect from server, client is null");

			}

		}
		
	}
}
