/*
 * Shows RateTypeBean items, each row with the rate's id and its per-mile rate, reusing convertView
 * when one is given. Item ids are the rate ids, and getPosition maps an id back to its index.
 * isEnabled reports every row as disabled while TaxiMeterService says the meter is running.
 */
package com.brilator.mdt.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.gps.meter.beans.RateTypeBean;
import com.brilator.mdt.util.AppUtils;

import java.util.List;

public class TaxiMeterRateListAdapter extends BaseAdapter {
    private Context context;
    private List<RateTypeBean> values;

    public TaxiMeterRateListAdapter(Context context, List<RateTypeBean> values) {
        this.context = context;
        this.values = values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        TextView txt;

        if (values != null && values.size() > position) {
            RateTypeBean bean = values.get(position);
            if (bean != null) {
                // Both text views are overwritten below, so a reused row shows no old content.
                rowView = convertView;
                if (rowView == null) {
                    rowView = LayoutInflater.from(context).inflate(R.layout.rate_type_list_item, parent, false);
                }
                txt = (TextView) rowView.findViewById(R.id.txt_rate_type);
                // The rate id itself is the row's label text.
                txt.setText(Integer.toString(bean.getId()));

                txt = (TextView) rowView.findViewById(R.id.txt_rate);
                // The rate is converted to double and formatted by AppUtils, then wrapped as "
                // ($…/mi)".
                txt.setText(" ($" + AppUtils.formatNumberToCurrency(bean.getRate().doubleValue()) + "/mi)");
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
        // Uses the bean's rate id, or 0 when there is no bean at that position.
        return values != null && values.size() > position && values.get(position) != null ? values.get(position).getId() : 0;
    }

    @Override
    public int getCount() {
        return values != null ? values.size() : 0;
    }

    /**
     * Linear search returning the first index whose id matches, or -1 if none matches. The list
     * and its entries must be non-null here, since nothing is checked.
     */
    public int getPosition(int rateId) {
        int retVal = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getId() == rateId) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    @Override
    public boolean isEnabled(int arg0) {
        // No row can be selected while the meter is reported as running.
        return TaxiMeterService.isMeterRunning() ? false : true;
    }
}
