/*
 * Collects a card payment toward dues: the view shows balance, fee and their total, and the driver
 * fills card number, expiry, CVV, ZIP and amount with an on-screen keypad. Every field and key
 * routes to onClick, which first picks the target field and then edits whichever field is held in
 * txtSelected. The process button runs processDuesPayment, which validates the fields in a fixed
 * order, encrypts ZIP and CVV to hex, and sends one DUES message through MsgManager before
 * returning to the main screen. setBalance and setFee must be called before the view is created,
 * because onCreateView reads them once to build the labels.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.CreditCardUtils;
import com.brilator.mdt.util.PaymentUtils;
import com.brilator.mdt.util.ToastUtils;

public class DuesPaymentFragment extends Fragment implements BaseFragment,
        View.OnClickListener, View.OnLongClickListener, TextWatcher {

    private static final String TAG = "DuesPaymentFragment";

    private TextView lblBalance, lblFee, lblTotal;

    /**
     * txtSelected is the field the keypad writes into; it stays null until onResume or a field
     * click sets it, and while it is null the keypad and the process button do nothing.
     */
    private EditText txtCCNum, txtExpiry, txtCvv, txtZip, txtAmount, txtSelected;

    /**
     * A negative balance shows "0.0" in its label and in the total, and lifts the upper limit on
     * the amount; a negative fee shows "0.0" only for the fee and the total.
     */
    private double balance, fee;

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View parentView = inflater.inflate(R.layout.dues_payment_fragment,
                container, false);

        lblBalance = (TextView) parentView.findViewById(R.id.lblBalance);
        String strBalance = getString(R.string.txt_dues_balance);
        if (balance >= 0) {
            strBalance = String.format(strBalance, AppUtils.formatNumberToCurrency(balance));
        } else {
            strBalance = String.format(strBalance, "0.0");
        }
        lblBalance.setText(strBalance);

        lblFee = (TextView) parentView.findViewById(R.id.lblFee);
        String strFee = getString(R.string.txt_dues_fee);
        if (fee >= 0) {
            strFee = String.format(strFee, AppUtils.formatNumberToCurrency(fee));
        } else {
            strFee = String.format(strFee, "0.0");
        }
        lblFee.setText(strFee);

        lblTotal = (TextView) parentView.findViewById(R.id.lblTotal);
        String strTotal = getString(R.string.txt_dues_total);
        // With balance 40 and fee 2 the total label is built from formatNumberToCurrency(42); if
        // either value is negative the total falls back to "0.0".
        if (balance >= 0 && fee >= 0) {
            strTotal = String.format(strTotal, AppUtils.formatNumberToCurrency(balance + fee));
        } else {
            strTotal = String.format(strTotal, "0.0");
        }
        lblTotal.setText(strTotal);

        txtCCNum = (EditText) parentView.findViewById(R.id.txtCCNum);
        // TYPE_NULL keeps the system soft keyboard from entering text, so each field is filled
        // only through the keypad buttons; the click listener selects the field and the text
        // watcher clears its error.
        txtCCNum.setInputType(InputType.TYPE_NULL);
        txtCCNum.setOnClickListener(this);
        txtCCNum.addTextChangedListener(this);

        txtExpiry = (EditText) parentView.findViewById(R.id.txtExpiry);
        txtExpiry.setInputType(InputType.TYPE_NULL);
        txtExpiry.setOnClickListener(this);
        txtExpiry.addTextChangedListener(this);

        txtCvv = (EditText) parentView.findViewById(R.id.txtCvv);
        txtCvv.setInputType(InputType.TYPE_NULL);
        txtCvv.setOnClickListener(this);
        txtCvv.addTextChangedListener(this);

        txtZip = (EditText) parentView.findViewById(R.id.txtZip);
        txtZip.setInputType(InputType.TYPE_NULL);
        txtZip.setOnClickListener(this);
        txtZip.addTextChangedListener(this);

        txtAmount = (EditText) parentView.findViewById(R.id.txtAmount);
        txtAmount.setInputType(InputType.TYPE_NULL);
        txtAmount.setOnClickListener(this);
        txtAmount.addTextChangedListener(this);

        Button btn = (Button) parentView.findViewById(R.id.btnProcess);
        btn.setOnClickListener(this);

        ImageButton imgBtn = (ImageButton) parentView.findViewById(R.id.btnBack);
        imgBtn.setOnClickListener(this);
        // A short press on back deletes the last character, and a long press clears the whole
        // selected field.
        imgBtn.setLongClickable(true);
        imgBtn.setOnLongClickListener(this);

        btn = (Button) parentView.findViewById(R.id.btnOne);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnTwo);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnThree);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnFour);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnFive);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnSix);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnSeven);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnEight);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnNine);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnZero);
        btn.setOnClickListener(this);
        btn = (Button) parentView.findViewById(R.id.btnDot);
        btn.setOnClickListener(this);

        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Toasts are suspended only while this screen is resumed; pausing and isBackAllowed both
        // lift the suspension.
        ToastUtils.setSuspended(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ToastUtils.setSuspended(true);
        if (txtCCNum != null) {
            // A card number under 14 characters is treated as unfinished, so entry resumes there;
            // otherwise it moves on to expiry. For example, 13 digits selects the card field and
            // 16 selects expiry.
            if (txtCCNum.getText().toString().trim().length() < 14) {
                txtSelected = txtCCNum;
                txtSelected.requestFocus();
            } else {
                txtSelected = txtExpiry;
                txtSelected.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // This first pass handles only clicks on the input fields, switching the keypad target;
        // key and button ids fall through unchanged.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.txtCCNum) {
                txtSelected = txtCCNum;
                txtSelected.requestFocus();
            } else if (viewId == R.id.txtExpiry) {
                txtSelected = txtExpiry;
                txtSelected.requestFocus();
            } else if (viewId == R.id.txtCvv) {
                txtSelected = txtCvv;
                txtSelected.requestFocus();
            } else if (viewId == R.id.txtZip) {
                txtSelected = txtZip;
                txtSelected.requestFocus();
            } else if (viewId == R.id.txtAmount) {
                txtSelected = txtAmount;
                txtSelected.requestFocus();
            }
        } else {
            return;
        }

        // Keys and the process button are ignored until some field has been selected.
        if (txtSelected == null) {
            return;
        }

        // In the second pass the same click is matched against the keypad and action buttons, each
        // of which edits txtSelected.
        int viewId = view.getId();
        if (viewId == R.id.btnProcess) {
            processDuesPayment();
        } else if (viewId == R.id.btnBack) {
            // Removes one trailing character; an empty field is left as it is.
            if (txtSelected.getText().length() > 0) {
                txtSelected.getText().delete(txtSelected.getText().length() - 1,
                        txtSelected.getText().length());
            }
        } else if (viewId == R.id.btnDot) {
            String amt = txtSelected.getText().toString();
            // A dot is added only to a non-empty field that has none yet: "12" becomes "12.",
            // while "" and "12.5" stay unchanged.
            if (amt.length() != 0 && !amt.contains(".")) {
                txtSelected.setText(txtSelected.getText().append(getString(R.string.btnDot)));
            }
        } else if (viewId == R.id.btnOne) {
            // Each digit key appends the digit's string resource and writes the result back with
            // setText, which fires the text watchers and so clears any error on the field.
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_1)));
        } else if (viewId == R.id.btnTwo) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_2)));
        } else if (viewId == R.id.btnThree) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_3)));
        } else if (viewId == R.id.btnFour) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_4)));
        } else if (viewId == R.id.btnFive) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_5)));
        } else if (viewId == R.id.btnSix) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_6)));
        } else if (viewId == R.id.btnSeven) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_7)));
        } else if (viewId == R.id.btnEight) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_8)));
        } else if (viewId == R.id.btnNine) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_9)));
        } else if (viewId == R.id.btnZero) {
            txtSelected.setText(txtSelected.getText().append(getString(R.string.lbl_0)));
        }
    }

    private void processDuesPayment() {
        // All values are trimmed before the checks, so stray spaces never count toward the length
        // limits.
        String ccNum = txtCCNum.getText().toString().trim(), expiry = txtExpiry.getText().toString()
                .trim(), zip = txtZip.getText().toString().trim(), cvv = txtCvv.getText().toString()
                .trim(), strAmount = txtAmount.getText().toString().trim();
        try {
            // validate amount
            double amount = Double.parseDouble(strAmount);
            if (amount <= 0) {
                txtAmount.setError(getString(R.string.INVALID_AMOUNT));
                return;
            }
            // The upper bound applies only when the balance is not negative: with balance 40 and
            // fee 2, 42 is accepted and 42.5 is rejected.
            if (balance >= 0 && amount > (balance + fee)) {
                txtAmount.setError(getString(R.string.INVALID_AMOUNT));
                return;
            }

            // The amount is rebuilt from its currency-formatted form, split at the decimal point
            // into dollars and cents, and each part is normalized by SwipeData; a form with no
            // decimal part gets "00" as cents.
            String[] amountParts = AppUtils.formatNumberToCurrency(amount).split("\\.");
            strAmount = SwipeData.normalizeDollars(amountParts[0], true);
            if (amountParts.length > 1) {
                strAmount += SwipeData.normalizeCents(amountParts[1]);
            } else {
                strAmount += "00";
            }
        } catch (Exception ex) {
            Log.w(TAG, "failed to parse '" + strAmount + "' as double, error message '"
                    + ex.getMessage() + "'", ex);
            txtAmount.setError(getString(R.string.INVALID_AMOUNT));
            return;
        }

        // The card must be at least 10 characters and digits only before the CreditCardUtils check
        // runs; each failure marks the field and both shows and speaks the error.
        if (ccNum.length() < 10 || (!ccNum.matches("[0-9]*"))) {
            txtCCNum.setError(getString(R.string.INVALID_CREDIT_CARD_NUM));
            AppManager.showAndSpeakErrorMessage(R.string.INVALID_CREDIT_CARD_NUM);
            return;
        } else {
            if (!CreditCardUtils.isValidCreditCardNumber(ccNum)) {
                txtCCNum.setError(getString(R.string.INVALID_CREDIT_CARD_NUM));
                AppManager.showAndSpeakErrorMessage(R.string.INVALID_CREDIT_CARD_NUM);
                return;
            }
        }

        // Expiry must be exactly four digits; nothing beyond length and digits is checked here.
        if (expiry.length() != 4 || !expiry.matches("[0-9]*")) {
            txtExpiry.setError(getString(R.string.EXPIRY_FORMAT));
            AppManager.showAndSpeakErrorMessage(R.string.EXPIRY_FORMAT);
            return;
        }

        // ZIP needs at least five digits and is then encrypted and hex-encoded; any exception from
        // PaymentUtils stops the payment with a ZIP validation error.
        if (zip.length() < 5 || !zip.matches("[0-9]*")) {
            txtZip.setError(getString(R.string.INVALID_ZIP));
            AppManager.showAndSpeakErrorMessage(R.string.INVALID_ZIP);
            return;
        } else {
            try {
                zip = PaymentUtils.toHex(PaymentUtils.encrypt(zip.trim()));
            } catch (Exception ex) {
                txtZip.setError(getString(R.string.err_validating_zip));
                AppManager.showAndSpeakErrorMessage(R.string.err_validating_zip);
                return;
            }
        }

        // CVV follows the same pattern, with a minimum of three digits.
        if (cvv.length() < 3 || !cvv.matches("[0-9]*")) {
            txtCvv.setError(getString(R.string.err_validating_cvv));
            AppManager.showAndSpeakErrorMessage(R.string.err_validating_cvv);
            return;
        } else {
            try {
                cvv = PaymentUtils.toHex(PaymentUtils.encrypt(cvv.trim()));
            } catch (Exception ex) {
                txtCvv.setError(getString(R.string.err_validating_cvv));
                AppManager.showAndSpeakErrorMessage(R.string.err_validating_cvv);
                return;
            }
        }
        /*
         * <Trxn Code>[CC NUM][CC Expiry][AMOUNT]$[ZIP CODE (ENCRYPTED HEX)]$[CVV Number
         * (ENCRYPTED HEX)]
         */
        String inputString = "DUES" +
                ccNum +
                expiry +
                strAmount +
                "$" +
                zip +
                "$" +
                cvv;
        // The message is sent with the second flag set to true, and the main screen is shown right
        // after sending.
        MsgManager.sendMessage(inputString, true);

        UIManager.getInstance(getActivity()).showMainScreen();
    }

    @Override
    public boolean onLongClick(View view) {
        boolean retVal = false;
        // The long press is consumed only on the back button while a field is selected, which
        // empties that field; returning false leaves the press to normal click handling.
        if (view != null && view.getId() == R.id.btnBack) {
            if (txtSelected != null) {
                txtSelected.setText("");
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // hide the error as the user types into the field
        if (txtSelected != null) {
            // One watcher serves all five fields, so it clears the error on txtSelected, the field
            // that every keypad edit goes to.
            txtSelected.setError(null);
        }
    }

    @Override
    public boolean isBackAllowed() {
        // Going back lifts the toast suspension set in onResume, and back is always allowed from
        // this screen.
        ToastUtils.setSuspended(false);
        return true;
    }

}
