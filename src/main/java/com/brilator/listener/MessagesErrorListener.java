/*
 * Singleton STOMP listener that only logs the data of each message it receives at error level,
 * ignoring the headers.
 */
package com.brilator.listener;

import android.util.Log;

import java.util.Map;

import net.ser1.stomp.Listener;

public class MessagesErrorListener implements Listener {

    private static final String TAG = "MessageErrorListener";
    private static final Object lock = new Object();
    private static MessagesErrorListener instance = null;
    
    private MessagesErrorListener() {}
    
    /**
     * Lazily creates the single instance, checking again inside the lock so two racing callers
     * don't both construct one.
     */
    public static MessagesErrorListener instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessagesErrorListener();
                }
            }
        }
        return instance;
    }
    

	public void message(Map headers, String data) {
		Log.e(TAG, "error occured: " + data);
	}

}
