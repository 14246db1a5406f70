/*
 * Shows a table of a school's past orders. The caller passes in the orders with setOrdersList.
 * onCreateView inflates the layout, hides the price heading in school-special mode and records how
 * many rows the table starts with. Each onResume then drops every row after that count and appends
 * one row per order, or a red "No Data" label when there are no orders. The fragment registers
 * itself with UIManager as the current fragment when its view is created.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.SchoolOrderReportBean;
import com.brilator.mdt.databeans.SchoolOrdersList;

public class SchoolPastOrdersFragment extends Fragment implements BaseFragment {
	
	private static final String TAG = "SchoolPastOrders";
	
	private static final int RED = Color.RED;
	
	private TableLayout tblOrders;
	/**
	 * Number of children tblOrders has right after inflation, such as header rows; onResume keeps
	 * these and removes only what follows, so repeated resumes don't stack duplicate rows.
	 */
	private int baseRowCount;
	/**
	 * Read on every onResume, so a list set after the fragment has resumed appears only on the
	 * next resume.
	 */
	private SchoolOrdersList ordersList;
	
	/**
	 * Alternating row backgrounds, picked by the row index modulo 2.
	 */
	private static final int[] rowColors = {
		Color.parseColor("#DBDBDB"),
		Color.parseColor("#EBEBEB")
	};
	
	public void setOrdersList(SchoolOrdersList orders) {
		this.ordersList = orders;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.school_past_orders_fragment, container, false);
		
		boolean schoolSpecial = AppManager.isSchoolSpecial();
		
		if(schoolSpecial) {
			View priceColView = view.findViewById(R.id.txt_price_heading);
			
			if(priceColView != null) {
				priceColView.setVisibility(View.GONE);
			}
		}
		
		tblOrders = (TableLayout)view.findViewById(R.id.tbl_order_data);
		// Must be counted before onResume adds any rows, or those rows would be kept as if they
		// were header rows.
		baseRowCount = tblOrders.getChildCount();
		
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
	
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(getActivity() != null) {
			// Removes the current child count minus baseRowCount; e.g. 1 header row and 3 rows
			// from before give removeViews(1, 3). This also clears an earlier "No Data" label.
			tblOrders.removeViews(baseRowCount, tblOrders.getChildCount() - baseRowCount);
			
			if(ordersList != null && ordersList.getOrders() != null &&
					ordersList.getOrders().size() > 0) {
				
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				
				if(inflater != null) {
					SchoolOrderReportBean orderBean = null;
					TableRow row = null;
					TextView txt = null;
					
					// Rows are added after the rows tblOrders held from its layout; rows from an
					// earlier resume were removed above.
					for(int i = 0; i < ordersList.getOrders().size(); i++) {
						orderBean = ordersList.getOrders().get(i);
						
						row = (TableRow)inflater.inflate(R.layout.school_past_orders_row, null);
						
						// i = 0 gets the first color, i = 1 the second, i = 2 the first again.
						row.setBackgroundColor(rowColors[i % 2]);
						
						txt = (TextView)row.findViewById(R.id.txt_pickup_date);
						// Date and time joined with a space; a null part shows as "null" through
						// string concatenation.
						txt.setText(orderBean.getPickupDate() +" " +orderBean.getPickupTime());
						
						txt = (TextView)row.findViewById(R.id.txt_student_name);
						txt.setText(orderBean.getStudentName());
						
						txt = (TextView)row.findViewById(R.id.txt_pickup_address);
						txt.setText(orderBean.getPickupAddress());
						
						txt = (TextView)row.findViewById(R.id.txt_order_status);
						txt.setText(orderBean.getOrderStatus());
						
						txt = (TextView)row.findViewById(R.id.txt_billing_status);
						txt.setText(orderBean.getBillingStatus());
						
						// Matches the heading hidden in onCreateView, so in school-special mode
						// the price cell keeps its text from the row layout.
						if(!AppManager.isSchoolSpecial()) {
							txt = (TextView)row.findViewById(R.id.txt_price);
							txt.setText(orderBean.getDriverPriceDisplay());
						}
						
						tblOrders.addView(row);
					}
					
					// Returning here skips the warning log at the end of the method.
					return;
				}
			}
			else {
				// Reached when the list is null, its orders are null, or it holds no orders.
				TextView tv = new TextView(getActivity());
				tv.setText("No Data");
				tv.setTextColor(RED);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
				ViewGroup.LayoutParams layoutParams =
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				tv.setLayoutParams(layoutParams);
				tblOrders.addView(tv);
				
				return;
			}
		}
		
		Log.w(TAG, "Cannot display data since getActivity() is null");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}
}
