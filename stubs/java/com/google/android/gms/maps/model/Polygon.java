/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK
 * (play-services-maps). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run; it draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<Polygon> map;
    private int fillColor;
    private Object tag;

    /** A polygon on the map whose polygons are the given list. */
    public Polygon(List<LatLng> points, List<Polygon> map) {
        this.points = new ArrayList<LatLng>(points);
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        // the stand-in draws no outline
    }

    public void setStrokeWidth(float width) {
        // the stand-in draws no outline
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
