/*
 * Runs the card-swipe payment screen: it shows the trip's receipt amounts, drives a uniMag
 * audio-jack card reader and sends a '$'-separated payment message built from the swiped track
 * data, the amount, an encrypted zip, the callback number, the tip, extras, fare and order id.
 * setSwipeData must run before onCreateView, because displayReceipt and the send button read
 * swipeData and amount. Reader callbacks write shared fields (_strStatus, _strMsg, _MSRData,
 * _strMSRData, _isOK) and post Runnables to the Handler, which then update the views and the two
 * top dialogs. onCreateView creates and connects the reader, mutes the app and suspends toasts;
 * doPause and isBackAllowed undo this, and onResume rebuilds a reader that doPause released.
 */
package com.brilator.mdt.swipe;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.ActionBarFragment;
import com.brilator.mdt.ui.BaseFragment;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AudioUtils;
import com.brilator.mdt.util.PaymentUtils;
import com.brilator.mdt.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The reader is constructed with this fragment as its listener, so every uniMag and uniMag tools
 * callback below arrives here.
 */
public class SwipeFragment extends Fragment implements BaseFragment, uniMagReaderMsg, uniMagReaderToolsMsg {

	private static final String TAG = "SwipeFragment";

	private TextView txtFareR, txtTollsR, txtSurchargeR, txtExtrasR, txtTaxR,
			txtTipR, txtTotalR;
	/**
	 * Menu ids offset from Menu.FIRST; onOptionsItemSelected matches item ids against them.
	 */
	private static final int START_SWIPE_CARD = Menu.FIRST + 0;
	private static final int SETTINGS_ITEM = Menu.FIRST + 2;
	private static final int SUB_SAVE_LOG_ITEM = Menu.FIRST + 3;
	private static final int SUB_START_AUTOCONFIG = Menu.FIRST + 6;
	private static final int SUB_STOP_AUTOCONFIG = Menu.FIRST + 7;
	private static final int DELETE_LOG_ITEM = Menu.FIRST + 8;
	private static final int ABOUT_ITEM = Menu.FIRST + 9;
	private static final int EXIT_IDT_APP = Menu.FIRST + 10;
	/**
	 * Static, so the save-log choice carries over to new fragment instances and is reapplied to
	 * the reader in onResume.
	 */
	private static boolean _bCheckedSaveLogItem = false;

	private Button btnSwipeCard;
	private Button btnSend;
	private Button btnCommand;
	private TextView tvCardData;
	private TextView tvCardDataHex;
	private TextView tvBottom;
	private TextView tvHeading;

	private uniMagReader myUniMagReader = null;
	/**
	 * Set by doPause after release, so onResume and InitializeReader build a new reader instead of
	 * re-registering the released one.
	 */
	private boolean readerReleased = false;
	private Context context = null;
	/**
	 * Replaced by setSwipeData; decrypt writes the card's first and last four digits into it, and
	 * the send button hands it to AppManager.
	 */
	SwipeData swipeData = new SwipeData();

	/**
	 * Normalizes the total to dollars.cents before storing it: "12.5" becomes
	 * normalizeDollars("12", true) + "." + normalizeCents("5"), and a total with no '.' such as
	 * "12" gets ".00" appended.
	 */
	public void setSwipeData(SwipeData swipeData) {
		String[] amountParts = swipeData.getTotal().split("\\.");
		String amount = SwipeData.normalizeDollars(amountParts[0], true);
		if (amountParts.length > 1) {
			amount += "." + SwipeData.normalizeCents(amountParts[1]);
		} else {
			amount += ".00";
		}
		this.swipeData = swipeData;
		this.amount = amount;
	}

	@Override
	public void onPause() {
		doPause();
		super.onPause();
	}

	/**
	 * Each reader step has its own try, so a failure stopping the swipe still lets unregister and
	 * release run; readerReleased is set even if release threw. The send button also calls this to
	 * free the reader at once.
	 */
	private void doPause() {
		if (myUniMagReader != null) {
			try {
				myUniMagReader.stopSwipeCard();
			} catch (Exception ex) {
				Log.w(TAG, "error occurred while trying to stop swipe card", ex);
			}
			try {
				myUniMagReader.unregisterListen();
			} catch (Exception ex) {
				Log.w(TAG, "error occurred while unregistering listener for uniMagReader", ex);
			}
			try {
				myUniMagReader.release();
			} catch (Exception ex) {
				Log.w(TAG, "error occurred while releasing uniMagReader", ex);
			}
			readerReleased = true;
		}
		// false turns the speakerphone back on once swiping ends.
		adjustVolume(false);

		hideTopDialog();
		hideSwipeTopDialog();

		ToastUtils.setSuspended(false);
		// Unmutes only if onCreateView did the muting, so a user's own mute setting survives.
		if (!wasAlreadyMute) {
			AppManager.setMute(false);
			ActionBarFragment.processMute();
		}
	}

	@Override
	public void onResume() {
		// A null reader means onCreateView has not run, so there is nothing to resume; the first
		// reader is created there.
		if (myUniMagReader != null) {

			if (readerReleased) {
				InitializeReader();
			} else {
				adjustVolume(true);

				myUniMagReader.registerListen();
			}
			if (_bCheckedSaveLogItem)
				myUniMagReader.setSaveLogEnable(true);
			else
				myUniMagReader.setSaveLogEnable(false);
		}
		super.onResume();
	}

	/**
	 * Only switches the speakerphone: off while the reader is in use (true), back on afterwards
	 * (false).
	 */
	public void adjustVolume(boolean enableSwipe) {

		if (enableSwipe) {
			AudioUtils.setSpeakerPhoneOff(context);
			Log.d(TAG, "turning speaker phone off");
		} else {
			AudioUtils.setSpeakerPhoneOn(context);
			Log.d(TAG, "turning speaker phone on");
		}
	}

	@Override
	public void onDestroy() {
		try {
			myUniMagReader.release();
		} catch (Exception ex) {
			Log.w(TAG, "error occurred while releasing uniMagReader", ex);
		}
		super.onDestroy();
	}

	int streamVolume = 0;

	/**
	 * Order matters: speaker off, create or reuse the reader, register its listener, hand it the
	 * config file path, then load the config on a background thread and connect only in
	 * onPostExecute, after loading has finished.
	 */
	private void InitializeReader() {

		adjustVolume(true);

		if (myUniMagReader == null || readerReleased) {
			myUniMagReader = new uniMagReader(this, context);
			readerReleased = false;
		}

		myUniMagReader.setVerboseLoggingEnable(true);

		myUniMagReader.registerListen();

		String fileNameWithPath = getXMLFileFromRaw();
		// A failed copy returns null or a path that does not exist; both are passed on as null.
		if (!isFileExist(fileNameWithPath)) {
			fileNameWithPath = null;
		}
		myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);

		// load the reader configuration off the UI thread, then connect
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				myUniMagReader.loadingConfigurationXMLFile(true);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				myUniMagReader.connect();
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The host activity serves as context for dialogs, audio, toasts and the config file copy.
		context = getActivity();
		View myView = inflater.inflate(R.layout.swipe_fragment, container, false);

		txtFareR = (TextView) myView.findViewById(R.id.txtFareR);
		txtTollsR = (TextView) myView.findViewById(R.id.txtTollsR);
		txtSurchargeR = (TextView) myView.findViewById(R.id.txtSurchargeR);
		txtExtrasR = (TextView) myView.findViewById(R.id.txtExtrasR);
		txtTaxR = (TextView) myView.findViewById(R.id.txtTaxR);
		txtTipR = (TextView) myView.findViewById(R.id.txtTipR);
		txtTotalR = (TextView) myView.findViewById(R.id.txtTotalR);

		// Reads swipeData, so setSwipeData must already have been called.
		displayReceipt();

		btnSwipeCard = (Button) myView.findViewById(R.id.btnSwipeCard);
		btnSend = (Button) myView.findViewById(R.id.btnSend);
		btnCommand = (Button) myView.findViewById(R.id.btnCommand);

		tvCardData = (TextView) myView.findViewById(R.id.tvCardData);
		tvCardDataHex = (TextView) myView.findViewById(R.id.tvCardDataHex);
		tvBottom = (TextView) myView.findViewById(R.id.tvBottom);
		tvHeading = (TextView) myView.findViewById(R.id.tvHeading);
		tvHeading.setText("Swipe Data");
		tvBottom.setText("DISCONNECTED");

		btnSwipeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A false result from startSwipeCard is only logged; the views keep their text.
				if (myUniMagReader != null) {
					if (myUniMagReader.startSwipeCard()) {
						tvHeading.setText("Swipe Data");
						tvCardData.setText("");
						tvCardDataHex.setText("");

						Log.d("onCreateView", "start Swipe");
					} else {
						Log.d("onCreateView", "cannot start Swipe");
					}
				}
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// read swipeData and send to the server
				String swipeDataString = decrypt(_MSRData, true);

				// The header's first byte prints as "02" and the last data byte as "03"; a short
				// or length-mismatched read ("Data Not Read Properly...") fails this check.
				if (swipeDataString.startsWith("02")
						&& swipeDataString.endsWith("03")
						&& swipeDataString.length() > 100) {
					// in this case we can send the message
					String inputString = "UNIMAG";
					inputString += swipeDataString;
					inputString += "?*";
					inputString += amount;

					inputString+="$";

					// The zip field is filled only for a non-blank zip; if encryption throws it
					// stays empty, and the delimiters that follow keep every later field in place.
					if(BackSeatData.getZip()!=null && !"".equals(BackSeatData.getZip().trim())) {
						try {
							inputString+=PaymentUtils.toHex(PaymentUtils.encrypt(BackSeatData.getZip().trim()));
						} catch (Exception e) {
							// Ignored. we must not append anything
						}
					}

					inputString += "$$";
					// The driver order bean is checked first; the loaded order bean is used only
					// when there is none.
					if (AppManager.getDriverOrderBean() != null) {
						// The callback field stays in place, empty when neither order source is
						// present.
						inputString += AppManager.getDriverOrderBean()
										.getCallBackNumber();
					} else if (AppManager.getStatusData().isOrderLoaded()) {
						inputString += AppManager.getOrderBean().getCallbackNumber();
					}

					// Tip, extras and fare are read back from the receipt TextViews, so they carry
					// the receiptFormat form, not the raw swipeData values.
					String sTip = txtTipR.getText().toString().trim();
					inputString += "$";
					if (sTip != null && !sTip.isEmpty()) {
						inputString += sTip;
					}

					String sExtras = txtExtrasR.getText().toString().trim();
					inputString += "$";
					if (sExtras != null && !sExtras.isEmpty()) {
						inputString += sExtras;
					}

					String sFare = txtFareR.getText().toString().trim();
					inputString += "$";
					if (sFare != null && !sFare.isEmpty()) {
						inputString += sFare;
					}

					inputString += "$";
					// The order id comes only from the driver order bean; without it the last
					// field is empty.
					if (AppManager.getDriverOrderBean() != null) {
						inputString += AppManager.getDriverOrderBean()
								.getOrderId();
					}
					MsgManager.sendMessage(inputString, false);

					// Makes the card's first and last four, set during decrypt, available to later
					// screens.
					AppManager.swipeData = swipeData;

					_strStatus = "Swipe sent, cleared swipe data.";
					// Clearing the bytes blanks the masked view in doUpdateStatus and makes a
					// second press fail validation until a new swipe.
					_MSRData = null;
					handler.post(doUpdateStatus);

					// needs to be released asap
					doPause();
					myUniMagReader.release();

					// Leaves the swipe screen only after a successful send; an invalid swipe keeps
					// the user here to retry.
					UIManager.getInstance(getActivity()).showMainScreen();

				} else {
					_strStatus = "Swipe data not valid, please try again.";
					_MSRData = null;
					handler.post(doUpdateStatus);
				}

			}
		});

		btnCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The options dialog gets both this fragment and the live reader.
				SwipeOptionsDialog myDlg = new SwipeOptionsDialog(
						SwipeFragment.this, myUniMagReader);
				myDlg.DisplayDlg();
			}
		});

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The reader must exist before the info calls below; connecting happens later,
		// asynchronously.
		InitializeReader();
		String strManufacture = myUniMagReader.getInfoManufacture();
		String strModel = myUniMagReader.getInfoModel();
		String strSDKVerInfo = myUniMagReader.getSDKVersionInfo();
		String strOSVerInfo = Build.VERSION.RELEASE;
		tvHeading.setText("SDK Info");
		tvCardData.setText("Phone: " + strManufacture + "\nModel: " + strModel
				+ "\nSDK Ver: " + strSDKVerInfo + "\nOS Version: "
				+ strOSVerInfo);

		// Records the mute state before muting, so doPause and isBackAllowed unmute only when this
		// fragment muted.
		ToastUtils.setSuspended(true);
		wasAlreadyMute = AppManager.isMute();
		if (!wasAlreadyMute) {
			AppManager.setMute(true);
			ActionBarFragment.processMute();
		}

		return myView;
	}

	private boolean wasAlreadyMute = false;
	/**
	 * Set by setSwipeData in dollars.cents form and put after "?*" in the payment message.
	 */
	String amount;

	/**
	 * Every branch falls through to super, so the result is whatever the base Fragment returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case START_SWIPE_CARD:
			tvHeading.setText("Swipe Data");
			tvCardData.setText("");
			tvCardDataHex.setText("");

			if (myUniMagReader != null) {
				myUniMagReader.startSwipeCard();
			}
			break;
		case SUB_SAVE_LOG_ITEM:
			// A checked item is switched off; an unchecked one turns on only while a swipe is
			// running, otherwise the click changes nothing.
			if (item.isChecked()) {
				myUniMagReader.setSaveLogEnable(false);
				item.setChecked(false);
				_bCheckedSaveLogItem = false;
				break;
			}

			if (myUniMagReader.isSwipeCardRunning()) {
				item.setChecked(true);
				myUniMagReader.setSaveLogEnable(true);
				_bCheckedSaveLogItem = true;
			}
			break;
		case SUB_START_AUTOCONFIG:
			myUniMagReader.startAutoConfig(true);

			// Marks the start so the next connected or timeout message shows the elapsed time.
			needTimeInfo = true;
			beginTime = getCurrentTime();
			break;
		case SUB_STOP_AUTOCONFIG:
			myUniMagReader.stopAutoConfig();
			break;
		case DELETE_LOG_ITEM:
			if (myUniMagReader != null) {
				myUniMagReader.deleteLogs();
			}
			break;
		case ABOUT_ITEM:
			showAboutInfo();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Also shown after a disconnect to replace any card or status text.
	 */
	private void showAboutInfo() {
		String strManufacture = myUniMagReader.getInfoManufacture();
		String strModel = myUniMagReader.getInfoModel();
		String strSDKVerInfo = myUniMagReader.getSDKVersionInfo();
		tvHeading.setText("SDK Info");
		tvCardDataHex.setText("");

		String strOSVerInfo = Build.VERSION.RELEASE;
		tvCardData.setText("Phone: " + strManufacture + "\nModel: " + strModel
				+ "\nSDK Ver: " + strSDKVerInfo + "\nOS Version: "
				+ strOSVerInfo);
	}

	/**
	 * Exceptions, for example from showing on a window that is gone, are printed and the dialog is
	 * dropped.
	 */
	private void showDialog(String strTitle) {
		try {
			AlertDialog dlg = new AlertDialog.Builder(context)
					.setTitle("UniMag")
					.setMessage(strTitle)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
			dlg.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Callbacks set this before posting a show Runnable; the Runnable reads it when it runs, so a
	 * later assignment made before it runs wins.
	 */
	private String _strMsg = null;
	/**
	 * Posted by onReceiveMsgSDCardDFailed to show the failure text in an alert.
	 */
	private Runnable doShowTimeoutMsg = new Runnable() {
		@Override
		public void run() {
			showDialog(_strMsg);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	SwipeTopDialog dlgTopShow = null;

	/**
	 * hideTopDialog always clears dlgTopShow, so a new dialog is built each time; its text is read
	 * from _strMsg.
	 */
	private void showTopDialog(String strTitle) {
		hideTopDialog();

		if (dlgTopShow == null) {
			dlgTopShow = new SwipeTopDialog(context);
		}

		try {
			dlgTopShow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dlgTopShow.setTitle("UniMag");
			dlgTopShow.setContentView(R.layout.dlgtopview);
			TextView myTV = (TextView) dlgTopShow.findViewById(R.id.TView_Info);
			myTV.setText(_strMsg);

			// Consumes every key except back, which is passed on to SwipeTopDialog's own key
			// methods.
			dlgTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});

			dlgTopShow.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed show drops the reference so the next call starts with a fresh dialog.
			dlgTopShow = null;
		}
	}

	private void hideTopDialog() {
		if (dlgTopShow != null) {
			try {
				dlgTopShow.hide();
				dlgTopShow.dismiss();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Cleared even if hide or dismiss threw, so a broken dialog is not reused.
			dlgTopShow = null;
		}
	}

	SwipeTopDialog dlgSwipeTopShow = null;

	/**
	 * The Cancel button stops the swipe and dismisses the dialog; the reference stays set until
	 * hideSwipeTopDialog clears it.
	 */
	private void showSwipeTopDialog() {
		hideSwipeTopDialog();

		try {
			if (dlgSwipeTopShow == null) {
				dlgSwipeTopShow = new SwipeTopDialog(context);
			}

			dlgSwipeTopShow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dlgSwipeTopShow.setTitle("Swipe");
			dlgSwipeTopShow.setContentView(R.layout.dlgswipetopview);
			TextView myTV = (TextView) dlgSwipeTopShow.findViewById(R.id.TView_Info);
			Button myBtn = (Button) dlgSwipeTopShow.findViewById(R.id.btnCancel);
			myTV.setText(_strMsg);

			myBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myUniMagReader.stopSwipeCard();
					dlgSwipeTopShow.dismiss();
				}
			});

			dlgSwipeTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});

			dlgSwipeTopShow.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike hideTopDialog, the reference is cleared only when dismiss succeeds.
	 */
	private void hideSwipeTopDialog() {
		try {
			if (dlgSwipeTopShow != null) {
				dlgSwipeTopShow.hide();
				dlgSwipeTopShow.dismiss();
				dlgSwipeTopShow = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// dialog that does not react to the back, home and search keys
	private class SwipeTopDialog extends Dialog {

		public SwipeTopDialog(Context context) {
			super(context);
		}

		/**
		 * Returning false for home, back and search skips Dialog's default handling, so back never
		 * cancels the dialog; other keys go to super.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return false;
			case KeyEvent.KEYCODE_BACK:
				return false;
			case KeyEvent.KEYCODE_SEARCH:
				return false;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return false;
			case KeyEvent.KEYCODE_BACK:
				return false;
			case KeyEvent.KEYCODE_SEARCH:
				return false;
			default:
				return super.onKeyMultiple(keyCode, repeatCount, event);
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return false;
			case KeyEvent.KEYCODE_BACK:
				return false;
			case KeyEvent.KEYCODE_SEARCH:
				return false;
			default:
				return super.onKeyUp(keyCode, event);
			}
		}
	}

	@Override
	public boolean getUserGrant(int msg, String paramString) {
		Log.d("getUserGrant:", paramString);

		boolean getUserGranted = false;
		switch (msg) {
		case 0:
			getUserGranted = true;
			break;
		case 1:
			getUserGranted = true;
			break;
		case 2:
			getUserGranted = true;
			break;
		case 4:
			getUserGranted = true;
			break;
		default:
			break;
		}

		return getUserGranted;
	}

	@Override
	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
		// Bit 0x04 picks the path: flag 0x05 & 0x04 = 0x04 sends the bytes through decrypt (which
		// also records first and last four), while flag 0x01 gives 0x00 and the bytes are shown as
		// plain text.
		byte flag = (byte) (flagOfCardData & 0x04);
		// card data itself is not logged
		Log.d("onReceiveMsgCardData", "flagOfCardData=" + (int)flagOfCardData + "CardDataLength=" + cardData.length);
		if (flag == 0x00) {
			_strMSRData = new String(cardData);
		}
		if (flag == 0x04) {
			_strMSRData = decrypt(cardData, false);
		}

		_MSRData = null;
		// A private copy is kept for the send button, which rebuilds the message from these bytes.
		_MSRData = new byte[cardData.length];
		System.arraycopy(cardData, 0, _MSRData, 0, cardData.length);
		// Posted in order: both dialogs are hidden before the card text is shown.
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doUpdateTVS);
	}

	byte[] decryption_data = null;

	/**
	 * Reads the track data out of the raw reader output. The first ten bytes form
	 * the header (total length, track 1 and track 2 lengths); when encryptedAlso is
	 * set the result is the hex header, the plain track data and the remaining bytes
	 * in hex.
	 */
	private String decrypt(byte[] cardData, boolean encryptedAlso) {

		// Fewer than 10 bytes yields "", which the send button rejects.
		if (cardData == null || cardData.length < 10)
			return "";

		StringBuffer strData = new StringBuffer();
		// Each header byte becomes two lowercase hex digits, 20 characters for 10 bytes.
		for (int j = 0; j < 10; j++) {
			String strTmpValue = Integer.toHexString(cardData[j] & 0xFF);
			if (strTmpValue.length() == 1) {
				strTmpValue = "0" + strTmpValue;
			}
			strData.append(strTmpValue);
		}

		// Bytes 1 and 2 hold the length, low byte first: header bytes 02 2C 01 give "012C" = 300;
		// bytes 5 and 6 hold the track 1 and track 2 lengths.
		String strTrackSize = strData.substring(4, 6) + strData.substring(2, 4);
		int iTrackLength = Integer.parseInt(strTrackSize, 16);
		String strTrack1Size = strData.substring(10, 12);
		String strTrack2Size = strData.substring(12, 14);
		int iTrack1Length = Integer.parseInt(strTrack1Size, 16);
		int iTrack2Length = Integer.parseInt(strTrack2Size, 16);

		// With a stated length of 300 the array must be 306 bytes; otherwise a message string is
		// returned instead of data.
		if (cardData.length != iTrackLength + 6) {
			return "Data Not Read Properly. (" + cardData.length + "/"
					+ (iTrackLength + 6) + ")";
		}

		try {

			byte[] _T1Data = new byte[iTrack1Length];
			System.arraycopy(cardData, 10, _T1Data, 0, iTrack1Length);

			String track1String = new String(_T1Data);

			String firstFour;
			String lastFour;

			if(track1String.startsWith("%")) {
				// For track 1 text such as "%B1234567890123456^..." the number sits between index
				// 2 and the first '^', giving first four "1234" and last four "3456".
				String creditCard = track1String.substring(2, track1String.indexOf("^"));

				// get first four
				firstFour = creditCard.substring(0, 4);
				// get last four
				lastFour = creditCard.substring(creditCard.length() - 4);

				// parseInt throws on non-digits, so the digits are stored only when both parts are
				// numeric; failures are logged and the track text is still returned.
				Integer firstFourInt = Integer.parseInt(firstFour);
				Integer lastFourInt = Integer.parseInt(lastFour);

				swipeData.setFirstFour(firstFour);
				swipeData.setLastFour(lastFour);
			}
		}
		catch(Exception e) {
			Log.w("CreditCard", "failed to read first and last four");
		}

		// Track 1 and track 2 follow the header back to back, so both are read as one string from
		// offset 10.
		byte[] _MyData = new byte[iTrack1Length + iTrack2Length];
		System.arraycopy(cardData, 10, _MyData, 0, iTrack1Length + iTrack2Length);
		String str = new String(_MyData);
		if (encryptedAlso) {
			str = strData + str;
		}

		if (encryptedAlso) {
			// Bytes after the two tracks are appended as hex, so the string ends with the last
			// byte's two digits, which the send button checks for "03".
			for (int i = 10 + iTrack1Length + iTrack2Length; i < cardData.length; i++) {
				String strTmpValue = Integer.toHexString(cardData[i] & 0xFF);
				if (strTmpValue.length() == 1) {
					strTmpValue = "0" + strTmpValue;
				}
				str += strTmpValue;
			}
			return str;
		}

		return str;
	}

	private String _strMSRData = null;
	/**
	 * Raw bytes of the last swipe or command result; null means nothing to send, and most status
	 * callbacks clear it.
	 */
	private byte[] _MSRData = null;

	/**
	 * Clears any stored swipe, so a swipe made before a reconnect cannot be sent.
	 */
	public void onReceiveMsgConnected() {
		_isOK = true;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doUpdateTV);
		handler.post(doUpdateToast);
		if (needTimeInfo) {
			_strStatus = "Swipe is connected.(" + getTimeInfo(beginTime) + ")";
			needTimeInfo = false;
		} else {
			_strStatus = "Swipe is connected.";
		}
		_MSRData = null;
		handler.post(doUpdateStatus);
	}

	/**
	 * Updates the bottom label and replaces any card text with the SDK info.
	 */
	public void onReceiveMsgDisconnected() {
		_isOK = false;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doUpdateTV);

		handler.post(new Runnable() {
			@Override
			public void run() {
				showAboutInfo();
			}
		});
	}

	public void onReceiveMsgTimeout(String arg0) {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		if (needTimeInfo) {
			_strStatus = arg0 + "(" + getTimeInfo(beginTime) + ")";
			needTimeInfo = false;
		} else {
			_strStatus = arg0;
		}
		_MSRData = null;
		handler.post(doUpdateStatus);
	}

	public void onReceiveMsgToConnect() {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		// Set before posting; the hide Runnables queued first remove older dialogs before this one
		// shows.
		_strMsg = "Powering up swipe...";

		handler.post(doShowTopDlg);
	}

	public void onReceiveMsgToSwipeCard() {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		_strMsg = "Please swipe card.";

		handler.post(doShowSwipeTopDlg);
	}

	public void onReceiveMsgSDCardDFailed(String arg0) {
		_strMsg = arg0;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doShowTimeoutMsg);

	}

	private Runnable doShowTopDlg = new Runnable() {
		@Override
		public void run() {
			showTopDialog(_strMsg);
		}
	};
	private Runnable doHideTopDlg = new Runnable() {
		@Override
		public void run() {
			hideTopDialog();
		}
	};
	private Runnable doShowSwipeTopDlg = new Runnable() {
		@Override
		public void run() {
			showSwipeTopDialog();
		}
	};
	private Runnable doHideSwipeTopDlg = new Runnable() {
		@Override
		public void run() {
			hideSwipeTopDialog();
		}
	};

	private String _strStatus = null;

	/**
	 * Shows two asterisks per byte, so a 306-byte swipe shows 612 asterisks and the data is never
	 * displayed.
	 */
	private Runnable doUpdateStatus = new Runnable() {
		@Override
		public void run() {
			try {
				tvCardData.setText(_strStatus);
				tvHeading.setText("Command Info");
				// the raw data is shown masked
				if (_MSRData != null) {
					StringBuffer strData = new StringBuffer();
					for (int j = 0; j < _MSRData.length; j++) {
						strData.append("**");
					}
					tvCardDataHex.setText(strData.toString());
				} else {
					tvCardDataHex.setText("");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * If _MSRData is null the loop throws and the exception is printed, leaving the card text
	 * already set.
	 */
	private Runnable doUpdateTVS = new Runnable() {
		@Override
		public void run() {
			try {
				tvCardData.setText(_strMSRData);

				// the raw data is shown masked
				StringBuffer strData = new StringBuffer();
				for (int j = 0; j < _MSRData.length; j++) {
					strData.append("**");
				}
				tvCardDataHex.setText(strData.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * All view and dialog updates from reader callbacks are posted through this Handler.
	 */
	Handler handler = new Handler();

	// connection status of the reader
	private boolean _isOK = false;

	private Runnable doUpdateTV = new Runnable() {
		@Override
		public void run() {

			if (!_isOK) {
				tvBottom.setText("DISCONNECTED");
			} else {
				tvBottom.setText("CONNECTED");
			}
		}
	};

	/**
	 * Shows a toast only while _isOK is true; errors are logged.
	 */
	private Runnable doUpdateToast = new Runnable() {
		@Override
		public void run() {
			try {
				if (_isOK) {
					Toast.makeText(context, "<<CONNECTED>>", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				Log.w(TAG, "error while showing connected toast, error message '" + ex.getMessage() + "'", ex);
			}
		}

	};

	private boolean needTimeInfo = false;
	private long beginTime = 0;

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Formats elapsed time without zero padding: 3725000 ms is 3725 s, giving "1:2:5".
	 */
	private String getTimeInfo(long baseTime) {
		int sec = (int) (getCurrentTime() - baseTime) / 1000;
		int hour = sec / 3600;
		int min = (sec % 3600) / 60;
		sec = sec % 60;
		return hour + ":" + min + ":" + sec;
	}

	/**
	 * The failure code and text are ignored; a fixed message is shown.
	 */
	public void onReceiveMsgFailureInfo(int arg0, String arg1) {
		_strStatus = "Your device is not supported by Swipe. Please contact office to get supported device";
		_MSRData = null;
		handler.post(doUpdateStatus);
	}

	public void onReceiveMsgCommandResult(int cmdID, byte[] cmdReturn) {
		Log.d("onReceiveMsgCommandResult commandID=" + cmdID, ",cmdReturn=" + getHexStringFromBytes(cmdReturn));
		switch (cmdID) {
		// get version command
		case 3: {
			// Only command 3 is interpreted: first byte 0 means a timeout, and a reply framed 0x06
			// 0x02 ... 0x03 x yields its text between index 2 and length-2, e.g. bytes 2 to 7 of a
			// 10-byte reply.
			if (0 == cmdReturn[0]) {
				_strStatus = "Version Info: Timed out.";
			} else if (0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] &&
					0x03 == cmdReturn[cmdReturn.length - 2]) {
				_strStatus = null;
				byte[] cmdDataX = new byte[cmdReturn.length - 4];
				System.arraycopy(cmdReturn, 2, cmdDataX, 0, cmdReturn.length - 4);
				_strStatus = "Version Info: " + new String(cmdDataX);
			} else {
				_strStatus = "Version Info: Failed, Error Format:<" + getHexStringFromBytes(cmdReturn) + ">";
			}
			break;
		}
		default:
			break;
		}
		_MSRData = null;
		// Storing the reply makes doUpdateStatus show its length as asterisks.
		_MSRData = new byte[cmdReturn.length];
		System.arraycopy(cmdReturn, 0, _MSRData, 0, cmdReturn.length);
		handler.post(doUpdateStatus);
	}

	public void prepareToSendCommand(int cmdID) {
		// For ids other than 3, _strStatus keeps its previous text.
		switch (cmdID) {
		// get version command
		case 3: {
			_strStatus = "Version Info: Waiting for response ...";
			break;
		}

		default:
			break;
		}
		_MSRData = null;
		handler.post(doUpdateStatus);
	}

	// update firmware(both bin and drv) functions
	public void onReceiveMsgUpdateFirmwareProgress(int arg0) {
	}

	public void onReceiveMsgUpdateFirmwareResult(int arg0) {
	}

	public void onReceiveMsgChallengeResult(int arg0, byte[] arg1) {
	}

	/**
	 * Auto-config progress and completion are ignored; only the elapsed time appears, through the
	 * connected or timeout status.
	 */
	public void onReceiveMsgAutoConfigProgress(int arg0) {
	}

	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1,
			String arg2) {
	}

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0) {
	}

	/**
	 * Each amount passes through receiptFormat; the send button later reads tip, extras and fare
	 * back from these views.
	 */
	private void displayReceipt() {
		txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
		txtTollsR.setText(swipeData.receiptFormat(swipeData.getTolls()));
		txtSurchargeR.setText(swipeData.receiptFormat(swipeData.getSurcharge()));
		txtExtrasR.setText(swipeData.receiptFormat(swipeData.getExtras()));
		txtTaxR.setText(swipeData.receiptFormat(swipeData.getTax()));
		txtTipR.setText(swipeData.receiptFormat(swipeData.getTip()));
		txtTotalR.setText(swipeData.receiptFormat(swipeData.getTotal()));
	}

	/**
	 * Restores toasts and mute as doPause does, then always allows the back action.
	 */
	@Override
	public boolean isBackAllowed() {
		ToastUtils.setSuspended(false);
		if (!wasAlreadyMute) {
			AppManager.setMute(false);
			ActionBarFragment.processMute();
		}
		return true;
	}

	/**
	 * Copies the raw config resource into the app's files directory, deleting any old copy first,
	 * and returns the absolute path built from that directory; any exception returns null.
	 */
	private String getXMLFileFromRaw() {
		String fileNameWithPath = "idt_unimagcfg_default.xml";

		try {

			InputStream is = getResources().openRawResource(R.raw.idt_unimagcfg_default);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			context.deleteFile(fileNameWithPath);
			FileOutputStream fos = context.openFileOutput(fileNameWithPath, Context.MODE_PRIVATE);
			fos.write(buffer);
			fos.close();

			File filesDir = context.getFilesDir();
			fileNameWithPath = filesDir.getParent() + File.separator
					+ filesDir.getName();
			fileNameWithPath += File.separator + "idt_unimagcfg_default.xml";
		} catch (Exception e) {
			e.printStackTrace();
			fileNameWithPath = null;
		}
		return fileNameWithPath;
	}

	private boolean isFileExist(String path) {
		if (path == null)
			return false;

		File file = new File(path);
		if (!file.exists())
			return false;

		return true;
	}

	/**
	 * Two lowercase hex digits per byte, e.g. {0x06, 0x0A} gives "060a"; an empty array returns
	 * null.
	 */
	private String getHexStringFromBytes(byte[] data) {

		if (data.length <= 0)
			return null;

		StringBuffer strData = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			final String strTmpValue = Integer.toHexString(data[i] & 0xFF);
			if (strTmpValue.length() == 1) {
				strData.append("0");
				strData.append(strTmpValue);
			} else {
				strData.append(strTmpValue);
			}
		}

		return strData.toString();
	}

	@Override
	public void onReceiveMsgProcessingCardData() {
	}

	@Override
	public void onReceiveMsgToCalibrateReader() {
	}

}
