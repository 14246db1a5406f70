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

/**
 * The fragment that shows the order history messages in a list
 */
public class OrderHistoryFragment extends Fragment implements BaseFragment {

    /**
     * Static, so it holds the list from the most recently created view, shared by all instances.
     */
    private static ListView orderHistoryList = null;
    private MessageListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_history_fragment, container, false);

        // add the list
        OrderHistoryFragment.orderHistoryList = (ListView) v.findViewById(R.id.order_history_list);
        // The adapter must exist before setAdapter. initializeAdapter does nothing if one exists,
        // so a recreated view reuses the same adapter.
        initializeAdapter(getActivity());
        OrderHistoryFragment.orderHistoryList.setAdapter(adapter);

        // make sure to set the current fragment
        UIManager.getInstance(getActivity()).setCurrentFragment(this);

        // show order messages on UI
        showOrders();

        return v;
    }

    /**
     * Shows the order history on the UI
     */
    private void showOrders() {
        // When the map is null, the list is left as it is rather than cleared. TreeMap entries are
        // iterated in ascending timestamp order.
        TreeMap<Long, String> messages = AppManager.getOrderMessages();
        if (messages != null) {
            // clear the current list
            adapter.clear();

            // add the messages
            Set<Map.Entry<Long, String>> entries = messages.entrySet();
            for (Map.Entry<Long, String> entry : entries) {
                // Each message is posted separately to the UI thread, so the list fills in
                // asynchronously.
                this.addMessage(getActivity(), entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (OrderHistoryFragment.orderHistoryList != null) {
            OrderHistoryFragment.orderHistoryList.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onDestroyView() {
        // release the list only if it belongs to this fragment's view
        View v = getView();
        if (v != null && v.findViewById(R.id.order_history_list) == OrderHistoryFragment.orderHistoryList) {
            OrderHistoryFragment.orderHistoryList = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean isBackAllowed() {
        // allow navigation back
        return true;
    }

    private void initializeAdapter(Activity activity) {
        if (adapter == null) {
            adapter = new MessageListAdapter(activity, null);

            // disable the selection on the list items
            adapter.setEnabled(false);
        }
    }

    /**
     * Adds the passed message to the list
     *
     * @param activity the activity whose UI thread updates the list
     * @param timestamp the message time in milliseconds
     * @param message the message text
     */
    public void addMessage(final Activity activity, final long timestamp, final String message) {
        // Safe to call from any thread because the update is posted to the UI thread. The adapter
        // is created here if this runs before onCreateView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializeAdapter(activity);
                adapter.addItem(new ListMessageBean(new Date(timestamp), message));
                adapter.notifyDataSetChanged();

                // Scrolls only while the fragment is shown.
                if (isVisible()) {
                    OrderHistoryFragment.orderHistoryList.smoothScrollToPosition(0);
                }
            }
        });
    }

    /**
     * Gets the current messages count on the form
     *
     * @return the number of messages in the list
     */
    public int getCount() {
        int count = 0;

        // Returns 0 before the adapter exists. Adds that are still queued on the UI thread are not
        // counted yet.
        if (adapter != null) {
            count = adapter.getCount();
        }

        return count;
    }
}
