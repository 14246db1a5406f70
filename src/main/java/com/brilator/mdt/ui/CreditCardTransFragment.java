/*
 * Shows a list of credit card payments with their summed total. A caller hands in the payments
 * through setTransList. Every onResume then binds the adapter to the list view, scrolls to the top
 * and writes the total, which initializeAdapter computes from the list. The last-week button
 * leaves the screen through the activity's back action and then asks AppManager to fetch the
 * payment list again.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.ui.helper.CreditCardTransListAdapter;
import com.brilator.mdt.util.AppUtils;

import java.util.List;

public class CreditCardTransFragment extends Fragment implements BaseFragment,
                                                                 View.OnClickListener {


  private ListView ccTransListView;
  private CreditCardTransListAdapter adapter;
  private List<PaymentBean> transList;
  private TextView txtTotal;
  /**
   * Sum of getTotal over the shown payments. It starts at 0 and changes only when the adapter is
   * built or its items are replaced.
   */
  private double totalAmount;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View vi = inflater.inflate(R.layout.cc_transactions_fragment, container, false);
    Button btn = (Button) vi.findViewById(R.id.btn_last_week);
    if (btn != null) btn.setOnClickListener(this);

    this.ccTransListView = (ListView) vi.findViewById(R.id.cc_list);
    txtTotal = (TextView) vi.findViewById(R.id.txt_total);

    UIManager.getInstance(getActivity()).setCurrentFragment(this);
    return vi;
  }

  @Override
  public void onResume() {
    super.onResume();
    showTransList();
  }

  private void showTransList() {
    if (ccTransListView != null) {
      // Runs before setAdapter so that a list handed in since the last resume is already loaded.
      initializeAdapter(getActivity(), transList);
      ccTransListView.setAdapter(adapter);
      ccTransListView.smoothScrollToPosition(0);
      if (txtTotal != null) {
        // Example: payments of 10.50 and 4.50 give totalAmount 15.0, shown as "Total: $" followed
        // by AppUtils' currency format of 15.0.
        txtTotal.setText("Total: $" + AppUtils.formatNumberToCurrency(totalAmount));
      }
    }
  }

  /**
   * The first call builds the adapter and the total from the list. Later calls replace items and
   * total only when the list has entries; a null or empty list keeps the previous ones.
   */
  private void initializeAdapter(Activity activity, List<PaymentBean> transList) {
    if (adapter == null) {
      adapter = new CreditCardTransListAdapter(activity, transList);
      adapter.setEnabled(false);
      if (transList != null) {
        for (PaymentBean trans : transList) {
          totalAmount += trans.getTotal();
        }
      }
    } else {
      if (transList != null && !transList.isEmpty()) {
        adapter.clear();
        // Reset before summing so the new total does not add onto the previous one.
        totalAmount = 0;
        for (PaymentBean trans : transList) {
          adapter.addItem(trans);
          totalAmount += trans.getTotal();
        }
        adapter.notifyDataSetChanged();
        if (ccTransListView != null) {
          ccTransListView.smoothScrollToPosition(0);
        }
      }
    }
  }

  public void setTransList(List<PaymentBean> transList) {
    this.transList = transList;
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
    if (v != null && v.getId() == R.id.btn_last_week) {
      // A failure of the back action is logged, not thrown, so the refetch below still runs.
      try {
        getActivity().onBackPressed();
      } catch (Exception e) {
        Log.w("CCTrans", "error onBackPressed(), error message '" + e.getMessage() + "'", e);
      }
      AppManager.retrieveCreditCardPaymentList(true);
    }

  }
}
