/*
 * Polls the server every few minutes for the logged-on driver's reward and headup points and hands
 * them to the UI to display. The loop queries only while UIManager's instance exists and is
 * visible; otherwise it just sleeps. The sleepTime field carries over between passes, so a pass
 * that makes no request or fails reuses the interval set by the last pass that did.
 */
package com.brilator.mdt.tasks;

import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.UIManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RewardPointsDisplayTask extends Thread {

    private final static String TAG = "RewardPointsDisplayTask";
    private volatile boolean running = false;
    /**
     * Seconds between passes: set to 60 after an empty reply, an error reply or no driver, and
     * back to 180 after a displayed update.
     */
    private int sleepTime = 180;//default is 3 min
    
    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    @Override
    public void run() {
        
        // Declared outside the loop so that the finally block can close and clear them after each
        // pass.
        HttpURLConnection conn = null;
        
        InputStream is = null;
        BufferedReader br = null;
        
        String line = "";
        String points="";
        String headupPoints = "";

        running = true;
        Log.i(TAG, "Reward points display task started!");
		
        while (running) {
            if (UIManager.getInstance() != null && UIManager.getInstance().isVisible()) {
            	try {
                	// Null cab data throws here; the catch logs it and leaves sleepTime unchanged.
                	String dn = AppManager.getCabData().getDriverNumber();
                	
                	if (dn == null || "".equals(dn.trim())) {
                		//no driver is logged on, let us try again in next 1 min
                		sleepTime = 60;
                	} else {

	                	//send request to get reward points for this CAB
	                	StringBuilder sb = new StringBuilder(AppManager.primaryURL);
	                	// The request passes the cab and driver numbers as query parameters.
	                	sb.append("/servlet/CabInfo?command=getRewardAndHeadupPoints&cn=");
	                	sb.append(AppManager.getCabData().getCabNumber());
	                	sb.append("&dn=");
	                	sb.append(dn);
	                	
	                	Log.d(TAG, "sending request for reward and headup points update");
	        			URL url = new URL(sb.toString());
						conn = (HttpURLConnection)url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestMethod("GET");
					
						conn.connect();
						is = conn.getInputStream();
        
                        // read the response from CSC
                        br = new BufferedReader(new InputStreamReader(is));
                        String resp = "";
                        while ((line = br.readLine()) != null) {
                            resp += line;
                        }
                        
                        if ("".equals(resp.trim())) {
                        	//no response, let us try again in next min
                        	sleepTime = 60;
                        } else {
                        	if (resp.startsWith("ERROR-")) {
	                            //should never get here
                            	sleepTime = 60;
	                        } else {
	                        	// The reply is pipe-separated: '120|35' gives points '120' and
	                        	// headup points '35'. A reply of just '|' splits to an empty
	                        	// array, so both values stay empty.
	                        	String[] arr = resp.split("\\|");
	                        	// Cleared on each pass, so a value that fails validation is shown
	                        	// as empty rather than keeping an old number.
	                        	points = "";
	                        	headupPoints = "";
	                        	if (arr.length > 0) {
	                        		//validate if it is a number
	                        		try {
	                        			// Parsing only checks that the text is numeric: 'abc|7'
	                        			// leaves points empty but keeps headup points '7'. The
	                        			// stored value is the untrimmed piece.
	                        			double d = Double.parseDouble(arr[0].trim());
	                        			points = arr[0];
	                        		} catch (Exception ex) {
	                        			//safe to ignore
	                        		}
	                        	} 
	                        	if (arr.length > 1) {
	                        		//validate if it is a number
	                        		try {
	                        			double d = Double.parseDouble(arr[1].trim());
	                        			headupPoints = arr[1];
	                        		} catch (Exception ex1) {
	                        			//safe to ignore
	                        		}
	                        	}		                            
	                        	
	                        	UIManager.getInstance().displayRewardPoints(points, headupPoints);
	                        	
	                        	//send request in next 3 min
	                        	sleepTime = 180;
	                        }
	                    } 
                	}
                } catch (Exception e) {
                	Log.w(TAG, "error while trying to get reward points for cab", e);
                } finally {
                	// The reader only wraps this stream, so it is just dropped and not closed
                	// separately.
                	if (is != null) {
                		try {
                			is.close();
                		} catch (Exception e2) {
                			//safe to ignore
                		}
                	}
                	is = null;
                	br = null;
                	if (conn != null) {
                		conn.disconnect();
                		conn = null;
                	}
                }
            }                                
                            
            try {
                // Converts seconds to milliseconds.
                sleep(sleepTime * 1000);
                                    
            } catch (InterruptedException e1) {
            	Log.i(TAG, "Reward points display task interuptted, will exit now");

                running = false;
                break;
            }
        }//end while

        Log.i(TAG, "Reward points display task stopped!");
    }	
}
