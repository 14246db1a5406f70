/*
 * Checks Polygon2D.contains on two rectangles that share a side and on an L-shaped polygon, each
 * built by the polygon helper from points in order. The east rectangle repeats its first point at
 * the end, and the west one does not.
 */
package com.brilator.gps.zones;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import openjdk.java.awt.geom.Point2D;

import org.junit.Test;

/** The point-in-polygon rule zones rest on: x is the latitude, y the unsigned west longitude. */
public class Polygon2DTest {

    /**
     * Reads the arguments as (x, y) pairs in order; an odd count throws
     * ArrayIndexOutOfBoundsException at xy[i + 1].
     */
    private static Polygon2D polygon(double... xy) {
        Polygon2D p = new Polygon2D();
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(new Point2D.Double(xy[i], xy[i + 1]));
        }
        return p;
    }

    @Test
    public void sharedBorderBelongsToExactlyOneOfTwoNeighbours() {
        Polygon2D west = polygon(41.94, 87.70, 41.98, 87.70, 41.98, 87.65, 41.94, 87.65);
        Polygon2D east = polygon(41.94, 87.65, 41.98, 87.65, 41.98, 87.60, 41.94, 87.60, 41.94, 87.65);
        assertTrue(west.contains(41.96, 87.675));
        assertFalse(west.contains(41.96, 87.625));
        // (41.96, 87.65) lies on the shared side and (41.94, 87.65) is a corner of both, so each
        // must fall in exactly one rectangle.
        assertNotEquals(west.contains(41.96, 87.65), east.contains(41.96, 87.65));
        assertNotEquals(west.contains(41.94, 87.65), east.contains(41.94, 87.65));
        assertFalse(west.contains(41.99, 87.675));
        // Two points enclose no area, so even the midpoint of their segment is outside.
        assertFalse(polygon(41.94, 87.70, 41.98, 87.65).contains(41.96, 87.675));
    }

    @Test
    public void concaveZoneLeavesOutItsNotch() {
        // an L: the upright 41.90-41.94 x 87.65-87.70 and the foot 41.90-41.92 x 87.60-87.65
        Polygon2D l = polygon(41.90, 87.70, 41.94, 87.70, 41.94, 87.65, 41.92, 87.65, 41.92, 87.60, 41.90, 87.60);
        assertTrue(l.contains(41.93, 87.68));
        assertTrue(l.contains(new Point2D.Double(41.91, 87.62)));
        // This point is inside the L's bounding box but in its notch: x is past the foot's 41.92
        // and y is below the upright's 87.65.
        assertFalse(l.contains(41.93, 87.62));
        assertFalse(l.contains(41.95, 87.62));
    }
}
