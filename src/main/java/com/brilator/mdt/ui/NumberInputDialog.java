/*
 * Shows a numeric keypad dialog whose digit buttons build a string in a text field the soft
 * keyboard cannot edit. Tapping the action button sends commandPrefix plus that string through
 * MsgManager.sendMessage. The button label must be set before the dialog is first created, because
 * onCreate reads it once; the prefix and success message are read only at send time. Back deletes
 * the last digit, a long press on back clears the field, and any send attempt dismisses the
 * dialog.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brilator.mdt.R;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.ToastUtils;

public class NumberInputDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Assigned in onCreate; onClick returns early while it is null.
     */
    private EditText txtMessage;
    /**
     * Never null: setCommandPrefix turns null into an empty string and trims what it stores.
     */
    String commandPrefix = "";
    String buttonLabel = null;
    String successMessage = null;

    public NumberInputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sizes the content to at least 80% of the visible display frame of UIManager's activity,
        // truncated to whole pixels. For example, a 1000 by 600 frame gives minimums of 800 by
        // 480.
        Rect displayRectangle = new Rect();
        Window window = UIManager.getInstance().getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // associate the layout to the dialog's layout
        View view = getLayoutInflater().inflate(R.layout.number_input, null, false);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
        view.setMinimumHeight((int)(displayRectangle.height() * 0.8f));

        setContentView(view, p);

        // get a reference of the EditText
        txtMessage = findViewById(R.id.txtMessage);
        if (txtMessage != null) {
            // TYPE_NULL keeps the soft keyboard from editing the field, so its text changes only
            // through the keypad buttons.
            txtMessage.setInputType(InputType.TYPE_NULL);
        }

        ImageButton back = findViewById(R.id.btnBack);
        back.setOnClickListener(this);
        back.setLongClickable(true);
        back.setOnLongClickListener(this);

        Button button = findViewById(R.id.btnAction);
        // A label set beforehand replaces the layout text; otherwise the layout text is copied
        // back into buttonLabel.
        if (buttonLabel != null) {
            button.setText(buttonLabel);
        } else {
            buttonLabel = button.getText().toString();
        }
        button.setOnClickListener(this);

        button = findViewById(R.id.btnClose);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnOne);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnTwo);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnThree);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnFour);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnFive);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnSix);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnSeven);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnEight);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnNine);
        button.setOnClickListener(this);

        button = findViewById(R.id.btnZero);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == null || txtMessage == null)
            return;

        switch(view.getId()) {
            case R.id.btnClose: {
                dismiss();
                break;
            }

            case R.id.btnAction: {
                // Empty input shows the err_enter_zone_keypad error on the field instead of
                // sending. The send branch first clears any earlier error.
                if (txtMessage.getText().length() > 0) {
                    txtMessage.setError(null);
                    sendMessage(txtMessage.getText().toString());
                    txtMessage.setText("");
                } else {
                    txtMessage.setError(getString(R.string.err_enter_zone_keypad));
                }
                break;
            }

            case R.id.btnBack: {
                if (txtMessage.getText().length() > 0) {
                    // Removes only the final character, so 123 becomes 12; an empty field is left
                    // alone.
                    txtMessage.getText().delete((txtMessage.getText().length() - 1), txtMessage.getText().length());
                }
                break;
            }

            case R.id.btnZero: {
                // append changes the field's own Editable and setText applies it again, so each
                // digit goes on the end of the current text; the other digit cases work the same
                // way.
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_0)));
                break;
            }

            case R.id.btnOne: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_1)));
                break;
            }

            case R.id.btnTwo: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_2)));
                break;
            }

            case R.id.btnThree: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_3)));
                break;
            }

            case R.id.btnFour: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_4)));
                break;
            }

            case R.id.btnFive: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_5)));
                break;
            }

            case R.id.btnSix: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_6)));
                break;
            }

            case R.id.btnSeven: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_7)));
                break;
            }

            case R.id.btnEight: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_8)));
                break;
            }

            case R.id.btnNine: {
                txtMessage.setText(txtMessage.getText().append(getString(R.string.lbl_9)));
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean retVal = false;

        // Only the back button is handled; returning false for other views lets normal long-click
        // handling go on.
        if (view != null && view.getId() == R.id.btnBack && txtMessage != null) {
            txtMessage.setText("");
            retVal = true;
        }

        return retVal;
    }

    private void sendMessage(String command) {
        // An empty command sends nothing but still dismisses the dialog. A custom success message
        // is used only if it is not blank; otherwise, for example, prefix ZQ with command 12
        // toasts "Message sent: ZQ12".
        if ((command != null) && (!"".equals(command))) {
            boolean sent = MsgManager.sendMessage((commandPrefix + command), false);
            if (sent) {
                if ((successMessage != null) && !"".equals(successMessage.trim())) {
                    ToastUtils.show(getContext(), successMessage);
                } else {
                    ToastUtils.show(getContext(), "Message sent: " + commandPrefix + command);
                }
            } else {
                ToastUtils.showError(getContext(), "Message Failed");
            }
        }

        dismiss();
    }

    public void setSuccessMessage(String message) {
        this.successMessage = message;
    }

    public void setButtonLabel(String text) {
        this.buttonLabel = text;
    }

    public void setCommandPrefix(String cmdPrefix) {
        if (cmdPrefix == null) {
            cmdPrefix = "";
        }

        commandPrefix = cmdPrefix.trim();
    }

    /**
     * Resolves the string through the dialog's context, since Dialog has no getString of its own.
     */
    private String getString(int id) {
        Resources res = getContext().getResources();
        return res.getString(id);
    }
}
