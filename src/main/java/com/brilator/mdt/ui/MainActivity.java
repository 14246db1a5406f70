/*
 * Hosts the app's home screen and drives its start-up, lifecycle and teardown around the UIManager
 * singleton. onCreate reads package info, installs a crash handler and starts a background task
 * that identifies the device by Wi-Fi MAC, Bluetooth MAC or Android ID, asks the server for cab
 * data and then starts the message service. onResume asks for one missing runtime permission at a
 * time; once all are granted, doOnResume starts the services, registers receivers, checks GPS and
 * connectivity, and picks a screen from the order status. The static flags starting,
 * messageServiceStarted, suppressOnResume and broughtToFrontDueToConnectivity coordinate that
 * task, the resume path and callers elsewhere. finish and onDestroy both call destroyTasks, which
 * unbinds and stops everything started here.
 */
package com.brilator.mdt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.NotificationBroadcastReceiver;
import com.brilator.mdt.app.OrderBroadcastReceiver;
import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.exceptions.ConnectionException;
import com.brilator.mdt.exceptions.ServerErrorException;
import com.brilator.mdt.gps.GPSBroadcastReceiver;
import com.brilator.mdt.gps.GPSService;
import com.brilator.mdt.gps.GPSServiceConnection;
import com.brilator.mdt.gps.GPSStatusReceiver;
import com.brilator.mdt.gps.meter.MeterServiceConnection;
import com.brilator.mdt.gps.meter.TaxiMeterBroadcastListener;
import com.brilator.mdt.gps.meter.TaxiMeterBroadcastReceiver;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.net.ConnectivityBroadcastReceiver;
import com.brilator.mdt.net.ConnectivityConstants;
import com.brilator.mdt.services.OrdersMonitorService;
import com.brilator.mdt.speech.SpeechService;
import com.brilator.mdt.tasks.BSMConnectivityMonitorTask;
import com.brilator.mdt.tasks.RewardPointsDisplayTask;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.AudioUtils;
import com.brilator.mdt.util.MyHandler;
import com.brilator.mdt.util.NotificationUtils;
import com.brilator.mdt.util.ToastUtils;
import com.brilator.mdt.util.TopLightUtils;
import com.brilator.toplight.bt.le.BluetoothSignService;
import com.brilator.util.MyChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Home screen activity class.
 * 
 */
public class MainActivity extends Activity implements GPSStatusReceiver,
        ActivityCompat.OnRequestPermissionsResultCallback, TaxiMeterBroadcastListener {

    private static final String TAG = "MainActivity";
    /**
     * Compared against identifiers only after their colons have been replaced with hyphens, so a
     * raw address of 02:00:00:00:00:00 becomes 02-00-00-00-00-00, matches, and is treated as
     * unavailable.
     */
    private static final String INVALID_MAC_ADDRESS = "02-00-00-00-00-00";

    /**
     * Filled from PackageInfo in onCreate and left null or 0 if that lookup fails; packageName is
     * later used to build the FileProvider authority and the raw-resource sound URIs in
     * createNotificationChannel.
     */
    public static String packageName = null;
    public static String versionName = null;
    public static int versionCode = 0;
    /**
     * Fixed at class load from the running platform; checkGPS and isMockLocationEnabled branch on
     * it.
     */
    public static final int apiLevel = android.os.Build.VERSION.SDK_INT;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
    
    /**
     * Set when the bind started in onCreate connects and cleared on disconnect, so it is null
     * before the first connection.
     */
    private BluetoothSignService bluetoothSignService;
    /**
     * Worker threads that onResumeTasks recreates whenever they are missing, flagged as not
     * running, or no longer alive; destroyTasks stops them.
     */
    private BSMConnectivityMonitorTask bsmConnectivityMonitorTask;
    private RewardPointsDisplayTask rewardPointsDisplayTask;
    /**
     * Static, so it outlives one activity instance: onCreate sets it true, the identification task
     * clears it when it finishes, and doOnResume waits on it before showing the first screen.
     */
    private static boolean starting = true;
    /**
     * Cleared at the start of initializeMessageService and set only at the end of
     * startMessageService; showScreen reads it to pick the logged-out screen.
     */
    private static boolean messageServiceStarted = false;
    /**
     * Set by onNewIntent and by the public setter; doOnResume reads it to choose verifyInternet
     * over checkInternet.
     */
    private static boolean broughtToFrontDueToConnectivity = false;
    /**
     * Other code can set this to make the next doOnResume skip showScreen exactly once; doOnResume
     * then clears it.
     */
    public static boolean suppressOnResume = false;

    private GPSBroadcastReceiver gpsStatusReceiver;
    private ConnectivityBroadcastReceiver netReceiver;
    private TaxiMeterBroadcastReceiver meterBroadcastReceiver;
    private GPSServiceConnection gpsServiceConnection = new GPSServiceConnection(this);
    private MeterServiceConnection meterServiceConnection = new MeterServiceConnection();
    private UIManager uiManagerInstance = null;
    private OrderBroadcastReceiver orderBroadcastReceiver;
    private NotificationBroadcastReceiver notificationBroadcastReceiver;

    private Intent gpsServiceIntent;
    private Intent meterServiceIntent;
    private Intent ordersMonitorServiceIntent;
    private Intent speechServiceIntent;
    private Intent msgServiceIntent;

    /**
     * Progress dialog for the start-up wait. The polling thread in doOnResume writes it on the UI
     * thread, and onPause may dismiss it and null it out.
     */
    ProgressDialog pDialog = null;
    /**
     * Kept so checkInternet can dismiss an earlier alert before showing a new one, and so
     * hideConnectivityAlert can close it.
     */
    private AlertDialog connectivityAlert = null;
    private ProgressDialog pDlgVerifyInternet = null;

    public final Handler mHandler = new MyHandler();
    private ImageView meterIcon = null;
    /**
     * Becomes true after any denied request. onResume then only re-checks and shows an error
     * instead of asking again. It is reset when the user opens app settings from that error.
     */
    private boolean permissionDenied = false;
    /**
     * Shared by showPermissionError and checkGPS; showPermissionError uses isShowing on it to
     * avoid stacking a second dialog.
     */
    private AlertDialog permissionDialog = null;

    /**
     * Returns the instance created in onCreate, or null after destroyTasks has run.
     */
    public UIManager getUIManager() {
        return uiManagerInstance;
    }

    /**
     * Only logs battery state. It is registered with the platform in onResumeTasks and
     * unregistered in onPause.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // The platform reports temperature in tenths of a degree Celsius and voltage in
            // millivolts, so a reading of 325 becomes 32.5 C and 4100 becomes 4.1 V. A missing
            // extra stays -1 and is logged unconverted.
            float temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            float vol = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            if (temp > 0) {
                temp = temp / 10;
            }
            if (vol > 0) {
                vol = vol / 1000;
            }
            // Only overheat, unspecified failure and good health are logged; every other health
            // value is ignored.
            if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                Log.w("Battery", "Overheating, Temprature: " + temp + " C, Voltage: " + vol
                        + " V");
            } else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                Log.w("Battery", "Unspecified Failure, Temprature: " + temp + " C, Voltage: "
                        + vol + " V");
            } else if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
                Log.d("Battery", "Good Health, Temprature: " + temp + " C, Voltage: " + vol + " V");
            }
        }
    };

    private boolean isBatInfoReceiverRegistered = false;

    /**
     * Service connection to interact with the Bluetooth sign service.
     */
    private ServiceConnection btSignserviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder assumes the service runs in this process and hands back its
            // own instance.
            bluetoothSignService = ((BluetoothSignService.LocalBinder) service).getService();

            if (bluetoothSignService != null) {
                // The sign search starts as soon as the binding is up, with no further trigger
                // from this class.
                bluetoothSignService.scanLeDevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bluetoothSignService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called");

        super.onCreate(savedInstanceState);
        // Installed before any other set-up, so a crash during the rest of onCreate already
        // reaches the crash report.
        setupUncaughtExceptionHandler();
        // The static flag may still be set from an earlier instance of this activity; clearing it
        // lets the first resume show a screen.
        suppressOnResume = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From API 27 setShowWhenLocked replaces the window flags used on older releases to show
        // over the lock screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Set content view to xml
        setContentView(R.layout.activity_main);

        // Initialize top bar component
        meterIcon = (ImageView) findViewById(R.id.actionBarMeter);

        // Get package info
        try {
            // Must run before createNotificationChannel, which builds sound URIs from the static
            // packageName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Log.w(TAG, "Faild to get package info", e);
        }

        try {
            TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
            if (txtVersion != null)
                txtVersion.setText("MDT V" + versionName);
        } catch (Exception ex) {

        }

        // Both branches create a fresh UIManager bound to this activity; the branch only decides
        // whether to log.
        if (uiManagerInstance == null) {
            Log.d(TAG, "UIManager instance is null");
            uiManagerInstance = UIManager.createInstance(this);
        } else {
            uiManagerInstance = UIManager.createInstance(this);
        }

        // if its started, for the first time, display the startup screen.
        if (null == savedInstanceState) {
            UIManager.getInstance(this).showStartupScreen();
        } else {
            Log.d(TAG, "Saved State Found");
        }

        // start speech service
        speechServiceIntent = new Intent(this, SpeechService.class);
        // doOnResume starts the service again if isServiceRunning no longer finds it.
        startService(speechServiceIntent);

        // Set before the identification task starts. That task clears it in every path that
        // reaches the task, and doOnResume polls it meanwhile.
        starting = true;

        // Initialize background message service
        initializeMessageService();

        createNotificationChannel();

        // Runs once per creation and writes a log snapshot to external storage if it is mounted.
        captureLogs();

        Intent gattServiceIntent = new Intent(this, BluetoothSignService.class);
        // BIND_AUTO_CREATE creates the sign service if needed. The binding is released only in
        // onDestroy.
        bindService(gattServiceIntent, btSignserviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (intent.hasExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER")) {
                // The default of -1 is returned when the extra is absent or not a byte; only
                // DISCONNECTED_BRING_TO_FRONT triggers any action.
                byte data = intent.getByteExtra("com.brilator.mdt.net.Connectivity.CONN_TO_SERVER",
                        (byte) -1);
                Log.d(TAG, "onNewIntent() called, extra data received'" + data + "'");

                if (data == ConnectivityConstants.DISCONNECTED_BRING_TO_FRONT) {
                    broughtToFrontDueToConnectivity = true;
                    // wait before resetting navigation and sending the message
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10000l);
                                OrderAcceptedFragment.setNavigationStarted(false);
                                MsgManager.sendMessage("#", false);
                            } catch (Exception ex) {
                            }
                        }
                    }).start();
                }
            } else if (intent.hasExtra("com.brilator.mdt.gps.meter.SHOW_METER")) {
                Log.d(TAG, "show meter intent received");
                UIManager.getInstance(this).showTaxiMeterScreen();
            }
        }
    }

    /**
     * Replaces the process-wide default handler, so it runs on whichever thread failed. It builds
     * a text report of the exception, one level of cause, and device and firmware details, then
     * opens CrashActivity with the report and ends the process.
     */
    private void setupUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "caught unhandled exception, error message '" + e.getMessage() + "'", e);

                StackTraceElement[] arr = e.getStackTrace();
                // The report starts with the exception's toString, then one indented line per
                // stack frame, followed by separator rules between sections.
                StringBuilder report = new StringBuilder(e.toString());
                final String lineSeparator = "\n";

                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append("--------- Stack trace ---------");
                report.append(lineSeparator);
                report.append(lineSeparator);
                for (int i = 0; i < arr.length; i++) {
                    report.append("    ");
                    report.append(arr[i].toString());
                    report.append(lineSeparator);
                }
                report.append("____________________________________");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append(lineSeparator);

                // If the exception was thrown in a background thread inside
                // AsyncTask, then the actual exception can be found with getCause
                report.append("--------- Cause ---------");
                report.append(lineSeparator);
                report.append(lineSeparator);

                // Only the direct cause is printed. Deeper causes in the chain are not walked.
                Throwable cause = e.getCause();
                if (cause != null) {
                    report.append(cause.toString());
                    report.append(lineSeparator);
                    report.append(lineSeparator);

                    arr = cause.getStackTrace();
                    for (int i = 0; i < arr.length; i++) {
                        report.append("    ");
                        report.append(arr[i].toString());
                        report.append(lineSeparator);
                    }
                }
                report.append("____________________________________");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append(lineSeparator);

                report.append("--------- Device ---------");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append("Brand: ");
                report.append(Build.BRAND);
                report.append(lineSeparator);
                report.append("Device: ");
                report.append(Build.DEVICE);
                report.append(lineSeparator);
                report.append("Model: ");
                report.append(Build.MODEL);
                report.append(lineSeparator);
                report.append("Id: ");
                report.append(Build.ID);
                report.append(lineSeparator);
                report.append("Product: ");
                report.append(Build.PRODUCT);
                report.append(lineSeparator);
                report.append("____________________________________");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append(lineSeparator);

                report.append("--------- Firmware ---------");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append("SDK: ");
                report.append(Build.VERSION.SDK);
                report.append(lineSeparator);
                report.append("Release: ");
                report.append(Build.VERSION.RELEASE);
                report.append(lineSeparator);
                report.append("Incremental: ");
                report.append(Build.VERSION.INCREMENTAL);
                report.append(lineSeparator);
                report.append("____________________________________");
                report.append(lineSeparator);
                report.append(lineSeparator);
                report.append(lineSeparator);

                Log.e("Report ::", report.toString());
                Intent crashedIntent = new Intent(MainActivity.this, CrashActivity.class);
                crashedIntent.putExtra("ERROR_REPORT", report.toString());
                // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older devices launch
                // the crash screen with CLEAR_TOP alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    crashedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(crashedIntent);
                // Exits right after starting the crash screen, so the failing thread never returns
                // to normal execution.
                System.exit(0);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int msgId = -1;
        // Only the first result is inspected, so for the combined GPS request only fine location
        // decides. An empty result array becomes 0, which equals PERMISSION_GRANTED, so it counts
        // as granted.
        boolean isGranted = (grantResults.length > 0 ? grantResults[0] : 0) == PackageManager.PERMISSION_GRANTED;

        if (!isGranted) {
            permissionDenied = true;
            switch (requestCode) {
                case Constants.PERMISSIONS_GPS:
                    msgId = R.string.gps_required_msg;
                    break;
                case Constants.PERMISSIONS_STORAGE_READ:
                case Constants.PERMISSIONS_STORAGE_WRITE:
                    msgId = R.string.storage_required_msg;
                    break;
                case Constants.PERMISSIONS_FULL_SCREEN_INTENT:
                    msgId = R.string.full_screen_permission_required_msg;
                    break;
            }
        }

        if (msgId != -1)
            showPermissionError(msgId);

    }

    /**
     * Resource ids are positive, so the msgId > 0 test skips the -1 sentinel. The isShowing check
     * runs on the caller's thread, while the dialog itself is built on the UI thread.
     */
    private void showPermissionError(final int msgId) {
        if (msgId > 0) {
            if (permissionDialog == null || !permissionDialog.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        permissionDialog = new AlertDialog.Builder(MainActivity.this)
                                .setMessage(msgId)
                                .setPositiveButton(R.string.btnClose,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                Log.w(TAG,
                                                        "showPermissionError() :: calling activity.finish()");
                                                // finish is overridden below to call destroyTasks,
                                                // so closing here also stops the services.
                                                MainActivity.this.finish();
                                            }
                                        })
                                .setNegativeButton(R.string.btnSettings,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                // Clearing the flag means the next onResume, after
                                                // the user returns from settings, asks for missing
                                                // permissions again instead of repeating this error.
                                                permissionDenied = false;
                                                Intent intent = new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(),
                                                        null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                            }
                                        })
                                .setTitle(MainActivity.this.getString(R.string.err_permission))
                                .setCancelable(false)
                                .create();
                        permissionDialog.setOnShowListener(new GenericOnShowListener(
                                true,
                                true,
                                false)
                        );
                        permissionDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() called");
        UIManager.getInstance(this);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "restore instance called");
        int fragId = savedInstanceState.getInt("fragId");
        UIManager.getInstance(this);
        if (fragId > 0) {
            UIManager.getInstance(this).showFragment(fragId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");

        if (Build.VERSION.SDK_INT >= 23) {

            if (permissionDenied) {
                // Every permission is checked and each failure overwrites msgId, so the last
                // failing check wins. With location and storage both missing, only the storage
                // message is shown.
                int msgId = -1;
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    msgId = R.string.gps_required_msg;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    msgId = R.string.gps_bg_required_msg;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(MainActivity.this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    msgId = R.string.storage_required_msg;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.USE_FULL_SCREEN_INTENT)
                        != PackageManager.PERMISSION_GRANTED) {
                    msgId = R.string.full_screen_permission_required_msg;
                }

                if (msgId != -1)
                    showPermissionError(msgId);
            } else {

                // Only one permission request is made per resume. The system permission dialog
                // pauses this activity, so when it closes onResume runs again and asks for the
                // next missing permission. doOnResume runs only once all of them are granted.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // From Android Q background location is a separate permission and is requested
                    // together with fine location under the same request code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                Constants.PERMISSIONS_GPS);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                Constants.PERMISSIONS_GPS);
                    }
                } else if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.PERMISSIONS_STORAGE_READ);
                } else if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_STORAGE_WRITE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.USE_FULL_SCREEN_INTENT)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT}, Constants.PERMISSIONS_FULL_SCREEN_INTENT);
                } else {
                    doOnResume();
                }
            }
        } else {
            doOnResume();
        }
    }

    /**
     * The order of steps matters here. It checks connectivity, registers receivers and binds
     * services, starts the meter, orders and GPS services, checks GPS, restarts speech if needed,
     * and then either waits for start-up or shows the current screen.
     */
    private void doOnResume() {
        // After a connectivity bring-to-front, a cancelable progress dialog is shown instead of
        // the alert that offers Wi-Fi settings.
        if (wasBroughtToFrontDueToConnectivity()) {
            verifyInternet();
        } else {
            checkInternet();
        }

        // Receivers registered here are unregistered in onPause, so each resume and pause pair
        // stays balanced.
        onResumeTasks();
        meterServiceIntent = new Intent(this, TaxiMeterService.class);
        startService(meterServiceIntent);

        ordersMonitorServiceIntent = new Intent(this, OrdersMonitorService.class);
        startService(ordersMonitorServiceIntent);

        gpsServiceIntent = new Intent(this, GPSService.class);
        startService(gpsServiceIntent);
        checkGPS();

        // check speech service status
        if (speechServiceIntent == null ||
                !isServiceRunning(SpeechService.class)) {
            speechServiceIntent = new Intent(this, SpeechService.class);
            startService(speechServiceIntent);
        }

        // Paired with setSpeakerPhoneOff and the toast suspension in onPause, so audio routing and
        // toasts follow whether this activity is in the foreground.
        AudioUtils.setSpeakerPhoneOn(MainActivity.this);
        ToastUtils.setSuspended(false);

        // While start-up is still in progress, a worker thread shows a progress dialog and polls
        // the flag once a second for at most 20 seconds. It then dismisses the dialog and shows a
        // screen. If identification finishes after about 7 seconds, the loop exits with counter 7.
        if (starting) {
            new Thread(() -> {
                // The dialog is created on the UI thread, so the loop may run before pDialog is
                // set or after onPause has cleared it. setProgress then throws, the error is
                // logged and the loop continues. counter is already incremented, so the 20-second
                // limit still holds.
                runOnUiThread(() -> {
                    try {
                        Log.d(TAG, "showing progress dialog ...");
                        pDialog = ProgressDialog
                                .show(MainActivity.this, null, "Application Initializing ...",
                                        true);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pDialog.setMax(100);
                    } catch (Exception ex) {
                        Log.w(TAG, "error while waiting for application initialization", ex);
                    }
                });
                int counter = 0;
                while (starting && counter < 20) {
                    try {
                        Thread.sleep(1000);
                        counter++;
                        // The progress counts seconds against a maximum of 100, so the bar shows
                        // at most 20 before the final step sets it to 100.
                        pDialog.setProgress(counter);
                        Log.d(TAG, "updated progress bar - starting? " + starting +
                                ", counter: " + counter);
                    } catch (Exception ex) {
                        Log.d(TAG, "error updating progress bar");
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "progress dialog dismissed");
                        if (pDialog != null) {
                            pDialog.setProgress(100);
                            pDialog.dismiss();
                            pDialog = null;
                        }
                    }
                });
                // The flag is forced true around this call so showScreen takes its start-up
                // branches, which skip the main screen for a driver with no order. It is then
                // cleared for later resumes. showScreen runs on this worker thread, not the UI
                // thread.
                starting = true;
                showScreen();
                starting = false;
            }).start();
        } else if (!suppressOnResume) {
            showScreen();
        } else {
            suppressOnResume = false;
        }
    }

    /**
     * Picks one screen by status priority: order accepted, then on site, then order loaded, then
     * logged out, then main. With no order state and starting still true, nothing is shown.
     */
    public void showScreen() {
        // show order step screens
        if (AppManager.getStatusData().isAcceptOrder()) {
            UIManager.getInstance(MainActivity.this).showOrderAcceptedScreen();
        } else if (AppManager.getStatusData().isOnSite()) {
            UIManager.getInstance(MainActivity.this).showOnSiteScreen(false);
        } else if (AppManager.getStatusData().isOrderLoaded()) {
            UIManager.getInstance(MainActivity.this).showOrderLoadedScreen();
        } else if (AppManager.getStatusData().isLogOut()) {
            // if user logged out, show landing screen
            if ((starting || !messageServiceStarted) &&
                    ("1").equals(AppManager.getCabData().getFleetId())) {
                if (messageServiceStarted && !AppManager.showDriversWebsite()) {
                    UIManager.getInstance(MainActivity.this).showMainScreen();
                } else {
                    UIManager.getInstance(MainActivity.this).showWebsiteScreen();
                }
            } else {
                UIManager.getInstance(MainActivity.this).showStartupScreen();
            }
        } else if (!starting) {
            UIManager.getInstance(MainActivity.this).showMainScreen();
        }
    }

    /**
     * Do tasks on resume.
     */
    private void onResumeTasks() {
        UIManager.getInstance(this).setVisible(true);

        if (gpsStatusReceiver == null) {
            gpsStatusReceiver = new GPSBroadcastReceiver(this);
        }

        if (orderBroadcastReceiver == null) {
            orderBroadcastReceiver = new OrderBroadcastReceiver();
        }

        if (notificationBroadcastReceiver == null) {
            notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        }

        if (netReceiver == null) {
            // The receiver is given the internet status view from the action bar, so it can update
            // that icon itself.
            netReceiver = new ConnectivityBroadcastReceiver(findViewById(R.id.actionBarInternetStatus));
        }

        if (meterBroadcastReceiver == null) {
            meterBroadcastReceiver = new TaxiMeterBroadcastReceiver(this);
        }

        // One receiver handles both the GPS status and the location actions, which reach the
        // GPSStatusReceiver callbacks below.
        IntentFilter statFilter = new IntentFilter(
                "com.brilator.mdt.gps.GPSService.STATUS");
        statFilter.addAction("com.brilator.mdt.gps.GPSService.LOCATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsStatusReceiver,
                statFilter);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        netReceiver,
                        new IntentFilter(
                                "com.brilator.mdt.net.Connectivity.ACTION.SERVER_CONN"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        meterBroadcastReceiver,
                        new IntentFilter(
                                "com.brilator.mdt.gps.meter.TaxiMeterService.METER_STATUS_ACTION"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        orderBroadcastReceiver,
                        new IntentFilter(
                                "com.brilator.mdt.broadcast.order.on.hold.action"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        notificationBroadcastReceiver,
                        new IntentFilter(
                                "com.brilator.mdt.broadcast.return.to.airport.action"));

        // The battery broadcast comes from the system, so it is registered on the activity context
        // rather than the local manager. Because the broadcast is sticky, the current state is
        // delivered at once.
        IntentFilter batFilter = new IntentFilter();
        batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatInfoReceiver, batFilter);
        isBatInfoReceiverRegistered = true;

        // bind to gps and meter service
        bindService(new Intent(this, GPSService.class), gpsServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, TaxiMeterService.class), meterServiceConnection, Context.BIND_AUTO_CREATE);

        // start background tasks
        if (bsmConnectivityMonitorTask == null ||
                !bsmConnectivityMonitorTask.isRunning() ||
                !bsmConnectivityMonitorTask.isAlive()) {
            bsmConnectivityMonitorTask = new BSMConnectivityMonitorTask();
            bsmConnectivityMonitorTask.start();
        }

        // The reward points display is skipped whenever AppManager.isSchoolSpecial() is true.
        if (!AppManager.isSchoolSpecial()) {
            if (rewardPointsDisplayTask == null ||
                    !rewardPointsDisplayTask.isRunning() ||
                    !rewardPointsDisplayTask.isAlive()) {
                rewardPointsDisplayTask = new RewardPointsDisplayTask();
                rewardPointsDisplayTask.start();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "save instance called");
        if (UIManager.getInstance(this).getCurrentFragment() != null) {
            // Saves the current fragment's id so onRestoreInstanceState can show the same fragment
            // after the activity is recreated.
            outState.putInt("fragId", UIManager.getInstance(this).getCurrentFragment().getId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() called");
        UIManager.getInstance(this).setVisible(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(netReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meterBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver);

        // remove initializing dialog
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }

        AudioUtils.setSpeakerPhoneOff(MainActivity.this);
        ToastUtils.setSuspended(true);

        if (isBatInfoReceiverRegistered && mBatInfoReceiver != null) {
            unregisterReceiver(mBatInfoReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        destroyTasks();

        try {
            unbindService(btSignserviceConnection);
        } catch (Exception ex) {
            Log.w(TAG, "failed to unbind sign service, error message '"
                    + ex.getMessage() + "'", ex);
        }

        clearCache();
    }

    /**
     * Writes the current log buffer once to a file named with the current millisecond time, such
     * as mdt_<millis>.txt, in a log folder on external storage. With -d, logcat dumps and exits;
     * *:S silences every tag except the two raised to debug. A failure to launch logcat is
     * ignored.
     */
    private void captureLogs() {
        if (isExternalStorageWritable()) {
            File _trafficFolder = new File(Environment.getExternalStorageDirectory()
                    + "/AmericanTaxi");
            File _logFolder = new File(_trafficFolder + "/log");
            File _log = new File(_logFolder, "mdt_" + System.currentTimeMillis() + ".txt");

            // mkdir creates a single level, so the parent folder is created before the log folder.
            if (!_trafficFolder.exists()) {
                _trafficFolder.mkdir();
            }
            if (!_logFolder.exists()) {
                _logFolder.mkdir();
            }

            try {
                Runtime.getRuntime()
                        .exec("logcat -df " + _log + " *:S MyActivity:D MyActivity2:D");
            } catch (IOException e) {
            }
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Empties the app cache directory on destroy. Failures are logged and never thrown back to
     * onDestroy.
     */
    private void clearCache() {
        Log.i(TAG, "clearing application cache ...");
        try {
            File dir = getCacheDir();
            deleteDirectory(dir);
            Log.i(TAG, "clearing application cache completed");
        } catch (Exception ex) {
            Log.i(TAG, "failed to clear application cache, reason [" + ex.getMessage() + "]");
        }
    }

    /**
     * Deletes every file under dir, recursing into subdirectories. The directories themselves are
     * not removed, and folders named Crashpad or Crash Reports, in any letter case, are left
     * untouched. If list() returns null, the resulting exception is logged for that directory
     * only.
     */
    private void deleteDirectory(File dir) {
        if (dir != null) {
            try {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File f = new File(dir, children[i]);
                    if (f.isDirectory()) {
                        if (f.getName().equalsIgnoreCase("Crashpad")
                                || f.getName().equalsIgnoreCase("Crash Reports")) {
                            Log.i(TAG, "skipping " + f.getName());
                        } else {
                            Log.i(TAG, "deleting directory [" + f.getName() + "]");
                            deleteDirectory(f);
                        }
                    } else {
                        if (f.delete()) {
                            Log.i(TAG, f.getName() + " deleted.");
                        } else {
                            Log.i(TAG, "failed to delete " + f.getName());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.i(TAG, "failed to delete directory [" + dir.getName() +
                        "], reason [" + ex.getMessage() + "]");
            }
        }
    }

    /**
     * The block guarded by uiManagerInstance runs at most once per instance, because it ends by
     * nulling that field. Notification cancelling and the top-light disconnect run on every call.
     */
    private void destroyTasks() {
        if (uiManagerInstance != null) {

            // The message "6" is sent only when a position provider exists.
            if (AppManager.getPosProvider() != null) {
                MsgManager.sendMessage("6", false);
            }

            UIManager.getInstance(this).cancelGPSWarningDialog();
            // The global UIManager is destroyed only if it is the one this activity created. A
            // newer instance belonging to another activity is left alone.
            if (uiManagerInstance == UIManager.getInstance(this)) {
                UIManager.destroy();
            }
            uiManagerInstance.setActivity(null);
            uiManagerInstance = null;

            // Each unbind and stop is wrapped on its own, so one failure, such as unbinding a
            // connection never bound, does not stop the remaining steps.
            if (gpsServiceConnection != null) {
                try {
                    unbindService(gpsServiceConnection);
                } catch (Exception ex) {
                    Log.w(TAG, "failed to unbind GPS service, error message '"
                            + ex.getMessage() + "'", ex);
                }
            }
            if (meterServiceConnection != null) {
                try {
                    unbindService(meterServiceConnection);
                } catch (Exception ex) {
                    Log.w(TAG,
                            "failed to unbind Meter service, error message '" + ex.getMessage() + "'",
                            ex);
                }
            }
            // These intents stay null if doOnResume never ran, so the stop is skipped for services
            // this instance never started.
            if (meterServiceIntent != null) {
                try {
                    stopService(meterServiceIntent);
                } catch (Exception ex) {
                    Log.w(TAG,
                            "failed to stop meter service, error message '" + ex.getMessage() + "'",
                            ex);
                }
            }
            if (ordersMonitorServiceIntent != null) {
                try {
                    stopService(ordersMonitorServiceIntent);
                } catch (Exception ex) {
                    Log.w(TAG,
                            "failed to stop OrdersMonitor service, error message '" +
                                    ex.getMessage() + "'",
                            ex);
                }
            }
            if (gpsServiceIntent != null) {
                try {
                    stopService(gpsServiceIntent);
                } catch (Exception ex) {
                    Log.w(TAG, "failed to stop GPS service, error message '"
                            + ex.getMessage() + "'", ex);
                }
            }
            if (speechServiceIntent != null) {
                try {
                    stopService(speechServiceIntent);
                } catch (Exception ex) {
                    Log.w(TAG,
                            "failed to stop Speech service, error message '" +
                                    ex.getMessage() + "'",
                            ex);
                }
            }
            if (msgServiceIntent != null) {
                try {
                    stopService(msgServiceIntent);
                } catch (Exception ex) {
                    Log.w(TAG, "failed to stop Message service, error message '"
                            + ex.getMessage() + "'", ex);
                }
            }
            // Each thread is stopped by clearing its running flag and interrupting it, so a
            // sleeping loop wakes and can see the flag.
            try {
                if (bsmConnectivityMonitorTask != null &&
                        bsmConnectivityMonitorTask.isRunning() &&
                        bsmConnectivityMonitorTask.isAlive()) {
                    bsmConnectivityMonitorTask.setRunning(false);
                    bsmConnectivityMonitorTask.interrupt();
                }
            } catch (Exception ex) {
                Log.w(TAG, "error while trying to stop BSM connectivity monitor", ex);
            }
            try {
                if (rewardPointsDisplayTask != null &&
                        rewardPointsDisplayTask.isRunning() &&
                        rewardPointsDisplayTask.isAlive()) {
                    rewardPointsDisplayTask.setRunning(false);
                    rewardPointsDisplayTask.interrupt();
                }
            } catch (Exception ex) {
                Log.w(TAG, "error while trying to stop BSM connectivity monitor", ex);
            }
        } else {
            Log.w(TAG, "Nothing to destroy");
        }

        try {
            NotificationUtils.cancelNotification(this, Constants.NOTIFICATION_ID_ON_HOLD_ORDER);
            NotificationUtils.cancelNotification(this, Constants.NOTIFICATION_ID_METER_SERVICE);
            NotificationUtils.cancelNotification(this, Constants.NOTIFICATION_ID_RET_TO_AIRPORT);
        } catch (Exception ex) {
            Log.w(TAG,
                    "error while trying to cancel on-hold order notifications, error message '" +
                            ex.getMessage() + "'",
                    ex);
        }

        try {
            TopLightUtils.clearAndDisconnect();
        } catch (Exception ex) {
            Log.w(TAG,
                    "error while disconnecting from BT top light, error message '" +
                            ex.getMessage() + "'",
                    ex);
        }
    }

    @Override
    public void onBackPressed() {
        boolean showOptionsAndGoBack = false;
        try {
            BaseFragment bFrag = (BaseFragment) (UIManager.getInstance(this).getCurrentFragment());
            if (bFrag.isBackAllowed()) {
                if (bFrag instanceof DoubleOrdersFragment) {
                    showOptionsAndGoBack = true;
                } else if (bFrag instanceof BirthdayFragment) {
                    AppManager.saveBirthdayInfoLocally(
                            AppManager.getCabData().getDriverNumber(),
                            1,
                            System.currentTimeMillis()
                    );

                    AppManager.sendBirthdayMessageDelivered();
                }
                super.onBackPressed();
            }
            if (showOptionsAndGoBack) {
                UIManager.getInstance(this).showOptionsScreen(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onBackPressed: " + ex.getMessage());
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish() called");
        super.finish();
        destroyTasks();
    }

    /**
     * Helper method to initialize message service.
     */
    private void initializeMessageService() {

        messageServiceStarted = false;

        // Get MAC address
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        String macAddress = wm.getConnectionInfo().getMacAddress();

        // Get android ID
        String androidId = Secure.getString(getContentResolver(),
                Secure.ANDROID_ID);

        // convert Mac address into proper format
        if (macAddress != null) {
            // Wi-Fi MAC colons become hyphens, so 12:34:56:78:9A:BC becomes 12-34-56-78-9A-BC, the
            // form compared with INVALID_MAC_ADDRESS and sent to the server.
            macAddress = macAddress.replaceAll(":", "-");
        }

        String btMacAddress = null;
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                btMacAddress = BluetoothAdapter.getDefaultAdapter()
                        .getAddress();
                if (btMacAddress != null && !"".equals(btMacAddress)) {
                    btMacAddress = btMacAddress.replaceAll(":", "-");
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "failed to find Bluetooth Mac address", ex);
        }

        // verify MAC and Android ID
        if ((macAddress == null || "".equals(macAddress.trim()))
                && (btMacAddress == null || "".equals(btMacAddress.trim()))
                && (androidId == null || "".equals(androidId.trim()))) {

            String msg = getString(R.string.err_mac_not_found);
            AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.w(TAG, "initializeMessageService() :: calling activity.finish()");
                            MainActivity.this.finish();
                        }
                    }).setTitle(getString(R.string.err)).setCancelable(false).create();
            dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
            dlg.show();
        } else {

            // Arguments are passed positionally as Wi-Fi MAC, Bluetooth MAC and Android ID, and
            // the task reads them back in that order.
            new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... args) {
                    String macAddress = args[0];
                    String btMacAddress = args[1];
                    String androidId = args[2];
                    boolean cabInfoFound = false;
                    boolean showError = false;
                    String msg = null;
                    String spokenMsg = null;

                    boolean isMacAvailable = false;
                    boolean isBTMacAvailable = false;
                    boolean isAndroidIdAvailable = false;

                    // get cab info from server
                    try {
                        // The availability flags serve both the lookups and the error text built
                        // when no lookup succeeds.
                        if (macAddress != null && !"".equals(macAddress.trim()) &&
                                !INVALID_MAC_ADDRESS.equals(macAddress.trim())) {
                            isMacAvailable = true;
                        }
                        if (btMacAddress != null && !"".equals(btMacAddress.trim()) &&
                                !INVALID_MAC_ADDRESS.equals(btMacAddress.trim())) {
                            isBTMacAvailable = true;
                        }
                        if (androidId != null && !"".equals(androidId.trim())) {
                            isAndroidIdAvailable = true;
                        }

                        // Lookups run in fixed order and stop at the first success. The Bluetooth
                        // MAC is tried only if the Wi-Fi lookup was skipped or failed, and the
                        // Android ID last.
                        if (isMacAvailable) {
                            cabInfoFound = AppManager.requestCabInfo(macAddress);
                        }
                        if (!cabInfoFound && isBTMacAvailable) {
                            cabInfoFound = AppManager.requestCabInfo(btMacAddress);
                        }
                        if (!cabInfoFound && isAndroidIdAvailable) {
                            cabInfoFound = AppManager.requestCabInfo(androidId);
                        }
                    } catch (ConnectionException e) {
                        showError = true;
                        if (AppUtils.isInternetConnected(MainActivity.this)) {
                            msg = getString(R.string.err_connection);
                        } else {
                            msg = getString(R.string.err_connection_no_internet);
                        }
                    } catch (ServerErrorException e) {
                        showError = true;
                        msg = getString(R.string.err_server_error);
                    }

                    // request list of template text messages
                    AppManager.requestTextMessagesList();

                    // Runs in order: the hold-order button, an update check posted to the UI
                    // thread, application settings, dispatch channels, and then the driver-number
                    // step.
                    if (cabInfoFound) {
                        // make Hold order option visible
                        UIManager.getInstance(MainActivity.this).showActionBarHoldOrderButton();

                        // verify application version
                        verifyAppVersion();

                        // initialize application settings
                        AppManager.initializeApplication(MainActivity.this);

                        // setup dispatch channels
                        UIManager.getInstance(MainActivity.this).setupChannels();

                        // verify driver number
                        final String driverNumber = AppManager.getCabData().getDriverNumber();
                        // With a known driver number, fleet "1" with the website flag goes to the
                        // website screen. Otherwise the message service starts on this background
                        // thread, which can block for up to 6 seconds.
                        if (driverNumber != null && !"".equals(driverNumber)) {
                            boolean showWebsite = AppManager.showDriversWebsite();
                            if (showWebsite && ("1").equals(AppManager.getCabData().getFleetId())) {
                                UIManager.getInstance(MainActivity.this).showWebsiteScreen();
                            } else {
                                // else start message service
                                startMessageService();
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // prompt for driver number
                                    final EditText txtDriverNum = new EditText(MainActivity.this);
                                    txtDriverNum.setRawInputType(InputType.TYPE_CLASS_PHONE);
                                    final AlertDialog driverNumDialog = new AlertDialog.Builder(MainActivity.this)
                                            .setView(txtDriverNum)
                                            .setTitle(R.string.lbl_driver_number)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // do nothing - override in onShow()
                                                }
                                            })
                                            .setCancelable(false)
                                            .create();
                                    driverNumDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                                            // give the positive button a layout weight
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, // height
                                                    1.0f // weight
                                            );
                                            positiveButton.setLayoutParams(params);
                                            positiveButton.invalidate();

                                            // AlertDialog buttons dismiss the dialog on click.
                                            // Replacing the button's own listener after show keeps
                                            // the dialog open until a non-empty number is entered.
                                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    String driverNumber = txtDriverNum.getText().toString();
                                                    if (driverNumber == null || "".equals(driverNumber)) {
                                                        txtDriverNum
                                                                .setError(getString(R.string.err_driver_num_req));
                                                    } else {
                                                        AppManager.saveDriverNumber(driverNumber);
                                                        driverNumDialog.dismiss();

                                                        // The number is saved before this check runs. One
                                                        // fleet type validates the driver's status with the
                                                        // server first and sends an invalid driver to the
                                                        // website screen; all other fleets start the message
                                                        // service directly.
                                                        new AsyncTask<Void, Void, Void>() {
                                                            @Override
                                                            protected Void doInBackground(Void... params) {
                                                                if (AppManager.isAmericanTaxi()) {
                                                                    if (AppManager.validateDriverStatus(AppManager.getCabData().getDriverNumber())) {
                                                                        startMessageService();
                                                                    } else {
                                                                        UIManager.getInstance(MainActivity.this).showWebsiteScreen();
                                                                    }
                                                                } else {
                                                                    startMessageService();
                                                                }
                                                                return null;
                                                            }
                                                        }.execute();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    driverNumDialog.show();
                                }
                            });
                        }
                    } else {
                        // Reached only when every lookup returned false without an exception. The
                        // message lists each available identifier under its code. With a Wi-Fi MAC
                        // and Android ID but no Bluetooth MAC it reads "Code 1: <id>" followed by
                        // a line "Code 2: <mac>".
                        if (!showError) {
                            showError = true;
                            String errMsg;
                            if (isMacAvailable) {
                                errMsg = "";
                                if (isAndroidIdAvailable) {
                                    errMsg += "Code 1: " + androidId + "\n";
                                }
                                errMsg += "Code 2: " + macAddress;
                                if (isBTMacAvailable) {
                                    errMsg += "\nCode 3: " + btMacAddress;
                                }
                            } else if (isBTMacAvailable) {
                                errMsg = "";
                                if (isAndroidIdAvailable) {
                                    errMsg += "Code 1: " + androidId + "\n";
                                }
                                errMsg += "Code 3: " + btMacAddress;
                            } else if (isAndroidIdAvailable) {
                                errMsg = "Code 1: " + androidId;
                            } else {
                                errMsg = "";
                            }
                            msg = String.format(getString(R.string.err_cab_identification), errMsg);
                            spokenMsg = String.format(getString(R.string.err_cab_identification), "");
                        }
                    }
                    // Only an error path sets msg, so a found cab skips the dialog even though
                    // showError is false there.
                    if (showError && msg != null) {
                        final String _msg = msg;
                        final String _spoken = spokenMsg != null ? spokenMsg : msg;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For a cab identification error, the spoken text formats the
                                // template with an empty string, so the identifiers are shown but
                                // never read aloud.
                                AppManager.speakAsync(_spoken);
                                AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(_msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Log.w(TAG, "cabIdentificationFailed() :: calling activity.finish()");
                                                MainActivity.this.finish();
                                            }
                                        })
                                        .setTitle(MainActivity.this.getString(R.string.err))
                                        .setCancelable(false)
                                        .create();
                                dlg.setOnShowListener(new GenericOnShowListener(true, false, false));
                                dlg.show();
                            }
                        });
                    }

                    // Cleared at the end of every path through the task, which ends doOnResume's
                    // wait. When the message service is started above, this happens only after it
                    // returns. When a driver number is prompted for, it happens while that dialog
                    // is still open.
                    starting = false;
                    Log.d(TAG, "starting flag set to false in initializeMessageService()");

                    return null;
                }

            }.execute(macAddress, btMacAddress, androidId);
        }
    }

    @Override
    public void updateGPSStatus(boolean enabled) {
        Intent intent = new Intent("com.brilator.mdt.speech.SpeechService.SPEAK");
        if (enabled) {
            findViewById(R.id.actionBarGPSStatus).setBackgroundResource(R.drawable.action_item_bg_green);
            intent.putExtra("TEXT", getString(R.string.gps_enabled));
            UIManager.getInstance(this).cancelGPSWarningDialog();
        } else {
            findViewById(R.id.actionBarGPSStatus).setBackgroundResource(R.drawable.action_item_bg_red);
            intent.putExtra("TEXT", getString(R.string.gps_disabled));
            UIManager.getInstance(this).showGPSWarningDialog();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void updateGPSLocation(String location) {
        TextView txt = (TextView) findViewById(R.id.txtAactionBarTitle);
        if (txt != null) {
            txt.setText(location);
        }
    }

    @Override
    public void updateGPSAvailablity(boolean available) {
        if (available) {
            findViewById(R.id.actionBarGPSStatus).setBackgroundResource(R.drawable.action_item_bg_green);
        } else {
            findViewById(R.id.actionBarGPSStatus).setBackgroundResource(R.drawable.action_item_bg_yellow);
        }
    }

    /**
     * Checked on every resume. A mock-location setting ends the app through UIManager. On Android
     * Q and later, missing background location offers the app settings or finishes. Otherwise the
     * GPS provider state sets the icon and may open the warning dialog.
     */
    private void checkGPS() {
        if (isMockLocation()) {
            if (uiManagerInstance != null) {
                String msg = this.getString(R.string.fake_gps);
                uiManagerInstance.showAlertDialogAndExit(msg);
            } else {
                Log.w(TAG, "UIManger instance is null, cannot exit");
            }
        } else {
            boolean checkBackgroundLocPermission = false;
            if (apiLevel >= Build.VERSION_CODES.Q) {
                checkBackgroundLocPermission = true;
            }

            if (checkBackgroundLocPermission &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getString(R.string.gps));
                alertBuilder.setMessage(getString(R.string.gps_bg_required_msg) + " "
                        + getString(R.string.open_settings_question));
                alertBuilder.setPositiveButton(getString(R.string.yes),
                        (dialog, whichButton) -> {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        });

                alertBuilder.setNegativeButton(getString(R.string.no),
                        (dialog, whichButton) -> {
                            Log.w(TAG, "checkGPS() :: calling activity.finish()");
                            finish();
                        });

                // Reuses the same field as showPermissionError, so that method's isShowing guard
                // also covers this dialog.
                permissionDialog = alertBuilder.create();
                permissionDialog.setOnShowListener(new GenericOnShowListener(true, true, false));
                permissionDialog.show();
            } else {
                LocationManager gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (gps != null) {
                    View view = findViewById(R.id.actionBarGPSStatus);
                    if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        view.setBackgroundResource(R.drawable.action_item_bg_red);
                        UIManager.getInstance(this).showGPSWarningDialog();
                    } else {
                        view.setBackgroundResource(R.drawable.action_item_bg_green);
                    }
                }
            }
        }
    }

    /**
     * The alert appears only when Wi-Fi is off and there is no connection at all. In every other
     * case the icon is green when MessageManager reports a server connection, or yellow when it
     * does not. The view is enabled only in the red state.
     */
    private void checkInternet() {
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        View view = findViewById(R.id.actionBarInternetStatus);
        boolean isConnected = AppUtils.isInternetConnected(this);
        if (wifi != null && !wifi.isWifiEnabled() && !isConnected) {
            // close previously shown connectivity alert
            if (connectivityAlert != null && connectivityAlert.isShowing()) {
                connectivityAlert.dismiss();
            }

            view.setBackgroundResource(R.drawable.action_item_bg_red);
            view.setEnabled(true);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(this.getString(R.string.connectivity));
            alertBuilder.setMessage(getString(R.string.internet_disconnected) + ". "
                    + getString(R.string.open_settings_question));
            alertBuilder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });

            alertBuilder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            connectivityAlert = alertBuilder.create();
            connectivityAlert.setOnShowListener(new GenericOnShowListener(true, true, false));
            connectivityAlert.show();
        } else {
            if (MessageManager.getInstance() != null && MessageManager.getInstance().isConnected()) {
                view.setBackgroundResource(R.drawable.action_item_bg_green);
            } else {
                view.setBackgroundResource(R.drawable.action_item_bg_yellow);
            }
            view.setEnabled(false);
        }
    }

    /**
     * Verify Internet Connectivity
     */
    private void verifyInternet() {
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        View view = findViewById(R.id.actionBarInternetStatus);
        boolean isConnected = AppUtils.isInternetConnected(this);
        if (wifi != null && !wifi.isWifiEnabled() && !isConnected) {
            // close internet verification in progress dialog
            if (pDlgVerifyInternet != null && pDlgVerifyInternet.isShowing()) {
                pDlgVerifyInternet.dismiss();
            }

            pDlgVerifyInternet = ProgressDialog.show(MainActivity.this, null, "Verifying connectivity ...",
                    true);
            pDlgVerifyInternet.setCancelable(true);
            pDlgVerifyInternet.setCanceledOnTouchOutside(true);
            pDlgVerifyInternet.show();
        } else {
            if (MessageManager.getInstance() != null && MessageManager.getInstance().isConnected()) {
                view.setBackgroundResource(R.drawable.action_item_bg_green);
            } else {
                view.setBackgroundResource(R.drawable.action_item_bg_yellow);
            }
            view.setEnabled(false);
        }
    }

    public void hideConnectivityAlert() {
        if (connectivityAlert != null && connectivityAlert.isShowing()) {
            connectivityAlert.dismiss();
        }
        if (pDlgVerifyInternet != null && pDlgVerifyInternet.isShowing()) {
            pDlgVerifyInternet.dismiss();
        }
    }

    /**
     * Blocks its caller and is only called from background threads in this class. It polls up to
     * six times, one second apart, for a position with a latitude, then starts the service either
     * way. If the latitude appears after 2 seconds, the loop breaks at i = 2.
     */
    public void startMessageService() {
        // wait till GPS service is up/available
        for (int i = 0; i < 6; i++) {
            if (AppManager.getPosProvider() != null && AppManager.getPosProvider().getPositionData().getLatitude() != null) {
                break;
            }
            try {
                // sleep and check in next iteration again
                Thread.sleep(1000);
            } catch (Exception ex) {
                Log.w(TAG, "error while sleeping", ex);
            }
        }

        // start message service
        msgServiceIntent = new Intent(MainActivity.this, MessageManager.class);
        startService(msgServiceIntent);

        showDriverRatings();

        // Set last, so showScreen treats the service as started only after the intent has been
        // sent and the ratings request made.
        messageServiceStarted = true;
    }

    /**
     * The dialog is created on the UI thread and shown only while UIManager reports the UI as
     * visible. The server version is fetched in the background and compared with the installed
     * versionCode. A higher server value starts downloadAndInstall; otherwise the check time is
     * saved.
     */
    public void verifyAppVersion() {
        // check for up to date version
        this.runOnUiThread(() -> {
            ProgressDialog pDialog = null;
            if (UIManager.getInstance(MainActivity.this).isVisible()) {
                pDialog = ProgressDialog.show(MainActivity.this, null,
                        "Checking for updates ...");
            }
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                // This local shadows the static field of the same name and is read fresh from
                // PackageManager.
                final int versionCode = packageInfo.versionCode;
                final ProgressDialog _pDialog = pDialog;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        int version = AppManager.getVersion();
                        if (_pDialog != null && UIManager.getInstance(MainActivity.this).isVisible()) {
                            _pDialog.dismiss();
                        }
                        if (version > versionCode) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        downloadAndInstall();
                                    } catch (Exception ex) {
                                        Log.w(TAG, "failed to open application download URL", ex);
                                    }
                                }
                            });
                        } else {
                            // Mode 0 is MODE_PRIVATE. The key spelling is kept as written, since
                            // readers of this preference must use the same key.
                            SharedPreferences settings = getSharedPreferences("MDTSettings", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong("update_chek_time", System.currentTimeMillis());
                            editor.commit();
                        }

                        return null;
                    }
                }.execute();
            } catch (Exception ex) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                Log.w(TAG, "error during update check", ex);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog and downloads the package in the background. From Android N it
     * writes to internal storage and installs through a FileProvider content URI; before N it
     * writes to external storage and uses a file URI. Both paths check the signature before
     * installing.
     */
    public void downloadAndInstall() {
        final ProgressDialog pDialog = ProgressDialog
                .show(MainActivity.this, null, "Downloading ...");
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(AppManager.mdtDownloadURL);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        final int respCode = connection.getResponseCode();
                        // On any status other than 200 the dialog is closed and an alert shows the
                        // status code. The finally block then runs its own dismiss as well.
                        if (respCode != HttpURLConnection.HTTP_OK) {
                            Log.w(TAG, "failed to download updated version, response code [" +
                                    connection.getResponseCode() + "]");
                            pDialog.dismiss();
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Download Failed!")
                                            .setMessage("Failed to download updated version, please try again later! Error Code: " + respCode)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).create();
                                    dlg.setOnShowListener(new GenericOnShowListener(
                                            true,
                                            false,
                                            false)
                                    );
                                    dlg.show();
                                }
                            });
                        } else {
                            input = connection.getInputStream();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // mkdirs on the full path creates the parent folders and an empty
                                // folder at the file path itself. The exists and delete step
                                // removes that folder, or an earlier download, so FileOutputStream
                                // can create the file.
                                File file = new File(MainActivity.this.getFilesDir() + "/download/mdt.apk");
                                file.mkdirs();
                                if (file.exists()) {
                                    file.delete();
                                }
                                Log.d(TAG, "Downloading path: " + file.getPath());
                                output = new FileOutputStream(file);
                                byte[] data = new byte[4096];
                                int count;
                                // Copies in 4096-byte chunks and checks isCancelled between
                                // chunks. A cancelled copy returns with the partial file left in
                                // place.
                                while ((count = input.read(data)) != -1) {
                                    // stop if the task was cancelled
                                    if (isCancelled()) {
                                        input.close();
                                        return null;
                                    }
                                    output.write(data, 0, count);
                                }
                                output.close();
                                output = null;
                                // The output stream is closed before the check so the archive is
                                // complete. A package with another name or another certificate set
                                // is deleted and never offered for install.
                                if (!isSignedLikeInstalledApp(file)) {
                                    Log.w(TAG, "downloaded package does not match the installed application");
                                    file.delete();
                                    return null;
                                }
                                file.setReadable(true, false);

                                // The authority must match the FileProvider declared for this
                                // package. The grant flags let the installer read the content URI.
                                Uri uri = FileProvider.getUriForFile(MainActivity.this, packageName + ".provider", file);
                                Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                                i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                MainActivity.this.startActivity(i);
                            } else {
                                File path = new File(Environment.getExternalStorageDirectory()
                                        + "/download/americantaxi/mdt.apk");
                                path.mkdirs();
                                if (path.exists()) {
                                    path.delete();
                                }
                                Log.d(TAG, "Downloading path: " + path.getPath());
                                output = new FileOutputStream(path);
                                byte[] data = new byte[4096];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    // stop if the task was cancelled
                                    if (isCancelled()) {
                                        input.close();
                                        return null;
                                    }
                                    output.write(data, 0, count);
                                }
                                output.close();
                                output = null;
                                if (!isSignedLikeInstalledApp(path)) {
                                    Log.w(TAG, "downloaded package does not match the installed application");
                                    path.delete();
                                    return null;
                                }
                                // File URIs are only used below Android N, where passing them to
                                // another app is still allowed.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(path),
                                        "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG,
                                "failed to download and install updated version, error message [" +
                                        ex.getMessage() +
                                        "]");
                    } finally {
                        // Runs on every path, so the download dialog is always closed. Stream and
                        // connection clean-up failures are ignored.
                        pDialog.dismiss();
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    return null;
                }
            }.execute();
        } catch (Exception ex) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            Log.w(TAG, "error during update check", ex);
        }
    }

    /**
     * Check that the given package archive has this application's package name
     * and is signed with the same certificates as the installed application.
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeInstalledApp(File apk) {
        // Both signature arrays are compared as sets, so order and duplicates do not matter; for
        // example {A, B} equals {B, A}. A missing archive, an empty or missing signature list, a
        // different package name, or any exception gives false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception ex) {
            Log.w(TAG, "failed to verify downloaded package", ex);
            return false;
        }
    }

    /**
     * Show driver ratings.
     */
    private void showDriverRatings() {
        // Fetches the rating in the background when a driver number is set. parseFloat only tests
        // that the value is numeric: "4.5" is shown as text, while "n/a" throws and is logged.
        try {
            final String driverNumber = AppManager.getCabData().getDriverNumber();
            if (driverNumber != null && !"".equals(driverNumber)) {
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        String rating = AppManager.getDriverRatings(driverNumber);
                        if (rating != null && !"".equals(rating.trim())) {
                            try {
                                // make sure the rating is numeric
                                Float.parseFloat(rating);
                                UIManager.getInstance(MainActivity.this).displayDriverRating(rating);
                            } catch (Exception ex) {
                                Log.w(TAG, "error while trying to display driver ratings for driver number: " +
                                        driverNumber, ex);
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        } catch (Exception ex) {
            Log.w(TAG, "error while trying to display driver ratings", ex);
        }
    }

    /**
     * Check for mock location
     */
    private boolean isMockLocation() {
        boolean isMock = false;
        isMock = isMockLocationEnabled();
        return isMock;
    }

    /**
     * Check the mock location setting, only available before API level 18.
     */
    @SuppressWarnings("deprecation")
    private boolean isMockLocationEnabled() {
        boolean isMockLoc = false;
        if (apiLevel < 18) {
            String mockLocSettings = Secure.getString(getContentResolver(), Secure.ALLOW_MOCK_LOCATION);
            // A missing setting or "0" means mock locations are off; any other value counts as on.
            isMockLoc = !(mockLocSettings == null || "0".equals(mockLocSettings));
        }

        return isMockLoc;
    }

    /**
     * Check if given service is running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Compares class names against the running-service list with no size limit and returns on
        // the first match.
        final ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so other classes can read and clear the flag without a reference to the activity.
     */
    public static boolean wasBroughtToFrontDueToConnectivity() {
        return broughtToFrontDueToConnectivity;
    }

    public static void setBroughtToFrontDueToConnectivity(boolean broughtToFrontDueToConnectivity) {
        MainActivity.broughtToFrontDueToConnectivity = broughtToFrontDueToConnectivity;
    }

    private void createNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.notification_channel_name);
                String description = getString(R.string.notification_channel_desc);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(
                        "com.brilator.mdt",
                        name,
                        importance
                );
                channel.setDescription(description);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                // Register the channel with the system; you can't change the
                // importance or other notification behaviors after this
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);

                // Notification channel for on-hold orders
                notificationManager.deleteNotificationChannel("com.brilator.mdt.on.hold.order");
                // Alarm usage makes the channel sound follow the alarm volume rather than the
                // notification volume.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                Uri defaultSoundUri = Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" +
                                MainActivity.packageName + "/raw/readyalarm");
                channel = new NotificationChannel(
                        "com.brilator.mdt.on.hold.order",
                        "MDT-HoldOrder",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("MDT-HoldOrder");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(defaultSoundUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);

                // Notification channel for web page links
                notificationManager.deleteNotificationChannel("com.brilator.mdt.web.page.link");
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                defaultSoundUri = Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" +
                                MainActivity.packageName + "/raw/schoolalert");
                channel = new NotificationChannel(
                        "com.brilator.mdt.web.page.link",
                        "MDT-WebPage",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("MDT-Web page for school entrance i\tmages, etc.");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(defaultSoundUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);

                // Notification channel for return to airport
                notificationManager.deleteNotificationChannel("com.brilator.mdt.return.to.airport");
                channel = new NotificationChannel(
                        "com.brilator.mdt.return.to.airport",
                        "MDT-ReturnToAirport",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("MDT-ReturnToAirport");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception ex) {
            Log.w(TAG,
                    "error while creating notification channel, error message '" +
                            ex.getMessage() + "'", ex);
        }

    }

    @Override
    public void onReceive(Intent intent) {
        if (meterIcon != null && intent != null) {
            if (intent.getAction().equals("com.brilator.mdt.gps.meter.TaxiMeterService.METER_STATUS_ACTION")) {
                int cmd = intent.getIntExtra("METER_COMMAND_KEY", -1);
                switch (cmd) {
                    case TaxiMeterService.EXTRA_METER_SERVICE_GPS_WARN:
                        meterIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.meter_warn));
                        break;

                    case TaxiMeterService.EXTRA_METER_SERVICE_GPS_MOCK:
                        meterIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.meter_mock));
                        break;

                    case TaxiMeterService.EXTRA_METER_SERVICE_READY:
                        meterIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.meter_ready));
                        break;

                    case TaxiMeterService.EXTRA_METER_SERVICE_ACTIVE:
                        meterIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.meter_active));
                        break;

                    case TaxiMeterService.EXTRA_METER_SERVICE_STOPPED:
                        meterIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.meter_unavailable));
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == Constants.REQUEST_SELECT_FILE) {
                if (null == MyChromeClient.uploadMessage)
                    return;
                MyChromeClient.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                MyChromeClient.uploadMessage = null;
            }
        } else {
            if (requestCode == Constants.FILE_CHOOSER_RESULT_CODE) {
                if (null == MyChromeClient.mUploadMessage)
                    return;
                Uri result = data != null && resultCode == RESULT_OK ?
                        data.getData() : null;
                MyChromeClient.mUploadMessage.onReceiveValue(result);
                MyChromeClient.mUploadMessage = null;
            } else
                AppManager.showErrorMessage("Failed to Upload Image");
        }
    }

}
