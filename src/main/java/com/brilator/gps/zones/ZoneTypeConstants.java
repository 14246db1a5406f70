/*
 * Integer ids for zone types, kept as constants; LocationManager passes
 * ZONE_TYPE_ID_AIRPORTS_EXPANDED to its point lookup.
 */
package com.brilator.gps.zones;

public interface ZoneTypeConstants {

    public static final int ZONE_TYPE_ID_MATCHING = 1;
    public static final int ZONE_TYPE_ID_RATES = 2;
    public static final int ZONE_TYPE_ID_BUSINESS = 3;
    public static final int ZONE_TYPE_ID_AIRPORTS_EXPANDED = 4;
    public static final int ZONE_TYPE_ID_GRAY = 7;
    
}
