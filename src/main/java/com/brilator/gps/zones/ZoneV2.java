/*
 * Represents one zone keyed by id and subzone, with a type id, a center and a polygon, and tests
 * whether a Coordinate falls inside that polygon. isInsideZone turns the coordinate's latitude and
 * longitude strings into doubles and asks the polygon's contains method, so setPolygon must be
 * called first or every test returns false.
 */
package com.brilator.gps.zones;

import com.brilator.gps.databeans.Coordinate;

public class ZoneV2 {
    
    private String id = null;
    private String subzone = null;
  
    private String zoneTypeId;
    
    private Polygon2D polygon = null;
    private Coordinate center;

    public ZoneV2(String id, String subzone) {
        setKey(id, subzone);
	}
    
    public boolean isInsideZone(Coordinate point) {
        try {
            double latitude = 0.0;
            double longitude = 0.0;
            String lat = point.getLatitude();
            String lon = point.getLongitude();
            // Only longitude loses a leading minus; latitude keeps its sign when parsed.
            if (lon.startsWith("-")) {
                lon = lon.substring(1);
            }
            // coordinates without a decimal point get one inserted after the degree digits
            if ((lat.indexOf(".") == -1)) {
                // A leading 1 means three degree digits: "1234567" becomes "123.4567", while
                // "4012345" becomes "40.12345".
                if (lat.startsWith("1")) {
                    lat = lat.substring(0, 3) + "." + lat.substring(3);
                } else {
                    lat = lat.substring(0, 2) + "." + lat.substring(2);
                }
            }
            if ((lon.indexOf(".") == -1)) {
                if (lon.startsWith("1")) {
                    lon = lon.substring(0, 3) + "." + lon.substring(3);
                } else {
                    lon = lon.substring(0, 2) + "." + lon.substring(2);
                }
            }
            if (lat.equals("") || lon.equals("")) {
                return false;
            }
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lon);
            return this.polygon.contains(latitude, longitude);
        } catch (Exception e) {
            return false;
        }
    }    
    
    public void setKey(String id, String subzone) {
        this.id = id;
        this.subzone = subzone;
    }
    
    public String getZoneId() {
        return id;
    }
    
    public void setPolygon(Polygon2D polygon) {
        // Stores the object returned by clone() instead of the argument; a null argument throws
        // NullPointerException.
        this.polygon = (Polygon2D)polygon.clone();
    }
    
    public Polygon2D getPolygon() {
        return polygon;
    }

    public String getSubzone() {
        return subzone;
    }

    public void setSubzone(String subzone) {
        this.subzone = subzone;
    }

    public String getZoneTypeId() {
        return zoneTypeId;
    }

    public void setZoneTypeId(String zoneTypeId) {
        this.zoneTypeId = zoneTypeId;
    }

    public Coordinate getCenter() {
        return center;
    }

    public void setCenter(Coordinate center) {
        this.center = center;
    }
    
    
}
