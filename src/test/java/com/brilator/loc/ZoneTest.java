package com.brilator.loc;

import static org.junit.Assert.assertEquals;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A GPS fix becomes the cab's zone: GPSService, GPSListener, PositionProvider, LocationManager and
 * SpatialAnalyzerV2 over the shipped at_zone*.csv; and the miles between zone centres.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

    private Terminal t;

    /** Four fixes two minutes apart around the point (a new zone is taken on the fourth); the cab's zone keypad. */
    private String drive(double lat, double lon) {
        for (int i = 0; i < 4; i++) {
            t.fixAfter(120, lat + i * 0.0001, lon, 0);
        }
        return AppManager.getPosProvider().getPositionData().getZone().getZoneKeypad();
    }

    @Test
    public void fixesBecomeTheCabsZone() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        try {
            t.waitFor("drivers website gate", () -> t.shows("Start App"), 20);
            t.click(R.id.btnStartApp);
            t.waitFor("connected and initialized", AppManager::isInitialized, 30);
            assertEquals("", drive(41.99, -87.65));
            assertEquals("11", drive(41.96, -87.675));
            assertEquals("12", drive(41.95, -87.625));
            // the foot of the concave zone 13
            assertEquals("13", drive(41.91, -87.62));
            // leaving all zones keeps the last one
            assertEquals("13", drive(41.89, -87.62));
        } finally {
            t.stop();
        }
    }
}
