package com.brilator.gps.databeans;

import com.brilator.gps.zones.Vertex2D;

/**
 * Latitude/longitude pair kept as decimal-degree text. Equal when both texts are equal, so it can
 * key a map; the rationale code takes no part in equality.
 */
public class Coordinate {

    private String latitude;
    private String longitude;
    private String rationaleCode;

    public Coordinate() { }

    public Coordinate(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * x becomes the latitude and y the longitude, the order the zone polygons use.
     */
    public Coordinate(Vertex2D vertex) {
        this(String.valueOf(vertex.getX()), String.valueOf(vertex.getY()));
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * @param rationaleCode how the position was found, one of the GeocodeUtils.S_GC_* codes
     */
    public void setRationaleCode(String rationaleCode) {
        this.rationaleCode = rationaleCode;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Coordinate)) {
            return false;
        }
        Coordinate c = (Coordinate) obj;
        return (latitude == null ? c.latitude == null : latitude.equals(c.latitude))
                && (longitude == null ? c.longitude == null : longitude.equals(c.longitude));
    }

    public int hashCode() {
        return 31 * (latitude == null ? 0 : latitude.hashCode()) + (longitude == null ? 0 : longitude.hashCode());
    }

}
