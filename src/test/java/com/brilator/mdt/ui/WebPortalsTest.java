/*
 * Checks the URLs loaded into the app's WebView. Before login, the drivers-website gate page
 * carries an empty driver number. After driver 502 logs in, each Options portal is opened in turn
 * and its URL recorded. Each portal is then left through the fragment back stack so the next
 * button can be clicked. The portal URLs carry the driver number, and some also carry the cab
 * number 101.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drivers-website gate and the driver web portals open in the app's WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebPortalsTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private String page() {
        // Reads the last URL the WebView shadow recorded as loaded; it is null until a page has
        // been loaded.
        return shadowOf((WebView) t.activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Opens the portal from Options and returns its URL; then back (the fragment back stack, as Android's back key). */
    private String portal(int button) {
        t.click(button);
        String url = page();
        // Pops the portal fragment at once, so Options is back on screen for the next portal; the
        // pump then lets that screen be redrawn.
        t.activity.getFragmentManager().popBackStackImmediate();
        t.pump();
        return url;
    }

    @Test
    public void gateAndPortalsOpenTheDriversPages() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
        // The gate page loads after the gate text shows, so the test waits for a URL before
        // comparing it.
        t.waitFor("gate page", () -> page() != null, 10);
        assertEquals("http://drivers.fleet-portal.example/driversnorth?dn=", page());
        t.click(R.id.btnStartApp);
        t.waitFor("startup screen", () -> t.connected() && t.shows("Logon"), 20);
        t.click(R.id.btnLogon);
        t.type("502");
        t.click(R.id.btnLoginNoZone);
        t.waitFor("10-8", () -> t.shows("You are registered 10-8."), 20);

        t.click(R.id.btn_options_main_screen);
        // Each call opens a portal and returns to Options, so the calls must stay in this order
        // with nothing between them.
        assertEquals("http://drivers.fleet.example/driversnorth?dn=502", portal(R.id.btn_drivers_website));
        assertEquals("http://www.fleet.example/driverdocs/jsp/processLogin.jsp", portal(R.id.btn_driver_docs));
        assertEquals("http://drivers.fleet.example/driversnorth/jsp/tickets.jsp", portal(R.id.btn_driver_tickets));
        assertEquals("http://drivers.fleet.example/assignridesnorth?src=mdt&u=101&p=502", portal(R.id.btn_self_assign_program));
        assertEquals("https://order.fleet.example/assignridessouth/jsp/cabTransReport.jsp?cn=101&dn=502&fid=1&did=1",
                portal(R.id.btn_transactions_report));
    }
}
