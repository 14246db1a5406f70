package com.brilator.mdt.app;

import android.content.Context;
import android.util.Log;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.Polygon2D;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.OrderBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import openjdk.java.awt.geom.Point2D;

public class AppManager
{
    //Airport auto ten six area.
    private static Polygon2D ohareBox = null;

    //O'Hare destination area.
	private static Polygon2D ohareDestPolygon = null;

	//order history, keyed by the time the order was received
	private static TreeMap<Long, String> orderMsgs = new TreeMap<>();

	private static String orderState = "IL";
	private static String destStreet = "";
	private static String destTown = "";
	private static PositionProvider posProvider = null;
    
	//driver messages loaded from drivermsgs.txt
	private static ArrayList<String> driverMessages = new ArrayList<String>();
	
    //destination coordinate and zone.
    static Coordinate destCoord = null;
    static ZoneDataBean destZone = null;
    
	/**
	 * Parses an assigned-order message into an OrderBean, one field per line, split on the
	 * platform line separator. Lines that fail to parse are skipped and leave their fields unset,
	 * so callers must allow for any field being empty.
	 */
	private static OrderBean getAssignedOrderBean(String msg) {
		
		OrderBean oBean = new OrderBean();
		oBean.setAssigned(true);
		
		msg = msg.replaceFirst("AR:", "");
		String[] addressParts = msg.split(System.getProperty("line.separator"));
		String part = "";

		boolean isAirportOrder = false;
		boolean isSchoolOrder = false;

		for (int i = 0; i < addressParts.length; i++) {

			part = addressParts[i];

			if (part.startsWith("PLACE:")) {

				// These checks test the start of the whole message, so the airport branch is taken
				// only when the PLACE line comes first.
				if (msg.startsWith("PLACE: Midway")
						|| msg.startsWith("PLACE: MDW")) {
					oBean.setPickupCity("Midway");
					isAirportOrder = true;
				} else if (msg.startsWith("PLACE: O'Hare")
						|| msg.startsWith("PLACE: ORD")) {
					oBean.setPickupCity("O'Hare");
					isAirportOrder = true;
				} else {
					// The place name starts after "PLACE: ". A trailing "+N" sets the passenger
					// count, e.g. "Hilton +3" gives 3.
					oBean.setPickupPlaceName(part.substring(7));
					if (part.contains("+")) {
						try {
							String p = part.substring(
									part.lastIndexOf("+") + 1).trim();
							oBean.setNumPassengers(Integer.parseInt(p));
						} catch (Exception e) {
							// log and ignore
							Log.w("AppManager",
									"failed to extract number of passengers", e);
						}

					}
				}
			} else if (part.startsWith("CELL:")) {
				oBean.setCallbackNumber(part.substring(5).trim());
				AppManager.setCallbackNumber(part);

			} else if (part.startsWith("DUE:")) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"MM-dd HH:mm", Locale.US);
					// Characters 5 to 16 hold "MM-dd HH:mm", e.g. "DUE: 12-30 14:05" gives "12-30
					// 14:05".
					Date date = formatter.parse(part.substring(5, 16));
					Calendar cal = Calendar.getInstance();
					int curYear = cal.get(Calendar.YEAR);
					int curMonth = cal.get(Calendar.MONTH);
					cal.setTime(date);
					int ordMonth = cal.get(Calendar.MONTH);
					int year = curYear;
					// The DUE line carries no year. An order month earlier than the current month
					// is taken as next year, so a January order seen in December gets the
					// following year.
					if (ordMonth < curMonth) {
						year++;
					}
					cal.set(Calendar.YEAR, year);
					oBean.setPickupTime(cal.getTimeInMillis());
				} catch (Exception e) {
					// ignore
				}

			} else if (part.trim().equals("COORDS")) {
				oBean.setPickupEntranceCoords(true);
			} else if (part.startsWith("LAT:")) {
				String[] pos = part.split(" ");
				String lat = pos[0].substring(4);
				String lon = pos[1].substring(4);

				// Coordinates from the LAT line are stored only for O'Hare orders.
				if (msg.startsWith("PLACE: O'Hare") || msg.startsWith("PLACE: ORD")) {
					// The terminal is read from the second line of the message. Terminals 5, 3 and
					// 2 must be tested before the generic "TERMINAL" match, which sends any other
					// terminal to the terminal 1 coordinates.
					if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 5")) {
						oBean.setPickupLat("41.973945");
						oBean.setPickupLon("-87.889617");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 3")) {
						oBean.setPickupLat("41.977449");
						oBean.setPickupLon("-87.897710");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 2")) {
						oBean.setPickupLat("41.977353");
						oBean.setPickupLon("-87.901133");
					} else if (addressParts[1].toUpperCase(Locale.US).contains("TERMINAL 1") 
							|| addressParts[1].toUpperCase(Locale.US).contains("TERMINAL") ) {
						oBean.setPickupLat("41.977082");
						oBean.setPickupLon("-87.904834");
					} else {
						oBean.setPickupLat(lat);
						oBean.setPickupLon(lon);
					}
					oBean.setPickupStreet1(addressParts[1]);
				}

			} else if (part.startsWith("DLAT:")) {
				String[] pos = part.split(" ");
				String lat = pos[0].substring(5);
				String lng = pos[1].substring(5);

				try {
					Coordinate destCoord = new Coordinate(lat, lng);
					oBean.setDropOffLat(lat);
					oBean.setDropOffLon(lng);
					AppUtils.setupCoord(destCoord);

					ZoneDataBean destZone = LocationManager.getInstance()
							.getZone(destCoord);
					oBean.setDropOffZone(destZone);
				} catch (Exception e) {
					// ignore.
				}

			} else if (part.startsWith("NAME:")) {
				oBean.setCustomerName(part.substring(5));
			} else if (part.startsWith("STATE:")) {
				String orderState = part.substring(6).trim();

				// A blank state defaults to IL.
				if ("".equals(orderState.trim())) {
					orderState = "IL";
				}
				oBean.setPickupState(orderState);
			} else if (part.startsWith("CT:")) {// cab type.
				String cabType = part.substring(3).trim();
				if ("8".equals(cabType)) {
					isSchoolOrder = true;
				}
			} else if (part.startsWith("RCODE:")) {
				oBean.setPickupRationalCode(part.substring(6).trim());
			} else if (part.startsWith("DPLACE:")) {
				oBean.setDropOffPlaceName(part.substring(7).trim());
			} else if (part.startsWith("CONF:")) {
				oBean.setConfNumber(part.substring(5).trim());
			} else if (part.startsWith("DEST:")) {
				// The prefix is "DEST:TCODE:" plus one following character. For airport and school
				// orders this line falls through to the TOWN parse below, which relies on the
				// PLACE and CT lines having set the flags earlier in the message.
				if (part.startsWith("DEST:TCODE:")) {
					oBean.setDropOffCity(part.substring(12).trim());
					// only airport and school orders also read the town from this line
					if (!isAirportOrder && !isSchoolOrder) {
						continue;
					}
				}
				// The street lies between "DEST:" and "TOWN:". The town starts one character after
				// "TOWN:", e.g. "DEST:123 MAIN ST TOWN: CHICAGO" gives street "123 MAIN ST" and
				// town "CHICAGO".
				int idx = part.indexOf("TOWN:");
				if (idx > -1) {
					String destStreet = part.substring(5, idx).trim();
					oBean.setDropOffStreet1(destStreet);
					String destTown = part.substring(idx + 6).trim();
					oBean.setDropOffCity(destTown);

					// An O'Hare drop-off with a blank or "- -" street is shown as "O'Hare Airport"
					// with no place name.
					if (("OHARE".equals(destTown))
							&& ("- -".equals(destStreet
									.trim()) || "".equals(destStreet.trim()))) {
						oBean.setDropOffStreet1("O'Hare Airport");
						oBean.setDropOffPlaceName("");
					}
				}
			} else if (part.startsWith("DRCODE:")) {
				oBean.setDropOffRationalCode(part.substring(7).trim()
						.toUpperCase(Locale.US));
			} else if (part.startsWith("DTOWNZONEIDS:")) {
				oBean.setDropOffZoneIds(part
						.substring("DTOWNZONEIDS:".length()).trim());
			} else if (part.contains("Flat Rate:")) {
				if (part.toLowerCase(Locale.US).contains("school ride")) {
					oBean.setEstimatedRate(part
							.replaceFirst("Flat Rate:", "").trim());
				} else {
					oBean.setEstimatedRate(part);
					if (part.startsWith("$")) {
						try {
							// "$45.00 (Flat Rate)" gives a total rate of 45.0.
							String r = part.substring(1,
									part.indexOf("(Flat Rate")).trim();
							float rate = Float.parseFloat(r);
							oBean.setTotalRate(rate);
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} else if (((part.toLowerCase(Locale.US).contains("rate ")) || part
					.toLowerCase(Locale.US).contains(" rate"))
					&& part.contains("$") && part.contains(":")) {
				oBean.setEstimatedRate(part);
			} else if (part.startsWith("TIP:")) {
				boolean isPercent = false;
				try {
					String t = part.substring(4).trim();
					// "$5" stores 5 as an amount, while "15%" stores 15 with the percent flag set.
					if (t.startsWith("$")) {
						t = t.substring(1).trim();
					} else if (t.endsWith("%")) {
						t = t.substring(0, t.length() - 1).trim();
						isPercent = true;
					}
					float tip = Float.parseFloat(t);
					oBean.setTip(tip);
					oBean.setTipAsPercent(isPercent);
				} catch (Exception e) {
					// ignore
				}

			} else if (part.startsWith("NOTOPLIGHT")) {
				oBean.setDisplayNameOnTopLight(false);
			} else if (part.startsWith("SPEC:")) {
				oBean.setSpecialInstructions(part.substring(5).trim());
			} else if (part.trim().startsWith("Corp Spec. Inst.:")) {
				String inst = part.trim().substring(17).trim();
				// "Call ahead Voucher#: 123" splits into instructions "Call ahead" and voucher
				// "123".
				if (inst.contains("Voucher#:")) {
					int idx = inst.indexOf("Voucher#:");
					oBean.setVoucherNumber(inst.substring(idx + 9).trim());
					inst = inst.substring(0, idx).trim();
				}
				oBean.setCorpSpecialInstructions(inst);
			} else if (part.trim().startsWith("Voucher Chrg:")) {
				oBean.setChargeAccount(part.trim().substring(13).trim());
			} else if (part.trim().startsWith("Voucher#:")) {
				oBean.setVoucherNumber(part.trim().substring(9).trim());
			} else if (part.trim().startsWith("BDY:")) {
				oBean.setBodyChargeMessage(part.trim().substring(4).trim());
			} else if (part.trim().startsWith("DISC-AMT:")) {
				try {
					String str = part.trim().substring(9);
					float amt = Float.parseFloat(str);
					oBean.setDiscountPaidByCompany(amt);
				} catch (Exception e) {
					// ignore
				}

			} else if (part.trim().startsWith("Airline:")) {
				try {
					part = part.substring(part.trim().indexOf("Airline:") + 8)
							.trim();
					// "United, Flight#: 123" gives airline "United" and flight number "123".
					String airline = part.substring(0, part.indexOf(","));
					String flightNumber = part.substring(
							part.indexOf("Flight#:") + 8).trim();
					oBean.setAirline(airline);
					oBean.setFlightNumber(flightNumber);
				} catch (Exception e) {
					// ignore.
				}

			} else if (part.startsWith("NAME:") || part.startsWith("CONF:")
					|| part.startsWith("RATE:") || part.startsWith("BDY:")
					|| part.startsWith("DEST:") || part.startsWith("SPEC:")
					|| part.startsWith(" VAN REQUEST")) {
				// nothing to extract from these lines

			} else {
				// figure out how many passengers based on "+"
				int index;
				// The passenger count after "+" is cut off before the street and town checks, e.g.
				// "ST:123 Main +2" gives 2 passengers and "ST:123 Main ".
				if ((index = part.indexOf("+")) != -1) {
					index++;
					try {
						String pass = part.substring(index).trim();
						oBean.setNumPassengers(Integer.parseInt(pass));
					} catch (Exception e) {
						Log.w(
								"AppManager",
								"error while extracting number of passengers",
								e);
					}

					part = part.substring(0, index - 1);
				}

				if (part.startsWith("ST:")) {
					oBean.setPickupStreet1(part.replaceFirst("ST:", " "));
				} else if (part.startsWith("ST2:")) {
					oBean.setPickupStreet2(part.replaceFirst("ST2:", " "));
				} else if (part.startsWith("TOWN:")) {
					oBean.setPickupCity(part.replaceFirst("TOWN:", ""));
				}

			}
		}

		return oBean;
	}
	
	/**
	 * Builds the spoken summary. Coordinate, code and rate lines are skipped so that only the due
	 * time and address text are read aloud.
	 */
	private static void speakAssignedRide(final String msg) {

		StringBuilder sb = new StringBuilder("You have an assigned ride. ");
		String[] addressParts = msg.split(System.getProperty("line.separator"));
		String part = "";

		for (int i = 0; i < addressParts.length; i++) {

			part = addressParts[i];
			String vPart = part.toUpperCase(Locale.US);

			if (part.startsWith("PLACE:") || part.startsWith("CELL:")
					|| part.startsWith("NAME:")
					|| (part.startsWith("LAT:")) || part.startsWith("DLAT:")
					|| (part.startsWith("STATE:")) || (part.startsWith("CT:"))
					|| (part.startsWith("RCODE:"))
					|| (part.startsWith("DPLACE:")) || (part.startsWith("CONF:"))
					|| (part.startsWith("DEST:"))
					|| (part.startsWith("DRCODE:"))
					|| (part.startsWith("DTOWNZONEIDS:"))
					|| (part.contains("(Flat Rate:"))) {

				// do not read this to the driver

			} else if (part.startsWith("DUE:")) {

				sb.append("Due at ");

				sb.append(part.substring(part.length() - 7));

			} else if (part.startsWith("NAME:") || part.startsWith("CONF:")
					|| part.startsWith("RATE:") || part.startsWith("BDY:")
					|| part.startsWith("DEST:") || part.startsWith("SPEC:")
					|| part.startsWith(" VAN REQUEST")) {
				// do not read this to the driver

			} else {

				// The spaces around each abbreviation restrict matches to whole words. An
				// abbreviation at the very start or end of a line is left as it is.
				vPart = vPart.replaceAll(" E ", " EAST ").replaceAll(" W ",
						" WEST ").replaceAll(" S ", " SOUTH ").replaceAll(" N ",
						" NORTH ").replaceAll(" AV ", " AVENUE ").replaceAll(
						" AVE ", " AVENUE ").replaceAll(" TR ", " TRAIL ")
						.replaceAll(" LN ", " LANE ").replaceAll(" BLVD ",
								" BOULLAVARD ").replaceAll(" BLV ",
								" BOULLAVARD ").replaceAll(" PKWY ",
								" PARKWAY ").replaceAll(" ST ", " STREET ")
						.replaceAll(" DR ", " DRIVE ").replaceAll(" CIR ",
								" CIRCLE ").replaceAll(" TER ", " TERRACE ")
						.replaceAll(" RT ", " ROUTE ").replaceAll(" HW ",
								" HIGHWAY ").replaceAll(" RD ", " ROAD ")
						.replaceAll(" CT ", " COURT ");

				int index;
				// The passenger count after "+" is not spoken.
				if ((index = vPart.indexOf("+")) != -1) {

					vPart = vPart.substring(0, index);

				}
				sb.append(vPart);

			}

		}

		showAndSpeakMessage(sb.toString());

	}

	private static void setOHAREAutoTenSixBounds() {

		ohareBox = new Polygon2D();
		ohareBox.addPoint(new Point2D.Double(41.982438,87.898529));

		ohareBox.addPoint(new Point2D.Double(41.982438,87.906554));

		ohareBox.addPoint(new Point2D.Double(41.975834,87.906554));

		ohareBox.addPoint(new Point2D.Double(41.975834,87.898529));
	}

	/**
	 * Points are (latitude, longitude) to match the contains(lat, lng) calls below. The last point
	 * repeats the first to close the outline.
	 */
	private static void setOhareDestPolygon() {
		
		ohareDestPolygon = new Polygon2D();
		ohareDestPolygon.addPoint(new Point2D.Double(41.9755356,-87.9034426)); //87d54'12.391"W 41d58'31.928"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.973709,-87.8861478)); //87d53'10.133"W 41d58'25.352"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9742602,-87.885512)); //87d53'7.843"W 41d58'27.369"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9760599,-87.8855012)); //87d53'7.804"W 41d58'33.816"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9761603,-87.8864121)); //87d53'11.083"W 41d58'34.177"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9764159,-87.8882237)); //87d53'17.605"W 41d58'35.097"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9769514,-87.8915627)); //87d53'29.626"W 41d58'37.025"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9743714,-87.8918827)); //87d53'30.778"W 41d58'27.737"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9750008,-87.8976599)); //87d53'51.576"W 41d58'30.003"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.979878,-87.8961538)); //87d53'46.154"W 41d58'47.561"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9804984,-87.8959889)); //87d53'45.560"W 41d58'49.794"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9827038,-87.8956194)); //87d53'44.230"W 41d58'57.734"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9826386,-87.9028371)); //87d54'10.213"W 41d58'57.499"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9814133,-87.9064043)); //87d54'23.055"W 41d58'53.084"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9767359,-87.9069773)); //87d54'25.118"W 41d58'36.245"N
		ohareDestPolygon.addPoint(new Point2D.Double(41.9755356,-87.9034426)); //87d54'12.391"W 41d58'31.928"N
	}
	
	/**
	 * Returns false until setOhareDestPolygon has built the polygon.
	 */
	public static boolean isInOhareDestPolygon(double lat, double lng) {

		boolean isInAirport = false;

		if (ohareDestPolygon != null) {
			isInAirport = ohareDestPolygon.contains(lat, lng);
		}

		return isInAirport;

	}

	public static boolean isInOhareDestPolygon() {

		boolean isInAirport = false;


		// Returns false when there is no polygon, no provider, or an empty latitude or longitude.
		if (ohareDestPolygon != null && posProvider != null
				&& posProvider != null
				&& AppUtils.isNotEmptyAndNull(posProvider.getPositionData().getLatitude())
				&& AppUtils.isNotEmptyAndNull(posProvider.getPositionData().getLongitude())) {
			isInAirport = ohareDestPolygon.contains(Double.parseDouble(posProvider.getPositionData().getLatitude()), Double.parseDouble(posProvider.getPositionData().getLongitude()));
		}

		return isInAirport;

	}
	
	/**
	 * Appends the time and then the message to orderMsgs.dat. A multi-line message takes several
	 * lines in the file. A write failure is only logged and does not stop the in-memory history
	 * update.
	 */
	public static synchronized void recordOrder(long timeReceived, String msg) {

		OutputStreamWriter outputStreamWriter = null;
		try {

			outputStreamWriter = new OutputStreamWriter(
					UIManager.getInstance().getActivity().openFileOutput(
							"orderMsgs.dat", Context.MODE_APPEND));
			outputStreamWriter.write(timeReceived + "");
			outputStreamWriter.write(System.getProperty("line.separator"));
			outputStreamWriter.write(msg);
			outputStreamWriter.write(System.getProperty("line.separator"));
			outputStreamWriter.flush();

		} catch (Exception e) {
			Log.e("recordOrder", e.getMessage());
		} finally {
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
			} catch (Exception ignore) {
				// ignore
			}
		}
		Long keyToRemove = null;
		try {

			// drop the oldest entry once the history is full
			if (orderMsgs.size() > 20) {
				Set<Map.Entry<Long, String>> st = orderMsgs.entrySet();
				Iterator<Map.Entry<Long, String>> it = st.iterator();
				while (it.hasNext()) {
					Map.Entry<Long, String> me = it.next();
					if (keyToRemove != null
							&& keyToRemove <= me.getKey().longValue()) {
						continue;
					}
					keyToRemove = me.getKey();
				}
			}
			if (keyToRemove != null) {
				orderMsgs.remove(keyToRemove);
			}
		} catch (Exception e) {
			// log and ignore.
			Log
					.w(
							"AppManager",
							"failed to remove item from order messages TreeMap, ignored, exception: " + e.getMessage());
		}

		try {
			if (UIManager.getInstance() != null) {
				// The order enters the history only if displaying it succeeds. A repeated receive
				// time replaces the earlier message.
				UIManager.getInstance().displayOrderMessage(timeReceived, msg);

				// add current order to the history
				orderMsgs.put(timeReceived, msg);
			}
		} catch (Exception e) {
			// log and ignore
			Log
					.w(
							"AppManager",
							"error while putting order message on the order history screen",
							e);
		}

	}

	@SuppressWarnings("resource")
	public static void loadDriverMessages() {
		
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		// A missing resource makes the reader constructor throw. That is caught, and the list
		// stays unchanged.
		try {
			in = AppManager.class.getResourceAsStream("/drivermsgs.txt");
			isr = new InputStreamReader(in);
			br = new BufferedReader(isr);
			String driverMessage = "";
			int i = 0;
			while ((driverMessage = br.readLine()) != null) {
				// Messages are numbered from 1, e.g. "1: text". Each call appends again, so a
				// second call duplicates the list.
				AppManager.driverMessages.add((i + 1) + ": " + driverMessage);
				i++;
			}
		} catch (Exception e) {
			// ignore
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignore) {

			}
			try {
				if (isr != null) {
					isr.close();
				}
			} catch (Exception ignore) {

			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignore) {

			}
		}
	}
	
	/**
	 * Only the first line of driver.dat is read.
	 */
	private static void loadDriverNumber() {

		BufferedReader br = null;
		try {

			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				InputStream inputStream = UIManager.getInstance()
						.getActivity().openFileInput("driver.dat");

				if (inputStream != null) {
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					br = new BufferedReader(inputStreamReader);
					String driverNum = br.readLine();
					if (driverNum != null) {
						driverNum = driverNum.trim();
						// The parse only checks that the value is numeric. Non-numeric text, or a
						// missing file, is logged as not found and the driver number stays unset.
						Integer.parseInt(driverNum);
						AppManager.getCabData().setDriverNumber(driverNum);
					}
				}
			}
		} catch (Exception e) {
			Log.i("AppManager", "saved driver number not found");

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignore) {

			}

		}

	}

}
