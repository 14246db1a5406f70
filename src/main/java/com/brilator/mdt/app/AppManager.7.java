package com.brilator.mdt.app;
import android.util.Log;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.databeans.AssignedOrderBean;
import com.brilator.mdt.databeans.CabInfoBean;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.exceptions.ConnectionException;
import com.brilator.mdt.exceptions.ServerErrorException;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManager {
	
	private static StatusData statusData = new StatusData();
	private static CabData cabData = new CabData();
	private static PositionProvider posProvider = null;
	public static final Gson gson = new Gson();
	public static String primaryURL = "http://mdt.fleetco.example:8080/AT";
	
	public static boolean requestCabInfo(String macAddress) throws ConnectionException, ServerErrorException {
		statusData = new StatusData();
		cabData = new CabData();
		posProvider = new PositionProvider();
		boolean found = false;
		StringBuilder urlStr = new StringBuilder(primaryURL);
		if (!primaryURL.endsWith("/")) {
			urlStr.append("/");
		}
		String vname = "";
		try {
			vname = URLEncoder.encode(MainActivity.versionName, "UTF-8");
		}
		catch (Exception ex) {}
		String vnum = "";
		try {
			vnum = Integer.toString(MainActivity.versionCode);
			vnum = URLEncoder.encode(vnum, "UTF-8");
		}
		catch (Exception ex) {}
		urlStr.append("mdt/svc/auth?vname=").append(vname).append("&vnum=").append(vnum);
		if (MainActivity.apiLevel > 0) {
			urlStr.append("&api=").append(MainActivity.apiLevel);
		}
		if (AppUtils.isNotEmptyAndNull(MainActivity.manufacturer)) {
			try {
				urlStr.append("&mk=").append(URLEncoder.encode(MainActivity.manufacturer, "UTF-8"));
				urlStr.append("&mod=").append(URLEncoder.encode(MainActivity.model, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				
			}
		}
		urlStr.append("&macs='").append(macAddress).append("'");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int rc = conn.getResponseCode();
            if (rc < 200 || rc >= 300) {
            	if (rc == 404) {
                    Log.w("AppManager", "failed to authenticate MDT, server responded with NOT FOUND error code");
            	}
            	else {
            		Log.w("AppManager", "failed to authenticate MDT, http response code is: " + rc);
            		throw new ServerErrorException("Error code: " + rc);
            	}
            }
            else {
            	InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                CabInfoBean cab = gson.fromJson(sb.toString(), CabInfoBean.class);
                cabData.setCabNumber(cab.getCabNumber());
                MessageManager.setCabNumber(cab.getCabNumber());
                found = true;
                cabData.setAuthToken(cab.getAuthToken());
                cabData.setMacAddress(cab.getLaptop());
                cabData.setAddressSize(cab.getOs());
                cabData.setFleetId(cab.getFleetId());
                cabData.setSchoolCab(cab.isSchool() || cab.isSbp());
                cabData.setSchoolSpecial(cab.isSchoolSpecial());
                cabData.setDivisionId(cab.getDivisionId());
                cabData.setOutOfZoneBidTimeConfig(cab.getOutOfZoneBidTimeConfig());
                cabData.setCovidMsg(cab.getCovidMsg());
                cabData.setWorkChecklistMsg(cab.getWorkChecklistMsg());
                cabData.setAllowOutOfZoneBroadcasts(cab.isAllowOutOfZoneBroadcasts());
                cabData.setDriversWithPaymentDevice(cab.getDriversWithPaymentDevice());
                cabData.setMinsToIdleForAssignRides(cab.getMinsToIdleForAssignRides());
                cabData.setMinsToPickupForAssignRides(cab.getMinsToPickupForAssignRides());
                String led = cab.getLed();
                if (led == null || "".equals(led.trim())) {
                } else {
                	led = led.trim();
                    if ("COLOR".equalsIgnoreCase(led)) {
                    	getCabData().setTopLightType("COLOR");
                    } else {
                    	getCabData().setTopLightType("RED"); //default
                    }
                }
                if (cab.getBackseatPush() == null || "".equals(cab.getBackseatPush().trim())) {
                	if (cab.getBackseat() != null && !"".equals(cab.getBackseat().trim())) {
                		getCabData().setBackSeat(cab.getBackseat());
                		if (UIManager.getInstance() != null) {
                			UIManager.getInstance().startBSMConfigUpdater();
                		}
                	}
                } else {
                	getCabData().setBsmPush(true);
                	if (UIManager.getInstance() != null) {
            			UIManager.getInstance().startBSMConfigUpdater();
            		}
                }
                if (cab.getPrinterPaperSize() != null && !"".equals(cab.getPrinterPaperSize().trim())) {
                	try {
                		boolean skipLineFeed = cab.getPrinterPaperSize().toUpperCase().contains("LF");
                		String size = cab.getPrinterPaperSize().trim().replaceAll("[^\\d]", "");
                		getCabData().setPrinterPaperSize(Integer.parseInt(size));
                		getCabData().setSkipLineFeed(skipLineFeed);
                	} catch (Exception ex) {
                		Log.w("AppManager", "failed to set printer paper size, config value '" + cab.getPrinterPaperSize() + "', reason '" + ex.getMessage() + "'", ex);
                	}
                }
                if (cab.getOnSiteDistance() > 0) {
                	setOnSiteRadius(cab.getOnSiteDistance());
                }
            }
            conn.disconnect();
        }
        catch (IOException ex) {
            throw new ConnectionException();
        }
        if (found) {
        	processCabinformation();
        }
        return found;
	}
	
	public static void requestTextMessagesList() {
		String urlStr = primaryURL + "/servlet/CabInfo?command=getTextMessageList";
		if (isSouthCab()) {
			urlStr += "&did=2";
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
			String str = sb.toString();
			if (str.startsWith("ERROR")) {
				Log.w("AppManager", "error response received for text messag list request: " + str);
			} else {
				TextMessageBean[] list = gson.fromJson(str, TextMessageBean[].class);
				if (list != null && list.length > 0) {
					OutputStreamWriter outOutputStreamWriter = null;
					BufferedWriter out = null;
					try {
						outOutputStreamWriter = new OutputStreamWriter(
								UIManager.getInstance().getActivity().openFileOutput("text-messages.dat", 0));
						out = new BufferedWriter(outOutputStreamWriter);
						out.write(str);
						out.flush();
					} catch (Exception ex) {
					
					} finally {
						try {
							if (outOutputStreamWriter != null) {
								outOutputStreamWriter.close();
							}
							if (out != null) {
								out.close();
							}
						} catch (Exception ex1) {}
					}
				}
			}
		} catch (Exception ex) {
			Log.w("AppManager", "error while trying to request text message list from server, error '" + ex.getMessage() + "'", ex);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					
				}
			}
		}
		loadTextMessagesList();
	}
	
	public static void loadTextMessagesList() {
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
	    String message = null;
		try {
			inputStream = UIManager.getInstance().getActivity().openFileInput("text-messages.dat");
		    if (inputStream != null) {
		        inputStreamReader = new InputStreamReader(inputStream);
		        br = new BufferedReader(inputStreamReader);
		        StringBuilder text = new StringBuilder();
		        while ((message = br.readLine()) != null) {
		            text.append(message);
		        }
		        TextMessageBean[] list = gson.fromJson(text.toString(), TextMessageBean[].class);
		        if (list != null && list.length > 0) {
		        	getCabData().setTextMessageList(Arrays.asList(list));
		        }
		    }
		} catch (Exception ex) {
			Log.w("AppManager", "Failed to load text message list, reason [" + ex.getMessage() + "]");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		}
	}
	
	public static void hasOrderAssigned() {
		String url = primaryURL;
		if (url != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += "mdt/svc/orders/assigned/next";
			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					Log.d("AppManager", "assigned order service response: " + response.toString());
					try {
						List<AssignedOrderBean> assignedOrderList = gson.fromJson(response.toString(), new TypeToken<List<AssignedOrderBean>>(){}.getType());
						getCabData().setHasAssignedOrder(assignedOrderList != null && !assignedOrderList.isEmpty());
						getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
					} catch (Exception ex) {
						Log.w("AppManager", "error occurred while tyring to parse response to check next assigned order, error message '" + ex.getMessage() + "'", ex);
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					StringBuilder errMsg = new StringBuilder();
					getCabData().setHasAssignedOrder(false);
					if (error != null) {
						if (error.networkResponse != null) {
							if (error.networkResponse.statusCode == 204) { //NO CONTENT
								errMsg.append("No assigned order found!");
								getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
							} else {
								errMsg.append("Error: Failed to retrieve assigned order(s), error code '").append(error.networkResponse.statusCode);
								errMsg.append("', message '").append(error.getMessage()).append("'");
								getCabData().setLastAssignedOrderCheck(-1);
							}
						} else {
							errMsg.append("Error: Failed to retrieve assigned order(s), error code 'unknown'");
							getCabData().setLastAssignedOrderCheck(-1);
						}
					} else {
						errMsg.append("Error: Failed to retrieve assigned order(s), unknown error");
						getCabData().setLastAssignedOrderCheck(-1);
					}
					Log.w("AppManager", errMsg.toString());
				}
			};
			try {
				String cabNumber = getCabData().getCabNumber().trim();
				url += "?cabNumber=" + cabNumber;
				JsonArrayRequest req = new JsonArrayRequest(Request.Method.POST, url, null, listener, errorListener) {
					@Override
			        public Map<String, String>  getHeaders() {
						Map<String, String> params = new HashMap<>();
						String auth = AppUtils.getMDTAuthHeaderValue();
						if (auth != null && !"".equals(auth.trim())) {
							params.put("Content-Type", "application/json");
							params.put("Authorization", auth);
						}
				        return params;
			        }
					@Override
					protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
						if (response.statusCode == 204) {
							return Response.error(new VolleyError(response));
						} else {
							return super.parseNetworkResponse(response);
						}
					}
				};
				sendRequest(req);
			} catch (Exception ex) {
				Log.w("AppManager", "error occurred while trying to retrieve next assigned order, error message '" + ex.getMessage() + "'", ex);
			}
		}
	}
	
	public static void getAndDisplayDriverCategory() {
		if (getCabData().getLastCategoryCheck() > 0
			&& ((getCabData().getLastCategoryCheck() + 1800l) > System.currentTimeMillis())) {
			try {
				UIManager.getInstance().displayDriverCategory(getCabData().getDriverCategory());
			} catch (Exception ex) {
				
			}
			return;
		}
		String url = primaryURL;
		if (url != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += "mdt/svc/driver/category?cn=" + getCabData().getCabNumber() + "&dn=" + getCabData().getDriverNumber();
			Response.Listener<JSONObject> listener = response -> {
                Log.d("AppManager", "driver category service response: " + response.toString());
                try {
                    StandardResponse res = gson.fromJson(response.toString(), StandardResponse.class);
                    if (res != null && AppUtils.isNotEmptyAndNull(res.getData().toString())) {
                        getCabData().setDriverCategory(res.getData().toString());
                        getCabData().setLastCategoryCheck(System.currentTimeMillis());
                        UIManager.getInstance().displayDriverCategory(getCabData().getDriverCategory());
                    } else {
                        getCabData().setDriverCategory(null);
                        getCabData().setLastCategoryCheck(-1);
                    }
                } catch (Exception ex) {
                    Log.w("AppManager", "error occurred while tyring to parse response to for driver category, error message '" + ex.getMessage() + "'", ex);
                }
            };
			Response.ErrorListener errorListener = error -> {
                StringBuilder errMsg = new StringBuilder();
                getCabData().setDriverCategory(null);
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) { //NO CONTENT
                            errMsg.append("No category found!");
                            getCabData().setLastCategoryCheck(System.currentTimeMillis());
                        } else {
                            errMsg.append("Error: Failed to get driver category, error code '").append(error.networkResponse.statusCode);
                            errMsg.append("', message '").append(error.getMessage()).append("'");
                            getCabData().setLastCategoryCheck(-1);
                        }
                    } else {
                        errMsg.append("Error: Failed to get driver category, error code 'unknown'");
                        getCabData().setLastCategoryCheck(-1);
                    }
                } else {
                    errMsg.append("Error: Failed to get driver category, unknown error");
                    getCabData().setLastCategoryCheck(-1);
                }
                Log.w("AppManager", errMsg.toString());
            };
			try {
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
					@Override
			        public Map<String, String>  getHeaders() {
						Map<String, String> params = new HashMap<>();
						String auth = AppUtils.getMDTAuthHeaderValue();
						if (auth != null && !"".equals(auth.trim())) {
							params.put("Content-Type", "application/json");
							params.put("Authorization", auth);
						}
				        return params;
			        }
					@Override
					protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
						if (response.statusCode == 204) {
							return Response.error(new VolleyError(response));
						} else {
							return super.parseNetworkResponse(response);
						}
					}
				};
				sendRequest(req);
			} catch (Exception ex) {
				Log.w("AppManager", "error occurred while trying to retrieve next assigned order, error message '" + ex.getMessage() + "'", ex);
			}
		}
	}
}
