/*
 * Lets a driver type their number on an on-screen digit keypad and log in normally or in no-zone
 * mode. The soft keyboard is disabled on the text field. The field starts with the stored driver
 * number from the cab data, if any. Each login button first checks that the field is not empty and
 * sets the no-zone flag in `AppManager`. `loginDriver` then saves the number, marks the cab data
 * as logging in and sends the login request on a background `AsyncTask`. The Login button is shown
 * only when cab data exists and an `AppManager` check is false, while the no-zone button is always
 * shown.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.AsyncTask;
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

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;

/**
 * Driver login fragment with an on-screen number keypad.
 *
 */
public class LoginFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener, TextWatcher {

    /**
     * May be null if the layout lacks the field; the click and long-click handlers then do
     * nothing.
     */
    private EditText txtLogin;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_fragment, container, false);
        txtLogin = view.findViewById(R.id.txtLogin);
        if (txtLogin != null) {
            // `TYPE_NULL` keeps the soft keyboard from opening, so digits can only come from the
            // keypad buttons below.
            txtLogin.setInputType(InputType.TYPE_NULL);
            txtLogin.addTextChangedListener(this);
            if (AppManager.getCabData() != null && AppUtils.isNotEmptyAndNull(AppManager.getCabData().getDriverNumber())) {
                // Trimmed before display, so a stored " 123 " appears as "123".
                txtLogin.setText(AppManager.getCabData().getDriverNumber().trim());
            }
        }

        ImageButton imgBtn = view.findViewById(R.id.btnBack);
        // A short press deletes one character; a long press, handled in `onLongClick`, clears the
        // whole field.
        imgBtn.setOnClickListener(this);
        imgBtn.setLongClickable(true);
        imgBtn.setOnLongClickListener(this);

        boolean showLoginButton = false;
        // Stays true here, so the no-zone button is always visible and clickable.
        boolean showLoginNoZoneButton = true;
        if (AppManager.getCabData() != null) {
            if (!AppManager.isAmericanTaxiOrBlue()) {
                showLoginButton = true;
            }
        }

        Button btn = view.findViewById(R.id.btnLogin);
        if (showLoginButton) {
            // A hidden button gets no listener, so it cannot trigger a login.
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
        btn = view.findViewById(R.id.btnLoginNoZone);
        if (showLoginNoZoneButton) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

        Button btn1 = (Button) view.findViewById(R.id.btnOne);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnTwo);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnThree);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnFour);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnFive);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnSix);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnSeven);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnEight);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnNine);
        btn1.setOnClickListener(this);
        btn1 = (Button) view.findViewById(R.id.btnZero);
        btn1.setOnClickListener(this);

        // Registers as the current fragment when the view is built, since this fragment has no
        // `onResume` of its own.
        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        return view;
    }

    @Override
    public void onClick(final View view) {
        if (view != null && txtLogin != null) {
            switch (view.getId()) {
                case R.id.btnBack:
                    if (txtLogin.getText().length() > 0) {
                        // Removes only the last character, e.g. "4521" becomes "452"; empty text
                        // is left unchanged.
                        txtLogin.getText().delete(txtLogin.getText().length() - 1, txtLogin.getText().length());
                    }
                    break;
                case R.id.btnOne:
                    // `append` adds the digit label from string resources to the end of the
                    // current text, and `setText` puts the result back into the field.
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_1)));
                    break;
                case R.id.btnTwo:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_2)));
                    break;
                case R.id.btnThree:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_3)));
                    break;
                case R.id.btnFour:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_4)));
                    break;
                case R.id.btnFive:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_5)));
                    break;
                case R.id.btnSix:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_6)));
                    break;
                case R.id.btnSeven:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_7)));
                    break;
                case R.id.btnEight:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_8)));
                    break;
                case R.id.btnNine:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_9)));
                    break;
                case R.id.btnZero:
                    txtLogin.setText(txtLogin.getText().append(getString(R.string.lbl_0)));
                    break;
                case R.id.btnLogin:
                    // Both login buttons require at least one character; otherwise an error is
                    // shown on the field and no request is made.
                    if (txtLogin.getText().length() > 0) {
                        // The no-zone flag is set before the login starts, so the background work
                        // and later processing see the mode the driver chose.
                        AppManager.setNoZoneLogin(false);
                        txtLogin.setError(null);

                        loginDriver(txtLogin.getText().toString());
                    } else {
                        txtLogin.setError(getString(R.string.err_enter_driver_num));
                    }
                    break;
                case R.id.btnLoginNoZone:
                    if (txtLogin.getText().length() > 0) {
                        AppManager.setNoZoneLogin(true);
                        txtLogin.setError(null);

                        loginDriver(txtLogin.getText().toString());
                        // Called right after the background login is started, so it may run before
                        // the login request has been sent.
                        UIManager.getInstance(getActivity()).setCabUnavailable();
                    } else {
                        txtLogin.setError(getString(R.string.err_enter_driver_num));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        boolean retVal = false;
        if (view != null && view.getId() == R.id.btnBack && txtLogin != null) {
            // Returning true marks the long press as consumed, so a plain click (deleting one
            // digit) does not follow.
            txtLogin.setText("");
            retVal = true;
        }
        return retVal;
    }

    private void loginDriver(final String driverNumber) {
        // Second guard against a null or empty number; the click handler already blocks empty
        // input.
        if (driverNumber != null && !"".equals(driverNumber)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    // The number is saved before the request is sent, so it is stored even if the
                    // request fails.
                    AppManager.saveDriverNumber(driverNumber);
                    if (AppManager.getCabData() != null) {
                        AppManager.getCabData().setLoggingIn(true);
                    }
                    // login request: message type "8" followed by the driver number
                    MsgManager.processRequest("8" + driverNumber);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Any text change, including keypad input, clears an error left by an empty login attempt.
        txtLogin.setError(null);
    }

    @Override
    public boolean isBackAllowed() {
        // Back navigation is always permitted from the login screen.
        return true;
    }
}
