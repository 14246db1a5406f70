/*
 * Drives the on-site order screen. onCreateView inflates the layout, makes this fragment the click
 * listener for its action buttons, reveals the fleet-specific buttons and registers itself with
 * UIManager. onResume toggles the duplicate-order button and calls refreshOrderInfo.
 * refreshOrderInfo fills the order fields on the UI thread from AppManager's stored order,
 * building an HTML pickup block plus a plain address for the map. The layout field is the shared
 * state: until onCreateView sets it, refreshOrderInfo only logs a warning and returns.
 */
package com.brilator.mdt.ui;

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

/** The On Site screen */
public class OnSiteFragment extends Fragment implements BaseFragment, View.OnClickListener {
	
	private static final String TAG	= "OnSiteFragment";
	
	/**
	 * Kept so refreshOrderInfo can look up views after inflation; it is null before onCreateView
	 * runs.
	 */
	private View layout;
	/**
	 * May be null when the inflated layout has no such view, so every use checks it first.
	 */
	private Button btnDoubleOrders;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.on_site_fragment, container, false);
		
		Button btn = (Button) layout.findViewById(R.id.btnNoLoad);
		btn.setOnClickListener(this);
		
		btn = (Button) layout.findViewById(R.id.btnCustomerCanceled);
		btn.setOnClickListener(this);
		
		// Only these fleets get the call-customer button wired and made visible; otherwise it
		// keeps whatever visibility the layout gives it.
		if(AppManager.isAmericanTaxiOrBlue()) {
			btn = (Button) layout.findViewById(R.id.btnCallCustomer);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		}
		
		btn = (Button) layout.findViewById(R.id.btnOptions);
		btn.setOnClickListener(this);
		
		btnDoubleOrders = (Button) layout.findViewById(R.id.btn_double_orders);
		if(btnDoubleOrders != null) {
			btnDoubleOrders.setOnClickListener(this);
		}
		
		ImageButton iBtn = layout.findViewById(R.id.btn_return_to_airport);
		if(iBtn != null && AppManager.isAmericanTaxiOrBlue()) {
			iBtn.setVisibility(View.VISIBLE);
			iBtn.setOnClickListener(this);
		}
				
		btn = (Button) layout.findViewById(R.id.btnLoaded);
		btn.setOnClickListener(this);
		
		if(AppManager.isSouthCab()) {
			btn = layout.findViewById(R.id.btn_self_assign_program);
			if(btn != null) {
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			}
		}
		
		
		
		// Registers this instance so UIManager can reach the fragment now on screen.
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// show or hide duplicate order button
		if(btnDoubleOrders != null) {
			// Recomputed on every resume so the button follows AppManager's state even if it
			// changed while the fragment was paused.
			if(AppManager.hasDoubleOrders()) {
				btnDoubleOrders.setVisibility(View.VISIBLE);
			}
			else {				
				btnDoubleOrders.setVisibility(View.GONE);
			}
		}
		
		refreshOrderInfo();
		
		//show the hold order button in the action bar
		UIManager.getInstance().showActionBarHoldOrderButton();		
		
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		
		int id = v.getId();
		if(id == R.id.btnNoLoad) {
			MsgManager.sendMessage("0", false);
		}
		else if(id == R.id.btnCustomerCanceled) {
			// Unlike btnNoLoad, which sends at once, this path goes through a confirmation dialog
			// and hands it the code string with the prompt text.
			UIManager.getInstance(getActivity()).showMessageConfirmDialog(getString(R.string.dlg_confirm_noload), "5811");
		}
		else if(id == R.id.btnCallCustomer) {
			AppManager.sendCallCustomerRequest();
		}
		else if(id == R.id.btnOptions) {
			UIManager.getInstance(getActivity()).showOrderOptionsScreen();
		}
		else if(id == R.id.btn_double_orders) {
			AppManager.findDoubleOrders();
		}
		else if(id == R.id.btnLoaded) {
			MsgManager.sendMessage("LOADED", false);
		}
		else if (id == R.id.btn_return_to_airport) {
			UIManager.getInstance(getActivity()).showReturningToAirportDialog();
		}
		else if (id == R.id.btn_self_assign_program) {
			// Uses the no-argument getInstance and checks it for null, unlike the other branches.
			if(UIManager.getInstance() != null) {
				UIManager.getInstance().verifyAndShowAssignRides();
			}
		}
		
	}

	/** Updates the displayed info on the screen with the details from the ride request in local storage. */
	public void refreshOrderInfo() {	
		// A call before onCreateView has inflated the layout has no views to fill, so it exits
		// after logging.
		if(layout == null) {
			Log.w(TAG, "cannot refresh order info since layout is not available to show information");
			return;
		}
		// The view updates are posted to the UI thread so this method can be called from any
		// thread. The top-light step after the lambda runs right away on the caller's thread and
		// does not wait for them.
		getActivity().runOnUiThread(()->{
			// Any exception, such as a missing order or view, is logged and the remaining field
			// updates are skipped.
			try {
				//rate to be shown if any
				if(AppManager.getCabData() != null && AppManager.getCabData().getFleetId().equals("1")) {
					TextView txtRate = (TextView) layout.findViewById(R.id.lbl_rate);
					if(txtRate != null) {
						AppUtils.showRate(txtRate);
					}
					else {
						Log.w(TAG, "rate TextView not available to show rate");
					}					
				}
				//order details
				OrderBean order = AppManager.getOrderBean();
				TextView txt = (TextView) layout.findViewById(R.id.txt_conf);
				txt.setText(order.getConfNumber());
				txt.invalidate();
				
				txt = (TextView) layout.findViewById(R.id.txt_callback_number);
				txt.setText(order.getCallbackNumber());
				txt.invalidate();
				
				// Formats the pickup time as 12-hour clock with AM/PM, so 14:05 becomes "02:05
				// PM". A null or blank result leaves the previous text in place.
				String due = AppUtils.format(order.getPickupTime(), "hh:mm a");
				if(due != null && !"".equals(due.trim())) {
					txt = (TextView) layout.findViewById(R.id.txt_scheduled_date);
					txt.setText(due);
					txt.invalidate();
				}
				
				if(order.getCustomerName() != null && !"".equals(order.getCustomerName().trim())) {
					txt = (TextView) layout.findViewById(R.id.txt_customer_name);
					txt.setText(order.getCustomerName().trim());
					txt.invalidate();
				}
				
				StringBuilder pickupAddress = new StringBuilder();
				pickupAddress.append("<small><u>Pickup:</u>");
				// The passenger count is shown only above one. For example, 3 gives " (3
				// Passengers)" after the Pickup label.
				if (order.getNumPassengers() > 1) {
					pickupAddress.append("<font color='#").append("cceeff").append("'>");
					pickupAddress.append(" (");
					pickupAddress.append(order.getNumPassengers());
					pickupAddress.append(" Passengers");
					pickupAddress.append(")</font>");
				}
				pickupAddress.append("</small>").append("<br/>");
				
				//address for fetching coordinates - unformatted for code
				StringBuilder navAddress = new StringBuilder();
				
				if(order.getPickupPlaceName() != null && !"".equals(order.getPickupPlaceName().trim())) {
					pickupAddress.append("<small>");
					pickupAddress.append(order.getPickupPlaceName().trim());
					pickupAddress.append("</small>").append("<br/>");						
				}			
				
				pickupAddress.append("<big>").append("<font color='#").append("cceeff").append("'>");
				
				// navAddress collects street1, city, state and zip as plain text, without markup,
				// for the map screen. If street1 is blank, it starts with ", ".
				if(order.getPickupStreet1() != null && !"".equals(order.getPickupStreet1().trim())) {
					pickupAddress.append(order.getPickupStreet1().trim());
					navAddress.append(order.getPickupStreet1().trim());					
				}
				
				//skip this for now, since this may not be a full street name, e.g. NOT Avenida but Ave.
				//some are marked as st, street etc.
				if(order.getPickupStreet2() != null && !"".equals(order.getPickupStreet2().trim())) {
					// Street2 is added only to the displayed text, never to navAddress.
					pickupAddress.append(", ");
					pickupAddress.append(order.getPickupStreet2().trim());
				}
						
				
				if(order.getPickupCity() != null && !"".equals(order.getPickupCity().trim())) {
					pickupAddress.append("<br/>");
					pickupAddress.append(order.getPickupCity().trim());
					
					navAddress.append(", ");
					navAddress.append(order.getPickupCity().trim());
					
				}
				
				//can be null or empty
				if(order.getPickupState() != null && !"".equals(order.getPickupState().trim())) {						
					
					pickupAddress.append(", ").append(order.getPickupState().trim()).append(" ");
					
					navAddress.append(", ").append(order.getPickupState().trim()).append(" ");
				}
			
				if(order.getPickupZip() != null && !"".equals(order.getPickupZip().trim())) {
					

					pickupAddress.append(order.getPickupZip().trim());
					
					navAddress.append(order.getPickupZip().trim());
				}
				
				pickupAddress.append("</font>").append("</big>");
				
				// Compares the pickup city case-insensitively against two names; a null city
				// yields false, so no destination line is shown.
				boolean isAirportOrder = "Midway".equalsIgnoreCase(order.getPickupCity()) || "O'Hare".equalsIgnoreCase(order.getPickupCity()) ? true : false;
				//show airport dest info if any
				if(isAirportOrder && order.getDropOffCity() != null && !"".equals(order.getDropOffCity().trim())) {
					pickupAddress.append("<br/><br/>");//new line below dest
					pickupAddress.append("<font color='#").append("99ddff").append("'>");
					pickupAddress.append("Dest: ").append(order.getDropOffCity());
					pickupAddress.append("</font>");					
				}	
				
				// When only a voucher number exists, the text begins with a space, as in "
				// Voucher#: 42". Html.fromHtml collapses that leading space.
				String voucherInfo = "";
				if (order.getBodyChargeMessage() != null && !"".equals(order.getBodyChargeMessage().trim())) {
					voucherInfo = order.getBodyChargeMessage().trim();					
				}
				
				if (order.getVoucherNumber() != null && !"".equals(order.getVoucherNumber().trim())) {					
					voucherInfo += " Voucher#: " + order.getVoucherNumber().trim();
				}
				
				//show voucher info below 
				if(! "".equals(voucherInfo)) {					
					pickupAddress.append("<br/>");
					pickupAddress.append("<font color='#").append("99ddff").append("'>");
					pickupAddress.append("<small>").append(voucherInfo).append("</small>");
					pickupAddress.append("</font>");
				}
				
				txt = (TextView) layout.findViewById(R.id.txt_pickup);
				// The markup is trimmed and parsed into styled text, so tags such as small, big
				// and font render instead of showing literally.
				txt.setText(Html.fromHtml(pickupAddress.toString().trim()));					
				txt.invalidate();
				
				// A final copy is needed for the lambda. Each refresh replaces the listener, so a
				// tap on the pickup text opens the map with the latest address.
				final String finalPickupAddress = navAddress.toString();
				txt.setOnClickListener((v)->{
					UIManager.getInstance(getActivity()).showMapScreen(finalPickupAddress);					
				});				
				
				
				View vInst = (View) layout.findViewById(R.id.row_instructions);
				String instructions = order.getSpecialInstructions();
				if (instructions != null && !"".equals(instructions.trim())) {
					vInst.setVisibility(View.VISIBLE);
					
					TextView txt1 = (TextView) layout.findViewById(R.id.txt_special_instructions);					
					// Lets long instructions scroll inside the TextView instead of being cut off.
					txt1.setMovementMethod(new ScrollingMovementMethod());
					txt1.setText(Html.fromHtml("<b><u>Instructions: </u></b><br/>" + instructions.trim()));
					txt1.invalidate();
				}
				else {
					// With no instructions, the whole row is removed from the layout rather than
					// left empty.
					vInst.setVisibility(View.GONE);
				}								
				
			} catch(Exception e) {
				Log.e(TAG, "failed to refresh order info, error ["+e.getMessage()+"]");
			}
		});
		
		//show top light message
		final String custName = AppManager.getCustomerNameForTopLight();
		// The top-light message is sent on a new thread so the caller is not blocked. A thread is
		// started on every refresh that has a non-blank name.
		if(custName != null && !"".equals(custName.trim())) {
			
			new Thread() {
				
				@Override
				public void run() {
					TopLightUtils.displayMessage(custName, true);					
				}
				
			}.start();
			
		}
		
	}
	
}
