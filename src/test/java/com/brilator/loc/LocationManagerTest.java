package com.brilator.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zone look-ups over the shipped at_zone*.csv: subzones, the speed zone over them, keypads, miles. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Test
    public void pointsFindTheirZoneSubzoneAndSpeedZone() {
        LocationManager lm = LocationManager.initializeInstance("1");
        assertEquals("102.2", lm.locatePoint(new Coordinate("41.97", "-87.62"), 1));
        ZoneDataBean north = lm.getZone(new Coordinate("41.97", "-87.62"));
        assertEquals("2", north.getSubzone());
        // another subzone of the same zone leaves the first point's subzone as it was
        assertEquals("1", lm.getZone(new Coordinate("41.95", "-87.62")).getSubzone());
        assertEquals("2", north.getSubzone());
        // the zone table names zone 102 "NORTHEAST" with subzone 1 only
        assertEquals("102", SpatialAnalyzerV2.getInstance().locateZoneId(new Coordinate("41.95", "-87.62")));
        assertNull(SpatialAnalyzerV2.getInstance().locateZoneId(new Coordinate("41.97", "-87.62")));
        // the expressway (type 5) runs through zone 12 without taking its place
        Coordinate expressway = new Coordinate("41.95", "-87.6425");
        assertEquals("12", lm.getZone(expressway).getZoneKeypad());
        assertEquals("45", lm.getSpeedZone(expressway).getMaxCapacity());
        assertNull(lm.getSpeedZone(new Coordinate("41.95", "-87.62")));
        assertNull(lm.getZone(new Coordinate("41.99", "-87.65")));
        assertEquals("NORTHEAST", lm.getZone("12").getZoneName());
        assertNull(lm.getZone("0"));
        // zone centres as the CSV writes them, unsigned west: 0.05 degrees of longitude at 41.96 N
        assertEquals(2.57, SpatialAnalyzerV2.computeDistance(new Coordinate("41.96", "87.675"),
                new Coordinate("41.96", "87.625")), 0.01);
    }
}
