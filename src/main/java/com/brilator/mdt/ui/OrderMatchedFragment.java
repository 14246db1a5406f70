package com.brilator.mdt.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.TopLightUtils;

/**
 * The Class OrderMatchedFragment controls the screen which is shown when order matched is received
 */
public class OrderMatchedFragment extends Fragment implements BaseFragment, View.OnClickListener {

	/** The Constant TAG. */
	private static final String TAG = "OrderMatched";

	/** Handler for order match time period */
	private Handler statusHandler = null;

	/** Runnable for order match time period */
	private Runnable statusRunnable = null;

	private String message;

	/** The txt msg. */
	private TextView txtMsg;
	
	/** The ready music thread. */
	private Thread readyMusicThread;

	/**
	 * Gets the message text
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message text
	 *
	 * @param message
	 *            the new message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_matched_fragment, container, false);
		Button btn = (Button) view.findViewById(R.id.btnOrderAccept);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnOrderReject);
		btn.setOnClickListener(this);
		txtMsg = (TextView) view.findViewById(R.id.txt_msg);

		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.btnOrderAccept:
				onAcceptClick(v);
				break;
			case R.id.btnOrderReject:
				onRejectClick(v);
				break;

			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		TopLightUtils.clear();
		startReadyMusic("Ready.");
		if (txtMsg != null && message != null && !"".equals(message.trim())) {
			txtMsg.setText(message.length() > 32 ? message.substring(0, 24) + "..." : message);
			txtMsg.setVisibility(View.VISIBLE);
		} else {
			txtMsg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopReadyMusic();
		if (statusHandler != null && statusRunnable != null) {
			statusHandler.removeCallbacks(statusRunnable);
		}
	}

	/**
	 * Event handler called when reject button is hit
	 *
	 * @param v
	 *            the view
	 */
	private void onRejectClick(View v) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog dlg = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.reject_confirm_title).setMessage(R.string.reject_confirm_text)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								MsgManager.sendMessage("REJORD", false);
							}

						}).setNegativeButton(R.string.no, null).create();
				dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
				dlg.show();
			}

		});
	}

	/**
	 * Event handler called when accept button is hit
	 *
	 * @param v
	 *            the view
	 */
	private void onAcceptClick(View v) {
		MsgManager.sendMessage("4", false);
	}

	/**
	 * Starts the timer which will send status request once no response is received
	 */
	public void startStatusTimer() {
		if (statusHandler != null) {
			statusHandler.removeCallbacks(statusRunnable);
			Log.d(TAG, "canceled previous timer and going to start a new one");
		} else {
			// called from the message receiver's thread, which has no looper
			statusHandler = new Handler(Looper.getMainLooper());
		}
		initStatusRunnable();
		statusHandler.postDelayed(statusRunnable, 30 * 1000);
	}

	/**
	 * Play the ready music
	 *
	 * @param tts
	 *            the message to speak to driver
	 */
	private void startReadyMusic(String tts){
		if (readyMusicThread == null || !readyMusicThread.isAlive()) {
			playReadyMusic(tts);
		}
	}
	
	/**
	 * Starts the ready music to notify driver to accept the posted orders
	 *
	 * @param tts
	 *            the text to speak which can vary depending on the posted orders
	 */
	public void playReadyMusic(final String tts) {
		readyMusicThread = new Thread(new Runnable() {
					
			@Override
			public void run() {
				for (int i = 0; i<2; i++) {
					// say the message
					AppManager.speakAsync(tts, true);
					try {
						Thread.sleep(500);
						AppManager.playAudio(R.raw.readyalarm);
						// wait for 5 seconds
						Thread.sleep(5000);
					} catch (InterruptedException ei) {
						return;
					} catch (Exception e) {
					}
				}
			}
		});
		readyMusicThread.start();
	}
	
	/**
	 * Stop the ready music if it is being played
	 */
	public void stopReadyMusic() {
		try {
			if (readyMusicThread != null && readyMusicThread.isAlive()) {
				readyMusicThread.interrupt();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * initialize the timer
	 */
	private void initStatusRunnable() {
		if (statusRunnable == null) {
			statusRunnable = new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "requesting status after timer expired");
					MsgManager.sendMessage("#", false);
				}
			};
		}
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

}
