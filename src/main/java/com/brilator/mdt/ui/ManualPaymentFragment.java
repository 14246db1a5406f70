/*
 * Lets the driver key in a card number and expiry on an on-screen digit pad, then sends them as a
 * single keyed-payment message with the trip amount and receipt figures. setSwipeData must run
 * before the view is created. It turns the trip total into the fixed-width amount string and
 * stores the SwipeData that displayReceipt reads. Digit, back and send buttons all go through
 * onClick, which appends to or trims whichever field txtSelected points at. Tapping a field or
 * resuming the fragment changes that target. Toasts are suspended while the screen is shown and
 * released on pause or back.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.CreditCardUtils;
import com.brilator.mdt.util.PaymentUtils;
import com.brilator.mdt.util.ToastUtils;

public class ManualPaymentFragment extends Fragment implements
		BaseFragment, View.OnClickListener, View.OnLongClickListener, TextWatcher {
	/**
	 * Trip figures supplied by setSwipeData. displayReceipt reads them, and they are handed to
	 * AppManager.swipeData once a keyed entry passes card validation.
	 */
	SwipeData swipeData;
	private EditText txtCCNum;
	private EditText txtExpiry;
	private TextView txtFareR;
	private TextView txtTollsR;
	private TextView txtSurchargeR;
	private TextView txtExtrasR;
	private TextView txtTaxR;
	private TextView txtTipR;
	private TextView txtTotalR;
	/**
	 * Field that keypad presses edit. It is null until onResume or a tap on a field sets it, and
	 * onClick ignores keys while it is null.
	 */
	private EditText txtSelected;
	/**
	 * Lower bound on card digits, checked before CreditCardUtils is consulted.
	 */
	private final int MIN_CARD_NUMBER_LENGTH = 10;
	/**
	 * Amount portion of the outgoing message, built by setSwipeData; sendKeyedEntry rejects it
	 * unless it is exactly five characters.
	 */
	String amount = "";


	public ManualPaymentFragment() {

	}

	public void setSwipeData(SwipeData swipeData) {
		// Splits the total on its decimal point: "12.50" gives dollars "12" and cents "50", each
		// passed through SwipeData's normalizers, while a total with no point gets "00" as its
		// cents.
		String[] amountParts = swipeData.getTotal().split("\\.");
		String amount = SwipeData.normalizeDollars(amountParts[0], true);
		if (amountParts.length > 1)
			amount += SwipeData.normalizeCents(amountParts[1]);
		else
			amount += "00";
		this.amount = amount;
		this.swipeData = swipeData;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.manual_payment_fragment,
				container, false);

		txtFareR = (TextView) view.findViewById(R.id.txtFareR);
		txtTollsR = (TextView) view.findViewById(R.id.txtTollsR);
		txtSurchargeR = (TextView) view.findViewById(R.id.txtSurchargeR);
		txtExtrasR = (TextView) view.findViewById(R.id.txtExtrasR);
		txtTaxR = (TextView) view.findViewById(R.id.txtTaxR);
		txtTipR = (TextView) view.findViewById(R.id.txtTipR);
		txtTotalR = (TextView) view.findViewById(R.id.txtTotalR);

		// Runs before the input fields are wired and needs swipeData already set by setSwipeData,
		// since every receipt line is read from it.
		displayReceipt();

		txtCCNum = (EditText) view.findViewById(R.id.txtCCNum);
		// TYPE_NULL keeps the soft keyboard from appearing, so the digit buttons below are the way
		// text reaches these fields.
		txtCCNum.setInputType(InputType.TYPE_NULL);
		txtCCNum.setOnClickListener(this);
		// The fragment is its own TextWatcher, and any change clears the error shown on the
		// selected field.
		txtCCNum.addTextChangedListener(this);

		txtExpiry = (EditText) view.findViewById(R.id.txtExpiry);
		txtExpiry.setInputType(InputType.TYPE_NULL);
		txtExpiry.setOnClickListener(this);
		txtExpiry.addTextChangedListener(this);

		Button btn = (Button) view.findViewById(R.id.btnSendKeyed);
		btn.setOnClickListener(this);

		ImageButton imgBtn = (ImageButton) view.findViewById(R.id.btnBack);
		imgBtn.setOnClickListener(this);
		imgBtn.setLongClickable(true);
		imgBtn.setOnLongClickListener(this);

		btn = (Button) view.findViewById(R.id.btnOne);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnTwo);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnThree);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnFour);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnFive);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnSix);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnSeven);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnEight);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnNine);
		btn.setOnClickListener(this);
		btn = (Button) view.findViewById(R.id.btnZero);
		btn.setOnClickListener(this);

		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		// Toasts stay suspended while the payment screen is up; onPause and isBackAllowed lift the
		// suspension.
		ToastUtils.setSuspended(true);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		ToastUtils.setSuspended(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		ToastUtils.setSuspended(true);
		if (txtCCNum != null) {
			// A card entry with fewer than 14 characters is taken as unfinished, so the keypad
			// targets it again; otherwise the keypad targets the expiry.
			if (txtCCNum.getText().toString().trim().length() < 14) {
				txtSelected = txtCCNum;
				txtCCNum.requestFocus();
			} else {
				txtSelected = txtExpiry;
				txtExpiry.requestFocus();
			}
		}
	}

	@Override
	public void onClick(View view) {

		if (view == null)
			return;

		// This first switch only moves the keypad target when a field itself was tapped; the
		// second switch then acts on the button pressed.
		switch (view.getId()) {
		case R.id.txtCCNum:
			txtSelected = txtCCNum;
			break;
		case R.id.txtExpiry:
			txtSelected = txtExpiry;
			break;
		}

		if (txtSelected == null)
			return;

		switch (view.getId()) {
		case R.id.btnOne:
			// append edits the field's Editable in place and setText then reassigns it, which
			// fires onTextChanged and clears any error.
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_1)));
			break;
		case R.id.btnTwo:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_2)));
			break;
		case R.id.btnThree:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_3)));
			break;
		case R.id.btnFour:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_4)));
			break;
		case R.id.btnFive:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_5)));
			break;
		case R.id.btnSix:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_6)));
			break;
		case R.id.btnSeven:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_7)));
			break;
		case R.id.btnEight:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_8)));
			break;
		case R.id.btnNine:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_9)));
			break;
		case R.id.btnZero:
			txtSelected.setText(txtSelected.getText().append(
					getString(R.string.lbl_0)));
			break;
		case R.id.btnDot:
			String amt = txtSelected.getText().toString();
			// a dot may neither lead nor repeat
			if (amt.length() != 0 && !amt.contains("."))
				txtSelected.setText(txtSelected.getText().append(
						getString(R.string.btnDot)));
			break;
		case R.id.btnBack:
			if (txtSelected.getText().length() > 0) {
				// Removes only the final character; a long press on the same button clears the
				// whole field in onLongClick.
				txtSelected.getText().delete(txtSelected.getText().length() - 1,
						txtSelected.getText().length());
			}
			break;
		case R.id.btnSendKeyed:
			sendKeyedEntry();
			break;
		}

	}

	private void sendKeyedEntry() {

		// Checked before the card, so a malformed total is reported by voice even when the card is
		// fine.
		if (amount == null || amount.length() != 5) {
			AppManager.speakAsync(R.string.INVALID_AMOUNT);
			return;
		}

		// Message layout: "K", card, expiry (unless exempt), amount, "$", hex zip, "$$", callback
		// (empty without an order), "$tip$extras$fare", optional "$orderId". Empty tip, extras and
		// fare still add their "$".
		String inputString = "K";

		String ccNum = txtCCNum.getText().toString().trim();
		String expiry = txtExpiry.getText().toString().trim();
		// Rejects card numbers shorter than ten characters or holding anything but digits before
		// CreditCardUtils.isValidCreditCardNumber is consulted.
		if (ccNum.length() < MIN_CARD_NUMBER_LENGTH
				|| !ccNum.matches("[0-9]*")) {
			AppManager.showAndSpeakErrorMessage(R.string.INVALID_CREDIT_CARD_NUM);
			return;
		}
		if (CreditCardUtils.isValidCreditCardNumber(ccNum)) {
			inputString += ccNum;
		} else {
			AppManager.showAndSpeakErrorMessage(R.string.INVALID_CREDIT_CARD_NUM);
			return;
		}

		// Published only after the card passes both checks, so a rejected entry leaves
		// AppManager.swipeData as it was; the first and last four digits are then stored on that
		// shared object.
		AppManager.swipeData = swipeData;

		// For a 16-digit card "1234567890123456" this stores "1234" as the first four and "3456"
		// as the last four.
		if (ccNum != null && ccNum.length() > 4)
			AppManager.swipeData.setFirstFour(ccNum.substring(0, 4));
		if (ccNum != null && ccNum.length() > 8)
			AppManager.swipeData.setLastFour(ccNum.substring(ccNum.length() - 4));

		// Cards starting with either prefix skip the expiry entirely. Every other card needs
		// exactly four expiry digits, appended right after the card number.
		if (!(ccNum.startsWith("603571") || ccNum.startsWith("1006"))) {
			if (expiry.length() != 4 || !expiry.matches("[0-9]*")) {
				AppManager.showAndSpeakErrorMessage(R.string.EXPIRY_FORMAT);
				return;
			} else {
				inputString += expiry;
			}
		}

		inputString += amount;
		inputString += "$";
		// The zip is sent encrypted and hex-encoded. If it is blank, or if encryption throws, its
		// slot stays empty and the message is still built.
		if (BackSeatData.getZip() != null && !"".equals(BackSeatData.getZip().trim()))
			try {
				inputString += PaymentUtils.toHex(PaymentUtils
						.encrypt(BackSeatData.getZip().trim()));
			} catch (Exception e) {
				
			}

		inputString += "$$";
		// The callback comes from the driver order when one exists, otherwise from the loaded
		// order; with neither, the slot stays empty.
		if (AppManager.getDriverOrderBean() != null) {
			inputString += AppManager.getDriverOrderBean().getCallBackNumber();
		} else {
			if (AppManager.getStatusData().isOrderLoaded())
				inputString += AppManager.getOrderBean().getCallbackNumber();
		}

		// Tip, extras and fare are read back from the receipt views, so they carry the
		// receiptFormat text rather than the raw SwipeData values.
		String tip = txtTipR.getText().toString().trim();
		inputString += "$";
		if (tip != null && !tip.isEmpty()) {
			inputString += tip;
		}

		String extras = txtExtrasR.getText().toString().trim();
		inputString += "$";
		if (extras != null && !extras.isEmpty()) {
			inputString += extras;
		}

		String fare = txtFareR.getText().toString().trim();
		inputString += "$";
		if (fare != null && !fare.isEmpty()) {
			inputString += fare;
		}

		// The order id is appended only for a driver order, making the message one field longer in
		// that case.
		if (AppManager.getDriverOrderBean() != null) {
			inputString += "$" + AppManager.getDriverOrderBean().getOrderId();
		}
		
		// The main screen is shown right after handing the message to MsgManager, whatever
		// sendMessage returns.
		MsgManager.sendMessage(inputString, true);
		UIManager.getInstance(getActivity()).showMainScreen();

	}

	@Override
	public boolean onLongClick(View view) {
		boolean retVal = false;
		if (view == null)
			return retVal;
		switch (view.getId()) {
		case R.id.btnBack:
			if (txtSelected == null)
				break;
			// A long press on back clears the selected field at once; returning true marks the
			// press as consumed.
			txtSelected.setText("");
			retVal = true;
			break;
		}
		return retVal;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires for changes in either field but clears the error on whichever field is currently
		// selected.
		txtSelected.setError(null);
	}

	private void displayReceipt() {
		// Every figure goes through receiptFormat, which also shapes the tip, extras and fare
		// later copied into the message.
		txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
		txtTollsR.setText(swipeData.receiptFormat(swipeData.getTolls()));
		txtSurchargeR.setText(swipeData.receiptFormat(swipeData.getSurcharge()));
		txtExtrasR.setText(swipeData.receiptFormat(swipeData.getExtras()));
		txtTaxR.setText(swipeData.receiptFormat(swipeData.getTax()));
		txtTipR.setText(swipeData.receiptFormat(swipeData.getTip()));
		txtTotalR.setText(swipeData.receiptFormat(swipeData.getTotal()));
	}
	
	@Override
	public boolean isBackAllowed() {
		// Leaving by back re-enables toasts before the fragment goes, as onPause does.
		ToastUtils.setSuspended(false);
		return true;
	}

}
