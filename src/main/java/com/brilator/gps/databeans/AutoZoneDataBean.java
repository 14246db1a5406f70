package com.brilator.gps.databeans;

/**
 * A move of the cab from one zone to another, as seen by the auto-zone check.
 */
public class AutoZoneDataBean {

    private ZoneDataBean fromZone;
    private ZoneDataBean toZone;

    public void setFromZone(ZoneDataBean fromZone) {
        this.fromZone = fromZone;
    }

    public ZoneDataBean getToZone() {
        return toZone;
    }

    public void setToZone(ZoneDataBean toZone) {
        this.toZone = toZone;
    }

}
