/*
 * Builds polygon zones once from the zone rows held by LocationManager, then answers which zone a
 * coordinate falls in and how far apart zones or points are. The private constructor walks the
 * detail rows in order and turns each run of rows with the same zone id, subzone and type into one
 * ZoneV2 in zoneList. getInstance creates that single object lazily, so LocationManager must hold
 * its data before the first call; later changes there are not picked up. locatePoint scans
 * zoneList, locateZoneId maps its "zone.subzone" answer through a static cache, and the distance
 * methods pair subzone centers through computeDistance.
 */
package com.brilator.loc;

import android.util.Log;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.databeans.ZoneDetailDataBean;
import com.brilator.gps.zones.Polygon2D;
import com.brilator.gps.zones.Vertex2D;
import com.brilator.gps.zones.ZoneTypeConstants;
import com.brilator.gps.zones.ZoneV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import openjdk.java.awt.geom.Point2D;

/**
 * Spatial analyzer.
 * Returns instance of existing / newly created zones and functionality.
 */
public class SpatialAnalyzerV2 {
    public static final String TAG = SpatialAnalyzerV2.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SpatialAnalyzerV2 instance = null;

    /**
     * Static cache from a locatePoint result such as "102.1" to its mapped id. Failed lookups are
     * stored as null, and containsKey is still true for them, so each key is resolved at most
     * once.
     */
    private static HashMap<String, String> zoneMap = new HashMap<>();

    int vertex = 0;
    /**
     * One entry per polygon, in the order the rows were read; lookups return the first match, so
     * this order decides which of two overlapping zones wins.
     */
    private Vector<ZoneV2> zoneList = new Vector<>();
    /**
     * Selects how findDistanceBetweenZones and findDistanceBetweenPointAndZone reduce their
     * distance lists to one number.
     */
    public static final int MODE_AVERAGE_DIST = 0;
    public static final int MODE_NEAREST_CENTROID = 1;
    public static final int MODE_FARTHEST_CENTROID = 2;

    private SpatialAnalyzerV2() {
        long ts = System.currentTimeMillis();
        try {
            // The rows must arrive with each polygon's vertices next to each other; a polygon
            // whose rows are split by other rows becomes two separate zones.
            List<ZoneDetailDataBean> zoneDetailData = LocationManager.getInstance().getZoneDetailsDataBeanList();
            Map<String, ZoneDataBean> zoneInfo = LocationManager.getInstance().getZoneDataBeanMap();
            ZoneDetailDataBean zddb;
            ZoneDataBean zdb;
            // If the list is null, the clear call below throws, the catch swallows it and zoneList
            // stays empty.
            if (zoneDetailData != null && zoneDetailData.size() > 0) {
                // consecutive rows of the same zone, subzone and type form one polygon
                for (int i = 0; i < zoneDetailData.size(); ) {
                    zddb = zoneDetailData.get(i);

                    zdb = zoneInfo.get(zddb.getZoneId());
                    // A row whose zone id has no ZoneDataBean is skipped on its own and never
                    // starts or extends a polygon.
                    if (zdb == null) {
                        i++;
                        continue;
                    }

                    String zoneId = zdb.getZoneId();
                    String subZoneName = zddb.getSubzone();

                    String latitude = zddb.getLatitude();
                    String longitude = zddb.getLongitude();
                    String zoneType = zdb.getZoneType();
                    String centerLat = zdb.getCenterLAT();
                    String centerLon = zdb.getCenterLON();

                    // The center comes from the zone-level bean, so every subzone polygon of one
                    // zone id gets the same center coordinate.
                    ZoneV2 zone = new ZoneV2(zoneId, subZoneName);
                    Coordinate zoneCord = new Coordinate(centerLat, centerLon);
                    zone.setCenter(zoneCord);
                    zone.setZoneTypeId(zoneType);
                    // Latitude becomes x and longitude y, so this polygon's axes are latitude then
                    // longitude; a value that does not parse throws, which ends loading with only
                    // the zones already added.
                    double x = Double.valueOf(latitude);
                    double y = Double.valueOf(longitude);
                    Polygon2D polygon = new Polygon2D();
                    polygon.addPoint(new Point2D.Double(x, y));
                    // j looks ahead for further rows that belong to the same polygon.
                    int j = i + 1;
                    if (j < zoneDetailData.size()) {
                        ZoneDetailDataBean zddb1 = zoneDetailData.get(j);
                        ZoneDataBean zdb1 = zoneInfo.get(zddb1.getZoneId());

                        // A row continues the polygon only if its zone bean exists and its zone
                        // id, subzone and type all match; rows (102,1), (102,1), (102,2) give a
                        // two-point polygon and then a new one starting at the third row.
                        while (j < zoneDetailData.size() && zdb1 != null && zoneId.equals(zdb1.getZoneId()) && subZoneName.equals(zddb1.getSubzone()) && zoneType.equals(zdb1.getZoneType())) {
                            String latitude1 = zddb1.getLatitude();
                            String longitude1 = zddb1.getLongitude();
                            double x1 = Double.valueOf(latitude1);
                            double y1 = Double.valueOf(longitude1);
                            polygon.addPoint(new Point2D.Double(x1, y1));
                            j++;
                            if (j < zoneDetailData.size()) {
                                zddb1 = zoneDetailData.get(j);
                                zdb1 = zoneInfo.get(zddb1.getZoneId());
                            } else {
                                break;
                            }
                        }
                        // The outer loop resumes at the first row not consumed, and since j is at
                        // least i + 1 it always advances.
                        i = j;
                    } else {
                        i = j;
                    }
                    zone.setPolygon(polygon);
                    this.getZoneList().add(zone);
                }
            }
            // Empties the list it was handed, so the detail rows are not held after the polygons
            // are built.
            zoneDetailData.clear();
            System.out.println("Zones (V2) loaded.");
        } catch (Exception e) {
        }

        long te = System.currentTimeMillis();
        long diff = te - ts;
    }

    /**
     * @return The instance of the SpatialAnalyzer. This is a singleton.
     */
    public static synchronized SpatialAnalyzerV2 getInstance() {
        // The method is synchronized so that two first calls cannot both run the constructor.
        if (instance == null) {
            instance = new SpatialAnalyzerV2();
        }
        return instance;
    }

    /**
     * @param point
     *            The point to find zones for.
     * @return If unable to find the zone, will return "OUT OF BOUNDS".
     */
    public String locatePoint(Coordinate point) {
        // Uses ZoneTypeConstants.ZONE_TYPE_ID_MATCHING as the default type.
        return this.locatePoint(point, ZoneTypeConstants.ZONE_TYPE_ID_MATCHING);
    }

    /**
     * @param point
     *            The point to find zones for.
     * @param zoneType
     *            The zone type to search for.
     * @return If unable to find the zone, will return "OUT OF BOUNDS".
     */
    public String locatePoint(Coordinate point, int zoneType) {

        // Linear scan in load order; the first zone of the right type containing the point decides
        // the result.
        for (int i = 0; i < this.getZoneList().size(); i++) {
            ZoneV2 z = this.getZoneList().elementAt(i);
            // The type is compared as text, so type 3 matches only a zone type string of exactly
            // "3".
            if (z.getZoneTypeId().equals("" + zoneType)) {
                if (z.isInsideZone(point)) {
                    // The result has the form zoneId + "." + subzone, for example "102.1".
                    return (z.getZoneId() + "." + z.getSubzone());
                }
            }
        }
        return "OUT OF BOUNDS";
    }

    /**
     * Looks for the first zone containing the coordinate and returns its mapped zone id.
     */
    public String locateZoneId(Coordinate point) {
        String zone = locatePoint(point);
        // The sentinel string from locatePoint is turned into null here, so callers get null both
        // for no zone and for no mapping.
        if (zone.equals("OUT OF BOUNDS")) {
            return null;
        }

        if (!zoneMap.containsKey(zone)) {
            try {
                Map<String, String> map = LocationManager.getInstance().getZoneNameSubZoneMap();

                // The map is keyed by zone name and subzone, so "102.1" is looked up as
                // "NORTHEAST.1".
                String[] parts = zone.split("\\.");
                // A zone id with no ZoneDataBean throws here, and the catch below records null for
                // that key.
                String zoneId = map.get(LocationManager.getInstance().getZoneDataBeanMap().get(parts[0]).getZoneName() + "." + parts[1]);

                // Both branches store the key, so later calls for the same zone skip the lookup
                // even when it found nothing.
                if (zoneId != null) {
                    zoneMap.put(zone, zoneId);
                } else {
                    zoneMap.put(zone, null);
                }
            } catch (Exception e) {
                zoneMap.put(zone, null);

                Log.w(TAG, "There was an error retrieving the zone id.", e);
            }
        }

        String returnString = zoneMap.get(zone);

        return returnString;
    }

    /**
     * @return The distance from a to b as double using Math.
     */
    public static double computeDistance(Coordinate a, Coordinate b) {

        // Coordinates are held as strings and parsed on every call.
        double lat1 = Double.parseDouble(a.getLatitude());
        double long1 = Double.parseDouble(a.getLongitude());
        double lat2 = Double.parseDouble(b.getLatitude());
        double long2 = Double.parseDouble(b.getLongitude());
        // phi is the colatitude (90 minus latitude) in radians, as the spherical law of cosines
        // needs.
        double phi1 = Math.toRadians(90.0 - lat1);
        double phi2 = Math.toRadians(90.0 - lat2);
        double theta1 = Math.toRadians(long1);
        double theta2 = Math.toRadians(long2);
        double cos = (Math.sin(phi1) * Math.sin(phi2) * Math.cos(theta1 - theta2) + Math.cos(phi1) * Math.cos(phi2));
        // Rounding can push the cosine just past 1 or -1, for example for two identical points,
        // which would make acos return NaN.
        cos = Math.max(-1.0, Math.min(1.0, cos));


        double earth_radius_miles = 3959.0;
        // The angle in radians times the radius gives miles; two points one degree of latitude
        // apart on one meridian give 3959 × 0.017453 ≈ 69.1 miles.
        double newdist = earth_radius_miles * Math.acos(cos);


        return newdist;
    }

    /**
     * @return Calculates the distance between the two zones using the specified mode.
     */
    public double findDistanceBetweenZones(String zone1, String zone2, int mode) {

        // Every polygon with the same zone id counts, so two zones with 2 and 3 subzones give 6
        // center pairs.
        List<ZoneV2> subZones = getSubZones(zone1);
        List<ZoneV2> subZones2 = getSubZones(zone2);


        double sum = 0;
        int sumCount = 0;
        ArrayList<Double> distances = new ArrayList<>();
        for (int i = 0; i < subZones.size(); i++) {
            ZoneV2 sub1 = subZones.get(i);
            Coordinate c1 = sub1.getCenter();
            for (int k = 0; k < subZones2.size(); k++) {
                ZoneV2 sub2 = subZones2.get(k);
                Coordinate c2 = sub2.getCenter();

                // next call in this class
                double dist = computeDistance(c1, c2);
                sum += dist;
                sumCount++;
                distances.add(dist);
            }
        }

        // After sorting, index 0 holds the nearest pair and the last index the farthest.
        Collections.sort(distances); //sort them

        double rtn = 0;
        if (mode == MODE_AVERAGE_DIST) {
            // With no pairs this is 0/0, which is NaN, and is reported as negative infinity.
            rtn = (sum / sumCount);
            if (Double.isNaN(rtn)) {
                return Double.NEGATIVE_INFINITY;
            }
            return sum / sumCount;
        } else if (mode == MODE_FARTHEST_CENTROID
                )
        {        if (distances.size() > 0) {
            return distances.get(distances.size() -1);
        } else {
            return Double.NEGATIVE_INFINITY;
        }
        } else if (mode == MODE_NEAREST_CENTROID
                )
        {        if (distances.size() > 0) {
            return distances.get(0);
        } else {
            return Double.NEGATIVE_INFINITY;
        }
        }

        // Negative infinity also marks an unknown mode, so callers treat it as "no distance".
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Gets the distance between the given point and the specified zone.
     *
     * @param mode
     *            The calculation mode to use.
     */
    public double findDistanceBetweenPointAndZone(Vertex2D centroid1, String zone2, int mode) {

        List<ZoneV2> subZones = getSubZones(zone2);


        double sum = 0;
        int sumCount = 0;
        ArrayList<Double> distances = new ArrayList<>();

        for (int i = 0; i < subZones.size(); i++) {
            ZoneV2 subZone = subZones.get(i);

            // The point is wrapped as a Coordinate so it can go through computeDistance.
            Coordinate c = new Coordinate(centroid1);
            // next call in this class
            double dist = computeDistance(subZone.getCenter(), c);
            sum += dist;
            sumCount++;
            distances.add(dist);
        }

        Collections.sort(distances); //sort them

        if (mode == MODE_AVERAGE_DIST) {
            // An empty zone gives 0/0, which is NaN, and so negative infinity.
            double rtn = sum / sumCount;
            if (Double.isNaN(rtn)) {
                return Double.NEGATIVE_INFINITY;
            }
            return rtn;
        } else if (mode == MODE_FARTHEST_CENTROID) {
            if (distances.size() > 0) {
                return distances.get(distances.size()-1);
            } else {
                return Double.NEGATIVE_INFINITY;
            }
        } else if (mode == MODE_NEAREST_CENTROID) {
            if (distances.size() > 0) {
                return distances.get(0);
            } else {
                return Double.NEGATIVE_INFINITY;
            }
        }

        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Returns a new list of every polygon whose zone id equals the argument exactly; it is empty
     * when none match.
     */
    public List<ZoneV2> getSubZones(String zone) {
        List<ZoneV2> subzones = new ArrayList<ZoneV2>();
        for (int i = 0; i < getZoneList().size(); i++) {
            ZoneV2 z = getZoneList().get(i);
            if (z.getZoneId().equals(zone)) {
                subzones.add(z);
            }
        }
        return subzones;
    }

    /**
     * Returns the first polygon matching both zone id and subzone, or null.
     */
    public ZoneV2 getZone(String zone, String subzone) {
        for (int i = 0; i < getZoneList().size(); i++) {
            ZoneV2 z = getZoneList().get(i);
            if (z.getZoneId().equals(zone) && z.getSubzone().equals(subzone)) {
                return z;
            }
        }
        return null;
    }

    /**
     * Returns the first polygon of that zone id in load order, or null.
     */
    public ZoneV2 getZone(String zone) {
        for (int i = 0; i < getZoneList().size(); i++) {
            ZoneV2 z = getZoneList().get(i);
            if (z.getZoneId().equals(zone)) {
                return z;
            }
        }
        return null;
    }

    /**
     * @param zoneList
     *            the zoneList to set
     */
    public void setZoneList(Vector<ZoneV2> zoneList) {
        // Replaces the list every lookup reads; a null list makes the lookups throw.
        this.zoneList = zoneList;
    }

    /**
     * @return the zoneList
     */
    public Vector<ZoneV2> getZoneList() {
        // Returns the live Vector, so changes made through it affect all later lookups.
        return zoneList;
    }
}
