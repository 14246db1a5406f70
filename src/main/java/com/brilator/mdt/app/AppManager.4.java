package com.brilator.mdt.app;
import android.util.Log;
import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.Polygon2D;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.R;
import com.brilator.mdt.loc.ProgressToOrder;
import com.brilator.mdt.ui.OrderAcceptedFragment;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.OrderBean;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the state of the single current order in static fields, so every caller shares one order
 * at a time.
 */
public class AppManager {
	private static String cusName = "";
	private static Coordinate ordPos = null;
	private static Polygon2D ohareBox = null;
	private static StatusData statusData = new StatusData();
	private static TreeMap<Long, String> orderMsgs = new TreeMap<Long, String>();
	private static Vector<String> orderVoiceMsgs = new Vector<String>();
	private static String orderInfo = "";
	private static String orderStreet = "";
	private static String orderTown = "";
	private static String orderState = "IL";
	private static String rationalCode = "";
	private static String destStreet = "";
	private static String destTown = "";
	private static String callbackNumber = "";
	static Coordinate pickupCoord = null;
	static Coordinate destCoord = null;
	static ZoneDataBean destZone = null;
	private static String confNumber = "";
	private static OrderBean orderBean = new OrderBean();
	
	
	/**
	 * Parses an order message one line at a time by its prefix and fills the shared orderBean,
	 * which is also the returned object. Later calls mutate that same instance. With isLoad true
	 * it only parses: no accept, no wait, no recording, no sound and no screen change.
	 */
	public static OrderBean handleAddress(long timestamp, String address, boolean isLoad) {
		StringBuffer sbText = new StringBuffer();
		StringBuffer sbVoice = new StringBuffer();
		boolean isAssignedRide = false;
		boolean isAirportOrder = false;
		boolean isSchoolOrder = false;
		boolean dontAddToOrderInfo = false;
		
		try {
			// Messages starting with "AR:" take a separate path. If that path throws, the same
			// text falls through to the normal parser below.
			if(address!=null && address.startsWith("AR:")) {
				return getAssignedOrderBean(address);
			}
		} catch(Exception e) {
			Log.w("AppManager", "error while recording Assigned ride", e);
		}

		String [] tokens;
		String addy;
		// The previous order is wiped only while no order is accepted. Otherwise lines from this
		// message merge into the accepted order's fields.
		if(!isAssignedRide && !getStatusData().isAcceptOrder()) {
			setNoZoneLogin(true);
			ordPos = null;
			ohareBox = null;
			ProgressToOrder.clear();
			cusName = "";
			orderInfo = "";
			orderStreet = "";
			orderTown = "";
			orderState = "IL";
			pickupCoord = null;
			callbackNumber = "";
			setRationalCode("");
			destStreet = "";
			destTown = "";
			destCoord = null;
			setDestRationalCode("");
			destZone = null;
			confNumber = "";
			orderBean.clear();
		}
		
		// Splits on the platform line separator, so a message using other line endings arrives as
		// a single token.
		tokens = address.split(System.getProperty("line.separator"));
		for(int i=0;i<tokens.length;i++) {
			addy = tokens[i];
			String vAddy = addy.toUpperCase(Locale.US);
			if(addy.startsWith("PLACE:")) {
				// Tests the whole message rather than this line, so airport detection works only
				// when the PLACE line comes first.
				if(address.startsWith("PLACE: Midway") || address.startsWith("PLACE: MDW")) {
					orderTown = "Midway";
					orderBean.setPickupCity("Midway");
					isAirportOrder = true;
				}else if(address.startsWith("PLACE: O'Hare") || address.startsWith("PLACE: ORD")) {
					orderTown = "O'Hare";
					orderBean.setPickupCity("O'Hare");
					isAirportOrder = true;
					ProgressToOrder.setOrderType("A");
					ProgressToOrder.setSpeedInMiles(0.056818);
				}else {
					orderBean.setPickupPlaceName(addy.substring(7));
					//check for number of passengers!
					if(addy.contains("+")) {
						try {
							String p = addy.substring(addy.lastIndexOf("+")+1).trim();
							orderBean.setNumPassengers(Integer.parseInt(p));
						} catch(Exception e) {
							Log.w("AppManager", "failed to extract number of passengers", e); 
						}
					}
				}
			}else if(addy.startsWith("CELL:")) {
				orderBean.setCallbackNumber(addy.substring(5).trim());
				setCallbackNumber(addy);
			}else if(addy.startsWith("DUE:")) {
				// Keeps the last seven characters of the line, which is the time-of-day tail.
				vAddy = "Due at " + addy.substring(addy.length() - 7);
				if(!isAssignedRide) {
					try {
						SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
						// For "DUE: 05-14 17:30", characters 5 to 16 give "05-14 17:30". A shorter
						// line throws and is ignored, leaving the due time unset.
						Date idate = formatter.parse(addy.substring(5, 16));
						Calendar cal = Calendar.getInstance();
						long curyms = getCurrentOffsetTime();
						int curYear = cal.get(Calendar.YEAR);
						ProgressToOrder.setLastDistTime(curyms);
						int curMonth = cal.get(Calendar.MONTH);
						cal.setTime(idate);
						int ordMonth = cal.get(Calendar.MONTH);
						// due date has no year; an earlier month means next year
						if(ordMonth < curMonth) curYear++;
						cal.set(Calendar.YEAR, curYear);
						ProgressToOrder.setDueTime(cal.getTimeInMillis());
						orderBean.setPickupTime(cal.getTimeInMillis());
						int timeTilDue = (int) (ProgressToOrder.getDueTime() - curyms);
							// Under 960000 ms (16 minutes) left, or already due, the order is
							// treated as immediate ("I").
							if(curyms >= ProgressToOrder.getDueTime() || timeTilDue < 960000) {
								ProgressToOrder.setSpeedInMiles(0.071022727);
								ProgressToOrder.setOrderType("I");
							}else {
								ProgressToOrder.setSpeedInMiles(0.071022727);
								ProgressToOrder.setOrderType("T");
								int halfTime = timeTilDue / 2;
								// Half the remaining time plus 210000 ms must exceed 900000 ms.
								// That holds only when more than 23 minutes remain. For example,
								// 30 minutes (1800000 ms) gives 900000 + 210000 = 1110000. Between
								// 16 and 23 minutes no check-before value is set.
								if((double)halfTime+210000 > 900000) {
									halfTime = timeTilDue / 2;
									ProgressToOrder.setCheckBeforeMillis(halfTime + 210000);
								}
							}
					}catch(Exception e) {
					}
				}
				sbVoice.append(vAddy);
			}else if(addy.trim().equals("COORDS")) {
				orderBean.setPickupEntranceCoords(true);
			}else if(addy.startsWith("LAT:")) {
				// Each of the two space-separated fields carries a four-character prefix before
				// its value.
				String [] pos = addy.split(" ");
				String lat = pos[0].substring(4);
				String lon = pos[1].substring(4);
				if(address.startsWith("PLACE: O'Hare") || address.startsWith("PLACE: ORD")) {
					// fixed pickup points for the O'Hare terminals
					if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 5")) {
						lat = "41973945"; lon = "-87889617";
						orderBean.setPickupLat("41.973945");
						orderBean.setPickupLon("-87.889617");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 3")) {
						lat = "41977449"; lon = "-87897710";
						orderBean.setPickupLat("41.977449");
						orderBean.setPickupLon("-87.897710");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 2")) {
						lat = "41977353"; lon = "-87901133";
						orderBean.setPickupLat("41.977353");
						orderBean.setPickupLon("-87.901133");
					}else if(tokens[1].toUpperCase(Locale.US).contains("TERMINAL 1") || 
							tokens[1].toUpperCase(Locale.US).contains("TERMINAL")) {
						lat = "41977082"; lon = "-87904834";
						orderBean.setPickupLat("41.977082");
						orderBean.setPickupLon("-87.904834");
					}else {
						orderBean.setPickupLat(lat);
						orderBean.setPickupLon(lon);
					}
					orderStreet = tokens[1];
					orderBean.setPickupStreet1(tokens[1]);
					setOHAREAutoTenSixBounds();
				}
				if(!isAssignedRide) {
					ProgressToOrder.setReadyTime(getCurrentOffsetTime());
					ProgressToOrder.setLastDistTime(getCurrentOffsetTime());
					if(!"".equals(lat.trim()) && !"".equals(lon.trim())) ordPos = new Coordinate(lat, lon);
					try {
						pickupCoord = new Coordinate(lat, lon);
						AppUtils.setupCoord(pickupCoord);
					}catch(Exception e) {}
					// Accepts the order and then blocks the calling thread for three seconds.
					if(!isLoad) {
						statusData.setAcceptOrder(true);
						try {
							Thread.sleep(3000);
						}catch(Exception e) {}
					}
				}
				// Lines that continue here skip the order-info append below, so they never show in
				// the text view.
				continue;
			}else if(addy.startsWith("DLAT:")) {
				String [] pos = addy.split(" ");
				String lat = pos[0].substring(5);
				String lon = pos[1].substring(5);
				try {
					destCoord = new Coordinate(lat, lon);
					orderBean.setDropOffLat(lat);
					orderBean.setDropOffLon(lon);
					AppUtils.setupCoord(destCoord);
					destZone = LocationManager.getInstance().getZone(destCoord);
					orderBean.setDropOffZone(destZone);
				}catch(Exception e) {}
				continue;
			}else if(addy.startsWith("NAME:")) {
				if(!isAssignedRide) {
					cusName = addy.substring(5);
					orderBean.setCustomerName(addy.substring(5));
				}
			}else if(addy.startsWith("STATE:")) {
				if(!isAssignedRide) {
					orderState = addy.substring(6).trim();
					if("".equals(orderState.trim())) orderState = "IL";
					orderBean.setPickupState(orderState);
				}
				continue;
			}else if(addy.startsWith("CT:")) {
				String cabType = addy.substring(3).trim();
				if("8".equals(cabType)) {
					isSchoolOrder = true;
				}
				continue;
			}else if(addy.startsWith("RCODE:")) {
				rationalCode = addy.substring(6).trim();
				orderBean.setPickupRationalCode(addy.substring(6).trim());
				continue;
			}else if(addy.startsWith("DPLACE:")) {
				orderBean.setDropOffPlaceName(addy.substring(7).trim());
				continue;
			}else if(addy.startsWith("CONF:")) {
				confNumber = addy.substring(5).trim();
				orderBean.setConfNumber(confNumber);
			}else if(addy.startsWith("DEST:")) {
				if(addy.startsWith("DEST:TCODE:")) {
					// Skips the 11-character "DEST:TCODE:" prefix plus one more character.
					destTown=addy.substring(12).trim(); 
					orderBean.setDropOffCity(addy.substring(12).trim());
					// DEST text is kept out of the order info unless an earlier PLACE or CT line
					// marked this as an airport or school order. Line order therefore matters.
					if(!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
				int idx = addy.indexOf("TOWN:");
				if(idx > -1) {
					destStreet=addy.substring(5, idx).trim();
					orderBean.setDropOffStreet1(addy.substring(5, idx).trim());
					// idx+6 skips "TOWN:" plus the character after it.
					destTown=addy.substring(idx+6).trim();
					orderBean.setDropOffCity(addy.substring(idx+6).trim());
					if("OHARE".equals(destTown)) {
						if("- -".equals(destStreet.trim()) || "".equals(destStreet.trim())) {
							destStreet="O'Hare Airport";
							orderBean.setDropOffStreet1("O'Hare Airport");
							orderBean.setDropOffPlaceName("");
						}
					}
					if(!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
			}else if(addy.startsWith("DRCODE:")) {
				setDestRationalCode(addy.substring(7).trim().toUpperCase(Locale.US));
				orderBean.setDropOffRationalCode(addy.substring(7).trim().toUpperCase(Locale.US));
				continue;
			}else if(addy.startsWith("DTOWNZONEIDS:")) {
				orderBean.setDropOffZoneIds(addy.substring("DTOWNZONEIDS:".length()).trim());
				continue;
			}else if(addy.contains("Flat Rate:")) {
				dontAddToOrderInfo = true;
				//add following to save school ride fee
				if(addy.toLowerCase(Locale.US).contains("school ride")) {
					orderBean.setEstimatedRate(addy.replaceFirst("Flat Rate:", "").trim());
				}else {
					orderBean.setEstimatedRate(addy);
					if(addy.startsWith("$")) {
						try {
							// For "$25.00 (Flat Rate)" this yields "25.00". A line without "(Flat
							// Rate" throws and leaves the total unset.
							String r = addy.substring(1, addy.indexOf("(Flat Rate")).trim();
							float rate = Float.parseFloat(r);
							orderBean.setTotalRate(rate);
						}catch(Exception e) {}
					}
				}
			}else if((addy.toLowerCase(Locale.US).contains("rate ") || addy.toLowerCase(Locale.US).contains(" rate")) && addy.contains("$") && addy.contains(":")) {
				dontAddToOrderInfo = true;
				orderBean.setEstimatedRate(addy);
			}else if(addy.startsWith("TIP:")) {
				//get tip amount
				try {
					boolean isPercent = false;
					// For "TIP: $5" this gives 5 as an amount. For "TIP: 15%" it gives 15 with the
					// percent flag set.
					String t = addy.substring(4).trim();
					if(t.startsWith("$")) {
						t = t.substring(1).trim();
					}else if(t.endsWith("%")) {
						t = t.substring(0, t.length()-1).trim();
						isPercent = true;
					}
					float tip = Float.parseFloat(t);
					orderBean.setTip(tip);
					orderBean.setTipAsPercent(isPercent);
				}catch(Exception e) {
				}
			}else if(addy.startsWith("NOTOPLIGHT")) {
				dontAddToOrderInfo = true;
				orderBean.setDisplayNameOnTopLight(false);
			}else if(addy.startsWith("SPEC:")) {
				orderBean.setSpecialInstructions(addy.substring(5).trim());
			}
			else if(addy.trim().startsWith("Corp Spec. Inst.:")) {
				String inst = addy.trim().substring(17).trim();
				if(inst.contains("Voucher#:")){
					// For "... Voucher#: 123", the voucher becomes "123" and the instruction keeps
					// only the text before it.
					int idx = inst.indexOf("Voucher#:");
					orderBean.setVoucherNumber(inst.substring(idx+9).trim());
					inst = inst.substring(0, idx).trim();
				}
				orderBean.setCorpSpecialInstructions(inst);
			}
			else if(addy.trim().startsWith("Voucher Chrg:")) {
				orderBean.setChargeAccount(addy.trim().substring(13).trim());
			}
			else if(addy.trim().startsWith("Voucher#:")) {
				orderBean.setVoucherNumber(addy.trim().substring(9).trim());
			}
			else if(addy.trim().startsWith("BDY:")) {
				orderBean.setBodyChargeMessage(addy.trim().substring(4).trim());
			}else if(addy.trim().startsWith("SCH:")) {
				orderBean.setSchoolOrder(true);
			}else if(addy.trim().startsWith("NONAV")) {
				orderBean.setAutoNavigation(false);
			}else if(addy.trim().startsWith("DISC-AMT:")) {
				if(!isLoad) {
					try {
						String str = addy.trim().substring(9);
						float amt = Float.parseFloat(str);
						orderBean.setDiscountPaidByCompany(amt);
						if(UIManager.getInstance()!=null) {
							String msg = "Discounted Ride:\n"+getDiscountText();
							UIManager.getInstance().showAlertDialog(msg);
							speakAsync(msg);
						}
					}catch(Exception e) {
					}
				}				
			}else if(addy.trim().startsWith("Airline:")) {
				try {
					addy = addy.substring(addy.trim().indexOf("Airline:")+8).trim();
					String airline = addy.substring(0, addy.indexOf(","));
					String flightNumber = addy.substring(addy.indexOf("Flight#:")+8).trim();
					orderBean.setAirline(airline);
					orderBean.setFlightNumber(flightNumber);
				}catch(Exception e) {
					
				}
			}else if(addy.startsWith("NAME:") || addy.startsWith("CONF:") || addy.startsWith("RATE:") || 
					addy.startsWith("BDY:") || addy.startsWith("DEST:") || addy.startsWith("SPEC:") || 
					addy.startsWith(" VAN REQUEST")) {
				//don't add.
			}else {
				// Works on the upper-cased copy, so abbreviations match in any case. A match needs
				// a space on both sides, so one at the end of a line stays unexpanded. Only the
				// spoken text is changed; the displayed text keeps the raw line.
				String temp = vAddy;
				temp = temp.replaceAll(" E ", " EAST ");
				temp = temp.replaceAll(" W ", " WEST ");
				temp = temp.replaceAll(" S ", " SOUTH ");
				temp = temp.replaceAll(" N ", " NORTH ");
				temp = temp.replaceAll(" AV ", " AVENUE ");
				temp = temp.replaceAll(" AVE ", " AVENUE ");
				temp = temp.replaceAll(" TR ", " TRAIL ");
				temp = temp.replaceAll(" LN ", " LANE ");
				temp = temp.replaceAll(" BLVD ", " BOULLAVARD ");
				temp = temp.replaceAll(" BLV ", " BOULLAVARD ");
				temp = temp.replaceAll(" PKWY ", " PARKWAY ");
				temp = temp.replaceAll(" ST ", " STREET ");
				temp = temp.replaceAll(" DR ", " DRIVE ");
				temp = temp.replaceAll(" CIR ", " CIRCLE ");
				temp = temp.replaceAll(" TER ", " TERRACE ");
				temp = temp.replaceAll(" RT ", " ROUTE ");
				temp = temp.replaceAll(" HW ", " HIGHWAY ");
				temp = temp.replaceAll(" RD ", " ROAD ");
				temp = temp.replaceAll(" CT ", " COURT ");
				int index = -1;
				// Text after "+" is the passenger count. It is cut from what is spoken.
				if((index = temp.indexOf("+")) != -1) {
					try {
						String pass = temp.substring(index+1).trim();
						orderBean.setNumPassengers(Integer.parseInt(pass));
					} catch(Exception e) {
						Log.w("AppManager", "error while extracting number of passengers", e); 
					}
					temp = temp.substring(0,index);
				}
				if(addy.startsWith("ST:")) {
					orderStreet = temp.replaceFirst("ST:", " ");
					orderBean.setPickupStreet1(temp.replaceFirst("ST:", " "));
				}else if(addy.startsWith("ST2:")) {
					orderBean.setPickupStreet2(temp.replaceFirst("ST2:", " "));
					temp = temp.replaceFirst("ST2:", "");
				}else if(addy.startsWith("TOWN:")) {
					orderTown = temp.replaceFirst("TOWN:", "");
					orderBean.setPickupCity(temp.replaceFirst("TOWN:", ""));
				}
				sbVoice.append(temp);
			}

			// The skip flag applies to one line only and is reset for the next.
			if(dontAddToOrderInfo) {
				dontAddToOrderInfo = false;
			}else {
				sbText.append(addy + System.getProperty("line.separator"));
			}
		}

		if(!isLoad) {
			// Keyed by timestamp, so a second message with the same timestamp replaces the first.
			orderMsgs.put(Long.valueOf(timestamp), sbText.toString());
			orderVoiceMsgs.add(sbVoice.toString());
			final String orderDetails = sbVoice.toString();//for use in inner class
			if(isAssignedRide) {
				address = "AR:"+address;
				AppManager.speakAsync(orderDetails);
			}else if(UIManager.getInstance() != null) {
				// The acceptance sound, then a one-second pause, then the speech. The speech runs
				// in finally, so it plays even if the sound fails.
				new Thread(new Runnable() { public void run() {
					try {
						AppManager.playAudio(R.raw.orderaccepted);
						Thread.sleep(1000);
					}catch(Exception e) {
					}finally {
						AppManager.speakAsync(orderDetails);
					}
				} }).start();
				OrderAcceptedFragment.setNavigationStarted(false);
				UIManager.getInstance().showOrderAcceptedScreen();
			}
			recordOrder(timestamp, address);
		}
		orderInfo = sbText.toString();
		return orderBean;
	}

}
