/*
 * Shows the driver's assigned orders as rows in a table and offers a button to accept the next
 * ride. setOrdersList stores the list; onCreateView records how many children the table already
 * has and registers the fragment with UIManager. Each onResume removes every row past that count
 * and rebuilds one row per order, or a red "No Data" label when the list is null or empty, so the
 * list must be set before the fragment resumes. Row contents depend on AppManager.isNorthCab().
 * Each row with an order id and an allowed cab type gets a put-out button, which opens a confirm
 * dialog before calling AppManager.redispatchAssignedRide.
 */
package com.brilator.mdt.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.AssignedOrderBean;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AssignedOrdersFragment extends Fragment implements BaseFragment, View.OnClickListener {

    private static final String TAG = "AssignedOrders";
    /**
     * Row backgrounds alternate by index parity: even rows get the darker grey, odd rows the
     * lighter one.
     */
    private static final int rowColors[] = { Color.parseColor("#DBDBDB"), Color.parseColor("#EBEBEB")};
    /**
     * Parses stored dates in year-month-day 24-hour form and renders them as month abbreviation,
     * day and year, then a new line and a 12-hour time with an AM/PM marker.
     */
    private static final SimpleDateFormat origFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat targetFormat  = new SimpleDateFormat("MMM dd, yyyy\nhh:mma", Locale.US);
    
    /**
     * A null or empty list makes onResume show the "No Data" label.
     */
    private List<AssignedOrderBean> ordersList = null;
    private TableLayout tblOrders = null;
    /**
     * Number of children in the inflated table; onResume keeps these and removes only the rows
     * added after them.
     */
    private int baseChildCount = 0;
    
    public void setOrdersList(List<AssignedOrderBean> ordersList) {
        this.ordersList = ordersList;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.assigned_orders_fragment, container, false);
        tblOrders = (TableLayout) view.findViewById(R.id.tbl_order_data);
        baseChildCount = tblOrders.getChildCount();
        
        // Registers this fragment as the one UIManager currently shows.
        UIManager.getInstance(this.getActivity()).setCurrentFragment(this);
        
        Button btn = (Button) view.findViewById(R.id.btn_assigned_ride);
        btn.setOnClickListener(this);
        
        if (AppManager.isSouthCab()) {
            String str1 = "Accept Next Assigned Ride";
            String str2 = " OR ";
            String str3 = "Held Order";
            // "Accept Next Assigned Ride" has 25 characters, so the span covers indices 25 to 29,
            // exactly " OR ", which turns red; EXCLUSIVE_EXCLUSIVE keeps text added at either edge
            // out of the span.
            int start = str1.length();
            int end = start + str2.length();
            SpannableString spannableString = new SpannableString(str1 + str2 + str3);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            btn.setText(spannableString);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        
        if (this.getActivity() != null) {
            // Clears the rows or "No Data" label from the previous resume, so the table is not
            // duplicated.
            if (this.tblOrders.getChildCount() > baseChildCount) {
                this.tblOrders.removeViews(baseChildCount, this.tblOrders.getChildCount() - baseChildCount);
            }
            if (this.ordersList != null && this.ordersList.size() > 0) {
                LayoutInflater inflater = LayoutInflater.from(this.getActivity());
                if (inflater != null) {
                    for (int i=0; i < ordersList.size(); i++) {
                        // Each order has its own try, so a bad date or field drops only that row
                        // and logs its index.
                        try {
                            AssignedOrderBean bean = ordersList.get(i);
                            TableRow row = (TableRow) inflater.inflate(R.layout.assigned_orders_row, null);
                            row.setBackgroundColor(rowColors[i % 2]);
                            TextView txt = (TextView) row.findViewById(R.id.txt_pickup_date);
                            String date = bean.getDesiredPickupDate();
                            // A blank date leaves the view's default text; a date that does not
                            // parse throws, and the row is skipped.
                            if (date != null && !"".equals(date.trim())) {
                                date = targetFormat.format(origFormat.parse(date));
                                txt.setText(date);    
                            }
                            
                            if (!AppManager.isNorthCab()) {
                                //for north cab, don't show customer field
                                if (bean.getCustomerName() != null && !"".equals(bean.getCustomerName().trim())) {
                                    txt = (TextView) row.findViewById(R.id.txt_customer_name);
                                    txt.setText("Name: " + bean.getCustomerName());
                                    txt.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            txt = (TextView) row.findViewById(R.id.txt_pickup);
                            String tmpStr = "";
                            // Builds the pickup from street and city and cuts anything over 45
                            // characters to 42 plus "..."; a 50-character address shows its first
                            // 42 characters, then the dots. A public place name, cut the same way,
                            // goes on its own line above.
                            if (!AppManager.isNorthCab()) {
                                //for north cab, only show pickup city, not street #1
                                if (bean.getPickupStreet1() != null && !"".equals(bean.getPickupStreet1().trim())) {
                                    tmpStr += bean.getPickupStreet1().trim();
                                }
                                if (bean.getPickupCityName() != null && !"".equals(bean.getPickupCityName().trim())) {
                                    tmpStr += ", " + bean.getPickupCityName().trim();
                                }
                                if (tmpStr.length() > 45) {
                                    tmpStr = tmpStr.substring(0, 42) + "...";
                                }
                                if (bean.getPickupPublicPlaceName() != null && !"".equals(bean.getPickupPublicPlaceName().trim())) {
                                    if (bean.getPickupPublicPlaceName().trim().length() > 45) {
                                        tmpStr = bean.getPickupPublicPlaceName().trim().substring(0, 42) + "...\n" + tmpStr;  
                                    } else {
                                        tmpStr = bean.getPickupPublicPlaceName().trim() + "\n" + tmpStr;
                                    }
                                }
                            } else {
                                // North cab rows show only the pickup city, with no truncation.
                                if (bean.getPickupCityName() != null && !"".equals(bean.getPickupCityName().trim())) {
                                    tmpStr += bean.getPickupCityName().trim();
                                }
                            }
                            txt.setText("Pickup: " + tmpStr);
                            
                            // Flight info needs both airline and flight number; the view is
                            // null-checked because findViewById may not find it.
                            if (AppUtils.isNotEmptyAndNull(bean.getAirline()) && AppUtils.isNotEmptyAndNull(bean.getFlightNumber())) {
                                txt = (TextView) row.findViewById(R.id.txt_flight_info);
                                if (txt != null) {
                                    txt.setText("Airline: " + bean.getAirline() + ", Flight#: " + bean.getFlightNumber()); 
                                    txt.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            txt = (TextView) row.findViewById(R.id.txt_dest);
                            if (bean.getDestCityName() != null && !"".equals(bean.getDestCityName().trim())) {
                                txt.setText("Dest: " + bean.getDestCityName().trim());
                                txt.setVisibility(View.VISIBLE);
                            }
                            
                            txt = (TextView) row.findViewById(R.id.txt_rate);
                            // The estimated rate is shown as given, with no label or formatting.
                            txt.setText(bean.getEstimatedRate());
                            
                            // A status is shown only when its trimmed text has at least 4
                            // characters; shorter ones stay hidden.
                            if (AppUtils.isNotEmptyAndNull(bean.getStatus()) && bean.getStatus().trim().length() >= 4) {
                                txt = (TextView) row.findViewById(R.id.txt_order_status);
                                if (txt != null) {
                                    txt.setText("Status: "+bean.getStatus().trim());
                                    txt.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            // Final so that the dialog's Yes handler can capture it.
                            final String orderId = bean.getOrderId();
                            
                            //only show put out button for orders with an id and a cab type other than 8 or 18
                            if (orderId != null && !"".equals(orderId.trim()) && !"8".equals(bean.getCabTypeId()) && !"18".equals(bean.getCabTypeId())) {
                                Button btn = (Button) row.findViewById(R.id.btnPutOut);
                                btn.setVisibility(View.VISIBLE);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Redispatch only happens on Yes; No and dismissal leave
                                        // the order unchanged.
                                        AlertDialog dlg =  new AlertDialog.Builder(AssignedOrdersFragment.this.getActivity())
                                        .setTitle(R.string.confirm_dlg_title)
                                        .setMessage("Are you sure you want to put out your assigned ride?")
                                        .setPositiveButton(AssignedOrdersFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                AppManager.redispatchAssignedRide(orderId);
                                            }
                                        })
                                        .setNegativeButton(AssignedOrdersFragment.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // do nothing
                                            }
                                        }).create();
                                        dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
                                        dlg.show();
                                    }
                                });
                            }
                            // Added only after every field is set, so an exception above leaves
                            // the table without this row.
                            this.tblOrders.addView(row);    
                            
                        } catch (Exception ignore) {
                            Log.w(TAG, "Could not display order row " + i, ignore);
                        }
                    }
                } 
            } else {
                // Fills the width under the base rows, in red 25sp text; the next onResume removes
                // it.
                TextView tv = new TextView(this.getActivity());
                tv.setText("No Data");
                tv.setTextColor(Color.RED);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.tblOrders.addView(tv);                        
                
            }
        } else {
            Log.w(TAG, "Cannot display data since getActivity() is null");
        }
    }
    
    @Override
    public boolean isBackAllowed() {
        // Back is allowed, let the activity to process it
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_assigned_ride) {
            // Sends the fixed text "5102" through MsgManager; the result is not checked.
            MsgManager.sendMessage("5102", false);
        }
    }

}
