package com.brilator.mdt.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brilator.mdt.comm.MQConnectionHandler;
import com.brilator.mdt.databeans.DriverOrderBean;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.databeans.ZoneInfoDataBean;
import com.brilator.mdt.databeans.ZoneQueryDataBean;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AppManager {

    private static CabData cabData = new CabData();
    private static PositionProvider posProvider = null;
    public static String primaryURL = "http://dispatch.example:8080/AT";
    private static ArrayList<DriverOrderBean> driverOrders = new ArrayList<DriverOrderBean>();
    private static Context context = null;
    public static final Gson gson = new Gson();

    public static void requestNearbyZones(final String pos_lat, final String pos_lon, final boolean silentRequest) {
        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "nearby zones list response: " + result.toString());
                List<ZoneQueryDataBean> zBeans = gson.fromJson(result.toString(),
                        new TypeToken<List<ZoneQueryDataBean>>() {
                        }.getType());
                if (zBeans != null && !zBeans.isEmpty() && UIManager.getInstance() != null) {
                    UIManager.getInstance().loadZoneQueryData(zBeans);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No nearby zones found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find nearby zones, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("No nearby zones found!");
                        } else {
                            errMsg.append("Failed to find nearby zones, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find nearby zones, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find nearby zones, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            String lon = pos_lon;
            String lat = pos_lat;
            if (AppUtils.isEmptyOrNull(lat) || AppUtils.isEmptyOrNull(lon)) {
                lat = URLEncoder.encode(posProvider.getPositionData().getLatitude(), "UTF-8");
                lon = URLEncoder.encode(posProvider.getPositionData().getLongitude(), "UTF-8");
            }
            if (AppUtils.isNotEmptyAndNull(lat) && AppUtils.isNotEmptyAndNull(lon)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/zones/nearby?cn=");
                serviceURL.append(URLEncoder.encode(cabData.getCabNumber(), "UTF-8"));
                serviceURL.append("&lat=");
                serviceURL.append(lat);
                serviceURL.append("&lng=");
                serviceURL.append(lon);
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to find nearby zones, error message '" +
                    e.getMessage() + "'", e);
        }
    }

    public static void loadReturnGroupZones() {
        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                dismissProgressDialog();
                Log.d("AppManager", "return group zones list response: " + result.toString());
                List<ZoneInfoDataBean> zBeans = gson.fromJson(result.toString(),
                        new TypeToken<List<ZoneInfoDataBean>>() {
                        }.getType());
                if (zBeans != null && !zBeans.isEmpty() && UIManager.getInstance() != null) {
                    UIManager.getInstance().showReturnGroupZones(zBeans);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No zones found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find zones, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("No zones found!");
                        } else {
                            errMsg.append("Failed to find zones, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find zones, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find zones, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            if (getCabData() != null && AppUtils.isNotEmptyAndNull(getCabData().getDivisionId())) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("/zones/return/group/div/");
                serviceURL.append(getCabData().getDivisionId());
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                showProgressDialog();
            }
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to find nearby zones, error message '" +
                    e.getMessage() + "'", e);
        }
    }

    public static void retrieveDriverMessagesList() {
        retrieveDriverMessagesList(false);
    }

    public static void retrieveDriverMessagesList(boolean force) {
        if (getCabData() != null) {
            pullDriverMessages(cabData.getFleetId(), cabData.getDivisionId(), true, force);
        }
    }

    public static boolean isDriverMessageListExpired() {
        boolean expired = true;

        try {
            SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
            //check if messages timestamp is older than 6 hours
            long ts = settings.getLong("driver_msgs_timestamp", -1L);
            if (ts > System.currentTimeMillis() - (6L * 60L * 60L * 1000L)) {
                Log.w("AppManager", "messages were retrieved at '" + new Date(ts) + "', not expired yet!");
                expired = false;
            }
        } catch (Exception ex) {
            Log.e("pullDriverMessages", ex.getMessage());
        }

        return expired;
    }

    public static void pullDriverMessages(final String pFleetId, final String pDivisionId,
                                          final boolean silentRequest, final boolean force) {
        //check if it's time to retrieve messages again
        if (!force && !isDriverMessageListExpired()) {
            //check if local db value is set too
            List<String> messages = OrdersMonitorService.getDriverMessages();
            if (messages != null && !messages.isEmpty()) {
                //timestamp not expired and local db already has values, use that
                return;
            }
        }

        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "driver messages list response: " + result.toString());
                ArrayList<String> driverMsgs = gson.fromJson(result.toString(),
                        new TypeToken<List<String>>() {
                        }.getType());
                //save them to local db
                if (driverMsgs != null && !driverMsgs.isEmpty()) {
                    if (OrdersMonitorService.saveDriverMessages(driverMsgs) != -1L) {
                        //notify UI manager about update
                        UIManager.getInstance().reloadDriverMessages();
                        //save timestamp for driver messages
                        SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putLong("driver_msgs_timestamp", System.currentTimeMillis());
                        editor.commit();
                    }
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No Driver messages found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find Driver messages, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("Driver messages not found!");
                        } else {
                            errMsg.append("Failed to find Driver messages, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find Driver messages, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find Driver messages, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            StringBuilder errMsg = new StringBuilder();

            if (AppUtils.isEmptyOrNull(pFleetId)) {
                errMsg.append("Failed to find Driver messages, unknown error");
                Log.e("AppManager", errMsg.toString());
            }

            if (AppUtils.isNotEmptyAndNull(pFleetId)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/driver/messages?fleetId=");
                serviceURL.append(URLEncoder.encode(pFleetId, "UTF-8"));
                serviceURL.append("&divisionId=");
                serviceURL.append(URLEncoder.encode(pDivisionId, "UTF-8"));
                sendRequest(new JsonArrayRequest(Request.Method.GET,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e1) {
            Log.w("AppManager", "error occurred while trying to pull driver messages, error message '" +
                    e1.getMessage() + "'", e1);
        }
    }

    public static void retrieveDriverLastSixHoursOrders() {
        if (getCabData() != null) {
            retrieveDriverLastSixHoursOrders(getCabData().getCabNumber(), true);
        }
    }

    public static void retrieveDriverLastSixHoursOrders(final String pCabNumber, final boolean silentRequest) {
        //check if has any saved driver orders locally that are less than 90 seconds old
        try {
            SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
            //check if timestamp is older than 90 seconds
            long ts = settings.getLong("driver_orders_timestamp", -1L);
            if (ts > System.currentTimeMillis() - (90L * 1000L)) {
                if (driverOrders != null && driverOrders.size() != 0) {
                    Log.w("AppManager", "Driver orders were retrieved at '" + new Date(ts) + "', won't send request again");
                    setDriverOrderBean(null);
                    UIManager.getInstance((Activity) context).showOrderListPopupWindow(driverOrders, context);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e("retrieveDriverOrders", ex.getMessage());
        }

        String requestPrimaryURL = primaryURL;
        if (!primaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL;

        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                if (!silentRequest) dismissProgressDialog();
                Log.d("AppManager", "driver orders list response: " + result.toString());
                driverOrders = gson.fromJson(result.toString(),
                        new TypeToken<List<DriverOrderBean>>() {
                        }.getType());

                if (driverOrders != null && driverOrders.size() != 0) {
                    setDriverOrderBean(null);
                    UIManager.getInstance((Activity) context).showOrderListPopupWindow(driverOrders, context);
                    //save timestamp for driver orders
                    SharedPreferences settings = context.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE);
                    Editor editor = settings.edit();
                    editor.putLong("driver_orders_timestamp", System.currentTimeMillis());
                    editor.commit();
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silentRequest) dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            errMsg.append("No Driver orders found! Error 204");
                        } else if (error.networkResponse.statusCode == 404) {
                            errMsg.append("Failed to find Driver orders, error code '404', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                            showMessage("Driver orders not found!");
                        } else {
                            errMsg.append("Failed to find Driver orders, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Failed to find Driver orders, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Failed to find Driver orders, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
            }
        };
        try {
            StringBuilder errMsg = new StringBuilder();

            if (AppUtils.isEmptyOrNull(pCabNumber)) {
                errMsg.append("Failed to find Driver orders, unknown error");
                Log.e("AppManager", errMsg.toString());
            }

            if (AppUtils.isNotEmptyAndNull(pCabNumber)) {
                StringBuilder serviceURL = new StringBuilder();
                serviceURL.append(primaryURL);
                serviceURL.append("mdt/svc/orders/payment?cabNumber=");
                serviceURL.append(URLEncoder.encode(pCabNumber, "UTF-8"));
                sendRequest(new JsonArrayRequest(Request.Method.POST,
                        serviceURL.toString(), null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        String authValue = AppUtils.getMDTAuthHeaderValue();
                        if (authValue != null && !"".equals(authValue.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authValue);
                        }
                        return params;
                    }

                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 204) {
                            //hack to handle 204 no content response
                            return Response.error(new VolleyError(response));
                        }
                        return super.parseNetworkResponse(response);
                    }
                });
                if (!silentRequest) showProgressDialog();
            }
        } catch (Exception e1) {
            Log.w("AppManager", "error occurred while trying to pull driver orders, error message '" +
                    e1.getMessage() + "'", e1);
        }

    }

    public static void retrieveCreditCardPaymentList() {
        retrieveCreditCardPaymentList(false);
    }

    public static void retrieveCreditCardPaymentList(final boolean lastWeek) {
        if (getCabData() == null || getCabData().getCabNumber() == null ||
                "".equals(getCabData().getCabNumber().trim()))
            return;

        String requestPrimaryURL = primaryURL;
        if (requestPrimaryURL == null) {
            String errMsg = "Error: Cannot retrieve credit card transactions, server not configured!";
            Log.w("AppManager", errMsg);
            showDialogMessage(errMsg);
            return;
        }
        if (!requestPrimaryURL.endsWith("/")) {
            requestPrimaryURL += "/";
        }
        final String primaryURL = requestPrimaryURL + "mdt/svc/payment/list";
        Listener<JSONArray> listener = new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                dismissProgressDialog();
                Log.d("AppManager", "credit card transactions service response: " + response.toString());
                try {
                    List<PaymentBean> list = gson.fromJson(response.toString(),
                            new TypeToken<List<PaymentBean>>() {
                            }.getType());
                    if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                        UIManager.getInstance().showCreditCardTransactionsScreen(list);
                    }
                } catch (Exception e) {
                    Log.w("AppManager", "error occurred while tyring to parse response for retrieving credit card transactions, error message '" +
                            e.getMessage() + "'", e);
                    showDialogMessage("Error: Failed to retrieve credit card transactions!");
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 204) {
                            if (!lastWeek) {
                                retrieveCreditCardPaymentList(true);
                                Log.d("AppManager", "trying to get transactions for last week");
                                return;
                            } else {
                                errMsg.append("No credit card transactions found!");
                            }
                        } else {
                            errMsg.append("Error: Failed to retrieve credit card transactions, error code '");
                            errMsg.append(error.networkResponse.statusCode);
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        }
                    } else {
                        errMsg.append("Error: Failed to retrieve credit card transactions, error code 'unknown'");
                    }
                } else {
                    errMsg.append("Error: Failed to retrieve credit card transaction, unknown error");
                }
                Log.w("AppManager", errMsg.toString());
                showDialogMessage(errMsg.toString());
            }
        };
        try {
            String cabNum = getCabData().getCabNumber().trim();
            StringBuilder serviceURL = new StringBuilder();
            serviceURL.append(primaryURL);
            serviceURL.append("?cabNumber=");
            serviceURL.append(cabNum);
            if (lastWeek) {
                serviceURL.append("&week=last");
            }
            sendRequest(new JsonArrayRequest(Request.Method.POST,
                    serviceURL.toString(), null, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String authValue = AppUtils.getMDTAuthHeaderValue();
                    if (authValue != null && !"".equals(authValue.trim())) {
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", authValue);
                    }
                    return params;
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                    if (response.statusCode == 204) {
                        //hack to handle 204 no content response
                        return Response.error(new VolleyError(response));
                    }
                    return super.parseNetworkResponse(response);
                }
            });
            showProgressDialog();
        } catch (Exception e) {
            Log.w("AppManager", "error occurred while trying to retrieve credit card transactions, error message '" +
                    e.getMessage() + "'", e);
            showDialogMessage("Error: Failed to retrieve credit card transactions!");
        }
    }

    public static boolean hasPaymentDevice() {
        if (cabData.getDriversWithPaymentDevice() != null && !cabData.getDriversWithPaymentDevice().isEmpty()) {
            for (String driverId : cabData.getDriversWithPaymentDevice()) {
                if (driverId != null && driverId.equals(cabData.getDriverNumber())) {
                    return true;
                }
            }
        }
        return false;
    }


    public static class MQConnectionHandlerImpl implements MQConnectionHandler {

        private boolean initializing = false;

        @Override
        public synchronized void handleConnected() {
            if (!initializing) {
                initializing = true;
                if (getStatusData().isLogOut()) {
                    //send cab logout on UI post and wait to give a chance to execute
                    MsgManager.sendMessage("5711", true);
                    try {
                        //give it a chance to execute
                        Thread.sleep(2000L);
                    } catch (Exception ex) {
                    }

                    if (!getStatusData().isCabPosted()) {
                        //send post on UI post and wait to give a chance to execute
                        MsgManager.sendMessage("5123" +
                                " V" + MainActivity.versionName, true);
                    }

                    //wait to give a chance to all messages to execute
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception ex) {
                    }
                } else {
                    //only check for updates when log out status is not set, in other words, the user
                    //didn't already explicitly log out
                    handleZoneUpdate();
                }

                //update initialized flag
                setInitialized(true);
            }
        }

    }

}
