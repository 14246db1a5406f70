/*
 * Takes cab 501 from the pickup at 3600 N CLARK to loaded, then presses Complete three times. The
 * first press comes within a minute of loading. The second comes a minute later but still at the
 * pickup. The third comes at the destination. The load time is moved back 61 seconds through the
 * status data instead of waiting. A speech recognizer is registered on the way, so that Bid on the
 * loaded screen opens the voice dialog.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loaded, Complete is refused within a minute of loading and turned into DOSF away from
 * the destination; at the destination it sends CO and the cab clears into the zone there.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCompleteTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void loadedTripCompletesAtTheDestination() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.9560, -87.6300);
        t.acceptOffer("7006", "3600 N CLARK");
        t.fixAfter(2, 41.95601, -87.6300, 0);
        t.fixAfter(2, 41.9560, -87.6300, 0);
        t.click(R.id.btnOnSite);
        t.waitFor("on-site screen", () -> t.shows("No Load"), 10);
        t.click(R.id.btnLoaded);
        t.waitFor("LOADED", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("LOADED NORTHEAST")), 10);
        t.waitFor("loaded screen", () -> t.shows("Complete") && t.spoken().contains("Passenger loaded."), 10);

        // Registers a recognizer for RecognitionService's interface with the package manager, so
        // the app finds one and the "Say the zone number." dialog can open.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(t.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        t.click(R.id.btnBid);
        t.waitFor("voice bid dialog", () -> t.dialogs().contains("Say the zone number."), 5);
        // Dismisses the voice dialog so the Complete presses below reach the loaded screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        t.click(R.id.btnComplete);
        // Inside the first minute after loading, Complete is refused with a toast, and neither CO
        // nor DOSF is sent.
        t.waitFor("refused", () -> t.toasts().contains("Cab is not clear."), 5);
        assertFalse(t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("CO") || p.startsWith("DOSF")));

        // a minute after loading, still at the pickup
        AppManager.getStatusData().setLoadTime(new Date(System.currentTimeMillis() - 61000));
        // A fresh fix at the pickup makes the next Complete happen away from the destination.
        t.fixAfter(2, 41.95601, -87.6300, 0);
        t.click(R.id.btnComplete);
        // Away from the destination, Complete sends DOSF with the zone name and the figure 1.9
        // from this position, and shows a toast instead of completing.
        t.waitFor("DOSF", () -> t.dispatch.received("101").contains("DOSF NORTHEAST; 1.9"), 10);
        t.waitFor("too far", () -> t.toasts().contains("You are not at the destination yet."), 5);

        // Two 60-long moves south end near 41.9315, -87.62, and a last fix a hair away settles the
        // cab at the destination.
        t.fixAfter(60, 41.9430, -87.6250, 13);
        t.fixAfter(60, 41.9315, -87.6200, 13);
        t.fixAfter(2, 41.93151, -87.6200, 0);
        t.click(R.id.btnComplete);
        t.waitFor("CO", () -> t.dispatch.received("101").contains("CO"), 10);
        // After CO the cab clears into zone 14 at position 1. Dispatch's backseat feed for 101
        // must show CLEAR, and the status data must no longer hold an order.
        t.waitFor("cleared into zone 14", () -> t.shows("Zone 14 Position 1") && t.shows("Order History"), 15);
        assertTrue(t.dispatch.backseat("101").contains("CLEAR"));
        assertFalse(AppManager.getStatusData().cabHasOrder());
    }
}
