package com.brilator.mdt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.brilator.mdt.databeans.CreditCardResponse;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.OrderBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AppManager {

    private static RequestQueue mRequestQueue;

    private static String cusName = "";
    private static long timeOffset = 0;
    private static String driverName = "";

    private static StatusData statusData = new StatusData();
    private static CabData cabData = new CabData();

    private static String orderStreet = "";
    private static String orderTown = "";
    private static String destTown = "";

    public static String primaryURL = "http://dispatch.cabservice.example:8080/AT";

    static int backSeat = 0;

    public static SwipeData swipeData = new SwipeData();

    private static String confNumber = "";

    private static boolean bsmConnected = false;
	private static boolean bsmRestrictionEnabled = false;
	private static long bsmWarningMessageTime = -1;
	private static long lastBSMConnectedTime = -1;
	private static boolean bsmStatusMessageSent = false;
	private static boolean rateDeliveredToBSM = false;

    private static OrderBean orderBean = new OrderBean();

    private static void initRequestQueue() {
        if (mRequestQueue == null) {
            // no disk based cache, don't store response from server
            Cache cache = new NoCache();

            Network network = new BasicNetwork(new HurlStack());

            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
        }
    }

    private static void showDialogMessage(final String msg) {
        final Activity activity = UIManager.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false);

                    AlertDialog d = dlg.create();
                    d.setOnShowListener(new GenericOnShowListener(true, false, false));
                    d.show();

                }
            });
        }
    }

    public static int getVersion() {
        int version = -1;
        String strUrl = primaryURL + "/servlet/OnlineOrderServices?command=appVersion&app=mdt";
        
        CabData cabData = getCabData();
        if (cabData != null) {
        	if (cabData.getCabNumber() != null && !"".equals(cabData.getCabNumber().trim())) {
        		strUrl += "&cabNumber=" + getCabData().getCabNumber();
        	}
        	
        	if (cabData.getDivisionId() != null && !"".equals(cabData.getDivisionId().trim())) {
        		strUrl += "&divId=" + getCabData().getDivisionId();
    		}
        	
        	if (cabData.getFleetId() != null && !"".equals(cabData.getFleetId().trim())) {
        		strUrl += "&fleetId=" + getCabData().getFleetId();
        	}        		
        }
        
        String response = "";
        try {
            URL myUrl = new URL(strUrl);
            URLConnection urlCon = myUrl.openConnection();
            HttpURLConnection httpCon = (HttpURLConnection)urlCon;
            
            int rc = httpCon.getResponseCode();
            if (rc >= 200 && rc < 300) {            	
	            InputStreamReader in = new InputStreamReader(httpCon.getInputStream());
	            BufferedReader reader = new BufferedReader(in);
	            
	            String line;
	            while ((line = reader.readLine()) != null) {
	                response += line;
	            }
	            response = response.trim();
	            version = Integer.parseInt(response);
            } 
            else {
            	Log.w("AppManager", "failed to get version, http response code is: " + rc);
            }
        } 
        catch(IOException e) {
            Log.w("AppManager", "failed to get version", e);
        }
        
        return version;
    }

    public static String getDriverRatings(String driverNumber) {
        String strUrl = primaryURL + "/servlet/CabInfo?command=getDriverRatings&driverNumber=" + driverNumber;

        String response = "";
        try {
            URL myUrl = new URL(strUrl);
            URLConnection urlCon = myUrl.openConnection();
            HttpURLConnection httpCon = (HttpURLConnection) urlCon;

            int rc = httpCon.getResponseCode();
            if (rc >= 200 && rc < 300) {
                InputStreamReader in = new InputStreamReader(httpCon.getInputStream());
                BufferedReader reader = new BufferedReader(in);

                String line;
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                response = response.trim();
                if (response.startsWith("ERROR")) {
                    Log.w("AppManager", "Error while getting driver ratings, server response: " + response);
                    response = null;
                }
            }
            else {
                Log.w("AppManager", "failed to get driver ratings, http response code is: " + rc);
            }
        }
        catch (IOException e) {
            Log.w("AppManager", "failed to get driver ratings", e);
        }

        return response;
    }

    // asks the login quiz status page whether the driver is cleared; on a network error
    // the result falls back to whether the internet is connected
    public static boolean validateDriverStatus(String driverNo){
        String addr;
        String quizClear = "false";
        if(isNorthCab())
            addr = "http://drivers.cabservice.example/driversnorth/jsp/getLoginQuizStatus.jsp?dn="+driverNo+"&cn="+getCabData().getCabNumber();
        else
        addr = "http://drivers.cabservice.example/drivers/jsp/getLoginQuizStatus.jsp?dn="+driverNo+"&cn="+getCabData().getCabNumber();
        HttpURLConnection conn;
        boolean result = false;
         try{
            URL url = new URL(addr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            InputStream is = conn.getInputStream();//stream to read the contents of the page in
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line = "", resp = "";
            String str[];
        
            while((line = br.readLine()) != null)
                   {
                resp += line;
            
            }
            
            str = resp.split("<br>");
            
            if(str.length == 2) quizClear = str[1].split("=")[1];
            
            conn.disconnect();
            result = "true".equals(quizClear);     
         }
         catch(IOException e){
             result = AppUtils.isInternetConnected();
         }
         
        return result;
    }

    private static Double getRate() {
        Double dRate = 0.0;
        try {
            String rate = getEstimatedRate();
            if(rate != null && rate.contains("$")) {
                rate = rate.substring(rate.indexOf("$"));
                String val = rate.split(" ")[0];
                if(val != null) {
                    String val1 = val.replace("$", "");
                    dRate = Double.parseDouble(val1);
                }
            }
        } catch(Exception e) { }

        return dRate;
    }

    public static Double getRate(String rate) {
        Double dRate = 0.0;
        try
        {
            if(rate != null && rate.contains("$")) {
                String val = rate.substring(rate.indexOf("$")).split(" ")[0];
                if(val != null) {
                    String val1 = val.replace("$", "");
                    dRate = Double.parseDouble(val1);
                }
            }
        } catch(Exception e) { }

        return dRate;
    }

    public static long getCurrentOffsetTime() {
        return System.currentTimeMillis() - timeOffset;
    }

    public static void startTaxiMeter(int status) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Driver", driverName);
        map.put("Cab", getCabData().getCabNumber());
        map.put("Customer", cusName);

        map.put("PickupStreet", orderStreet);
        map.put("PickupTown", orderTown);
        map.put("DropOff", destTown);

        startTaxiMeter(map, status);
        backSeat = ++status % 3;
    }

    public static void startTaxiMeter(HashMap<String, String> map) {
        int status = backSeat;
        startTaxiMeter(map, status);
        backSeat = ++backSeat % 3;
    }

    private static void startTaxiMeter(HashMap<String, String> map, int status) {
        String command = "C:\\Windows\\System32\\DisplaySwitch.exe";
        if(status == 1) {
            command += " /extend";
        }
        else {
            command += " /clone";
        }

        executeCommand(command);
        if(status == 1) {
            try { Thread.sleep(2000);} catch(Exception ex) { }
        }
    }

    public static void executeCommand(String command) {
        try {
            SecurityManager sm = System.getSecurityManager();
            System.setSecurityManager(null);
            Process pid = Runtime.getRuntime().exec(command);
            Log.d("AppManager", "executing process: " + pid);
            System.setSecurityManager(sm);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getConfNumber() {
        return confNumber;
    }

    public static boolean hasBackseatMonitor() {
        return (cabData != null && cabData.getBackSeat() != null && !"".equals(cabData.getBackSeat().trim())) || cabData.hasBsmPush();
    }

    public static boolean isBackseatRestrictionEnabled() {
        return bsmRestrictionEnabled;
    }
    public static void setBackseatRestrictionEnabled(boolean enabled) {
        bsmRestrictionEnabled = enabled;
    }

    public static boolean isBackseatMonitorConnected() {
        return bsmConnected;
    }

    public static void setBackseatMonitorConnected(boolean connected) {
        if(connected){
            bsmWarningMessageTime = -1;
            lastBSMConnectedTime = System.currentTimeMillis();

            if(!bsmConnected){
                MsgManager.sendMessage("BNC2 true", true);
            }
        }

        bsmConnected = connected;
    }

    public static void setBSMWarningMessageTime(long bsmWarningMessageTime) {
        AppManager.bsmWarningMessageTime = bsmWarningMessageTime;
    }

    public static long getBSMWarningMessageTime(){
        return bsmWarningMessageTime;
    }

    public static  boolean should106DueToBSM(){
        boolean should106 = false;
        if(isBackseatRestrictionEnabled() && isAmericanTaxiOrBlue() && bsmStatusMessageSent){
            if((!AppManager.getStatusData().cabHasOrderOrMatched() ||
                AppManager.getBSMWarningMessageTime() != -1) &&
                !AppManager.getStatusData().isCabTenSix() &&
                System.currentTimeMillis() > AppManager.getBSMWarningMessageTime() + 300000){
                should106 = true;
            }
        }

        return should106;
    }

    public static long getLastBSMConnectedTime(){
        return lastBSMConnectedTime;
    }

    public static void setLastBSMConnectedTime(long lastBSMConnectedTime) {
        AppManager.lastBSMConnectedTime = lastBSMConnectedTime;
    }

    public static boolean getBSMStatusMessageSent(){
        return bsmStatusMessageSent;
    }

    public static void setBSMStatusMessageSent(boolean isSent){
        bsmStatusMessageSent = isSent;
    }

    public static boolean getRateDeliveredToBSM(){
        return rateDeliveredToBSM;
    }

    public static void setRateDeliveredToBSM(boolean delivered){
        rateDeliveredToBSM = delivered;
    }

    public static boolean shouldRestrictDueToBSM(){
        boolean restricted = false;
        if(hasBackseatMonitor() && isBackseatRestrictionEnabled() && !bsmConnected) {
            restricted = true;
        }
        return restricted;
    }

    public static boolean isValidFleet(String fleetId) {

        boolean isFleet = false;
        if (fleetId != null && !"".equals(fleetId.trim()) && getCabData() != null
        		&& getCabData().getFleetId() != null) {
            isFleet = fleetId.trim().equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanTaxi() {

        boolean isFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isFleet = "1".equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanBlue() {

        boolean isFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isFleet = "17".equalsIgnoreCase(getCabData().getFleetId().trim());
        }

        return isFleet;

    }

    public static boolean isAmericanTaxiOrBlue() {

        boolean isValidFleet = false;
        if (getCabData() != null && getCabData().getFleetId() != null) {
            isValidFleet = ("1".equalsIgnoreCase(getCabData().getFleetId().trim()) ||
                    "17".equalsIgnoreCase(getCabData().getFleetId().trim()));
        }

        return isValidFleet;

    }

    public static boolean isAugusta() {

        return (getCabData() != null && getCabData().getFleetId() != null && "3".equalsIgnoreCase(getCabData().getFleetId().trim()));

    }

    public static boolean isSavannah() {

        return (getCabData() != null && getCabData().getFleetId() != null && "24".equalsIgnoreCase(getCabData().getFleetId().trim()));

    }
    
    public static boolean isSouthCab() {
    	return (getCabData() != null && getCabData().getDivisionId() != null && "2".equals(getCabData().getDivisionId().trim()));
    }
    
    public static boolean isNorthCab() {
    	return (getCabData() != null && getCabData().getDivisionId() != null && "1".equals(getCabData().getDivisionId().trim()));    
    }

    public static boolean isSchoolSpecial() {
        return (getCabData() != null && getCabData().isSchoolSpecial());
    }

    public static int getMinsToIdleForAssignRides() {
        return getCabData() != null ? getCabData().getMinsToIdleForAssignRides() : 0;
    }

    public static int getMinsToPickupForAssignRides() {
        return getCabData() != null ? getCabData().getMinsToPickupForAssignRides() : 0;
    }

    public static boolean shouldDisplayNameOnTopLight() {
        OrderBean orderBean = AppManager.orderBean;

        return orderBean != null && orderBean.shouldDisplayNameOnTopLight();
    }

    public static boolean allowOutOfZoneBroadcasts() {
        return getCabData() == null || getCabData().isAllowOutOfZoneBroadcasts();
    }

    public static void fillSwipeData(CreditCardResponse response) {
        if (response != null) {
            //fill in swipe information
            swipeData.reset();
            swipeData.setApprovalCode(response.getApprovalCode());
            swipeData.setFare(AppUtils.formatNumberToCurrency(response.getFare()));
            swipeData.setTip(AppUtils.formatNumberToCurrency(response.getTip()));
            swipeData.setDiscount(AppUtils.formatNumberToCurrency(response.getDiscount()));
            swipeData.setTax(AppUtils.formatNumberToCurrency(response.getTax()));
            swipeData.setFirstFour(response.getFirstFour());
            swipeData.setLastFour(response.getLastFour());
            swipeData.setSubTotal(AppUtils.formatNumberToCurrency(response.calculateSubTotal()));
            swipeData.setTotal(AppUtils.formatNumberToCurrency(response.calculateTotal()));
        }
    }

    public static String getFleetName() {
        String fleetName = "Taxi Company";

        CabData cabData = AppManager.cabData;
        if (cabData != null && cabData.getFleetId() != null) {
            switch (cabData.getFleetId()) {
                case "1":
                case "17":
                    fleetName = "FleetAlpha";
                    break;
                case "27":
                    fleetName = "FleetBravo";
                    break;
                case "28":
                    fleetName = "FleetEcho";
                    break;
                case "22":
                    fleetName = "FleetCharlie";
                    break;
                case "26":
                    fleetName = "FleetDelta";
                    break;
            }
        }

        return fleetName;
    }

    public static boolean shouldSpeakZoneInToBidMessage() {
        boolean shouldSpeak = false;
        if (isNorthCab() && statusData.isCabTenSix() && !getCabData().isBidWithinAllowedTime()) {
            shouldSpeak = true;
        }

        return shouldSpeak;
    }

    public static boolean isTestCab() {
        return getCabData() != null && getCabData().isTestCab();
    }

    public static String getOrderDetailsToSpeak(OrderBean oBean) {
        StringBuilder sb = new StringBuilder();

        if (oBean != null) {
            String lineSeparator = System.getProperty("line.separator");
            if (AppUtils.isNotEmptyAndNull(oBean.getPickupStreet1())) {
                sb.append("Pickup: ");
                if (AppUtils.isNotEmptyAndNull(oBean.getPickupPlaceName())) {
                    sb.append(oBean.getPickupPlaceName().trim());
                    sb.append(", ");
                }
                if (isNorthCab()) { //skip pickup address for north cabs
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupCity())) {
                        sb.append(oBean.getPickupCity().trim());
                    }
                }
                else { // South Cab and default
                    sb.append(oBean.getPickupStreet1().trim());
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupStreet2())) {
                        sb.append(", ");
                        sb.append(oBean.getPickupStreet2().trim());
                    }
                    if (AppUtils.isNotEmptyAndNull(oBean.getPickupCity())) {
                        sb.append(", ");
                        sb.append(oBean.getPickupCity().trim());
                    }
                }
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getAirline()) && AppUtils.isNotEmptyAndNull(oBean.getFlightNumber())) {
                sb.append("Airline: ");
                sb.append(oBean.getAirline().trim());
                sb.append(" Flight#: ");
                sb.append(oBean.getFlightNumber().trim());
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet1()) || AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                sb.append("Destination: ");
                if (AppUtils.isNotEmptyAndNull(oBean.getDropOffPlaceName())) {
                    sb.append(oBean.getDropOffPlaceName().trim());
                    sb.append(", ");
                }

                if (isNorthCab()) { //skip drop-off street1/2 for north cabs
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                        sb.append(oBean.getDropOffCity().trim());
                    }
                }
                else { // South cab and default
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet1())) {
                        sb.append(oBean.getDropOffStreet1().trim());
                        if (AppUtils.isNotEmptyAndNull(oBean.getDropOffStreet2())) {
                            sb.append(", ");
                            sb.append(oBean.getDropOffStreet2().trim());
                        }
                        sb.append(" ");
                    }
                    if (AppUtils.isNotEmptyAndNull(oBean.getDropOffCity())) {
                        sb.append(", ");
                        sb.append(oBean.getDropOffCity().trim());
                    }
                }
                sb.append(lineSeparator);
            }
            if (oBean.getPickupTime() > 0) {
                sb.append("Due: ");
                sb.append(AppUtils.format(oBean.getPickupTime(), "MMM dd hh:mma"));
                sb.append(lineSeparator);
            }
            if (oBean.getNumPassengers() > 0) {
                sb.append(oBean.getNumPassengers());
                if (oBean.getNumPassengers() == 1) {
                    sb.append(" passenger");
                }
                else {
                    sb.append(" passengers");
                }
                sb.append(lineSeparator);
            }
            if (!isNorthCab()) { // for North Cab do not print customer name
                if (AppUtils.isNotEmptyAndNull(oBean.getCustomerName())) {
                    sb.append("Customer Name: ");
                    sb.append(oBean.getCustomerName().trim());
                }
                sb.append(lineSeparator);
            }
            if (AppUtils.isNotEmptyAndNull(oBean.getConfNumber())) {
                sb.append("Order #: ");
                sb.append(oBean.getConfNumber());
            }
        }

        return sb.toString();
    }

    public static void requestNearbyZones(boolean silent) {
        requestNearbyZones(null, null, silent);
    }    
}
