/*
 * Starts the wifi cab with an empty driver number and passes the Start App gate. It then stops
 * DispatchStandIn and starts it again, checking the connection state and the status icon's
 * drawable at each stage. The waits are long because the reconnect comes from the app's watchdog.
 */
package com.brilator.mdt.ui;

import static org.robolectric.Shadows.shadowOf;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Losing the broker turns the connectivity icon red; the watchdog reconnects when it is back. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Reads the drawable resource that the action bar status background was created from: green
     * while connected, red once the connection is lost.
     */
    private int icon() {
        return shadowOf(t.activity.findViewById(R.id.actionBarInternetStatus).getBackground()).getCreatedFromResId();
    }

    @Test
    public void lostBrokerIsShownAndReconnected() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
        t.click(R.id.btnStartApp);
        t.waitFor("connected", () -> t.connected() && icon() == R.drawable.action_item_bg_green, 30);
        DispatchStandIn.stop();
        t.waitFor("connection lost", () -> !t.connected() && icon() == R.drawable.action_item_bg_red, 60);
        DispatchStandIn.start();
        t.waitFor("reconnected", () -> t.connected() && icon() == R.drawable.action_item_bg_green, 60);
    }
}
