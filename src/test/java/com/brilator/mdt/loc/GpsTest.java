/*
 * Logs in driver 501 on cab 101 through Terminal, feeds GPS fixes and provider changes, and checks
 * the messages dispatch receives, the dialogs, the speech and the GPS icon. One test covers
 * speeding, the movement screen, the timed GPS report, GPS turned off and on, and a mock location.
 * The other covers a signal lost for more than 180 s.
 */
package com.brilator.mdt.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.MovementFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** GPS reports, speeding, the movement screen, GPS off, a mock location and a lost signal. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Set by each test and stopped after it.
     */
    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Reads the drawable resource the GPS status background was created from, so it can be
     * compared with the green and red drawable ids.
     */
    private int gpsIcon() {
        return shadowOf(t.activity.findViewById(R.id.actionBarGPSStatus).getBackground()).getCreatedFromResId();
    }

    /**
     * The space after GPS keeps GPSLOST and other GPS-prefixed messages out of the count.
     */
    private long gpsReports() {
        return t.dispatch.received("101").stream().filter(p -> p.startsWith("GPS ")).count();
    }

    @Test
    public void fixesReportSpeedingMovementGpsOffAndMockLocation() throws Exception {
        t = Terminal.logIn("501");
        // no fix yet, so no report yet: the app's own start of the 30 s before the first report
        long timerStart = MsgManager.getGpsMsgTime();
        t.availableAt(41.95, -87.642);
        assertEquals(R.drawable.action_item_bg_green, gpsIcon());
        // Six fixes 2 s apart, each 0.00045° of latitude (about 50 m) further north, match the 25
        // m/s they report.
        for (int i = 1; i <= 6; i++) {
            t.fixAfter(2, 41.95 + i * 0.00045, -87.642, 25);
        }
        t.waitFor("speeding report", () -> t.dispatch.received("101").contains("SPD55 45 501"), 10);
        t.waitFor("movement screen", () -> t.activity.getFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MovementFragment, 10);
        // Runs until 31 s after the timer start, so the next fix comes after the 30 s wait for the
        // first report.
        t.run(timerStart + 31000 - System.currentTimeMillis());
        t.fixAfter(2, 41.95 + 7 * 0.00045, -87.642, 25);
        t.waitFor("GPS report after 30 s", () -> gpsReports() == 1, 10);
        assertTrue(MsgManager.getGpsMsgTime() - timerStart >= 30000);
        // 25 m/s is reported in mph
        assertTrue(t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("GPS 55.9 ")));
        // A fix 2 s after the report sends no second report, because the interval has not passed
        // again.
        t.fixAfter(2, 41.95 + 8 * 0.00045, -87.642, 25);
        t.run(500);
        assertEquals(1, gpsReports());

        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // Turning the provider off sends a message beginning "6 ", shows the shutdown warning and
        // turns the icon red.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        t.waitFor("out of service", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("6 ")), 10);
        t.waitFor("shutdown warning", () -> t.dialogs().contains("GPS Warning"), 10);
        assertEquals(R.drawable.action_item_bg_red, gpsIcon());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        t.waitFor("GPS enabled", () -> gpsIcon() == R.drawable.action_item_bg_green, 10);
        t.click(R.id.btn_available_main_screen);
        // Two Z12 messages are expected: the one from the first availability and the one from this
        // press.
        t.waitFor("available again", () -> t.dispatch.received("101").stream().filter("Z12"::equals).count() == 2, 10);

        // The mock fix is dated an hour ahead on both the wall clock and the elapsed-realtime
        // clock, so it is later than every earlier fix. Its mock flag brings a zone-out message
        // and a dialog.
        Location mock = new Location(LocationManager.GPS_PROVIDER);
        mock.setLatitude(41.96);
        mock.setLongitude(-87.642);
        mock.setTime(System.currentTimeMillis() + 3600000);
        mock.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 3600000000000L);
        mock.setMock(true);
        gps.simulateLocation(mock);
        t.waitFor("zone out", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("ZOUT")), 10);
        assertTrue(t.dialogs().contains("A mock location is in use. Turn off mock locations."));
    }

    /**
     * PositionData, the watcher, goes by the host's clock here; the clock starts past the 90 s that
     * a device's wall clock always is, so reads before the first fix arm the reminder as on a device.
     */
    @Test
    @Config(instrumentedPackages = "com.brilator.mdt.loc.PositionData")
    public void noFixFor180SecondsSpeaksAndSendsGpsLost() throws Exception {
        // Moves the clock past the 90 s described above before login.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.642);
        // 181 s on the main looper passes the 180 s allowed without a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        t.click(R.id.btn_status);
        t.waitFor("GPSLOST", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("GPSLOST")), 10);
        t.waitFor("spoken", () -> t.spoken().contains("GPS signal lost."), 10);
    }
}
