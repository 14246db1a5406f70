/*
 * Sets up the address dialog once it is on screen. It replaces the positive button's click
 * handling with an AddressDialogClickListener that reads this object's fields. Because of that,
 * the dialog stays open while the address is invalid instead of closing on every press.
 */
package com.brilator.mdt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class AddressDialogShowListener implements DialogInterface.OnShowListener {

    final UIManager uiManager;
    final AlertDialog addressDialog;
    final EditText txtAddress;

    AddressDialogShowListener(UIManager manager,
                              AlertDialog dialog, EditText txtAddress) {
        this.uiManager = manager;
        this.addressDialog = dialog;
        this.txtAddress = txtAddress;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // AlertDialog buttons exist only after the dialog is shown, which is why this is done in
        // onShow rather than when the dialog is built.
        Button b = this.addressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the button's own click listener bypasses the dialog's automatic dismiss, leaving
        // dismissal to AddressDialogClickListener.
        b.setOnClickListener(new AddressDialogClickListener(this));
        // A weight of 1 lets the button share the row's width with its siblings.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        b.setLayoutParams(l);
    }
}
