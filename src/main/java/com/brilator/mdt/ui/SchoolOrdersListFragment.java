/*
 * Displays a list of school orders under a summary count line. The orders come from setOrdersList.
 * onCreateView inflates the layout and registers this fragment with UIManager as the current one.
 * Each onResume builds a fresh adapter from the stored list and refreshes the summary.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.databeans.SchoolOrderBeanList;
import com.brilator.mdt.util.SchoolOrderListAdapter;

public class SchoolOrdersListFragment extends Fragment implements BaseFragment {

    private ListView ordersListView;

    private TextView txtOrderCount;

    private SchoolOrderListAdapter adapter;
	private SchoolOrderBeanList ordersList;

	/**
	 * Must be called before onResume runs, or the list shows no orders.
	 */
	public void setOrdersList(SchoolOrderBeanList orders) {
		this.ordersList = orders;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.school_orders_list_fragment, container, false);

		ordersListView = (ListView) view.findViewById(R.id.order_list_placeholder);
		txtOrderCount = (TextView) view.findViewById(R.id.txt_order_count);

		UIManager.getInstance(getActivity()).setCurrentFragment(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new adapter is built on every resume, so the list reflects whatever ordersList holds
		// at that moment; if no list has been set, it shows empty.
		adapter = new SchoolOrderListAdapter(getActivity(), R.id.order_list_placeholder);
		if (ordersList != null) {
			adapter.addAll(ordersList.getOrders());
		}

		// The summary is written only for a non-empty list; otherwise the view keeps its existing
		// text. For example, 5 orders with 2 open and 1 canceled give "Total Orders: 5 (2 Open, 1
		// Canceled)". With 0 open they give "Total Orders: 5 (1 Canceled)", and with neither count
		// above zero there are no parentheses.
		if (txtOrderCount != null && ordersList != null && ordersList.size() > 0) {
			int numOpen = ordersList.getNumOpenOrders();
			int numCanceled = ordersList.getNumCanceledOrders();
			String txt = "Total Orders: " + ordersList.size();

			if (numOpen > 0 || numCanceled > 0) {
			    txt += " (";

			    if (numOpen > 0) {
			        txt += numOpen + " Open";

			        if (numCanceled > 0) {
			            txt += ", " + numCanceled + " Canceled";
                    }
                } else if (numCanceled > 0) {
			        txt += numCanceled + " Canceled";
                }

			    txt += ")";
            }

			txtOrderCount.setText(txt);
		}

		ordersListView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean isBackAllowed() {
		// This fragment never blocks back navigation.
		return true;
	}
}
