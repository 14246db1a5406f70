/*
 * Drives the settings screen of a terminal started as cab 911. Before any dispatch connection it
 * checks that the tool buttons are listed. It then starts the app, logs driver 501 in without a
 * zone and waits for startup to finish. After that it opens settings again before each tool and
 * checks the screen or the effect that tool produces. The shared Terminal field is assigned by the
 * test and shut down by stop() after it.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and its tools on test cab 911 (Check Updates: UpdateTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Every tool is reached by reopening settings through the UI manager singleton; the pump lets
     * the new screen be drawn before the next click or check looks at it.
     */
    private void settings() {
        UIManager.getInstance().showSettingsScreen();
        t.pump();
    }

    @Test
    public void settingsToolsDoWhatTheyCall() throws Exception {
        t = Terminal.start(Terminal.CAB_911_WIFI, "");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
        settings();
        // The screen contents are the assertion message, so a failure shows what was on screen
        // instead of the listed buttons.
        assertTrue(t.screen().toString(), t.shows("Check Updates") && t.shows("Send to Backseat")
                && t.shows("Send to Top Light") && t.shows("Dues Payment") && t.shows("Crash Application"));
        // Settings is reachable before the app is started, so the terminal must still be offline
        // at this point.
        assertFalse(t.connected());
        t.click(R.id.btn_start_app);
        t.waitFor("dispatch connection", t::connected, 20);
        t.waitFor("startup screen", () -> t.shows("Logon"), 10);
        t.click(R.id.btnLogon);
        t.type("501");
        t.click(R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);
        // The tools below are only used once AppManager reports that its startup work is done.
        t.waitFor("startup tasks (first ping round)", AppManager::isInitialized, 30);

        settings();
        t.click(R.id.btn_payment);
        t.waitFor("fare entry", () -> t.shows("Clear All"), 10);
        settings();
        t.click(R.id.btn_dues_payment);
        t.waitFor("dues screen", () -> t.shows("Total: $42.50"), 10);
        settings();
        t.click(R.id.btn_driver_messages);
        t.waitFor("messages screen", () -> t.shows("Manual Message"), 10);
        settings();
        ((EditText) t.activity.findViewById(R.id.txt_msg)).setText("HELLO BACK");
        t.click(R.id.btn_send_to_backseat);
        // The text is checked on the dispatch side, among the backseat messages kept for cab 911.
        t.waitFor("backseat text", () -> t.dispatch.backseat("911").contains("HELLO BACK"), 10);
        t.click(R.id.btn_send_to_top_light);
        // Sending to the top light on this cab is checked by a Bluetooth LE scan callback being
        // registered with the shadow scanner, not by any bytes sent.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
