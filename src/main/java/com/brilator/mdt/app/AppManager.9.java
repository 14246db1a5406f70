package com.brilator.mdt.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.format.DateUtils;
import android.util.Log;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brilator.mdt.R;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.SendToBSMRequest;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.databeans.StatusUpdateResult;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public class AppManager {
    private static RequestQueue mRequestQueue;

    private static ProgressDialog progressDialog;

    public static String primaryURL = "http://dispatch.example:8080/AT";

    public static final Gson gson = new Gson();

    public static void checkForBirthday() {
        if (getCabData() == null || !AppUtils.isNotEmptyAndNull(getCabData().getDriverNumber()))
            return; // no driver number, user may not be authenticated so let's skip this step

        boolean foundLocally = false; // found date of birth from local data
        boolean isTodayUserBirthday = false;
        Date dob = getBirthdayLocally(getCabData().getDriverNumber());
        if (dob != null) {
            Calendar cal = Calendar.getInstance();
            int thisYear = cal.get(Calendar.YEAR);
            cal.setTime(dob);
            cal.set(Calendar.YEAR, thisYear);
            isTodayUserBirthday = DateUtils.isToday(cal.getTimeInMillis());
            foundLocally = true;
        }

        if (foundLocally && isTodayUserBirthday) { // user's birthday, celebrate with driver
            showBirthdayMessage();
        } else if (dob == null || (dob != null && !isTodayUserBirthday)) {
            // didn't find locally or it's not user's birthday let's check with server to be sure
            if(primaryURL != null) {
                String url = primaryURL;
                if (!url.endsWith("/"))
                    url = url + "/";
                url = url + "mdt/svc/driver/birthday/check";
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        Log.d("AppManager", "birthday check service response: " + response.toString());
                        try {
                            StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                            if (result != null) {
                                if ("SUCCESS".equalsIgnoreCase(result.getStatusCode())) {
                                    String dob = result.getMessage();
                                    if (AppUtils.isNotEmptyAndNull(dob)) {
                                        try {
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                            Date dobDate = formatter.parse(dob);
                                            boolean isTodayUserBirthday = false;
                                            Calendar cal = Calendar.getInstance();
                                            int thisYear = cal.get(Calendar.YEAR);
                                            cal.setTime(dobDate);
                                            cal.set(Calendar.YEAR, thisYear);
                                            isTodayUserBirthday = DateUtils.isToday(cal.getTimeInMillis());
                                            if (isTodayUserBirthday) { // user's birthday, celebrate with driver
                                                AppManager.showBirthdayMessage();
                                                AppManager.saveBirthdayInfoLocally(AppManager.getCabData().getDriverNumber(),
                                                        0, dobDate.getTime());
                                            } else { // not driver's birthday, but at least save the day for future reference
                                                AppManager.saveBirthdayInfoLocally(AppManager.getCabData().getDriverNumber(),
                                                        1, dobDate.getTime());
                                            }
                                        } catch (Exception ex) {
                                            // ignore, we will check again next time to see if it's driver's birthday
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("AppManager", "error occurred while tyring to parse response for retrieving double orders, error message '"
                                    + ex.getMessage() + "'", ex);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        if (error != null) {
                            if (error.networkResponse != null) {
                                // 204 (no content) is not reported
                                if (error.networkResponse.statusCode != 204) {
                                    Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, error code '"
                                            + error.networkResponse.statusCode + "', message '" + error.getMessage() + "'");
                                }
                            } else {
                                Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, error code 'unknown'");
                            }
                        } else {
                            Log.w("AppManager", "Error: Failed to retrieve driver's date of birth, unknown error");
                        }
                    }
                };

                try {
                    String driverNumber = getCabData().getDriverNumber().trim();
                    url = url + "?dn=" + driverNumber;

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                            null, listener, errorListener) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<>();
                            String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                            if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                                params.put("Content-Type", "application/json");
                                params.put("Authorization", authHeaderValue);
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
                } catch (Exception ex) {
                    Log.w("AppManager", "error occurred while trying to check if today is driver's birthday, error message '"
                            + ex.getMessage() + "'", ex);
                }
            }
        }
    }

    public static void sendBirthdayMessageDelivered() {
        if (getCabData() == null || !AppUtils.isNotEmptyAndNull(getCabData().getDriverNumber()))
            return; // no driver number, user may not be authenticated so let's skip this step

        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/driver/birthday/delivered";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "birthday delivered service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            // 204 (no content) is not reported
                            if (error.networkResponse.statusCode != 204) {
                                Log.w("AppManager", "Error: Failed to save driver's birthday delivery status, error code '"
                                        + error.networkResponse.statusCode + "', message '" + error.getMessage() + "'");
                            }
                        } else {
                            Log.w("AppManager", "Error: Failed to save birthday delivery status, error code 'unknown'");
                        }
                    } else {
                        Log.w("AppManager", "Error: Failed to save birthday delivery status, unknown error");
                    }
                }
            };

            try {
                String driverNumber = getCabData().getDriverNumber().trim();
                url = url + "?dn=" + driverNumber;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                        null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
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
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to save driver's birthday delivery status, error message '"
                        + ex.getMessage() + "'", ex);
            }
        }
    }

    public static void showBirthdayMessage() {
        if(UIManager.getInstance() != null)
            UIManager.getInstance().showBirthdayMessage();
    }

    public static void sendCovidResponseToServer(boolean answeredYes) {
        if(getCabData() == null || getCabData().getCabNumber() == null || "".equals(getCabData().getCabNumber().trim()))
            return; // no need to send this if user is not authenticated

        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/covid/response";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("AppManager", "COVID-19 service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: COVID-19 service returned error, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: COVID-19 service returned error, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: COVID-19 service returned error, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cn=" + cabNumber + "&ans=" + answeredYes;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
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
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while sending COVID-19 response to server, error message '"
                        + ex.getMessage() + "'", ex);
            }
        } else {
            Log.w("AppManager", "Error: Cannot send COVID-19 response, server not configured!");
        }
    }

    public static List<DoubleOrderDetailBean> findDoubleOrders() {
        List<DoubleOrderDetailBean> doubleOrders = OrdersMonitorService.findOrders(30);
        if(doubleOrders == null) {
            retrieveDoubleOrdersList(false);
        } else {
            if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                UIManager.getInstance().showDoubleOrdersScreen(doubleOrders);
            } else {
                Log.w("AppManager", "failed to show double orders, either UIManager or Activity is null");
            }
        }
        return doubleOrders;
    }

    public static synchronized void sendCallCustomerRequest() {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/call/customer";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "call customer service response: " + response.toString());
                    StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                    String msg = result.getMessage();
                    if (result.getStatusCode().equalsIgnoreCase("SUCCESS")) {
                        if (AppUtils.isEmptyOrNull(msg))
                            msg = "Request has been sent to call customer to notify that you are on-site";
                        showDialogMessage(msg);
                    } else {
                        if (AppUtils.isEmptyOrNull(msg))
                            msg = "ERROR: Unknown error, please contact dispatch!";
                        else if (!msg.trim().toLowerCase().startsWith("error"))
                            msg = "ERROR: " + msg.trim();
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
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to send request to call customer, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to send request to call customer, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to send request to call customer, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                    showDialogMessage(errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cn=" + cabNumber + "&fleetId=" + getCabData().getFleetId();

                if (isAmericanTaxiOrBlue() && AppUtils.isNotEmptyAndNull(getCabData().getDivisionId())) {
                    url += "&divisionId=" + getCabData().getDivisionId();
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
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
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to send request to call customer, error message '"
                        + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to send request to call customer!");
            }
        } else {
            showDialogMessage("Error: Cannot send request to call customer, server not configured!");
        }

    }

    public static boolean hasDoubleOrders() {
        List<DoubleOrderDetailBean> doubleOrders = OrdersMonitorService.findOrders(60);
        return (doubleOrders != null && doubleOrders.size() > 0);
    }

    public static synchronized void redispatchAssignedRide(String orderId) {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/orders/redispatch";
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    dismissProgressDialog();
                    Log.d("AppManager", "redispatch assigned order service response: " + response.toString());
                    StatusUpdateResult result = gson.fromJson(response.toString(), StatusUpdateResult.class);
                    if (result.getStatus().equalsIgnoreCase("SUCCESS")) {
                        showDialogMessage("Order has been put out successfully!");
                    } else {
                        showDialogMessage("ERROR: " + result.getMessage());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to put out assigned order, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to put out assigned order, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to put out assigned order, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                    showDialogMessage(errMsg.toString());
                }
            };

            try {
                String cabNumber = getCabData().getCabNumber().trim();
                url = url + "?cabNumber=" + cabNumber + "&oid=" + orderId;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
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
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to redispatch assigned order id '"
                        + orderId + "', error message '" + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to put out assigned order!");
            }
        } else {
            showDialogMessage("Error: Cannot put out assigned order, server not configured!");
        }
    }

    public static void sendToBSMPush(String message) {
        if(primaryURL != null) {
            String url = primaryURL;
            if (!url.endsWith("/"))
                url = url + "/";
            url = url + "mdt/svc/bsm/send";
            final String _url = url;
            final SendToBSMRequest bsmRequest = new SendToBSMRequest(getCabData().getCabNumber(), message);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("AppManager", "redispatch assigned order service response: " + response.toString());
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    StringBuilder errMsg = new StringBuilder();
                    if (error != null) {
                        if (error.networkResponse != null) {
                            errMsg.append("Error: Failed to put out assigned order, error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("Error: Failed to put out assigned order, error code 'unknown'");
                        }
                    } else {
                        errMsg.append("Error: Failed to put out assigned order, unknown error");
                    }
                    Log.w("AppManager", errMsg.toString());
                }
            };

            try {
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authHeaderValue = AppUtils.getMDTAuthHeaderValue();
                        if (authHeaderValue != null && !"".equals(authHeaderValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeaderValue);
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

                    @Override
                    public byte[] getBody() {
                        String json = gson.toJson(bsmRequest);
                        Log.d("AppManager", "sendToBackSeat() - url '" + _url + "',  request body: " + json);
                        return json.getBytes();
                    }
                };

                sendRequest(request);
            } catch (Exception ex) {
                Log.w("AppManager", "error occurred while trying to send message '" + message +
                        "' to BSM, error message '" + ex.getMessage() + "'", ex);
                showDialogMessage("Error: Failed to put out assigned order!");
            }
        }
    }

    private static void sendRequest(Request request) {
        initRequestQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, // 5 seconds
                1,
                1.0f));

        try {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        } catch (Exception ex) { /* ignore */}

        mRequestQueue.add(request);
    }

    private static void showProgressDialog() {
        if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
            // prepare progress dialog
            final Activity activity = UIManager.getInstance().getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.please_wait));
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                }
            });
        }
    }

    private static void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing() && UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null)
            UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
    }
}
