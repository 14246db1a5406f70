/*
 * Feeds a list view with one row per driver order, reusing row views through a holder kept in each
 * view's tag. getView inflates the row layout only when no recycled view is passed in, caches its
 * six text views, and then fills them from the order at that position. The desired pickup date
 * string is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown as a separate date and 12-hour
 * time. Any error while binding is logged, and the row is still returned.
 */
package com.brilator.mdt.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.databeans.DriverOrderBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DriverOrdersListAdapter extends ArrayAdapter<DriverOrderBean> {

	/**
	 * Holds the list passed to the constructor; getCount and getView read sizes and positions from
	 * this reference instead of asking the superclass.
	 */
	private List<DriverOrderBean> mOrdersList;
	private Context context;
	private String TAG = "DriverOrdersListAdapter : ";
	private boolean isTimeSorted;

	public DriverOrdersListAdapter(Context context, int resource,
			List<DriverOrderBean> objects) {
		super(context, resource, objects);
		mOrdersList = objects;
		this.context = context;
	}

	@Override
	public int getCount() {
		return mOrdersList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		try {
			if (convertView == null) {
				// The context given to the constructor must be an Activity here, because its
				// layout inflater is used to build new rows.
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.driver_orders_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.customerName = (TextView) convertView
						.findViewById(R.id.txt_customer_name);
				viewHolder.orderConfNum = (TextView) convertView
						.findViewById(R.id.txt_order_confNum);
				viewHolder.orderPickupAddress = (TextView) convertView
						.findViewById(R.id.txt_order_pickup_address);
				viewHolder.orderDropOffAddress = (TextView) convertView
						.findViewById(R.id.txt_order_dropoff_address);
				viewHolder.orderDate = (TextView) convertView
						.findViewById(R.id.txt_order_date);
				viewHolder.orderTime = (TextView) convertView
						.findViewById(R.id.txt_order_time);
				// Storing the holder in the tag lets a recycled view skip the findViewById lookups
				// on later calls.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			DriverOrderBean driverOrderBean = mOrdersList.get(position);
			viewHolder.customerName.setText(driverOrderBean.getCustomerName());
			viewHolder.orderConfNum.setText("Conf: "
					+ driverOrderBean.getConfNumber());
			viewHolder.orderPickupAddress.setText(" Pickup: "
					+ driverOrderBean.getPickupStreet() + ", "
					+ driverOrderBean.getPickupCity());
			viewHolder.orderDropOffAddress.setText("Dest: "
					+ driverOrderBean.getDesitnationStreet() + ", "
					+ driverOrderBean.getDestinationCity());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm a");
			// Both texts are cleared before parsing, so a recycled row shows blanks rather than an
			// earlier order's date and time when the parse below throws.
			viewHolder.orderDate.setText("");
			viewHolder.orderTime.setText("");
			Date orderDateTime = sdf.parse(driverOrderBean
					.getDesiredPickupDate());
			viewHolder.orderDate.setText(dateSdf.format(orderDateTime));
			// Example: a time part of 14:30:00 is shown as 02:30 PM by the "hh:mm a" pattern,
			// while the date part keeps the "yyyy-MM-dd" layout.
			viewHolder.orderTime.setText(timeSdf.format(orderDateTime));
		} catch (Exception ex) {
			// A date string that doesn't match the pattern ends up here. The row keeps the texts
			// already set and shows blank date and time.
			Log.e(TAG + "getView", ex.toString());
		}
		return convertView;
	}

	/**
	 * Holds the row's text views so each inflated row looks them up only once.
	 */
	public class ViewHolder {
		TextView customerName;
		TextView orderConfNum;
		TextView orderPickupAddress;
		TextView orderDropOffAddress;
		TextView orderDate;
		TextView orderTime;
	}

}
