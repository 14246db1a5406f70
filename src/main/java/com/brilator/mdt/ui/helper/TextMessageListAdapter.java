/*
 * Shows TextMessageBean items, one text line per row, reusing convertView when one is given; each
 * item's id comes from its bean.
 */
package com.brilator.mdt.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.util.AppUtils;

import java.util.List;

public class TextMessageListAdapter extends BaseAdapter {
	private Context context;
	private List<TextMessageBean> values;
	
	public TextMessageListAdapter(Context context, List<TextMessageBean> values) {
		this.context = context;
		this.values = values;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		View rowView = null;
		TextView txt;
		
		if (values != null && values.size() > position) {
			TextMessageBean bean = values.get(position);
			if (bean != null) {
				rowView = convertView;
				if (rowView == null) {
					rowView = LayoutInflater.from(context).inflate(R.layout.text_msg_list_item, parent, false);
				}
				txt = (TextView) rowView.findViewById(R.id.lbl_msg);					
				// A non-empty label is shown trimmed, so "  Yes " shows "Yes"; otherwise the
				// contents are shown as they are.
				txt.setText(AppUtils.isNotEmptyAndNull(bean.getLabel()) ? bean.getLabel().trim() : bean.getContents());				
			}
		}
		
		// Null when the position is out of range or the bean is null.
		return rowView;
	}

	@Override
	public Object getItem(int position) {
		return values != null && values.size() > position ? values.get(position) : null;
	}

	@Override
	public long getItemId(int position) {		
		// Uses the bean's id, or 0 when there is no bean at that position.
		return values != null && values.size() > position && values.get(position) != null ? values.get(position).getId() : 0;
	}

	@Override
	public int getCount() {
		return values != null ? values.size() : 0;
	}
}
