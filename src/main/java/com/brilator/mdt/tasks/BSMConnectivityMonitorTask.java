/*
 * Runs a background loop that keeps the app's backseat monitor connection flag current. On each
 * pass it picks a check from the cab data. Cabs with push support ask a status service over HTTP
 * POST and set or clear the connected flag from the reply. Other cabs with a backseat monitor send
 * a status message to the back seat when nothing has been heard for five minutes. The chosen check
 * returns how many seconds to sleep before the next pass, and both checks read the last-connected
 * time kept by AppManager, which is -1 until the monitor is first heard from.
 */
package com.brilator.mdt.tasks;

import android.util.Log;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BSMConnectivityMonitorTask extends Thread {

    private final static String TAG = "BSMConnMonitorTask";
    /**
     * Volatile so that a setRunning(false) from another thread is seen by the loop; run sets it to
     * true when it starts, so clearing it before start has no effect.
     */
    private volatile boolean running = false;
    
    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    @Override
    public void run() {
        running = true;
        Log.i(TAG, "BSM connectivity monitor started!");
		
        // Clearing running ends the loop only after the current sleep finishes, while an interrupt
        // ends it at once.
        while (running) {
            // Stays at 180 when the cab has neither push support nor a backseat monitor, or when
            // the chosen check throws.
            int sleepTime = 180;//default is 3 min

            try {
            	if (AppManager.getCabData() != null && AppManager.getCabData().hasBsmPush()) {
            		//use push mechanism for checking BSM Status
            		sleepTime = checkBSMPush();
            		
            	} else if (AppManager.hasBackseatMonitor()) {
            		//use ping mechanism
            		sleepTime = checkBSM();	
            		
            	}
    		
            } catch (Exception e) {
            	Log.w(TAG, "error while trying to check status of BSM", e);
            }
                            
            try {
                // Converts seconds to milliseconds, so 90 becomes 90000.
                sleep(sleepTime * 1000);
                                    
            } catch (InterruptedException e1) {
            	Log.i(TAG, "BSM monitor interuptted, will exit now");

                running = false;
                break;
            }
        }//end while

        Log.i(TAG, "BSM connectivity monitor stopped!");
    }
    
    private int checkBSM() {
        int sleepTime = 180;//default is 3 min
        
        try {
            long time = AppManager.getLastBSMConnectedTime();
            // A value of -1 means the monitor has never been heard from; otherwise the time is
            // stale once more than 300000 ms have passed, e.g. last heard at 1000000 is stale
            // after 1300000.
            if (time == -1 || System.currentTimeMillis() > 300000 + time) {
                //haven't heard from BSM in more than 5 min
                if (time == -1) {
                    //app just started, check again in 5 min
                    sleepTime = 300;
                }
                
                //send a status message
                MsgManager.sendToBackSeat("__STATUS__");
            }
        } catch (Exception e) {
        	Log.w(TAG, "error while trying to check status of BSM", e);
        }

        return sleepTime;
    }
    
    private int checkBSMPush() {
    	int sleepTime = 90;//1.5 min
    	
    	try {
    		if (AppManager.getCabData() == null || AppManager.getCabData().getCabNumber() == null) {
    			Log.w(TAG, "cab number not available, unable to check if BSM is connected");
    			
    			//till the time cab number becomes available, assume BSM is connected
    			AppManager.setBackseatMonitorConnected(true);
    			return sleepTime;	
    		}
    			
    		// A non-numeric cab number throws NumberFormatException here, and the outer catch then
    		// marks the monitor connected.
    		int cabNumber = Integer.parseInt(AppManager.getCabData().getCabNumber().trim());
    		
    		long time = AppManager.getLastBSMConnectedTime();
    		// Same five-minute staleness test as checkBSM; while pushes keep the last-connected
    		// time fresh, no request is sent.
    		if (time == -1 || System.currentTimeMillis() > 300000 + time) {
    			//looks like, we have not received the push yet, send the request again
    			
    			//build the service URL
    			String baseURL = AppManager.primaryURL;
    			if (baseURL == null) {
    				//no endpoint to check against, assume BSM is connected
    				AppManager.setBackseatMonitorConnected(true);
    				Log.w(TAG, "failed to check status of BSM since no service endpoint is defined");
    				return sleepTime;
    			}
    			
    			// Ensures exactly one slash sits between the base URL and the service path.
    			if (!baseURL.endsWith("/")) {
    				baseURL = baseURL + "/";
    			}
    			
    			String strURL = baseURL + "mdt/svc/bsm/status?cn=" + cabNumber;
    			
    			URL url = new URL(strURL);
    			
    			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    			
    			// The Authorization header is sent only when the credential is non-null and not
    			// blank.
    			String credential = AppUtils.getMDTAuthHeaderValue();
    			if (credential != null && !"".equals(credential.trim())) {
    				conn.setRequestProperty("Authorization", credential);    
    			}
    			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    			conn.setRequestMethod("POST");
    			conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                conn.connect();
                
                try {
                int rc = conn.getResponseCode();
                if (rc >= 200 && rc < 300) {                	
                	InputStream is = conn.getInputStream();
                	BufferedReader br = new BufferedReader(new InputStreamReader(is));
                	StringBuilder resp = new StringBuilder();
                	
                	String line = null; 
                	while((line = br.readLine()) != null) {
						resp.append(line);
					}
                	
                	is.close();
                	
                	StandardResponse response = AppManager.gson.fromJson(resp.toString(), StandardResponse.class);
                	// Only a message that is exactly DISCONNECTED after trimming counts as a
                	// disconnect; any other reply, including a null message, marks the monitor
                	// connected.
                	if (response.getMessage() != null && "DISCONNECTED".equals(response.getMessage().trim())) {
                		if (AppManager.isBackseatMonitorConnected()) {
                			AppManager.setBackseatMonitorConnected(false);
                		}
                		
                		// The disconnect alert is shown on every poll that gets DISCONNECTED, not
                		// just the first, except on north cabs.
                		if (!AppManager.isNorthCab()) {
                			AppManager.showAndSpeakErrorMessage(R.string.BSM_DISCONNECTED);	
                		}
                		
                	} else {
                		// The connected alert fires only on the change from disconnected to
                		// connected.
                		if (!AppManager.isBackseatMonitorConnected()) {
                			AppManager.setBackseatMonitorConnected(true);
                			AppManager.showAndSpeakErrorMessage(R.string.BSM_CONNECTED);
                		}
                	}
                	
                } else {
                	// A non-2xx code leaves the connected flag as it was.
                	Log.w(TAG, "failed to get version, http response code is: " + rc);
                }
                } finally {
                	conn.disconnect();
                }
    		}
    		
    	} catch (Exception e1) {
    		// Any failure, such as a network error or an unparsable reply, is treated as
    		// connected, so only an explicit DISCONNECTED reply clears the flag.
    		AppManager.setBackseatMonitorConnected(true);
    		Log.w(TAG, "error while trying to check status of BSM", e1);
    	}
    	
    	return sleepTime;
    }
	
}
