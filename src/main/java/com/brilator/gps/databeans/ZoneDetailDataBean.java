package com.brilator.gps.databeans;

/**
 * One polygon vertex, a row of at_zone_details[_fleet].csv. Columns, in order: zone id, subzone,
 * latitude, longitude (unsigned, west). Consecutive rows of one zone and subzone form a polygon.
 */
public class ZoneDetailDataBean {

    private String zoneId;
    private String subzone;
    private String latitude;
    private String longitude;

    public ZoneDetailDataBean(String[] fields) {
        zoneId = fields[0];
        subzone = fields[1];
        latitude = fields[2];
        longitude = fields[3];
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getSubzone() {
        return subzone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

}
