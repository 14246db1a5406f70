package com.brilator.mdt.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.mdt.util.ToastUtils;

public class OptionsFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener {

	/**
	 * One animation object is shared by every instance of this fragment. It fades the alpha from 1
	 * down to 0.25, so the button dims but never disappears.
	 */
	private static Animation blinkAnimation = new AlphaAnimation(1, 0.25f);
	private Button assignedRideButton;

	static {
		// Each fade takes 750 ms and REVERSE plays it back up again. One full dim-and-restore
		// blink is therefore about 1.5 s, and it repeats until clearAnimation is called.
		blinkAnimation.setDuration(750);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.options_fragment, viewGroup, false);
		// check if we are using "School Special" hardware
		if (AppManager.isSchoolSpecial()) {
			setupSchoolSpecialView(layout);
		} else {
			setupView(layout);
		}
		// store reference to this fragment in the ui manager
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppManager.hasOrderAssigned();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null view, or an id not listed here, is ignored.
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.cab_exit) {
			UIManager.getInstance(getActivity()).showExitConfirmDialog();
		} else if (viewId == R.id.btn_map) {
			// Back is pressed first to leave this options screen, and only then is the map shown.
			getActivity().onBackPressed();
			UIManager.getInstance(getActivity()).showMapScreen(null);
		} else if (viewId == R.id.btn_payment) {
			UIManager.getInstance(getActivity()).showFareEntryScreen();
		} else if (viewId == R.id.btn_payment_list) {
			AppManager.retrieveCreditCardPaymentList();
		} else if (viewId == R.id.btn_transactions_report) {
			UIManager.getInstance().showCabTransReportWebPageScreen();
		} else if (viewId == R.id.btn_dues_payment) {
			AppManager.showDuesPaymentScreen();
		} else if (viewId == R.id.btn_personal) {
			MsgManager.sendMessage("31", false);
		} else if (viewId == R.id.btn_double_orders) {
			AppManager.retrieveDoubleOrdersList(false);
		} else if (viewId == R.id.btn_zone_lookup) {
			zoneLookup();
		} else if (viewId == R.id.btn_messages) {
			UIManager.getInstance(getActivity()).showMessagesScreen();
		} else if (viewId == R.id.btn_school_messages) {
			UIManager.getInstance(getActivity()).showSchoolMessagesDialog();
		} else if (viewId == R.id.btn_assigned_ride) {
			AppManager.showAssingedOrdersList();
		} else if (viewId == R.id.btn_post) {
			UIManager.getInstance(getActivity()).showInputDialog("Post Request", "Post", "2", "Post Request Sent");
		} else if (viewId == R.id.btn_airport_open) {
			MsgManager.sendMessage("ARPTSTATUS", false);
		} else if (viewId == R.id.btn_ord_open) {
			MsgManager.sendMessage("5901", false);
		} else if (viewId == R.id.btn_ord_head) {
			MsgManager.sendMessage("5888", false);
		} else if (viewId == R.id.btn_mdw_open) {
			MsgManager.sendMessage("5902", false);
		} else if (viewId == R.id.btn_mdw_head) {
			MsgManager.sendMessage("5889", false);
		} else if (viewId == R.id.btn_post_status) {
			MsgManager.sendMessage("5711", false);
		} else if (viewId == R.id.btn_motion_options) {
			UIManager.getInstance(getActivity()).showMovementScreen();
		} else if (viewId == R.id.btn_self_assign_program) {
			UIManager.getInstance(getActivity()).showSelfAssignScreen();
		} else if (viewId == R.id.btn_school_orders_list
				|| viewId == R.id.btn_school_orders_list_school_special) {
			SchoolOrderUtils.showTodayOrdersList();
		} else if (viewId == R.id.btn_past_school_orders_list) {
			SchoolOrderUtils.showPastOrdersList();
		} else if (viewId == R.id.btn_any_return) {
			UIManager.getInstance().showAnyReturnOptionDialog();
		} else if (viewId == R.id.btn_drivers_website) {
			UIManager.getInstance().showDriverWebsiteScreen();
		} else if (viewId == R.id.btn_driver_docs) {
			UIManager.getInstance().showDriverDocsScreen();
		} else if (viewId == R.id.btn_driver_tickets) {
			UIManager.getInstance().showDriverTicketsScreen();
		}
	}

	/**
	 * Several lookups below are not null-checked: cab_exit, btn_messages, btn_school_messages,
	 * btn_drivers_website, btn_past_school_orders_list and btn_motion_options. The layout must
	 * contain these, or this throws a NullPointerException. Every other button is hidden or shown
	 * explicitly so the school hardware sees a reduced menu.
	 */
	private void setupSchoolSpecialView(View layout) {
		// hide the options menu
		View layoutOptionsColumn1 = layout.findViewById(R.id.layout_options_column_1);
		if (layoutOptionsColumn1 != null) {
			layoutOptionsColumn1.setVisibility(View.GONE);
		}
		// setTextSize(float) takes scaled pixels (sp), so this 20 follows the user's font scale
		// setting.
		float textSize = 20f;
		// setup exit button
		Button btn = (Button) layout.findViewById(R.id.cab_exit);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		// setup messages button
		btn = (Button) layout.findViewById(R.id.btn_messages);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		// setup school messages button
		btn = (Button) layout.findViewById(R.id.btn_school_messages);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		btn.setVisibility(View.VISIBLE);
		//setup driver's website button
		btn = (Button) layout.findViewById(R.id.btn_drivers_website);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		btn.setVisibility(View.VISIBLE);
		// setup past school orders button
		btn = (Button) layout.findViewById(R.id.btn_past_school_orders_list);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		btn.setVisibility(View.VISIBLE);
		// setup motion options button
		btn = (Button) layout.findViewById(R.id.btn_motion_options);
		btn.setOnClickListener(this);
		btn.setTextSize(textSize);
		// setup map button
		btn = (Button) layout.findViewById(R.id.btn_map);
		if (btn != null) {
			btn.setOnClickListener(this);
			btn.setTextSize(textSize);
		}
		// show airport options buttons
		View layoutAirportOptions = layout.findViewById(R.id.airport_options);
		if (layoutAirportOptions != null) {
			layoutAirportOptions.setVisibility(View.VISIBLE);
		}
		// setup and show today's school orders button
		btn = (Button) layout.findViewById(R.id.btn_school_orders_list_school_special);
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setTextSize(textSize);
			btn.setOnClickListener(this);
		}
		// hide the option's layout default "today's school orders button"
		btn = (Button) layout.findViewById(R.id.btn_school_orders_list);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide the payment button
		btn = (Button) layout.findViewById(R.id.btn_payment);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide the payment list button
		btn = (Button) layout.findViewById(R.id.btn_payment_list);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide the transactions report button
		btn = (Button) layout.findViewById(R.id.btn_transactions_report);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide dues payment button
		btn = (Button) layout.findViewById(R.id.btn_dues_payment);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide double orders button
		btn = (Button) layout.findViewById(R.id.btn_double_orders);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		// hide zone lookup button
		btn = (Button) layout.findViewById(R.id.btn_zone_lookup);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide post request button
		btn = (Button) layout.findViewById(R.id.btn_post);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide personal textbox button
		btn = (Button) layout.findViewById(R.id.btn_personal);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide assigned ride options button
		btn = (Button) layout.findViewById(R.id.btn_assigned_ride);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide airport open queue button
		btn = (Button) layout.findViewById(R.id.btn_airport_open);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide daily orders open queue button
		btn = (Button) layout.findViewById(R.id.btn_ord_open);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide req week orders open queue button
		btn = (Button) layout.findViewById(R.id.btn_mdw_open);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide any return queue button
		btn = (Button) layout.findViewById(R.id.btn_any_return);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide driver docs queue button
		btn = (Button) layout.findViewById(R.id.btn_driver_docs);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//show driver tickets button
		btn = (Button) layout.findViewById(R.id.btn_driver_tickets);
		if (btn != null) {
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		}
		//hide headwater daily orders queue button
		btn = (Button) layout.findViewById(R.id.btn_ord_head);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide headwater req week orders queue button
		btn = (Button) layout.findViewById(R.id.btn_mdw_head);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide self assign button
		btn = (Button) layout.findViewById(R.id.btn_self_assign_program);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		//hide post status button
		btn = (Button) layout.findViewById(R.id.btn_post_status);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Buttons whose visibility is not set here keep whatever the layout declares. Examples are
	 * btn_dues_payment when the condition is false, and the headwater buttons. Lookups without a
	 * null check require the id to exist in options_fragment.
	 */
	private void setupView(View layout) {
		// setup the exit button
		Button btn = (Button) layout.findViewById(R.id.cab_exit);
		btn.setOnClickListener(this);
		// setup the map button
		btn = (Button) layout.findViewById(R.id.btn_map);
		btn.setOnClickListener(this);
		// setup payment button
		btn = (Button) layout.findViewById(R.id.btn_payment);
		btn.setOnClickListener(this);
		// setup payment list button
		btn = (Button) layout.findViewById(R.id.btn_payment_list);
		if (btn != null) {
			if (AppManager.isSouthCab()) {
				btn.setOnClickListener(this);
			} else {
				btn.setVisibility(View.GONE);
			}
		}
		// setup transactions report button
		btn = (Button) layout.findViewById(R.id.btn_transactions_report);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		// setup dues payment button, only for A.T. and Blue Cab North
		btn = (Button) layout.findViewById(R.id.btn_dues_payment);
		// Both conditions must hold. For any other fleet, the button keeps its layout visibility
		// and gets no listener.
		if (AppManager.isAmericanTaxiOrBlue() && AppManager.isNorthCab()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
		// setup double orders button
		btn = (Button) layout.findViewById(R.id.btn_double_orders);
		btn.setOnClickListener(this);
		// setup zone lookup button
		btn = (Button) layout.findViewById(R.id.btn_zone_lookup);
		btn.setOnClickListener(this);
		// setup post request button
		btn = (Button) layout.findViewById(R.id.btn_post);
		btn.setOnClickListener(this);
		// setup personal text box button
		btn = (Button) layout.findViewById(R.id.btn_personal);
		btn.setOnClickListener(this);

		// setup the messages button
		btn = (Button) layout.findViewById(R.id.btn_messages);
		btn.setOnClickListener(this);

		// setup the assigned ride options button
		btn = (Button) layout.findViewById(R.id.btn_assigned_ride);
		btn.setOnClickListener(this);
		// Kept so startStopAssignedRideButtonAnimation can blink it later.
		assignedRideButton = btn;
		if (AppManager.isSouthCab()) {
			btn.setText(getString(R.string.btnAssignedRideSouth));
		}
		// show airport options buttons
		if (AppManager.isAmericanTaxiOrBlue()) {
			View layoutAirportOptions = layout.findViewById(R.id.airport_options);
			if (layoutAirportOptions != null) {
				layoutAirportOptions.setVisibility(View.VISIBLE);
			}
			// setup airport open queue button for SOUTH
			if (AppManager.isSouthCab()) {
				btn = (Button) layout.findViewById(R.id.btn_airport_open);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				}
			} else {
				// setup daily orders open queue button for NORTH
				btn = (Button) layout.findViewById(R.id.btn_ord_open);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				}
				// setup req week orders open queue button for NORTH
				btn = (Button) layout.findViewById(R.id.btn_mdw_open);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				}
				//setup any return button for NORTH
				btn = (Button) layout.findViewById(R.id.btn_any_return);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				}
				//setup driver docs button for NORTH
				btn = (Button) layout.findViewById(R.id.btn_driver_docs);
				if (btn != null) {
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				}
			}
			//setup driver tickets button for SOUTH and NORTH
			btn = (Button) layout.findViewById(R.id.btn_driver_tickets);
			if (btn != null) {
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			}
			// setup daily orders open queue button headwater
			btn = (Button) layout.findViewById(R.id.btn_ord_head);
			// The headwater buttons only get listeners here. Whether they show depends on the
			// layout.
			btn.setOnClickListener(this);
			//setup req week orders open queue button headwater
			btn = (Button) layout.findViewById(R.id.btn_mdw_head);
			btn.setOnClickListener(this);
			//setup self assign button
			btn = (Button) layout.findViewById(R.id.btn_self_assign_program);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			// setup school messages button
			btn = (Button) layout.findViewById(R.id.btn_school_messages);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			//setup driver's website button
			btn = (Button) layout.findViewById(R.id.btn_drivers_website);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			// if current cab is for school, show buttons for school related stuff
			if (AppManager.getCabData().isSchoolCab()) {
				// setup today's school orders button
				btn = (Button) layout.findViewById(R.id.btn_school_orders_list);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
				// setup past school orders button
				btn = (Button) layout.findViewById(R.id.btn_past_school_orders_list);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			}
		}
		// setup post status button
		btn = (Button) layout.findViewById(R.id.btn_post_status);
		btn.setOnClickListener(this);
		// setup motion options button
		btn = (Button) layout.findViewById(R.id.btn_motion_options);
		btn.setOnClickListener(this);
	}

	/**
	 * A null or blank current zone keypad counts as unknown. In that case the dialog shows "N/A"
	 * and there is no fallback value.
	 */
	private void zoneLookup() {
		// zone keypad from AppManager
		String tmpKeypad = null;
		if (AppManager.getPosProvider() != null && AppManager.getPosProvider().getPositionData() != null) {
			ZoneDataBean zBean = AppManager.getPosProvider().getPositionData().getZone();
			if (zBean != null && zBean.getZoneKeypad() != null && !"".equals(zBean.getZoneKeypad().trim())) {
				tmpKeypad = zBean.getZoneKeypad().trim();
			}
		}
		// A final copy is needed so the anonymous click listener can capture it.
		final String keypad = tmpKeypad;
		// setup input edit box
		final EditText input = new EditText(getActivity());
		// A phone-class keyboard is requested so the driver gets a digit-oriented keypad. Any text
		// can still be entered.
		input.setRawInputType(InputType.TYPE_CLASS_PHONE);
		// setup and show the alert dialog
		AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.zone_query))
				.setMessage(getString(R.string.current_zone) + ": " + (tmpKeypad != null ? tmpKeypad : "N/A")).setView(input)
				.setPositiveButton(getString(R.string.query), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Blank input falls back to the current zone keypad. Non-blank input is
						// passed on as typed. If both are empty, null reaches
						// sendZoneLookupMessage, which reports that a keypad is required.
						String str = input.getText().toString();
						if ("".equals(str.trim())) {
							str = keypad;
						}
						sendZoneLookupMessage(str);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel current dialog
						dialog.dismiss();
					}
				}).create();
		// setup alert dialog on show listener
		alert.setOnShowListener(new GenericOnShowListener(true, true, false));
		// show the alert
		alert.show();
	}

	/**
	 * Sends a zone query (booking code 'ZQ' followed by zone keypad)
	 * 
	 * @param keypad
	 *            zone keypad
	 */
	private void sendZoneLookupMessage(String keypad) {
		// check if keypad is valid
		if (keypad != null && !"".equals(keypad.trim())) {
			// A keypad counts as valid only when AppUtils resolves it to a non-blank zone name.
			// Otherwise nothing is sent. For keypad "42" the message sent is "ZQ42".
			String zoneName = AppUtils.getZoneName(keypad);
			if (zoneName != null && !"".equals(zoneName.trim())) {
				// send the zone query and show the result
				boolean sent = MsgManager.sendMessage("ZQ" + keypad, false);
				// The toast reports whether MsgManager accepted the message for sending. It does
				// not report the query result.
				if (sent) {
					ToastUtils.show(getActivity(), "Zone Query sent for '" + keypad + "'");
				} else {
					ToastUtils.showError(getActivity(), "Failed to send Zone Query request");
				}
			} else {
				ToastUtils.showError(getActivity(), "Invalid zone keypad: '" + keypad + "'");
			}
		} else {
			ToastUtils.showError(getActivity(), "Zone Query not sent, zone keypad required");
		}
	}

	/**
	 * The old animation is always cleared first, so a repeated start restarts the blink instead of
	 * stacking, and false simply stops it. This does nothing when assignedRideButton is null,
	 * which is always the case after the School Special setup, because only setupView assigns it.
	 */
	public void startStopAssignedRideButtonAnimation(boolean start) {
		if (assignedRideButton != null) {
			try {
				assignedRideButton.clearAnimation();
				if (start) {
					assignedRideButton.startAnimation(blinkAnimation);
				}
			} catch (Exception e) {
				Log.w("OptionsFrag", "error while starting/stopping assigned ride button animation, error message '" + e.getMessage()
						+ "'", e);
			}
		}
	}

	/**
	 * The long press is consumed and does nothing else.
	 */
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * Back navigation is never blocked on this screen.
	 */
	public boolean isBackAllowed() {
		return true;
	}

}
