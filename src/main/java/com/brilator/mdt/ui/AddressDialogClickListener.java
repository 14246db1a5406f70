/*
 * Validates the address typed into the navigation address dialog: a blank entry shows an error on
 * the field and keeps the dialog open, while a non-blank one starts navigation and closes the
 * dialog.
 */
package com.brilator.mdt.ui;

import android.view.View;

class AddressDialogClickListener implements View.OnClickListener {

    /**
     * Shared state holder giving access to the address field, the dialog and the UI manager.
     */
    final AddressDialogShowListener listener;

    AddressDialogClickListener(AddressDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String address = listener.txtAddress.getText().toString();
        // An entry made only of spaces counts as empty, so "   " is rejected just like "".
        if (address == null || "".equals(address.trim())) {
            listener.txtAddress.setError("Address Required!");
        } else {
            this.listener.uiManager.startNavigation(address);
            this.listener.addressDialog.dismiss();
        }
    }
}
