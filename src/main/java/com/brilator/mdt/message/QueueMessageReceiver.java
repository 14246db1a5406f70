/*
 * Handles each inbound queue message by reading its text (through CdtMessage when it parses) and
 * dispatching on prefixes and keywords to backseat-monitor, dispatcher, order, payment,
 * school-order and zone-position handling. All state it reads or changes is held outside the
 * class: AppManager status flags, swipe data and order message stores, plus the UIManager
 * singleton, which is used only where the code checks it is non-null. The order of checks matters:
 * BSM: text is handled first, then the CAB.COMM, CAB.FLEET and CAB.DEBUG raw prefixes, then a
 * filter that drops messages addressed to another cab, and only then the content branches. Texts
 * containing "Position" go to handleZonePosition, which extracts the zone keypad and queue
 * position and builds the spoken and displayed zone announcement.
 */
package com.brilator.mdt.message;

import android.util.Log;

import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.listener.MessageListener;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.EmailService;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.CabData;
import com.brilator.mdt.app.StatusData;
import com.brilator.mdt.databeans.CreditCardResponse;
import com.brilator.mdt.databeans.SchoolOrderAskLoadedBean;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.NotificationUtils;
import com.brilator.mdt.util.OrderBean;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.message.InboundMessage;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The Class QueueMessageReceiver.
 * Receives queue messages and processes them accordingly
 */
public class QueueMessageReceiver implements Runnable, MessageListener  {

    /** The Constant TAG, used for debugging purposes only */
    private static final String TAG = "QueueMessageReceiver";
    
    /** The Constant POSITIONS_COUNT. */
    static final int POSITIONS_COUNT = 100;
    
    /** The positions. */
    String[] positions = {"Zeroth", "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth", "Ninth",
    		"Tenth", "Eleventh", "Twelfth", "Thirteenth", "Fourteenth", "Fifteenth", "Sixteenth", "Seventeenth",
    		"Eighteenth", "Nineteenth", "Twentieth", "Twenty First", "Twenty Second", "Twenty Third", "Twenty Fourth",
    		"Twenty Fifth", "Twenty Sixth", "Twenty Seventh", "Twenty Eighth", "Twenty Ninth", "Thirtieth", "Thirty First",
    		"Thirty Second", "Thirty Third", "Thirty Fourth", "Thirty Fifth", "Thirty Sixth", "Thirty Seventh", 
    		"Thirty Eighth", "Thirty Ninth", "Fortieth", "Forty First", "Forty Second", "Forty Third", "Forty Fourth",
    		"Forty Fifth", "Forty Sixth", "Forty Seventh", "Forty Eighth", "Forty Ninth", "Fiftieth", "Fifty First",
    		"Fifty Second", "Fifty Third", "Fifty Fourth", "Fifty Fifth", "Fifty Sixth", "Fifty Seventh", "Fifty Eighth",
    		"Fifty Ninth", "Sixtieth", "Sixty First", "Sixty Second", "Sixty Third", "Sixty Fourth", "Sixty Fifth",
    		"Sixty Sixth", "Sixty Seventh", "Sixty Eighth", "Sixty Ninth", "Seventieth", "Seventy First", "Seventy Second",
    		"Seventy Third", "Seventy Fourth", "Seventy Fifth", "Seventy Sixth", "Seventy Seventh", "Seventy Eighth", 
    		"Seventy Ninth", "Eightieth", "Eighty First", "Eighty Second", "Eighty Third", "Eighty Fourth", "Eighty Fifth",
    		"Eighty Sixth", "Eighty Seventh", "Eighty Eighth", "Eighty Ninth", "Ninetieth", "Ninety First",
    		"Ninety Second", "Ninety Third", "Ninety Fourth", "Ninety Fifth", "Ninety Sixth", "Ninety Seventh",
    		"Ninety Eighth", "Ninety Ninth"};

    /** Construct a new QueueMessageReceiver and reset the rate delivered to backseat flag. */
    public QueueMessageReceiver() {
    	// Every new receiver starts with this flag cleared; within this class only a BSM:FARE_ACK
    	// message sets it back to true.
    	AppManager.setRateDeliveredToBSM(false);
	}   

    /**
     * All processing happens in onMessage; running this receiver on a thread performs no work.
     */
    @Override
    public void run() {
			
	}
    
    /* (non-Javadoc)
     * @see com.brilator.listener.MessageListener#onMessage(com.brilator.message.InboundMessage)
     */
    @Override
    public void onMessage(final InboundMessage msg) {
        // Processing runs synchronously on the caller's thread; errors raised inside the main
        // dispatch are logged by handleQueueMessage rather than passed back to the listener's
        // caller.
        handleQueueMessage(msg);
    }

	/**
	 * Most branches end in an early return; only the ALLOWCABCLEAR, STICKY, CONF, ZQuery, Ready,
	 * Auto, Callback, payment, ASSIGNED.RIDE.WARN and default-text branches fall through to
	 * evaluateTextMessage at the end. Any exception thrown inside the try block is caught and
	 * logged with the current text, so one bad message does not stop later ones.
	 */
	private void handleQueueMessage(InboundMessage msg) {
    	// The pattern prints the hour without a leading zero, so a timestamp at 9:07 gives "9:07"
    	// and one at 14:05 gives "14:05"; the result is handed to handleZonePosition.
    	SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.US);
    	String gpsTime;
		long timeValue = 0;
		String message = "";
		// The cab's own MAC address and cab number are read once per message and compared against
		// the parsed message further down to drop traffic addressed to other cabs.
		String macAddress = AppManager.getCabData().getMacAddress();
		String cabNumber = AppManager.getCabData().getCabNumber();
		CdtMessage cmsg = null;
		boolean ignoreCAB = false;
		try {
			// The message timestamp is passed to setTimeOffset for every message, including ones
			// that are later ignored or filtered out.
			timeValue = msg.getTimestamp();
			AppManager.setTimeOffset(timeValue);
			gpsTime = sdf.format(timeValue);
    		message = msg.getData();
    		Log.i(TAG, message);
    		// If CdtMessage cannot parse the payload, cmsg stays null and message keeps the raw
    		// data, so the BSM: prefix checks below still see the unparsed text.
    		try {
    			cmsg = new CdtMessage(message);
    			message = cmsg.getData();
    		}catch(Exception ignore) {
    			
    		}
        	// Every BSM: message ends inside this block with a return; any BSM: text that matches
        	// none of the branches is silently dropped.
        	if(message.startsWith("BSM:")){
        		if(message.startsWith("BSM:CC:")){
        			// Seven characters remove the "BSM:CC:" prefix, so "BSM:CC:12.50" leaves
        			// "12.50" for the fare handler; receiving such a message also counts as proof
        			// the monitor is connected.
        			message = message.substring(7);
        			if(!AppManager.isBackseatMonitorConnected()){
        				AppManager.setBackseatMonitorConnected(true);
        			}
        			if(UIManager.getInstance() != null){
        				UIManager.getInstance().handleBackseatFareMessage(message);
        			}
        			return;
        		}else if(message.startsWith("BSM:NO_CONNECTION")){
        			// When the cab has no backseat monitor configured the whole disconnection
        			// notice is ignored.
        			if(AppManager.hasBackseatMonitor()){
        				boolean showMessage = false;
        				// While on site or with an accepted order a warning is spoken for every
        				// cab; otherwise the spoken and on-screen disconnect notices are skipped
        				// for north cabs.
        				if(AppManager.getStatusData().isOnSite() || AppManager.getStatusData().isAcceptOrder()){
        					AppManager.speakAsync(R.string.BSM_WARNING);
        				}else{
        					if(!AppManager.isNorthCab()) {
        						AppManager.speakAsync(R.string.BSM_DISCONNECTED);
        					}
        				}
        				if(UIManager.getInstance() != null && !AppManager.isNorthCab()){
            				UIManager.getInstance().displayMessage(timeValue, R.string.BSM_DISCONNECTED);
            			}
        				// Example: last check stamped 4 minutes ago (240000 ms, under the 600000
        				// ms window) and the monitor already marked disconnected, so the dialog
        				// appears only if should106DueToBSM is true, which also sends ZOUT. With a
        				// last check 12 minutes ago, or none (-1), the check time is restamped,
        				// "BNC2 false" is sent and the dialog is shown.
        				final long CHECK_PERIOD_TEN_MINUTES = 10 * 60 * 1000; // 10 Min
        				if(AppManager.getCabData().getLastBSMCheck() != -1
        						&& System.currentTimeMillis() - AppManager.getCabData().getLastBSMCheck() < CHECK_PERIOD_TEN_MINUTES){
        					// This reads the connection flag as it stood before this message; it
        					// is cleared only after the decision, so a first disconnect after a
        					// connected period always shows the dialog.
        					if(AppManager.isBackseatMonitorConnected()){
        						showMessage = true;
                			}else if(AppManager.should106DueToBSM()){
                				showMessage = true;
                				MsgManager.sendMessage("ZOUT", true);
                			}
        				}else{
        					final CabData cabData = AppManager.getCabData();
        					cabData.setLastBSMCheck(System.currentTimeMillis());
                			MsgManager.sendMessage("BNC2 false", true);
                			showMessage = true;
        				}
        				// remember when the disconnection warning was first shown
        				if(AppManager.getBSMWarningMessageTime() == -1){
        					AppManager.setBSMWarningMessageTime(System.currentTimeMillis());
        					showMessage = true;
        				}
        				AppManager.setBackseatMonitorConnected(false);
        				if(showMessage && UIManager.getInstance() != null){
        					UIManager.getInstance().showMessageDialog(R.string.title_bsm, R.string.msg_bsm_disconnected, null);
            			}
        				return;
        			}else{
        				return; 
        			}
        		}else if(message.equalsIgnoreCase("BSM:CONNECTED")){
        			// CONNECTED is announced only on the change from disconnected to connected, so
        			// repeated CONNECTED messages stay silent.
        			if(!AppManager.isBackseatMonitorConnected()){
        				AppManager.setBackseatMonitorConnected(true);
        				AppManager.speakAsync(R.string.BSM_CONNECTED);
        				if(UIManager.getInstance() != null){
            				UIManager.getInstance().displayMessage(timeValue, R.string.BSM_CONNECTED);
            			}
        			}
        		}else if(message.equalsIgnoreCase("BSM:ACK") || message.equalsIgnoreCase("BSM:CANCEL")){
        			// ACK and CANCEL also count as proof of a live connection, and the full text
        			// including the BSM: prefix is passed to the UI handler.
        			if(!AppManager.isBackseatMonitorConnected()){
        				AppManager.setBackseatMonitorConnected(true);
        			}
        			if(UIManager.getInstance() != null){
        				UIManager.getInstance().handleBackseatMessage(message);
        			}
        		}else if(message.equalsIgnoreCase("BSM:FARE_ACK")) {
        			AppManager.setRateDeliveredToBSM(true);
        		}
        		return;
        	}
        	// These three prefixes are tested against the raw payload from msg.getData(), not
        	// against the CdtMessage data, and the first two branches skip the cab filter below
        	// entirely.
        	if(msg.getData().startsWith("CAB.COMM:")) {
        		String fMsg = msg.getData().substring("CAB.COMM:".length());
        		// UPLOADLOGS and UPLOADNAVLOGS commands are consumed here with no action, so they
        		// are neither displayed nor spoken.
        		if("UPLOADLOGS".equals(fMsg)) {
        			return;
        		}
        		if("UPLOADNAVLOGS".equals(fMsg)) {
        			return;
        		}
        		if("$$EXIT$$".equals(fMsg)) {
        			UIManager.getInstance().forceExit();
        			return;
        		}
        		// Any other dispatcher command is shown with a "Dispatcher: " label, so
        		// "CAB.COMM:Call base" displays as "Dispatcher: Call base".
        		fMsg = "Dispatcher: " + fMsg;
        		if (UIManager.getInstance() != null) {
            		UIManager.getInstance().displayMessage(timeValue, fMsg);
            	}
        		return;
        	}
        	else if (msg.getData().startsWith("CAB.FLEET:")) {
        		String fMsg = msg.getData().substring("CAB.FLEET:".length());
        		if (UIManager.getInstance() != null) {
            		UIManager.getInstance().displayMessage(timeValue, fMsg);
            	}
        		return;
        	} else if (msg.getData().startsWith("CAB.DEBUG:")) {
        		// Debug messages get a fresh CdtMessage holding only the stripped text, and
        		// ignoreCAB lets them pass the MAC and cab-number filter below.
        		message = message.substring("CAB.DEBUG:".length());
        		ignoreCAB = true;
        	}
        	if(ignoreCAB) {
        		cmsg = new CdtMessage();
        		cmsg.setData(message);
        	}
        	// A normal message is processed only when both its MAC address and its cab number
        	// equal this cab's values; a match on just one of them is not enough.
        	if(!(macAddress.equals(cmsg.getMacAddress()) && cabNumber.equals(cmsg.getCabNumber())) && !ignoreCAB) {
        		return;
        	}
        	message = cmsg.getData(); 
    		// Payloads that are empty or only whitespace end processing here.
    		if("".equals(cmsg.getData().trim())) {
    			return;
    		} else if(message.contains("FILE")) {
            	// The text after the first '|' is split on '|'. For cab 123,
            	// "FILE|C123.WAV|MREADY.WAV|Rewards 5|Auto" gives
            	// ["C123.WAV","MREADY.WAV","Rewards 5","Auto"]; the loop blanks the first entry.
            	// Without any '|', indexOf gives -1, so the whole text is split.
            	String[] messages = message.substring(
            			message.indexOf("|") + 1).split("\\|");
            	int i;
            	boolean showOOZ = false;
                // The cab's own audio name is blanked wherever it appears; MOPENORDER.WAV stops
                // the scan and causes the whole FILE message to be dropped.
                for (i = 0; i < messages.length; i++) {
                	if (messages[i].equals("C" + cmsg.getCabNumber() + ".WAV")) {
                		messages[i] = "";
                	} else if (messages[i].equals("MOPENORDER.WAV")) {
                		showOOZ = true;
                		messages[i] = "";
                		break;
                	}
                }
                if(showOOZ) {
                	return;
                }
                // Keywords are recognised only in the second token (index 1). Tracing the example
                // above gives "Ready. Rewards 5 Auto", with "Auto" passed as the auto-request
                // data.
                if (messages.length > 1 && messages[1].equals("MREADY.WAV")) {
                	String msgText = "Ready.";
                	
                	if(messages.length > 2 && messages[2].startsWith("Rewards")) {
            			msgText += " " + messages[2];
                	} 
                	
                	String autoRequestData = null;
                	if (messages.length > 3 && !("".equals(messages[3].trim()))) {
            			autoRequestData = messages[3].trim();
            			msgText += " " + autoRequestData;
            		}
                	AppManager.getStatusData().setOrderMatched(true);
                	if (UIManager.getInstance() != null) {
                		UIManager.getInstance().displayMessage(timeValue, msgText);
                		UIManager.getInstance().showOrderMatchedScreen(msgText,
                				autoRequestData);
                	}
                	return;
                } else if (messages.length > 1 && messages[1].equals("MCAN.WAV")) {
                	// A cancelled order clears the matched flag and every order-progress flag,
                	// including log-out and 10-6, before the main screen is shown.
                	AppManager.getStatusData().setOrderMatched(false);
                	//set all status to false
                	AppManager.getStatusData().setAcceptOrder(false);
                	AppManager.getStatusData().setOnSite(false);
                	AppManager.getStatusData().setOrderLoaded(false);
                	AppManager.getStatusData().setLogOut(false);
                	AppManager.getStatusData().setCabTenSix(false);
                	if (UIManager.getInstance() != null) {
                	try {
                			UIManager.getInstance().displayMessage(timeValue, R.string.ORDER_CANCELLED);
                			UIManager.getInstance().showMainScreen(true, true);
                	}catch(Exception e) {
                		Log.w(TAG, "error while displaying message and moving to main screen", e);
                	}
                	try {
                		// This pauses the handling thread for 1.5 s between showing the
                		// cancellation and speaking it, and only when a UI instance exists.
                		Thread.sleep(1500);
                	} catch (Exception e) {}
                	
                	}
                	AppManager.speakAsync(R.string.ORDER_CANCELLED);
                	AppManager.playAudio(R.raw.ordercancel);
    				
    				//retrieve double orders list
    				AppManager.retrieveDoubleOrdersList(true);
                	// The double-orders list is refreshed before processBackToPosition runs, the
                	// same order as in the MCONF branch below.
                	MsgManager.processBackToPosition();
    				return;
                } else if (messages.length > 1 && messages[1].equals("MCONF.WAV")) {
                	if (UIManager.getInstance() != null) {
                		UIManager.getInstance().displayMessage(timeValue, R.string.NO_LOAD_CONFIRMED);
					}
                	AppManager.speakAsync(R.string.NO_LOAD_CONFIRMED);
                	//retrieve double orders list
                	AppManager.retrieveDoubleOrdersList(true);
    				MsgManager.processBackToPosition();
    				return;
                } else if(messages.length > 1 && ("DBB.WAV".equalsIgnoreCase(messages[1]))) {
                	// DBB.WAV is consumed with no action.
                	return;
                } else if(messages.length > 1 && ("DBE.WAV".equalsIgnoreCase(messages[1]))) {
                	// Each of these fixed WAV codes maps to one string resource that is shown with
                	// the current offset time, not the message timestamp, and then spoken.
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.BREAK_ENDED);
        			}
        			AppManager.speakAsync(R.string.BREAK_ENDED);
        			return;
                } else if(messages.length > 1 && ("INVDRNUM.WAV".equalsIgnoreCase(messages[1]))) {
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.INVALID_DRIVER_NUM);
        			}
        			AppManager.speakAsync(R.string.INVALID_DRIVER_NUM);
        			return;
                } else if(messages.length > 1 && ("INVPOST.WAV".equalsIgnoreCase(messages[1]))) {
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.INVALID_POST);
        			}
        			AppManager.speakAsync(R.string.INVALID_POST);
        			return;
                } else if(messages.length > 1 && ("AUTONLIC.WAV".equalsIgnoreCase(messages[1]))) {
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.CANNOT_POST);
        			}
        			AppManager.speakAsync(R.string.CANNOT_POST);
        			return;
                } else if(messages.length > 1 && ("AUTONAIRPORTLOADED.WAV".equalsIgnoreCase(messages[1]))) {
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.CANNOT_REG_EMPTY);
        			}
        			AppManager.speakAsync(R.string.CANNOT_REG_EMPTY);
        			return;
                } else if(messages.length > 1 && ("AUTONOTCLEAR.WAV".equalsIgnoreCase(messages[1]))) {
                	if(UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.CAB_NOT_CLEAR_MESSAGE);
        			}
        			AppManager.speakAsync(R.string.CAB_NOT_CLEAR_MESSAGE);
        			return;
                } else if (messages.length > 2 && messages[2].contains("Callback No.")) {
                	AppManager.setCallbackNumber(messages[2].trim());
                	AppManager.speakAsync(messages[2]);
                	if(AppManager.getOrderBean() != null) {
        				AppManager.getOrderBean().setCallbackNumber(messages[2].substring(13).trim());
                	}
                	if (UIManager.getInstance() != null) {
        				UIManager.getInstance().displayMessage(msg.getTimestamp(), messages[2]);
        				UIManager.getInstance().refreshOrderInfo();
        			}
                	// evaluateVoiceMessage is called for its side effects; both outcomes end
                	// processing of this message.
                	if(!(AppManager.evaluateVoiceMessage(messages))) {
                		return;
                	}
                	return;
                } else if(!(AppManager.evaluateVoiceMessage(messages))) {
                	return;
                }
                return;
        	} else if (message.contains("ALLOWCABCLEAR")) {
                // This branch has no return, so the text also reaches evaluateTextMessage at the
                // end.
                MsgManager.processClearCab(true);
        	} else if (message.startsWith("MULTI.ORDER:")) {
        		// Both multi-order and double-order notices trigger the same two-argument refresh
        		// of the double-orders list.
        		AppManager.retrieveDoubleOrdersList(false, true);
        		return;
        	} else if (message.startsWith("DBL.ORDERS:")) {
        		AppManager.retrieveDoubleOrdersList(false, true);
        		return;
        	} else if (message.startsWith("CC.APPROVED:")) {
        		try {
        			message = message.replace("CC.APPROVED:", "").trim();
        			// Fields missing from the JSON keep defaults of -1 for amounts and null for
        			// the code. For {"total_amount":12.5,"tip_amount":2} the text is "Credit Card
        			// Approved: Amount: 12.50, Tip 2.00, Approval Code: null". Malformed JSON is
        			// logged by the catch below.
        			JsonObject jsonObj = (JsonObject) AppUtils.gson.fromJson(message, JsonObject.class);
        			String approval_code = null;
        			if(jsonObj.get("approval_code") != null) {
        				approval_code = jsonObj.get("approval_code").getAsString();
        			}
        			float total_amount = -1;
        			if(jsonObj.get("total_amount") != null) {
        				total_amount = jsonObj.get("total_amount").getAsFloat();
        			}
        			float tip_amount = -1;
        			if(jsonObj.get("tip_amount") != null) {
        				tip_amount = jsonObj.get("tip_amount").getAsFloat();
        			}
        			String _msg = String.format(Locale.US, "Credit Card Approved: Amount: %.2f, Tip %.2f, Approval Code: %s", 
        					total_amount, tip_amount, approval_code);
        			AppManager.recordOrder(timeValue, _msg);
        			AppManager.showAndSpeakMessage(_msg);
        			int titleId = R.string.payment_title;
        			UIManager.getInstance().showMessageDialog(titleId, _msg, null);
        			
        		}catch(Exception e) {
        			Log.w(TAG, "error while trying to show on-hold order notification from message '"+message+"', error message '"+e.getMessage()+"'", e);
        		}
        		return;
        	} else if (message.startsWith("SCH.ENT.LINK:")) {
        		String jsonData = message;
	        	try {
	        		jsonData = jsonData.replace("SCH.ENT.LINK:", "").trim();
	        		JsonObject jsonObj = (JsonObject)AppUtils.gson
						.fromJson(jsonData, JsonObject.class);
					// Both link and address are required; a missing field makes get return null,
					// the call throws, and the catch logs it with no notification shown.
					String link = jsonObj.get("link").getAsString();
					String address = jsonObj.get("address").getAsString();
					//show entrance images link 	
					NotificationUtils.showWebPageLinkNotification(UIManager.getInstance().getActivity(), link, "Entrance Images", address);
	        	}catch(Exception e) {
	        		Log.w(TAG, "error while trying to show on-hold order notification from message '"+jsonData+"', error message '"+e.getMessage()+"'", e);
	        	}
	        	return;
        	} else if (message.startsWith("HOLD.ORDER:")) {
        		String jsonData = message;
	        	try {
	        		jsonData = jsonData.replace("HOLD.ORDER:", "").trim();
	        		JsonObject jsonObj = (JsonObject)AppUtils.gson
						.fromJson(jsonData, JsonObject.class);
					// The on-hold screen needs an integer orderId plus address and time strings;
					// any missing or mistyped field stops the branch before the screen or the
					// speech.
					int orderId = jsonObj.get("orderId").getAsInt();
					String address = jsonObj.get("address").getAsString();
					String time = jsonObj.get("time").getAsString();
					//show on-hold screen (to accept + reject)
					UIManager.getInstance().showHoldOrderScreen(orderId, address, time);
					AppManager.speakAsync("On-Hold Order, please accept or reject!");
	        	}catch(Exception e) {
	        		Log.w(TAG, "error while trying to show on-hold order notification from message '"+jsonData+"', error message '"+e.getMessage()+"'", e);
	        	}
	        	return;
        	} else if (message.startsWith("RET.TO.AIRPORT:")) {
        		String jsonData = message;
	        	try {
	        		jsonData = jsonData.replace("RET.TO.AIRPORT:", "").trim();
	        		JsonObject jsonObj = (JsonObject)AppUtils.gson
						.fromJson(jsonData, JsonObject.class);
					// Both boolean fields must be present; they are passed straight to the
					// return-to-airport screen.
					boolean ord = jsonObj.get("ord").getAsBoolean();
					boolean mdw = jsonObj.get("mdw").getAsBoolean();
					NotificationUtils.showReturnToAirportScreen(UIManager.getInstance().getActivity(), ord, mdw);
					AppManager.speakAsync("Would you be returning to airport, please respond!");
	        	}catch(Exception e) {
	        		Log.w(TAG, "error while trying to show returning to airport notification from message '"+jsonData+"', error message '"+e.getMessage()+"'", e);
	        	}
        		return;
        	} else if (message.startsWith("SCH-")) {
        		// Every SCH- text returns at the end of this block; an SCH- suffix not matched
        		// below is dropped without any effect.
        		if("SCH-ONSITE".equals(message)) {
        			AppManager.speakAsync("School order on-site accepted");
        			SchoolOrderUtils.refreshCurrentWorkingOrder();
        		} else if("SCH-COMPLETE".equals(message)) {
        			AppManager.speakAsync("School order leg completed");
        			SchoolOrderUtils.refreshCurrentWorkingOrder();
        		} else if("SCH-LOADED".equals(message)) {
        			AppManager.speakAsync("School order leg loaded");
        			SchoolOrderUtils.refreshCurrentWorkingOrder();
        			AppManager.sendToBSMPush("SCH-LOADED"); //send to backseat
        		} else if(message.startsWith("SCH-ASK-LOADED:")) {
        			try {
        				// An empty student list is turned into an exception so it takes the same
        				// path as unparsable JSON: logged and reported in an error dialog. The
        				// confirm dialog itself appears only while the UI is visible.
        				SchoolOrderAskLoadedBean lb = AppManager.gson.fromJson(message.replace("SCH-ASK-LOADED:", ""), SchoolOrderAskLoadedBean.class);
        				if(lb.getStudents().size() <= 0) {
        					throw new Exception("No students found in the loaded confirmation request, raw message '" + message + "'");
        				}
        				AppManager.speakAsync("School order loaded confirmation request received");
        				if(UIManager.getInstance() != null && UIManager.getInstance().isVisible()) {
        					UIManager.getInstance().showSchoolOrderConfirmLoadNoLoadDialog(lb.getSfdcOrderNumber(), lb.getSfdcLegId(), lb.getStudents(), true);	
        				}
        			}catch(Exception e) {
        				Log.w(TAG, "error while trying to ask whether the school order was loaded, message received '" + message + "', error message '" + e.getMessage() + "'", e);
        				if(UIManager.getInstance() != null) {
        					UIManager.getInstance().showMessageDialog(R.string.err, "Error processing school order loaded request, please check if you have any school orders that still need to be mark loaded or no load.", null);
        				}
        			}
        		} else if("SCH-ONSITE-DENIED".equals(message)) {
        			AppManager.showAndSpeakMessage("School order on-site denied, please drive to the pickup address and request again");
        		} else if("SCH-COMPLETE-DENIED".equals(message)) {
        			AppManager.showAndSpeakMessage("School order leg completion denied, please drive to the destination address and request again");
        		} else if("SCH-REFRESH".equals(message)) {
        			SchoolOrderUtils.refreshCurrentWorkingOrder();
        		} else if("SCH-SHOW-CURRENT".equals(message)) {
        			SchoolOrderUtils.showCurrentWorkingOrder();
        		} else if("SCH-TRANS-CURRENT".equals(message)) {
        			SchoolOrderUtils.showCurrentWorkingOrder();
        			AppManager.showAndSpeakMessage("You have a school order, continue working via the school orders screen for this order.");
        		} else if(message.startsWith("SCH-NOLOAD:")) {
        			// The text after the prefix is the dialog body; the alert and its spoken text
        			// appear only when a UI instance exists, but the sound and the fixed
        			// confirmation are always played.
        			message = message.replaceFirst("SCH-NOLOAD:", "");
        			
        			AppManager.playAudio(R.raw.school_noload);
        			AppManager.speakAsync("School order no Load confirmed!");
    				if (UIManager.getInstance() != null) {
                		UIManager.getInstance().showAlertDialog(message);
            			AppManager.speakAsync(message);
        			} 
        		} else if(message.startsWith("SCH-ASSIGNED:")) {
        			message = message.replaceFirst("SCH-ASSIGNED:", "");
        			
        			AppManager.playAudio(R.raw.school_assigned);
        			if (UIManager.getInstance() != null) {
                		UIManager.getInstance().showAlertDialog(message);
            			AppManager.speakAsync(message);
        			}
        		} else if(message.startsWith("SCH-READY:")) {
        			AppManager.playAudio(R.raw.readyalarm);
        			String schMsg = "You have a school order due soon. Please check you school list.";
        			if (UIManager.getInstance() != null) {
        				UIManager.getInstance().showAlertDialog(schMsg);
        			}
            		AppManager.speakAsync(schMsg);
                }
        		return;
        	} else if(message.startsWith("STICKY:")) {
        		// The sticky text is shown and spoken only when a UI instance exists, then also
        		// handed to evaluateTextMessage.
        		message = message.replaceFirst("STICKY:", "");
        		if (UIManager.getInstance() != null) {
            		UIManager.getInstance().showAlertDialog(message);
    				AppManager.speakAsync(message);
    			}
        	} else if(message.contains("CONF:")) {
        		// handleAddress builds the order from the message. An assigned ride is spoken and
        		// recorded, falling back to a generic spoken notice if its details fail; for an
        		// unassigned order "#" is sent after the double-orders refresh.
        		OrderBean oBean = AppManager.handleAddress(timeValue, message, false);
        		if (oBean.isAssigned()) {
        			try {
        				String fMessage = AppManager.getOrderDetailsToSpeak(oBean);
        				AppManager.speakAsync("You have an assigned ride. " + fMessage);
                		AppManager.recordOrder(timeValue, fMessage);
        			}catch(Exception e) {
                    	AppManager.showAndSpeakMessage("You have an assigned ride. Please check you assigned ride list.");
                    }            		
            	}
        		//retrieve double orders list
        		AppManager.retrieveDoubleOrdersList(true);

            	if (!oBean.isAssigned())
                    MsgManager.sendMessage("#", false);

        	} else if (message.startsWith("ZQuery")) {
        		boolean skipLicensedUnlicensed = false;
        		if(AppManager.getCabData() != null) {
        			String fleetId = AppManager.getCabData().getFleetId();
        			// The fleet id is trimmed and compared with two fixed ids; a match tells the
        			// zone-query screen to skip its licensed/unlicensed step.
        			if(fleetId != null && ("22".equalsIgnoreCase(fleetId.trim()) || "27".equalsIgnoreCase(fleetId.trim()))) {
        				skipLicensedUnlicensed = true;
        			}
        		}
        		if(UIManager.getInstance() != null) {
        			UIManager.getInstance().showZoneQueryScreen(message, skipLicensedUnlicensed);
        		}
        	} else if (message.startsWith("Ready")) {
            	// "Ready:1234" splits into ["Ready","1234"], giving the text "Ready for 40 sec."
            	// and storing "1234" as the last order id. Text without a colon is neither shown
            	// nor spoken but still reaches evaluateTextMessage.
            	String[] str = message.split(":");
            	if (str.length > 1) {
            		message = str[0] + " for 40 sec.";
            		AppManager.setLastOrderId(str[1]);
                	AppManager.speakAsync(message + ".", true);
            		if (UIManager.getInstance() != null) {
	    				UIManager.getInstance().displayMessage(timeValue, message);
	    			}
            	}
        	} else if (message.startsWith("Rewards")) {
        		return;
        	}else if (message.startsWith("Auto How Long")) {
        		// evaluated as a text message below
        	} else if (message.startsWith("Auto Distance Request")) {
        		// evaluated as a text message below
        	} else if (message.trim().startsWith("Callback No.")) {
        		// substring(13) removes the 13-character "Callback No. " prefix, so "Callback No.
        		// 42" stores "42" on the current order bean.
        		AppManager.setCallbackNumber(message.trim());
            	AppManager.speakAsync(message);
            	if(AppManager.getOrderBean() != null) {
            		AppManager.getOrderBean().setCallbackNumber(message.substring(13).trim());
            	}
            	if (UIManager.getInstance() != null) {
        			UIManager.getInstance().displayMessage(msg.getTimestamp(), message);
        			UIManager.getInstance().refreshOrderInfo();
        		}
        	} else if (message.startsWith("BSM-CC-RESULT:")) {
            	try {                    
            		// substring(14) drops "BSM-CC-RESULT:". An approved result is stored in the
            		// order message map under the message timestamp, in the voice list and in the
            		// order record; a full (non-partial) approval on the fleet with id "1" also
            		// triggers the belongings reminder.
            		CreditCardResponse ccResponse = AppManager.gson.fromJson(message.substring(14).trim(), CreditCardResponse.class);
            		if(ccResponse != null) {
            			AppManager.fillSwipeData(ccResponse);
            			message = ccResponse.getMessage();
            			if(!ccResponse.isApproved()) {
            				message = "Credit Card Denied: "+message;
            			}
            			AppManager.speakAsync(message);
            			if (UIManager.getInstance() != null) {
            				UIManager.getInstance().displayMessage(msg.getTimestamp(), message);
            			} 
            			if(ccResponse.isApproved()) {
            				AppManager.getOrderMessages().put(timeValue, message);
            				AppManager.getOrderVoiceMessages().add(message);      
            				AppManager.recordOrder(timeValue, message);
            				AppManager.speakAsync(message);
            				
            				if(!ccResponse.isPartial() && AppManager.getCabData() != null 
            						&& AppManager.getCabData().getFleetId().equals("1")) {
            					AppManager.showAndSpeakMessage(R.string.BELONGINGS_REMINDER, true, 1, 2000);
            				}
            			}
            		}
            	}catch(Exception e) {
            		Log.w(TAG, "error while processing the credit card transaction response, response '"+message+"', error '"+e.getMessage()+"'", e);
            	}
        	} else if (message.startsWith("Credit Card Approved")) {
            	boolean appPayment = false;
            	if(message.contains("App Payment: ")) {
            		appPayment = true;
            		message = message.replaceFirst("App Payment: ", "").trim();
            	}
            	AppManager.getOrderMessages().put(timeValue, message);
    		 	AppManager.getOrderVoiceMessages().add(message);      
				AppManager.recordOrder(timeValue, message);
    		 	//reset swipe data with the approved amount if its total is empty or not positive
    		 	String[] creditCardDataInfo = message.split(";");
    		 	// The text is split on ';': the second part, minus its first 7 characters, is the
    		 	// approval code, and the first part from its '$' onward is the total. Without a
    		 	// ';' the index lookup throws and the outer catch ends processing of the message.
    		 	String approvalCode = creditCardDataInfo[1].substring(7);
    		 	String total = null;
    		 	try {
    		 		total = creditCardDataInfo[0].substring(creditCardDataInfo[0].indexOf("$")).trim();
    		 		boolean resetSwipe = false;
    		 		// Swipe data is rebuilt from the approved total for app payments, or when the
    		 		// stored total is missing, blank, non-numeric or not above zero. A stored "0"
    		 		// is replaced by a fare of "25.00" from "$25.00", while a stored "18.40" is
    		 		// kept and only the approval code is set.
    		 		if(appPayment == false && AppManager.swipeData.getTotal() != null && !"".equals(AppManager.swipeData.getTotal().trim())) {
    		 			try{
    		 				float f = Float.parseFloat(AppManager.swipeData.getTotal());
    		 				if(f<=0) resetSwipe = true;
    		 			}catch(Exception e){
    		 				resetSwipe = true;
    		 			}    		 			  
    		 		} else {
    		 			resetSwipe = true;
    		 		}
    		 		if(resetSwipe) {
        		 		AppManager.swipeData.reset();    
        		 		AppManager.swipeData.setFare(total.replace("$", ""));
        		 		// Total and subtotal are both derived from the new fare, so all three
        		 		// values agree after a reset.
        		 		AppManager.swipeData.setTotal(AppManager.swipeData.getFare(true));
        		 		AppManager.swipeData.setSubTotal(AppManager.swipeData.getTotal());
    		 		}
    		 	}catch(Exception ignore) {}
    		 	AppManager.swipeData.setApprovalCode(approvalCode);
    		 	
	            if (UIManager.getInstance() != null) {
        			UIManager.getInstance().displayMessage(msg.getTimestamp(), message, false);        			
        			int titleId = R.string.payment_title;
        			String finalMessage = "";
        			// App payments use their own title and put the localized app-payment text,
        			// followed by a blank line, ahead of the approval text.
        			if(appPayment) {
        				titleId = R.string.app_payment_title;
        				finalMessage = UIManager.getInstance().getString(R.string.app_payment_message);
        				if(finalMessage == null) {
        					finalMessage = "";
        				}else{
        					finalMessage += "\n\n";
        				}
        			}
        			UIManager.getInstance().showMessageDialog(titleId, finalMessage+message, null);
        		}
	            AppManager.speakAsync(message);   
	            // The email-receipt flag is read before BackSeatData.reset runs.
	            if(BackSeatData.isEmailReceipt()) {
	            	EmailService.sendReceiptEmail(AppManager.swipeData);
	            }
	            //notify the backseat about the payment
	            BackSeatData.reset();
	            if(total != null && !"".equals(total.trim())) {
	            	// The total keeps its dollar sign, so the backseat receives, for example,
	            	// "PAYMENT:$25.00".
	            	MsgManager.sendToBackSeat("PAYMENT:"+total);
	            } else {
	            	MsgManager.sendToBackSeat("CLEARFARE");
	            }
	            if(AppManager.isAmericanTaxi()) {
					AppManager.showAndSpeakMessage(R.string.BELONGINGS_REMINDER, true, 1, 2000);
				}
        	} else if (message.startsWith("Partial Payment")) {
        		AppManager.getOrderMessages().put(timeValue, message);
        	 	AppManager.getOrderVoiceMessages().add(message);
        	 	AppManager.recordOrder(timeValue, message);
        	 	AppManager.speakAsync(message);
            	if (UIManager.getInstance() != null) {
            		UIManager.getInstance().displayMessage(msg.getTimestamp(), message);        			
        		} 
        	 	 
        	} else if (message.startsWith("Corporate Payment")) {
        		// Corporate and coupon payments are recorded unconditionally but shown and spoken
        		// only when a UI instance exists, whereas partial payments are spoken either way.
        		AppManager.getOrderMessages().put(timeValue, message);
        	 	AppManager.getOrderVoiceMessages().add(message);          	
            	AppManager.recordOrder(timeValue, message);
            	if (UIManager.getInstance() != null) {
            		UIManager.getInstance().showAlertDialog(message);
            		UIManager.getInstance().displayMessage(msg.getTimestamp(),message);
            		AppManager.speakAsync(message);
            	}
            	
        	} else if (message.startsWith("Coupon Code Payment")) {
        		AppManager.getOrderMessages().put(timeValue, message);
        	 	AppManager.getOrderVoiceMessages().add(message);
            	AppManager.recordOrder(timeValue, message);
            	if (UIManager.getInstance() != null) {
            		UIManager.getInstance().showAlertDialog(message);
            		UIManager.getInstance().displayMessage(msg.getTimestamp(),message);
            		AppManager.speakAsync(message);
            	}
            	
        	} else if (message.startsWith("Credit Card Denied:")) { 
        		// The backseat receives only the reason after the prefix, as "DECLINED:<reason>",
        		// while the driver hears and sees the full denial text.
        		String swipeMessage = message.replace("Credit Card Denied:", "").trim();
            	MsgManager.sendToBackSeat("DECLINED:"+swipeMessage);
        		AppManager.speakAsync(message);
            	if (UIManager.getInstance() != null) {
            		UIManager.getInstance().displayMessage(msg.getTimestamp(),message);
            	}          	
        	} else if (message.startsWith("ASSIGNED.RIDE.WARN:")) {
        		// The warning text is logged to the message list without being spoken, then shown
        		// in a dialog that plays its own warning audio.
        		message = message.replace("ASSIGNED.RIDE.WARN:", "");
        		if (UIManager.getInstance() != null) {
        			UIManager.getInstance().displayMessage(msg.getTimestamp(), message, false);
        			UIManager.getInstance().showMessageDialogWithAudio(R.string.assigned_ride_warning, message, null, 
        					R.raw.assigned_ride_warning, true, true);
        		}
        	} else {
        		// Each registration notice sets the no-zone-login flag and drops its instruction
        		// sentence before display; the loaded notice also marks the order as loaded.
        		if (message.startsWith("You are registered in route.")) {
        			AppManager.setNoZoneLogin(true);
        			message = message.replace(" Please hit 500-F2 when you arrive at pickup.", "");
        		} else if (message.startsWith("You are registered at pickup.")) {
        			AppManager.setNoZoneLogin(true);
        			message = message.replace(" Please hit 6-F2 when customer is in cab.", "");
        		} else if (message.startsWith("You are registered loaded.")) {
        			AppManager.orderLoaded();
        			AppManager.setNoZoneLogin(true);
        			message = message.replace(" Please zone in when clear.", "");
        		}
        		// replaceAll treats the pattern as a regular expression whose dot matches any
        		// character, so any character followed by "WAV" is removed along with it.
        		message = message.replaceAll(".WAV", "");
        		String msgStr = message;
        		int startsAt = msgStr.indexOf("Driver:");
        		// Text from "Driver:" onward is cut together with the single character before it;
        		// a match at index 0 leaves the text unchanged.
        		if(startsAt > 0) {
        			msgStr = msgStr.substring(0, startsAt-1);
        		}
        		//position based zone switching
        		int position = msgStr.indexOf("Position");
        		// A successful zone-position parse returns here, skipping the plain display, the
        		// speech and evaluateTextMessage; if parsing throws, the text is shown and spoken
        		// like any other message.
        		if(position > -1) {
        			try {
        				handleZonePosition(msgStr, position, gpsTime);
        				return;
        			} catch(Exception ignore) {}
        		}
        		if (UIManager.getInstance() != null) {
        			UIManager.getInstance().displayMessage(timeValue, msgStr);
        		}
        		// Dashes in the 10-8 and 10-7 codes are replaced with spaces only in the spoken
        		// copy; the displayed text keeps them.
        		msgStr = msgStr.replace("10-8", "10 8");
        		msgStr = msgStr.replace("10-7", "10 7");
        		AppManager.speakAsync(msgStr+".");
        	}
        	// Reached only by branches that do not return, and it receives message, which still
        	// holds any "Driver:" part cut from the displayed copy.
        	AppManager.evaluateTextMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "error while handling queue message '"+message+"'" , e);
        }
    }	
    
    /**
     * Parses the zone keypad and queue position from text of the form "Zone <keypad> Position
     * <n>", updates zone and status state, and announces the result. For "Zone 12 Position 3",
     * zoneAt is 0 and position is 8, so substring(5, 7) gives keypad "12" and the position value
     * is 3. A keypad of "null" means the cab is out of zone; if logout was pending it is logged
     * back in instead. When text precedes "Zone", the offset becomes 2 to skip one more separator
     * character before "Position". Parse failures throw to the caller, which then falls back to
     * plain display.
     */
    private void handleZonePosition(String message, int position, String timestamp)
			throws Exception {
    	// The no-zone-login flag set by registration notices is cleared by every zone-position
    	// message.
    	AppManager.setNoZoneLogin(false); //reset
		int zoneAt = message.indexOf("Zone");
		String prefix = message.substring(0, zoneAt);// to display in text
		int offset = 1;
		if(zoneAt > 0) {
			offset = 2;
		}
		String zoneKeypad = message.substring(zoneAt+5, position-offset); 
		// A "null" keypad marks the cab 10-6 and unavailable; a pending logout turns into a login
		// that sends the current position's zone, otherwise an out-of-zone notice is given and the
		// main screen shown.
		if("null".equals(zoneKeypad.trim())) {
			final StatusData statusData = AppManager.getStatusData();
			statusData.setCabTenSix(true);
		    if (UIManager.getInstance() != null) {
		    	UIManager.getInstance().setCabUnavailable();
			}
		    if(statusData.isLogOut()) {
		    	statusData.setLogOut(false);
		    	AppManager.showAndSpeakMessage(R.string.CAB_LOG_IN);
		    	if(UIManager.getInstance() != null) {
		    		UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.YOU_OUT_OF_ZONE );
		    	}
		    	AppManager.sendZoneChangeMessage(AppManager.getPosProvider().getPositionData().getZone());
		 	}else {
		 		//if zone entry is null, then cab out of zone (106)
				AppManager.speakAsync(R.string.CAB_OUT_ZONE);
				if(UIManager.getInstance() != null) {
					UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(),R.string.YOU_OUT_OF_ZONE );
					UIManager.getInstance().showMainScreen();
				}
		 	}
			return;
		}
		
		// While a destination zone is set, neither the last zone keypad nor the current zone is
		// updated from this message.
		if(AppManager.getStatusData().getDestZone() == null) {
			//no destination zone set, set last zone
			AppManager.setLastZoneKeypad(zoneKeypad);
		}
		String zoneName = zoneKeypad;
		ZoneDataBean cZone = AppManager.getPosProvider().getPositionData().getZone();
		String curZone = null;
		if(cZone != null){
			curZone = cZone.getZoneKeypad();
		}
		if(!zoneKeypad.equalsIgnoreCase(curZone)) {
			//update current zone only if destination zone is not set
			if(AppManager.getStatusData().getDestZone() == null) {
				// The current zone is replaced only when the keypad differs, case-insensitively,
				// from the zone already held by the position provider.
				ZoneDataBean zb = LocationManager.getInstance().getZone(zoneKeypad);	
				AppManager.getPosProvider().getPositionData().setZone(zb);
			}
		}
		//check if logging in or out
		final StatusData statusData = AppManager.getStatusData();
		// A pending logout ends here: a zone change is sent only when a previous zone existed and
		// differs, with CAB_LOG_IN announced for a new zone and CAB_IN_ZONE for the same one.
		if(statusData.isLogOut()) {
			statusData.setLogOut(false);
			//if zone entry differs from the old zone, send a zone change
			if(!zoneKeypad.equalsIgnoreCase(curZone)) {
				if(curZone != null) {
					AppManager.sendZoneChangeMessage(AppManager.getPosProvider().getPositionData().getZone());
				}
				AppManager.showAndSpeakMessage(R.string.CAB_LOG_IN);
			} else {
				AppManager.showAndSpeakMessage(R.string.CAB_IN_ZONE);
			}				
			MsgManager.clearCabStatus();
			if(UIManager.getInstance() != null) {
				UIManager.getInstance().showMainScreen();
			}
			return;
		}
		if(!"null".equals(zoneKeypad)) {
			// The zone name is looked up from the trimmed keypad and defaults to an empty string;
			// with no destination zone the cab is also marked as having no order.
			zoneName = AppUtils.getZoneName(zoneKeypad.trim());
			if(zoneName == null){
				zoneName = "";	
			}			
			//check if not in any order
			if(AppManager.getStatusData().getDestZone() == null) {
				AppManager.getStatusData().setNoOrder();
			}
		}			
		String cMessage = message; //cMessage is a copy for later use
		String secondPosData = "";
		// A comma marks a second position part. Without one, "Zone 12 Position 3" leaves "Position
		// 3", which becomes 3 once "Position " is removed and the rest trimmed.
		int secondPosition = message.indexOf(","); //check if more position data
		if(secondPosition > -1) {
			message = cMessage.substring(position, secondPosition);
			secondPosData = cMessage.substring(secondPosition);
		} else {						
			message = cMessage.substring(position);
		}			
		message = message.replaceAll("Position ", "");
		int posValue = Integer.parseInt(message.trim());
		String _prefix = null;				
		try {
			ZoneDataBean zdb = LocationManager.getInstance().getZone(zoneKeypad);
			// A zone label is used only when it is non-empty and not the literal backslash-N
			// string, giving the prefix "You are in <label>, zone ".
			if(zdb != null && (AppUtils.isNotEmptyAndNull(zdb.getZoneLabel()) && !zdb.getZoneLabel().equalsIgnoreCase("\\N"))) {
				_prefix = zdb.getZoneLabel().trim() + ", zone ";
			}	
		}catch(Exception e) {/*ignore*/}
		// Prefix precedence: zone label first, then "In zone " when no text came before "Zone",
		// otherwise that leading text followed by " Zone;".
		if(_prefix != null) {
			prefix = "You are in " + _prefix;
		} else if("".equals(prefix.trim())) {
			prefix = "In zone ";
		} else {
			prefix = prefix + " Zone;";
		}
		if(AppManager.isAmericanTaxiOrBlue()) {
			String zoneSpeech = AppUtils.getZoneSpeech(zoneName);
			String zoneMsg = prefix + zoneSpeech;
			// Positions below POSITIONS_COUNT are spoken as ordinals, so 3 becomes "Third", and
			// the display shows the original message; 150 is spoken as "Position 150" and that
			// sentence is displayed.
			if(posValue<POSITIONS_COUNT) {
				message = zoneMsg + ", " + positions[posValue];
				zoneName = cMessage;
			} else {
				message = zoneMsg + ", " + "Position " + posValue;
				zoneName = message;
			}
		} else {
			//show zone name and key pad
			ZoneDataBean zdb = LocationManager.getInstance().getZone(zoneKeypad);
			message = prefix + zdb.getZoneName() + ", Position " + posValue;
			// The last character of the prefix is dropped before the zone name, so "In zone "
			// yields "In zone <name> (12), Position 3".
			zoneName = prefix.substring(0, prefix.length() - 1) + " " + zdb.getZoneName() + " (" + zoneKeypad +"), Position " + posValue;
		}
		int pos = secondPosData.indexOf("Position");
		if(pos > -1) {
			String replaceStr = secondPosData.substring(pos).replaceAll("Position ", "");
			// posValue is overwritten by the second position's number, so when a second part
			// exists it decides the posted check below.
			posValue = Integer.parseInt(replaceStr.trim());
			secondPosData = secondPosData.substring(0, pos);
			if(posValue<POSITIONS_COUNT) {
				secondPosData = secondPosData + ", " + positions[posValue];
			} else {
				secondPosData = secondPosData + " Position " + posValue;
			}
		}
		// A nonzero position is announced and shown, and cab status is cleared unless the cab is
		// flagged both as posted and as posted from an expanded zone; position 0 on a cab that is
		// not posted marks it 10-6 and unavailable.
		if(posValue != 0){
			//cab is posted
			if(!AppManager.getStatusData().isCabPosted() || !AppManager.getStatusData().isCabPostedFromExpandedZone()){
				MsgManager.clearCabStatus();
			}
			String msg = message + ". " + secondPosData +".";
			AppManager.speakAsync(msg);
			if(UIManager.getInstance() != null) {
				UIManager.getInstance().displayMessage(AppManager.getCurrentOffsetTime(), zoneName);
				UIManager.getInstance().showMainScreen();
			}
		}else if(!AppManager.getStatusData().isCabPosted()){
			AppManager.getStatusData().setCabTenSix(true);
	    	if(UIManager.getInstance() != null) {
	    		UIManager.getInstance().setCabUnavailable();
	    		UIManager.getInstance().showMainScreen();
			}			
		}
	}    
}
