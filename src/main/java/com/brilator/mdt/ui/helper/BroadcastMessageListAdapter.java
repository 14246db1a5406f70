/*
 * Shows ListMessageBean items as list rows with an HH:mm time and the message text. When AppUtils
 * finds a numeric zone keypad in the text, the row also gets a button that sends a bid for that
 * zone through MsgManager. New items go to the front by default, and when maxCapacity is set the
 * last entry is dropped before each insert at the limit. If the constructor got a null list, the
 * backing list is created on the first add. One flag, set through setEnabled, decides whether
 * every row is enabled or none is.
 */
package com.brilator.mdt.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BroadcastMessageListAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares this formatter, and getView is its only user.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Holds the row built most recently by getView, which returns this field. A call that builds
     * nothing returns the previous row, or null before any row was built.
     */
    private View row = null;
    private Context context;
    private List<ListMessageBean> values;
    private boolean enabled = false;
    /**
     * Any value of zero or less means no cap, which is the default; addItem only trims when this
     * is positive.
     */
    private int maxCapacity = -1;

    public BroadcastMessageListAdapter(Context context, List<ListMessageBean> values) {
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

        // A null list or an index past the end gives null instead of an exception.
        return values != null && values.size() > arg0 ? values.get(arg0) : null;
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (values != null && values.size() > position) {
            final ListMessageBean msgBean = values.get(position);
            if (msgBean != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // A fresh row is inflated on each call and convertView is not reused, so the
                    // button's visibility and click listener never carry over from an earlier row.
                    convertView = row = inflater.inflate(R.layout.broadcast_msg_list_row, parent, false);
                    TextView txtTime = (TextView) row.findViewById(R.id.msg_main_time);
                    TextView txtText = (TextView) row.findViewById(R.id.msg_main_text);
                    Button btn = (Button) row.findViewById(R.id.btn_bid);

                    if (msgBean.getTime() != null) {
                        txtTime.setText(sdf.format(msgBean.getTime()));
                    }
                    String text = msgBean.getText();
                    if (text != null) {
                        txtText.setText(text);
                        //check for zone bidding
                        String keypad = AppUtils.extractZoneKeypad(text);
                        // A null or empty keypad leaves the button as the layout defines it.
                        if (AppUtils.isNotEmptyAndNull(keypad)) {
                            //we have a zone
                            try {
                                //verify it is a number
                                Integer.valueOf(keypad);
                                //we have a valid number
                                btn.setVisibility(View.VISIBLE);
                                // Integer.valueOf above throws for non-numeric text such as "A1",
                                // and the catch swallows it before the button is shown. For "12"
                                // the button appears, and it sends "5000" followed by the
                                // extracted string, so "12" gives "500012". The unparsed string is
                                // used, so a leading zero stays in the message.
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Feedback appears only when sendMessage returns true.
                                        // Depending on the AppManager flag, it is either spoken
                                        // and shown through AppManager or shown as a toast.
                                        if (MsgManager.sendMessage("5000" + keypad, false)) {
                                            if (AppManager.isNorthCab()) {
                                                AppManager.showAndSpeakMessage("Bid sent for all orders in zone " + keypad);
                                            } else {
                                                ToastUtils.show(context, "Bid Sent for zone: " + keypad);
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                //we dont have a valid zone number
                            }
                        }
                    }
                }
            }
        }
        return row;
    }

    private void verifyValues() {
        if (values == null) {
            values = new ArrayList<>();
        }
    }

    public void addItem(ListMessageBean item) {
        // Index 0 puts the newest item at the top of the list.
        addItem(0, item);
    }

    public void addItem(int position, ListMessageBean item) {
        verifyValues();
        if (item != null) {
            // Out-of-range positions are clamped rather than rejected: with 3 items, position 10
            // becomes 3 and -2 becomes 0.
            if (position > values.size()) {
                position = values.size();
            } else if (position < 0) {
                position = 0;
            }

            // The last element is removed so the size stays at the cap. With a cap of 3 and items
            // [a,b,c], c is dropped before the new item goes in.
            if (maxCapacity > 0 && values.size() >= maxCapacity) {
                //trim excess
                values.remove(values.size() - 1);
                // Removal can leave position past the end: with a cap of 3, position 3 on [a,b,c]
                // becomes 2 once c is gone.
                position = Math.min(position, values.size());
            }
            // No notifyDataSetChanged here, unlike clear, so the caller must refresh the view
            // after adding.
            values.add(position, item);
        }
    }

    public void clear() {
        if (values != null) {
            values.clear();
            notifyDataSetChanged();
        }
    }
}
