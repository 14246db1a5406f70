/*
 * Keeps a list of broadcast messages, with the newest scrolled into view, plus an optional bid
 * button. Messages arrive through addMessage from any thread and are posted to the UI thread.
 * There the adapter is created on first use, so messages can be stored before or after the view
 * exists. The list view is held in a static field that onCreateView sets and onDestroyView clears.
 * The adapter lives on the fragment instance and survives view rebuilds.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.brilator.mdt.R;
import com.brilator.mdt.ui.helper.BroadcastMessageListAdapter;
import com.brilator.mdt.ui.helper.ListMessageBean;

import java.util.Date;

public class BroadcastMsgFragment extends Fragment implements BaseFragment, View.OnClickListener {

  private static ListView broadcastMsgList = null;
  private BroadcastMessageListAdapter adapter = null;
  private Button btnBid;
  /**
   * Read only in onResume, so a change through setShowBidButton shows at the next resume.
   */
  private boolean showBidButton = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View vi = inflater.inflate(R.layout.broadcast_msg_fragment, container, false);

    btnBid = (Button) vi.findViewById(R.id.btn_broadcast_bid);
    btnBid.setOnClickListener(this);

    broadcastMsgList = (ListView) vi.findViewById(R.id.msg_list_broadcast);
    initializeAdapter(getActivity());
    broadcastMsgList.setAdapter(adapter);

    UIManager.getInstance(getActivity()).setCurrentFragment(this);
    return vi;
  }

  @Override
  public void onDestroyView() {
    // release the list only if it belongs to this fragment's view
    View v = getView();
    if (v != null && v.findViewById(R.id.msg_list_broadcast) == broadcastMsgList) {
      broadcastMsgList = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (broadcastMsgList != null) {
      broadcastMsgList.smoothScrollToPosition(0);
    }

    if (btnBid != null) {
      // INVISIBLE rather than GONE keeps the button's space in the layout.
      btnBid.setVisibility(showBidButton ? View.VISIBLE : View.INVISIBLE);
    }

  }

  private void initializeAdapter(Activity activity) {
    // Builds the adapter once per fragment, disabled and with a capacity of 64, so onCreateView
    // and addMessage can call this in either order.
    if (adapter == null) {
      adapter = new BroadcastMessageListAdapter(activity, null /* no items */);
      adapter.setEnabled(false);
      adapter.setMaxCapacity(64);
    }
  }

  public void addMessage(final Activity activity, final long msgTimeStamp, final String msg) {
    activity.runOnUiThread(
            new Runnable() {
              public void run() {
                initializeAdapter(activity);
                adapter.addItem(new ListMessageBean(new Date(msgTimeStamp), msg));
                adapter.notifyDataSetChanged();
                // Scrolls only while the fragment is visible, when onCreateView has set the list
                // view.
                if (BroadcastMsgFragment.this.isVisible()) broadcastMsgList.smoothScrollToPosition(0);
              }
            });

  }

  public int getCount() {
    return adapter != null ? adapter.getCount() : 0;
  }

  @Override
  public boolean isBackAllowed() {
    return true;
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.btn_broadcast_bid:
        UIManager.getInstance(getActivity()).showInputDialog("Send Bid", "Bid", "5000", "Bid Sent");
        break;
      default:
        break;
    }

  }

  public void setShowBidButton(boolean showBidButton) {
    this.showBidButton = showBidButton;
  }
}
