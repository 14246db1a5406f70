/*
 * Shows the fare breakdown for the current trip and lets the driver choose how to collect payment:
 * card swipe, manual entry, card on file, cash, a corporate code, or sending the amounts to a
 * backseat monitor. The SwipeData set through the constructor or setSwipeData supplies the receipt
 * lines and the normalized amount that later payment messages and the corporate code request
 * reuse. onCreateView picks which buttons to show from AppManager flags and routes every tap to
 * onClick. Corporate code payments go through a static Volley queue that all instances share; it
 * is built the first time a request is made.
 */
package com.brilator.mdt.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.CashTransaction;
import com.brilator.mdt.app.OrderInvoice;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.databeans.CorporateCodePaymentResponse;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.ToastUtils;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PaymentOptionsFragment extends Fragment implements BaseFragment, BackseatMessageHandler,
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Must be set before the view is created, otherwise displayReceipt leaves the receipt
     * blank.
     */
    SwipeData swipeData;

    /**
     * Total in dollars-and-cents form, built by setSwipeData; sent as the card-on-file total and
     * as the amount query parameter of the corporate code request.
     */
    private String                         amount;
    private TextView                       txtFareR;
    private TextView                       txtTollsR;
    private TextView                       txtSurchargeR;
    private TextView                       txtExtrasR;
    private TextView                       txtTipR;
    private TextView                       txtTaxR;
    private TextView                       txtTotalR;
    private TextView                       txtConfNum;
    private TextView                       txtCreditCardPin;
    private TextView                       txtCorpCode;
    private Button                         btnCorpCode;
    private ProgressBar                    progressBarBackseat;

    // Volley RequestQueue
    private static RequestQueue            mRequestQueue;
    /**
     * Primary server URL with one trailing slash removed, so appending "/rest/..." does not give a
     * double slash.
     */
    private static String                  requestURL;
    /**
     * Set only when initialize actually builds the queue, so a failed attempt is retried on the
     * next corporate code payment.
     */
    private static boolean initialized = false;

    public PaymentOptionsFragment() {
    }

    public PaymentOptionsFragment(SwipeData swipeData) {
        setSwipeData(swipeData);
    }

    /**
     * Splits the total at the first dot and normalizes each side with SwipeData's helpers, for
     * example "12.5" becomes dollars "12" and cents "5", each normalized; a total with no dot,
     * such as "12", gets ".00" after the normalized dollars. getTotal must not be null, or split
     * throws before any field is assigned.
     */
    public void setSwipeData(SwipeData swipeData) {
        String[] amountParts = swipeData.getTotal().split("\\.");
        String amount = SwipeData.normalizeDollars(amountParts[0], true);
        if (amountParts.length > 1) amount += "." +
                SwipeData.normalizeCents(amountParts[1]);
        else
            amount += ".00";
        this.swipeData = swipeData;
        this.amount = amount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.payment_options_fragment, container, false);

        txtFareR    = view.findViewById(R.id.txtFareR);
        txtTollsR    = view.findViewById(R.id.txtTollsR);
        txtSurchargeR    = view.findViewById(R.id.txtSurchargeR);
        txtExtrasR    = view.findViewById(R.id.txtExtrasR);
        txtTaxR    = view.findViewById(R.id.txtTaxR);
        txtTipR  = view.findViewById(R.id.txtTipR);
        txtTotalR    = view.findViewById(R.id.txtTotalR);
        txtConfNum = view.findViewById(R.id.txtConfNum);
        txtCreditCardPin = view.findViewById(R.id.txtCreditCardPin);
        txtCorpCode = view.findViewById(R.id.txtCorpCode);
        progressBarBackseat = view.findViewById(R.id.progressBarBackseat);
        btnCorpCode = view.findViewById(R.id.btnCorpCode);

        // Runs after the receipt views are looked up, because displayReceipt writes straight into
        // them.
        displayReceipt();



        // The swipe buttons and the corporate code layout are shown only for fleets that pass this
        // AppManager check; otherwise they keep their layout visibility.
        if (AppManager.isAmericanTaxiOrBlue()) {
            Button btn = view.findViewById(R.id.btnSwipe);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            btn = view.findViewById(R.id.btnBTSwipe);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            if (AppManager.isAmericanTaxiOrBlue()) {
                view.findViewById(R.id.layoutCorpCode).setVisibility(View.VISIBLE);
            }
        }

        if (AppManager.hasBackseatMonitor()) {
            Button btn = view.findViewById(R.id.btnSendToBackseat);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }

        Button btn = view.findViewById(R.id.btnManual);
        btn.setOnClickListener(this);

        btn = view.findViewById(R.id.btnCreditCardOnFile);
        btn.setOnClickListener(this);

        // Cash is offered only when cab data exists and its fleet id equals the string "15"; the
        // null check keeps getFleetId from being called on missing cab data.
        if (AppManager.getCabData() != null && "15".equals(AppManager.getCabData().getFleetId())) {
            btn = view.findViewById(R.id.btnCash);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }

        btnCorpCode.setOnClickListener(this);


        // Registers this fragment with UIManager as the one currently shown.
        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        // show the corp code button once at least six characters are entered
        txtCorpCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // Anything shorter than six characters sets the button to GONE, so deleting
                // characters hides it again.
                if (code.length() >= 6) {
                    btnCorpCode.setVisibility(View.VISIBLE);
                } else {
                    btnCorpCode.setVisibility(View.GONE);
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Clears any "waiting for backseat" indicator left from a previous ACK when the screen
        // comes back.
        if (progressBarBackseat != null) {
            progressBarBackseat.setVisibility(View.GONE);
        }

        AppManager.retrieveDriverLastSixHoursOrders();

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.btnSwipe) {
                onSwipeClick();
            } else if (v.getId() == R.id.btnBTSwipe) {
                onBTSwipeClick();
            } else if (v.getId() == R.id.btnManual) {
                onManualClick();
            } else if (v.getId() == R.id.btnSendToBackseat) {
                sendToBackseat();
            } else if (v.getId() == R.id.btnCreditCardOnFile) {
                // Send credit card on file message
                OrderInvoice oi = new OrderInvoice();
                oi.setTotal(amount);
                String confNum = txtConfNum.getText().toString();
                String creditCardPin = txtCreditCardPin.getText().toString();

                if (!"".equals(creditCardPin)) {

                    if (!("".equals(confNum.trim()))) {
                        oi.setConfNumber(confNum);
                    } else {
                        oi.setConfNumber("");
                    }

                    oi.setCreditCardPin(creditCardPin);

                    // Sent as the prefix "CCOF" followed directly by the invoice JSON.
                    MsgManager.sendMessage("CCOF" + oi.toJsonString(), false);

                    // Copies this trip's SwipeData into AppManager's static field.
                    AppManager.swipeData = swipeData;

                } else {
                    ToastUtils.showError(getActivity(), "Please enter Credit Card Pin.");
                }
            } else if (v.getId() == R.id.btnCash) {
                onCashClick();
            } else if (v.getId() == R.id.btnCorpCode) {
                processCorpCodePayment();
            }
        }
    }

    /**
     * Each swipe or manual option is blocked when AppManager reports a payment device, and the
     * driver hears the device message instead of a new screen opening.
     */
    private void onManualClick() {
        if (AppManager.hasPaymentDevice()) {
            AppManager.showAndSpeakMessage(R.string.msg_use_square);
        } else {
            UIManager.getInstance(getActivity()).showManualPaymentScreen(swipeData);
        }
    }

    private void onBTSwipeClick() {
        if (AppManager.hasPaymentDevice()) {
            AppManager.showAndSpeakMessage(R.string.msg_use_square);
        } else {
            UIManager.getInstance(getActivity()).showBTMagSwipeScreen(swipeData);
        }
    }

    private void onSwipeClick() {
        if (AppManager.hasPaymentDevice()) {
            AppManager.showAndSpeakMessage(R.string.msg_use_square);
        } else {
            // request permission to record audio on android 6.0 or above
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)                &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED)  {

                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, Constants.PERMISSIONS_RECORD_AUDIO);
                // Set right after requesting the permission, while the system permission dialog is
                // in front of the activity.
                MainActivity.suppressOnResume = true;
            }
            else {
                UIManager.getInstance(getActivity()).showIDTechSwipeScreen(swipeData);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == Constants.PERMISSIONS_RECORD_AUDIO) {
            // An empty grantResults array counts as a denial, so a cancelled permission request
            // shows the error dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UIManager.getInstance(getActivity()).showIDTechSwipeScreen(swipeData);
            }
            else {
                getActivity().runOnUiThread(
                        () -> {
                            // The dialog cannot be cancelled, so the driver has to press OK to
                            // close it.
                            final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.audio_required_msg)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .setTitle(getString(R.string.err))
                                    .setCancelable(false)
                                    .create();
                            dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
                            dlg.show();
                        });
            }
        }
    }

    /**
     * Fills each receipt line through receiptFormat; a null swipeData returns before any view is
     * touched.
     */
    private void displayReceipt() {
        if (swipeData == null) return;
        txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
        txtTollsR.setText(swipeData.receiptFormat(swipeData.getTolls()));
        txtSurchargeR.setText(swipeData.receiptFormat(swipeData.getSurcharge()));
        txtExtrasR.setText(swipeData.receiptFormat(swipeData.getExtras()));
        txtTaxR.setText(swipeData.receiptFormat(swipeData.getTax()));
        txtTipR.setText(swipeData.receiptFormat(swipeData.getTip()));
        txtTotalR.setText(swipeData.receiptFormat(swipeData.getTotal()));
    }

    /**
     * Takes the card number from raw track data. The data is cut at "?*", then at "^", and the
     * part after "%*" is the card number. For example "%*12345678901^NAME?*rest" gives
     * "12345678901", which has 11 characters, so first four "1234" and last four "8901" are
     * stored. Numbers of eight characters or fewer leave both fields unchanged. Input without "%*"
     * makes tmp[1] throw, and the catch only logs it.
     */
    public static void setFirstAndLastFour(SwipeData swipeData, String data) {
        if (data != null && !"".equals(data.trim()) && swipeData != null) {
            try {
                String[] tmp    = data.split("\\?\\*");
                String post = tmp[0];
                tmp          = post.split("\\^");
                String track1 = tmp[0];
                tmp = track1.split("%\\*");
                String cardNumber = tmp[1];
                if (cardNumber.length() > 8) {
                    swipeData.setFirstFour(cardNumber.substring(0, 4));
                    swipeData.setLastFour(cardNumber.substring(cardNumber.length() - 4));
                }
            } catch (Exception e) {
                Log.w("Payment", "failed to get first four and last four from swipe data", e);
            }
        }
    }


    @Override
    public boolean isBackAllowed() {
        return true;
    }

    /**
     * Builds "CC:" plus fare, tolls, surcharge, extras, tax and tip joined by five "|" separators,
     * with blank or null fields left empty so positions stay fixed. For example, fare "10.00" and
     * tip "2.00" alone give "CC:10.00|||||2.00".
     */
    private void sendToBackseat() {
        if (swipeData != null) {
            StringBuilder msg = new StringBuilder("CC:");

            if (swipeData.getFare() != null && !"".equals(swipeData.getFare().trim())) {
                msg.append(swipeData.getFare());
            }
            msg.append("|");
            if (swipeData.getTolls() != null && !"".equals(swipeData.getTolls().trim())) {
                msg.append(swipeData.getTolls());
            }
            msg.append("|");

            if (swipeData.getSurcharge() != null && !"".equals(swipeData.getSurcharge().trim())) {
                msg.append(swipeData.getSurcharge());
            }
            msg.append("|");

            if (swipeData.getExtras() != null && !"".equals(swipeData.getExtras().trim())) {
                msg.append(swipeData.getExtras());
            }
            msg.append("|");

            if (swipeData.getTax() != null && !"".equals(swipeData.getTax().trim())) {
                msg.append(swipeData.getTax());
            }
            msg.append("|");

            if (swipeData.getTip() != null && !"".equals(swipeData.getTip().trim())) {
                msg.append(swipeData.getTip());
            }

            MsgManager.sendToBackSeat(msg.toString());
        }
    }

    /**
     * Creates the CashTransaction only once the first non-blank amount is found, so null after all
     * six checks means no amounts were entered. Tax goes into the airport tax field and surcharge
     * into the fuel surcharge field. Each non-blank value must parse with Double.valueOf,
     * otherwise a NumberFormatException propagates and no CASHTRANS message is sent.
     */
    private void onCashClick() {
        CashTransaction ct = null;
        if (swipeData != null) {
            if (swipeData.getFare() != null && !"".equals(swipeData.getFare().trim())) {
                ct = new CashTransaction();
                ct.setFare(Double.valueOf(swipeData.getFare()));
            }
            if (swipeData.getTolls() != null && !"".equals(swipeData.getTolls().trim())) {
                if (ct == null) {
                    ct = new CashTransaction();
                }
                ct.setTolls(Double.valueOf(swipeData.getTolls()));
            }
            if (swipeData.getSurcharge() != null && !"".equals(swipeData.getSurcharge().trim())) {
                if (ct == null) {
                    ct = new CashTransaction();
                }
                ct.setFuelSurcharge(Double.valueOf(swipeData.getSurcharge()));
            }
            if (swipeData.getExtras() != null && !"".equals(swipeData.getExtras().trim())) {
                if (ct == null) {
                    ct = new CashTransaction();
                }
                ct.setExtras(Double.valueOf(swipeData.getExtras()));
            }
            if (swipeData.getTax() != null && !"".equals(swipeData.getTax().trim())) {
                if (ct == null) {
                    ct = new CashTransaction();
                }
                ct.setAirportTax(Double.valueOf(swipeData.getTax()));
            }
            if (swipeData.getTip() != null && !"".equals(swipeData.getTip().trim())) {
                if (ct == null) {
                    ct = new CashTransaction();
                }
                ct.setTip(Double.valueOf(swipeData.getTip()));
            }
            if (ct != null) {
                Gson gson = new Gson();
                // Sent as the prefix "CASHTRANS" followed directly by the Gson JSON of the
                // transaction.
                MsgManager.sendMessage("CASHTRANS" + gson.toJson(ct), false);
            } else {
                AppManager.showAndSpeakErrorMessage("Please enter amounts.");
            }
        } else {
            AppManager.showAndSpeakErrorMessage("Fare amount not available.");
        }

    }

    // Handles a message received from the backseat monitor.
    @Override
    public void handleMessage(String message) {
        // Backseat messages can arrive off the UI thread, so the visibility change is posted to
        // it; messages with neither prefix are ignored.
        if (message != null && progressBarBackseat != null) {
            getActivity().runOnUiThread(
                    () -> {
                        if (message.startsWith("BSM:ACK")) {
                            // An ACK shows the progress bar, and a CANCEL, or onResume, hides it.
                            progressBarBackseat.setVisibility(View.VISIBLE);
                        } else if (message.startsWith("BSM:CANCEL")) {
                            progressBarBackseat.setVisibility(View.GONE);
                        }
                    });
        }
    }


    /**
     * Builds the queue only when UIManager already has an instance; otherwise mRequestQueue stays
     * null and initialized stays false. The queue uses NoCache, so every request goes to the
     * network, and HurlStack, so it uses HttpURLConnection.
     */
    private static void initialize() {
        if (UIManager.getInstance() != null) {

            requestURL = AppManager.primaryURL;
            if (requestURL.endsWith("/")) {
                requestURL = requestURL.substring(0, requestURL.length()-1);
            }

            // Instantiate the cache
            Cache cache = new NoCache();

            // Set up the network to use HttpURLConnection as the HTTP client.
            Network network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network.
            mRequestQueue = new RequestQueue(cache, network);

            // Start the queue
            mRequestQueue.start();

            initialized = true;
        }
    }

    /**
     * Applies a 5000 ms timeout with Volley's default retry count and backoff multiplier before
     * queueing. mRequestQueue must already exist; if it does not, add throws, and
     * processCorpCodePayment's catch logs the exception.
     */
    private static void sendRequest(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }


    /**
     * Sends a POST with every value in the query string: cab and driver numbers, the corporate
     * code, the amount, the fleet id, and, when present, the division id and confirmation number.
     * Any exception while building or queueing, including URL encoding, is logged and no dialog is
     * shown. Without a non-blank cab number the method returns before a request is made.
     */
    public void processCorpCodePayment() {

        try {
            if (!initialized) {
                initialize();
            }

            StringRequest stringRequest;

            if (AppManager.getCabData() == null || AppManager.getCabData().getCabNumber() == null ||
                    "".equals(AppManager.getCabData().getCabNumber().trim())) { return; }

            // Show the response message unless it reports an approval code
            Response.Listener<String> listener = response -> {
                Gson gson = new Gson();
                CorporateCodePaymentResponse resp = gson.fromJson(response, CorporateCodePaymentResponse.class);
                if (UIManager.getInstance() != null) {
                    String message = resp.getMessage();
                    if (AppUtils.isNotEmptyAndNull(message)) {
                        // Matches "approval code" in any letter case, so an approval shows no
                        // dialog, while any other non-empty message is shown in a dialog with an
                        // empty title.
                        if (!message.toLowerCase().contains("approval code")) {
                            UIManager.getInstance().showMessageDialog("", resp.getMessage(), null);
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = error -> {
                // Produces text like "Error: Failed to process payment error code '500', message
                // '...'", with "unknown" in place of the code when Volley got no HTTP response.
                StringBuilder errMsg = new StringBuilder("Error: Failed to process payment ");
                if (error != null) {
                    errMsg.append("error code '");
                    if (error.networkResponse != null) {
                        errMsg.append(error.networkResponse.statusCode);
                    }else {
                        errMsg.append("unknown");
                    }
                    errMsg.append("', message '");
                    errMsg.append(error.getMessage());
                    errMsg.append("'");
                } else {
                    errMsg.append("unknown error");
                }
                if (UIManager.getInstance() != null) {
                    UIManager.getInstance().showMessageDialog("Error",
                            errMsg.toString(), null);
                }
            };

            String cabNumber = AppManager.getCabData().getCabNumber().trim();
            String driverNumber = AppManager.getCabData().getDriverNumber();
            // A blank or missing driver number falls back to the cab number, so the driverNumber
            // parameter is never empty.
            if (driverNumber == null || "".equals(driverNumber.trim())) {
                driverNumber = cabNumber;
            } else {
                driverNumber = driverNumber.trim();
            }

            // The corporate code and confirmation number are URL-encoded with UTF-8.
            String corpCode = txtCorpCode.getText().toString()
                                    .trim();

            String fleetId = AppManager.getCabData().getFleetId();

            // Request a string response from the provided URL.
            String url = requestURL + "/rest/svc/corp/code/payment?cabNumber="
                + cabNumber + "&driverNumber=" + driverNumber + "&paymentCode="
                + URLEncoder.encode(corpCode, "UTF-8") + "&amount=" + amount;
            url = url + "&fleetId=" + fleetId;
            if (AppUtils.isNotEmptyAndNull(AppManager.getCabData().getDivisionId())) {
                url = url + "&divisionId=" + AppManager.getCabData().getDivisionId();
            }
            String confNumber = (txtConfNum != null) ? txtConfNum.getText().toString() : null;
            if (AppUtils.isNotEmptyAndNull(confNumber)) {
                url = url + "&confNo=" + URLEncoder.encode(confNumber, "UTF-8");
            }

            stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    // Headers are built when Volley sends the request, so the auth token is read
                    // from the cab data at that time.
                    headers.put("Authorization", AppManager.getCabData().getAuthToken());
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

            };

            // Add the request to the RequestQueue.
            sendRequest(stringRequest);
        } catch (Exception e) {
            Log.w("PaymentOptionsFragment", "error while processing corp code payment", e);
        }

    }

}
