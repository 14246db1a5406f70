/*
 * Shows the accepted order to the driver, offers the order actions, and can start navigation to
 * the pickup on its own after a delay. onCreateView wires the buttons. onResume sets the
 * double-order button's visibility, fills the order text through refreshOrderInfo, and may start a
 * 10 second timer thread. That thread either asks through a dialog (showStartNavigationDialog) or
 * calls startNavigation directly. The static navigationStarted flag is shared by every instance;
 * startNavigation sets it and interrupts the timer, and onPause interrupts the timer too.
 * Navigation targets come from getAddressForNavigation, which prefers pickup coordinates over the
 * street address.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.OrderBean;
import com.brilator.mdt.util.TopLightUtils;

/**
 * Implements BaseFragment so isBackAllowed can be queried, and routes all of its buttons through
 * the single onClick.
 */
public class OrderAcceptedFragment extends Fragment implements BaseFragment, View.OnClickListener {
    public static final String TAG = OrderAcceptedFragment.class.getSimpleName();
    /**
     * Static, so it survives this instance. Once startNavigation sets it, onResume on any instance
     * skips auto navigation until setNavigationStarted(false) resets it.
     */
    private static boolean navigationStarted = false;
    private Button btnDoubleOrders = null;
    /**
     * Pending auto-navigation thread. onPause and startNavigation interrupt it, and onPause also
     * drops the reference so the next onResume can create a new one.
     */
    private Thread navigationTimer;

    public static boolean isNavigationStarted() {
        return navigationStarted;
    }

    public static void setNavigationStarted(boolean navigated) {
        OrderAcceptedFragment.navigationStarted = navigated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_accepted_fragment, container, false);

        Button btn = v.findViewById(R.id.btnMap);
        btn.setOnClickListener(this);

        btn = v.findViewById(R.id.btnOptions);
        btn.setOnClickListener(this);

        // The call-customer button needs this fleet check to pass, and the self-assign button
        // needs both this check and the nested one.
        if (AppManager.isAmericanTaxiOrBlue()) {
           btn = v.findViewById(R.id.btnCallCustomer);
           if(btn != null) {
               btn.setOnClickListener(this);
               btn.setVisibility(View.VISIBLE);
           }

            if(AppManager.isSouthCab()) {
                btn = v.findViewById(R.id.btn_self_assign_program);
                if (btn != null) {
                    btn.setOnClickListener(this);
                    btn.setVisibility(View.VISIBLE);
                }
            }
        }

        // Kept in a field because onResume sets its visibility again on each resume.
        this.btnDoubleOrders = v.findViewById(R.id.btn_double_orders);
        if (this.btnDoubleOrders != null) {
            this.btnDoubleOrders.setOnClickListener(this);
        }

        ImageButton iBtn = v.findViewById(R.id.btn_return_to_airport);
        if (iBtn != null && AppManager.isAmericanTaxiOrBlue()) {
            iBtn.setVisibility(View.VISIBLE);
            iBtn.setOnClickListener(this);
        }

        // Unlike the optional buttons above, btnOnSite and btnCustomerCanceled are not
        // null-checked, so the layout must contain them.
        btn = v.findViewById(R.id.btnOnSite);
        btn.setOnClickListener(this);

        btn = v.findViewById(R.id.btnCustomerCanceled);
        btn.setOnClickListener(this);

        // make sure to set the current fragment
        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume, so the button reflects AppManager.hasDoubleOrders() at that
        // moment rather than only at view creation.
        if (this.btnDoubleOrders != null) {
            if (AppManager.hasDoubleOrders()) {
                this.btnDoubleOrders.setVisibility(View.VISIBLE);
            }
            else {
                this.btnDoubleOrders.setVisibility(View.GONE);
            }
        }

        // Looks views up through the activity, which works here because the view returned by
        // onCreateView is attached by the time onResume runs.
        refreshOrderInfo();

        // start navigation only if not airport and not started before in case the user stopped navigation
        if (!OrderAcceptedFragment.navigationStarted) {
            OrderBean order = AppManager.getOrderBean();
            // Case-insensitive match against two fixed city names, and a match skips auto
            // navigation. For example, "o'hare" matches but "Chicago" does not.
            boolean isAirportOrder = "Midway".equalsIgnoreCase(order.getPickupCity()) ||
                    "O'Hare".equalsIgnoreCase(order.getPickupCity());

            // The null check on cab data runs first, so isValidFleetForNavigation, which
            // dereferences getCabData(), is reached only when cab data exists. With no cab data,
            // navigation is allowed.
            if (!isAirportOrder) {
                // check if fleet is valid for navigation
                if (AppManager.getCabData() == null || isValidFleetForNavigation()) {
                    if(order.isAutoNavigation()) {
                        // Resolved once before the thread starts, so the timer navigates to the
                        // address as it stood at resume time, not when it fires.
                        String address = getAddressForNavigation();
                        if (AppUtils.isNotEmptyAndNull(address)) {
                            // Runs on a background thread so the 10 second wait does not block the
                            // UI thread. The flag and the interrupt status are rechecked after the
                            // sleep because the map button or onPause may act in the meantime.
                            navigationTimer = new Thread(() -> {
                                try {
                                    // wait for a few seconds showing this screen then start to navigate
                                    Thread.sleep(10000L);

                                    // make sure that the user hasn't manually started navigation
                                    if (!OrderAcceptedFragment.navigationStarted && !Thread.currentThread().isInterrupted()) {
                                        // When isNorthCab() is true, the driver confirms through a
                                        // dialog. If scheduling it throws, for example because
                                        // getActivity() is null after detachment, the code falls
                                        // back to navigating directly.
                                        if (AppManager.isNorthCab()) {
                                            try {
                                                showStartNavigationDialog();
                                            } catch (Exception e) {
                                                // navigation will start either if failed to show the dialog or any other error
                                                startNavigation(address);
                                            }
                                        }
                                        else {
                                            // no dialog for the other fleets
                                            startNavigation(address);
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt comes from startNavigation, which has already
                                    // handled navigation, or from onPause, which leaves it to the
                                    // next onResume, so there is nothing left to do.
                                    Log.d(TAG, "navigation timer interrupted, ignored!");
                                } catch(Exception e) {
                                    // Any other failure, including one thrown by startNavigation,
                                    // is only logged and the thread ends.
                                    Log.w(TAG, "error occurred while trying to start navigation, error '" +
                                            e.getMessage() + "'", e);
                                    // ignore
                                }
                            });

                            // start the auto navigation timer
                            navigationTimer.start();
                        }
                    }
                }
            }
        }

        // clear any existing lights
        TopLightUtils.clear();

        // show the hold order button
        UIManager.getInstance().showActionBarHoldOrderButton();
    }

    @Override
    public void onPause() {
        // the next onResume schedules a new timer if still needed
        if (this.navigationTimer != null) {
            // The interrupt either wakes the sleeping timer with InterruptedException or makes the
            // post-sleep isInterrupted check fail, so no navigation starts while paused.
            this.navigationTimer.interrupt();
            this.navigationTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if (id == R.id.btnMap) {
                // navigate to order address
                startNavigation();

            } else if (id == R.id.btnOptions) {
                // navigate to order options screen
                UIManager.getInstance(getActivity()).showOrderOptionsScreen();

            } else if (id == R.id.btn_double_orders) {
                // find double orders and switch to the next order if found
                AppManager.findDoubleOrders();

            } else if (id == R.id.btnOnSite) {
                // send 500
                MsgManager.sendMessage("500", false);

            } else if (id == R.id.btnCustomerCanceled) {
                // send 5811
                onCustomerCanceledClick();

            } else if (id == R.id.btn_return_to_airport) {
                // show returning to airport dialog
                UIManager.getInstance(getActivity()).showReturningToAirportDialog();

            } else if (id == R.id.btnCallCustomer) {
                AppManager.sendCallCustomerRequest();

            } else if (id == R.id.btn_self_assign_program) {
                // self assign program
                if (UIManager.getInstance() != null) {
                    // Guarded against a null UIManager instance, unlike the branches that call
                    // getInstance(getActivity()).
                    UIManager.getInstance().verifyAndShowAssignRides();
                }
            }
        }
    }

    /**
     * Reports that back navigation is not allowed from this screen.
     */
    @Override
    public boolean isBackAllowed() {
        // not allow to go back
        return false;
    }

    /**
     * Public entry point that resolves the current navigation address; the map button uses it.
     */
    public void startNavigation() {
        startNavigation(getAddressForNavigation());
    }

    /**
     * Interrupts a timer that is still alive so it cannot open the map a second time. When called
     * from the timer thread itself, the interrupt only marks that thread, which is about to
     * finish. The flag is set even when the address is empty, which still suppresses later auto
     * navigation.
     */
    private void startNavigation(String address) {
        if (this.navigationTimer != null) {
            if (this.navigationTimer.isAlive()) {
                this.navigationTimer.interrupt();
            }
        }

        navigationStarted = true;

        if (AppUtils.isNotEmptyAndNull(address)) {
            UIManager.getInstance(getActivity()).showMapScreen(address);
        }
    }

    /**
     * Coordinates are used when AppManager asks for them. The street address is the fallback only
     * when the coordinates came back null and the order address is non-empty; an empty coordinate
     * string is not null and is returned as is. Otherwise null is returned, and callers treat that
     * as nothing to navigate to.
     */
    private String getAddressForNavigation() {
        String address = null;
        if (AppManager.shouldUsePickupCoordinatesForNavigation()) {
            address = AppManager.getPickupCoordinatesForNavigation();
        }

        // if still empty or not should use coordinates, then use street address
        if (address == null) {
            if (AppUtils.isNotEmptyAndNull(AppManager.getOrderAddr())) {
                address = getStreetAddress();
            }
        }

        return address;
    }

    /**
     * Joins order address, town and state with ", ". For example, " 12 Oak St " with town
     * "Evanston" and state "IL" gives "12 Oak St, Evanston, IL". The state is added only when a
     * town is present, and without a town the address is returned untrimmed.
     */
    private String getStreetAddress() {
        String address = AppManager.getOrderAddr();
        if (AppManager.getOrderTown() != null && !"".equals(AppManager.getOrderTown().trim())) {
            address = address.trim() + ", " + AppManager.getOrderTown().trim();

            if (AppManager.getOrderState() != null && !"".equals(AppManager.getOrderState().trim())) {
                address += ", " + AppManager.getOrderState();
            }
        }

        return address;
    }

    /**
     * Called from the timer thread. It resolves the address there and posts dialog creation to the
     * UI thread, where Android dialogs must be built and shown. The message shows the street
     * address even when the navigation target is coordinates.
     */
    private void showStartNavigationDialog() {
        String address = getAddressForNavigation();
        if(AppUtils.isNotEmptyAndNull(address)) {
            final Activity activity = getActivity();
            getActivity().runOnUiThread(() -> {
                try {
                    String addressDisplay = getStreetAddress();
                    // The button labelled yes navigates to the address captured before posting.
                    // The one labelled no only dismisses, which leaves the flag unset so the next
                    // onResume may ask again.
                    AlertDialog addressDialog = new AlertDialog.Builder(activity)
                            .setMessage("Would you like to start navigation to " +
                                    (AppUtils.isNotEmptyAndNull(addressDisplay) ? addressDisplay : " the pickup address") + "?")
                            .setTitle("Navigation")
                            .setNegativeButton(R.string.yes, (d, which) -> {
                                // start navigation
                                startNavigation(address);
                                d.dismiss();
                            })
                            .setPositiveButton(R.string.no, (d, which) -> {
                                //ignore
                                d.dismiss();
                            })
                            .setCancelable(false)
                            .create();

                    // do not allow to cancel the dialog
                    addressDialog.setCanceledOnTouchOutside(false);
                    // With both cancel paths disabled, the driver must pick one of the two buttons
                    // to close the dialog.
                    addressDialog.show();
                } catch (Exception e) {
                    // Failures here happen on the UI thread after the timer's catch has already
                    // finished, so they are only logged and no fallback navigation occurs.
                    Log.w(TAG, "error while trying to show start navigation dialog for address '" +
                            address + "', error message '" + e.getMessage() + "'", e);
                }
            });
        }
    }

    /**
     * Returns false for the four fleet ids listed. Each comparison calls getCabData() again, so
     * the caller must ensure it is non-null. A null fleet id matches none of them and yields true.
     */
    private boolean isValidFleetForNavigation() {
        boolean isValid = true;

        //Validation by Fleet-id: do not initiate navigation for Fleets: 12, 3, 23, 26
        if ("12".equals(AppManager.getCabData().getFleetId())) {
            isValid = false;
        }
        else if ("3".equals(AppManager.getCabData().getFleetId())) {
            isValid = false;
        }
        else if ("23".equals(AppManager.getCabData().getFleetId())) {
            isValid = false;
        }
        else if ("26".equals(AppManager.getCabData().getFleetId())) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Refresh the order info in the current view
     */
    public void refreshOrderInfo() {
        // Views are found through the activity rather than this fragment's view, so the layout
        // must be attached. A null activity or a missing view would throw a NullPointerException.
        Activity activity = getActivity();

        TextView txt;
        OrderBean order = AppManager.getOrderBean();

        // set confirmation number
        txt = activity.findViewById(R.id.txt_conf);
        // Confirmation and callback numbers are always set. The due time and customer name are set
        // only when non-blank, so blank values leave the previous text in place.
        txt.setText(order.getConfNumber());
        txt.invalidate();

        // set callback number
        txt = activity.findViewById(R.id.txt_callback_number);
        txt.setText(order.getCallbackNumber());
        txt.invalidate();

        // set due time
        String due = AppUtils.format(order.getPickupTime(), "hh:mm a");
        if (due != null && !"".equals(due.trim())) {
            txt = activity.findViewById(R.id.txt_scheduled_date);
            txt.setText(due);
            txt.invalidate();
        }

        if (order.getCustomerName() != null && !"".equals(order.getCustomerName().trim())) {
            txt = activity.findViewById(R.id.txt_customer_name);
            txt.setText(order.getCustomerName().trim());
            txt.invalidate();
        }

        StringBuilder pickupAddress = new StringBuilder();
        StringBuilder navAddress = new StringBuilder();

        // pickup
        pickupAddress.append("<small><u>Pickup:</u>");

        // The count is shown only for more than one passenger; for example, 3 renders " (3
        // Passengers)".
        if (order.getNumPassengers() > 1) {
            pickupAddress.append("<font color='#cceeff'> (")
                    .append(order.getNumPassengers())
                    .append(" Passengers)</font>");
        }
        pickupAddress.append("</small><br/>");

        // name
        if (order.getPickupPlaceName() != null && !"".equals(order.getPickupPlaceName().trim())) {
            pickupAddress.append("<small>")
                    .append(order.getPickupPlaceName().trim())
                    .append("</small><br/>");
        }
        // The large highlighted block holds street, street 2, city, state and zip, and skips blank
        // parts. For example, "1 Main", "Chicago", "IL", "60601" renders as 1 Main, a line break,
        // then "Chicago, IL 60601".
        pickupAddress.append("<big><font color='#cceeff'>");

        // street
        if (order.getPickupStreet1() != null && !"".equals(order.getPickupStreet1().trim())) {
            pickupAddress.append(order.getPickupStreet1().trim());

            // try to set nav address
            navAddress.append(order.getPickupStreet1().trim());
        }

        // street 2
        if (order.getPickupStreet2() != null && !"".equals(order.getPickupStreet2().trim())) {
            pickupAddress.append(", ").append(order.getPickupStreet2().trim());
        }

        // city
        if (order.getPickupCity() != null && !"".equals(order.getPickupCity().trim())) {
            pickupAddress.append("<br/>").append(order.getPickupCity().trim());

            // try to append city for nav address
            navAddress.append(", ").append(order.getPickupCity().trim());
        }

        // state
        if (order.getPickupState() != null && !"".equals(order.getPickupState().trim())) {
            pickupAddress.append(", ").append(order.getPickupState().trim()).append(" ");

            // try to append state for nav address
            navAddress.append(", ").append(order.getPickupState().trim()).append(" ");
        }

        // zip
        if (order.getPickupZip() != null && !"".equals(order.getPickupZip().trim())) {
            pickupAddress.append(order.getPickupZip().trim());

            // try to append zip for nav address
            navAddress.append(order.getPickupZip().trim());
        }

        pickupAddress.append("</font></big>");

        // check if airport
        boolean isAirportOrder = "Midway".equalsIgnoreCase(order.getPickupCity()) ||
                "O'Hare".equalsIgnoreCase(order.getPickupCity());

        // Only pickups in the two airport cities show a destination line, and only when a drop-off
        // city is set.
        if (isAirportOrder) {
            if (order.getDropOffCity() != null && !"".equals(order.getDropOffCity().trim())) {
                pickupAddress.append("<br/><br/><font color='#99ddff'>Dest: ")
                        .append(order.getDropOffCity())
                        .append("</font>");
            }
        }

        // Joins the charge message and the voucher number. For example, "Corp" and "42" give "Corp
        // Voucher#: 42", and with no message the text starts with a space. The line is appended
        // only when at least one part is set.
        String voucherInfo = "";
        // voucher body info
        if (order.getBodyChargeMessage() != null && !"".equals(order.getBodyChargeMessage().trim())) {
            voucherInfo = order.getBodyChargeMessage().trim();
        }

        // voucher number
        if (order.getVoucherNumber() != null && !"".equals(order.getVoucherNumber().trim())) {
            voucherInfo += " Voucher#: " + order.getVoucherNumber().trim();
        }

        // add voucher info if set
        if (!"".equals(voucherInfo)) {
            pickupAddress.append("<br/><font color='#99ddff'><small>")
                    .append(voucherInfo)
                    .append("</small></font>");
        }

        txt = activity.findViewById(R.id.txt_pickup);
        txt.setText(Html.fromHtml(pickupAddress.toString().trim()));
        txt.invalidate();
        // Tapping the pickup text resolves the address again and navigates, even after auto
        // navigation has already run.
        txt.setOnClickListener(v -> {
            // start navigation again in case the user clicks on the text
            startNavigation(getAddressForNavigation());
        });

        // instructions
        View vInst = activity.findViewById(R.id.row_instructions);
        String instructions = order.getSpecialInstructions();

        // The instructions row is hidden when the instructions are blank. ScrollingMovementMethod
        // lets long instructions scroll inside the text view.
        if (instructions != null && !"".equals(instructions.trim())) {
            vInst.setVisibility(View.VISIBLE);
            txt = activity.findViewById(R.id.txt_special_instructions);
            txt.setMovementMethod(new ScrollingMovementMethod());
            txt.setText(Html.fromHtml("<b><u>Instructions: </u></b><br/>" + instructions.trim()));
            txt.invalidate();
        } else {
            vInst.setVisibility(View.GONE);
        }
    }

    private void onCustomerCanceledClick() {
        // Sends message code 5811 with the same false flag that the on-site button uses for code
        // 500.
        MsgManager.sendMessage("5811", false);
    }
}
