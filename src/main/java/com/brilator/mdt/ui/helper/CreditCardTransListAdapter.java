/*
 * Lists PaymentBean transactions, each row showing a date and time, the amount and the approval
 * code, plus a print button. The button opens a dialog that prints a driver or customer copy
 * through PrintUtils. A separator on a row is shown when the next item falls on a different day of
 * the year, or when the bean asks for one. Items are appended at the end by default. The print
 * dialog is kept in a field so that opening a new one dismisses the old one.
 */
package com.brilator.mdt.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.PrintUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class CreditCardTransListAdapter extends BaseAdapter {
    /**
     * For example, 1:05 PM on March 4 formats as "03/04 01:05PM".
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mma", Locale.US);
    /**
     * The row built most recently; getView returns this field, so a call that builds nothing
     * returns the previous row.
     */
    private View row = null;
    private Context context;
    private List<PaymentBean> values;
    /**
     * Starts false, so rows are not enabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private AlertDialog messageDialog;

    public CreditCardTransListAdapter(Context context, List<PaymentBean> values) {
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
        Log.d("CCList", "showing trans at position " + position);
        if (values != null && values.size() > position) {
            final PaymentBean paymentBean = values.get(position);
            if (paymentBean != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // Inflating fresh on each call means the separator starts at its layout
                    // default, and only the two checks below can turn it on.
                    convertView = row = inflater.inflate(R.layout.cc_list_item, parent, false);
                    TextView txtTime = (TextView) row.findViewById(R.id.txt_datetime);
                    TextView txtText = (TextView) row.findViewById(R.id.txt_details);
                    // A time of zero or less skips both the time text and the date comparison, but
                    // the amount is still shown.
                    if (paymentBean.getTime() > 0) {
                        final Calendar transDate = Calendar.getInstance();
                        transDate.setTimeInMillis(paymentBean.getTime());
                        txtTime.setText(sdf.format(transDate.getTime()));
                        // Only an item followed by another item is compared. If the next row's day
                        // of year differs, for example 11:50 PM on the 3rd followed by 8:00 AM on
                        // the 2nd, this row shows the separator.
                        if (values.size() > position + 1) {
                            // Any exception from reading the next item, such as a null bean, is
                            // swallowed and leaves the separator hidden.
                            try {
                                PaymentBean tmp = values.get(position + 1);
                                final Calendar tmpDate = Calendar.getInstance();
                                tmpDate.setTimeInMillis(tmp.getTime());
                                if (transDate.get(Calendar.DAY_OF_YEAR) != tmpDate.get(Calendar.DAY_OF_YEAR)) {
                                    //separate rows by date
                                    View view = row.findViewById(R.id.separator);
                                    if (view != null) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                //swallow
                            }
                        }

                    }
                    String text = "Amount: $" + AppUtils.formatNumberToCurrency(paymentBean.getTotal()) + ", Approval Code: " + paymentBean.getApprovalCode();
                    txtText.setText(text);
                    Button btn = (Button) row.findViewById(R.id.btn_print);
                    // The lambda captures this row's bean, so each button prints its own
                    // transaction.
                    btn.setOnClickListener(v -> {
                        showPrintOptions(paymentBean);
                    });
                    // The bean's own flag shows the separator whatever the date check found.
                    if (paymentBean.isAddSeparator()) {
                        View view = row.findViewById(R.id.separator);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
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

    public void addItem(PaymentBean item) {
        // -1 is out of range, so this overload always appends.
        addItem(-1, item);
    }

    public void addItem(int position, PaymentBean item) {
        verifyValues();
        if (item != null) {
            // Out-of-range positions append instead of clamping: position 7 on 3 items goes to
            // index 3, and so does -1. Position equal to size also ends up at the end through
            // add(position, item).
            if (position > values.size() || position < 0) {
                values.add(item);
            } else {
                // No notifyDataSetChanged here; the caller must refresh the view.
                values.add(position, item);
            }
        }
    }

    public void clear() {
        if (values != null) {
            values.clear();
            notifyDataSetChanged();
        }
    }

    public void showPrintOptions(final PaymentBean paymentBean) {
        // Dismissing the stored dialog keeps at most one print dialog from this adapter on screen.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_print_title)
                .setMessage(R.string.dlg_print_message)
                .setPositiveButton(R.string.btnDriver, new DialogInterface.OnClickListener() {
                    // The positive button prints the driver copy and the negative button prints
                    // the customer copy; each then closes the dialog.
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        PrintUtils.printDriverCopy(paymentBean, context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btnCustomer, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        PrintUtils.printCustomerCopy(paymentBean, context);
                        dialog.dismiss();
                    }
                });


        //keep the dialog in a field so it can be dismissed later
        messageDialog = dialogBuilder.create();
        // Stretches the positive and negative buttons to share the width; there is no neutral
        // button to adjust.
        messageDialog.setOnShowListener(new GenericOnShowListener(true, true, false));
        messageDialog.show();
    }
}
