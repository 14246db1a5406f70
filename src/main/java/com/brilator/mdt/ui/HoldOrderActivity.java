/*
 * Prompts the driver to accept or reject an order placed on hold, keeping the screen on while
 * shown. Address and optional time come from intent extras. The Accept and Reject buttons call
 * `AppManager.sendOnHoldOrderResponse` with the order id and then finish. `onCreate` passes its
 * launch intent to `onNewIntent`, so the first launch and any later intent take the same path. A
 * static flag that is true between `onResume` and `onPause` lets other code ask through
 * `isRunning` whether the prompt is in the foreground.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.util.AppUtils;

public class HoldOrderActivity extends Activity {

    private static final String TAG = "HoldOrderActivity";

    /**
     * Static, so it is shared by all instances and reflects whichever instance last resumed or
     * paused.
     */
    private static boolean running;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hold_order);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launch intent goes through the same handling as later intents delivered to a running
        // instance.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Address and time are filled only when the address key is present; the id is
                // checked separately, so an intent with an id but no address leaves the texts as
                // they were.
                if (extras.containsKey("on.hold.order.address")) {
                    final String address = extras.getString("on.hold.order.address");
                    final String time = extras.getString("on.hold.order.time");

                    TextView txtView = findViewById(R.id.txtHoldOrderAddress);
                    txtView.setText(address);

                    // The time is optional; when it is null or empty the time view keeps its
                    // previous text.
                    if (AppUtils.isNotEmptyAndNull(time)) {
                        txtView = findViewById(R.id.txtHoldOrderTime);
                        txtView.setText(time);
                    }
                }

                if (extras.containsKey("on.hold.order.id")) {
                    final int orderId = extras.getInt("on.hold.order.id");

                    Button btn = findViewById(R.id.btnAccept);
                    if (btn != null) {
                        // Each handled intent replaces both listeners, so the buttons always
                        // answer for the order id of the latest intent.
                        btn.setOnClickListener(v -> {
                            try {
                                AppManager.sendOnHoldOrderResponse(orderId, true);
                                // The activity closes only after the response call returns; if it
                                // throws, the error is logged and the prompt stays open so the
                                // driver can try again.
                                finish();
                            } catch (final Exception e) {
                                Log.w(TAG, "error while sending accepted message for hold order request for orderId '" + orderId + "' and closing the activity, error message '" + e.getMessage() + "'", e);
                            }
                        });
                    }
                    btn  = findViewById(R.id.btnReject);
                    if (btn != null) {
                        btn.setOnClickListener(v -> {
                            try {
                                AppManager.sendOnHoldOrderResponse(orderId, false);
                                finish();
                            } catch (final Exception e) {
                                Log.w(TAG, "error while sending rejected message for hold order request for orderId '" + orderId + "' and closing the activity, error message '" + e.getMessage() + "'", e);
                            }
                        });
                    }
                } else {
                    // Without an order id no response can be sent, so the prompt is closed right
                    // away.
                    Log.w(TAG, "orderId not found in the intent extras, cannot handle request");
                    finish();
                }
            } else {
                Log.w(TAG, "extras not found in the intent, cannot handle request");
                finish();
            }
        } catch (final Exception e) {
            // Any failure, such as a view missing from the layout, is only logged and leaves the
            // activity as it is.
            Log.w(TAG, "error while trying to show hold order request activity, error message '" + e.getMessage() + "'", e);
        }
    }
}
