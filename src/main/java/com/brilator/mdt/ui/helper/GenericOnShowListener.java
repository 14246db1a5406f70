/*
 * When an AlertDialog is shown, gives each button chosen at construction (positive, negative,
 * neutral) wrap-content layout params with weight 1. The chosen buttons therefore share the button
 * bar's spare width equally. The flags are fixed in the constructor and read once per show.
 */
package com.brilator.mdt.ui.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class GenericOnShowListener implements DialogInterface.OnShowListener {
    private boolean adjPositiveBtn = false;
    private boolean adjNegativeBtn = false;
    private boolean adjNeutralBtn = false;

    public GenericOnShowListener(boolean adjustPositive, boolean adjustNegative, boolean adjustNeutral) {
        adjPositiveBtn = adjustPositive;
        adjNegativeBtn = adjustNegative;
        adjNeutralBtn = adjustNeutral;
    }

    public void onShow(DialogInterface dlgInterface) {
        // One params object goes to every adjusted button, and each gets weight 1f, so two
        // adjusted buttons split the spare space evenly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (adjPositiveBtn || adjNegativeBtn || adjNeutralBtn) {
            if (adjPositiveBtn) {
                // The cast expects an android.app.AlertDialog; any other dialog type throws
                // ClassCastException. getButton returns null for a button the dialog never set,
                // hence the null checks.
                Button btn = ((AlertDialog) dlgInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setLayoutParams(params);
                    btn.invalidate();
                }
            }
            if (adjNegativeBtn) {
                Button btn = ((AlertDialog) dlgInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setLayoutParams(params);
                    btn.invalidate();
                }
            }
            if (adjNeutralBtn) {
                Button btn = ((AlertDialog) dlgInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btn != null) {
                    btn.setLayoutParams(params);
                    btn.invalidate();
                }
            }
        }
    }
}
