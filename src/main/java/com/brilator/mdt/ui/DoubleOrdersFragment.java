/*
 * Lists double orders, one inflated card per order, with actions for each. Callers hand in the
 * orders with setOrders, and onResume calls refreshOrderInfo. That method clears the container and
 * builds a card for each order through addToLayout. Each card shows the order's details and opens
 * the map screen from the pickup or destination text. The rate texts open payment, and four
 * buttons send order messages through MsgManager or AppManager depending on the order status.
 */
package com.brilator.mdt.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;

import java.util.List;

public class DoubleOrdersFragment extends Fragment implements BaseFragment {

  private final String TAG = "DoubleOrdersFragment";

  private ViewGroup mainLayout;
  /**
   * Set from outside; refreshOrderInfo reads it as given, so changes show at the next refresh or
   * resume.
   */
  private List<DoubleOrderDetailBean> orders;

  public void setOrders(List<DoubleOrderDetailBean> orders) {
    this.orders = orders;
  }

  public List<DoubleOrderDetailBean> getOrders() {
    return orders;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View vi = inflater.inflate(R.layout.double_orders_fragment, container, false);
    // Cards are added to this container, which refreshOrderInfo empties and refills.
    this.mainLayout = (ViewGroup) vi.findViewById(R.id.double_orders_main_layout);

    UIManager.getInstance(getActivity()).setCurrentFragment(this);

    return vi;
  }

  public void refreshOrderInfo() {
    // A null orders list or a missing container leaves the layout as it was, while an empty list
    // replaces it with a red notice.
    if (mainLayout != null && orders != null) {

      // Cleared first so repeated refreshes do not stack cards from earlier calls.
      mainLayout.removeAllViews();

      if (orders.size() > 0) {
        for (int i = 0; i < orders.size(); i++) {
          DoubleOrderDetailBean order = orders.get(i);


          // A failing card is logged and skipped so the remaining orders still appear.
          try {
            if (order != null) {
              // Numbers cards from 1: the first order gets index 1, shown in its card's
              // order-number text.
              addToLayout(mainLayout, order, i + 1);
            } else {
              Log.w(TAG, "failed to add order to layout, order is null");
            }
          } catch (Exception e) {
            Log.w(TAG, "failed to add order to layout, order id '" + order.getOrderId() + "'", e);
          }
        }
      } else {
        TextView txt = new TextView(getActivity());
        txt.setTextColor(Color.RED);
        txt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        txt.setText("No Double Orders Found!");
        mainLayout.addView(txt);
      }
    }
  }

  private void addToLayout(ViewGroup viewGroup, final DoubleOrderDetailBean order, int index) {
    if (order != null) {

      // Inflated without a parent; the card gets its layout params when it is added to mainLayout
      // at the end.
      View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
              .inflate(R.layout.double_order_layout, null);

      TextView txt = (TextView) view.findViewById(R.id.txt_order_number);
      txt.setText(String.valueOf(index));

      txt = (TextView) view.findViewById(R.id.txt_conf);
      // Confirmation, callback number and pickup date are set as given, without trimming.
      txt.setText(order.getConfNumber());
      txt.invalidate();

      txt = (TextView) view.findViewById(R.id.txt_callback_number);
      txt.setText(order.getCallbackNumber());
      txt.invalidate();

      txt = (TextView) view.findViewById(R.id.txt_scheduled_date);
      txt.setText(order.getDesiredPickupDate());
      txt.invalidate();

      // A null or blank customer name leaves the layout's default text.
      if (order.getCustomerName() != null && !"".equals(order.getCustomerName().trim())) {
        txt = (TextView) view.findViewById(R.id.txt_customer_name);
        txt.setText(order.getCustomerName().trim());
        txt.invalidate();
      }

      // The pickup address is a public place name, with its entrance if any, or else the first
      // street line, followed by the city and then the state when present. Example: place
      // "Airport", entrance "Door 3", city "Springfield", state "IL" gives "Airport, Door 3,
      // Springfield, IL". With no place, street "12 Main St" and no state, it gives "12 Main St,
      // Springfield".
      final StringBuilder pickupAddress = new StringBuilder();
      if (order.getPickupPublicPlaceName() != null && !"".equals(order.getPickupPublicPlaceName().trim())) {
        pickupAddress.append(order.getPickupPublicPlaceName().trim());
        if (order.getPublicPlaceEntrance() != null && !"".equals(order.getPublicPlaceEntrance().trim())) {
          pickupAddress.append(", ");
          pickupAddress.append(order.getPublicPlaceEntrance().trim());
        }
        pickupAddress.append(", ");
      } else if (order.getPickupStreet1() != null && !"".equals(order.getPickupStreet1().trim())) {
        pickupAddress.append(order.getPickupStreet1().trim());
        pickupAddress.append(", ");
      }
      pickupAddress.append(order.getPickupCityName());
      if (order.getPickupState() != null && !"".equals(order.getPickupState().trim())) {
        pickupAddress.append(", ");
        pickupAddress.append(order.getPickupState().trim());
      }

      txt = (TextView) view.findViewById(R.id.txt_pickup);
      txt.setText(pickupAddress.toString());
      // The lambda reads the builder when tapped; the builder is final and not changed after this
      // point, so the map gets the shown text.
      txt.setOnClickListener(v -> UIManager.getInstance(getActivity()).showMapScreen(pickupAddress.toString()));
      txt.invalidate();

      // The destination is the first street line, a comma, then the city, with no trimming or
      // blank checks.
      StringBuilder destAddress = new StringBuilder();
      destAddress.append(order.getDestStreet1());
      destAddress.append(", ");
      destAddress.append(order.getDestCityName());
      txt = (TextView) view.findViewById(R.id.txt_dest);
      txt.setText(destAddress.toString());

      txt.setOnClickListener(v -> UIManager.getInstance(getActivity()).showMapScreen(destAddress.toString()));

      txt.invalidate();

      // The special-instructions container is hidden with GONE when the text is null or blank, so
      // it takes no space.
      View v = view.findViewById(R.id.layout_special_instructions);
      if (order.getSpecialInstructions() != null && !"".equals(order.getSpecialInstructions().trim())) {
        v.setVisibility(View.VISIBLE);
        txt = (TextView) view.findViewById(R.id.txt_special_instructions);
        txt.setText(order.getSpecialInstructions().trim());
        txt.invalidate();
      } else {
        v.setVisibility(View.GONE);
      }

      View rateView = view.findViewById(R.id.layout_rate);
      // A layout without the rate container skips all rate handling.
      if (rateView != null) {
        if (order.getEstimatedRate() != null && !"".equals(order.getEstimatedRate().trim())) {
          rateView.setVisibility(View.VISIBLE);
          txt = (TextView) view.findViewById(R.id.txt_rate);
          txt.setVisibility(View.VISIBLE);
          txt.setText(order.getEstimatedRate().trim());
          // With a backseat monitor, tapping offers a choice between sending the rate to the
          // backseat and going to payment. Without one, it opens the fare entry screen with the
          // rate.
          txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (AppManager.hasBackseatMonitor()) {
                showPaymentOptions(order.getEstimatedRate().trim());
              } else {
                UIManager.getInstance(getActivity()).showFareEntryScreen(order.getEstimatedRate().trim());
              }
            }
          });
          txt.invalidate();

          txt = (TextView) view.findViewById(R.id.txt_discounted_rate);
          // The discounted rate can show only when the estimated rate is also present, because
          // this check sits inside that branch.
          if (order.getDiscountedRate() != null && !"".equals(order.getDiscountedRate().trim())) {
            txt.setVisibility(View.VISIBLE);
            txt.setText(order.getDiscountedRate().trim());
            txt.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (AppManager.hasBackseatMonitor()) {
                  showPaymentOptions(order.getDiscountedRate().trim());
                } else {
                  UIManager.getInstance(getActivity()).showFareEntryScreen(order.getDiscountedRate().trim());
                }
              }
            });
            txt.invalidate();
          } else {
            txt.setVisibility(View.GONE);
          }
        } else {
          rateView.setVisibility(View.GONE);
        }
      }

      // The four action buttons capture this card's order, so each acts on the order it was built
      // for.
      Button btnNoLoad = (Button) view.findViewById(R.id.btnNoLoad);
      btnNoLoad.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                       requestNoLoad(order);
                                     }
                                   }
      );

      Button btnCustomerCanceled = (Button) view.findViewById(R.id.btnCustomerCanceled);
      btnCustomerCanceled.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                 requestCustomerCanceled(order);
                                               }
                                             }
      );

      Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
      btnComplete.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                         requestCompleteOrder(order);
                                       }
                                     }
      );

      Button btnOrderProblem = (Button) view.findViewById(R.id.btn_order_problem);

      btnOrderProblem.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                             requestProblemWithOrder(order);
                                           }
                                         }
      );

      mainLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the cards on every resume, so the list follows the latest setOrders call.
    refreshOrderInfo();
  }

  /**
   * Asks for confirmation first. On Yes it sends "PROBDBL" followed by the order id, for example
   * "PROBDBL42" for id 42, whatever the order status; No only closes the dialog.
   */
  private void requestProblemWithOrder(final DoubleOrderDetailBean order) {
    AlertDialog alert = new AlertDialog.Builder(getActivity())
            .setTitle("Order Problem?")
            .setMessage("Do you really want to send problem message?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) dialog.dismiss();
                if (AppUtils.isInProgressOrderStatus(order.getOrderStatus())) {
                  MsgManager.sendMessage("PROBDBL" + order.getOrderId(), true);
                } else {
                  MsgManager.sendMessage("PROBDBL" + order.getOrderId(), true);
                }
              }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            })
            .create();
    alert.setOnShowListener(new GenericOnShowListener(true, true, false));
    alert.show();
  }

  /**
   * An order already in progress sends a fixed code instead of an order-specific message: "0" when
   * its status is "13" and "5811" for other in-progress statuses, both with false as the second
   * argument. Otherwise it sends "DBLNL" plus the order id with true, for example "DBLNL42".
   */
  private void requestNoLoad(final DoubleOrderDetailBean order) {
    if (AppUtils.isInProgressOrderStatus(order.getOrderStatus())) {
      if ("13".equals(order.getOrderStatus())) {
        MsgManager.sendMessage("0", false);
      } else {
        MsgManager.sendMessage("5811", false);
      }
    } else {
      MsgManager.sendMessage("DBLNL" + order.getOrderId(), true);
    }
  }


  /**
   * Follows the same status rules as requestNoLoad, differing only in the prefix "DBLCCN" for
   * orders not in progress.
   */
  private void requestCustomerCanceled(final DoubleOrderDetailBean order) {
    if (AppUtils.isInProgressOrderStatus(order.getOrderStatus())) {
      if ("13".equals(order.getOrderStatus())) {
        MsgManager.sendMessage("0", false);
      } else {
        MsgManager.sendMessage("5811", false);
      }
    } else {
      MsgManager.sendMessage("DBLCCN" + order.getOrderId(), true);
    }
  }

  /**
   * An in-progress order completes only with status "14", through processClearCab. Any other
   * in-progress status speaks an error and reloads the double orders list. Orders not in progress
   * send "DBLCO" plus the order id.
   */
  private void requestCompleteOrder(final DoubleOrderDetailBean order) {
    if (AppUtils.isInProgressOrderStatus(order.getOrderStatus())) {
      if ("14".equals(order.getOrderStatus())) {
        MsgManager.processClearCab(false);
      } else {
        AppManager.showAndSpeakErrorMessage("Order must be loaded to be completed.");
        AppManager.retrieveDoubleOrdersList(false, false);
      }
    } else {
      MsgManager.sendMessage("DBLCO" + order.getOrderId(), true);
    }
  }


  /**
   * Both shown callers pass an already trimmed rate, and each choice trims it again before use.
   * The dialog has no title and can be cancelled, which does nothing.
   */
  private void showPaymentOptions(final String rate) {

    AlertDialog dlg = new AlertDialog.Builder(getActivity())
            .setPositiveButton("Send To Backseat", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AppManager.sendRateToBackseatForPayment(rate.trim(), true);
              }
            }).setNegativeButton("Go to Payment", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                UIManager.getInstance(getActivity()).showFareEntryScreen(rate.trim());
              }
            })
            .setTitle(null)
            .setCancelable(true)
            .create();

    dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
    dlg.show();
  }

  @Override
  public boolean isBackAllowed() {
    return true;
  }

}
