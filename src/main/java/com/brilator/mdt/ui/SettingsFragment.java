/*
 * Builds the settings screen, with buttons that depend on the mode. School-special mode hides
 * payment and broadcast history and wires only driver messages and MDT download. Normal mode wires
 * payment, plus dues and tickets buttons for particular fleets, and, for test cabs only, a set of
 * diagnostic buttons and a message text field. Every click goes through one onClick that
 * dispatches on view id to UIManager, AppManager, MainActivity or the Bluetooth sign service; a
 * long click on the top-light button disconnects that service. checkUpdates and startApplication
 * look for a MainActivity first through getActivity and then through UIManager, and shake their
 * button when none is found or the call fails.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.TopLightUtils;
import com.brilator.toplight.bt.le.BluetoothSignService;

public class SettingsFragment extends Fragment implements BaseFragment, View.OnClickListener,
	View.OnLongClickListener {
	
	private static final String TAG = "SettingsFrag";

	/**
	 * Message input, assigned only in setupView, so it stays null in school-special mode;
	 * sendToBackseat and sendToTopLight check for that before reading it.
	 */
	private EditText txt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View view = inflater.inflate(R.layout.settings_fragment, container, false);
		
		// The mode is chosen once, when the view is created; a change only shows after the view is
		// recreated.
		if(AppManager.isSchoolSpecial()) {
			setupViewSchoolSpecial(view);
		}
		else {
			setupView(view);
		}
		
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
		if(view != null) {
			int id = view.getId();
			
			if(id == R.id.btn_payment) {
				// Both payment screens need the application initialized; otherwise an error
				// message is shown instead.
				if(AppManager.isInitialized()) {
					UIManager.getInstance(getActivity()).showFareEntryScreen();
				}
				else {
					AppManager.showErrorMessage(getString(
						R.string.err_application_not_initialized));
				}
			}
			else if(id == R.id.btn_dues_payment) {
				if(AppManager.isInitialized()) {
					AppManager.showDuesPaymentScreen();
				}
				else {
					AppManager.showErrorMessage(getString(
							R.string.err_application_not_initialized));
				}
			}
			else if(id == R.id.btn_driver_messages) {
				UIManager.getInstance(getActivity()).showMessagesScreen(true);
			}
			else if(id == R.id.btn_download_mdt) {
				Activity activity = getActivity();
				
				// Only a MainActivity can download and install; any other case logs a warning and
				// shakes the button.
				if(activity instanceof MainActivity) {
					((MainActivity)activity).downloadAndInstall();
				}
				else {
					Log.w(TAG, "cannot download MDT since "
						+ "MainActivity is not available");
					
					// Animate the button
					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					activity.findViewById(R.id.btn_download_mdt).startAnimation(
						shake);
				}
			}
			else if(id == R.id.btn_broadcast_history) {
				UIManager.getInstance(getActivity()).showBroadcastMsgScreen();
			}
			else if(id == R.id.btn_start_app) {
				startApplication();
			}
			else if(id == R.id.btn_check_updates) {
				checkUpdates();
			}
			else if(id == R.id.btn_send_to_backseat) {
				sendToBackseat();
			}
			else if(id == R.id.btn_send_to_top_light) {
				
				// A tap starts a Bluetooth LE scan, while a long press on the same button
				// disconnects (see onLongClick).
				BluetoothSignService.instance(UIManager.getInstance().
						getActivity()).scanLeDevice();
			}
			else if(id == R.id.btn_show_tickets_screen) {
				UIManager.getInstance().showDriverTicketsScreen();
			}
			else if(id == R.id.btn_crash_application) {
				// Throws an unchecked exception straight out of the click handler; the button is
				// made visible only for test cabs.
				throw new RuntimeException("Test runtime exception");
			}
		}
	}
	
	private void setupView(View layout) {
		
		txt = (EditText)layout.findViewById(R.id.txt_msg);
				
		Button btn = (Button)layout.findViewById(R.id.btn_payment);
		btn.setOnClickListener(this);
		
		// The dues and tickets buttons get a listener and are shown only when these fleet checks
		// pass; otherwise they keep their visibility from the layout.
		if(AppManager.isAmericanTaxiOrBlue()) {
			
			if(AppManager.isNorthCab()) {
				
				btn = (Button)layout.findViewById(R.id.btn_dues_payment);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
			}
			
			if(AppManager.isSouthCab()) {
				// Only for South Cab
				btn = (Button)layout.findViewById(R.id.btn_show_tickets_screen);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			}
		}
			
		btn = (Button)layout.findViewById(R.id.btn_driver_messages);
		btn.setOnClickListener(this);
		
		// These two buttons are looked up with a null check, so a layout without them still works.
		btn = (Button)layout.findViewById(R.id.btn_download_mdt);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (Button)layout.findViewById(R.id.btn_broadcast_history);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		
		// Show the below buttons for test cabs only
		if(AppManager.getCabData() != null &&
				AppManager.getCabData().isTestCab()) {
			
			btn = (Button)layout.findViewById(R.id.btn_crash_application);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			btn = (Button)layout.findViewById(R.id.btn_start_app);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			btn = (Button)layout.findViewById(R.id.btn_check_updates);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			btn = (Button)layout.findViewById(R.id.btn_send_to_backseat);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			btn = (Button)layout.findViewById(R.id.btn_send_to_top_light);
			btn.setOnClickListener(this);
			// The long-click listener is registered on this button only, which is why onLongClick
			// checks just this id.
			btn.setOnLongClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			// The text field is shown together with the send button, since sendToBackseat reads
			// its text.
			txt.setVisibility(View.VISIBLE);
		}
	}
	
	private void setupViewSchoolSpecial(View layout) {
		
		Button btn = (Button)layout.findViewById(R.id.btn_payment);
		
		if(btn != null) {
			btn.setVisibility(View.GONE);
		}
		
		btn = (Button)layout.findViewById(R.id.btn_broadcast_history);
		if(btn != null) {
			btn.setVisibility(View.GONE);
		}
		
		btn = (Button)layout.findViewById(R.id.btn_driver_messages);
		// In this mode only driver messages and MDT download get listeners, so taps on the other
		// buttons do nothing.
		btn.setOnClickListener(this);
		
		btn = (Button)layout.findViewById(R.id.btn_download_mdt);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
	}
	
	private void checkUpdates() {
		try {
			// The cast throws ClassCastException when the activity is another type; the catch
			// below logs it and shakes the button.
			MainActivity activity = (MainActivity)getActivity();
			
			// Falls back to the activity UIManager holds, used only when it is a MainActivity.
			if(activity == null && UIManager.getInstance(getActivity()).getActivity()
					instanceof MainActivity) {
				
				activity = (MainActivity)UIManager.getInstance(getActivity()).getActivity();
			}
			
			if(activity != null) {
				activity.verifyAppVersion();
			}
			else {
				// Animate the button
				Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				getActivity().findViewById(R.id.btn_check_updates).startAnimation(
					shake);
			}
		} catch(Exception e) {
			Log.w(TAG, "error while trying to check for application updates", e);
			
			try {
				// Animate the button
				Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				getActivity().findViewById(R.id.btn_check_updates).startAnimation(
					shake);
			}
			catch(Exception ex) {
				Log.w(TAG, "error while animating the 'Check Updates' button", ex);
			}
		}
	}
	
	private void startApplication() {
		
		try {
			
			MainActivity activity = (MainActivity)getActivity();
			
			if(activity == null && UIManager.getInstance(getActivity()).getActivity()
					instanceof MainActivity) {
				
				activity = (MainActivity)UIManager.getInstance(getActivity()).getActivity();
			}
			
			if(activity != null) {
				// The message service is started before the startup screen is shown.
				activity.startMessageService();
				UIManager.getInstance(activity).showStartupScreen();
			}
			else {
				// Animate the button
				Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				getActivity().findViewById(R.id.btn_start_app).startAnimation(shake);
			}
			
		}
		catch(Exception e) {
			Log.w(TAG, "error while trying to start the application", e);
			
			try {
				// Animate the button
				Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				getActivity().findViewById(R.id.btn_start_app).startAnimation(shake);
			}
			catch(Exception ex) {
				Log.w(TAG, "error while animating the 'Start Application' button", ex);
			}
		}
	}
	
	public void sendToBackseat() {
		
		if(txt != null) {
			String msg = txt.getText().toString();
			
			// Blank or whitespace-only text is not sent; otherwise the text is sent as typed,
			// without trimming.
			if(!"".equals(msg.trim())) {
				MsgManager.sendToBackSeat(msg);
			}
		}
	}

	public void sendToTopLight() {
		
		if(txt != null) {
			String msg = txt.getText().toString();
			
			if(!"".equals(msg.trim())) {
				// Uses the same blank check as sendToBackseat, and passes the untrimmed text to
				// TopLightUtils with both flags set to true.
				TopLightUtils.displayMessage(msg, true, true);
			}
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		
		if(view.getId() == R.id.btn_send_to_top_light) {
			BluetoothSignService.instance(UIManager.getInstance().
					getActivity()).disconnect();
		}
		
		// Returning true consumes the long press, so onClick does not also fire for it.
		return true;
	}

	@Override
	public boolean isBackAllowed() {
		
		return true;
	}
}
