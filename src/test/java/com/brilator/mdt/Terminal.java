package com.brilator.mdt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilator.mdt.comm.MessageManager;
import com.brilator.mdt.gps.GPSService;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.standin.DispatchStandIn;
import com.brilator.standin.Dispatcher;
import com.brilator.toplight.bt.le.BluetoothSignService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host of the tests: runs the app's own MainActivity under Robolectric against the dispatch
 * stand-in, and does for it what Android does on a device: grants the permissions as a user
 * would, creates the services the app starts or binds, delivers GPS fixes and runs the main
 * looper while the app's background threads work.
 */
public class Terminal {

    /** Device ids of the stand-in's cabs (dispatch-data.json). */
    public static final String CAB_101_WIFI = "5c:cf:7f:00:01:01";
    public static final String CAB_202_WIFI = "5c:cf:7f:00:02:02";
    public static final String CAB_303_WIFI = "5c:cf:7f:00:03:03";
    /** Test cab 911 (fleet 1): Settings shows its test tools. */
    public static final String CAB_911_WIFI = "5c:cf:7f:00:09:11";

    public final Dispatcher dispatch;
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    private Terminal(Dispatcher dispatch, String wifiMac, String androidId) throws Exception {
        this.dispatch = dispatch;
        if (Boolean.getBoolean("mdt.log")) {
            ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(wifiMac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        for (Class<? extends Service> bound : List.of(GPSService.class, TaxiMeterService.class,
                BluetoothSignService.class)) {
            Intent intent = new Intent(app, bound);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, bound), service(bound, intent).onBind(intent));
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        controller.setup();
        pump();
    }

    /** Starts the stand-in and the app on a device with the given Wi-Fi MAC and Android id. */
    public static Terminal start(String wifiMac, String androidId) throws Exception {
        return new Terminal(DispatchStandIn.start(), wifiMac, androidId);
    }

    private Service service(Class<?> cls, Intent intent) {
        Service s = services.get(cls);
        if (s == null) {
            s = (Service) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, s);
        }
        return s;
    }

    /** A service the app started, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /** One round of the host: the main looper runs, started services get their start command. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                service(cls, intent).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            try {
                Service s = services.remove(Class.forName(intent.getComponent().getClassName()));
                if (s != null) {
                    s.onDestroy();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds; fails after the given seconds. */
    public void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + screen());
            }
            pump();
            Thread.sleep(50);
        }
    }

    /**
     * Sends until the condition holds, at most 5 times, 3 s apart: a channel message sent while the
     * cab re-subscribes its channel (after a channel change, and on the first queue reply) is lost.
     */
    public void sendUntil(BooleanSupplier heard, Runnable send) throws InterruptedException {
        for (int i = 0; i < 5 && !heard.getAsBoolean(); i++) {
            send.run();
            run(3000);
        }
    }

    /** Runs the host for the given milliseconds. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(50);
        }
    }

    /** A GPS fix from the device's GPS receiver. */
    public void fix(double lat, double lon, float speedMetersPerSecond) {
        fixAt(0, lat, lon, speedMetersPerSecond);
    }

    private long drivenMillis;

    /**
     * A GPS fix taken the given seconds after the previous one of this kind: its time stamps run
     * ahead of the clock by the seconds driven so far, so the app's update interval and jump
     * filter see the cab driving there.
     */
    public void fixAfter(int seconds, double lat, double lon, float speedMetersPerSecond) {
        drivenMillis += seconds * 1000L;
        fixAt(drivenMillis, lat, lon, speedMetersPerSecond);
    }

    private void fixAt(long aheadMillis, double lat, double lon, float speedMetersPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speedMetersPerSecond);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() + aheadMillis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + aheadMillis * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        pump();
    }

    /** Whether the app's STOMP connection to dispatch is up. */
    public boolean connected() {
        MessageManager mm = service(MessageManager.class);
        return mm != null && mm.isConnected();
    }

    /** The texts of the visible views of the activity's window, in layout order. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public boolean shows(String text) {
        return screen().stream().anyMatch(s -> s.contains(text));
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the visible view with this id. */
    public void click(int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceName(id) + " on " + screen());
        }
        v.performClick();
        pump();
    }

    /** Presses the keys of the screen's keypad (btnZero..btnNine, btnDot) for the digits and dots. */
    public void type(String keys) {
        int[] ids = {com.brilator.mdt.R.id.btnZero, com.brilator.mdt.R.id.btnOne, com.brilator.mdt.R.id.btnTwo,
                com.brilator.mdt.R.id.btnThree, com.brilator.mdt.R.id.btnFour, com.brilator.mdt.R.id.btnFive,
                com.brilator.mdt.R.id.btnSix, com.brilator.mdt.R.id.btnSeven, com.brilator.mdt.R.id.btnEight,
                com.brilator.mdt.R.id.btnNine};
        for (char c : keys.toCharArray()) {
            click(c == '.' ? com.brilator.mdt.R.id.btnDot : ids[c - '0']);
        }
    }

    /** From the main screen: Options, Payment, Clear All, the fare on the keypad, Complete; returns on Payment Options. */
    public void fare(String amount) throws InterruptedException {
        click(com.brilator.mdt.R.id.btn_options_main_screen);
        click(com.brilator.mdt.R.id.btn_payment);
        activity.findViewById(com.brilator.mdt.R.id.btnClearAll).performLongClick();
        type(amount);
        click(com.brilator.mdt.R.id.btnComplete);
        waitFor("payment options", () -> shows("Manual Entry"), 5);
    }

    /** The texts of the dialogs and the pop-up window that are showing. */
    public List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                collect(d.getWindow().getDecorView(), texts);
            }
        }
        android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p != null && p.isShowing()) {
            collect(p.getContentView(), texts);
        }
        return texts;
    }

    /** The texts of the toasts shown so far. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
            if (toast.getView() != null) {
                collect(toast.getView(), texts);
            }
        }
        return texts;
    }

    /** What the speech engine has spoken so far. */
    public List<String> spoken() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    /** The cab started as a driver starts it: Start App at the drivers-website gate, then the startup screen, connected. */
    public static Terminal startApp(String wifiMac) throws Exception {
        Terminal t = start(wifiMac, "");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 30);
        t.click(com.brilator.mdt.R.id.btnStartApp);
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 20);
        return t;
    }

    /**
     * Cab 101 as a driver starts it: Start App at the drivers-website gate, Logon, the driver
     * number on the keypad, Login No Zone; returns once dispatch has answered 10-8.
     */
    public static Terminal logIn(String driverNumber) throws Exception {
        Terminal t = startApp(CAB_101_WIFI);
        t.click(com.brilator.mdt.R.id.btnLogon);
        t.type(driverNumber);
        t.click(com.brilator.mdt.R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        return t;
    }

    /**
     * School cab 303 (fleet 17, division 2) as a driver starts it: the driver number in the dialog
     * of the first start, Logon, Login No Zone; returns once dispatch has answered 10-8.
     */
    public static Terminal logInSchoolCab(String driverNumber) throws Exception {
        Terminal t = start(CAB_303_WIFI, "");
        t.waitFor("driver number dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        android.app.AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dlg).getView()).setText(driverNumber);
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 20);
        t.click(com.brilator.mdt.R.id.btnLogon);
        t.click(com.brilator.mdt.R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        return t;
    }

    /** Dispatch offers cab 101 the order; the driver accepts it once its pickup shows; returns on the accepted screen. */
    public void acceptOffer(String orderId, String pickup) throws InterruptedException {
        dispatch.offer("101", orderId);
        waitFor("offer", () -> shows("Pickup: " + pickup), 10);
        click(com.brilator.mdt.R.id.btnOrderAccept);
        waitFor("accepted screen", () -> shows("C" + orderId), 15);
    }

    /**
     * The logged-in cab parked at the point (GPS fixes once the app's startup tasks are done),
     * then Available on the main screen; returns once dispatch has answered with the zone position.
     */
    public void availableAt(double lat, double lon) throws InterruptedException {
        waitFor("startup tasks", com.brilator.mdt.app.AppManager::isInitialized, 20);
        for (int i = 0; i < 5; i++) {
            fixAfter(2, lat + i * 0.00001, lon, 0);
        }
        click(com.brilator.mdt.R.id.btn_available_main_screen);
        waitFor("zone position", () -> shows(" Position "), 20);
    }

    /** The driver leaves the app (home key): its activity pauses, then a host round. */
    public void leave() {
        controller.pause();
        pump();
    }

    /** The driver comes back to the app after leave(). */
    public void comeBack() {
        controller.resume();
        pump();
    }

    /** Android's part once the app has finished its activity: pause, stop and destroy it, then a host round. */
    public void destroy() {
        controller.pause().stop().destroy();
        pump();
    }

    /** Stops the app and the stand-in. */
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        for (Service s : services.values()) {
            s.onDestroy();
        }
        DispatchStandIn.stop();
    }
}
