package com.brilator.mdt.app;
import android.util.Log;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.exceptions.ConnectionException;
import com.brilator.mdt.exceptions.ServerErrorException;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 *         Application manager class. It retrieves cab information.
 * 
 */
public class AppManager {
	private static StatusData statusData = new StatusData();
	private static CabData cabData = new CabData();

	

	private static TreeMap<Long, String> orderMsgs = new TreeMap<Long, String>();
	private static Vector<String> orderVoiceMsgs = new Vector<String>();
	private static PositionProvider posProvider = null;
	public static String primaryURL = "http://dispatch.example:8080/AT";

	public static synchronized void saveDriverNumber(final String driverNumber) {
		// check whether it is valid
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			OutputStreamWriter outputWriter = null;
			try {
				getCabData().setDriverNumber(driverNumber);
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("driver.dat", 0));
				outputWriter.write(driverNumber);
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager", "Failed to save driver number, reason ["
						+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
	}

	public static long readCovidQuestionsTimestamp() {
		// read the latest questions timestamp from file
		long result = -1;
		BufferedReader reader = null;
		String s;

		try {
			InputStream is = null;
			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				is = UIManager.getInstance().getActivity()
						.openFileInput("covid.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						result = Long.parseLong(s.trim());
						Log.d("AppManager", "covid timestamp from file '"
								+ result + "', current time '"
								+ System.currentTimeMillis() + "'");
					}
				}
			}
		} catch (Exception ex) {
			Log.i("AppManager", "saved covid question timestamp not found");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		return result;
	}

	public static synchronized void saveCovidQuestionTimestamp(
			final long timestamp) {
		OutputStreamWriter outputWriter = null;
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("covid.dat", 0));
				outputWriter.write(Long.toString(timestamp));
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager",
						"Failed to save covid questions timestamp for time '"
								+ timestamp + "', reason [" + ex.getMessage()
								+ "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
		
	}

	public static boolean showDriversWebsite() {
		// read the latest website timestamp from file
		boolean result = true;
		BufferedReader reader = null;
		String s;

		try {
			InputStream is = null;
			if (UIManager.getInstance() != null
					&& UIManager.getInstance().getActivity() != null) {
				is = UIManager.getInstance().getActivity()
						.openFileInput("website.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						result = System.currentTimeMillis() - (3600000L) > Long
								.parseLong(s.trim());
					}
				}
			}
		} catch (Exception ex) {
			Log.i("AppManager", "website.dat file not found");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		return result;
	}

	public static synchronized void saveDriverWebsiteTimestamp(
			final long timestamp) {
		OutputStreamWriter outputWriter = null;
		if (UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("website.dat", 0));
				outputWriter.write(Long.toString(timestamp));
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager",
						"Failed to save driver's website display timestamp, reason ["
								+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
		
	}

	public static Date getBirthdayLocally(final String driverNumber) {
		Date result = null;
		// read the latest birthday timestamp information from file
		BufferedReader reader = null;
		String s;

		if (AppUtils.isNotEmptyAndNull(driverNumber)
				&& UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null)
			try {
				InputStream is = UIManager.getInstance().getActivity()
						.openFileInput("driver_bday.dat");
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
					s = reader.readLine();
					if (AppUtils.isNotEmptyAndNull(s)) {
						String[] arr = s.split(",");
						if (arr.length >= 2
								&& arr[0].trim().equals(driverNumber)) {
							long timestamp = Long.parseLong(arr[1].trim());
							if (timestamp > (System.currentTimeMillis() - 43200000L)) {
								if (arr.length > 2
										&& "0".equals(arr[2].trim())) {
									if (arr.length > 3) {
										result = new Date(
												Long.parseLong(arr[3].trim()));
									}
								} else if (arr.length > 2
										&& "1".equals(arr[2].trim())) {
									result = new Date(
											System.currentTimeMillis() + 86400000L);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.i("AppManager", "saved birthday check info not found");
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (final Exception ex) {
					}
			}

		return result;
	}

	public static synchronized void saveBirthdayInfoLocally(
			final String driverNumber, final int flag, final long timestamp) {
		if (AppUtils.isNotEmptyAndNull(driverNumber)
				&& UIManager.getInstance() != null
				&& UIManager.getInstance().getActivity() != null) {
			OutputStreamWriter outputWriter = null;
			try {
				outputWriter = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("driver_bday.dat", 0));
				outputWriter.write(driverNumber + ","
						+ System.currentTimeMillis() + "," + flag + ","
						+ timestamp);
				outputWriter.write(System.getProperty("line.separator"));
				outputWriter.flush();
			} catch (final Exception ex) {
				Log.w("AppManager", "Failed to save driver number, reason ["
						+ ex.getMessage() + "]");
			} finally {
				if (outputWriter != null)
					try {
						outputWriter.close();
					} catch (final Exception ex) {
					}
			}
		}
	}

	public static void loadOrders() {
		BufferedReader reader = null;
		String s;
		long timestamp = -1;
		StringBuffer sbs = new StringBuffer();
		Vector<String> v = new Vector<String>();
		String lastAddress = "";
		boolean gotAddress = false;

		try {
			InputStream is = UIManager.getInstance().getActivity()
					.openFileInput("orderMsgs.dat");
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is);
				reader = new BufferedReader(isr);
				while ((s = reader.readLine()) != null) {
					try {
						timestamp = Long.parseLong(s);
						if (timestamp > 0) {
							orderMsgs.put(timestamp, filterAddress(sbs
									.toString()));
							orderVoiceMsgs.add(sbs.toString());
							v.add(sbs.toString());
							if (sbs.toString().startsWith(
									"Credit Card Approved")
									|| sbs.toString().startsWith(
											"Partial Payment")
									|| sbs.toString().startsWith("MULTI.ORDER")
									|| sbs.toString().startsWith("AR:")) {
								orderMsgs.put(timestamp, sbs.toString());
								orderVoiceMsgs.add(sbs.toString());
							} else {
								orderMsgs.put(timestamp, filterAddress(sbs
										.toString()));
								orderVoiceMsgs.add(sbs.toString());
								lastAddress = sbs.toString();
								gotAddress = true;
							}
							sbs = new StringBuffer();
						}
						v.add("" + timestamp);
					} catch (Exception ex) {
						if (!"".equals(s.trim()))
							sbs.append(s
									+ System.getProperty("line.separator"));
					}
				}
				// process last order
				if (timestamp > 0) {
					v.add(sbs.toString());
					if (sbs.toString().startsWith("Credit Card Approved")
							|| sbs.toString().startsWith("Partial Payment")
							|| sbs.toString().startsWith("MULTI.ORDER")
							|| sbs.toString().startsWith("AR:")) {
						orderMsgs.put(timestamp, sbs.toString());
						orderVoiceMsgs.add(sbs.toString());
					} else {
						orderMsgs.put(timestamp, filterAddress(sbs.toString()));
						orderVoiceMsgs.add(sbs.toString());
						lastAddress = sbs.toString();
						gotAddress = true;
					}
				}

				if (gotAddress)
					handleAddress(timestamp, lastAddress, true);
			}
		} catch (Exception ex) {
			Log.w("AppManager",
					"Failed to load orders, reason [" + ex.getMessage() + "]");
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (final Exception ex) {
				}
		}

		// check orders size
		final int max = 20;
		if (v.size() > max * 2) {
			// there are 2 lines for every order hence we double the value
			while (v.size() > max * 2)
				v.remove(0);

			// write last orders into file
			OutputStreamWriter os = null;
			BufferedWriter bf = null;
			try {
				os = new OutputStreamWriter(UIManager.getInstance()
						.getActivity().openFileOutput("orderMsgs.dat", 0));
				bf = new BufferedWriter(os);

				for (int i = 0; i < v.size(); i++) {
					bf.write(v.get(i));
					bf.newLine();
				}
				bf.flush();
			} catch (Exception e) {
			} finally {
				if (os != null)
					try {
						os.close();
						bf.close();
					} catch (final Exception ex) {
					}
			}
		}

	}

	public static boolean requestCabInformation(String macAddress)
			throws ConnectionException, ServerErrorException {
		statusData = new StatusData();
		cabData = new CabData();
		posProvider = new PositionProvider();

		boolean result = false;

		String addr = primaryURL + "/servlet/CabInfo?command=getCabInfo&macs='"
				+ macAddress + "'";

		try {
			URL url = new URL(addr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();

			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line, resp = "";
			while ((line = rd.readLine()) != null) {
				resp += line;
			}
			// after we got response , check for errors
			if (resp.startsWith("ERROR-"))
				throw new ServerErrorException(resp);

			// process cab response
			String[] str = resp.split("\\|");
			for (int i = 0; i < str.length; i++) {
				String data = str[i];
				if (!"".equals(data.trim())) {
					// got some data
					String[] subData = data.split("=");
					// get cab number
					String cabNumber = subData[0];
					getCabData().setCabNumber(cabNumber);
					MessageManager.setCabNumber(cabNumber);
					result = true;
					// check if more parameters are available
					if (subData.length >= 3) {
						// get equipment
						String equipId = subData[1];
						// get specified data
						if ("6".equals(equipId)) {
							// mac address
							getCabData().setMacAddress(subData[2]);
						} else if ("7".equals(equipId)) {
							getCabData().setAddressSize(subData[2]);
						} else if ("8".equals(equipId)) {
							// TopLight type
							String ledData = subData[2];
							if (ledData != null)
								ledData = ledData.trim();
							if ("COLOR".equalsIgnoreCase(ledData)) {
								getCabData().setTopLightType("COLOR");
							} else {
								getCabData().setTopLightType("RED");
							}
						} else if ("9".equals(equipId)) {
							getCabData().setBackSeat(subData[2]);
							if (UIManager.getInstance() != null)
								UIManager.getInstance().startBSMConfigUpdater();
						} else if ("10".equals(equipId)) {
							getCabData().setBsmPush(true);
							if (UIManager.getInstance() != null)
								UIManager.getInstance().startBSMConfigUpdater();
						}
						if(subData.length > 3){
							getCabData().setFleetId(subData[3]);
						}
						if(subData.length > 4){
							getCabData().setSchoolCab("8".equalsIgnoreCase(subData[4]));
						}
						if(subData.length > 5){
							getCabData().setDivisionId(subData[5].trim());
						}
					}
				}
			}
			conn.disconnect();
		} catch (IOException e) {
			throw new ConnectionException();
		}
		processCabinformation();
		return result;
	}
}
