/*
 * Shows a dialog where the driver types a free-text message and sends it through MsgManager with a
 * "DM " prefix. onCreate inflates the layout and wires the send button to sendMessage, which
 * reports success or failure through AppManager and then closes the dialog.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;

public class DriverMessagesDialog extends Dialog {
	private Button btnSend;
	
	
	public DriverMessagesDialog(final Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = getLayoutInflater();
		// The layout is inflated with no parent, so the MATCH_PARENT params passed to
		// setContentView decide the dialog content's size.
		View rootView = inflater.inflate(R.layout.dlg_driver_msgs, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(rootView, params);
		EditText txtMsg = (EditText) rootView.findViewById(R.id.txtMessage);
		if (txtMsg != null) {
			txtMsg.setVisibility(View.VISIBLE);
		}
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
	}
	

	private void sendMessage() {
		StringBuilder message = new StringBuilder();
		final EditText txt = (EditText) findViewById(R.id.txtMessage);
		// Whitespace-only text passes this check; the trimmed test below is what rejects it, and
		// in that case the dialog stays open and nothing is sent.
		if (txt != null && !"".equals(txt.getText().toString())) {
			message.append(txt.getText().toString());
		}
		
		
		if (!"".equals(message.toString().trim())) {
			// The text is sent untrimmed, so "  hi" goes out as "DM   hi"; the dialog is dismissed
			// whether the send succeeded or failed.
			boolean sent = MsgManager.sendMessage("DM "+message, false);
			if (sent) {
				AppManager.showMessage(getContext().getString(R.string.msg_sent));
			} else {
				AppManager.showErrorMessage(getContext().getString(R.string.msg_failed));
			}
			dismiss();
		}
		
	}
	
	
}
