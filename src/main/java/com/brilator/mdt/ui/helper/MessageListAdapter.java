/*
 * Shows ListMessageBean items as rows with an HH:mm time and the message text. New items go to the
 * front by default. When maxCapacity is positive the list is capped by dropping its last entry
 * before each insert at the limit. One flag enables or disables all rows at once.
 */
package com.brilator.mdt.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilator.mdt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	/**
	 * The row built most recently; getView returns this field, so a call that builds nothing
	 * returns the previous row.
	 */
	private View row = null;
	private Context context;
	private List<ListMessageBean> values;
	private boolean enabled = false;
	/**
	 * Zero or less means no cap; that is the default.
	 */
	private int maxCapacity = -1;

	public MessageListAdapter(Context context, List<ListMessageBean> values) {
		this.context = context;
		this.values = values;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}

	public void setEnabled(boolean enabled) {		
		this.enabled = enabled;
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	
	@Override
	public int getCount() {
		return values != null ? values.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {

		return values != null && values.size() > arg0 ? values.get(arg0) : null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		if (values != null && values.size() > position) {
			final ListMessageBean msgBean = values.get(position);
			if (msgBean != null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on each call instead of reusing convertView.
				convertView = row = inflater.inflate(R.layout.msg_list_row, parent, false);
				TextView txtTime = (TextView) row.findViewById(R.id.msg_main_time);
				TextView txtText = (TextView) row.findViewById(R.id.msg_main_text);
	
				if (msgBean.getTime() != null) {
					txtTime.setText(sdf.format(msgBean.getTime()));
				}				
				if (msgBean.getText() != null) {
					txtText.setText(msgBean.getText());
				}
			}
		}		
		return row;
	}
	
	private void verifyValues() {
		if (values == null) {
			values = new ArrayList<ListMessageBean>();
		}
	}
	
	public void addItem(ListMessageBean item) {
		// Index 0 puts the newest message first.
		addItem(0, item);						
	}
	
	public void addItem(int position, ListMessageBean item) {
		verifyValues();
		if (item != null) {
			// With 3 items, position 10 is clamped to 3 and -2 to 0.
			if (position > values.size()) {
				position = values.size();
			} else if (position < 0) {
				position = 0;
			}
			
			// At the cap, the last entry is removed so the size never grows past maxCapacity.
			if (maxCapacity > 0 && values.size() >= maxCapacity) {
				//trim excess
				values.remove(values.size() - 1);
			}
			
			// Math.min re-clamps after the trim. With a cap of 2, items [a,b] and position 2, b is
			// removed, the size drops to 1, and the new item goes to index 1, giving [a,new].
			values.add(Math.min(position, values.size()), item);
		}
	}

	/**
	 * Unlike addItem, clear notifies the view itself.
	 */
	public void clear() {
		if (values != null) {
			values.clear();
			notifyDataSetChanged();
		}
	}
}
