/*
 * Lets the user compose a school message from a preset list plus optional free text and sends it
 * through MsgManager with a "DMSCH " prefix. The order variant of the preset list is used when a
 * non-empty order number was passed to the constructor, otherwise the general one. The send button
 * calls sendMessage, which joins the parts, appends the order number and reports success or
 * failure. It then dismisses the dialog, but only when the joined text is not blank.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;

public class SchoolMessagesDialog extends Dialog {
	private Button btnSend;
	private Spinner msgSpinner;
	private Spinner hourSpinner;
	private Spinner minuteSpinner;
	private Spinner amPmSpinner;
	/**
	 * Even when true, the free-text box is hidden if PositionProvider reports movement; this is
	 * checked once, in onCreate.
	 */
	private boolean allowManualEntry = true;
	private String sfdcOrderNumber;
	
	public SchoolMessagesDialog(Context context, boolean allowManualEntry, String sfdcOrderNumber) {
		super(context);
		this.allowManualEntry = allowManualEntry;
		this.sfdcOrderNumber = sfdcOrderNumber;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View layout = getLayoutInflater().inflate(R.layout.dlg_school_msgs, null, false);
		android.view.ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout, layoutParams);
		
		// A null or empty order number selects the general list; whitespace is not trimmed at this
		// point.
		boolean isOrderMsgDlg = (sfdcOrderNumber != null && !"".equals(sfdcOrderNumber));
		
		//Spinner Adapter for Msgs List, which allows entering message from a pre-defined list
		msgSpinner = (Spinner)layout.findViewById(R.id.msg_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
			isOrderMsgDlg ? R.array.school_msgs_order : R.array.school_msgs_general,
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		msgSpinner.setAdapter(adapter);
		
		//TextBox to take manual input for MDT Messages
		EditText txtMsg = (EditText)layout.findViewById(R.id.txtMessage);
		if (txtMsg != null) {
			// manual entry only when allowed and the vehicle is not moving
			if (allowManualEntry && !PositionProvider.isMoving()) {
				txtMsg.setVisibility(View.VISIBLE);
			} else {
				txtMsg.setVisibility(View.GONE);
			}
		}
		
		// Found on the dialog rather than on layout, which works because setContentView has
		// already attached the layout.
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Opens the preset dropdown from code; it does nothing before onCreate runs, because
	 * msgSpinner is still null then.
	 */
	public void openMsgSpinner() {
		if (msgSpinner != null) {
			msgSpinner.performClick();
		}
	}
	
	private void sendMessage() {
		StringBuffer message = new StringBuffer();
		String messageStr = null;
		
		//Load Message from Messages Spinner
		int position = msgSpinner.getSelectedItemPosition();
		// Position 0 counts as no choice, so only later entries are added, each followed by a
		// space.
		if (position > 0) {
			Object selectedItem = msgSpinner.getItemAtPosition(position);
			message.append(selectedItem);
			message.append(" ");
		}
		
		//Load hour from Hour Spinner to messageStr
		if (hourSpinner != null) {
			// Each time spinner is read only if non-null; the time is added only when hour and
			// minute are both above position 0 and AM/PM has any selection, so "7", "30" and "PM"
			// add "7:30 PM ".
			position = hourSpinner.getSelectedItemPosition();
			if (position > 0) {
				Object selectedItem = hourSpinner.getItemAtPosition(position);
				messageStr = selectedItem.toString();
				//Load minute from Minute Spinner to messageStr
				if (minuteSpinner != null) {
					position = minuteSpinner.getSelectedItemPosition();
					if (position > 0) {
						selectedItem = minuteSpinner.getItemAtPosition(position);
						messageStr = messageStr + ":" + selectedItem.toString();
		
						//Load AM/PM from AM/PM Spinner and append the time to message
						if (amPmSpinner != null) {
							position = amPmSpinner.getSelectedItemPosition();
							if (position >= 0) {
								selectedItem = amPmSpinner.getItemAtPosition(position);
								message.append(messageStr);
								message.append(" ");
								message.append(selectedItem);
								message.append(" ");
							}
						}
					}
				}
			}
		}
		
		EditText txt = (EditText)findViewById(R.id.txtMessage);
		// Free text is added untrimmed after any preset and time parts.
		if (txt != null && !"".equals(txt.getText().toString())) {
			message.append(txt.getText().toString());
		}
		
		messageStr = message.toString();
		// Blank text sends nothing and leaves the dialog open; otherwise preset "Running late"
		// with order "A1" sends "DMSCH Running late , sfdcOrderNumber: A1".
		if (!"".equals(messageStr.trim())) {
			if (sfdcOrderNumber != null && !"".equals(sfdcOrderNumber.trim())) {
				// add sfdc order number to the end of the message
				message.append(", sfdcOrderNumber: ");
				message.append(sfdcOrderNumber.trim());
			}
			boolean sent = MsgManager.sendMessage("DMSCH " + message, false);
			if (sent) {
				AppManager.showMessage(getContext().getString(R.string.msg_sent));
			} else {
				AppManager.showErrorMessage(getContext().getString(R.string.msg_failed));
			}
			// Dismissed after either outcome, so a failed send also closes the dialog.
			dismiss();
		}
	}
}
