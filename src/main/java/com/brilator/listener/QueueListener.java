/*
 * Singleton STOMP listener for queue messages that separates ping traffic from real messages.
 * Pings are expected in the order PING-1, PING-2, PING-3, tracked by two flags; a complete
 * sequence resets the flags, raises the ping interval through MessageManager and notifies its
 * connection handler, while an out-of-order or repeated ping asks MessageManager to raise the
 * subscription priority. Other non-blank messages are wrapped in an InboundMessage with a
 * timestamp and passed to the MessageListener, if one is set.
 */
package com.brilator.listener;

import android.util.Log;

import com.brilator.mdt.comm.MessageManager;
import com.brilator.message.InboundMessage;

import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Listener;

public class QueueListener implements Listener {

    private static final String TAG = "QueueListener";
    private static final String MSG_PING_1 = "PING-1";
    private static final String MSG_PING_2 = "PING-2";
    private static final String MSG_PING_3 = "PING-3";
    private static final Object lock = new Object();

    private static QueueListener instance = null;
    private MessageListener msgListener = null;

    /**
     * Progress through the current ping sequence; only a successful PING-3 or resetPingFlags
     * clears them, so a repeated or out-of-order ping leaves them as they are.
     */
    private boolean ping1 = false;
    private boolean ping2 = false;
    
    private QueueListener() {
    }

    public static QueueListener instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new QueueListener();
                }
            }
        }
        return instance;
    }
    
    public void resetPingFlags() {
        ping1 = false;
        ping2 = false;
    }

    public void setMessageListener(MessageListener msgListener) {
        this.msgListener = msgListener;
    }

    public void message(Map headers, String data) {
        if ((data == null) || "".equals(data.trim())) {
            return;
        }
        // Runs for every non-blank message, pings included, before any ping handling.
        MessageManager.verifyChannelConnection();
        // Matching uses trimmed data, so " PING-2 " counts as PING-2, and any other text starting
        // with PING is logged and dropped without touching the flags.
        if (data.trim().startsWith("PING")) {// process the ping
            MessageManager.getInstance().setPingReceived(true);
            boolean raisePriority = false;
            if (data.trim().equals(MSG_PING_1)) {
                if (ping1) {//received ping-1 while was running
                    //there is any delay, raising priority solves the problem
                    Log.i(TAG, "PING-1 received while received already");
                    raisePriority = true;
                } else {
                    ping1 = true;
                }
            } else if (data.trim().equals(MSG_PING_2)) {
                // Accepted only as the first PING-2 after a PING-1; for example PING-1, PING-2,
                // PING-2 raises priority on the third ping.
                if (ping1 && !ping2) {
                    ping2 = true;
                } else {
                    // received ping-2 while not received ping-1, or already received ping-2
                    //there is any delay, raising priority solves the problem
                    Log.i(TAG, "PING-2 received while PING-1 was not received or already received PING-2");
                    raisePriority = true;
                }
            } else if (data.trim().equals(MSG_PING_3)) {
                // With both flags set the sequence is complete: flags are cleared first so the
                // next PING-1 starts a new round.
                if (ping1 && ping2) {
                    resetPingFlags();
                    //reset interval to highest level
                    if (MessageManager.getInstance() != null) {
                        MessageManager.raisePingInterval();
                        MessageManager.getInstance().notifyConnectionHandler();
                    } else {
                        Log.e(TAG, "Unable to notify connection handler, MessageManager is null");
                    }
                } else {
                    //received ping-3 while not received ping-1, or not received ping-2
                    //there is any delay, raising priority solves the problem
                    Log.i(TAG, "PING-3 received while PING-1 or PING-2 not received");                    
                    raisePriority = true;
                }
            } else {
                Log.i(TAG, "unrecognized ping message received [" + data + "], ignored");
            }
            if (raisePriority) {
                Log.i(TAG, "PING received but it seems we are getting delayed messages, will try to re-subscrible with higher priority");
                if (MessageManager.getInstance() != null) {
                    try {
                        MessageManager.getInstance().raisePriority();
                    } catch (Exception e) {
                        // A failure to raise priority is handed to MessageManager's message method
                        // as the data, with an empty header map.
                        MessageManager.getInstance().message(new HashMap(), e.getMessage());
                    }
                } else {
                    Log.w(TAG, "MessageManager is null, cannot raise priority");
                }
            }
            Log.d(TAG, "Received " + data + ", ignored, next interval: " + MessageManager.currentPingInterval() / 1000 + "s");
            return;
        }
        // Without a listener, non-ping messages are dropped after the connection check.
        if (msgListener != null) {
            long timestamp;
            // The timestamp header is parsed as a long when present; a missing header map, missing
            // value or unparsable text falls back to the current time.
            if (headers != null) {
                String time = (String) headers.get("timestamp");
                if (time != null) {
                    try {
                        timestamp = Long.parseLong(time);
                    } catch (Exception e) {
                        timestamp = System.currentTimeMillis();
                    }
                } else {
                    timestamp = System.currentTimeMillis();
                }
            } else {
                timestamp = System.currentTimeMillis();
            }
            // The untrimmed data is passed on, with 0 as the second argument where TopicListener
            // passes 1.
            InboundMessage message = new InboundMessage(data, 0);
            message.setTimestamp(timestamp);
            msgListener.onMessage(message);
        }
    }

}
