/*
 * Sends the cab's current GPS position to a schools service, for school cabs only, as a JSON POST
 * run on an AsyncTask. The static execute method makes its checks on the calling thread: a
 * non-blank cab number, the school cab flag, a non-negative last message time and at least 10
 * seconds since the last send. Every call shares the static fields: running marks a request in
 * flight, baseURL caches the service address once it has been read, and lastMsgTime throttles
 * sends.
 */
package com.brilator.mdt.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.loc.PositionData;
import com.brilator.mdt.ui.UIManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendSchoolGPSMsgTask {

	private final static String TAG = "SendSchoolGPSMsgTask";
	/**
	 * Set to true only inside the background task and cleared in its finally block; calls made
	 * while a request is in flight are ignored and logged.
	 */
	private static boolean running = false;
	private static String baseURL = null;
	/**
	 * Starts at 0, so the first qualifying call always sends; a negative value blocks every send.
	 */
	private static long lastMsgTime = 0;
	
    private SendSchoolGPSMsgTask() {

    }
    
    public static void execute() {
    	if (!running) {
    		//send message only if the cab is a school cab
            if (AppManager.getCabData() == null ||
                    AppManager.getCabData().getCabNumber() == null ||                    
                    "".equals(AppManager.getCabData().getCabNumber().trim())) {

            		return;
            }
    		
            if (!AppManager.getCabData().isSchoolCab()) {
            	return;
            }
            
            if (lastMsgTime < 0) {
            	return;
            }
            
            //to avoid sending messages more than once in 10 secs
            if ((System.currentTimeMillis() - lastMsgTime) > 10000) {
            	// Stamped before the task starts, so the throttle counts from the attempt even if
            	// the request later fails or no base URL is found.
            	lastMsgTime = System.currentTimeMillis();
            	
	            new AsyncTask<Void, Void, Void>() {
					
	                @Override
	                protected Void doInBackground(Void... params) {
	                	// Read once from a string resource through the UI instance; if no instance
	                	// exists yet, the URL stays null and this attempt only logs a warning.
	                	if (baseURL == null && UIManager.getInstance() != null) {
	                		baseURL = UIManager.getInstance().getString(R.string.schools_service_base_url);
	                		// One trailing slash is stripped so that '/cabUpdates' can be
	                		// appended.
	                		if (baseURL.endsWith("/")) {
	                			baseURL = baseURL.substring(0, baseURL.length() - 1);
	                		}
	                	}
	                	
	                	if (baseURL != null) {
		                    running = true;
		                    		                    
		                    HttpURLConnection conn = null;
		                    try {
		                        // The position is read on the background thread at send time; a
		                        // failure here is caught and logged like a network error.
		                        PositionData posData = AppManager.getPosProvider().getPositionData();
		                        String longitude = posData.getLongitude();
		                        String latitude = posData.getLatitude();
		                                            
		                        Log.d(TAG, "sending GPS update request to school app");
		                        URL url = new URL(baseURL + "/cabUpdates");
		                        conn = (HttpURLConnection)url.openConnection();
		                        conn.setDoInput(true);
		                        conn.setDoOutput(true);
		                        conn.setConnectTimeout(5000);
		                        conn.setReadTimeout(5000);
		                        conn.setRequestMethod("POST");
		                        conn.setRequestProperty("Content-Type", "application/json");
		                        conn.connect();
		                        
		                        OutputStream os = conn.getOutputStream();		                       
		                        // Example body for cab 512:
		                        // {"cabNumber":"512","lat":"45.1","lng":"-73.5"}, so the
		                        // coordinates go out as strings.
		                        String str = "{\"cabNumber\":\"" + AppManager.getCabData().getCabNumber() + "\",\"lat\":\"" + latitude + "\",\"lng\":\"" + longitude + "\"}";
		                        os.write(str.getBytes());
		                        os.close();
		                        		                        
		                        InputStream is = conn.getInputStream();
		                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
		                        StringBuilder resp = new StringBuilder();
		        				
		        				String line = null; 
		        	        	while((line = br.readLine()) != null) {
		        					resp.append(line);
		        				}
		        	        	
		        	        	br.close();
		        	        	// The reply is only logged; nothing else reads it.
		        	        	Log.i(TAG,  "response received from school app against GPS update request: '" + resp + "'");
		                                                
		                    } catch (Exception e) {
		                    	Log.w(TAG, "error while trying to send GPS message to school app", e);
		                    	
		                    } finally {
		                    	if (conn != null) {
		                    		conn.disconnect();
		                    	}
		                    	running = false;
		                    }	                            
	                	} else {
	                		Log.w(TAG, "failed to get the base URL for schools service for GPS updates");
	                	}
	                    
	                    return null;
	                }
				}.execute();
            }
            
    	} else {
    		Log.i(TAG, "school GSP message ignored since the previous task has not completed yet.");
    	}
            
    }	
   
}
