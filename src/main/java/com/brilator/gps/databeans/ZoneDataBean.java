package com.brilator.gps.databeans;

/**
 * One row of at_zone[_fleet].csv. Columns, in order: zone id, keypad, name, label, zone type,
 * subzone, region id, centre latitude, centre longitude (unsigned, west), max capacity (the speed
 * limit in mph for speed zones). All values stay text.
 */
public class ZoneDataBean {

    private String zoneId;
    private String zoneKeypad = "";
    private String zoneName;
    private String zoneLabel;
    private String zoneType;
    private String subzone;
    private String regionId;
    private String centerLAT;
    private String centerLON;
    private String maxCapacity;

    /**
     * An empty zone: the keypad is "" and every other value null.
     */
    public ZoneDataBean() { }

    public ZoneDataBean(String[] fields) {
        zoneId = fields[0];
        zoneKeypad = fields[1];
        zoneName = fields[2];
        zoneLabel = fields[3];
        zoneType = fields[4];
        subzone = fields[5];
        regionId = fields[6];
        centerLAT = fields[7];
        centerLON = fields[8];
        maxCapacity = fields[9];
    }

    /**
     * A copy of the zone, so that its subzone can be set without changing the original.
     */
    public ZoneDataBean(ZoneDataBean zone) {
        this(new String[] { zone.zoneId, zone.zoneKeypad, zone.zoneName, zone.zoneLabel, zone.zoneType,
                zone.subzone, zone.regionId, zone.centerLAT, zone.centerLON, zone.maxCapacity });
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneKeypad() {
        return zoneKeypad;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneLabel() {
        return zoneLabel;
    }

    public String getZoneType() {
        return zoneType;
    }

    public String getSubzone() {
        return subzone;
    }

    public void setSubzone(String subzone) {
        this.subzone = subzone;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getCenterLAT() {
        return centerLAT;
    }

    public String getCenterLON() {
        return centerLON;
    }

    public String getMaxCapacity() {
        return maxCapacity;
    }

}
