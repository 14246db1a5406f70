/*
 * Renders school orders as list rows and wires each row's action buttons to order-status updates.
 * For each order, getView fills a reused or newly inflated row with the status label, first
 * passenger name, rate (unless AppManager.isSchoolSpecial()), pickup time and date, and an HTML
 * legs summary. A canceled status turns the label and the details area red. Canceled or completed
 * orders hide the buttons; otherwise setupActionButtons first hides them all through
 * hideActionButtons and then shows the set for the status. "No Load" gets Mark Loaded; any other
 * non-blank status gets Accept and Put Out. Mark Loaded and Put Out ask for confirmation in a
 * dialog before changing anything.
 */
package com.brilator.mdt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;

public class SchoolOrderListAdapter extends ArrayAdapter<SchoolOrderBean> {
	private static final String TAG = "SchoolOrderListAdapter";


	/**
	 * getView inflates school_orders_list_item itself and fills it, so the given resource id is
	 * only handed on to ArrayAdapter.
	 */
	public SchoolOrderListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView may be a recycled row from another order, so every field below is either set
		// or cleared on each call; otherwise values from the earlier order would still show.
		View v = convertView;
		// When the item is null, convertView is returned exactly as received, without inflating or
		// filling anything.
		final SchoolOrderBean order = this.getItem(position);

		if (order != null) {
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.school_orders_list_item, parent, false);
			}

			// CANCELED_COLOR is used for both the status label and the details layout, so a
			// canceled row looks red in both places.
			final int CANCELED_COLOR = Color.parseColor("#CD5C5C");
			final int NORMAL_COLOR = Color.WHITE;
			final int STATUS_TXT_COLOR = Color.parseColor("#339933");

			// A null or blank status is shown as "Unknown", which matches neither the canceled nor
			// the completed checks, so its buttons stay visible.
			String strTxt = order.getStatus();
			if (strTxt == null || "".equals(strTxt.trim()))
				strTxt = "Unknown";

			TextView txtView = (TextView) v.findViewById(R.id.txt_order_status);
			txtView.setText(strTxt);


			// The checks trim and ignore case, so " cancel " and "COMPLETED" both match; any other
			// status counts as active.
			boolean isOrderCanceled = "Canceled".equalsIgnoreCase(strTxt.trim()) || "Cancel".equalsIgnoreCase(strTxt.trim());
			boolean isOrderCompleted = "Complete".equalsIgnoreCase(strTxt.trim()) || "Completed".equalsIgnoreCase(strTxt.trim());


			if (isOrderCanceled)
				txtView.setBackgroundColor(CANCELED_COLOR);
			else
				txtView.setBackgroundColor(STATUS_TXT_COLOR);


			// Only the passenger at index 0 is shown.
			strTxt = order.getPassengerName(0);
			if (strTxt != null && !"".equals(strTxt.trim())) {
				txtView = (TextView) v.findViewById(R.id.txt_customer_name);
				txtView.setText(strTxt.trim());
			} else {
				((TextView) v.findViewById(R.id.txt_customer_name)).setText("");
			}


			// don't show rate for schools
			if (!AppManager.isSchoolSpecial()) {
				strTxt = order.getRate();
				if (strTxt != null && !"".equals(strTxt.trim())) {
					// A missing dollar sign is added, so "12.50" becomes "$12.50" and "$12.50" is
					// left as is.
					if (!strTxt.startsWith("$"))
						strTxt = "$" + strTxt;

					txtView = (TextView) v.findViewById(R.id.txt_rate);
					txtView.setText(strTxt.trim());
					txtView.setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.txt_rate).setVisibility(View.GONE);
				}
			}


			strTxt = order.getPickupTime();
			if (strTxt != null && !"".equals(strTxt.trim())) {
				// Only the first five characters are kept, so "08:30:00" becomes "08:30"; shorter
				// values are shown whole.
				if (strTxt.length() > 5)
					strTxt = strTxt.substring(0, 5);
				txtView = (TextView) v.findViewById(R.id.txt_pickup_time);
				txtView.setText(strTxt.trim());
			} else {
				((TextView) v.findViewById(R.id.txt_pickup_time)).setText("");
			}

			strTxt = order.getPickupDate();
			if (strTxt != null && !"".equals(strTxt.trim())) {
				txtView = (TextView) v.findViewById(R.id.txt_pickup_date);
				txtView.setText(strTxt.trim());
			} else {
				((TextView) v.findViewById(R.id.txt_pickup_date)).setText("");
			}

			// The white branch resets rows that were red for an earlier canceled order.
			View layout = v.findViewById(R.id.layout_school_order_details);
			if (isOrderCanceled)
				layout.setBackgroundColor(CANCELED_COLOR);
			else
				layout.setBackgroundColor(NORMAL_COLOR);

			strTxt = order.getLegsSummary();
			if (strTxt != null && !"".equals(strTxt.trim())) {
				txtView = (TextView) v.findViewById(R.id.txt_legs_summary);
				// The summary is parsed as HTML, so markup in it is rendered rather than shown as
				// text.
				txtView.setText(Html.fromHtml(strTxt));
				txtView.setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.txt_legs_summary).setVisibility(View.GONE);
			}


			LinearLayout buttonsLayout = (LinearLayout) v.findViewById(R.id.layout_buttons);
			if (isOrderCanceled || isOrderCompleted) {
				buttonsLayout.setVisibility(View.GONE);
			} else {
				if (buttonsLayout != null) {
					buttonsLayout.setVisibility(View.VISIBLE);

					setupActionButtons(buttonsLayout, order, position);
				}
			}
		}

		return v;
	}

	/**
	 * Hides every action button, then shows only those that match the order's status; a null order
	 * or blank status leaves them all hidden and logs a warning.
	 */
	private void setupActionButtons(LinearLayout buttonsLayout, final SchoolOrderBean order, final int index) {
		if (order != null) {
			// The recycled row may still show buttons for an earlier status, so they are hidden
			// before any are shown again.
			hideActionButtons(buttonsLayout);
			String status = order.getStatus();
			if (status != null && !"".equals(status.trim())) {
				if ("No Load".equalsIgnoreCase(status.trim())) {
					Button btn = (Button) buttonsLayout.findViewById(R.id.btnAction1);
					btn.setVisibility(View.VISIBLE);
					btn.setText(R.string.btnMarkLoaded);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The dialog needs the current activity from UIManager; when there is
							// none, the tap only logs a warning.
							if (UIManager.getInstance() != null
									&& UIManager.getInstance().getActivity() != null) {
								AlertDialog dlg = new AlertDialog.Builder(UIManager.getInstance().getActivity())
										.setTitle(R.string.confirm_dlg_title)
										.setMessage("Are you sure you want to mark this order as Loaded?")
										.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												// Like Accept, Mark Loaded targets leg 0 for both
												// the leg id and the map address.
												SchoolOrderUtils.updateOrderStatus(order.getSfdcOrderNumber(), "Loaded", order.getSfdcLegId(0), null, true);
												UIManager.getInstance().showMapScreen(order.getAddress(0, true));
											}
											
										})
										.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												/* User clicked Cancel */
											}
											
										})
										.create();
								dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
								dlg.show();
							} else {
								Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
							}
						}
					});
				} else {
					Button btn = (Button) buttonsLayout.findViewById(R.id.btnAction1);
					btn.setVisibility(View.VISIBLE);
					btn.setText(R.string.btnAccept);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								// Accept needs no confirmation and updates the status right away,
								// for leg index 0.
								SchoolOrderUtils.updateOrderStatus(order, "Accepted", 0);
						}
					});

					// Some layouts have btnActionLeft; without it, btnAction2 is used and
					// separator1 is shown next to it. hideActionButtons uses the same lookup to
					// undo this.
					btn = (Button) buttonsLayout.findViewById(R.id.btnActionLeft);
					if (btn == null) {
						btn = (Button) buttonsLayout.findViewById(R.id.btnAction2);
						
						View separator = buttonsLayout.findViewById(R.id.separator1);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);	
					}

					btn.setVisibility(View.VISIBLE);
					btn.setText(R.string.btnPutOut);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (UIManager.getInstance() != null
									&& UIManager.getInstance().getActivity() != null) {
								AlertDialog dlg = new AlertDialog.Builder(UIManager.getInstance().getActivity())
										.setTitle(R.string.confirm_dlg_title)
										.setMessage("Are you sure you want to put out your assigned School ride?")
										.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												// Put Out sends the order number to be redispatched
												// and, unlike Mark Loaded, opens no map screen.
												SchoolOrderUtils.redispatchSchoolAssignedRide(order.getSfdcOrderNumber());
											}
											
										})
										.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												/* User clicked Cancel */
											}
											
										})
										.create();
								dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
								dlg.show();
							} else {
								Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
							}
						}
					});
				}
			} else {
				Log.w(TAG, "failed to setup action buttons since order status is not available");
			}
		} else {
			Log.w(TAG, "failed to setup action buttons since order is null");
		}
	}

	/**
	 * Every lookup is null-checked, so layouts without some of these views still work. The
	 * separator is hidden only when the btnAction2 variant is in use.
	 */
	private void hideActionButtons(LinearLayout buttonsLayout) {
		View btn = buttonsLayout.findViewById(R.id.btnAction1);
		if (btn != null)
			btn.setVisibility(View.GONE);
		btn = buttonsLayout.findViewById(R.id.btnActionLeft);
		if (btn == null) {
			btn = buttonsLayout.findViewById(R.id.btnAction2);
			View separator = buttonsLayout.findViewById(R.id.separator1);
			if (separator != null)
				separator.setVisibility(View.GONE);
		}
		if (btn != null)
			btn.setVisibility(View.GONE);
	}
}
