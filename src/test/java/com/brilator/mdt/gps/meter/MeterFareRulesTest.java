/*
 * Checks fares and wait time by driving one TaxiMeterData directly rather than through GPS.
 * Distance and wait are set on it, and the fare text is read back. start picks the fleet, reloads
 * MeterConfig for it, and installs the new data in TaxiMeterService, where verifyTime reads it.
 */
package com.brilator.mdt.gps.meter;

import static org.junit.Assert.assertEquals;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.gps.meter.beans.MeterConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fare rules of the taxi meter for the default fleet (1) and fleet 24. */
@RunWith(RobolectricTestRunner.class)
public class MeterFareRulesTest {

    /**
     * Replaced by each start, so the wait and extras from an earlier start do not carry over.
     */
    private TaxiMeterData d;

    @After
    public void stopMeter() {
        // The running flag is set through a static setter on TaxiMeterService, so without this a
        // later test would begin with the meter running.
        TaxiMeterService.setMeterRunning(false);
    }

    private void start(String fleet) {
        // The fleet id must be set before initialize so that the config loads that fleet's rates.
        AppManager.getCabData().setFleetId(fleet);
        MeterConfig.instance().initialize();
        d = new TaxiMeterData(null, null);
        TaxiMeterService.setData(d);
        d.start();
        TaxiMeterService.setMeterRunning(true);
    }

    private String fare(double miles, long waitSeconds) {
        // Converts miles to meters at 1609.34 m per mile; 1.70 mi becomes about 2736 m.
        d.setDistance((float) (miles * 1609.34));
        d.setWaitTime(waitSeconds);
        return d.getFareDisplay();
    }

    /** One wait-time check after the given gap at the given speed (mph); returns the wait time. */
    private long waitAt(double mph, long gapMillis) {
        // Backdates the last update by the gap, so verifyTime sees that much time passed since it.
        d.setLastUpdateForTime(System.currentTimeMillis() - gapMillis);
        TaxiMeterService.verifyTime(mph, false);
        return d.getWaitTime();
    }

    @Test
    public void defaultFleetFlagDropDistanceWaitExtrasAndTax() {
        start("1");
        assertEquals("2.00", fare(0, 0));
        // 0.66 mi and 200 s of wait both still fall within the $2.00 flag drop. From 1.70 mi to
        // 1.75 mi the fare steps from 4.20 to 4.40.
        assertEquals("2.00", fare(0.66, 200));
        assertEquals("4.20", fare(1.70, 0));
        assertEquals("4.40", fare(1.75, 0));
        assertEquals("4.40", fare(0, 560));
        d.setExtras(3);
        // Extras leave the fare unchanged and are added in the subtotal: 4.20 + 3 = 7.20. Fleet 1
        // charges no tax.
        assertEquals("4.20", fare(1.70, 0));
        assertEquals("7.20", d.getSubTotalDisplay());
        assertEquals("0.00", d.getTaxDisplay());
        assertEquals("7.20", d.getTotalDisplay());
    }

    @Test
    public void fleet24RoundsOnlyTheMeteredPart() {
        start("24");
        // Fleet 24's flag drop is 3.44. The $1 of extras is added after rounding, so 4.93 becomes
        // a total of 5.93.
        assertEquals("3.44", fare(0, 0));
        assertEquals("3.44", fare(0.05, 22));
        assertEquals("6.42", fare(1.05, 0));
        assertEquals("4.93", fare(0, 202));
        d.setExtras(1);
        assertEquals("5.93", d.getTotalDisplay());
    }

    @Test
    public void waitTimeCountsBelowTheFleetSpeedOnly() {
        start("1");
        // Fleet 1: at 13 mph nothing is added. At 10 mph a 5.5 s gap adds 5 s. A 40 s gap adds
        // nothing, and neither does time off.
        assertEquals(0, waitAt(13, 5500));
        assertEquals(5, waitAt(10, 5500));
        assertEquals(5, waitAt(0, 40000));
        d.setTimeOff(true);
        assertEquals(5, waitAt(0, 5500));
        // start gives a fresh wait of 0. For fleet 24, 13 mph still adds 5 s, while 16 mph adds
        // none.
        start("24");
        assertEquals(5, waitAt(13, 5500));
        assertEquals(5, waitAt(16, 5500));
    }
}
