/*
 * Coordinates the MDT activity's screens, dialogs and action-bar widgets, as a process-wide
 * singleton bound to whichever Activity was last given to createInstance or setActivity. Screen
 * changes go through showFragment, which swaps fragments in the single main container and records
 * the new current fragment; it refuses to switch while the taxi meter is up without an order. Most
 * show... methods only create or reuse a fragment, hand it data and call showFragment. Dialogs,
 * toasts, labels and navigation or web intents are mostly posted to the UI thread and skipped when
 * no activity is bound. Commands picked in dialogs go out through MsgManager.sendMessage, and
 * several dialogs share the static messageDialog, so a new one dismisses the one still showing.
 */
package com.brilator.mdt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.adapters.DriverOrdersListAdapter;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.audio.AudioService;
import com.brilator.mdt.databeans.AssignedOrderBean;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.DriverOrderBean;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.databeans.SchoolOrderBeanList;
import com.brilator.mdt.databeans.SchoolOrdersList;
import com.brilator.mdt.databeans.TextMessageBean;
import com.brilator.mdt.databeans.ZoneInfoDataBean;
import com.brilator.mdt.databeans.ZoneQueryDataBean;
import com.brilator.mdt.loc.PositionProvider;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.speech.BidSpeechRecognitionDialog;
import com.brilator.mdt.speech.SpeechService;
import com.brilator.mdt.swipe.BTSwipeFragment;
import com.brilator.mdt.swipe.SwipeFragment;
import com.brilator.mdt.tasks.BSMConfigUpdater;
import com.brilator.mdt.tasks.BSMConnectivityMonitorTask;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.AudioUtils;
import com.brilator.mdt.util.BroadcastMessage;
import com.brilator.mdt.util.NotificationUtils;
import com.brilator.mdt.util.ToastUtils;
import com.brilator.mdt.util.TopLightUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UIManager {

    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = UIManager.class.getSimpleName();

    /**
     * The single shared instance. Each createInstance call replaces it and destroy clears it, so
     * code holding an old reference keeps working against that instance's own activity and
     * fragments.
     */
    private static UIManager instance = null;
    /**
     * Hosts the fragment container and is used for every runOnUiThread post, dialog and intent.
     * Most methods return early or skip work when it is null.
     */
    private Activity activity;
    /**
     * Last fragment committed by showFragment(Fragment, ...) or passed to setCurrentFragment.
     * Identity checks against it decide whether a screen is already showing, whether movement
     * updates may take over, and whether the taxi meter blocks changes.
     */
    private Fragment currentFragment = null;
    /**
     * Set from outside through setVisible. showHoldOrderScreen and showWebPage open their
     * activities directly only while it is true or while their activity is already running.
     */
    private boolean visible = false;
    /**
     * Created on first use by showDoubleOrdersScreen. Until then it stays null, so it compares
     * equal to a null currentFragment in showMovementScreen.
     */
    private DoubleOrdersFragment doubleOrdersFrag;

    /**
     * Fragments created here are reused for the life of this manager, so data set on them through
     * setters carries over between showings. The null ones below are created on first request and
     * then reused.
     */
    private StartupFragment startupFrag = new StartupFragment();
    private MainFragment mainFrag = new MainFragment();
    private BroadcastMsgFragment broadcastFrag = new BroadcastMsgFragment();
    private OrderHistoryFragment ordersFrag = new OrderHistoryFragment();
    private QueueMessagesFragment queueMsgsFrag = new QueueMessagesFragment();
    private LoginFragment loginFrag = null;
    private SettingsFragment settingsFrag = null;
    private OrderMatchedFragment matchedFrag = null;
    private OrderAcceptedFragment acceptedFrag = null;
    private OnSiteFragment onSiteFrag = null;
    private OrderLoadedFragment loadedFrag = null;
    private MessagesFragment messagesFrag = null;
    private OptionsFragment optionsFrag = null;
    private TaxiMeterFragment taxiMeterFrag = null;
    private OrderOptionsFragment orderOptionsFrag = null;
    private MovementFragment movementFrag = null;
    private FareEntryFragment fareFrag = null;
    private BTSwipeFragment btSwipeFrag = new BTSwipeFragment();
    private final SchoolOrdersListFragment schoolOrdersListFragment = new SchoolOrdersListFragment();
    private final SchoolPastOrdersFragment pastSchoolOrdersFragment = new SchoolPastOrdersFragment();
    private SchoolCurrentOrderFragment schoolCurrentOrderFragment = new SchoolCurrentOrderFragment();
    private AssignedOrdersFragment assignedOrdersFragment = new AssignedOrdersFragment();
    private final ZoneQueryMapFragment zoneQueryMapFragment = new ZoneQueryMapFragment();
    private CreditCardTransFragment ccTransFragment = new CreditCardTransFragment();
    private GenericWebsiteFragment genericWebsiteFrag = null;

    /**
     * Last load/no-load confirmation shown, kept so the next request can dismiss it first.
     */
    private SchoolOrderConfirmLoadNoLoadDialog dlgSchLoadNoload = null;
    private boolean checkSchoolInProgressOrders = false;

    /**
     * These dialogs are static, so they outlive any single UIManager. A manager created for a new
     * activity can still find and dismiss a dialog opened by the previous one.
     */
    private static ProgressDialog breakDialog = null;
    /**
     * Shared by the message, options, airport-return and audio dialogs. Each of them dismisses a
     * still-showing one before storing its own dialog here, so at most one of these is tracked at
     * a time.
     */
    private static AlertDialog messageDialog = null;
    private static ProgressDialog gpsWarningDialog = null;

    /**
     * Static executor for the periodic config updater; a new one is created only when it is
     * missing or has been shut down.
     */
    private static ScheduledExecutorService scheduledExecutorService = null;

    /**
     * Private, so instances come only from createInstance or getInstance(Activity).
     */
    private UIManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always builds a fresh instance, even when one exists. The old one is dropped after a
     * warning, and its lazily created fragments and state go with it.
     */
    public static synchronized UIManager createInstance(Activity activity) {
        if (instance != null) {
            Log.w(TAG, "createInstance:Instance already available");
        }
        instance = new UIManager(activity);
        return instance;
    }

    public static synchronized UIManager getInstance() {
        return instance;
    }

    /**
     * Creates the singleton only when none exists and an activity is supplied. With a null
     * activity and no instance it returns null. With an existing instance the argument is ignored,
     * even if it differs from the stored activity.
     */
    public static synchronized UIManager getInstance(Activity activity) {
        if (instance == null && activity != null) {
            createInstance(activity);
            Log.w(TAG, "instance was null and the provided activity is not null, instance created " + "with activity: " + activity.getClass()
                    .getName());
        }
        return instance;
    }

    /**
     * Package-private, so only the ui package can clear the singleton. getInstance() then returns
     * null until one of the create paths runs again.
     */
    static synchronized void destroy() {
        instance = null;
    }

    /**
     * Rebinds this manager to another activity without touching its fragments. It returns the
     * static singleton for chaining, not necessarily this object.
     */
    public UIManager setActivity(Activity activity) {
        this.activity = activity;
        return instance;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Shorthand that commits allowing state loss and without reload, so asking for the fragment
     * already on screen does nothing.
     */
    public void showFragment(Fragment fragment, boolean addToStack) {
        showFragment(fragment, addToStack, true, false);
    }

    /**
     * Returns false and switches to the startup screen when there is no status data or the driver
     * is logged out. It gates showing the main screen.
     */
    private boolean processLoggedIn() {
        boolean isLoggedIn = true;
        if (AppManager.getStatusData() == null || AppManager.getStatusData().isLogOut()) {
            isLoggedIn = false;
            showStartupScreen();
        }
        return isLoggedIn;
    }

    public void showFragment(Fragment fragment, boolean addToStack, boolean allowStateLoss) {
        showFragment(fragment, addToStack, allowStateLoss, false);
    }

    /**
     * Core screen switch for every show... method that takes a Fragment. It returns without change
     * when the fragment or activity is null or when shouldChangeScreen forbids the change. Asking
     * for the fragment that is already current and visible is skipped unless reload is set.
     */
    public void showFragment(Fragment fragment, boolean addToStack, boolean allowStateLoss, boolean reload) {
        if (fragment == null || activity == null || !shouldChangeScreen()) {
            Log.d(TAG, "showFragment() not showing");
            return;
        }

        Fragment curFragment = getCurrentFragment();
        boolean isVisible = false;
        // Same fragment already current and visible: without reload nothing happens. With reload
        // it is put in again, and when addToStack is also set a back press is issued first.
        if (curFragment != null && curFragment == fragment  && curFragment.isVisible()) {
            if (!reload) {
                return;
            }
            isVisible = true;
        }

        if (isVisible && addToStack) {
            activity.onBackPressed();
        }

        Log.d(TAG, "calling show() to show fragment, isAdded: " + fragment.isAdded() + ", isHidden: "
                + fragment.isHidden() + ", isDetached: " + fragment.isDetached() + ", isVisible: " + fragment.isVisible());

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

        // A fragment instance can be attached only once. A reused fragment that is still added is
        // therefore removed in this same transaction before replace adds it back.
        if (fragment.isAdded()) {
            ft.remove(fragment);
        }

        // Removing the previous screen is wrapped on its own, so a failure there is only logged
        // and the new screen still goes in.
        if (curFragment != null) {
            try {
                ft.remove(curFragment);
            }
            catch (Exception ex) {
                Log.e(TAG, "Error Removing Fragment" + ex.getMessage());
            }
        }

        ft.replace(R.id.main_fragment_container, fragment);
        if (addToStack) {
            ft.addToBackStack(null);
        }
        // Recorded before the commit, which runs asynchronously. Checks of currentFragment right
        // after this call see the new screen even though it may not be attached yet.
        setCurrentFragment(fragment);

        // commit() throws IllegalStateException once the activity has saved its state.
        // commitAllowingStateLoss avoids that, at the cost that the change can be lost if the
        // activity is restored.
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        }
        else {
            ft.commit();
        }
    }

    /**
     * Switches screens by layout id, mapped through getFragment. Unlike the Fragment overload, it
     * does not record currentFragment, remove the old screen or add a back-stack entry. Ids of
     * zero or below, and unmapped ids, do nothing.
     */
    public void showFragment(int id) {
        if (id <= 0 || activity == null || !shouldChangeScreen()) {
            Log.d(TAG, "showFragment() not showing");
            return;
        }

        Fragment fragment = getFragment(id);
        if (fragment != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.replace(R.id.main_fragment_container, fragment);
            ft.commit();
        }
    }

    /**
     * Maps a layout resource id to its screen. Startup and main return the shared fragments, login
     * gets a new instance on every call, and any other id gives null.
     */
    private Fragment getFragment(int id) {
        if (id == R.layout.startup_fragment) {
            return startupFrag;
        }
        else if (id == R.layout.main_fragment) {
            return mainFrag;
        }
        else if (id == R.layout.login_fragment) {
            return new LoginFragment();
        }
        return null;
    }

    /**
     * Bring the MDT application to front. This is done by relaunching the application using the default intent
     */
    public void bringToFront() {
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        // SINGLE_TOP lets a MainActivity already at the top of its task receive the intent instead
        // of a second copy being created.
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.getApplicationContext().startActivity(intent);
        }
        else {
            Log.d(TAG, "cannot bring MDT to front, activity reference is null");
        }
    }

    /**
     * Bring the MDT application to front by moving its running task to the front
     */
    public void bringMDTToFront() {
        if (activity != null) {
            try {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    // Looks at up to 10 running tasks and moves each one whose top activity's
                    // package equals MainActivity.packageName to the front. With several matches,
                    // the last one moved ends up frontmost. Any exception is only logged.
                    List<ActivityManager.RunningTaskInfo> tasklist = am.getRunningTasks(10);
                    if (!tasklist.isEmpty()) {
                        int nSize = tasklist.size();
                        for (int i = 0; i < nSize; i++) {
                            ActivityManager.RunningTaskInfo taskinfo = ((ActivityManager.RunningTaskInfo) tasklist.get(i));
                            if (taskinfo.topActivity.getPackageName().equals(MainActivity.packageName)) {
                                am.moveTaskToFront(taskinfo.id, 0);
                            }
                        }
                    }
                }
                else {
                    Log.w(TAG, "bringMDTToFront() - failed to get reference to the ActivityManager service");
                }
            }
            catch (Exception ex) {
                Log.d(TAG, "error while trying to bring application to front - error message '" + ex.getMessage() + "'", ex);
            }
        }
        else {
            Log.d(TAG, "cannot show main screen, activity reference is null");
        }
    }

    /**
     * Runs BSMConfigUpdater at once and then every 10 minutes on the shared single-thread
     * executor. Each call adds another repeating task, so calling it twice runs two updates per
     * period.
     */
    public void startBSMConfigUpdater() {
        try {
            if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            }
            scheduledExecutorService.scheduleAtFixedRate(new BSMConfigUpdater(), 0, 10L, TimeUnit.MINUTES);
        }
        catch (Exception ex) {
            Log.d(TAG, "error while trying to schedule BSM Config updater", ex);
        }
    }

    public void startBSMConnectionMonitor() {
        try {
            // The monitor loops on its own thread, so it is started, not scheduled.
            new BSMConnectivityMonitorTask().start();
        }
        catch (Exception ex) {
            Log.d(TAG, "error while trying to start BSM connection monitor", ex);
        }
    }

    /**
     * Returns 0 when the broadcast fragment is absent; otherwise it returns whatever count that
     * fragment reports.
     */
    int getBroadcastMsgCount() {
        int count = 0;
        if (broadcastFrag != null) {
            count = broadcastFrag.getCount();
        }
        return count;
    }

    public void showStartupScreen() {
        showFragment(startupFrag, false);
    }

    /**
     * Optionally relaunches the app to the foreground first. It then shows the main screen,
     * subject to the login gate, and clears the top light only when asked.
     */
    public void showMainScreen(boolean bringToFront, boolean clearTopLight) {
        if (bringToFront) {
            bringToFront();
        }
        showMainScreen();
        if(clearTopLight) {
            TopLightUtils.clear();
        }
    }

    /**
     * A logged-out driver is sent to the startup screen instead; otherwise the main fragment is
     * pushed onto the back stack.
     */
    public void showMainScreen() {
        if (!processLoggedIn()) {
            return;
        }
        showFragment(mainFrag, true);
    }

    /**
     * Updates the custom action-bar title on the UI thread, rendering it from HTML markup when
     * isHtml is set. A null title or activity does nothing.
     */
    public void displayTitle(final String title, final boolean isHtml) {
        if (title == null || activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    TextView txt = (TextView) activity.findViewById(R.id.txtAactionBarTitle);
                    if (isHtml) {
                        txt.setText(Html.fromHtml(title));
                    }
                    else {
                        txt.setText(title);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the double-order state on the UI thread. The list screen is opened when showOrders
     * is set, or refreshed when it is already the visible current screen. The action-bar badge
     * shows the count.
     */
    public void updateDoubleOrders(List<DoubleOrderDetailBean> orders, boolean showOrders) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    // Example: with showOrders false and the main screen up, the list screen is
                    // not opened; only the badge and the main-screen button are refreshed.
                    if(showOrders
                            || (doubleOrdersFrag != null
                                && doubleOrdersFrag == currentFragment
                                && doubleOrdersFrag.isVisible())) {
                        showDoubleOrdersScreen(orders);

                        // A spoken notice follows when a requested or visible list comes back
                        // empty. In that case showDoubleOrdersScreen has already gone back if the
                        // list screen was visible.
                        if(orders == null || orders.size()<=0) {
                            AppManager.showAndSpeakMessage(R.string.DBL_ORDERS_NOT_FOUND);
                        }
                    }

                    View view = activity.findViewById(R.id.dbl_orders);
                    if (view != null) {
                        // Example: three orders show "3" in the badge, which pulses between full
                        // and 20% opacity, 850 ms each way. The pulse runs until an empty list
                        // clears the animation and hides the badge.
                        if (orders != null && orders.size() > 0) {
                            view.setVisibility(View.VISIBLE);
                            TextView txt = (TextView) view.findViewById(R.id.txtNumDoubleOrders);
                            if (txt != null) {
                                txt.setText( String.format(Locale.US, "%d", orders.size()) );
                            }
                            Animation animation = new AlphaAnimation(1, 0.2f);
                            animation.setDuration(850); // Manage how long an animation should last
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            view.startAnimation(animation);
                        }
                        else {
                            view.clearAnimation();
                            view.setVisibility(View.GONE);
                        }

                        // The main screen's own double-orders button is refreshed only while the
                        // main screen is current and visible.
                        if (mainFrag != null
                                && mainFrag == currentFragment
                                && mainFrag.isVisible()) {
                            mainFrag.showHideDoubleOrdersButton();
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends " Cab: " and the number to whatever the version label already holds, so each call
     * adds another suffix; "v1" becomes "v1 Cab: 12".
     */
    public void displayCabNumber(final String cabNumber) {
        if (cabNumber == null || activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    TextView txtVersion = (TextView) activity.findViewById(R.id.txtVersion);
                    if (txtVersion != null) {
                        txtVersion.setText(txtVersion.getText().toString() + " Cab: " + cabNumber);
                    }
                }
            }
        });
    }

    /**
     * Makes the rating label visible and sets its text; a null rating leaves the label unchanged.
     */
    void displayDriverRating(final String rating) {
        if (rating == null || activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    TextView txtRating = (TextView) activity.findViewById(R.id.txtDriverRating);
                    if (txtRating != null) {
                        txtRating.setVisibility(View.VISIBLE);
                        txtRating.setText(rating);
                    }
                }
            }
        });
    }

    /**
     * Returns early only when both values are blank. Only points reach the label: "120" shows
     * "Pts: 120", and blank points hide the label even if headupPoints is set.
     */
    public void displayRewardPoints(final String points, final String headupPoints) {
        if ( (points == null || "".equals(points.trim()))
                && (headupPoints == null || "".equals(headupPoints.trim())) ) {
            return;
        }

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (activity != null) {
                TextView txtPoints = (TextView) activity.findViewById(R.id.txtRewardPoints);
                if (txtPoints != null) {
                    String txt = "";
                    if (points != null && !"".equals(points.trim())) {
                        txt += "Pts: " + points;
                    }
                    txtPoints.setText(txt.trim());
                    if (!"".equals(txt.trim())) {
                        txtPoints.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtPoints.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Both variant checks must pass before the hold-next-ride button is made visible. It is never
     * hidden here.
     */
    public void showActionBarHoldOrderButton() {
        if (!AppManager.isAmericanTaxiOrBlue()) {
            return;
        }

        if (!AppManager.isSouthCab()) {
            return;
        }

        if (activity == null) {
            return;
        }

        try {
            activity.runOnUiThread(() -> {
                if (activity != null) {
                    Button btn = (Button) activity.findViewById(R.id.btnActionBarHoldNextRide);
                    if (btn != null) {
                        btn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        catch(Exception ex) {
            Log.w(TAG, "error while showing hold assigned ride button on the action bar, error message '" + ex.getMessage() + "'", ex);
        }
    }

    /**
     * Guarded by the same two variant checks. A non-blank category shows its row with "Category "
     * plus the trimmed value, so " B " gives "Category B"; blank or null hides the row and empties
     * the text.
     */
    public void displayDriverCategory(final String category) {
        if (!AppManager.isAmericanTaxiOrBlue()) {
            return;
        }

        if (!AppManager.isSouthCab()) {
            return;
        }

        if (activity == null) {
            return;
        }

        try {
            activity.runOnUiThread(() -> {
                if (activity != null) {
                    View row = (View) activity.findViewById(R.id.category_lbl_row);
                    TextView txt = (TextView) activity.findViewById(R.id.txt_driver_category);
                    if (row != null && txt != null) {
                        if (AppUtils.isNotEmptyAndNull(category)) {
                            txt.setText("Category " + category.trim());
                            row.setVisibility(View.VISIBLE);
                        }
                        else {
                            txt.setText("");
                            row.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        catch(Exception ex) {
            Log.w(TAG, "error while showing hold assigned ride button on the action bar, error message '" + ex.getMessage() + "'", ex);
        }
    }

    /**
     * The resource text is resolved first. getString returns null without an activity, and
     * displayMessage then drops the null message.
     */
    public void displayMessage(long timestamp, int resId) {
        displayMessage(timestamp, getString(resId));
    }

    public void displayMessage(long timestamp, String message) {
        displayMessage(timestamp, message, true);
    }

    /**
     * Blank messages and a missing activity show nothing; isLong selects the long toast.
     */
    public void showToast(boolean isLong, String message) {
        if (activity == null) {
            return;
        }
        if (message == null || "".equals(message.trim())) {
            return;
        }

        if (isLong) {
            ToastUtils.showLong(activity, message);
        }
        else {
            ToastUtils.show(activity, message);
        }
    }

    /**
     * Blank messages are ignored. Others go to the main screen's message list and to the
     * queue-messages store and screen, all with the same timestamp.
     */
    public void displayMessage(long timestamp, String message, boolean showToast) {
        if (message == null || "".equals(message.trim())) {
            return;
        }

        mainFrag.addMessage(activity, timestamp, message, showToast);
        displayQueueMessages(timestamp, message);
    }

    /**
     * Adds to the order history screen only; unlike displayMessage, there is no blank check here.
     */
    public void displayOrderMessage(long timestamp, String message) {
        ordersFrag.addMessage(activity, timestamp, message);
    }

    /**
     * The AppManager queue map is keyed by timestamp. A second message with the same timestamp
     * replaces the first there, while the fragment receives both.
     */
    public void displayQueueMessages(long timestamp, String message) {
        AppManager.getQueueMessages().put(timestamp, message);
        queueMsgsFrag.addMessage(activity, timestamp, message);
    }

    public void displayBroadcastMessage(long timestamp, String message) {
        displayBroadcastMessage(timestamp, message, false);
    }

    /**
     * When save is set, the message is persisted through AppUtils before it is added to the
     * broadcast screen.
     */
    public void displayBroadcastMessage(long timestamp, String message, boolean save) {
        if (save) {
            AppUtils.saveBroadcastMessage(new BroadcastMessage(timestamp, message));
        }
        broadcastFrag.addMessage(activity, timestamp, message);
    }

    /**
     * Only fragments already created are updated. The main fragment always exists; the movement
     * fragment exists only after showMovementScreen has run.
     */
    public void setCabUnavailable() {
        if (mainFrag != null) {
            mainFrag.setUnavailable(activity);
        }

        if (movementFrag != null) {
            movementFrag.setUnavailable(activity);
        }


    }

    public void setCabAvailable() {
        if (mainFrag != null) {
            mainFrag.setAvailable(activity);
        }

        if (movementFrag != null) {
            movementFrag.setAvailable(activity);
        }
    }

    void showLoginScreen() {
        if (loginFrag == null) {
            loginFrag = new LoginFragment();
        }

        showFragment(loginFrag, true);
    }

    void showSettingsScreen() {
        if (settingsFrag == null) {
            settingsFrag = new SettingsFragment();
        }

        showFragment(settingsFrag, true);
    }

    /**
     * Builds a new zone-query fragment on each call, the accumulative variant when requested.
     * Errors are logged and the screen does not change.
     */
    public void showZoneQueryScreen(String message, boolean showAccumulative) {
        if (showAccumulative) {
            try {
                ZoneQueryFragmentAccumulative frag = new ZoneQueryFragmentAccumulative();
                frag.setMessage(message);
                showFragment(frag, true);
            }
            catch(Exception ex) {
                Log.w(TAG, "faild to show accumulative zone query screen", ex);
            }
        }
        else {
            try {
                ZoneQueryFragment frag = new ZoneQueryFragment();
                frag.setMessage(message);
                showFragment(frag, true);
            }
            catch(Exception ex) {
                Log.w(TAG, "faild to show zone query screen", ex);
            }
        }
    }

    /**
     * Reuses one matched fragment. If the current screen exists but is not visible, the app is
     * brought to the front first. Any failure there is ignored, so the matched screen is still
     * shown.
     */
    public void showOrderMatchedScreen(String tts, String message) {
        if (matchedFrag == null) {
            matchedFrag = new OrderMatchedFragment();
        }

        try {
            if (currentFragment != null && !currentFragment.isVisible()) {
                bringToFront();
            }
        }
        catch (Exception e) {}

        // The message is set before showing; the ready music and status timer start right after
        // the transaction is committed.
        matchedFrag.setMessage(message);
        showFragment(matchedFrag, true);
        matchedFrag.playReadyMusic(tts);
        matchedFrag.startStatusTimer();
    }

    /**
     * Shown with reload, so calling it while the screen is already up puts it in again with fresh
     * content.
     */
    public void showOrderAcceptedScreen() {
        if (acceptedFrag == null) {
            acceptedFrag = new OrderAcceptedFragment();
        }

        showFragment(acceptedFrag, true,  true, true);

        //only start the navigation if it has not been started yet and MDT was brought to
        // front due to connectivity issues
        if(!OrderAcceptedFragment.isNavigationStarted()
                && MainActivity.wasBroughtToFrontDueToConnectivity()) {
            MainActivity.setBroughtToFrontDueToConnectivity(false);
            acceptedFrag.startNavigation();
        }
    }

    /**
     * Reloads the on-site screen. With refreshTopLight set, refreshOrderInfo acts at once, because
     * showFragment has just made onSiteFrag the current fragment.
     */
    public void showOnSiteScreen(boolean refreshTopLight) {
        if (onSiteFrag == null) {
            onSiteFrag = new OnSiteFragment();
        }

        showFragment(onSiteFrag, true, true, true);
        if(refreshTopLight) {
            refreshOrderInfo();
        }
    }

    /**
     * Acts only while the on-site fragment is the current one; otherwise the call is ignored.
     */
    public void refreshOrderInfo() {
        if (onSiteFrag != null && currentFragment == onSiteFrag) {
            onSiteFrag.refreshOrderInfo();
        }
    }

    /**
     * Reloads the loaded screen, then refreshes the order info on the reused fragment.
     */
    public void showOrderLoadedScreen() {
        if (loadedFrag == null) {
            loadedFrag = new OrderLoadedFragment();
        }

        showFragment(loadedFrag, true, true, true);
        loadedFrag.refreshOrderInfo();
    }

    void showFareEntryScreen() {
        showFareEntryScreen(null);
    }

    /**
     * A blank or null amount leaves in place the fare set by an earlier call on the reused
     * fragment.
     */
    void showFareEntryScreen(String amount) {
        if (fareFrag == null) {
            fareFrag = new FareEntryFragment();
        }

        if (amount != null && !amount.trim().isEmpty()) {
            fareFrag.setFare(amount);
        }

        showFragment(fareFrag, true);
    }

    /**
     * Shows a focusable, full-width popup listing driver orders. Choosing one stores it in
     * AppManager, writes a summary into the fare entry screen and closes the popup. Any failure
     * while building the popup is logged and no popup appears.
     */
    public void showOrderListPopupWindow(List<DriverOrderBean> driverOrderBeanList, Context context) {
        try {
            final PopupWindow popupWindow = new PopupWindow(context);
            popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout popupLayout = (LinearLayout) inflater.inflate(R.layout.driver_orders_list_popup, null);
            popupWindow.setContentView(popupLayout);

            final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);

            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            ListView popupListView = popupLayout.findViewById(R.id.orders_popup_list);
            popupListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Example: a name, a city and a pickup value ending in 14:05:00 give
                        // "Selected Order:\n<name>, <city>, 14:05". A missing name or city is left
                        // out with its comma. A pickup value that does not parse throws, is
                        // logged, and leaves the popup open.
                        DriverOrderBean driverOrderBean = driverOrderBeanList.get(position);
                        AppManager.setDriverOrderBean(driverOrderBean);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm", Locale.US);
                        String orderTime = timeSdf.format(sdf.parse(driverOrderBean.getDesiredPickupDate()));
                        String orderSelectedStr = "Selected Order:\n";
                        if(AppUtils.isNotEmptyAndNull(driverOrderBean.getCustomerName())) {
                            orderSelectedStr += driverOrderBean.getCustomerName().trim() + ", ";
                        }
                        if(AppUtils.isNotEmptyAndNull(driverOrderBean.getPickupCity())) {
                            orderSelectedStr += driverOrderBean.getPickupCity().trim() + ", ";
                        }
                        orderSelectedStr += orderTime;

                        // The summary reaches the fare screen only if that fragment has been
                        // created, for instance by showFareEntryScreen.
                        if(fareFrag != null) {
                            fareFrag.updateSelectedDriverOrder(orderSelectedStr);
                        }

                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    } catch (Exception ex) {
                        Log.e("orderListPopupWindow", ex.toString());
                    }
                }
            });
            DriverOrdersListAdapter popupListAdapter = new DriverOrdersListAdapter(context,
                    R.layout.driver_orders_list_popup,
                    driverOrderBeanList);
            popupListView.setAdapter(popupListAdapter);

            ImageButton btnCancel = popupLayout.findViewById(R.id.popup_btn_cancel);
            btnCancel.setOnClickListener(view -> {
                try {
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    Log.e(TAG + "btnCancel", ex.toString());
                }
            });

            popupWindow.setBackgroundDrawable(null);
            // The popup is shown vertically centered and its title is spoken afterwards.
            popupWindow.showAtLocation(popupLayout, Gravity.CENTER_VERTICAL, 0, 0);
            AppManager.speakAsync(R.string.dlg_driver_order_list_title);
        } catch (Exception ex) {
            Log.e(TAG + "showOrderListPopup", ex.toString());
        }
    }

    void showBroadcastMsgScreen() {
        showBroadcastMsgScreen(false);
    }

    /**
     * The bid-button flag is set on the reused broadcast fragment before each showing, so it holds
     * until the next call.
     */
    void showBroadcastMsgScreen(boolean showBidButton) {
        broadcastFrag.setShowBidButton(showBidButton);
        showFragment(broadcastFrag,true);
    }

    /**
     * The transaction list is handed to the reused fragment before it is shown.
     */
    public void showCreditCardTransactionsScreen(List<PaymentBean> transList) {
        if (ccTransFragment == null) {
            ccTransFragment = new CreditCardTransFragment();
        }

        ccTransFragment.setTransList(transList);
        showFragment(ccTransFragment, true);
    }

    /**
     * The payment options, manual payment, dues and IDTech swipe screens are new fragments on
     * every call, so none starts with state from an earlier payment.
     */
    void showPaymentOptionsScreen(SwipeData swipeData) {
        showFragment(new PaymentOptionsFragment(swipeData), true);
    }

    void showManualPaymentScreen(SwipeData swipeData) {
        ManualPaymentFragment manualPayFrag = new ManualPaymentFragment();
        manualPayFrag.setSwipeData(swipeData);
        showFragment(manualPayFrag, true);
    }

    public void showDuesPaymentScreen(double balance, double fee) {
        DuesPaymentFragment duesPaymentFrag = new DuesPaymentFragment();
        duesPaymentFrag.setBalance(balance);
        duesPaymentFrag.setFee(fee);
        showFragment(duesPaymentFrag, true);
    }

    void showIDTechSwipeScreen(SwipeData swipeData) {
        SwipeFragment swipeFrag = new SwipeFragment();
        swipeFrag.setSwipeData(swipeData);
        showFragment(swipeFrag, true);
    }

    /**
     * The Bluetooth swipe fragment is reused, and its swipe data is replaced on each call.
     */
    void showBTMagSwipeScreen(SwipeData swipeData) {
        if (btSwipeFrag == null) {
            btSwipeFrag = new BTSwipeFragment();
        }

        btSwipeFrag.setSwipeData(swipeData);
        showFragment(btSwipeFrag, true);
    }

    void showOptionsScreen() {
        if (optionsFrag == null) {
            optionsFrag = new OptionsFragment();
        }

        showFragment(optionsFrag, true);
    }

    /**
     * The options screen takes precedence when visible, then the movement screen if visible. With
     * neither visible, nothing animates.
     */
    public void startStopAssignedRideAnimation(boolean start) {
        if (optionsFrag != null && optionsFrag.isVisible()) {
            optionsFrag.startStopAssignedRideButtonAnimation(start);
        }
        else if (movementFrag != null && movementFrag.isVisible()) {
            movementFrag.startStopAssignedRideButtonAnimation(start);
        }
    }

    /**
     * After the options screen is shown, goBack issues an activity back press straight away.
     */
    void showOptionsScreen(boolean goBack) {
        if (optionsFrag == null) {
            optionsFrag = new OptionsFragment();
        }

        showFragment(optionsFrag, true);
        if (goBack) {
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    void showOrderOptionsScreen() {
        if (orderOptionsFrag == null) {
            orderOptionsFrag = new OrderOptionsFragment();
        }

        showFragment(orderOptionsFrag, true);
    }

    /**
     * Movement updates never replace the matched, movement, current-school-order or double-orders
     * screens. Because two of those fields start null, a null currentFragment is also blocked
     * while matchedFrag or doubleOrdersFrag has not yet been created.
     */
    public void showMovementScreen() {
        if (currentFragment != matchedFrag && currentFragment != movementFrag
                && currentFragment != schoolCurrentOrderFragment
                && currentFragment != doubleOrdersFrag ) {
            if (movementFrag == null) {
                movementFrag = new MovementFragment();
            }

            showFragment(movementFrag, true);
        }
    }

    /**
     * An identity check against the final school list fragment.
     */
    public boolean isSchoolListFragmentShowing() {
        return (currentFragment == schoolOrdersListFragment);
    }

    /**
     * True only when genericWebsiteFrag is set and is the current fragment.
     */
    public boolean isWebsiteScreenShowing() {
        return (genericWebsiteFrag!=null && currentFragment == genericWebsiteFrag);
    }

    /**
     * The flag is only stored and returned here; callers decide what it triggers.
     */
    public boolean shouldCheckSchoolInProgressOrders() {
        return checkSchoolInProgressOrders;
    }

    public void setCheckSchoolInProgressOrders(boolean check) {
        this.checkSchoolInProgressOrders = check;
    }

    void showMessagesScreen() {
        showMessagesScreen(false);
    }

    /**
     * forceMessage is set on the reused fragment before each showing.
     */
    void showMessagesScreen(boolean forceMessage) {
        if (messagesFrag == null) {
            messagesFrag = new MessagesFragment();
        }

        messagesFrag.setForceMessage(forceMessage);
        showFragment(messagesFrag, true);
    }

    public void reloadDriverMessages() {
        if (messagesFrag != null) {
            messagesFrag.reloadDriverMessages();
        }
    }

    /**
     * A new website fragment is shown without a back-stack entry, allowing state loss.
     */
    void showWebsiteScreen() {
        WebsiteFragment siteFrag = new WebsiteFragment();
        showFragment(siteFrag, false, true);
    }

    void showSelfAssignScreen() {
        showSelfAssignScreen(null);
    }

    /**
     * Needs both cab and driver numbers; otherwise nothing is shown. The page is chosen by variant
     * (north, south or default), with the trimmed numbers as query parameters. A non-null go-back
     * time is passed to the fragment.
     */
    void showSelfAssignScreen(Date goBackTime) {
        String cabNumber = AppManager.getCabData().getCabNumber();
        String driverNumber = AppManager.getCabData().getDriverNumber();

        if (AppUtils.isNotEmptyAndNull(cabNumber) && AppUtils.isNotEmptyAndNull(driverNumber)) {
            GenericWebsiteFragment webFrag = new GenericWebsiteFragment();
            if (goBackTime != null) {
                webFrag.setGoBackTime(goBackTime);
            }
            String url;
            if(AppManager.isNorthCab()) {
                url = "http://drivers.fleet.example/assignridesnorth?src=mdt&u=" + cabNumber.trim() + "&p=" + driverNumber.trim();
            }
            else if(AppManager.isSouthCab()) {
                url = "http://drivers.fleet.example/assignridessouth?src=mdt&u=" + cabNumber.trim() + "&p=" + driverNumber.trim();
            }
            else {
                url = "http://drivers.fleet.example/assignrides?src=mdt&u=" + cabNumber.trim() + "&p=" + driverNumber.trim();
            }
            webFrag.setUrl(url);
            showFragment(webFrag, true, true);
        }
    }

    /**
     * Runs only for the north and south variants and only when both numbers are present. The
     * numbers, a user role and a non-blank MDT authorization value are sent as request headers
     * rather than in the URL.
     */
    void showDriverDocsScreen() {
        String cabNumber = AppManager.getCabData().getCabNumber();
        String driverNumber = AppManager.getCabData().getDriverNumber();

        if (AppUtils.isEmptyOrNull(cabNumber)
                || AppUtils.isEmptyOrNull(driverNumber)) {
            return;
        }

        if(AppManager.isNorthCab() || AppManager.isSouthCab()) {
            GenericWebsiteFragment webFrag = new GenericWebsiteFragment();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cn", AppManager.getCabData().getCabNumber());
            headers.put("dn", AppManager.getCabData().getDriverNumber());
            headers.put("user", "driver");
            String auth = AppUtils.getMDTAuthHeaderValue();
            if (auth != null && !"".equals(auth.trim())) {
                headers.put("Authorization", auth);
            }
            if (AppUtils.isNotEmptyAndNull(cabNumber)
                    && AppUtils.isNotEmptyAndNull(driverNumber)) {
                String url;
                url = "http://www.fleet.example/driverdocs/jsp/processLogin.jsp";
                webFrag.setUrl(url);
                webFrag.setHeaders(headers);
                showFragment(webFrag, true, true);
            }
        }
    }

    /**
     * Uses the same header scheme as the documents screen, without the user header. North has its
     * own tickets page; south uses the shared one.
     */
    void showDriverTicketsScreen() {
        String cabNumber = AppManager.getCabData().getCabNumber();
        String driverNumber = AppManager.getCabData().getDriverNumber();

        if (AppUtils.isEmptyOrNull(cabNumber)
                || AppUtils.isEmptyOrNull(driverNumber)) {
            return;
        }

        if(AppManager.isNorthCab() || AppManager.isSouthCab()) {

            GenericWebsiteFragment webFrag = new GenericWebsiteFragment();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cn", AppManager.getCabData().getCabNumber());
            headers.put("dn", AppManager.getCabData().getDriverNumber());
            String auth = AppUtils.getMDTAuthHeaderValue();
            if (auth != null && !"".equals(auth.trim())) {
                headers.put("Authorization", auth);
            }
            if (AppUtils.isNotEmptyAndNull(cabNumber)
                    && AppUtils.isNotEmptyAndNull(driverNumber)) {
                String url;
                if (AppManager.isNorthCab()) {
                    url = "http://drivers.fleet.example/driversnorth/jsp/tickets.jsp";
                }
                else {
                    url = "http://drivers.fleet.example/drivers/jsp/tickets.jsp";
                }
                webFrag.setUrl(url);
                webFrag.setHeaders(headers);
                showFragment(webFrag, true, true);
            }
        }
    }

    /**
     * Opens the driver site for the driver number, with the north variant on its own page. A blank
     * driver number shows nothing.
     */
    void showDriverWebsiteScreen() {
        GenericWebsiteFragment webFrag = new GenericWebsiteFragment();

        String driverNumber = AppManager.getCabData().getDriverNumber();
        if (AppUtils.isNotEmptyAndNull(driverNumber)) {
            if(AppManager.isNorthCab()) {
                webFrag.setUrl("http://drivers.fleet.example/driversnorth?dn=" + driverNumber);
            }
            else {
                webFrag.setUrl("http://drivers.fleet.example/drivers?dn=" + driverNumber);
            }

            showFragment(webFrag, true, true);
        }
    }

    /**
     * A null or empty list keeps the orders set earlier. A visible screen is just redrawn;
     * otherwise it is shown with reload.
     */
    public void showCurrentSchoolOrderScreen(SchoolOrderBeanList orders) {
        if(schoolCurrentOrderFragment == null) {
            schoolCurrentOrderFragment = new SchoolCurrentOrderFragment();
        }

        if (orders != null && orders.size() > 0) {
            schoolCurrentOrderFragment.setOrders(orders);
        }

        if(schoolCurrentOrderFragment.isVisible()) {
            schoolCurrentOrderFragment.showOrders();
        }
        else {
            showFragment(schoolCurrentOrderFragment, true, true, true);
        }
    }

    public boolean isCurrentSchoolOrderScreenShowing() {
        return (schoolCurrentOrderFragment!=null
                && schoolCurrentOrderFragment.isVisible());
    }

    public void showSchoolOrders(SchoolOrderBeanList orders) {
        showSchoolOrder(orders, false);
    }

    /**
     * Unlike showCurrentSchoolOrderScreen, this replaces the orders even when the list is null or
     * empty. It commits without allowing state loss, so it throws if called after the activity has
     * saved its state.
     */
    public void showSchoolOrder(SchoolOrderBeanList orders, boolean update) {
        if(schoolCurrentOrderFragment == null) {
            schoolCurrentOrderFragment = new SchoolCurrentOrderFragment();
        }
        schoolCurrentOrderFragment.setOrders(orders);

        showFragment(schoolCurrentOrderFragment, true, false, true);
        // With update set, the fragment redraws its orders after the reload transaction is
        // committed.
        if(update) {
            schoolCurrentOrderFragment.showOrders();
        }
    }

    /**
     * These three screens use final fragments, so each call replaces their list while the fragment
     * instance never changes.
     */
    public void showSchoolOrdersListScreen(SchoolOrderBeanList orders) {
        schoolOrdersListFragment.setOrdersList(orders);
        showFragment(schoolOrdersListFragment, true, true);
    }

    public void showPastSchoolOrdersScreen(SchoolOrdersList orders) {
        pastSchoolOrdersFragment.setOrdersList(orders);
        showFragment(pastSchoolOrdersFragment, true, true);
    }

    public void showAssignedOrdersScreen(List<AssignedOrderBean> orders) {
        assignedOrdersFragment.setOrdersList(orders);
        showFragment(assignedOrdersFragment, true, true);
    }

    /**
     * Resolves the address to navigate to. A blank address falls back to the current order: the
     * pickup while accepted or on site, the destination once loaded.
     */
    public void showMapScreen(String address) {
        if (activity == null) {
            return;
        }

        if (address == null || "".equals(address.trim())) {
            if (AppManager.getStatusData().isAcceptOrder()
                    || AppManager.getStatusData().isOnSite()) {

                // Example: pickup " 12 Oak St ", town "Elgin" and state "IL" give "12 Oak
                // St,Elgin, IL". The state is added only when a town is present, and it is not
                // trimmed.
                address = AppManager.getOrderAddr();
                if (address != null && !"".equals(address.trim())) {
                    address = address.trim();

                    if (AppManager.getOrderTown() != null && !"".equals(AppManager.getOrderTown().trim())) {
                        address += "," + AppManager.getOrderTown().trim();

                        if (AppManager.getOrderState() != null && !"".equals(AppManager.getOrderState().trim())) {
                            address += ", " + AppManager.getOrderState();
                        }
                    }
                }
            }
            else if (AppManager.getStatusData().isOrderLoaded()) {
                // The destination uses street and town only, as in "5 Main St,Town".
                address = AppManager.getDestStreet();

                if (address != null && !"".equals(address.trim())) {
                    address = address.trim();

                    if (AppManager.getDestTown() != null && !"".equals(AppManager.getDestTown().trim())) {
                        address += "," + AppManager.getDestTown().trim();
                    }
                }
            }
        }

        // Whitespace-only results become null, so the prompt below treats them like a missing
        // address.
        if (address == null || "".equals(address.trim())) {
            address = null;
        }

        if (address == null || "".equals(address)) {
            activity.runOnUiThread(() -> {
                if (activity != null) {
                    final EditText txtAddress = new EditText(activity);
                    // The positive button gets a placeholder listener here because an AlertDialog
                    // closes itself after a builder listener runs. Replacing the button's click
                    // listener once the dialog is shown keeps it open on invalid input.
                    final AlertDialog addressDialog = new AlertDialog.Builder(activity)
                            .setView(txtAddress)
                            .setTitle("Enter Address:")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    //nothing here as it will be overriden while handling OnShowListener
                                }
                            }).create();

                    addressDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button positiveButton = addressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Blank input marks the field with an error and leaves the
                                    // dialog open; otherwise navigation starts and the dialog
                                    // closes.
                                    String destStr = txtAddress.getText().toString();
                                    if (destStr == null || "".equals(destStr.trim())) {
                                        txtAddress.setError("Invalid Address");
                                    }
                                    else {
                                        startNavigation(destStr);
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    addressDialog.show();
                }
            });
        }
        else {
            startNavigation(address);
        }
     }

    /**
     * Logs and does nothing for a null activity or an empty address. Otherwise it cleans the
     * address, maps airport shorthands to full names and fires a navigation intent. If no app
     * handles the intent, the driver gets an alert.
     */
    final void startNavigation(String address) {
        if (activity == null) {
            Log.w(TAG, "cannot start navigation when activity is null");
        }
        else if (address == null || "".equals(address)) {
            Log.w(TAG, "cannot start navigation when address is null");
        }
        else {
            try {
                // An address starting with "- -," has every "- -," removed and is trimmed, so "-
                // -, 5 Main St" becomes "5 Main St".
                if (address.startsWith("- -,")) {
                    address = address.replace("- -,", "").trim();
                }
                // Case-insensitive prefix match: "ohare terminal 1" and "O'HARE" both become the
                // fixed airport address, and the rest of the text is dropped.
                if (address.toUpperCase().startsWith("OHARE")
                    || address.toUpperCase().startsWith("O'HARE")) {
                    address = "O'Hare Airport, Chicago, IL";
                }
                else if (address.toUpperCase().startsWith("MIDWAY")) {
                    address = "Midway Airport, Chicago, IL";
                }
                StringBuffer uri = new StringBuffer("google.navigation:q=");
                // Commas and spaces are left as they are and other special characters are
                // percent-encoded, so "5 Main St, Town" stays readable while "&" becomes "%26".
                uri.append(Uri.encode(address.trim(), ", "));
                Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
                activity.startActivity(navIntent);
            } catch (Exception ex) {
                Log.w(TAG, "error occurred while starting navigation", ex);
                showAlertDialog("Failed to start Navigation application, please make sure it is installed and try again.");
            }
        }
    }

    public void showZoneQueryMap() {
        showFragment(zoneQueryMapFragment, true);
    }

    /**
     * Zones are delivered only while the map is the visible current screen; otherwise they are
     * discarded.
     */
    public void loadZoneQueryData(List<ZoneQueryDataBean> zones) {
        if (currentFragment == zoneQueryMapFragment
                && zoneQueryMapFragment.isVisible()) {
            zoneQueryMapFragment.loadZones(zones);
        }
    }

    public void showReturnGroupZones(List<ZoneInfoDataBean> zones) {
        if (currentFragment == zoneQueryMapFragment
                && zoneQueryMapFragment.isVisible()) {
        }
    }

    public void showOrderHistoryScreen() {
        showFragment(ordersFrag, true);
    }

    /**
     * Creates the fragment on first use and always sets the list. A non-empty list shows and
     * refreshes the screen. An empty or null list goes back if the screen is visible and otherwise
     * does nothing further.
     */
    public void showDoubleOrdersScreen(List<DoubleOrderDetailBean> orders) {
        if(doubleOrdersFrag == null) {
            doubleOrdersFrag = new DoubleOrdersFragment();
        }
        doubleOrdersFrag.setOrders(orders);

        if(orders!=null && orders.size()>0) {
            showFragment(doubleOrdersFrag, true);
            doubleOrdersFrag.refreshOrderInfo();
        }
        else if (doubleOrdersFrag.isVisible()) {
            activity.onBackPressed();
        }
    }

    public void showQueueMessagesScreen() {
        showFragment(queueMsgsFrag, true);
    }

    /**
     * Asks for a reply on a non-cancelable dialog with a phone keypad. A non-blank reply is sent
     * trimmed, after the prefix "5"; a blank one only gets an error mark and is not sent.
     */
    public void showHowLongReplyDialog() {
        if (activity == null) {
            Log.w(TAG, "how long dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                final EditText input = new EditText(activity);
                input.setRawInputType(InputType.TYPE_CLASS_PHONE);
                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(R.string.how_long_dlg_title)
                        .setMessage(R.string.how_long_dlg_message)
                        .setView(input)
                        .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String reply = input.getText().toString();
                                if (reply == null || "".equals(reply.trim())) {
                                    input.setError(getString(R.string.err_invalid_input));
                                }
                                else {
                                    MsgManager.sendMessage("5" + reply.trim(), false);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

                // Every two-button dialog here passes (true, true, false) to
                // GenericOnShowListener, and the single-button ones pass (true, false, false).
                dlg.setOnShowListener( new GenericOnShowListener(true, true, false) );
                dlg.show();
            }
        });

    }

    /**
     * Lets the driver pick which airport they are returning to. Each choice opens an
     * agree/disagree dialog whose buttons send the matching coded command. A missing activity or
     * empty prompt text shows nothing.
     */
    public void showReturningToAirportDialog() {
        if (activity == null) {
            Log.w(TAG, "showReturningToAirportDialog() - failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                String message = getString(R.string.msg_ret_to_which_airport);
                if (message == null || "".equals(message.trim())) {
                    return;
                }

                String dispTitle = getString(R.string.lbl_ret_to_airport);
                if (dispTitle == null || "".equals(dispTitle.trim())) {
                    dispTitle = "Returning To Airport";
                }

                // Replaces any message dialog still showing, since the static field tracks only
                // one.
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(dispTitle)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.lbl_ret_to_mdw), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The follow-up agree/disagree dialog is posted separately by
                                // showMessageDialogWithOptions and takes over messageDialog.
                                showMessageDialogWithOptions(R.string.lbl_ret_to_mdw, R.string.msg_ret_to_mdw, R.string.lbl_disagree, "RETMDW0", R.string.lbl_agree, "RETMDW1");
                            }
                        })
                        .setNegativeButton(getString(R.string.lbl_ret_to_ord), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                showMessageDialogWithOptions(R.string.lbl_ret_to_ord, R.string.msg_ret_to_ord, R.string.lbl_disagree, "RETORD0", R.string.lbl_agree, "RETORD1");
                            }
                        });

                messageDialog = dialogBuilder.create();

                messageDialog.setOnShowListener( new GenericOnShowListener(true, true, false) );
                messageDialog.show();

                //set the with and height of the dialog
                try {
                    // Resized after show to 75% of the screen in each direction; a 1280×800 pixel
                    // display gives 960×600. Failures here are ignored and the default size stays.
                    int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.75);
                    int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.75);
                    messageDialog.getWindow().setLayout(width, height);
                    WindowManager.LayoutParams lp = messageDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    messageDialog.getWindow().setAttributes(lp);
                }
                catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Opting in or out sends the any-return request with the matching flag and speaks the sent
     * notice. The dialog is sized like the returning-to-airport one.
     */
    public void showAnyReturnOptionDialog() {
        if (activity == null) {
            Log.w(TAG, "showReturningToAirportDialog() - failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                String message = getString(R.string.msg_any_return);
                if (message == null || "".equals(message.trim())) {
                    return;
                }

                String dispTitle = getString(R.string.lbl_any_return);
                if (dispTitle == null || "".equals(dispTitle.trim())) {
                    dispTitle = "Any Airport Return";
                }

                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(dispTitle)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.lbl_any_return_opt_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                AppManager.sendAnyReturnRequest(true);
                                AppManager.showAndSpeakMessage(R.string.msg_sent);
                            }
                        })
                        .setNegativeButton(getString(R.string.lbl_any_return_opt_out), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                AppManager.sendAnyReturnRequest(false);
                                AppManager.showAndSpeakMessage(R.string.msg_sent);
                            }
                        });

                messageDialog = dialogBuilder.create();
                messageDialog = dialogBuilder.create();

                messageDialog.setOnShowListener( new GenericOnShowListener(true, true, false) );
                messageDialog.show();

                //set the with and height of the dialog
                try {
                    int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.75);
                    int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.75);
                    messageDialog.getWindow().setLayout(width, height);

                    WindowManager.LayoutParams lp = messageDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    messageDialog.getWindow().setAttributes(lp);
                }
                catch (Exception ex) {

                }
            }
        });
    }

    /**
     * The resource-id overloads resolve text through getString, which yields null without an
     * activity. The string overload then shows nothing for a null message and uses "Message" for a
     * null title.
     */
    public void showMessageDialog(int titleResId, int msgResId, String commandOnClose) {
        String title = getString(titleResId);
        String message = getString(msgResId);
        showMessageDialog(title, message, commandOnClose);
    }

    public void showMessageDialog(int titleResId, String message, String commandOnClose) {
        String title = getString(titleResId);
        showMessageDialog(title, message, commandOnClose);
    }

    /**
     * Shows a non-cancelable message while an audio file plays. When asked, the app's task is
     * first moved to the front on the calling thread, before posting. OK sends commandOnClose when
     * it is non-blank. Audio starts when the dialog shows and stops on dismiss or cancel.
     */
    public void showMessageDialogWithAudio(int titleResId, final String message, final String commandOnClose, final int audioFileId, final boolean loopAudio, final boolean bringToFront) {
        final String title = getString(titleResId);
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        if (bringToFront) {
            bringMDTToFront();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if (message == null || "".equals(message.trim())) {
                    return;
                }

                String dispTitle = title;
                if (title == null || "".equals(title.trim())) {
                    dispTitle = "Message";
                }

                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(dispTitle)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (commandOnClose != null && !"".equals(commandOnClose.trim())) {
                                    MsgManager.sendMessage(commandOnClose, false);
                                }
                            }
                        });

                messageDialog = dialogBuilder.create();

                messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopAudio();
                    }
                });

                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stopAudio();
                    }
                });


                // Audio starts only once the dialog is actually on screen. A weight of 1 lets the
                // OK button take the free width of the button bar.
                messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        startAudio(audioFileId, loopAudio);
                        Button b = messageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (b != null) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1.0f
                            );
                            b.setLayoutParams(params);
                        }
                    }
                });

                messageDialog.show();
            }
        });
    }

    /**
     * Plays through AudioService with a PLAY action carrying the raw file id and the looping flag;
     * nothing happens without an activity.
     */
    private void startAudio(int audioFileId, boolean loopAudio) {
        if (activity != null) {
            Intent intent = new Intent(activity , AudioService.class);
            intent.setAction("com.example.action.PLAY");
            intent.putExtra("AUDIO_FILE", audioFileId);
            intent.putExtra("LOOPING", loopAudio);
            activity.startService(intent);
        }
    }

    /**
     * stopService stops the service as a whole, whatever it is playing.
     */
    private void stopAudio() {
        if (activity != null) {
            Intent intent = new Intent(activity , AudioService.class);
            activity.stopService(intent);
        }
    }

    /**
     * Single-button message dialog, cancelable unlike the audio variant. OK sends commandOnClose
     * when it is non-blank, and a blank message shows nothing.
     */
    public void showMessageDialog(final String title, final String message, final String commandOnClose) {
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if (message == null || "".equals(message.trim())) {
                    return;
                }

                String dispTitle = title;
                if (title == null || "".equals(title.trim())) {
                    dispTitle = "Message";
                }

                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(dispTitle)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (commandOnClose != null && !"".equals(commandOnClose.trim())) {
                                    MsgManager.sendMessage(commandOnClose, false);
                                }
                            }
                        });

                messageDialog = dialogBuilder.create();

                messageDialog.setOnShowListener( new GenericOnShowListener(true, false, false) );
                messageDialog.show();
            }
        });
    }

    /**
     * Resolves the title, message and both button labels from resources before delegating.
     */
    public void showMessageDialogWithOptions(int titleResId, int msgResId, int opt1ResId, final String cmd1, int opt2ResId, String cmd2) {
        String title = getString(titleResId);
        String message = getString(msgResId);

        String lblOpt1 = getString(opt1ResId);
        String lblOpt2 = getString(opt2ResId);
        showMessageDialogWithOptions(title, message, lblOpt1, cmd1, lblOpt2, cmd2);
    }

    /**
     * Two-choice dialog: option one is the positive button and option two the negative. A choice
     * sends its command when non-blank, shows a sent or failed notice based on the send result,
     * and closes the dialog.
     */
    public void showMessageDialogWithOptions(final String title, final String message, String lblOption1, final String cmdOption1, String lblOption2, final String cmdOption2) {
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if (message == null || "".equals(message.trim())) {
                    return;
                }

                String dispTitle = title;
                if (title == null || "".equals(title.trim())) {
                    dispTitle = "Message";
                }

                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(dispTitle)
                        .setMessage(message)
                        .setPositiveButton(lblOption1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (cmdOption1 != null && !"".equals(cmdOption1.trim())) {
                                    boolean sent = MsgManager.sendMessage(cmdOption1, false);
                                    if (sent) {
                                        AppManager.showMessage(getString(R.string.msg_sent));
                                    }
                                    else {
                                        AppManager.showErrorMessage(getString(R.string.msg_failed));
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(lblOption2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (cmdOption2 != null && !"".equals(cmdOption2.trim())) {
                                    boolean sent = MsgManager.sendMessage(cmdOption2, false);
                                    if (sent) {
                                        AppManager.showMessage(getString(R.string.msg_sent));
                                    }
                                    else {
                                        AppManager.showErrorMessage(getString(R.string.msg_failed));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                        messageDialog = dialogBuilder.create();

                messageDialog.setOnShowListener( new GenericOnShowListener(true, true, false) );
                messageDialog.show();

                //set the with and height of the dialog
                try {
                    int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.75);
                    int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.75);
                    messageDialog.getWindow().setLayout(width, height);
                    WindowManager.LayoutParams lp = messageDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    messageDialog.getWindow().setAttributes(lp);
                }
                catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Keeps at most one load/no-load confirmation open by dismissing the previous one. Callers
     * already on the UI thread pass runOnUiThread false to show it at once; others pass true to
     * have it posted.
     */
    public void showSchoolOrderConfirmLoadNoLoadDialog(final String sfdcOrderNumber, final String sfdcLegId, final List<String> studentNames, boolean runOnUiThread) {
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        if (runOnUiThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        if (dlgSchLoadNoload != null && dlgSchLoadNoload.isShowing()) {
                            dlgSchLoadNoload.dismiss();
                        }

                        dlgSchLoadNoload = new SchoolOrderConfirmLoadNoLoadDialog(activity, sfdcOrderNumber, sfdcLegId, studentNames);
                        dlgSchLoadNoload.show();
                    }
                }
            });
        }
        else {
            if (dlgSchLoadNoload != null && dlgSchLoadNoload.isShowing()) {
                dlgSchLoadNoload.dismiss();
            }

            dlgSchLoadNoload = new SchoolOrderConfirmLoadNoLoadDialog(activity, sfdcOrderNumber, sfdcLegId, studentNames);
            dlgSchLoadNoload.show();
        }
    }

    /**
     * Shows a double-order dialog that cannot be cancelled by back or outside touches; a blank
     * message shows nothing.
     */
    public void showDoubleOrderMessageDialog(final String message) {
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if (message == null || "".equals(message.trim())) {
                    return;
                }

                DoubleOrderDialog dialog = new DoubleOrderDialog(activity, message);
                dialog.setTitle(R.string.double_order_dlg_title);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Runs on its own thread so the sleeps never block the caller. It plays two rounds of spoken
     * notice, 1 s pause, alarm sound and 5 s pause, about 12 seconds in all, then stops speech and
     * audio. An interrupt ends the rounds early and still reaches the stop step.
     */
    public void playDoubleOrderNotification() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i=0; i<2; i++) {
                        AppManager.speakAsync("You got double order", true);
                        Thread.sleep(1000);
                        AppManager.playAudio(R.raw.readyalarm);
                        Thread.sleep(5000);
                    }
                }
                catch (InterruptedException ex) {

                }
                catch (Exception ex) {

                }

                try {
                    SpeechService.stop();
                    AudioUtils.stop();
                }
                catch(Exception ex) {

                }

            }
        }).start();
    }

    public void showMessageConfirmDialog(String confirmMsg, final String command) {
        showMessageConfirmDialog(confirmMsg, command, false);
    }

    /**
     * Built and shown directly without posting, so it must be called on the UI thread. Send
     * transmits the command, passing forced on to MsgManager; Cancel only closes the dialog.
     */
    public void showMessageConfirmDialog(String confirmMsg, final String command, final boolean forced) {
        if (activity == null) {
            Log.w(TAG, "command dialog request received, failed to show dialog because 'activity' is null");
            return;
        }

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_dlg_title)
                .setMessage(confirmMsg)
                .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MsgManager.sendMessage(command, forced);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        dlg.setOnShowListener( new GenericOnShowListener(true, true, false) );
        dlg.show();
    }

    /**
     * Also shown directly on the calling thread. The dialog gets the command prefix, button label
     * and success message to use with what the driver enters.
     */
    public void showInputDialog(String title, String buttonLabel, String cmdPrefix, String successMessage) {
        NumberInputDialog dialog = new NumberInputDialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setSuccessMessage(successMessage);
        dialog.setCommandPrefix(cmdPrefix);
        dialog.setButtonLabel(buttonLabel);
        dialog.setTitle(title);
        dialog.show();
    }

    public void showSchoolMessagesDialog() {
        showSchoolMessagesDialog(true, null);
    }

    public void showSchoolMessagesDialog(String sfdcOrderNumber) {
        showSchoolMessagesDialog(true, sfdcOrderNumber);
    }

    /**
     * When an order number is given, the message spinner opens right after the dialog appears.
     */
    public void showSchoolMessagesDialog(boolean allowManualEntry, String sfdcOrderNumber) {
        SchoolMessagesDialog dialog = new SchoolMessagesDialog(activity, allowManualEntry, sfdcOrderNumber);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.title_school_msgs);
        dialog.show();

        if (sfdcOrderNumber != null && !"".equals(sfdcOrderNumber.trim())) {
            dialog.openMsgSpinner();
        }
    }

    public void showDriverMessagesDialog() {
        DriverMessagesDialog dialog = new DriverMessagesDialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.title_driver_msgs);
        dialog.show();
    }

    /**
     * While this screen is current and the cab has no order or match, shouldChangeScreen blocks
     * every Fragment-based switch.
     */
    public void showTaxiMeterScreen() {
        if (taxiMeterFrag == null) {
            taxiMeterFrag = new TaxiMeterFragment();
        }

        showFragment(taxiMeterFrag, true);
    }

    /**
     * Shows a non-cancelable break progress dialog that counts down duration milliseconds. Zero or
     * negative durations and a missing activity show nothing.
     */
    public void showBreakTimerDialog(final long duration) {
        if (activity == null) {
            return;
        }
        if(duration <= 0) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    // Ticks once a second, adding 1 to the bar, and dismisses the dialog at the
                    // end. For duration 300000 the maximum is 300, so the bar fills as the seconds
                    // pass.
                    CountDownTimer timer = new CountDownTimer(duration, 1000) {
                        public void onTick(long millisUntilFinished) {
                            if (breakDialog != null && breakDialog.isShowing()) {
                                breakDialog.incrementProgressBy(1);
                            }
                        }

                        public void onFinish() {
                            if (breakDialog != null && breakDialog.isShowing()) {
                                breakDialog.dismiss();
                            }
                        }
                    };

                    breakDialog = new ProgressDialog(activity);
                    breakDialog.setTitle(getString(R.string.driver_break));
                    breakDialog.setCancelable(false);
                    breakDialog.setIndeterminate(false);
                    breakDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    breakDialog.setMax((int) duration / 1000);
                    // Ending the break early sends the "10" command. If the dialog is still
                    // showing, it is dismissed and the timer cancelled.
                    breakDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.end_break), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            MsgManager.sendMessage("10", false);
                            if (breakDialog != null && breakDialog.isShowing())  {
                                breakDialog.dismiss();
                                timer.cancel();
                            }

                        }
                    });

                    breakDialog.show();
                    timer.start();
                }
            }
        });
    }

    /**
     * Parses a pipe-separated backseat payment message on the UI thread and processes its card
     * data when the message is complete. BackSeatData is reset and timestamped first, so each
     * message starts clean.
     */
    public void handleBackseatFareMessage(final String message) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    boolean processed = false;
                    BackSeatData.reset();
                    BackSeatData.setTimestamp(System.currentTimeMillis());

                    if (message != null) { //we should never get null, this is just to avoid possible NPE
                        //fields: tip|email|zip|print options|card data|fare
                        String[] arr = message.split("\\|");
                        if (arr.length > 0) {
                            if (arr.length > 1) {
                                String email = arr[1].trim();
                                BackSeatData.setEmail(email);
                            }

                            if (arr.length > 2) {
                                String zip = arr[2].trim();
                                BackSeatData.setZip(zip);
                            }

                            if (arr.length > 3) {
                                String printOptions = arr[3].trim();
                                // "B" asks for both an emailed and a printed receipt, and "E" for
                                // email only. Any other value, blank included, means a printed
                                // receipt only.
                                if ("B".equals(printOptions)) {
                                    BackSeatData.setEmailReceipt(true);
                                    BackSeatData.setPrintReceipt(true);
                                }
                                else if ("E".equals(printOptions)) {
                                    BackSeatData.setEmailReceipt(true);
                                }
                                else {
                                    BackSeatData.setPrintReceipt(true);
                                }
                            }

                            SwipeData swipeData = new SwipeData();

                            // The tip is the first field and is set only when non-blank.
                            String tip = arr[0].trim();
                            if (!"".equals(tip)) {
                                swipeData.setTip(arr[0].trim());
                            }

                            // Six fields are needed: card data in the fifth and fare in the sixth.
                            // Card data is accepted when it is longer than 200 characters or
                            // recognised by isCardOneSwipeData.
                            if (arr.length > 5) {
                                swipeData.setFare(arr[5]);

                                String msrData = arr[4];
                                if (msrData.length() > 200 || AppUtils.isCardOneSwipeData(msrData)) {
                                    processed = processSwipe(swipeData, msrData);
                                }
                                else {
                                    ToastUtils.show(activity, "Failed to process swipe, invalid swipe data!");
                                }
                            }
                            else {
                                ToastUtils.show(activity, "Failed to process swipe from backseat, data not available!");
                            }
                        }
                        else {
                            ToastUtils.show(activity, "Failed to process swipe from backseat!");
                        }
                    }

                    // A successful card send is followed by the "#" command. Every other outcome,
                    // including rejected card data, ends with the receipt-updated toast.
                    if (processed) {
                        MsgManager.sendMessage("#", false);
                    }
                    else {
                        ToastUtils.show(activity, "Receipt updated from backseat!");
                    }
                }
            }
        });
    }

    /**
     * Forwarded only when the current screen implements BackseatMessageHandler; otherwise the
     * message is dropped.
     */
    public void handleBackseatMessage(final String message) {
        if (message == null) {
            return;
        }

        if ( currentFragment instanceof BackseatMessageHandler) {
            ((BackseatMessageHandler) currentFragment).handleMessage(message);
        }
    }

    /**
     * Shows confirmation dialog for exit
     */
    public void showExitConfirmDialog() {
        // Yes stores -1 as the driver website timestamp, then finishes the activity; No only
        // closes the dialog.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.exit_confirm_title)
                        .setMessage(R.string.exit_confirm_text)

                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppManager.saveDriverWebsiteTimestamp(-1L);
                                Log.w(TAG, "confirmExit() :: calling activity.finish()");
                                activity.finish();
                            }
                        })

                        .setNegativeButton(R.string.no, null).create();

                dlg.setOnShowListener(new GenericOnShowListener(true, true, false));

                dlg.show();
            }
        });
    }

    /**
     * Shows an error dialog and finishes the activity when it is confirmed
     */
    public void showAlertDialogAndExit(final String msg) {
        // Shows a non-cancelable error whose only button finishes the activity.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }


                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w(TAG, "showAlertAndExit() :: calling activity.finish()");
                                activity.finish();
                            }
                        })
                        .setTitle(getString(R.string.err))
                        .setCancelable(false)
                        .create();

                dlg.setOnShowListener(new GenericOnShowListener(true, false, false));

                dlg.show();


            }
        });
    }

    /**
     * Shows simple alert dialog
     * @param msg
     */
    public void showAlertDialog(final String msg) {
        // Shows a non-cancelable alert whose single OK just closes it; startNavigation uses it for
        // launch failures.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(getString(R.string.alert))
                        .setCancelable(false)
                        .create();

                dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
                dlg.show();
            }
        });
    }

    /**
     * Shows a five second countdown and then finishes the activity.
     */
    public void forceExit() {
        // A non-cancelable progress dialog counts down 5 seconds, as in "Self destructing in 4
        // seconds.", then finishes the activity. Nothing stops the countdown once it has started.
        if (activity == null) {
            return;
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                final ProgressDialog pDialog = ProgressDialog.show(activity, "Self Destruction", "Starting self destruction ...");
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);

                new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        pDialog.setMessage("Self destructing in " + millisUntilFinished / 1000 + " seconds.");
                    }

                    @Override
                    public void onFinish() {
                        Log.w(TAG, "FORCE EXIT :: calling activity.finish()");
                        activity.finish();
                    }
                }.start();
            }
        });
    }

    /**
     * Delegates to the ActionBarFragment singleton on the UI thread. When that fragment is not
     * available, the request is logged and lost.
     */
    public void setupChannels() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if (ActionBarFragment.instance() != null) {
                    ActionBarFragment.instance().setupChannelsList(activity);
                }
                else {
                    Log.w(TAG, "Cannot setup channels list, ActionBarFragment is null");
                }
            }
        });
    }

    /**
     * Posted to the UI thread. A null activity or missing action bar is only logged, and the
     * channel is not applied later.
     */
    public void setChannel(final String channel) {
        if (activity == null) {
            Log.w(TAG, "Cannot set channel to '" + channel + "', activity is null");
            return;
        }

        activity.runOnUiThread( () -> {
            if (activity == null) {
                return;
            }

            if (ActionBarFragment.instance() != null) {
                //setting channel means we are the default channel also
                ActionBarFragment.instance().setDefaultChannel(channel);
                ActionBarFragment.instance().setChannel(channel);
            }
            else {
                Log.w(TAG, "Cannot set channel to '" + channel + "', ActionBarFragment is null");
            }
        });
    }

    /**
     * Returns the string of the given resource id if the app is able to get a reference to
     * the activity
     *
     * @param resId
     * @return null if activity is null or if failed to get the string for the resource id
     */
    public String getString(int resId) {
        String str = null;
        if (activity!=null) {
            try {
                str = activity.getString(resId);
            }
            catch (Exception ex) {
                Log.w(TAG, "failed to get string for resource id: " + resId);
            }
        }
        return str;
    }

    /**
     * Adds fare, tolls, surcharge, extras, tax and tip, skipping any part that does not parse, and
     * stores the sum as text. If backseat card data is present, it is checked and sent to the
     * server with the total. Returns true only when that message was sent.
     */
    public boolean processSwipe(SwipeData swipeData, String backseatSwipeData) {
        boolean processed = false;

        double total = 0.000;
        try {
            // Example: fare "12.50", tip "2" and the other parts missing give a total of 14.5,
            // stored as "14.5".
            total += Double.parseDouble(swipeData.getFare(true));
        } catch (Exception ex) {
        }

        try {
            total += Double.parseDouble(swipeData.getTolls(true));
        } catch (Exception ex) {
        }

        try {
            total += Double.parseDouble(swipeData.getSurcharge(true));
        } catch (Exception ex) {
        }

        try {
            total += Double.parseDouble(swipeData.getExtras(true));
        } catch (Exception ex) {
        }

        try {
            total += Double.parseDouble(swipeData.getTax(true));
        } catch (Exception ex) {
        }

        try {
            total += Double.parseDouble(swipeData.getTip(true));
        } catch (Exception ex) {
        }

        swipeData.setTotal(total + "");

        //process credit card data from the backseat screen
        if (backseatSwipeData != null && !"".equals(backseatSwipeData.trim())) {
            // Card data must start with "02", end with "03", and be longer than 200 characters or
            // match isCardOneSwipeData. Other data only raises an error toast.
            if (backseatSwipeData.startsWith("02") && backseatSwipeData.endsWith("03") && (backseatSwipeData.length() > 200 || AppUtils.isCardOneSwipeData(backseatSwipeData))) {
                try {
                    PaymentOptionsFragment.setFirstAndLastFour(swipeData, backseatSwipeData);

                    //normalize the dollar and cent parts of the total before sending it to the server
                    String[] amountParts = swipeData.getTotal().split("\\.");
                    String amount = SwipeData.normalizeDollars(amountParts[0], true);
                    if (amountParts.length > 1) {
                        amount += "." + SwipeData.normalizeCents(amountParts[1]);
                    }
                    else {
                        amount += ".00";
                    }
                    // The message is "SWPBSM", then the raw card data, then "?*", then the
                    // normalized amount.
                    String swipeMsg = "SWPBSM" + backseatSwipeData + "?*" + amount;

                    // On a successful send, the priced swipe data is kept in AppManager.swipeData.
                    processed = MsgManager.sendMessage(swipeMsg, true);
                    if (processed) {
                        AppManager.swipeData = swipeData;
                        ToastUtils.show(getActivity(), "Credit card message sent to server!");
                    }
                    else {
                        ToastUtils.showError(getActivity(), "Credit card message not sent!");
                    }
                }
                catch (Exception ex) {
                    Log.w("CreditCard", "failed to process credit card data from backseat swipe", ex);
                    ToastUtils.showError(getActivity(), "Failed to process backseat credit card swipe!");
                }
            }
            else {
                ToastUtils.showError(getActivity(), "Invalid swipe data received from backseat");
            }
        }

        return processed;
    }

    /**
     * Shows a non-cancelable 30-second shutdown warning whose message counts down, then finishes
     * the activity. Any earlier warning dialog is dismissed first.
     */
    public void showGPSWarningDialog() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                if(gpsWarningDialog!=null && gpsWarningDialog.isShowing()) {
                    try {
                        gpsWarningDialog.dismiss();
                    }
                    catch(Exception ex) {
                        Log.w(TAG, "error while trying to dismiss old GPS warning dialog", ex);
                    }
                }

                SpannableString title = new SpannableString("GPS Warning");
                title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), 0);

                SpannableString message = new SpannableString("GPS is disabled, closing application ...");
                message.setSpan(new RelativeSizeSpan(1.1f), 0, message.length(), 0);

                final SpannableString msg1 = new SpannableString("Shutting down application in ");
                msg1.setSpan(new RelativeSizeSpan(1.2f), 0, msg1.length(), 0);

                final SpannableString msg3 = new SpannableString(" seconds.");
                msg3.setSpan(new RelativeSizeSpan(1.2f), 0, msg3.length(), 0);

                gpsWarningDialog = ProgressDialog.show(activity, title, message);
                gpsWarningDialog.setCancelable(false);
                gpsWarningDialog.setCanceledOnTouchOutside(false);

                CountDownTimer timer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds left use integer division, so 29400 ms shows "29". The number is
                        // enlarged and bold between the two fixed text parts.
                        SpannableString msg2 = new SpannableString("" + (millisUntilFinished / 1000));
                        msg2.setSpan(new RelativeSizeSpan(1.5f), 0, msg2.length(), 0);
                        msg2.setSpan(new StyleSpan(Typeface.BOLD), 0, msg2.length(), 0);

                        gpsWarningDialog.setMessage( TextUtils.concat(msg1, msg2, msg3) );
                    }

                    @Override
                    public void onFinish() {
                        gpsWarningDialog.dismiss();
                        gpsWarningDialog = null;
                        Log.w(TAG, "gpsWarning() :: calling activity.finish()");
                        activity.finish();
                    }
                };

                // Dismissing the dialog, including through cancelGPSWarningDialog, cancels the
                // timer. The activity is therefore finished only when the countdown runs out.
                gpsWarningDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        timer.cancel();
                    }
                });

                timer.start();
            }
        });
    }

    /**
     * One back press leaves the double-orders screen. If the order options screen is then the
     * visible current one, a second back press leaves it too.
     */
    public void showOrderScreenFromDoubleOrderScreen() {
        activity.onBackPressed();

        if(currentFragment!=null
                && orderOptionsFrag!=null
                && currentFragment==orderOptionsFrag
                && orderOptionsFrag.isVisible()) {
            activity.onBackPressed();
        }

    }

    /**
     * The null test runs before posting and is repeated on the UI thread, where the dialog may
     * have changed. Dismissing it stops the shutdown countdown.
     */
    public void cancelGPSWarningDialog() {
        if (activity == null) {
            return;
        }

        if (gpsWarningDialog == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(gpsWarningDialog!=null && gpsWarningDialog.isShowing()) {
                    gpsWarningDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts a new text-messages dialog for the given order and leg, with its message list.
     */
    public void showSendTextMessageDialog(SchoolOrderBean order, int legIndex, List<TextMessageBean> msgList) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (activity == null) {
                return;
            }

            TextMessagesDialog dlg = new TextMessagesDialog(activity,
                    order,
                    legIndex,
                    msgList);

            dlg.show();
        });
    }

    /**
     * Without RECORD_AUDIO it requests the permission and sets MainActivity.suppressOnResume. With
     * the permission but no recognizer it speaks a notice; otherwise the speech dialog starts.
     * Availability is checked up front but matters only when the permission is already granted.
     */
    public void startBidProcess() {
        boolean recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(getActivity());
        //Gather permissions
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    Constants.PERMISSIONS_RECORD_AUDIO);
            MainActivity.suppressOnResume = true;
        }
        else if (!recognitionAvailable) {
            AppManager.showAndSpeakMessage("Speech recognition is not available on this device.");
        }
        else {
            //we already have RECORD_AUDIO permissions, start a speech listener dialog
            startSpeechListenerForBid();
        }
    }

    /**
     * Opens a cancelable speech dialog that prompts for a zone number.
     */
    public void startSpeechListenerForBid() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                BidSpeechRecognitionDialog dlgSpeech = new BidSpeechRecognitionDialog(activity, activity.getString(R.string.sp_say_zone_number));
                dlgSpeech.setCancelable(true);
                dlgSpeech.setCanceledOnTouchOutside(true);
                dlgSpeech.show();
            }
        });

    }

    /**
     * Only a MainActivity exposes a handler; any other activity, or none, gives null.
     */
    public Handler getHandler() {
        if (activity != null && activity instanceof MainActivity) {
            return ((MainActivity)activity).mHandler;
        }
        else {
            return null;
        }
    }

    /**
     * Blocks changes only while the taxi meter is the current screen and the cab has neither an
     * order nor a match. With the meter up and no order, showMainScreen does nothing.
     */
    public boolean shouldChangeScreen() {
        if (getCurrentFragment() != null
                && getCurrentFragment() == taxiMeterFrag
                && !AppManager.getStatusData().cabHasOrderOrMatched() ) {
            Log.d(TAG, "change screen not allowed");
            return false;
        }

        return true;
    }

    /**
     * Posted to the UI thread, after which a new birthday fragment goes through showFragment.
     */
    public void showBirthdayMessage() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BirthdayFragment frag = new BirthdayFragment();
                showFragment(frag, true);
            }
        });

    }

    /**
     * When the app is visible or the hold-order screen is already running, HoldOrderActivity
     * starts in a cleared task with the order id, address and time as extras, plus a soft alarm.
     * Otherwise a notification opens the confirmation screen instead.
     */
    public void showHoldOrderScreen(int orderId, String address, String time) {
        Activity activity = getActivity();
        if (activity != null && (isVisible() || HoldOrderActivity.isRunning())) {
            Intent intent = new Intent(activity, HoldOrderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("on.hold.order.id", orderId);
            intent.putExtra("on.hold.order.address", address);
            intent.putExtra("on.hold.order.time", time);
            activity.runOnUiThread(() -> {
                activity.startActivity(intent);
                AppManager.playAudio(R.raw.readyalarm_soft);
            });
        }
        else {
            NotificationUtils.showOnHoldOrderConfirmationScreen(UIManager.getInstance().getActivity(), orderId, address, time);
        }
    }

    /**
     * Follows the same launch rules as showHoldOrderScreen, with the link and message text as
     * extras, but has no fallback: when neither condition holds, nothing is shown.
     */
    public void showWebPage(String address, String link) {
        Activity activity = getActivity();
        if (activity != null && (isVisible() || WebPageActivity.isRunning())) {
            Intent intent = new Intent(activity, WebPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("web.page.link", link);
            intent.putExtra("web.page.link.message", address);
            activity.runOnUiThread(() -> {
                activity.startActivity(intent);
                AppManager.playAudio(R.raw.readyalarm_soft);
            });
        }
    }

    /**
     * Decides whether self-assigning rides is allowed. The idle time is raised to 0 when negative,
     * and the pickup lead time defaults to 10 minutes when it is not positive.
     */
    public void verifyAndShowAssignRides() {
        int mins = AppManager.getMinsToIdleForAssignRides();
        if (mins < 0) {
            mins = 0;
        }

        int minsToPickup = AppManager.getMinsToPickupForAssignRides();
        if (minsToPickup <= 0) {
            minsToPickup = 10;
        }

        // Example: with a 10-minute lead, a pickup 7 minutes away is refused. A pickup 30 minutes
        // away passes, and the self-assign screen is then told to go back 20 minutes from now.
        if (AppManager.getPickupTime() > 0 &&
                (AppManager.getPickupTime() < (System.currentTimeMillis() + (minsToPickup * 60000L)))) {
            AppManager.showAndSpeakMessage(R.string.assign_rides_not_enough_time_to_pickup);
        }
        else if (PositionProvider.isStationary(mins)) {
            Date goBackTime = null;
            if (AppManager.getPickupTime() > 0) {
                goBackTime = new Date(AppManager.getPickupTime() - (minsToPickup * 60000L));
            }
            UIManager.getInstance(getActivity()).showSelfAssignScreen(goBackTime);
        }
        else {
            String time = AppUtils.format(PositionProvider.getStationaryTime(mins), "h:mm a");
            AppManager.showAndSpeakMessage( String.format(getString(R.string.mins_to_idle_for_assign_rides), time) );
        }
    }

    /**
     * Builds the report page with cab, driver, fleet and division ids as query parameters, and
     * needs a non-blank driver number.
     */
    public void showCabTransReportWebPageScreen() {
        GenericWebsiteFragment webFrag = new GenericWebsiteFragment();

        String driverNumber = AppManager.getCabData().getDriverNumber();
        if (AppUtils.isNotEmptyAndNull(driverNumber)) {
            webFrag.setUrl("https://order.fleet.example/assignridessouth/jsp/cabTransReport.jsp?cn="
                    + AppManager.getCabData().getCabNumber()
                    + "&dn=" + AppManager.getCabData().getDriverNumber()
                    + "&fid=" + AppManager.getCabData().getFleetId()
                    + "&did=" + AppManager.getCabData().getDivisionId());

            showFragment(webFrag, true, true);
        }
    }
}
