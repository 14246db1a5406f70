/*
 * Singleton STOMP listener for topic messages that also keeps static liveness state. Every PING
 * and every real message refreshes lastMessageReceivedTime and clears hasSentMessage;
 * isTimeToReconnect reports whether more than four minutes have passed since then. Real messages
 * become InboundMessage objects with a timestamp and go to the MessageListener set by
 * setMessageListener.
 */
package com.brilator.listener;

import android.util.Log;

import com.brilator.message.InboundMessage;

import java.util.Map;

import net.ser1.stomp.Listener;

public class TopicListener implements Listener {

    private static final String TAG = "TopicListener";    
    public static final String MESSAGE_RECEIVED = "com.brilator.listener.TopicListener";
    private static TopicListener instance = null;
    private MessageListener msgListener = null;
    
    private static Object lock = new Object();

    private static long lastMessageReceivedTime = 0;
    private static boolean hasSentMessage = false;
    
    public static boolean hasSentMessage() {
        return hasSentMessage;
    }

    public static void setHasSentMessage(boolean hasSentMessage) {
        TopicListener.hasSentMessage = hasSentMessage;
    }

    /**
     * 4 * 60 * 1000 is 240000 ms; while the time is still 0, as after construction, this is true,
     * and after a reset at time T it turns true once the clock passes T + 240000.
     */
    public static boolean isTimeToReconnect() {
        long currentTime = System.currentTimeMillis();
        return (lastMessageReceivedTime + (4 * 60 * 1000) < currentTime);
    }

    /**
     * Also clears hasSentMessage, so any receipt resets both pieces of state together.
     */
    public static void resetLastMessageReceivedTime() {
        hasSentMessage = false;
        lastMessageReceivedTime = System.currentTimeMillis();
    }
    
    /**
     * Zeroes the shared static time, so isTimeToReconnect reports true until the first message
     * arrives.
     */
    private TopicListener() {
        lastMessageReceivedTime = 0;
    }

    public static TopicListener instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TopicListener();
                }
            }
        }
        return instance;
    }

    public void setMessageListener(MessageListener msgListener) {
        this.msgListener = msgListener;
    }

    public void message(Map headers, String data) {
        if ((data == null) || "".equals(data.trim())) {
            return;
        }

        // Unlike QueueListener, only an exact, untrimmed PING is a ping; " PING" is forwarded as
        // an ordinary message.
        if ("PING".equals(data)) {// process the ping
            Log.d(TAG, "PING received on: " + headers.get("destination"));
            // we have received the PING message --- update the last message
            // received time
            resetLastMessageReceivedTime();
            return;
        }
        long timestamp;
        // A missing or unparsable timestamp header falls back to the current time.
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
        // update the last time the message was received
        resetLastMessageReceivedTime();

        // pass the message on
        Log.d(TAG, "message [" + data + "] received on: " + headers.get("destination"));
        InboundMessage message = new InboundMessage(data, 1);
        message.setTimestamp(timestamp);
        if (msgListener != null) {
            msgListener.onMessage(message);
        }
    }

}
