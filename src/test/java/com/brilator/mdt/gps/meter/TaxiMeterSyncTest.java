package com.brilator.mdt.gps.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.db.TaxiMeterDBHelper;
import com.brilator.standin.DispatchStandIn;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The meter sync (meter/sync): a GPS fix syncs at most every 15 minutes; a run whose stop update did not
 * reach dispatch goes with the next sync and is marked sent in SQLite; the next run is a new row.
 * (A class of its own: the app starts once a JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiMeterSyncTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void endedRunNotSentIsSyncedLater() throws Exception {
        t = Terminal.startApp(Terminal.CAB_101_WIFI);
        t.click(R.id.actionBarMeter);
        t.click(R.id.btnStart);
        t.fix(41.95, -87.66, 0);
        t.run(3000);
        String url = AppManager.primaryURL;
        AppManager.primaryURL = "http://127.0.0.1:9/AT";
        t.click(R.id.btnStop);
        t.run(1000);
        AppManager.primaryURL = url;
        t.fix(41.951, -87.66, 0);
        t.run(3000);
        TaxiMeterDBHelper db = new TaxiMeterDBHelper(t.activity);
        assertEquals(1, db.findMeterDataToSync().size());
        // 15 minutes on: the check reads the wall clock (System.currentTimeMillis), which Robolectric
        // does not drive for app classes, so the time of the last sync is moved back instead.
        Field lastSync = TaxiMeterData.class.getDeclaredField("lastServerSyncTime");
        lastSync.setAccessible(true);
        lastSync.setLong(null, lastSync.getLong(null) - 15 * 60 * 1000);
        t.fix(41.952, -87.66, 0);
        t.waitFor("meter/sync", () -> db.findMeterDataToSync().isEmpty(), 10);
        List<String> reports = DispatchStandIn.http().reports("101");
        String last = reports.get(reports.size() - 1);
        assertTrue(last, last.startsWith("meter/sync [{\"id\":1,\"cabNumber\":\"101\"") && !last.contains("\"endTime\":0"));

        // the next run, after Reset, is a run of its own: a new row holding only its own fixes
        t.click(R.id.btnReset);
        t.click(R.id.btnStart);
        t.run(3000);
        t.fix(41.953, -87.66, 0);
        t.run(3000);
        t.click(R.id.btnStop);
        t.waitFor("second run's stop update", () -> {
            List<String> now = DispatchStandIn.http().reports("101");
            return now.size() > reports.size() && !now.get(now.size() - 1).contains("\"endTime\":0");
        }, 10);
        List<String> all = DispatchStandIn.http().reports("101");
        List<String> second = all.subList(reports.size(), all.size());
        assertTrue(second.toString(), second.stream().allMatch(r -> r.startsWith("meter/update {\"id\":2,") && !r.matches(".*41\\.95[12]?,.*"))
                && all.get(all.size() - 1).contains("\"locationDetails\":[\"41.953,-87.66\"]"));
    }
}
