package com.brilator.mdt.app;
import android.content.Context;
import android.util.Log;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brilator.mdt.databeans.AssignedOrderBean;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.NotificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManager {
	
	public static String primaryURL = "http://dispatch.example:8080/AT";
	
	public static final Gson gson = new Gson();
	
	private static Context context = null;
	
	/**
	 * Displays the screen with the list of assigned orders for the cab
	 */
	public static void showAssingedOrdersList() {
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/orders/assigned";

			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
	
				@Override
				public void onResponse(JSONArray response) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "assigned order service response: "
							+ response.toString());
	
					try {
	
						List<AssignedOrderBean> list = gson.fromJson(
								response.toString(),
								new TypeToken<List<AssignedOrderBean>>() {
								}.getType());
	
						UIManager.getInstance().showAssignedOrdersScreen(list);
						
						getCabData().setHasAssignedOrder(list != null && !list.isEmpty());
						getCabData().setLastAssignedOrderCheck(System.currentTimeMillis());
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response and show assigned orders, error message '"
										+ e.getMessage() + "'", e);
	
						String msg = "Error: Failed to retrieve assigned orders!";
	
						showDialogMessage(msg);
					}
					
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No assigned order found!");
								
							} else {
	
								errMsg.append("Error: Failed to retrieve assigned order(s), error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to retrieve assigned order(s), error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to retrieve assigned order(s), unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
					
					showDialogMessage(errMsg.toString());
					
					if (UIManager.getInstance() != null) {

						UIManager.getInstance().showAssignedOrdersScreen(null);
					
					}
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cabNumber=" + cabNumber;
	
				JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONArray> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				showProgressDialog();
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to retrieve assigned orders, error message '"
								+ e.getMessage() + "'", e);
	
				showDialogMessage("Error: Failed to retrieve assigned orders!");
				
				if (UIManager.getInstance() != null) {
	
					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Cannot retrieve assigned orders, server not configured!");
			
			if (UIManager.getInstance() != null) {
				
				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}
	
	/**
	 * Updates any return opt-in/out status 
	 * 
	 * @param optIn true to opt in, false to opt out
	 */
	public static void sendAnyReturnRequest(final boolean optIn) {
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/cab/anyreturn?cn=" + getCabData().getCabNumber();
			url = url + "&dn=" + getCabData().getDriverNumber();
			url = url + "&fleetId=" + getCabData().getFleetId();
			url = url + "&optin=" + optIn;

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject resp) {

					dismissProgressDialog();

					Log.d("AppManager", "any return opt-in/out service response: "
							+ resp.toString());

					try {

						StandardResponse response = gson.fromJson(
								resp.toString(), StandardResponse.class);

						String msg = response.getMessage();
						
						if(AppUtils.isEmptyOrNull(msg)){
							
							msg = "Unknown reply for any return opt-in/out status update request!";
						
						}
						
						if (response.getStatusCode().equals("SUCCESS")) {
							
							showAndSpeakMessage(msg);
						
						} else {

							showAndSpeakErrorMessage(msg);

						}

					} catch (Exception e) {

						Log.w("AppManager",
								"error occurred while tyring to parse response for any return opt-in/out request, error message '"
										+ e.getMessage() + "'", e);

						String msg = "Error: Failed to update any return opt-in/out status!";

						showDialogMessage(msg);
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					dismissProgressDialog();

					StringBuilder errMsg = new StringBuilder();

					if (error != null) {

						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("Any return opt-in/out is not available!");
								
							} else {

								errMsg.append("Error: Failed to update any return opt-in/out status, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
						} else {
	
							errMsg.append("Error: Failed to update any return opt-in/out status, error code 'unknown'");
	
						}

					} else {

						errMsg.append("Error: Failed to update any return opt-in/out status, unknown error");

					}

					Log.w("AppManager", errMsg.toString());

					showDialogMessage(errMsg.toString());

				}
			};

			try {

				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,

				url, null, listener, errorListener) {

					@Override
					public Map<String, String> getHeaders() {

						Map<String, String> params = new HashMap<String, String>();

						String auth = AppUtils.getMDTAuthHeaderValue();

						if (auth != null && !"".equals(auth.trim())) {

							params.put("Content-Type", "application/json");

							params.put("Authorization", auth);

						}

						return params;
					}

					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {

						if (response.statusCode == 204) {

							return Response.error(new VolleyError(response));

						}

						return super.parseNetworkResponse(response);
					}

				};

				sendRequest(request);

				showProgressDialog();

			} catch (Exception e) {

				Log.w("AppManager",
						"error occurred while sending request to update any return status, error message '"
								+ e.getMessage() + "'", e);

				showDialogMessage("Error: Failed to update any return opt-in/out status!");

				if (UIManager.getInstance() != null) {

					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Failed to update any return opt-in/out status, server not configured!");
			
			if (UIManager.getInstance() != null) {

				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}
	
	/**
	 * Sends the driver's accept/reject answer for an on-hold order
	 */
	public static void sendOnHoldOrderResponse(final int orderId, final boolean accepted) {
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/order/onhold/response?cn=" + getCabData().getCabNumber();
			url = url + "&fleetId=" + getCabData().getFleetId();
			url = url + "&did=" + (getCabData().getDivisionId() != null ? getCabData().getDivisionId() : "");
			url = url + "&oid=" + orderId;
			url = url + "&accepted=" + accepted;

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject resp) {
					
					// remove the on-hold order notification
					NotificationUtils.cancelNotification(context, 3);

					Log.d("AppManager", "on hold order action service response: "
							+ resp.toString());

					try {

						StandardResponse response = gson.fromJson(
								resp.toString(), StandardResponse.class);

						String msg = response.getMessage();
						
						if(AppUtils.isNotEmptyAndNull(msg)){
							
							if (response.getStatusCode().equals("SUCCESS")) {
								
								showAndSpeakMessage(msg);
							
							} else {
	
								showAndSpeakErrorMessage(msg);
	
							}
						}
						
					} catch (Exception e) {

						Log.w("AppManager",
								"error occurred while tyring to parse response for on-hold action request, error message '"
										+ e.getMessage() + "'", e);

						String msg = "Error: Failed to update on-hold order status!";

						showAndSpeakErrorMessage(msg);
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					NotificationUtils.cancelNotification(context, 3);

					StringBuilder errMsg = new StringBuilder();

					if (error != null) {

						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("On-Hold order service is not available!");
								
							} else {

								errMsg.append("Error: Failed to update on-hold order status, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
						} else {
	
							errMsg.append("Error: Failed to update on-hold order status, error code 'unknown'");
	
						}

					} else {

						errMsg.append("Error: Failed to update on-hold order status, unknown error");

					}

					Log.w("AppManager", errMsg.toString());

					showAndSpeakErrorMessage(errMsg.toString());

				}
			};

			try {

				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,

				url, null, listener, errorListener) {

					@Override
					public Map<String, String> getHeaders() {

						Map<String, String> params = new HashMap<String, String>();

						String auth = AppUtils.getMDTAuthHeaderValue();

						if (auth != null && !"".equals(auth.trim())) {

							params.put("Content-Type", "application/json");

							params.put("Authorization", auth);

						}

						return params;
					}

					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {

						if (response.statusCode == 204) {

							return Response.error(new VolleyError(response));

						}

						return super.parseNetworkResponse(response);
					}

				};

				sendRequest(request);

			} catch (Exception e) {

				Log.w("AppManager",
						"error occurred while sending driver response for on-hold order confirmation, error message '"
								+ e.getMessage() + "'", e);

				showAndSpeakErrorMessage("Error: Failed to update on-hold order status!");

				if (UIManager.getInstance() != null) {

					UIManager.getInstance().showAssignedOrdersScreen(null);
				}
			}
		
		} else {
			
			showDialogMessage("Error: Failed to update on-hold order status, server not configured!");
			
			if (UIManager.getInstance() != null) {

				UIManager.getInstance().showAssignedOrdersScreen(null);
			}
		}

	}
	
	/**
	 * Retrieves the dues balance and fee ("balance|fee") and shows the dues payment screen
	 */
	public static void showDuesPaymentScreen() {
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/dues/balance";

			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject result) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "dues balance service response: "
							+ result.toString());
	
					StandardResponse response = gson.fromJson(
							result.toString(), StandardResponse.class);
										
					double balance = -1;
					double fee = 0;
										
					try {
					
						if (response.getStatusCode().equals("SUCCESS")) {
													
							String resp = response.getMessage();
							
							if(resp.contains("|")) {
								
								String[] arr = resp.split("\\|");
								
								balance = Double.parseDouble(arr[0].trim());
								
								if(arr.length > 1) {									
									fee = Double.parseDouble(arr[1].trim());									
								}
							
							} else {
							
								balance = Double.parseDouble(resp);
							
							}
						}
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response for dues balance request, error message '"
										+ e.getMessage() + "'", e);			
					}

					if (UIManager.getInstance() != null) {

						UIManager.getInstance().showDuesPaymentScreen(balance, fee);
					}
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No balance found!");
								
							} else {
	
								errMsg.append("Error: Failed to find dues balance, error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to find dues balance, error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to find dues balance, unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
	
					if (UIManager.getInstance() != null) {
	
						UIManager.getInstance().showDuesPaymentScreen(-1.0, 0.0);
					}
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cn=" + cabNumber;
				url = url + "&fleetId=" + getCabData().getFleetId();
				url = url + "&divisionId=" + getCabData().getDivisionId();
	
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				showProgressDialog();
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to find dues balance, error message '"
								+ e.getMessage() + "'", e);
	
				if (UIManager.getInstance() != null) {
	
					UIManager.getInstance().showDuesPaymentScreen(-1.0, 0.0);
				}
			}
		} else {
			
			showDialogMessage("Error: Cannot show dues payment screen, server not configured!");
		}

	}
	
	public static void retrieveDoubleOrdersList(final boolean isAutomated){
		
		retrieveDoubleOrdersList(isAutomated, false);
	}
	
	/**
	 * Retrieves the double orders for the cab; automated calls show no progress or error dialogs
	 */
	public static void retrieveDoubleOrdersList(final boolean isAutomated, final boolean playSound){
		
		if(getCabData() == null || getCabData().getCabNumber() == null || "".equals(getCabData().getCabNumber().trim())){
			
			return;
		}
		
		if(primaryURL != null) {
			
			String url = primaryURL;

			if(!url.endsWith("/")) {
				url = url + "/";
			}

			url = url + "mdt/svc/orders/double/list";

			Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
	
				@Override
				public void onResponse(JSONArray response) {
	
					dismissProgressDialog();
	
					Log.d("AppManager", "double orders service response: "
							+ response.toString());
	
					try {
	
						List<DoubleOrderDetailBean> list = gson.fromJson(
								response.toString(),
								new TypeToken<List<DoubleOrderDetailBean>>() {
								}.getType());
	
						if(list != null && list.size() > 0){
							
							OrdersMonitorService.saveOrders(list);
						
						} else {
							
							OrdersMonitorService.saveOrders(null);
						
						}
						
						if (UIManager.getInstance() != null
								&& UIManager.getInstance().getActivity() != null) {
							
							UIManager.getInstance().updateDoubleOrders(list, !isAutomated);
							
							if(playSound && list.size() > 0){
								
								UIManager.getInstance().playDoubleOrderNotification();
							}
						}
						
					} catch (Exception e) {
						
						Log.w("AppManager",
								"error occurred while tyring to parse response for retrieving double orders, error message '"
										+ e.getMessage() + "'", e);
	
						if(!isAutomated){
						
							String msg = "Error: Failed to retrieve double orders!";
	
							showDialogMessage(msg);
						}
					}
				}
	
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
	
					dismissProgressDialog();
	
					StringBuilder errMsg = new StringBuilder();
	
					if (error != null) {
						
						if(error.networkResponse != null) {
							
							if(error.networkResponse.statusCode == 204) {
								
								errMsg.append("No double order found!");
								
								if (UIManager.getInstance() != null) {

									UIManager.getInstance().updateDoubleOrders(null, !isAutomated);
								}
								
							} else {
	
								errMsg.append("Error: Failed to retrieve double order(s), error code '");
								errMsg.append(error.networkResponse.statusCode);
								errMsg.append("', message '");
								errMsg.append(error.getMessage());
								errMsg.append("'");
							
							}
	
						} else {
	
							errMsg.append("Error: Failed to retrieve double order(s), error code 'unknown'");
	
						}
	
					} else {
	
						errMsg.append("Error: Failed to retrieve double order(s), unknown error");
	
					}
	
					Log.w("AppManager", errMsg.toString());
					
					if(!isAutomated){
						
						showDialogMessage(errMsg.toString());
					}
					
				}
			};
	
			try {
				
				String cabNumber = getCabData().getCabNumber().trim();
	
				url = url + "?cabNumber=" + cabNumber;
	
				JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST,
	
						url, null, listener, errorListener) {
	
					@Override
					public Map<String, String> getHeaders() {
	
						Map<String, String> params = new HashMap<String, String>();
	
						String auth = AppUtils.getMDTAuthHeaderValue();
	
						if (auth != null && !"".equals(auth.trim())) {
	
							params.put("Content-Type", "application/json");
	
							params.put("Authorization", auth);
	
						}
	
						return params;
					}
	
					@Override
					protected Response<JSONArray> parseNetworkResponse(
							NetworkResponse response) {
						
						if(response.statusCode == 204) {
							
							return Response.error(new VolleyError(response));
						
						}
	
						return super.parseNetworkResponse(response);
					}
	
				};
	
				sendRequest(request);
	
				if(!isAutomated){
	
					showProgressDialog();
				}
	
			} catch (Exception e) {
	
				Log.w("AppManager",
						"error occurred while trying to retrieve double orders, error message '"
								+ e.getMessage() + "'", e);
	
				String msg = "Error: Failed to retrieve double orders!";
	
				if(!isAutomated){
					
					showDialogMessage(msg);
				}
			}
		
		} else {
			
			String msg = "Error: Cannot retrieve double orders, server not configured!";
			
			Log.w("AppManager", msg);
			
			if(!isAutomated){
				
				showDialogMessage(msg);
			}
		}

	}

}
