package com.brilator.mdt.tasks;

import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable that refreshes the backseat restriction flag from the server, and only when a backseat
 * monitor is present.
 */
public class BSMConfigUpdater implements Runnable {

    private static final String TAG = "BSMConfigUpdater";
    
    @Override
    public void run() {
        
        if (AppManager.hasBackseatMonitor()) {
            AppManager.setBackseatRestrictionEnabled(isRestrictionEnabled());
        }
    }
    
    /**
     * Tries up to 10 times. It returns true only when the response body, trimmed, equals "true"
     * ignoring case. Each failed attempt sets the restriction flag itself: off while internet is
     * up, on while it is not; if all 10 attempts fail it returns what the last one set.
     */
    public static boolean isRestrictionEnabled() {
        InputStream is = null;
        BufferedReader br = null;
        HttpURLConnection conn = null;
        String line = null;
        boolean success = false;
        boolean enabled = false;
        int counter = 0;
        do {
        	try {
                Log.d(TAG, "sending request to check BSM restriction status");
                URL url = new URL(AppManager.primaryURL + "/servlet/CabInfo?command=isBackseatRestricted");
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(10000);
            
                conn.connect();
                is = conn.getInputStream();

                // read the response from CSC
                br = new BufferedReader(new InputStreamReader(is));
                String resp = "";
                while ((line = br.readLine()) != null) {
					resp += line;
                }
                
                if (resp.startsWith("ERROR-")) {
                    //should never get here
                } 
                
            	conn.disconnect();
            	
            	success = true;
            	// Any other body, including one starting with "ERROR-", gives false.
            	enabled = "true".equalsIgnoreCase(resp.trim());
            	
            } catch (IOException ex) {
            	counter ++;
            	Log.w(TAG, "error while trying to check if BSM restrictions is enabled, BSM restriction will not be enforced", ex);
            	
            	if (AppUtils.isInternetConnected()) {
            		//there is internet but VPN may not be established
            		//don't enforce BSM restriction
            		AppManager.setBackseatRestrictionEnabled(false);
            		enabled = false;
            		
            		//wait for sometime, there is a chance that device may be acquiring an IP address, VPN needs to be established
            		try {
                    	// The 10 s wait happens only when internet is up, so offline failures
                    	// retry at once. At most about 100 s is spent waiting.
                    	Thread.sleep(10000);	
                    } catch (InterruptedException e) {
                    	Thread.currentThread().interrupt();
                    	break;
                    }
            	} else {
            		AppManager.setBackseatRestrictionEnabled(true);
            		enabled = true;
            	}
            	
            	//retry up to 10 times, new device may not have acquired a private IP address
            	if (!success && counter < 10) {
            		continue;
            	}
            	
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    } else if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    //safe to ignore
                }
                br = null;
                is = null;
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        } while (!success && counter < 10);
        
        return enabled;
    }
}
