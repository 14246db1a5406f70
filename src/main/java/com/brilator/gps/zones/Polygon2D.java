package com.brilator.gps.zones;

import java.util.ArrayList;
import java.util.List;

import openjdk.java.awt.geom.Point2D;

/**
 * Polygon given by its vertices in order; the last vertex joins the first. Zones put latitude in
 * x and longitude in y. A repeated closing vertex is allowed.
 */
public class Polygon2D implements Cloneable {

    private List<Point2D> points = new ArrayList<Point2D>();

    public void addPoint(Point2D point) {
        points.add(point);
    }

    /**
     * Even-odd test: a ray from (x, y) towards growing x crosses the outline an odd number of
     * times when the point is inside. Fewer than three vertices contain nothing.
     */
    public boolean contains(double x, double y) {
        boolean inside = false;
        int n = points.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point2D a = points.get(i);
            Point2D b = points.get(j);
            if ((a.getY() > y) != (b.getY() > y)
                    && x < a.getX() + (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY())) {
                inside = !inside;
            }
        }
        return inside;
    }

    public boolean contains(Point2D point) {
        return contains(point.getX(), point.getY());
    }

    /**
     * The copy has its own vertex list, so adding points to one leaves the other unchanged.
     */
    public Object clone() {
        try {
            Polygon2D copy = (Polygon2D) super.clone();
            copy.points = new ArrayList<Point2D>(points);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

}
