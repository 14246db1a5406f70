/*
 * Options screen for a loaded trip. Each button does one of three things: it sends a fixed code
 * through MsgManager, asks AppManager or SchoolOrderUtils to fetch or show a list, or asks
 * UIManager to open another screen or dialog. onCreateView wires the buttons and registers this
 * fragment with UIManager, and onClick routes each tap by view id.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.SchoolOrderUtils;

/**
 * The Class OrderOptionsFragment controls the UI which is shown to the driver when pressed the Options icon while trip is in loaded state
 */
public class OrderOptionsFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_options_fragment, container, false);
		Button btn = (Button) view.findViewById(R.id.btn_status);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_assigned_ride);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_req_phone);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_payment_list);
		// The payment list button is optional in the layout; the other buttons are looked up
		// without null checks and must exist.
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		// The school messages button appears only when isAmericanTaxiOrBlue() returns true. The
		// two school order buttons also require the cab data to mark a school cab. Otherwise these
		// buttons keep their layout visibility and get no listener.
		if (AppManager.isAmericanTaxiOrBlue()) {
			btn = (Button) view.findViewById(R.id.btn_school_messages);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			if (AppManager.getCabData().isSchoolCab()) {
				btn = (Button) view.findViewById(R.id.btn_school_orders_list);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
				btn = (Button) view.findViewById(R.id.btn_current_school_order);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			}
		}
		btn = (Button) view.findViewById(R.id.btn_double_orders);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_messages);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_main_messages);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_payment);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btn_order_history);
		btn.setOnClickListener(this);
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.btn_map:
				// hide the options fragment and call the map screen
				getActivity().onBackPressed();
				UIManager.getInstance(getActivity()).showMapScreen(null);
				break;

			// The status, assigned-ride and phone-request buttons send their fixed code through
			// MsgManager and change nothing on this screen.
			case R.id.btn_status:
				MsgManager.sendMessage("#", false);
				break;

			case R.id.btn_assigned_ride:
				MsgManager.sendMessage("5102", false);
				break;

			case R.id.btn_payment_list:
				AppManager.retrieveCreditCardPaymentList();
				break;

			case R.id.btn_payment:
				UIManager.getInstance(getActivity()).showFareEntryScreen();
				break;

			case R.id.btn_req_phone:
				MsgManager.sendMessage("5122", false);
				break;

			case R.id.btn_school_messages:
				UIManager.getInstance(getActivity()).showSchoolMessagesDialog(true, null);
				break;

			case R.id.btn_school_orders_list:
				SchoolOrderUtils.showOrdersList();
				break;

			case R.id.btn_current_school_order:
				SchoolOrderUtils.showCurrentWorkingOrder();
				break;

			// Asks AppManager for the double-orders list with false; the loaded-trip screen calls
			// findDoubleOrders for the same button id instead.
			case R.id.btn_double_orders:
				AppManager.retrieveDoubleOrdersList(false);
				break;

			case R.id.btn_messages:
				UIManager.getInstance(getActivity()).showMessagesScreen();
				break;

			case R.id.btn_main_messages:{
				// The queue messages and order history screens open only when AppManager reports a
				// count above zero. With a count of zero the button plays the shake animation
				// instead, so the tap still gives visible feedback; the button is found through
				// the activity rather than through the view argument.
				if (AppManager.getQueueMsgCount() > 0) {
					UIManager.getInstance(getActivity()).showQueueMessagesScreen();
				} else {
					// nothing to show, so shake the button
					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					getActivity().findViewById(R.id.btn_main_messages).startAnimation(shake);
				}
				break;
			}

			case R.id.btn_order_history:{
				if (AppManager.getOrdersMsgCount() > 0) {
					UIManager.getInstance(getActivity()).showOrderHistoryScreen();
				} else {
					// nothing to show, so shake the button
					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					getActivity().findViewById(R.id.btn_order_history).startAnimation(shake);
				}
				break;
			}
				
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	@Override
	public boolean isBackAllowed() {
		// Returns true, unlike the loaded-trip screen, so back is allowed from the options screen.
		return true;
	}

}
