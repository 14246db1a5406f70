/*
 * Builds the main driver screen from movement_fragment and picks one of two button layouts when
 * the view is created. A reduced set is used when AppManager.isSchoolSpecial() is true; otherwise
 * the full set is used, with its airport and school-order buttons gated by further AppManager
 * flags. Almost every button is routed through the single onClick switch, which mostly sends a
 * fixed command string through MsgManager.sendMessage or hands off to UIManager and
 * SchoolOrderUtils. The btnAvail and btnUnavail fields act as a toggle pair that setAvailable and
 * setUnavailable swap. The inner ExpandedZoneBroadcastReceiver shows or hides btnPostORD on IN and
 * OUT broadcasts.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.ZoneTypeConstants;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.mdt.util.ToastUtils;

/**
 * Registers itself with UIManager as the current fragment in onCreateView. Through isBackAllowed
 * it also lets the host refuse back navigation.
 */
public class MovementFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MovementFrag";

    /**
     * Stays null until a setup method runs. setAvailable and setUnavailable check both
     * availability buttons for null before touching them, and the school-special layout hides
     * both.
     */
    private Button btnAvail;
    private Button btnUnavail;
    /**
     * Assigned only in setupView, so under the school-special layout it stays null and
     * startStopAssignedRideButtonAnimation does nothing.
     */
    private Button assignedRideButton;
    /**
     * Read by ExpandedZoneBroadcastReceiver, which toggles its visibility, so it is looked up in
     * both layouts even where it starts hidden.
     */
    private Button btnPostORD;

    /**
     * One animation shared by all instances: alpha fades from 1.0 to 0.25 over 750 ms after a 20
     * ms offset, then reverses, repeating forever, which reads as a blink until it is cleared.
     */
    private static Animation blinkAnimation;
    static {
        blinkAnimation = new AlphaAnimation(1.0f, 0.25f);
        blinkAnimation.setDuration(750);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
    }


    public MovementFragment() {
        // Required empty public constructor
    }

    /**
     * The AppManager.isSchoolSpecial() branch is taken once per view, so the layout mode cannot
     * change until the view is created again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View movementView = inflater.inflate(R.layout.movement_fragment, container, false);
        Log.i("MovementFragment", "CREATE");

        if (AppManager.isSchoolSpecial()) {
            setupSchoolSpecialView(movementView);
        } else {
            setupView(movementView);
        }

        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        return movementView;
    }

    /**
     * Reduced layout: only exit, status, the school-order buttons and the orders list get
     * listeners, and bid, nearby zones, assigned ride, airport, post and availability are hidden.
     * The lookups guarded by null checks tolerate layouts without those ids; the others assume the
     * id exists.
     */
    private void setupSchoolSpecialView(View movementView) {
        Button btnExit = movementView.findViewById(R.id.cab_exit);
        btnExit.setOnClickListener(this);

        Button button = movementView.findViewById(R.id.btn_status);
        button.setOnClickListener(this);

        button = movementView.findViewById(R.id.btn_bid_main_screen);
        button.setVisibility(View.GONE);

        button = movementView.findViewById(R.id.btn_nearby_zones);
        button.setVisibility(View.GONE);

        button = movementView.findViewById(R.id.btn_assigned_ride);
        button.setVisibility(View.GONE);

        button = movementView.findViewById(R.id.btn_current_school_order_school_special);
        if (button != null) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        button = movementView.findViewById(R.id.btn_school_orders_list);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);

        button = movementView.findViewById(R.id.btn_current_school_order);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        // Kept in the field even though it is hidden here; the receiver separately ignores
        // broadcasts in school-special mode, so it will not reappear.
        btnPostORD = movementView.findViewById(R.id.btn_post_ohare);
        if (btnPostORD != null) {
            btnPostORD.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_airport_open);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_airport_open);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_return_to_which_ariport);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_ord_open);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_mdw_open);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_return_to_midway);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        button = movementView.findViewById(R.id.btn_return_to_ohare);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        // With both availability buttons hidden, setAvailable and setUnavailable never swap
        // anything in this mode, since they act only on a button that isShown().
        btnAvail = movementView.findViewById(R.id.btn_available_main_screen);
        if(btnAvail != null) {
            btnAvail.setVisibility(View.GONE);
        }

        btnUnavail = movementView.findViewById(R.id.btn_unavailable_main_screen);
        if(btnUnavail != null) {
            btnUnavail.setVisibility(View.GONE);
        }
    }


    /**
     * Full layout. Exit, status, nearby zones, bid, assigned ride and both availability buttons
     * get listeners. Airport, post and school-order buttons are made visible and clickable only
     * when AppManager.isAmericanTaxiOrBlue() holds; otherwise they keep the visibility the layout
     * gives them.
     */
    private void setupView(View movementView) {
        Button btnExit = movementView.findViewById(R.id.cab_exit);
        btnExit.setOnClickListener(this);

        Button button = movementView.findViewById(R.id.btn_status);
        button.setOnClickListener(this);

        button = movementView.findViewById(R.id.btn_nearby_zones);
        button.setOnClickListener(this);

        button = movementView.findViewById(R.id.btn_bid_main_screen);
        button.setOnClickListener(this);

        button = movementView.findViewById(R.id.btn_assigned_ride);
        button.setOnClickListener(this);

        // Kept so startStopAssignedRideButtonAnimation can make this button blink later.
        assignedRideButton = button;

        // South Cab uses its own label for the assigned ride button
        if (AppManager.isSouthCab()) {
            assignedRideButton.setText(getString(R.string.btnAssignedRideSouth));
        }

        // Looked up regardless of flags so the receiver can toggle it, but it only gets a click
        // listener inside the isAmericanTaxiOrBlue branch.
        btnPostORD = movementView.findViewById(R.id.btn_post_ohare);

        // Inside this branch, isSouthCab chooses between one airport-status button plus a
        // which-airport query, or the four separate open and return buttons. Each lookup is
        // null-checked, so a layout may omit any of them.
        if (AppManager.isAmericanTaxiOrBlue()) {
            if (AppManager.isSouthCab()) {
                button = movementView.findViewById(R.id.btn_airport_open);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }

                button = movementView.findViewById(R.id.btn_return_to_which_ariport);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
            } else {
                button = movementView.findViewById(R.id.btn_ord_open);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }

                button = movementView.findViewById(R.id.btn_mdw_open);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }

                button = movementView.findViewById(R.id.btn_return_to_midway);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }

                button = movementView.findViewById(R.id.btn_return_to_ohare);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
            }

            // school cab: show the school order buttons
            if (AppManager.getCabData().isSchoolCab()) {
                // enable the Current School Order button
                button = movementView.findViewById(R.id.btn_current_school_order);
                // Unlike the airport buttons, these lookups are not null-checked, so a school cab
                // configuration expects both ids in the layout.
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);

                button = movementView.findViewById(R.id.btn_school_orders_list);
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);
            }

            if (btnPostORD != null) {
                btnPostORD.setVisibility(View.VISIBLE);
                btnPostORD.setOnClickListener(this);
            }
        }

        // Both availability buttons get listeners. Which one shows first is left to the layout,
        // and later to setAvailable and setUnavailable.
        btnAvail = movementView.findViewById(R.id.btn_available_main_screen);
        btnAvail.setOnClickListener(this);

        btnUnavail = movementView.findViewById(R.id.btn_unavailable_main_screen);
        btnUnavail.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // UIManager is told to check school in-progress orders only while this fragment is
        // resumed; onPause turns the flag off again.
        super.onResume();
        if (UIManager.getInstance(getActivity()) != null) {
            UIManager.getInstance().setCheckSchoolInProgressOrders(true);
        }

        // When the status reports isCabTenSix, the Unavailable button is swapped for Available.
        // The private overload is called directly because onResume already runs on the UI thread.
        if (AppManager.getStatusData().isCabTenSix()) {
            setUnavailable();
        }

        AppManager.hasOrderAssigned();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (UIManager.getInstance(getActivity()) != null) {
            UIManager.getInstance().setCheckSchoolInProgressOrders(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Dispatches on the clicked view's id; an id not listed here falls through with no action.
        switch(view.getId()) {
            case R.id.cab_exit: {
                UIManager.getInstance(getActivity()).showExitConfirmDialog();
                break;
            }

            case R.id.btn_map: {
                // Leaves this screen first, then asks UIManager for the map screen with a null
                // argument.
                getActivity().onBackPressed();
                // show the map screen
                UIManager.getInstance(getActivity()).showMapScreen(null);
                break;
            }

            // This case and the plain sendMessage cases below each send one fixed command string
            // with false as the second argument. The strings are passed through unchanged.
            case R.id.btn_status: {
                MsgManager.sendMessage("#", false);
                break;
            }

            case R.id.btn_nearby_zones: {
                // execute a zone lookup for the current zone
                nearbyZoneLookup();
                break;
            }

            case R.id.btn_bid_main_screen: {
                UIManager.getInstance(getActivity()).startBidProcess();
                break;
            }

            case R.id.btn_assigned_ride: {
                MsgManager.sendMessage("5102", false);
                break;
            }

            case R.id.btn_unavailable_main_screen: {
                MsgManager.sendMessage("ZOUT", false);
                break;
            }

            case R.id.btn_airport_open: {
                MsgManager.sendMessage("ARPTSTATUS", false);
                break;
            }

            case R.id.btn_return_to_which_ariport: {
                MsgManager.sendMessage("DM WHAT AIRPORT SHOULD I GO TO?", false);
                break;
            }
         
            case R.id.btn_ord_open: {
                MsgManager.sendMessage("5901", false);
                break;
            }

            case R.id.btn_mdw_open: {
                MsgManager.sendMessage("5902", false);
                break;
            }

            // Nothing is sent from here. The dialog is given the disagree label paired with
            // RETMDW0 and the agree label paired with RETMDW1, and it handles the choice.
            case R.id.btn_return_to_midway: {
                // ask the driver to agree or disagree before sending
                UIManager.getInstance(getActivity()).showMessageDialogWithOptions(
                        R.string.lbl_ret_to_mdw, R.string.msg_ret_to_mdw, R.string.lbl_disagree,
                        "RETMDW0", R.string.lbl_agree, "RETMDW1");
                break;
            }

            case R.id.btn_return_to_ohare: {
                // ask the driver to agree or disagree before sending
                UIManager.getInstance(getActivity()).showMessageDialogWithOptions(
                        R.string.lbl_ret_to_ord, R.string.msg_ret_to_ord, R.string.lbl_disagree,
                        "RETORD0", R.string.lbl_agree, "RETORD1");
                break;
            }

            // The swap happens only when processClearCab returns true. If btnUnavail is null the
            // buttons stay as they are, but the availability announcement is still spoken.
            case R.id.btn_available_main_screen: {
                if (MsgManager.processClearCab(false)) {
                    if (btnUnavail != null) {
                        btnAvail.setVisibility(View.GONE);
                        btnUnavail.setVisibility(View.VISIBLE);
                    }
                    
                    AppManager.speakAsync(R.string.CAB_AVAILABLE);
                }

                break;
            }

            // Order of checks: with no status data nothing happens; a cab with an order gets
            // INVALID_MESSAGE; otherwise the cab is cleared if needed, and then the GPS position
            // decides whether 200 is sent.
            case R.id.btn_post_ohare: {
                if (AppManager.getStatusData() != null) {
                    // if the cab has an order, DO NOT TRY TO POST!!!
                    if (!AppManager.getStatusData().cabHasOrder()) {
                        // The result of processClearCab is ignored, so the post attempt goes on
                        // even if clearing did not succeed.
                        if (AppManager.getStatusData().isCabTenSix() || AppManager.getStatusData().isTenEight()) {
                            // the cab is still not CLEAR, try to clear the cab
                            MsgManager.processClearCab(false);
                        }

                        try {
                            String _lat = AppManager.getPosProvider().getPositionData().getLatitude();
                            String _lng = AppManager.getPosProvider().getPositionData().getLongitude();

                            boolean isExpandedZone = false;
                            // validate the GPS position before asking the LocationManager, so the proper error message is shown
                            if ((_lat != null) && !"".equals(_lat.trim()) && (_lng != null) && !"".equals(_lng.trim())) {
                                String mZone = LocationManager.getInstance().locatePoint(new Coordinate(_lat, _lng), ZoneTypeConstants.ZONE_TYPE_ID_AIRPORTS_EXPANDED);
                                // Counts as expanded only if locatePoint returns a non-null id
                                // that is not OUT OF BOUNDS (in any case) and starts with 31218.
                                // For example, 31218xx passes, while null or out of bounds do not.
                                isExpandedZone = ((mZone != null) && !"OUT OF BOUNDS".equalsIgnoreCase(mZone) && mZone.startsWith("31218"));

                                if (isExpandedZone) {
                                    MsgManager.sendMessage("200", false);
                                } else {
                                    AppManager.showAndSpeakMessage("You are not in expanded zone");
                                }
                            } else {
                                AppManager.showAndSpeakMessage("GPS location not available");
                            }
                        } catch (Exception e) {
                            // Any exception from the position provider or the zone lookup is only
                            // logged, including a null provider or null position data, so the tap
                            // then does nothing visible.
                            Log.w(TAG, "error while trying to post at O'Hare", e);
                        }
                    } else {
                        // cab has an order, don't allow the post
                        AppManager.showAndSpeakMessage(R.string.INVALID_MESSAGE);
                    }
                }
            
                break;
            }

            // Both current-order ids share one handler, so either layout shows the same working
            // order.
            case R.id.btn_current_school_order_school_special:
            case R.id.btn_current_school_order: {
                SchoolOrderUtils.showCurrentWorkingOrder();
                break;
            }

            case R.id.btn_school_orders_list: {
                SchoolOrderUtils.showOrdersList();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true, consuming any long click delivered here without acting on it.
        return true;
    }

    @Override
    public boolean isBackAllowed() {
        // Back navigation is refused while PositionProvider reports that the vehicle is moving.
        return (!PositionProvider.isMoving());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UIManager.getInstance(getActivity()).startSpeechListenerForBid();
                } else {
                    // display the manual Request Bid dialog
                    UIManager.getInstance(getActivity()).showInputDialog("Send Bid", "Bid", "5000", "Bid Sent");
                }
                break;
            }
        }
    }

    /**
     * Can be called from any thread because the swap is posted to the activity's UI thread. It is
     * skipped entirely when the activity is null or the buttons were never set up.
     */
    public void setUnavailable(Activity activity) {
        if(activity != null && btnUnavail != null && btnAvail != null) {
            activity.runOnUiThread(() -> {
                setUnavailable();
            });
        }
    }

    public void setAvailable(Activity activity) {

        if(activity != null && btnUnavail != null && btnAvail != null) {
            activity.runOnUiThread(() -> {
                setAvailable();
            });
        }
    }
    /**
     * Acts only while Unavailable is really on screen; isShown also requires an attached view with
     * visible ancestors. A repeated call is therefore a no-op, and the swap also sets AppManager's
     * no-zone-login flag to true.
     */
    private void setUnavailable(){

        if(btnUnavail != null && btnAvail != null) {
            if (btnUnavail.isShown() == true) {
                btnUnavail.setVisibility(View.GONE);
                btnAvail.setVisibility(View.VISIBLE);
                AppManager.setNoZoneLogin(true);
            }
        }
    }
    /**
     * Mirror of setUnavailable: only while Available is on screen does it show Unavailable and set
     * the no-zone-login flag back to false.
     */
    private void setAvailable(){
        if (btnUnavail != null && btnAvail != null) {
            if (btnAvail.isShown() == true) {
                btnUnavail.setVisibility(View.VISIBLE);
                btnAvail.setVisibility(View.GONE);
                AppManager.setNoZoneLogin(false);
            }
        }
    }


    /**
     * Does nothing if the provider, its position data, the zone or a non-blank keypad is missing.
     * Otherwise the trimmed keypad goes to sendZoneLookupMessage.
     */
    private void nearbyZoneLookup() {
        // check that we have a valid position here, use the zone's keypad to form the QUERY
        if ((AppManager.getPosProvider() != null) && (AppManager.getPosProvider().getPositionData() != null)) {
            ZoneDataBean zBean = AppManager.getPosProvider().getPositionData().getZone();
            if (zBean != null) {
                String zKp = zBean.getZoneKeypad();
                if ((zKp != null) && !"".equals(zKp.trim())) {
                    sendZoneLookupMessage(zKp.trim());
                }
            }
        }
    }

    private void sendZoneLookupMessage(String zoneKeypad) {
        // For example, keypad 42 sends ZQ42 and shows the toast "Zone Query sent for '42'". The
        // toast appears whatever sendMessage returns.
        MsgManager.sendMessage("ZQ" + zoneKeypad, false);
        ToastUtils.show(getActivity(), "Zone Query sent for '" + zoneKeypad + "'");
    }

    /**
     * Clears any running animation first, so true restarts the blink from the beginning and false
     * just stops it. It does nothing before setupView has assigned the button.
     */
    public void startStopAssignedRideButtonAnimation(boolean start) {
        if (assignedRideButton != null) {
            try {
                assignedRideButton.clearAnimation();
                if (start) {
                    assignedRideButton.startAnimation(blinkAnimation);
                }
            } catch (Exception e) {
                Log.w("OptionsFrag", "error while starting/stopping assigned ride button animation, error message '" + e.getMessage() + "'", e);
            }
        }
    }

    /**
     * A non-static inner class, so each instance is tied to a MovementFragment and reads that
     * fragment's btnPostORD. It ignores broadcasts in school-special mode, when the button is
     * null, or when the action differs from ACTION.
     */
    public class ExpandedZoneBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.brilator.mdt.ui.movement.action";
        public static final String MSG = "MSG";
        public static final String IN = "IN";
        public static final String OUT = "OUT";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "expanded zone broadcast received, msg: " + intent.getStringExtra(MSG));
            if (!AppManager.isSchoolSpecial() && (btnPostORD != null)) {
                if (ACTION.equals(intent.getAction())) {
                    String msg = intent.getStringExtra(MSG);
                    // IN shows the button and OUT hides it. Any other MSG value, including null,
                    // changes nothing, and the visibility checks make repeated broadcasts have no
                    // further effect.
                    if (IN.equals(msg)) {
                        if (btnPostORD.getVisibility() == View.GONE) {
                            btnPostORD.setVisibility(View.VISIBLE);
                        }
                    } else if (OUT.equals(msg)) {
                        if (btnPostORD.getVisibility() == View.VISIBLE) {
                            btnPostORD.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
