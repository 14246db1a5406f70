/*
 * Reacts to server-connection broadcasts by recoloring a status view, playing a sound and, on
 * disconnect, offering to open the wifi settings. The state comes from a byte extra matched
 * against the connectivity constants, and values with no branch here are ignored. The settings
 * dialog uses the context given to setContext, not the one passed to onReceive, so it appears only
 * after setContext has been called.
 */
package com.brilator.mdt.net;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.brilator.mdt.R;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AudioUtils;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	public static final String CONNECTION_ACTION = "com.brilator.mdt.net.Connectivity.ACTION.SERVER_CONN";

	public static final String EXTRA_CONN_TO_SERVER = "com.brilator.mdt.net.Connectivity.CONN_TO_SERVER";

	private Context context;

	private boolean showSettingsDialog = true;

	/**
	 * Keeps a second dialog from stacking on one still open; it is set after show and cleared by
	 * either button.
	 */
	private boolean isDisplaying = false;

	private View statusView;

	public ConnectivityBroadcastReceiver(View statusView) {
		this.statusView = statusView;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null) {
			return;
		}

		// A missing extra counts as a disconnect, so an intent without it plays the disconnect
		// sound and turns the view red.
		byte action = intent.getByteExtra(EXTRA_CONN_TO_SERVER,
				ConnectivityConstants.DISCONNECTED);

		if (action == ConnectivityConstants.DISCONNECTED) {
			if (ctx != null) {
				AudioUtils.play(ctx, R.raw.disconnected);
			}

			if (statusView != null) {
				statusView.setBackgroundResource(R.drawable.action_item_bg_red);
				// Enabled only while disconnected; the connected and connecting branches disable
				// it.
				statusView.setEnabled(true);
			}

			checkWifiState();

		} else if (action == ConnectivityConstants.CONNECTED) {
			if (ctx != null) {
				AudioUtils.play(ctx, R.raw.connected);
				
				if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
					// The cast assumes the UI manager's activity is a MainActivity; any other type
					// throws ClassCastException here.
					MainActivity mainActivity = (MainActivity) UIManager.getInstance().getActivity();
					mainActivity.hideConnectivityAlert();
				}
			}

			if (statusView != null) {
				statusView
						.setBackgroundResource(R.drawable.action_item_bg_green);
				statusView.setEnabled(false);
			}

		} else if (action == ConnectivityConstants.CONNECTING) {
			if (statusView != null) {
				statusView.setBackgroundResource(R.drawable.action_item_bg_yellow);
				statusView.setEnabled(false);
			}

		} else if (action == ConnectivityConstants.DISCONNECTED_BRING_TO_FRONT) {
			// Brings the UI to the front; if there is no UI manager, only a warning is logged.
			if (UIManager.getInstance() != null) {
				UIManager.getInstance().bringToFront();
			} else {
				Log.w("MDT",
						"UIManger is null, can't bring application to front when internet is disconnected");
			}
		}
	}

	/**
	 * Offers to open the wifi settings when wifi is turned off.
	 */
	private void checkWifiState() {
		if (showSettingsDialog && !isDisplaying && context != null) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			// The dialog is considered only when wifi itself is off; a disconnect with wifi on
			// shows nothing.
			if (!wifi.isWifiEnabled()) {
				AlertDialog alert = new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.zone_query))
						.setMessage(
								context
										.getString(R.string.internet_disconnected)
										+ ". "
										+ context
												.getString(R.string.open_settings_question))
						.setPositiveButton(
								context.getString(R.string.query),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										Intent intent = new Intent(
												Settings.ACTION_WIFI_SETTINGS);

										context.startActivity(intent);

										isDisplaying = false;
									}
								})
						.setNegativeButton(
								context.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancel turns the offer off for the life of this
										// receiver, unlike the positive button, which only clears
										// the display flag.
										showSettingsDialog = false;
										isDisplaying = false;
									}
								}).create();

				alert.setOnShowListener(new GenericOnShowListener(true, true,
						false));

				alert.show();

				isDisplaying = true;
			}
		}
	}

}
