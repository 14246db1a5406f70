/*
 * Carries one zone's query results: identifiers, a distance, cab and order counts, a center point
 * and a boundary path of Coordinate points. Points are added one at a time with addToPath, which
 * creates the list on first use, or replaced all at once with setPath. getPath orders the points
 * by their seq number before handing the list out. When the center is set from a raw latitude and
 * longitude, its seq is fixed at 0.
 */
package com.brilator.mdt.databeans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZoneQueryDataBean implements Serializable {
    private int zoneId;
    private String zoneName;
    private String zoneLabel;
    private double dist;
    private int numCabs;
    private int numOutOfZoneCabs;
    private int numOrders;
    private Coordinate center;
    private List<Coordinate> path;
    /**
     * Transient, so it is left out of serialized form and reads back as false. getPath sorts only
     * while it is false.
     */
    private transient boolean sorted = false;

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneLabel() {
        return zoneLabel;
    }

    public void setZoneLabel(String zoneLabel) {
        this.zoneLabel = zoneLabel;
    }

    public double getDist() {
        return dist;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }

    public int getNumCabs() {
        return numCabs;
    }

    public void setNumCabs(int numCabs) {
        this.numCabs = numCabs;
    }

    public int getNumOutOfZoneCabs() {
        return numOutOfZoneCabs;
    }

    public void setNumOutOfZoneCabs(int numOutOfZoneCabs) {
        this.numOutOfZoneCabs = numOutOfZoneCabs;
    }

    public int getNumOrders() {
        return numOrders;
    }

    public void setNumOrders(int numOrders) {
        this.numOrders = numOrders;
    }

    public Coordinate getCenter() {
        return center;
    }

    public void setCenter(Coordinate center) {
        this.center = center;
    }

    public void setCenter(double lat, double lng) {
        this.center = new Coordinate(lat, lng, 0);
    }

    /**
     * Sorts the stored list in place rather than a copy, so every holder of the same list sees the
     * new order. A null or empty path is returned untouched.
     */
    public List<Coordinate> getPath() {
        if(!sorted) {
            if(path != null && !path.isEmpty()) {
                Collections.sort(path);
            }
        }
        return path;
    }

    public void setPath(List<Coordinate> path) {
        this.path = path;
    }

    public void addToPath(Coordinate coord) {
        if(path == null) {
            path = new ArrayList<Coordinate>();
        }
        path.add(coord);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing bean and must be
     * created through one, as setCenter does.
     */
    public class Coordinate implements Comparable<Coordinate>, Serializable {
        private int seq;
        private double lat;
        private double lng;

        public Coordinate() {}

        public Coordinate(double lat, double lng, int seq) {
            this.lat = lat;
            this.lng = lng;
            this.seq = seq;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }


        @Override
        public int compareTo(Coordinate some) {
            int result = 0;
            if(some != null) {
                result = this.seq - some.seq;
            }
            return result;
        }
    }
}
