/*
 * Shows the school orders handed in through setOrders as one card per order, each with its
 * confirmation number, pickup and dropoff counts, rate and one row per leg. onCreateView inflates
 * the layout and registers the fragment with UIManager as the current one. onResume then rebuilds
 * the cards through showOrders, so setOrders must be called before resume, or showOrders called
 * again afterwards. Once cards are shown, a background thread plays a sound and, for more than one
 * order, speaks the order count.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.StatusData;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.databeans.SchoolOrderBeanList;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.SchoolOrderUtils;

public class SchoolCurrentOrderFragment extends Fragment implements BaseFragment {
	private View view;
	/**
	 * Set by setOrders and read only by showOrders, so a new list appears only on the next
	 * showOrders call.
	 */
	private SchoolOrderBeanList orders;
	
	public void setOrders(SchoolOrderBeanList orders) {
		this.orders = orders;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.school_order_current, container, false);
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showOrders();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean isBackAllowed() {
		return true;
	}
	
	public void showOrders() {
		if (view == null) {
			Log.w("SchCurrOrder", "failed to show current school orders since view is null");
			return;
		}
		final ViewGroup vOrders = (ViewGroup)view.findViewById(R.id.layout_current_school_order_details);
		if (vOrders == null) {
			return;
		}
		// Cleared before the order check so a null or empty list leaves the container blank rather
		// than keeping cards from an earlier call.
		vOrders.removeAllViews();
		if (orders == null || orders.size() <= 0) {
			Log.w("SchCurrOrder", "failed to show current school orders since no orders are available to show");
			return;
		}
		StatusData statusData = AppManager.getStatusData();
		// ZOUT is sent only when status data exists and both checks are false; a null status skips
		// it.
		if (statusData != null && !statusData.isCabTenSix() && !statusData.cabHasOrder()) {
			MsgManager.sendMessage("ZOUT", true);
		}
		TextView txt = (TextView)view.findViewById(R.id.txt_order_count);
		final int totalOrders = orders.size();
		if (txt != null) {
			txt.setText("Total Orders: " + totalOrders);
		}
		Button btn = (Button)view.findViewById(R.id.btn_school_orders_list);
		if (btn != null) {
			btn.setOnClickListener(v -> {
				// open orders list
				SchoolOrderUtils.showOrdersList();
			});
		}
		View orderView = null;
		// Cards are numbered from 1, so with 3 orders the second card reads "2 of 3".
		for (int o = 0; o < totalOrders; o++) {
			orderView = getOrderDetailView(orders.getOrder(o), (o + 1), totalOrders);
			vOrders.addView(orderView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (totalOrders > 0) {
			// Runs off the UI thread because it sleeps 1.5 seconds after starting the audio; the
			// spoken count sits in finally, so it still runs if playAudio throws.
			new Thread(new Runnable() {
				public void run() {
					try {
						AppManager.playAudio(R.raw.schoolorder);
						try {
							// wait 1.5sec for audio to finish
							Thread.sleep(1500);
						} catch (Exception ex) { }
					} catch (Exception e) {
						// announcement below still runs
					} finally {
						// A single order gets only the sound; with 3 orders the phrase is "You
						// have 3 school orders in progress!".
						if (totalOrders > 1) {
							AppManager.speakAsync("You have " + totalOrders + " school orders in progress!");
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Inflates one card for an order; idx is 1-based and totalOrders is the list size, both used
	 * only in the header text.
	 */
	private View getOrderDetailView(SchoolOrderBean order, int idx, int totalOrders) {
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.school_order_current_details, null);
		TextView txt = (TextView)view.findViewById(R.id.txt_order_number);
		String confNumber = order.getConfNumber();
		// A null, empty or whitespace-only confirmation number shows "N/A" instead.
		if (confNumber == null || "".equals(confNumber.trim())) {
			txt.setText(idx + " of " + totalOrders + " - Order #: N/A");
		} else {
			txt.setText(idx + " of " + totalOrders + " - Order #: " + order.getConfNumber());
		}
		int numPickups = order.getOrderPickupLegsSize();
		int numDropoffs = order.getOrderDropoffLegsSize();
		// The legs line is left untouched when both counts are zero; 2 pickups and 1 dropoff give
		// "2 Pickups / 1 Dropoff", while 0 pickups and 3 dropoffs give "3 Dropoffs" with no
		// separator.
		if (numPickups > 0 || numDropoffs > 0) {
			txt = (TextView)view.findViewById(R.id.txt_num_legs);
			StringBuilder sbLegs = new StringBuilder();
			if (numPickups == 1) {
				sbLegs.append("1 Pickup");
			} else if (numPickups > 0) {
				sbLegs.append(numPickups);
				sbLegs.append(" Pickups");
			}
			if (numPickups > 0 && numDropoffs > 0) {
				sbLegs.append(" / ");
			}
			if (numDropoffs == 1) {
				sbLegs.append("1 Dropoff");
			} else if (numDropoffs > 0) {
				sbLegs.append(numDropoffs);
				sbLegs.append(" Dropoffs");
			}
			txt.setText(sbLegs.toString());
			txt.setVisibility(View.VISIBLE);
		}
		txt = (TextView)view.findViewById(R.id.txt_rate);
		// The rate is hidden when isSchoolSpecial is true; otherwise it is trimmed and prefixed,
		// so " 25.00" becomes "$25.00" while "$25" stays as is.
		if (AppManager.isSchoolSpecial()) {
			txt.setVisibility(View.GONE);
		} else {
			String rate = order.getRate();
			if (AppUtils.isNotEmptyAndNull(rate)) {
				rate = rate.trim();
				if (!rate.startsWith("$")) {
					rate = "$" + rate;
				}
				txt.setText(rate);
				txt.setVisibility(View.VISIBLE);
			} else {
				txt.setVisibility(View.GONE);
			}
		}
		ViewGroup vOrderLegs = (ViewGroup)view.findViewById(
			R.id.layout_current_school_order_legs);
		final int legs = order.getOrderLegsSize();
		View legView = null;
		// Adds one row per leg from getOrderLegsSize, each built by SchoolOrderUtils from the leg
		// index and the order.
		for (int i = 0; i < legs; i++) {
			legView = SchoolOrderUtils.getOrderLegView(getActivity(), i, order);
			vOrderLegs.addView(legView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view;
	}
	
}
