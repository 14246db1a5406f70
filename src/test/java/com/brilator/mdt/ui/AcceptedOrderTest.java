/*
 * Puts driver 501 available, then accepts order 7001. The accepted screen must show the order,
 * passenger, note and phone, and the pickup must be spoken. The map button must start navigation
 * to the pickup. On Site pressed about a mile away sends OSF and speaks the distance. Fixes at the
 * pickup then send 500A and show the on-site screen.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accepted order shows and is spoken, navigation opens, On Site far off sends OSF, arriving sends 500A. */
@RunWith(RobolectricTestRunner.class)
public class AcceptedOrderTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void acceptedOrderShowsNavigatesAndArrives() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        t.dispatch.offer("101", "7001");
        t.waitFor("offer", () -> t.shows("Pickup: 3900 N LAKE"), 10);
        t.click(R.id.btnOrderAccept);
        t.waitFor("accepted screen", () -> t.shows("C7001") && t.shows("Joan Price") && t.shows("Ring bell twice")
                && t.shows("3125550101"), 15);
        t.waitFor("order spoken", () -> t.spoken().stream().anyMatch(s -> s.contains("3900 NORTH LAKE SHORE DR")), 10);

        t.click(R.id.btnMap);
        Intent nav = shadowOf(t.activity).getNextStartedActivity();
        // Coordinates are written with six decimals and joined by a comma and a space.
        assertEquals("google.navigation:q=41.953000, -87.639000", nav.getData().toString());

        t.click(R.id.btnOnSite);
        t.waitFor("OSF", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("OSF NORTHEAST")), 10);
        // The spoken distance keeps two decimals and ends with two periods exactly as shown.
        t.waitFor("distance told", () -> t.spoken().contains("You are 1.00 miles from the pickup, on site not registered.."), 10);

        // One fix short of the pickup, then up to 40 fixes at the pickup coordinates from the
        // navigation intent. Latitude alternates by 0.00001, with a second of run time after each.
        // The loop stops early once "No Load" shows.
        t.fixAfter(40, 41.9515, -87.6295, 9);
        for (int i = 0; i < 40 && !t.shows("No Load"); i++) {
            t.fixAfter(2, 41.9530 + (i % 2) * 0.00001, -87.6390, 0);
            t.run(1000);
        }
        // Arriving sends 500A without a click.
        t.waitFor("auto on site", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("500A NORTHEAST")), 5);
        t.waitFor("on-site screen", () -> t.shows("No Load"), 10);
    }
}
