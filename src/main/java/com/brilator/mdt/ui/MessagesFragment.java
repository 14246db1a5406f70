/*
 * Shows a list of canned driver messages and sends the one the driver picks, prefixed with "DM ",
 * through MsgManager. The list comes from OrdersMonitorService when it returns entries. Otherwise
 * it comes from a string-array resource chosen by fleet id, falling back to the generic array.
 * onResume builds the adapter, and onItemClick records the chosen row in selectedIndex, which
 * onPause and onCreateView reset to -1. forceMessage is passed through unchanged to
 * MsgManager.sendMessage.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.util.TopLightUtils;

import java.util.List;

public class MessagesFragment extends Fragment implements BaseFragment,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    private ListView msgList;
    /**
     * Row picked in the list, or -1 when none; the send button refuses to send at -1.
     */
    private int selectedIndex = -1;
    /**
     * True once the list came from OrdersMonitorService; while it is false, each onResume tries
     * that source again.
     */
    private boolean fromDB = false;
    private String[] driverMessages = null;
	/**
	 * Passed as the second argument of MsgManager.sendMessage for every message sent from this
	 * screen.
	 */
	private boolean forceMessage = false;

    public boolean isForceMessage() {
		return forceMessage;
	}

	public void setForceMessage(boolean forceMessage) {
		this.forceMessage = forceMessage;
	}

	private void initDriverMessages() {
        
        String msgPostFix;
        // The fleet id picks the resource name, so fleet "12" looks up array driver_msgs_12;
        // without cab data the generic array is used.
        if( AppManager.getCabData() != null ) {
            msgPostFix = AppManager.getCabData().getFleetId();
        }
        else {
            msgPostFix = "generic";
        }

        try {
            // getIdentifier returns 0 for an unknown name, and getStringArray then throws, landing
            // in the catch that loads the generic array.
            int resId = getResources().getIdentifier("driver_msgs_" + msgPostFix, "array", getActivity().getPackageName());
            driverMessages = getResources().getStringArray(resId);
        }
        catch(Exception e) {
            int resId = R.array.driver_msgs_generic;
            driverMessages = getResources().getStringArray(resId);
        }
    }

    /**
     * A null or empty service list leaves driverMessages as it was but clears fromDB, so the next
     * onResume looks again.
     */
    public void reloadDriverMessages() {
        List<String> messages = OrdersMonitorService.getDriverMessages();
        if (messages != null && !messages.isEmpty()) {
            fromDB = true;
            driverMessages = messages.toArray(new String[0]);
        } else {
            fromDB = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;
        // Any failure while inflating or wiring is logged, and the method returns whatever view it
        // had, possibly null.
        try {
            view = inflater.inflate(R.layout.messages_fragment, container,
                    false);
            Log.i("MessagesFragment", "CREATE");
            
            Button btn = (Button) view.findViewById(R.id.btn_send_message);
            btn.setOnClickListener(this);
            btn = (Button) view.findViewById(R.id.btn_toplight_test);
            btn.setOnClickListener(this);
            btn = (Button) view.findViewById(R.id.btn_close);
            btn.setOnClickListener(this);

            // The manual-message button may be absent from the layout, hence the null check before
            // it is shown or hidden.
            btn = (Button) view.findViewById(R.id.btn_manual_msg);
            if( btn != null ) {
                // show Manual Msg button for North Cabs.
                if( AppManager.isNorthCab() ) {
                	btn.setVisibility(View.VISIBLE);
            		btn.setOnClickListener(this);
                }
                else {
                    btn.setVisibility(View.GONE);
                }
            }
            
            selectedIndex = -1;
            msgList = (ListView) view.findViewById(R.id.msg_list_options);
            msgList.setOnItemClickListener(this);

            UIManager.getInstance(getActivity()).setCurrentFragment(this);

        } catch (Exception e) {
            Log.e("onCreateView", e.toString());
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Asks AppManager to refresh the list before the service is read below.
        AppManager.retrieveDriverMessagesList();

        // A list already loaded from the service is kept. A resource list is replaced as soon as
        // the service has entries.
        if (driverMessages == null || !fromDB) {
            List<String> messages = OrdersMonitorService.getDriverMessages();
            if (messages != null && !messages.isEmpty()) {
                fromDB = true;
                driverMessages = messages.toArray(new String[0]);
            } else {
                initDriverMessages();
            }
        }

        if (driverMessages != null) {

            ArrayAdapter<String> msgs;
            msgs = new ArrayAdapter<String>(getActivity(),
                    R.layout.driver_msg_list_row, driverMessages);

            // A new adapter wrapping the current array is attached on each resume.
            msgList.setAdapter(msgs);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (msgList != null) {
            msgList.clearChoices();
        }
        // Clearing the selection on pause means a row chosen before leaving cannot be sent after
        // returning.
        selectedIndex = -1;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.w("DriverMessages", "onDestroy()");

    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.btn_send_message:
                if (selectedIndex != -1) {
                    String message = (String) msgList
                            .getItemAtPosition(selectedIndex);
                    Log.d("MessagesFragment", message);
                    
                    // Each message gets a "DM " prefix, and success or failure is reported from
                    // sendMessage's return value.
                    boolean sent = MsgManager.sendMessage("DM " + message, forceMessage);
                    if (sent) {
                        AppManager.showMessage(getString(R.string.msg_sent));
                    } else
                        AppManager.showErrorMessage(getString(R.string.msg_failed));
                } else {
                    AppManager.showErrorMessage(getString(R.string.NO_MSG_SELECTED));
                }
                break;

            case R.id.btn_toplight_test:
                TopLightUtils.displayMessage("TEST", true, true);
                break;
            case R.id.btn_close:
                // Closes by going through the activity's back handling rather than removing the
                // fragment directly.
                UIManager.getInstance(getActivity()).getActivity().onBackPressed();
                break;
            case R.id.btn_manual_msg:
                // Free-text messages open only while PositionProvider reports the vehicle not
                // moving; otherwise the driver is told to stop first.
                if( !PositionProvider.isMoving() )
                    UIManager.getInstance(getActivity()).showDriverMessagesDialog();
                else
                    AppManager.showAndSpeakMessage(R.string.msg_must_be_stopped);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {

        // Consumes every long press it receives, so no default long-press action follows.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        selectedIndex = position;

    }

	@Override
	public boolean isBackAllowed() {
		return true;
	}

}
