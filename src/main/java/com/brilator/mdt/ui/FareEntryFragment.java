/*
 * Runs a fare-entry screen where an on-screen keypad types amounts into fare, discount, tip and
 * total fields and keeps them consistent with each other and with the shared SwipeData. The
 * editable fields, keypad buttons, tip radio buttons and discount-percent toggle all report to
 * this one object, and the field that last gained focus becomes the keypad target. Each text
 * change runs afterTextChanged, which trims the amount, recomputes tip, total and discount, and
 * pushes the fields into SwipeData for the receipt columns. onResume prefills fare and tip from a
 * supplied fare, the fleet rate or a stopped meter. Complete checks the totals before handing
 * SwipeData to the payment options screen.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.PrintUtils;

public class FareEntryFragment extends Fragment implements BaseFragment,
		View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener {
	
	public static final String TAG = "FareEntryFragment";

	/**
	 * Shared with AppManager: makeReceipt overwrites its fare, discount, tip, total and subtotal
	 * on every refresh, and Complete compares the entered total against its total.
	 */
	private SwipeData swipeData = AppManager.swipeData;
	private TextView txtFareR;
	private TextView txtDiscountR;
	private TextView txtTipR;
	private TextView txtTotalR;
	private EditText txtFare;
	private EditText txtDiscount;
	private EditText txtTip;
	private EditText txtTotal;
	private EditText txtAmount;
	private TextView lblOrderSelected;
	/**
	 * Set through setFare before the fragment resumes; onResume consumes it once and then nulls it
	 * so a later resume does not reapply it.
	 */
	private String fare;
	/**
	 * Zero means the Other mode, where the tip is derived as total minus subtotal; 10, 15 or 20
	 * come from the radio buttons and make calculateTip compute a percentage.
	 */
	Double tipAmountPercentage = 0.0;
	private ToggleButton tglDiscountPercent;
	
	public void setFare(String fare){
		this.fare = fare;
	}

	/**
	 * Wires every input to this fragment and starts with the fare field as keypad target; if any
	 * lookup or cast throws, the exception is printed and a partly wired view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.fare_entry_fragment, container,
					false);

			txtFareR = (TextView) view.findViewById(R.id.txtFareR);
			txtDiscountR = (TextView) view.findViewById(R.id.txtDiscountR);
			txtTipR = (TextView) view.findViewById(R.id.txtTipR);
			txtTotalR = (TextView) view.findViewById(R.id.txtTotalR);
			
			txtFare = (EditText) view.findViewById(R.id.txtFare);
			// TYPE_NULL keeps the soft keyboard from editing the field, so entry comes through the
			// keypad buttons handled in onClick.
			txtFare.setInputType(InputType.TYPE_NULL);
			txtFare.setOnClickListener(this);
			txtFare.setOnFocusChangeListener(this);
			txtFare.addTextChangedListener(this);			
			// Keypad input goes to the fare until another field gains focus and updateSelectedView
			// retargets it.
			txtAmount = txtFare; 
			
			txtDiscount = (EditText) view.findViewById(R.id.txtDiscount);
			txtDiscount.setInputType(InputType.TYPE_NULL);
			txtDiscount.setOnFocusChangeListener(this);
			txtDiscount.setOnClickListener(this);
			txtDiscount.addTextChangedListener(this);
			
			txtTip = (EditText) view.findViewById(R.id.txtTip);
			txtTip.setInputType(InputType.TYPE_NULL);
			txtTip.setOnFocusChangeListener(this);
			txtTip.setOnClickListener(this);
			txtTip.addTextChangedListener(this);
						
			
			txtTotal = (EditText) view.findViewById(R.id.txtTotal);
			txtTotal.setInputType(InputType.TYPE_NULL);
			txtTotal.setOnFocusChangeListener(this);
			txtTotal.setOnClickListener(this);
			txtTotal.addTextChangedListener(this);

			lblOrderSelected = (TextView) view.findViewById(R.id.lblOrderSelected);
			lblOrderSelected.setOnClickListener(this);

			RadioButton radioTenBtn = (RadioButton) view.findViewById(R.id.radio_button_ten);
			radioTenBtn.setOnClickListener(this);

			RadioButton radioFifteenBtn = (RadioButton) view.findViewById(R.id.radio_button_fifteen);
			radioFifteenBtn.setOnClickListener(this);

			RadioButton radioTwentyBtn = (RadioButton) view.findViewById(R.id.radio_button_twenty);
			radioTwentyBtn.setOnClickListener(this);

			RadioButton radioOtherBtn = (RadioButton) view.findViewById(R.id.radio_button_other);
			radioOtherBtn.setOnClickListener(this);
			// Checked at start to match tipAmountPercentage's initial 0.0, the Other mode.
			radioOtherBtn.setChecked(true);

			Button btn = (Button) view.findViewById(R.id.btnComplete);
			btn.setOnClickListener(this);
			
			// Clear All reacts only to a long click, so a short tap does nothing.
			btn = (Button) view.findViewById(R.id.btnClearAll);
			btn.setLongClickable(true);
			btn.setOnLongClickListener(this);
			
			// A short click on back deletes one character and a long click clears the whole target
			// field.
			ImageButton btnb = (ImageButton) view.findViewById(R.id.btnBack);
			btnb.setOnClickListener(this);
			btnb.setLongClickable(true);
			btnb.setOnLongClickListener(this);
			
			btn = (Button) view.findViewById(R.id.btnDot);
			btn.setOnClickListener(this);
			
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
			
			btn = (Button) view.findViewById(R.id.btnPrint);
			btn.setOnClickListener(this);

			tglDiscountPercent = (ToggleButton) view.findViewById(R.id.tgl_discount_percent);
			tglDiscountPercent.setOnCheckedChangeListener(this);

			// Registers this fragment as the current one, so UIManager can reach it, for example
			// to call updateSelectedDriverOrder.
			UIManager.getInstance(getActivity()).setCurrentFragment(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		boolean fareAvailable = false;		
		if (txtFare != null) {
			// update the fare amount if one was provided
			if (fare != null && !"".equals(fare.trim())){
				try{
					// If getRate throws, fareAvailable stays false and the fleet or meter fallback
					// below runs; a zero or negative rate leaves the field alone but still
					// consumes the fare.
					double amt = AppManager.getRate(fare);
					if (amt > 0){
						txtFare.setText(AppUtils.formatNumberToCurrency(amt));
					}
					fare = null;
					fareAvailable = true;
				}catch(Exception ex){
					// ignore the error
				}
			}
			// Fleet 15 fills the fare from AppManager's total rate; other fleets use the meter
			// total, but only after the meter has stopped.
			if (!fareAvailable){
				// for fleet 15 the total rate is used as the fare
				if ("15".equals(AppManager.getCabData().getFleetId())){
					// check and update fare, if user didn't do it manually
					txtFare.setEnabled(true);
					// The field was just re-enabled so it stays editable; it is locked again only
					// when the total rate fills an empty field.
					String txt = txtFare.getText().toString();
					if ("".equals(txt.trim()) && AppManager.getTotalRate() > 0) {
						// String.valueOf gives plain text such as "12.5"; the under-1000 check
						// matters because normalizeAmount cuts the dollars to three digits, so
						// 1234.5 would become "123.5".
						String total = String.valueOf(AppManager.getTotalRate());
						// make sure the total is < 1000
						if (AppManager.getTotalRate() < 1000){
							txtFare.setText(total);
							txtFare.setEnabled(false);
							txtFare.clearFocus();
						}
					}
				}else if (TaxiMeterService.data != null && !TaxiMeterService.isMeterRunning()){
					// check and update fare, if user didn't do it manually
					if("".equals(txtFare.getText().toString().trim())){
						// Only an empty fare field is filled, so a fare typed by hand survives a
						// resume.
						double amt = TaxiMeterService.data.getTotal();
						if (amt > 0){
							txtFare.setText(AppUtils.formatNumberToCurrency(amt));
						}
					}
				}
			}
		}		
		if (txtTip != null) {	
			// check and update the tip amount, if user didn't do it manually
			String txt = txtTip.getText().toString();
			// An empty or unparseable total leaves 0 here, and that 0 is what AppManager.getTip
			// receives.
			double total = 0;
			try{
				total = Double.parseDouble(txtTotal.getText().toString());
			}catch(Exception ex){
				// ignore, consider the total amount to be zero
			}
			double tip = AppManager.getTip(total);
			// The default tip is written only into an empty tip field and only when it lies
			// strictly between 0 and 999.99.
			if ("".equals(txt.trim()) && tip > 0 && tip < 999.99) {
				txtTip.setText(String.valueOf(tip));				
				txtTip.clearFocus();
			}
		}
	}

	/**
	 * Retargets the keypad to the focused field; focusing the tip only checks the Other radio
	 * button and leaves tipAmountPercentage to the radio click handlers.
	 */
	private void updateSelectedView(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.txtFare) {
				txtAmount = txtFare;
			} else if (id == R.id.txtDiscount) {
				txtAmount = txtDiscount;
			} else if (id == R.id.txtTip) {
				txtAmount = txtTip;
				View root = getView();
				RadioButton btnTipOther = root != null ? (RadioButton) root.findViewById(R.id.radio_button_other) : null;
				if(btnTipOther != null)
				{
					btnTipOther.setChecked(true);
				}
			} else if (id == R.id.txtTotal) {
				txtAmount = txtTotal;
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus retargets; losing focus keeps the previous target.
		if (hasFocus)
			this.updateSelectedView(v);
	}

	@Override
	public void onClick(View v) {				
		if (v != null) {
			// Without a target field every click, including Complete and the radio buttons, is
			// ignored.
			if (txtAmount == null) {
				return;
			}
			int id = v.getId();
			if (id == R.id.btnComplete) {
				// The subtotal is rounded before comparing, so the entered total must equal it
				// plus the tip to the cent.
				BackSeatData.reset();
				double subTotal = this.calculateSubTotal();
				subTotal = AppUtils.round(subTotal);
				// A zero subtotal, such as an empty fare with no discount, stops here before the
				// total is parsed.
				if (subTotal == 0){
					AppManager.showAndSpeakErrorMessage(R.string.enter_valid_amount);
					return;
				}
				// check for total amount mismatch error
				double total;
				double tip = 0;
				try{
					// An unparseable total reports err_total; an empty tip counts as 0, but
					// non-numeric tip text also lands in this catch.
					total = Double.parseDouble(txtTotal.getText().toString());
					String tp = txtTip.getText().toString();
					if (!"".equals(tp)){
						tip = Double.parseDouble(tp);
					}
				}catch(Exception ex){
					AppManager.showAndSpeakErrorMessage(R.string.err_total);
					return;
				}
				// For example, a subtotal of 20.00 and a tip of 3.00 accept a total of 23.00,
				// while 23.01 fails and marks the total field; onTextChanged clears that mark on
				// the next edit.
				if (AppUtils.round(total) != AppUtils.round(subTotal + tip)){
					AppManager.speakAsync(R.string.err_incorrect_total);
					txtTotal.setError(getString(R.string.err_incorrect_total));
					return;
				}
				double swipeTotal = 0;
				// validate with swipedata
				try{
					// makeReceipt sets this total from txtTotal's text on each refresh; an
					// unparseable value counts as 0.
					swipeTotal = Double.parseDouble(swipeData.getTotal());
				}catch(Exception ex){
					// ignore, consider the value to be zero
					Log.d(TAG, "failed to get swipData total value, error '" + ex.getMessage() + "'");
				}
				if (total != swipeTotal)
				{
					String msg = "Error in total. " + txtTotal.getText().toString() + ", " + swipeData.getTotal();
					AppManager.showMessage(msg);
					AppManager.speakAsync(msg, true);
					return;
				}
				// Stores the rounded subtotal as Double.toString text, such as "20.0", in place of
				// the receipt-formatted subtotal that makeReceipt set.
				swipeData.setSubTotal(Double.toString(subTotal));

				UIManager.getInstance(getActivity()).showPaymentOptionsScreen(swipeData);
				
			} else if (id == R.id.btnBack) {
				// back key pressed
				if (txtAmount.getText().length() > 0)
					txtAmount.getText()
							.delete(txtAmount.getText().length() - 1,
									txtAmount.getText().length());
			}else if (id == R.id.btnDot) {
				// A dot on an empty field gives "0." and a second dot is refused; for example,
				// "12" becomes "12." and "12.5" stays "12.5".
				String amt = txtAmount.getText().toString();				
				if (amt.length() == 0){
					txtAmount.setText("0" + getString(R.string.btnDot));
				}else{
					if (!amt.contains(".")){
						txtAmount.setText(txtAmount.getText().append(getString(R.string.btnDot)));						
					}
				}
			}else if (id == R.id.btnOne) {
				// append already edits the field's Editable in place, so the watchers run for the
				// append and again for setText; afterTextChanged then trims the result, so "123"
				// plus 4 ends as "123".
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_1)));
			}else if (id == R.id.btnTwo) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_2)));
			}else if (id == R.id.btnThree) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_3)));
			}else if (id == R.id.btnFour) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_4)));
			}else if (id == R.id.btnFive) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_5)));
			}else if (id == R.id.btnSix) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_6)));
			}else if (id == R.id.btnSeven) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_7)));
			}else if (id == R.id.btnEight) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_8)));
			}else if (id == R.id.btnNine) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_9)));
			}else if (id == R.id.btnZero) {
				txtAmount.setText(txtAmount.getText().append(getString(R.string.lbl_0)));
			}else if (id == R.id.btnPrint) {
				printReceipt();				
			}else if(id == R.id.lblOrderSelected) {
				// Making sure that the driverorders has data before providing options to select the jobs from list
				if(AppManager.getDriverOrders().size() != 0)
				UIManager.getInstance().showOrderListPopupWindow(AppManager.getDriverOrders(), this.getActivity());
			}
			else if (id == R.id.radio_button_ten) {
				// Choosing a percentage recomputes the tip at once and locks the tip field against
				// manual entry.
				tipAmountPercentage = 10.0;
				calculateTip();
				txtTip.setEnabled(false);
			}
			else if (id == R.id.radio_button_fifteen) {
				tipAmountPercentage = 15.0;
				calculateTip();
				txtTip.setEnabled(false);
			}
			else if (id == R.id.radio_button_twenty) {
				tipAmountPercentage = 20.0;
				calculateTip();
				txtTip.setEnabled(false);
			}
			else if (id == R.id.radio_button_other) {
				// Other unlocks the tip but leaves its current value; the tip is next derived when
				// the total changes.
				tipAmountPercentage = 0.0;
				txtTip.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean retVal = false;
		if (v != null) {
			if (v.getId() == R.id.btnBack) {
				if (txtAmount != null) {
					txtAmount.setText("");
					retVal = true;
				}
			}else if (v.getId() == R.id.btnClearAll) {
				txtFare.setText("");
				txtDiscount.setText("");
				txtTip.setText("");
				txtTotal.setText("");
				displayReceipt();
			}
		}
		return retVal;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// normalize the amount first, as the editable will be called for the
		// programmatic change also
		String amount = this.normalizeAmount(s.toString());
		// A trimmed value is written back only when s belongs to the keypad target; the return
		// skips the recalculation, because setText starts another pass with the trimmed value, for
		// example "12.345" then "12.34".
		if (amount != null) {
			if(txtAmount.getEditableText() == s) {
				txtAmount.setText(amount);
				calculateTip();
			}
			return;
		}
		// this executes only when the amount needed no normalization
		if (txtTotal == txtAmount){
			if(s == txtAmount.getEditableText())
				calculateTip();
		}
		else
		{
    		// A change to the tip or total must not overwrite the tip with AppManager's default
    		// tip.
    		boolean noAutoTip = false;
            if(s == txtTip.getEditableText() || s == txtTotal.getEditableText())
            {
            	noAutoTip = true;
            }
			calculateTotal(noAutoTip);
		}
		
		// doDiscount runs after calculateTotal, so its total replaces the one calculateTotal wrote
		// from the previous txtDiscountR value; a change to the total field skips it.
		if(s!=txtTotal.getEditableText())
			doDiscount();
		
		displayReceipt();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any change to any watched field clears the total error that Complete set.
		txtTotal.setError(null);
	}
	
	/**
	 * Reads the discount from the receipt column that doDiscount fills, not the typed value, so a
	 * percent discount is already an amount; getAmount strips the parentheses around it, and fare
	 * 50 with "(5.00)" gives 45.
	 */
	private double calculateSubTotal(){
		// get the field amount value
		double subTotal = this.getFieldAmount(txtFare.getText());
		// substract the discount, if applicable
		double discount = this.getAmount(txtDiscountR.getText().toString());
		subTotal = subTotal - discount;
		// return the result
		return subTotal;
	}

	/**
	 * Auto calculates tip amount
	 * @return String the tip amount
	 */
	private String calculateTip() {
		// calculate the fare amount less the discount
		double amount = calculateSubTotal();
		// to store the tip amount
		double tip;
		// get the tip percentage
		if (this.tipAmountPercentage > 0) {
			// For example, 15% of a 20.00 subtotal gives a tip of 3.0. Rounded to cents, as a
			// longer value is cut back by afterTextChanged, which calls this again without end.
			tip = AppUtils.round(this.tipAmountPercentage / 100 * amount);
			// With percentages of at most 20 this holds only for a negative subtotal, for example
			// -10 giving a tip of -2, which is greater than -20; the error is shown but the tip is
			// still written.
			if (tip > amount * 2) {
				txtTip.requestFocus();
				txtTip.setError("Tip amount cannot be more than 200% of the fare amount");
			}
			// This setText runs afterTextChanged for the tip field, which recomputes the total
			// without an auto tip.
			txtTip.setText(String.valueOf(tip));
		} else {
			// to auto calculate the tip as total - amount
			double total = this.getFieldAmount(txtTotal.getText());
			// Other mode: a total of 25 over a subtotal of 20 gives "5.0"; a total at or below the
			// subtotal leaves the tip text as it is and returns it.
			if (total > amount) {
				tip = total - amount;
				String sTip = String.valueOf(AppUtils.round(tip));
				String result = this.normalizeAmount(sTip);
				if (result == null) {
					result = sTip;
				}
				// validate the result against the exiting text, if change only
				// update the value
				String textTip = txtTip.getText().toString();
				// Writing only on a real change stops the watcher from cycling through
				// afterTextChanged again.
				if (!result.equals(textTip)) {
					txtTip.setText(result);
				}
				return result;
			}
		}
		return txtTip.getText().toString();
	}

	private void displayReceipt() {
		// refresh the swipe data with the entered amount.
		makeReceipt();
		// update the data on the screen
		txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
		// makeReceipt has just pushed the current fields into swipeData, so the columns show those
		// values as receiptFormat renders them.
		txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
		txtDiscountR.setText(swipeData.receiptFormat(swipeData.getDiscount()));
		txtTipR.setText(swipeData.receiptFormat(swipeData.getTip()));
		txtTotalR.setText(swipeData.receiptFormat(swipeData.getTotal()));
	}

	private String makeReceipt() {
		
		swipeData.setFare(txtFare.getText().toString());
		// The discount comes from the computed receipt column, possibly in parentheses, so
		// SwipeData gets the amount rather than a percentage.
		swipeData.setDiscount(txtDiscountR.getText().toString());
		swipeData.setTip(txtTip.getText().toString());
		swipeData.setTotal(txtTotal.getText().toString());
        // The approval code is cleared on each refresh, since the amounts may have changed.
        swipeData.setApprovalCode("");	
				
        swipeData.setSubTotal(swipeData.receiptFormat(Double.toString(this.calculateSubTotal())));
        
        return swipeData.makeReceipt();
	}

	/**
	 * Puts in AppManager's default tip when allowed, then sets the total to round(subtotal plus
	 * tip), trimmed by normalizeAmount; a subtotal of 20 and tip of 3 give "23.0".
	 */
	private String calculateTotal(boolean noAutoTip) {
		double amount = this.calculateSubTotal();
		// check if the default tip needs to be set
		if (!noAutoTip && AppManager.shouldCalculateTip()){
			double tip = AppManager.getTip(amount);
			if (tip >= 0 && tip < 999.99){
				// The listener is removed while the tip is set, so this write does not start a
				// nested afterTextChanged pass.
				txtTip.removeTextChangedListener(this);
				String strTip = this.normalizeAmount(String.valueOf(tip));
				if (strTip == null) {
					strTip = String.valueOf(tip);
				}
				txtTip.setText(strTip);
				txtTip.addTextChangedListener(this);
			}
		}
		String total = String.valueOf(AppUtils.round(amount + this.getFieldAmount(txtTip.getText()))); 
		String result = this.normalizeAmount(total);
		if (result == null) {
			result = total;
		}
		// check for the changes and apply only
		String amt = txtTotal.getText().toString();
		// The total is written only when it differs, which avoids another watcher pass for the
		// same value.
		if (!result.equals(amt)) {
			txtTotal.setText(result);
		}
		return result;
	}

	/**
	 * Validates the given amount and corrects the value automatically, if
	 * required.
	 * 
	 * @param s
	 * @return String normalized value or null if value update is not needed
	 */
	private String normalizeAmount(String s) {
		// Truncates rather than rounds: "12.345" gives "12.34", "1234.5" gives "123.5", and "12.3"
		// or an empty string give null.
		boolean isChanged = false;
		String cents = "";
		// split the input into dollars and cents parts
		String[] amountParts = s.split("\\.");
		// Text such as "12." splits into one part, so its dot is kept unless the dollars are
		// trimmed, when "1234." becomes "123".
		if (amountParts.length > 1) {
			cents = amountParts[1];
			// cents cannot more than two digits
			if (amountParts[1].length() > 2) {
				cents = "." + amountParts[1].substring(0, 2);
				isChanged = true;
			} else {
				cents = "." + cents;
			}
		}
		// dollars part cannot be more than 3 digits
		String dollars = amountParts[0];
		if (amountParts[0].length() > 3) {
			dollars = amountParts[0].substring(0, 3);
			isChanged = true;
		}
		String result = null;
		if (isChanged) {
			result = dollars + cents;
		}
		return result;
	}
	
	/**
	 * Returns 0 for a null or blank field; getAmount already turns unparseable text into 0, so the
	 * catch here only logs.
	 */
	private double getFieldAmount(Editable s){
		double amount = 0;
		if (s != null && !"".equals(s.toString().trim())){
			try{
				// get the fare amount
				amount = this.getAmount(s.toString().trim());
			}catch(Exception ex){
				Log.d(TAG, "error while get the field amount, error '" + ex.getMessage() + "'");
			}
		}
		return amount;
	}
	
	private double getAmount(String str){
		double amount = 0;
		if (str != null && !"".equals(str.trim())){
			try{
				// Parentheses are stripped so a receipt value such as "(5.00)" parses as 5.0;
				// anything else unparseable counts as 0.
				amount = Double.parseDouble(str.toString().replace("(", "").replace(")", "").trim());
			}catch(Exception ex){
				// ignore the error, consider the value to be 0
			}
		}
		return amount;
	}
	
	/**
	 * Method to print receipt
	 */
	private void printReceipt(){
		if (swipeData != null){
			// Prints SwipeData as the last displayReceipt left it, not freshly read from the
			// fields.
			PaymentBean data = new PaymentBean(swipeData);			
			PrintUtils.printDriverCopy(data, getActivity());
		}
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}

	/**
	 * Switching between percent and amount reinterprets the same typed discount, so the discount
	 * and receipt are recomputed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		doDiscount();
		displayReceipt();
	}

	/**
	 * Makes the discount adjustment if any
	 */
	private void doDiscount(){
		double discountAmount = 0;
		// check if valid discount amount available
		if (this.txtDiscount != null && AppUtils.isNotEmptyAndNull(this.txtDiscount.getText().toString())){
			this.txtDiscount.setError(null);
			try{
				// get the discount amount
				if (!"".equals(this.txtDiscount.getText().toString().trim())){
					discountAmount = Double.parseDouble(txtDiscount.getText().toString().trim());
				}
				// get the fare amount
				double fare = Double.parseDouble(this.txtFare.getText().toString().trim());
				// get the tip amount
				double tip = 0;
				if (this.txtTip != null){
					try{
						tip = Double.parseDouble(this.txtTip.getText().toString());
					}catch(Exception ex){
						Log.w(TAG, "invalid tip amount '', ignored");
					}
				}

				boolean isDiscountValid = true;
				double total = 0;
				double discount = 0;
				// calculate the discount and total amounts
				if (this.tglDiscountPercent != null){
					if (this.tglDiscountPercent.isChecked()){
						// A percentage over 100 is rejected, shown as 0.00, and the total falls
						// back to fare plus tip.
						if (discountAmount > 100){
							this.txtDiscount.setError("Invalid discount amount");
							this.txtDiscountR.setText("0.00");
							this.txtDiscount.requestFocus();
							total = fare + tip; 
							isDiscountValid = false;
						}else{
							// For example, fare 40 with 25 percent gives a discount of 10.
							discount = fare * discountAmount / 100; 
						}
					}else{
						discount = discountAmount;
					}
					// check if discount needs to be deducted
					if (discount > 0){
						// A discount larger than the fare is rejected the same way; for example,
						// fare 40, discount 15 and tip 5 give a total of 30.
						if (discount > fare){
							this.txtDiscount.setError("Invalid discount amount");
							this.txtDiscountR.setText("0.00");
							this.txtDiscount.requestFocus();
							total = fare + tip; 
							isDiscountValid = false;
						}else{
							total = fare - discount + tip; 
						}
					}else{
						total = fare + tip;
					}
					// set the values
					if (total >= 0){
						if (isDiscountValid){
							this.txtDiscountR.setText("(" + AppUtils.formatNumberToCurrency(discount) + ")");
						}
						txtTotalR.setText(AppUtils.formatNumberToCurrency(total));
						// The listener is removed so writing the total does not re-enter
						// afterTextChanged from inside it.
						txtTotal.removeTextChangedListener(this);
						txtTotal.setText(AppUtils.formatNumberToCurrency(total));
						txtTotal.addTextChangedListener(this);
					}
				}
			}catch(Exception ex){
				Log.w(TAG, "error while trying to make discount adjustment for amount '" + this.txtDiscount.getText() + "'", ex);
			}
		}else if (this.txtDiscount != null){
			// a blank discount leaves none, as a rejected one does
			this.txtDiscountR.setText("0.00");
			// Recomputes the total from the cleared discount without putting in an auto tip.
			calculateTotal(true);
		}
	}

	/**
	 * Shows the order label the first time details arrive and replaces its text after that; errors
	 * are logged, not thrown.
	 */
	public void updateSelectedDriverOrder(String driverOrderDetails) {
		try {
			if(lblOrderSelected != null)
			{
				lblOrderSelected.setVisibility(View.VISIBLE);
				lblOrderSelected.setText(driverOrderDetails);
			}
		} catch (Exception ex) {
			Log.e("updateSelectedOrder", ex.toString());
		}

	}
}
