/*
 * Lists the messages kept by AppManager.getQueueMessages in a read-only list, reusing the order
 * history layout and list view. showOrders clears the adapter and feeds each entry, in ascending
 * timestamp order, through addMessage. addMessage is public and can be called from outside: it
 * posts to the UI thread, creates the adapter lazily if needed, and adds one timestamped item. The
 * list scrolls back to the top when items are added while the fragment is visible and when the
 * fragment resumes.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.helper.ListMessageBean;
import com.brilator.mdt.ui.helper.MessageListAdapter;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QueueMessagesFragment extends Fragment implements BaseFragment {

    private MessageListAdapter adapter;
    private ListView queueMsgsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_history_fragment, container, false);
        queueMsgsList = view.findViewById(R.id.order_history_list);
        initializeAdapter(getActivity());

        queueMsgsList.setAdapter(adapter);

        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        // Runs after setAdapter, so the items added by showOrders go into the adapter that the
        // list displays.
        showOrders();


        return view;
    }

    private void showOrders() {
        TreeMap<Long, String> messages = AppManager.getQueueMessages();
        if (messages != null) {
            // Clears only when AppManager returns a map, so a null result leaves earlier items in
            // place.
            adapter.clear();
            Set<Map.Entry<Long, String>> entries = messages.entrySet();
            for (Map.Entry<Long, String> entry : entries) {
                addMessage(getActivity(), entry.getKey(), entry.getValue());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (queueMsgsList != null) {
            queueMsgsList.smoothScrollToPosition(0);
        }
    }

    private void initializeAdapter(Activity activity) {
        if (adapter == null) {
            adapter = new MessageListAdapter(activity, null);
            // Disabled so the queue messages appear in a list that does not respond to taps.
            adapter.setEnabled(false);
        }
    }

    public void addMessage(Activity activity, long timestamp, String message) {
        activity.runOnUiThread(
                () -> {
                    // Called here too because addMessage can run before onCreateView has created
                    // the adapter.
                    initializeAdapter(activity);

                    adapter.addItem(new ListMessageBean(new Date(timestamp), message));

                    adapter.notifyDataSetChanged();

                    // Scrolls only while the fragment is visible, because queueMsgsList is set
                    // only after onCreateView has run.
                    if (isVisible()) {
                        queueMsgsList.smoothScrollToPosition(0);
                    }
                });
    }

    @Override
    public boolean isBackAllowed() {
        return true;
    }

    public int getCount() {
        // Returns 0 until an adapter exists.
        return (adapter != null) ? adapter.getCount() : 0;
    }
}
