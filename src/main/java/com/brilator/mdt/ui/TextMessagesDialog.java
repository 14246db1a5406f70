/*
 * Dialog that lets the driver pick one of the supplied text messages from a spinner and send it
 * for one leg of a school order. The constructor keeps the order, the leg index and the message
 * list, and onCreate builds the view and fills the spinner from that list. Send dismisses the
 * dialog and passes the chosen message's contents, minutes to wait and status to SchoolOrderUtils,
 * while Cancel only dismisses it.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.brilator.mdt.R;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.ui.helper.TextMessageListAdapter;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.mdt.util.ToastUtils;

import java.util.List;

public class TextMessagesDialog extends Dialog
    implements android.widget.AdapterView.OnItemSelectedListener {


    //=================================================================================
    // PRIVATE VARIABLES
    //=================================================================================
    private TextMessageListAdapter adapter;
    /**
     * Filled by setupMessageList; it has no adapter when the message list is null or empty.
     */
    private Spinner msgSpinner;
    private SchoolOrderBean order;
    /**
     * Index of the order leg the text refers to, passed unchanged to the sender.
     */
    private int legIndex;
    private List<TextMessageBean> msgList;


    //=================================================================================
    // PUBLIC METHODS
    //=================================================================================


    public TextMessagesDialog(Context context, SchoolOrderBean order, int legIndex,
                              List<TextMessageBean> msgList) {
        super(context);
        this.order = order;
        this.legIndex = legIndex;
        this.msgList = msgList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflated without a parent, so the match-parent size is supplied explicitly in
        // setContentView.
        View view = this.getLayoutInflater().inflate(
                R.layout.dlg_text_message_list, null, false);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(view, p);
        this.msgSpinner = (Spinner)view.findViewById(R.id.msg_spinner);
        // Buttons are looked up on the dialog itself, which works only after setContentView has
        // run.
        Button btn = (Button)findViewById(R.id.btn_send);
        btn.setOnClickListener(v -> sendMessage());
        btn = (Button)findViewById(R.id.btn_cancel);
        btn.setOnClickListener(v -> dismiss());
        setupMessageList();
        super.setTitle("Send Text");
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
    }


    private void setupMessageList() {
        // With a null or empty list the spinner gets no adapter, so sendMessage later finds no
        // selection and shows a toast.
        if (this.msgList != null && this.msgList.isEmpty() == false) {
            if (adapter == null) {
                this.adapter = new TextMessageListAdapter(
                        this.getContext(), this.msgList);
            }
            this.msgSpinner.setAdapter(this.adapter);
            this.msgSpinner.setOnItemSelectedListener(this);
            // The first message starts selected, so Send works without the driver touching the
            // spinner.
            this.msgSpinner.setSelection(0);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }


    private void sendMessage() {
        // A selected position below zero means nothing is chosen, which is the case when the list
        // was empty.
        if (this.msgSpinner == null ||
                this.msgSpinner.getSelectedItemPosition() < 0) {
            ToastUtils.show(getContext(), "No message selected");
        } else {
            // The dialog closes before sending, so the text is sent even though the dialog is
            // already gone.
            dismiss();
            TextMessageBean bean = (TextMessageBean)msgSpinner.getItemAtPosition(
                    msgSpinner.getSelectedItemPosition());
            // The customer text uses the message's contents together with its minutes-to-wait and
            // status values.
            SchoolOrderUtils.sendTextToCustomer(
                    this.order, this.legIndex, bean.getContents(),
                    bean.getMinToWait(), bean.getStatus());
        }
    }

}
