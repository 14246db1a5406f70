/*
 * Drives the driver-side school order workflow. It fetches open, today's, past and in-progress
 * orders from two remote services, and it sends leg status changes, no-load reports, redispatch
 * requests and passenger text requests. It also builds the per-leg view whose buttons start those
 * requests. Every network call goes through one Volley queue via sendRequest, and most public
 * entry points first call initialize, which reads both base URLs from string resources through
 * UIManager. Response handlers parse JSON with a shared Gson, dismiss the shared progress dialog
 * and hand results or messages to UIManager screens and dialogs. After a successful status change
 * the current screen is closed and showCurrentWorkingOrder runs again 1.5 s later, while the
 * isShowingCurrentOrder flag blocks overlapping current-order fetches.
 */
package com.brilator.mdt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.GenericResponseDTO;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.databeans.SchoolOrderBeanList;
import com.brilator.mdt.databeans.SchoolOrderLegBean;
import com.brilator.mdt.databeans.SchoolOrderStatusBean;
import com.brilator.mdt.databeans.SchoolOrdersList;
import com.brilator.mdt.databeans.SendTextToCustomerBean;
import com.brilator.mdt.databeans.StandardResponse;
import com.brilator.mdt.databeans.StatusUpdateResult;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.ui.WebPageActivity;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolOrderUtils {

    private static final String TAG = "SchoolOrderUtils";
    /**
     * Used only by the Date adapter below, so response dates must be a US-English month
     * abbreviation, a two-digit day and a four-digit year.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    /**
     * Serializes every request body and parses every response in this class; its only
     * customization is the Date adapter, so all other types use Gson's default field mapping.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> {
                Date result = null;
                String strDate = json.getAsString();
                try {
                    result = sdf.parse(strDate);
                } catch (Exception e) {
                    // A purely numeric string is accepted silently and still yields null; anything
                    // else that fails both parses is logged. In both cases the field ends up null
                    // rather than the whole response failing.
                    try {
                        Long.valueOf(strDate);
                    } catch (Exception ee) {
                        Log.w(TAG, "failed to parse date string '" + strDate + "'", ee);
                    }
                }
                return result;
            }).create();
    /**
     * Order service root, used for the /orders list paths and the /status update route; set by
     * initialize with one trailing slash removed.
     */
    private static String baseURL;
    /**
     * Schools service root, used for withdraw, leg status, passenger notify and in-progress count
     * calls; trimmed the same way as baseURL.
     */
    private static String  schoolAppBaseURL;
    /**
     * Null until initialize succeeds; every request method runs initialize while initialized is
     * false before it reaches sendRequest.
     */
    private static RequestQueue mRequestQueue = null;
    /**
     * Holds the most recently created wait dialog; showProgressDialog replaces it and
     * dismissProgressDialog closes whichever instance it holds at that moment.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Becomes true only when initialize found a UIManager instance; while false, each entry point
     * tries initialize again.
     */
    private static boolean initialized = false;
    /**
     * Blocks overlapping showCurrentWorkingOrder fetches. It is set just before the request is
     * built and cleared in the success handler, the error handler and the outer catch.
     */
    private static boolean isShowingCurrentOrder = false;
    /**
     * One shared animation instance is attached to every pulsing bolt icon in the leg views, so
     * they all pulse in step.
     */
    private static final AlphaAnimation pulseAnimation = new AlphaAnimation(1.0f, 0.35f);

    static {
        pulseAnimation.setDuration(750);
        pulseAnimation.setStartOffset(20);
        // REVERSE with INFINITE plays every other cycle backwards, so the icon fades from full
        // opacity to 35% and back over 750 ms each way instead of jumping back.
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Reads both service roots through the UIManager singleton, then builds and starts the request
     * queue. Without a UIManager instance it does nothing, so initialized stays false and the next
     * caller tries again.
     */
    private static void initialize() {
        if(UIManager.getInstance() != null) {
            baseURL = UIManager.getInstance().getString(R.string.sfdc_service_base_url);
            // Removes at most one trailing slash so that paths appended as "/..." never double it;
            // a root ending in two slashes keeps one.
            if(baseURL.endsWith("/")) {
                baseURL = baseURL.substring(0, baseURL.length()-1);
            }
            schoolAppBaseURL = UIManager.getInstance().getString(R.string.schools_service_base_url);
            if(schoolAppBaseURL.endsWith("/")) {
                schoolAppBaseURL = schoolAppBaseURL.substring(0, schoolAppBaseURL.length()-1);
            }
            // With NoCache every GET goes to the network, so no earlier order list is ever served
            // from a stored copy.
            Cache cache = new NoCache();
            Network network = new BasicNetwork(new HurlStack());
            // The queue's dispatcher threads only begin taking requests after start().
            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
            initialized = true;
        }
    }

    /**
     * Fetches the cab's open and canceled orders and shows them sorted on the orders list screen,
     * or shows a message when none come back. Nothing is requested when cab data is missing or the
     * cab number is blank, and exceptions while building the request are only logged.
     */
    public static void showOrdersList() {
        if(!initialized) {
            initialize();
        }
        try {
            if(AppManager.getCabData() != null && AppManager.getCabData().getCabNumber() != null &&
                    !"".equals(AppManager.getCabData().getCabNumber().trim())) {

                Response.Listener<JSONArray> listener = response -> {
                    dismissProgressDialog();
                    Log.w(TAG, "order list service response: " + response.toString());
                    // An empty JSON array gives a zero-length array and falls to the "No school
                    // order(s) found!" branch.
                    SchoolOrderBean[] arr = gson.fromJson(response.toString(), SchoolOrderBean[].class);
                    if (arr != null && arr.length > 0) {
                        // Sorts in place by SchoolOrderBean's natural ordering; the list screen
                        // shows the orders in that order.
                        Arrays.sort(arr);
                        SchoolOrderBeanList list = new SchoolOrderBeanList();
                        list.setOrders(arr);
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showSchoolOrdersListScreen(list);
                        }
                    } else {
                        String msg = "No school order(s) found!";
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showMessageDialog(null, msg, null);
                        }
                    }
                };
                // A status code exists only when the server answered; timeouts and connection
                // failures carry no networkResponse and report 'unknown'.
                Response.ErrorListener errorListener = error -> {
                    dismissProgressDialog();
                    StringBuilder errMsg = new StringBuilder("Error: Failed to retrieve school order(s), ");
                    if(error != null) {
                        errMsg.append("error code '");
                        if (error.networkResponse != null) {
                            errMsg.append(error.networkResponse.statusCode);
                        } else {
                            errMsg.append("unknown");
                        }
                        errMsg.append("', message '");
                        errMsg.append(error.getMessage());
                        errMsg.append("'");
                    } else {
                        errMsg.append("unknown error");
                    }
                    Log.w(TAG, errMsg.toString());
                    if(UIManager.getInstance() != null) {
                        UIManager.getInstance().showMessageDialog(R.string.err, errMsg.toString(), null);
                    }
                };
                String  cabNumber = AppManager.getCabData().getCabNumber().trim(),
                        driverNumber = AppManager.getCabData().getDriverNumber(),
                        status="Open,Canceled,Cancel";

                // A missing or blank driver number is replaced by the cab number, so the URL
                // always has both path segments.
                if(driverNumber==null || "".equals(driverNumber.trim())) {
                    driverNumber = cabNumber;
                } else {
                    driverNumber = driverNumber.trim();
                }
                // The status filter is one comma-separated path segment. For example, cab "101"
                // with a blank driver gives baseURL + "/orders/101/101/Open,Canceled,Cancel".
                String url = String.format(baseURL + "/orders/%1$s/%2$s/" + status, cabNumber , driverNumber);
                JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET,
                        url, null, listener, errorListener);
                sendRequest(jsonObjectRequest);
                showProgressDialog();
            }
        } catch (Exception ex) {
            Log.w(TAG, "error while retrieving open orders list for school orders", ex);
        }
    }

    /**
     * Same flow as showOrdersList, but it requests finished, canceled and no-load orders; results
     * go to the same list screen with the same messages.
     */
    public static void showTodayOrdersList() {
        if(!initialized) {
            initialize();
        }
        try {
            if(AppManager.getCabData() != null && AppManager.getCabData().getCabNumber() != null &&
                    !"".equals(AppManager.getCabData().getCabNumber().trim())) {

                Response.Listener<JSONArray> listener = response -> {
                    dismissProgressDialog();
                    Log.w(TAG, "order list service response: " + response.toString());
                    SchoolOrderBean[] arr = gson.fromJson(response.toString(), SchoolOrderBean[].class);
                    if (arr != null && arr.length > 0) {
                        Arrays.sort(arr);
                        SchoolOrderBeanList list = new SchoolOrderBeanList();
                        list.setOrders(arr);
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showSchoolOrdersListScreen(list);
                        }
                    } else {
                        String msg = "No school order(s) found!";
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showMessageDialog(null, msg, null);
                        }
                    }
                };
                Response.ErrorListener errorListener = error -> {
                    dismissProgressDialog();
                    StringBuilder errMsg = new StringBuilder("Error: Failed to retrieve school order(s), ");
                    if(error != null) {
                        errMsg.append("error code '");
                        if (error.networkResponse != null) {
                            errMsg.append(error.networkResponse.statusCode);
                        } else {
                            errMsg.append("unknown");
                        }
                        errMsg.append("', message '");
                        errMsg.append(error.getMessage());
                        errMsg.append("'");
                    } else {
                        errMsg.append("unknown error");
                    }
                    Log.w(TAG, errMsg.toString());
                    if(UIManager.getInstance() != null) {
                        UIManager.getInstance().showMessageDialog(R.string.err, errMsg.toString(), null);
                    }
                };
                String  cabNumber = AppManager.getCabData().getCabNumber().trim(),
                        driverNumber = AppManager.getCabData().getDriverNumber(),
                        status="Complete,Completed,Canceled,Cancel,No Load";

                if(driverNumber==null || "".equals(driverNumber.trim())) {
                    driverNumber = cabNumber;
                } else {
                    driverNumber = driverNumber.trim();
                }
                String url = String.format(baseURL + "/orders/%1$s/%2$s/" + status, cabNumber , driverNumber);
                JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET,
                        url, null, listener, errorListener);
                sendRequest(jsonObjectRequest);
                showProgressDialog();
            }
        } catch (Exception ex) {
            Log.w(TAG, "error while retrieving open orders list for school orders", ex);
        }
    }

    /**
     * Requests past orders from AppManager.primaryURL rather than the order service,
     * authenticating with the MDT auth header, and shows them on the past orders screen. With no
     * primary URL configured it shows only an error dialog.
     */
    public static void showPastOrdersList() {
        if(!initialized) {
            initialize();
        }
        String url = AppManager.primaryURL;
        if(url != null) {
            // Adds the slash only when it is missing, so the fixed path joins correctly whether or
            // not the configured root ends in one.
            if(!url.endsWith("/")) {
                url = url + "/";
            }
            url = url + "mdt/svc/orders/list";
            Response.Listener<JSONObject> listener = response -> {
                dismissProgressDialog();
                Log.w(TAG, "order list service response: " + response.toString());
                try {
                    // A parse failure or an exception from the UI call lands in the catch below,
                    // which shows a generic failure dialog instead of letting the exception
                    // propagate.
                    SchoolOrdersList list = gson.fromJson(response.toString(), SchoolOrdersList.class);
                    if (UIManager.getInstance() != null) {
                        if(list != null && list.getOrders() != null && list.getOrders().size() > 0) {
                            UIManager.getInstance().showPastSchoolOrdersScreen(list);
                        } else {
                            UIManager.getInstance().showMessageDialog(null, "No order(s) found!", null);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error occurred while tyring to parse response and show school orders list, " +
                                    "error message '" + e.getMessage() + "'", e);
                    String failureMsg = "Error: Failed to retrieve past orders!";
                    if (UIManager.getInstance() != null) {
                        UIManager.getInstance().showMessageDialog(R.string.err, failureMsg, null);
                    }
                }
            };
            Response.ErrorListener errorListener = error -> {
                dismissProgressDialog();
                StringBuilder errMsg = new StringBuilder();
                if(error != null) {
                    if(error.networkResponse != null) {
                        // A 204 reaches this handler because parseNetworkResponse below turns it
                        // into an error; it is reported as "No orders found!", still under the
                        // error title.
                        if(error.networkResponse.statusCode == 204) {
                            errMsg.append("No orders found!");
                        } else {
                            errMsg.append("Error: Failed to retrieve school order(s), error code '")
                                    .append(error.networkResponse.statusCode).append("', message '")
                                    .append(error.getMessage()).append("'");
                        }
                    } else {
                        errMsg.append("Error: Failed to retrieve school order(s), error code 'unknown'");
                    }
                } else {
                    errMsg.append("Error: Failed to retrieve school order(s), unknown error");
                }
                Log.w(TAG, errMsg.toString());
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err, errMsg.toString(), null);
                }
            };
            try {
                // If cab data or its cab number is null, this throws and the catch below shows the
                // "Failed to retrieve past orders!" dialog.
                String  cabNumber = AppManager.getCabData().getCabNumber().trim();
                final String parameters = "?cabNumber=" + cabNumber;
                final String finalUrl = url + parameters;
                // Sent as a POST with a null JSON body, so the query string carries the only
                // input.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, finalUrl, null, listener, errorListener) {
                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() {
                        // Both headers are added only when a non-blank auth value exists;
                        // otherwise the map is empty and the request goes out with no extra
                        // headers.
                        Map<String, String> params = new HashMap<String, String>();
                        String authHeader = AppUtils.getMDTAuthHeaderValue();
                        if(authHeader != null && !"".equals(authHeader.trim())) {
                            params.put("Content-Type", "application/json");
                            params.put("Authorization", authHeader);
                        }
                        return params;
                    }
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // A 204 has no body, so the default JSON parse would fail. Wrapping the
                        // response in a VolleyError keeps networkResponse, which lets the error
                        // listener read statusCode 204 and report that there are no orders.
                        if (response.statusCode == 204) {
                            VolleyError error = new VolleyError(response);
                            return Response.error(error);
                        } else {
                            return super.parseNetworkResponse(response);
                        }
                    }
                };
                sendRequest(jsonObjectRequest);
                showProgressDialog();
            } catch (Exception ex) {
                Log.w(TAG, "error occurred while trying to retrieve school orders, " +
                        "error message '" + ex.getMessage() + "'", ex);
                String msg = "Failed to retrieve past orders!";
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
                }
            }
        } else {
            String msg = "Cannot retrieve past orders, server not configured!";
            if(UIManager.getInstance() != null) {
                UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
            }
        }
    }

    /**
     * Foreground form: shows the progress dialog and the "no current order" message.
     */
    public static void showCurrentWorkingOrder() {
        showCurrentWorkingOrder(false);
    }

    /**
     * Fetches the cab's In Progress orders and opens the current school order screen when there
     * are any. With background true, no progress dialog or "none found" message appears, but
     * failures still raise an error dialog. Calls are dropped while an earlier fetch is pending or
     * when UIManager reports that the app is not visible.
     */
    public static void showCurrentWorkingOrder(boolean background) {
        if (!initialized) {
            initialize();
        }
        if(isShowingCurrentOrder) {
            return;
        }
        // When UIManager has no instance this check passes and the fetch still runs.
        if(UIManager.getInstance() != null && ! UIManager.getInstance().isVisible()) {
            Log.i(TAG, "show current working school order request ignored since application is not visible!");
            return;
        }
        try {
            if(AppManager.getCabData() != null && AppManager.getCabData().getCabNumber() != null &&
                    !"".equals(AppManager.getCabData().getCabNumber().trim())) {
                // Set only after the cab check passes, so a missing cab number never leaves the
                // flag stuck at true.
                isShowingCurrentOrder = true;

                Response.Listener<JSONObject> listener = response -> {
                    try {
                        if (!background) {
                            dismissProgressDialog();
                        }
                        isShowingCurrentOrder = false;
                        if (UIManager.getInstance() != null) {
                            Activity activity = UIManager.getInstance().getActivity();
                            Log.i(TAG, "current working school order response: " + response.toString());
                            // The first parse only confirms the envelope is readable. getString
                            // renders the 'data' array back to JSON text for the list parse, and
                            // it throws if 'data' is absent, which the catch below logs after the
                            // flag was already cleared.
                            StandardResponse res = gson.fromJson(response.toString(), StandardResponse.class);
                            if (res != null) {
                                String data = response.getString("data");
                                List<SchoolOrderBean> orders = gson.fromJson(data, new TypeToken<List<SchoolOrderBean>>() {
                                }.getType());
                                if (activity != null) {
                                    // The screen change is posted to the UI thread of the activity
                                    // captured above.
                                    activity.runOnUiThread(() -> {
                                        // An empty or missing list shows the server's message, or
                                        // a default text when there is none. This happens only for
                                        // foreground calls while the app is still visible.
                                        if (orders != null && !orders.isEmpty()) {
                                            SchoolOrderBeanList list = new SchoolOrderBeanList();
                                            list.setOrders(orders.toArray(new SchoolOrderBean[0]));
                                            Log.i(TAG, "requesting to show current school order screen ... ");
                                            UIManager.getInstance(activity).showCurrentSchoolOrderScreen(list);
                                        } else if (!background && UIManager.getInstance(activity).isVisible()) {
                                            String msg;
                                            if (AppUtils.isNotEmptyAndNull(res.getMessage())) {
                                                msg = res.getMessage();
                                            } else {
                                                msg = "No current school order found!";
                                            }
                                            UIManager.getInstance(activity).showMessageDialog(null, msg, null);
                                        }
                                    });
                                }
                            } else {
                                Log.w(TAG, "no response received from the server, cannot show current school order");
                            }
                        } else {
                            Log.w(TAG, "UIManger instance is null, cannot show current school order");
                        }
                    }catch (Exception e) {
                        Log.w(TAG, "error while handling response to show current working order", e);
                    }
                };
                Response.ErrorListener errorListener = error -> {
                    try {
                        // Clearing the flag first lets the next call proceed even if building or
                        // showing the error dialog fails.
                        isShowingCurrentOrder = false;
                        if (!background) {
                            dismissProgressDialog();
                        }
                        StringBuilder errMsg = new StringBuilder("Error: Failed to retrieve current working order, ");
                        if (error != null) {
                            errMsg.append("error code '");
                            if (error.networkResponse != null) {
                                errMsg.append(error.networkResponse.statusCode);
                            } else {
                                errMsg.append("unknown");
                            }
                            errMsg.append("', message '");
                            errMsg.append(error.getMessage());
                            errMsg.append("'");
                        } else {
                            errMsg.append("unknown error");
                        }
                        Log.w(TAG, errMsg.toString());
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showMessageDialog(R.string.err, errMsg.toString(), null);
                        }
                    }catch (Exception e) {
                        Log.w(TAG, "error while handling error response to show current working order", e);
                    }
                };
                String  cabNumber = AppManager.getCabData().getCabNumber().trim(),
                        driverNumber = AppManager.getCabData().getDriverNumber(),
                        status = "In Progress";

                if(driverNumber==null || "".equals(driverNumber.trim())) {
                    driverNumber = cabNumber;
                } else {
                    driverNumber = driverNumber.trim();
                }
                // Spaces become %20 so that the status fits in one path segment: "In Progress"
                // becomes "In%20Progress".
                status = status.replaceAll("\\s", "%20");
                // The v2 path answers with an object whose 'data' field holds the list, unlike the
                // bare arrays parsed by the list methods.
                String url = String.format(baseURL + "/orders/v2/%1$s/%2$s/", cabNumber , driverNumber) + status;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
                sendRequest(jsonObjectRequest);
                if(!background) {
                    showProgressDialog();
                }
            }
        } catch (Exception ex) {
            // Any failure before or during queuing closes the dialog and clears the in-flight
            // flag, so later calls are not blocked.
            Log.w(TAG, "error while retrieving current school order", ex);
            if(!background) {
                dismissProgressDialog();
            }
            isShowingCurrentOrder = false;
        }
    }

    /**
     * Withdraws the given order through the schools service. On SUCCESS it announces the server
     * message, closes the current screen and reloads the open orders list. It is synchronized on
     * the class, so concurrent callers build and queue their requests one at a time; the response
     * handling runs later, outside the lock.
     */
    public static synchronized void redispatchSchoolAssignedRide(final String sfdcOrderNumber) {
        if(!initialized) {
            initialize();
        }
        Response.Listener<JSONObject> listener = response -> {
            dismissProgressDialog();
            try {
                StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                if(result != null && result.getStatusCode() != null) {
                    // A non-null status code other than SUCCESS shows the server's message as an
                    // error; a null result or null code falls to the else branch.
                    if(result.getStatusCode().equals("SUCCESS")) {
                        AppManager.showAndSpeakMessage(result.getMessage());
                        if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                            UIManager.getInstance().getActivity().runOnUiThread(() -> {
                                UIManager.getInstance().getActivity().onBackPressed();
                            });
                        }
                        // The reload is queued right after the back press is posted, so the list
                        // request is already on its way when the old screen closes.
                        showOrdersList();
                    } else {
                        if (UIManager.getInstance() != null) {
                            UIManager.getInstance().showMessageDialog(R.string.err, result.getMessage(), null);
                        }
                    }
                } else {
                    String msg;
                    if(result != null) {
                        msg = result.getMessage();
                    } else {
                        msg = "Failed to get result from schools service.";
                    }
                    if(UIManager.getInstance() != null) {
                        UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "error occurred while processing response of the redispatch request for school order, " +
                        "message '" + e.getMessage() + "'", e);
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err,
                            "Error occurred in response of the redispatch request: '" + e.getMessage() + "'", null);
                }
            }
        };
        Response.ErrorListener errorListener = error -> {
            dismissProgressDialog();
            // timeouts and connection errors carry no network response
            String errorCode = error.networkResponse != null
                    ? String.valueOf(error.networkResponse.statusCode) : "unknown";
            Log.w(TAG, "error occurred while trying to redispatch school assigned order, "
                    + "error code '" + errorCode + "',  message'" + error.getMessage() + "'");
            String msg = "Failed to process redispatch request, error code '" + errorCode + "'";
            if(UIManager.getInstance() != null) {
                UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
            }
        };
        // The order number is appended as-is as the last path segment.
        final String url = schoolAppBaseURL + "/withdrawSchoolOrder/" + sfdcOrderNumber;
        // getBody is overridden to send an empty body on this POST; all input for the call is in
        // the URL.
        JsonObjectRequest req =  new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return "".getBytes();
            }
        };
        sendRequest(req);
        showProgressDialog();
    }


    /**
     * Reopens the current order screen with fresh data, but only when that screen is on display
     * and the app is visible. The back press that closes the old screen is queued on the UI thread
     * while showCurrentWorkingOrder starts the new fetch. If a fetch is already pending, that call
     * returns early and only the close happens.
     */
    public static void refreshCurrentWorkingOrder() {
        if(UIManager.getInstance() != null && UIManager.getInstance().getActivity()  != null
                && UIManager.getInstance().isVisible() && UIManager.getInstance().isCurrentSchoolOrderScreenShowing()) {
            UIManager.getInstance().getActivity().runOnUiThread(() -> {
                if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                    UIManager.getInstance().getActivity().onBackPressed();
                }
            });
            showCurrentWorkingOrder();
        }
    }

    /**
     * Updates the specified status for the specified school order.
     *
     * @param order the school order
     * @param status the new status, e.g. "Accepted", "On Site", "Loaded", "No Load", "Complete"
     * @param legIndex index of the order leg
     */
    static void updateOrderStatus(SchoolOrderBean order, String status, int legIndex) {
        // Always shows the progress dialog and sends no student names; the leg view's Accept, On
        // Site, Complete and No Load buttons call this form.
        updateOrderStatus(order, status, legIndex, null, true);
    }

    /**
     * Resolves the order number and the leg id at legIndex, then delegates to the string form.
     */
    public static void updateOrderStatus(SchoolOrderBean order, String status, int legIndex,
                                         List<String> studentNames, boolean showProgressDlg) {
        updateOrderStatus(order.getSfdcOrderNumber(), status, order.getSfdcLegId(legIndex), studentNames, showProgressDlg);
    }

    /**
     * Updates the specified status for the specified school order.
     *
     * @param sfdcOrderNumber the sfdcOrderNumber
     * @param status the new status, e.g. "Accepted", "On Site", "Loaded", "No Load", "Complete"
     */
    public static void updateOrderStatus(String sfdcOrderNumber, String status, String sfdcLegId,
                                         List<String> studentNames, boolean showProgressDlg) {
        if(!initialized) {
            initialize();
        }
        // Cab and driver numbers come from AppManager's cab data at call time, not from the order.
        SchoolOrderStatusBean statusBean = new SchoolOrderStatusBean();
        statusBean.setSfdcOrderNumber(sfdcOrderNumber);
        statusBean.setSfdcOrderLegId(sfdcLegId);
        statusBean.setDriverNumber(AppManager.getCabData().getDriverNumber());
        statusBean.setCabNumber(AppManager.getCabData().getCabNumber());
        statusBean.setStatus(status);
        // A null or empty list leaves studentNames unset; Gson omits null fields by default, so
        // the body then carries no student list.
        if(studentNames != null && studentNames.size() > 0) {
            statusBean.setStudentNames(studentNames);
        }
        // Position is attached only when both latitude and longitude of the last fix are known; a
        // half-known fix sends neither.
        if(AppManager.getPosProvider() != null && AppManager.getPosProvider().getLastPos() != null
            && AppManager.getPosProvider().getLastPos().getLatitude() != null
            && AppManager.getPosProvider().getLastPos().getLongitude() != null) {
            statusBean.setLat(AppManager.getPosProvider().getLastPos().getLatitude());
            statusBean.setLon(AppManager.getPosProvider().getLastPos().getLongitude());
        }
        Response.Listener<JSONObject> listener = response -> {
            dismissProgressDialog();
            StatusUpdateResult result = gson.fromJson(response.toString(), StatusUpdateResult.class);
            // Success is read from the status field here, whereas the redispatch and text handlers
            // check statusCode.
            if(result != null && "SUCCESS".equals(result.getStatus())) {
                if(UIManager.getInstance() != null) {
                    // Closes the screen that started the update before the refreshed current order
                    // is fetched.
                    UIManager.getInstance().getActivity().onBackPressed();
                }
                //pause for a moment, the show latest current order (if any)
                new Handler(Looper.getMainLooper()).postDelayed(() -> showCurrentWorkingOrder(), 1500);
            } else {
                String msg;
                if(result != null) {
                    msg = result.getMessage();
                } else {
                    msg = "Failed to get result from schools service.";
                }
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
                }
            }
        };
        Response.ErrorListener errorListener = error -> {
            // Dismisses whatever progress dialog is showing, even when this call was made with
            // showProgressDlg false.
            dismissProgressDialog();
            StringBuilder errMsg = new StringBuilder();
            if(error != null) {
                errMsg.append("error code '");
                if (error.networkResponse != null) {
                    errMsg.append(error.networkResponse.statusCode);
                } else {
                    errMsg.append("unknown");
                }
                errMsg.append("', message '");
                errMsg.append(error.getMessage());
                errMsg.append("'");
            } else {
                errMsg.append("unknown error");
            }
            Log.w(TAG, "error occurred while trying to updated status, "
                    + errMsg);
            String msg = "Failed to update order status, " + errMsg;
            if(UIManager.getInstance() != null) {
                UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
            }
        };
        String url;
        // Exact matches on On Site, No Load and Complete go to the schools service's leg endpoint.
        // Every other status, such as Accepted or Loaded, goes to the order service's /status
        // endpoint. Other casings, such as 'on site', take the /status route.
        if("On Site".equals(status) || "No Load".equals(status) || "Complete".equals(status)) {
            url = schoolAppBaseURL + "/updateLegStatus";
        } else {
            url = baseURL + "/status";
        }
        final String finalUrl = url;
        JsonObjectRequest req =  new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                // The body is serialized when Volley builds the HTTP call, and getBody runs again
                // on a retry, so the body is logged once per attempt.
                String json = gson.toJson(statusBean);
                Log.d(TAG, "updateOrderStatus() - url '" + finalUrl + "',  request body: " + json);
                return json.getBytes();
            }
        };
        sendRequest(req);
        // With false, no new dialog appears, so a dialog already shown by the caller stays up
        // until this request's handler dismisses it. sendNoLoadRequest's chained Loaded update
        // relies on this.
        if(showProgressDlg)
            showProgressDialog();
    }

    /**
     * Reports the no-load students of a leg and, when some students were loaded, follows with a
     * Loaded update for the same leg. For example, noloadStudents [A] and loadedStudents [B] first
     * send 'No Load' naming A to /updateLegStatus. On SUCCESS, a second request sends 'Loaded'
     * with no names to /status, keeping the dialog already on screen. That second call's handler
     * closes the screen and refreshes.
     */
    public static void sendNoLoadRequest(SchoolOrderBean order, int legIndex, List<String> noloadStudents,
                                         List<String> loadedStudents) {
         if(!initialized) {
            initialize();
        }
        SchoolOrderStatusBean statusBean = new SchoolOrderStatusBean();
        statusBean.setSfdcOrderNumber(order.getSfdcOrderNumber());
        statusBean.setSfdcOrderLegId(order.getSfdcLegId(legIndex));
        statusBean.setDriverNumber(AppManager.getCabData().getDriverNumber());
        statusBean.setCabNumber(AppManager.getCabData().getCabNumber());
        statusBean.setStatus("No Load");
        if(noloadStudents != null && noloadStudents.size() > 0) {
            statusBean.setStudentNames(noloadStudents);
        }
        if(AppManager.getPosProvider() != null && AppManager.getPosProvider().getLastPos() != null
           && AppManager.getPosProvider().getLastPos().getLatitude() != null
           && AppManager.getPosProvider().getLastPos().getLongitude() != null) {
            statusBean.setLat(AppManager.getPosProvider().getLastPos().getLatitude());
            statusBean.setLon(AppManager.getPosProvider().getLastPos().getLongitude());
        }
        Response.Listener<JSONObject> listener = response -> {
            StatusUpdateResult result = gson.fromJson(response.toString(), StatusUpdateResult.class);
            if(result != null && "SUCCESS".equals(result.getStatus())) {
                // The chained update handles the rest of the flow, so this handler returns without
                // dismissing the dialog, closing the screen or scheduling the refresh.
                if(loadedStudents != null && loadedStudents.size() > 0) {
                    updateOrderStatus(order, "Loaded", legIndex, null, false);
                    return;
                } else {
                    // Without loaded students, the server message is shown as information, then
                    // the screen is closed and the current order is fetched again 1.5 s later.
                    dismissProgressDialog();
                    String  msg = result.getMessage();
                    if(UIManager.getInstance() != null) {
                        UIManager.getInstance().showMessageDialog(null, msg, null);
                    }
                }
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().getActivity().onBackPressed();
                }
                //pause for a moment, the show latest current order (if any)
                new Handler(Looper.getMainLooper()).postDelayed(() -> showCurrentWorkingOrder(), 1500);
            } else {
                dismissProgressDialog();
                String msg;
                if(result != null) {
                    msg = result.getMessage();
                } else {
                    msg = "Failed to get result from schools service.";
                }
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
                }
            }
        };
        // Network failures show "Failed to update order status" with the code, or 'unknown' when
        // there was no server response.
        Response.ErrorListener errorListener = error -> {
            dismissProgressDialog();
            StringBuilder errMsg = new StringBuilder();
            if(error != null) {
                errMsg.append("error code '");
                if (error.networkResponse != null) {
                    errMsg.append(error.networkResponse.statusCode);
                } else {
                    errMsg.append("unknown");
                }
                errMsg.append("', message '");
                errMsg.append(error.getMessage());
                errMsg.append("'");
            } else {
                errMsg.append("unknown error");
            }
            Log.w(TAG, "error occurred while trying to updated status, "
                    + errMsg);
            String msg = "Failed to update order status, " + errMsg;
            if(UIManager.getInstance() != null) {
                UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
            }
        };
        // No Load always takes the schools service route, the same route updateOrderStatus picks
        // for that status.
        final String url = schoolAppBaseURL + "/updateLegStatus";
        JsonObjectRequest req =  new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                String json = gson.toJson(statusBean);
                Log.d(TAG, "sendNoLoadRequest() - url '" + url + "',  request body: " + json);
                return json.getBytes();
            }
        };
        sendRequest(req);
        showProgressDialog();
    }

    /**
     * Gives every request a 5000 ms timeout, one retry and a backoff multiplier of 1.0. Volley
     * adds timeout × multiplier on each retry, so the retry waits 10000 ms, about 15 s in the
     * worst case before the error listener runs.
     */
    private static void sendRequest(Request request) {
        DefaultRetryPolicy uriRetryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
        request.setRetryPolicy(uriRetryPolicy);
        // Requires mRequestQueue to have been created by a successful initialize.
        mRequestQueue.add(request);
    }

    /**
     * Posts creation of a fresh indeterminate dialog to the activity's UI thread. Earlier dialogs
     * are not closed here, and afterwards the shared field points only at the newest one. Back or
     * a tap outside closes the dialog but leaves the request running. Nothing happens without an
     * activity, and exceptions from show are ignored.
     */
    private static void showProgressDialog() {
        if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
            final Activity activity = UIManager.getInstance().getActivity();
            activity.runOnUiThread(() -> {
                try {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.please_wait));
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                } catch (Exception ignore) {
                }
            });
        }
    }

    /**
     * Checks isShowing on the calling thread, then posts the dismiss to the UI thread. It does
     * nothing when no dialog is showing or there is no activity to post to.
     */
    private static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                UIManager.getInstance().getActivity().runOnUiThread(() -> {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                });
            }
        }
    }

    /**
     * Builds the view for leg index of order: name, phone, place, address, entrance details,
     * special instructions, pickup time and status, plus action buttons chosen by leg type and
     * status. Each button starts one of this class's requests or a confirmation dialog. Together
     * they step a leg through Accept, On Site, Load/No Load and finally Complete on a drop-off
     * leg.
     */
    public static View getOrderLegView(final Context context, final int index, final SchoolOrderBean order) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must add it to a container, and the XML root's
        // layout params are not applied.
        View legView = inflater.inflate(R.layout.school_order_leg_view, null);
        TextView txt = legView.findViewById(R.id.txt_leg_number);
        boolean isDropoffLeg = false;
        if(order.getLegType(index) != null && !"".equals(order.getLegType(index).trim())) {
            String type = order.getLegType(index);
            //set leg number visibility to visible
            txt.setVisibility(View.VISIBLE);
            txt.setText(type + ":");
            // Only a DROPOFF type, in any casing, marks a drop-off leg; any other or blank type is
            // handled as a pickup-style leg.
            isDropoffLeg = "DROPOFF".equalsIgnoreCase(type);
        }
        String value = order.getPassengerName(index);
        if (value==null||"".equals(value.trim())) {
            value = "Unknown";
        }
        TextView txtCtm = legView.findViewById(R.id.txt_customer_name);
        txtCtm.setText(value);
        // The callback text is set only when formatting yields non-blank text; otherwise the
        // layout's default text stays.
        value = AppUtils.formatPhoneNumber(order.getCallbackNumber(index));
        if (value!=null&&!"".equals(value.trim())) {
            txt = legView.findViewById(R.id.txt_callback_number);
            txt.setText(value.trim());
        }
        String address = order.getAddress(index, false);
        // Coordinates take precedence over the address when navigating; see startNavigation.
        String coords = order.getATDefinedCoordinates(index);
        value = order.getPlaceName(index);
        if (value!=null && ! "".equals(value.trim())) {
            View pView = legView.findViewById(R.id.layout_place_name);
            if(pView != null) {
                pView.setVisibility(View.VISIBLE);
                TextView txtPlaceName = legView.findViewById(R.id.txt_place_name);
                if (txtPlaceName != null) {
                    txtPlaceName.setText(value);
                    txtPlaceName.setTextColor(Color.BLUE);
                    // The place name becomes clickable only when there is an address; coordinates
                    // alone do not make it clickable.
                    if (AppUtils.isNotEmptyAndNull(address)) {
                        txtPlaceName.setOnClickListener(clicked -> {
                            startNavigation(address, coords);
                        });
                    }
                }
            }
        }
        // Without an address, the address row, its label and the entrance image button keep their
        // layout defaults and get no click handlers.
        if(AppUtils.isNotEmptyAndNull(address)) {
            TextView txtAddress = legView.findViewById(R.id.txt_address);
            txtAddress.setText(address.trim());
            txtAddress.setTextColor(Color.BLUE);
            txtAddress.setOnClickListener(clicked -> {
                startNavigation(address, coords);
            });
            TextView lblAddress = legView.findViewById(R.id.lbl_address);
            lblAddress.setOnClickListener(clicked -> {
                startNavigation(address, coords);
            });
            ImageView imgDoor = legView.findViewById(R.id.ic_images);
            String link = order.getEntranceLink(index);
            if(imgDoor != null) {
                if(AppUtils.isNotEmptyAndNull(link)) {
                    imgDoor.setVisibility(View.VISIBLE);
                    imgDoor.setOnClickListener(clicked -> {
                        try {
                            Intent intent = new Intent(context, WebPageActivity.class);
                            intent.putExtra("web.page.link", link);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w(TAG, "error while trying to show web page activity for entrance images link, " +
                                    "error message '" + e.getMessage() + "'");
                        }
                    });
                } else {
                    imgDoor.setVisibility(View.GONE);
                }
            }
        }
        // Stays true for every non-drop-off leg; it matters only together with isDropoffLeg in the
        // button choice below.
        boolean isDropoffInProgress = true;
        String legStatus = order.getLegStatus(index);
        // A missing status becomes 'Unknown', which is shown as the status text and later selects
        // the Accept button.
        if(AppUtils.isEmptyOrNull(legStatus)) {
            legStatus = "Unknown";
        }
        legStatus = legStatus.trim();
        if(isDropoffLeg) {
            // Comparisons ignore case, so 'complete' also marks the drop-off as finished.
            if ("Canceled".equalsIgnoreCase(legStatus) || "No Load".equalsIgnoreCase(legStatus) ||
                    "Complete".equalsIgnoreCase(legStatus)) {
                isDropoffInProgress = false;
            }
        }
        value = order.getEntranceName(index);
        if (AppUtils.isNotEmptyAndNull(value)) {
            View entranceLayout = legView.findViewById(R.id.layout_entrance);
            if(entranceLayout != null) {
                entranceLayout.setVisibility(View.VISIBLE);
                TextView txtEntName = legView.findViewById(R.id.txt_entrance);
                txtEntName.setText(value.trim());
                txtEntName.setTextColor(Color.BLUE);
            }
        }
        String specialInstructions = order.getSpecialInstructions(index);
        if(specialInstructions!=null&&!"".equals(specialInstructions.trim())) {
            View layout = legView.findViewById(R.id.layout_special_instructions);
            layout.setVisibility(View.VISIBLE);
            txt = legView.findViewById(R.id.txt_special_instructions);
            txt.setText(specialInstructions);
            txt.setTextColor(Color.RED);

            View ic = legView.findViewById(R.id.ic_bolt);

            // Only when special instructions exist, the bolt pulses for a pickup-style leg that is
            // On Site. It also pulses for a drop-off leg whose passenger has a Loaded PICKUP leg
            // in the same order.
            if(!isDropoffLeg && "On Site".equalsIgnoreCase(legStatus)) {
                ic.setVisibility(View.VISIBLE);
                ic.setAnimation(pulseAnimation);
            } else if (isDropoffLeg && hasPickupLegLoaded(order.getPassengerName(index), order)) {
                ic.setVisibility(View.VISIBLE);
                ic.setAnimation(pulseAnimation);
            }
        }
        String pickupText = order.getPickupTime();
        if (pickupText != null) {
            // Keeps the first five characters when the trimmed text is longer; for example,
            // '07:45:00' shows as '07:45'.
            if (pickupText.trim().length() > 5) {
                pickupText = pickupText.substring(0, 5);
            }
            TextView txtPickupTime = legView.findViewById(R.id.txt_pickup_time);
            txtPickupTime.setText(pickupText);
        }
        pickupText = order.getPickupDate();
        if (pickupText != null&&!"".equals(pickupText.trim())) {
            txt = legView.findViewById(R.id.txt_pickup_date);
            txt.setText(order.getPickupDate());
        }
        //order status
        txt = legView.findViewById(R.id.txt_order_status);
        txt.setVisibility(View.VISIBLE);
        txt.setText(legStatus);
        //Action buttons
        Button btnSchMsgs = legView.findViewById(R.id.btn_school_order_messages);
        if(btnSchMsgs != null) {
            btnSchMsgs.setOnClickListener(clicked -> {
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showSchoolMessagesDialog(true, order.getSfdcOrderNumber());
                }
            });
        }
        ViewGroup vButtons = legView.findViewById(R.id.layout_buttons);
        // Branch order matters. A drop-off leg that is still active gets Complete whatever its
        // status, including Loaded; only a non-drop-off Loaded leg gets No Load. Statuses matched
        // by no branch, such as Complete or Canceled on a pickup leg, leave the button area as
        // inflated.
        if((isDropoffLeg && isDropoffInProgress) || (legStatus.equalsIgnoreCase("Loaded"))) {
            //Complete or No Load button
            Button btn = vButtons.findViewById(R.id.btnAction1);
            btn.setVisibility(View.VISIBLE);
            if(isDropoffLeg) {
                btn.setText(context.getString(R.string.btnComplete));
                btn.setOnClickListener(clicked -> {
                    updateOrderStatus(order, "Complete", index);
                });
            } else {
                btn.setText(context.getString(R.string.btnNoLoad));
                btn.setOnClickListener(clicked -> {
                    if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                        AlertDialog dlg = new AlertDialog.Builder(UIManager.getInstance().getActivity())
                                .setTitle(R.string.confirm_dlg_title)
                                .setMessage("Are you sure you want to mark this order as NO LOAD?")
                                .setPositiveButton(context.getString(R.string.yes), (dialog, whichButton) -> {
                                    updateOrderStatus(order, "No Load", index);
                                })
                                .setNegativeButton(context.getString(R.string.no), (dialog, whichButton) -> {})
                                .create();
                        dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
                        dlg.show();
                    } else {
                        Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
                    }
                });
            }
            vButtons.setVisibility(View.VISIBLE);
        } else if(legStatus.equalsIgnoreCase("Unknown") ||
                legStatus.equalsIgnoreCase("Assigned") ||
                legStatus.equalsIgnoreCase("Open") ||
                legStatus.equalsIgnoreCase("In Progress")) {
            // set visibility of Accept buttons to visible
            Button btn = vButtons.findViewById(R.id.btnAction1);
            btn.setVisibility(View.VISIBLE);
            btn.setText(context.getString(R.string.btnAccept));
            // Accept sends 'Accepted', which updateOrderStatus routes to the order service's
            // /status endpoint.
            btn.setOnClickListener(clicked -> {
                updateOrderStatus(order, "Accepted", index);
            });
            vButtons.setVisibility(View.VISIBLE);
        } else if(legStatus.equalsIgnoreCase("Accepted")) {
            // The notify button appears in the first slot only when cab data holds text messages
            // for Accepted; the On Site button always appears in the second slot.
            List<TextMessageBean> msgList = AppManager.getCabData()!=null?AppManager.getCabData().getTextMessageList("Accepted"):null;
            if(msgList != null && ! msgList.isEmpty()) {
                Button btn = vButtons.findViewById(R.id.btnAction1);
                btn.setVisibility(View.VISIBLE);
                // Padding is read before setBackground because a new background drawable can
                // replace the view's padding with the drawable's own; the saved values are
                // restored right after.
                int left=btn.getPaddingLeft(), top=btn.getPaddingTop(),
                        right=btn.getPaddingRight(),
                        bottom=btn.getPaddingBottom();
                btn.setText(context.getString(R.string.btnOnSiteNotify));
                btn.setBackground(context.getResources().getDrawable(R.drawable.btn_yellow_flat));
                btn.setPadding(left, top, right, bottom);
                btn.setOnClickListener(clicked -> {
                    setupTextMessagesList(order, index, msgList);
                });
                View separator = vButtons.findViewById(R.id.separator1);
                if(separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
            }
            Button btn = vButtons.findViewById(R.id.btnAction2);
            btn.setVisibility(View.VISIBLE);
            btn.setText(context.getString(R.string.btnOnSite));
            btn.setOnClickListener(clicked -> {
                updateOrderStatus(order, "On Site", index);
            });
            vButtons.setVisibility(View.VISIBLE);
        } else if(legStatus.equalsIgnoreCase("On Site")) {
            // Same notify-button rule as the Accepted branch, with the text messages configured
            // for On Site.
            List<TextMessageBean> msgList = AppManager.getCabData()!=null?AppManager.getCabData().getTextMessageList("On Site"):null;
            if(msgList != null && ! msgList.isEmpty()) {
                Button btn = vButtons.findViewById(R.id.btnAction1);
                btn.setVisibility(View.VISIBLE);
                int left=btn.getPaddingLeft(), top=btn.getPaddingTop(),
                        right=btn.getPaddingRight(),
                        bottom=btn.getPaddingBottom();
                btn.setText(context.getString(R.string.btnOnSiteNotify));
                btn.setBackground(context.getResources().getDrawable(R.drawable.btn_yellow_flat));
                btn.setPadding(left, top, right, bottom);
                btn.setOnClickListener(clicked -> {
                    setupTextMessagesList(order, index, msgList);
                });
                View separator = vButtons.findViewById(R.id.separator1);
                if(separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
            }
            Button btn = vButtons.findViewById(R.id.btnAction2);
            btn.setVisibility(View.VISIBLE);
            btn.setText(context.getString(R.string.btnLoadNoLoad));
            btn.setOnClickListener(clicked -> {
                // Splits the passenger text on commas into trimmed, non-blank names; for example,
                // 'Ann, Bob,' gives [Ann, Bob]. Text without a comma becomes a single trimmed
                // entry, even if that entry is blank.
                String names = order.getPassengerName(index);
                final List<String> studentNames = new ArrayList<>();
                if(names != null) {
                    if(names.contains(",")) {
                        String[] arrNames = names.split(",");
                        for(String name : arrNames) {
                            if(name != null && ! "".equals(name.trim())) {
                                studentNames.add(name.trim());
                            }
                        }
                    } else {
                        studentNames.add(names.trim());
                    }
                }
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showSchoolOrderConfirmLoadNoLoadDialog(order.getSfdcOrderNumber(),
                        order.getSfdcLegId(index), studentNames, false);
                }
            });
            vButtons.setVisibility(View.VISIBLE);
        } else if(legStatus.equalsIgnoreCase("No Load")) {
            // Also reached by a drop-off leg in No Load, because the first branch excludes
            // finished drop-offs.
            Button btn = vButtons.findViewById(R.id.btnAction1);
            btn.setVisibility(View.VISIBLE);
            btn.setText(context.getString(R.string.btnMarkLoaded));
            btn.setOnClickListener(clicked -> {
                if(UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
                    AlertDialog dlg = new AlertDialog.Builder(UIManager.getInstance().getActivity())
                            .setTitle(R.string.confirm_dlg_title)
                            .setMessage("Are you sure you want to mark this order as Loaded?")
                            .setPositiveButton(context.getString(R.string.yes), (dialog, whichButton) -> {
                                // Confirming sends Loaded with the progress dialog, then opens the
                                // map at once without waiting for the response. The map uses the
                                // coordinates when they contain a comma and the full address
                                // otherwise.
                                updateOrderStatus(order.getSfdcOrderNumber(), "Loaded", order.getSfdcLegId(index), null, true);
                                String mapCoords = order.getATDefinedCoordinates(index);
                                if(mapCoords!=null && !"".equals(mapCoords) && mapCoords.contains(",")) {
                                    UIManager.getInstance().showMapScreen(mapCoords);
                                } else {
                                    UIManager.getInstance().showMapScreen(order.getAddress(index, true));
                                }
                             })
                            .setNegativeButton(context.getString(R.string.no), (dialog, whichButton) -> {})
                            .create();
                    dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
                    dlg.show();
                } else {
                    Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
                }
            });
            vButtons.setVisibility(View.VISIBLE);
        }
        return legView;
    }

    /**
     * Only forwards to UIManager's send-text dialog for this leg and message list.
     */
    private static void setupTextMessagesList(SchoolOrderBean order, int legIndex, List<TextMessageBean> msgList) {
        if(UIManager.getInstance() != null) {
            UIManager.getInstance().showSendTextMessageDialog(order, legIndex, msgList);
        }
    }

    /**
     * Asks the schools service to notify a leg's passenger with the given text, wait minutes and
     * status, then shows the server's message. Success means statusCode equals SUCCESS; any other
     * outcome, a parse failure or a network error shows an error dialog.
     */
    public static void sendTextToCustomer(SchoolOrderBean order, int legIndex, String contents, int minToWait, String status) {
        if(!initialized) {
            initialize();
        }
        // Unlike the status update body, this one carries the cab number but no driver number or
        // position.
        SendTextToCustomerBean textBean = new SendTextToCustomerBean();
        textBean.setSfdcOrderNumber(order.getSfdcOrderNumber());
        textBean.setSfdcOrderLegId(order.getSfdcLegId(legIndex));
        textBean.setCabNumber(AppManager.getCabData().getCabNumber());
        textBean.setContents(contents);
        textBean.setMinToWait(minToWait);
        textBean.setStatus(status);

        Response.Listener<JSONObject> listener = response -> {
            dismissProgressDialog();
            try {
                StandardResponse result = gson.fromJson(response.toString(), StandardResponse.class);
                if (UIManager.getInstance() != null) {
                    if(result != null && result.getStatusCode()!= null && result.getStatusCode().equals("SUCCESS")) {
                        UIManager.getInstance().showMessageDialog(null, result.getMessage(), null);
                    } else {
                        String msg;
                        if(result != null) {
                            msg = result.getMessage();
                        } else {
                            msg = "Failed to get result from schools service.";
                        }
                        UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "error occurred while processing response of the text message request, " +
                        "message '" + e.getMessage() + "'", e);
                if(UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog(R.string.err,
                            "Error occurred in response of the text message request: '" + e.getMessage() + "'", null);
                }
            }
        };
        Response.ErrorListener errorListener = error -> {
            dismissProgressDialog();
            StringBuilder errMsg = new StringBuilder();
            if(error != null) {
                errMsg.append("error code '");
                if (error.networkResponse != null) {
                    errMsg.append(error.networkResponse.statusCode);
                } else {
                    errMsg.append("unknown");
                }
                errMsg.append("', message '");
                errMsg.append(error.getMessage());
                errMsg.append("'");
            } else {
                errMsg.append("unknown error");
            }
            Log.w(TAG, "error occurred while trying to request a text message to be sent to customer, "
                    + errMsg);
            String msg = "Failed to process text message request, " + errMsg;
            if(UIManager.getInstance() != null) {
                UIManager.getInstance().showMessageDialog(R.string.err, msg, null);
            }
        };
        final String  url = schoolAppBaseURL + "/notifyPassenger";
        JsonObjectRequest req =  new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                String json = gson.toJson(textBean);
                Log.d(TAG, "sendOnsiteTextToCustomer() - url '" + url + "',  request body: " + json);
                return json.getBytes();
            }
        };
        sendRequest(req);
        showProgressDialog();
    }

    /**
     * Asks the schools service how many in-progress orders the cab has and, when the count is
     * above zero, runs showCurrentWorkingOrder in background mode. It shows no dialog of its own
     * and only logs failures, so nothing appears on screen unless an order is found.
     */
    public static void checkInProgressSchoolOrderAndShow() {
        if(!initialized) {
            initialize();
        }
        Response.Listener<JSONObject> listener = response -> {
            GenericResponseDTO result = gson.fromJson(response.toString(), GenericResponseDTO.class);
            if(result != null && result.getStatusCode()!= null && result.getStatusCode().equals("SUCCESS")) {
                try {
                    // A null or non-numeric count throws and is ignored; a count of zero or less
                    // also does nothing.
                    int count = Integer.parseInt(result.getCount());
                    if(count > 0) {
                       // Background mode still opens the current order screen when orders exist;
                       // showCurrentWorkingOrder drops the call if the app is not visible or a
                       // fetch is pending.
                       showCurrentWorkingOrder(true);
                    }
                } catch (Exception ignore) {}

            } else {
                String msg;
                if(result != null) {
                    msg = result.getMessage();
                } else {
                    msg = "Failed to get result from schools service.";
                }
                Log.w(TAG, "Error (InProgress Orders Check): error message '" + msg + "'");
            }
        };
        Response.ErrorListener errorListener = error -> {
            if(error != null && error.networkResponse != null) {
                Log.w(TAG, "error occurred while trying to check if cab has in-progress school order, "
                        + "error code '" + error.networkResponse.statusCode + "',  message'" + error.getMessage() + "'");
            } else {
                Log.w(TAG, "error occurred while trying to check if cab has in-progress school order");
            }
        };
        final String cabNumber = AppManager.getCabData().getCabNumber(),
                url = schoolAppBaseURL + "/cab/orders/inprogress?cn=" + cabNumber;
        // getBody returns an empty array, and HurlStack writes a body only for methods that allow
        // one, so this GET goes out without a body.
        JsonObjectRequest req =  new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                String json = "";
                Log.d(TAG, "checkInProgressSchoolOrderAndShow() - url '" + url + "'");
                return json.getBytes();
            }
        };
        sendRequest(req);
    }

    /**
     * Looks for a PICKUP leg of the same order whose passenger name equals studentName ignoring
     * case and whose status is Loaded, stopping at the first hit. The whole name text is compared,
     * so a drop-off naming 'Ann,Bob' matches only a pickup leg with that same combined text.
     * Returns false for a null order, a blank name or an order without legs.
     */
    private static boolean hasPickupLegLoaded(String studentName, SchoolOrderBean order) {
        boolean loaded = false;
        if(order != null && AppUtils.isNotEmptyAndNull(studentName) && order.getOrderLegsSize() > 0) {
            for(SchoolOrderLegBean leg : order.getOrderLegs()) {
                if("PICKUP".equalsIgnoreCase(leg.getType()) && studentName.equalsIgnoreCase(leg.getPassengerName())) {
                    if("Loaded".equalsIgnoreCase(leg.getLegStatus())) {
                        loaded = true;
                        break;
                    }
                }
            }
        }
        return loaded;
    }

    private static void startNavigation(String address, String coords) {
        if(UIManager.getInstance() != null) {
            // A comma in the coordinates marks them as a lat,lon pair such as '40.1,-75.2', which
            // wins over the address; otherwise the address string goes to the map screen.
            if(coords!=null && !"".equals(coords) && coords.contains(",")) {
                UIManager.getInstance().showMapScreen(coords);
            } else {
                UIManager.getInstance().showMapScreen(address);
            }
        }
    }
}
