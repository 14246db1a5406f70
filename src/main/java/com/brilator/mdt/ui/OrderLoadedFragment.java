/*
 * Shows the driver the trip they have accepted, and holds the buttons that act on it. onCreateView
 * inflates the layout, keeps it in the layout field, wires each button to this fragment's onClick
 * and registers the fragment with UIManager. onResume then toggles the double-orders button and
 * calls refreshOrderInfo. refreshOrderInfo reads the order and cab data from AppManager and fills
 * the views on the UI thread. It is public and does nothing until onCreateView has stored the
 * layout.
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

/**
 * The Class OrderLoadedFragment controls the UI which is shown to driver when driver has accepted the trip
 */
public class OrderLoadedFragment extends Fragment implements BaseFragment, View.OnClickListener {

	/** The Constant TAG. */
	private static final String TAG = "OrderLoadedFrag";
	
	/** The layout. */
	private View layout = null;
	
	/**
	 * Kept so that onResume can show or hide this button each time the screen comes back; it stays
	 * null when the layout has no such button.
	 */
	private Button btnDoubleOrders = null;

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.order_loaded_fragment, container, false);
		Button btn = (Button) layout.findViewById(R.id.btnMap);
		btn.setOnClickListener(this);
		btn = (Button) layout.findViewById(R.id.btnOptions);
		btn.setOnClickListener(this);
		btn = (Button) layout.findViewById(R.id.btnComplete);
		btn.setOnClickListener(this);
		// The double-orders and bid buttons are optional in the layout, so each lookup is
		// null-checked before wiring; the map, options and complete buttons are assumed to be
		// present.
		btnDoubleOrders = btn = (Button) layout.findViewById(R.id.btn_double_orders);
		if (btn != null) btn.setOnClickListener(this);
		btn = (Button) layout.findViewById(R.id.btnBid);
		if (btn != null) btn.setOnClickListener(this);
		ImageButton iBtn = (ImageButton) layout.findViewById(R.id.btn_return_to_airport);
		// The return-to-airport button is made visible and clickable only when
		// isAmericanTaxiOrBlue() returns true; otherwise it keeps its layout visibility and gets
		// no listener.
		if (iBtn != null && AppManager.isAmericanTaxiOrBlue()) {
			iBtn.setVisibility(View.VISIBLE);
			iBtn.setOnClickListener(this);
		}

		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked again on every resume, so the button follows AppManager.hasDoubleOrders() each
		// time the driver returns to this screen.
		if (btnDoubleOrders != null) {
			if (AppManager.hasDoubleOrders()) {
				btnDoubleOrders.setVisibility(View.VISIBLE);
			} else {
				btnDoubleOrders.setVisibility(View.GONE);
			}
		}
		refreshOrderInfo();
		TopLightUtils.clear(false, true);
		AppManager.loadDriverMessages();
		UIManager.getInstance().showActionBarHoldOrderButton();
	}

	/**
	 * Refresh the information on screen
	 */
	public void refreshOrderInfo() {
		// Guards calls that arrive before onCreateView, since every view lookup below goes through
		// layout.
		if (layout == null) {
			Log.w(TAG, "cannot refresh order info since layout is not available to show information");
			return;
		}
		// Posted through runOnUiThread so that callers on other threads can trigger the refresh;
		// on the UI thread the runnable runs at once.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView txtRate = (TextView) layout.findViewById(R.id.lbl_rate);
				if (txtRate != null) {
					// The rate is hidden when there is no cab data or the estimated rate is null
					// or blank. Otherwise fleet id "1" hands the view to AppUtils.showRate, fleet
					// id "24" hides it, and any other fleet shows the rate text as is; for example
					// fleet "7" with rate "$25" shows "$25".
					if (AppManager.getCabData() != null) {
						final String estimatedRate = AppManager.getEstimatedRate();
						if (estimatedRate == null || "".equals(estimatedRate.trim())) {
							txtRate.setVisibility(View.GONE);
						} else {
							if (AppManager.getCabData().getFleetId().equals("1")) {
								AppUtils.showRate(txtRate);
							} else if (!AppManager.getCabData().getFleetId().equals("24")) {
								txtRate.setVisibility(View.VISIBLE);
								txtRate.setText(estimatedRate);
							} else {
								txtRate.setVisibility(View.GONE);
							}
						}
					} else {
						txtRate.setVisibility(View.GONE);
					}
				} else {
					Log.w(TAG, "rate TextView not available to show rate");
				}
				// The conf, callback, destination and instructions views are looked up without
				// null checks, so the layout must contain them. Pickup time and customer name are
				// written only when non-blank, which leaves the earlier text in place otherwise.
				TextView txt;
				final OrderBean order = AppManager.getOrderBean();
				txt = (TextView) layout.findViewById(R.id.txt_conf);
				txt.setText(order.getConfNumber());
				txt.invalidate();
				txt = (TextView) layout.findViewById(R.id.txt_callback_number);
				txt.setText(order.getCallbackNumber());
				txt.invalidate();
				String due = AppUtils.format(order.getPickupTime(),"hh:mm a");
				if (due != null && !"".equals(due.trim())) {
					txt = (TextView) layout.findViewById(R.id.txt_scheduled_date);
					txt.setText(due);
					txt.invalidate();
				}
				if (order.getCustomerName() != null && !"".equals(order.getCustomerName().trim())) {
					txt = (TextView) layout.findViewById(R.id.txt_customer_name);
					txt.setText(order.getCustomerName().trim());
					txt.invalidate();
				}
				// destAddress builds the HTML shown in the destination view, while navAddress
				// collects a plain address that is used only when that view is tapped. The
				// passenger count is added only above one; for example 3 adds " (3 Passengers)".
				StringBuilder destAddress = new StringBuilder("<small><u>Drop Off:</u>");
				if (order.getNumPassengers() > 1) {
					destAddress.append("<font color='#cceeff'> (");
					destAddress.append(order.getNumPassengers());
					destAddress.append(" Passengers)</font>");
				}
				destAddress.append("</small><br/>");
				final StringBuilder navAddress = new StringBuilder();
				if (order.getDropOffPlaceName() != null && !"".equals(order.getDropOffPlaceName().trim())) {
					destAddress.append("<small>");
					destAddress.append(order.getDropOffPlaceName().trim());
					destAddress.append("</small><br/>");
				}
				destAddress.append("<big><font color='#cceeff'>");
				// Each part is trimmed and appended only when non-blank, and street 2 and the
				// place name go only to the displayed text. For example street "12 Main St", city
				// "Springfield", state "IL" and zip "62701" give navAddress "12 Main St,
				// Springfield, IL 62701".
				if (order.getDropOffStreet1() != null && !"".equals(order.getDropOffStreet1().trim())) {
					destAddress.append(order.getDropOffStreet1().trim());
					navAddress.append(order.getDropOffStreet1().trim());
				}
				if (order.getDropOffStreet2() != null && !"".equals(order.getDropOffStreet2().trim())) {
					destAddress.append(", ");
					destAddress.append(order.getDropOffStreet2().trim());
				}
				if (order.getDropOffCity() != null && !"".equals(order.getDropOffCity().trim())) {
					destAddress.append("\n");
					destAddress.append(order.getDropOffCity().trim());
					navAddress.append(", ");
					navAddress.append(order.getDropOffCity().trim());
				}
				if (order.getDropOffState() != null && !"".equals(order.getDropOffState().trim())) {
					destAddress.append(", ");
					destAddress.append(order.getDropOffState().trim());
					destAddress.append(" ");
					navAddress.append(", ");
					navAddress.append(order.getDropOffState().trim());
					navAddress.append(" ");
				}
				if (order.getDropOffZip() != null && !"".equals(order.getDropOffZip().trim())) {
					destAddress.append(order.getDropOffZip().trim());
					navAddress.append(order.getDropOffZip().trim());
				}
				destAddress.append("</font></big>");
				// The charge message and voucher number join into one line; for example "Acct"
				// with voucher "99" gives "Acct Voucher#: 99". When both are blank, no voucher
				// line is added.
				String voucherInfo = "";
				if (order.getBodyChargeMessage() != null && !"".equals(order.getBodyChargeMessage().trim())) {
					voucherInfo = order.getBodyChargeMessage().trim();
				}
				if (order.getVoucherNumber() != null && !"".equals(order.getVoucherNumber().trim())) {
					voucherInfo += " Voucher#: " + order.getVoucherNumber().trim();
				}
				if (!"".equals(voucherInfo)) {
					destAddress.append("<br/><font color='#99ddff'><small>");
					destAddress.append(voucherInfo);
					destAddress.append("</small></font>");
				}
				txt = (TextView) layout.findViewById(R.id.txt_dest);
				txt.setText(Html.fromHtml(destAddress.toString().trim()));
				txt.invalidate();
				// The listener is replaced on every refresh, so a tap opens the map with the
				// navAddress from the latest refresh.
				txt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UIManager.getInstance(getActivity()).showMapScreen(navAddress.toString());
					}
				});
				// set special instructions
				View vInst = layout.findViewById(R.id.row_instructions);
				// When the instructions are null or blank, the whole row is hidden. Otherwise the
				// text gets a scrolling movement method so that long instructions can scroll
				// inside the view.
				final String instructions = order.getSpecialInstructions();
				if (instructions == null || "".equals(instructions.trim())) {
					vInst.setVisibility(View.GONE);
				} else {
					vInst.setVisibility(View.VISIBLE);
					txt = (TextView) layout.findViewById(R.id.txt_special_instructions);
					txt.setMovementMethod(new ScrollingMovementMethod());
					txt.setText(Html.fromHtml("<b><u>Instructions: </u></b><br/>" + instructions.trim()));
					txt.invalidate();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.btnMap:
				onMapClick(v);
				break;
			case R.id.btnOptions:
				onOptionsClick(v);
				break;
			case R.id.btn_double_orders:
				AppManager.findDoubleOrders();
				break;
			case R.id.btnComplete:
				onOnCompleteClick(v);
				break;
			case R.id.btnBid:
				UIManager.getInstance(getActivity()).startBidProcess();
				break;
				
			case R.id.btn_return_to_airport:
				UIManager.getInstance(getActivity()).showReturningToAirportDialog();
				break;

			}
		}

	}

	/**
	 * Fast button used by drivers to clear Cabs.
	 *
	 * @param v
	 *            the view
	 */
	private void onOnCompleteClick(View v) {
		MsgManager.processClearCab(false);
	}

	/**
	 * Event handler called when map button is pressed
	 *
	 * @param v
	 *            the view
	 */
	private void onMapClick(View v) {
		// The address comes from AppManager's destination street and town, not from the order's
		// drop-off fields used by the tapped destination text. With a blank street the address
		// stays null, and a town without a street is ignored.
		String address = null;
		if (AppManager.getDestStreet() != null && !"".equals(AppManager.getDestStreet().trim())) {
			address = AppManager.getDestStreet().trim();
			if (AppManager.getDestTown() != null && !"".equals(AppManager.getDestTown().trim())) {
				address += ", " + AppManager.getDestTown().trim();
			}
		}
		UIManager.getInstance(getActivity()).showMapScreen(address);
	}

	/**
	 * Event handler called when options button is pressed
	 *
	 * @param v
	 *            the view
	 */
	private void onOptionsClick(View v) {
		UIManager.getInstance(getActivity()).showOrderOptionsScreen();
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

}
