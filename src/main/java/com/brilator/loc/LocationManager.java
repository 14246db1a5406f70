/*
 * Singleton that loads zone records and zone details from CSV resources on the classpath, chosen
 * by fleet id, and answers lookups by keypad, name and coordinate. Zone rows fill a map by zone id
 * plus keypad, name and name.subzone indexes that point back to ids; coordinate lookups delegate
 * to SpatialAnalyzerV2, whose result string of the form zone.subzone is split and mapped through
 * the id map. initializeInstance must run before getInstance returns anything but null, and the
 * zone files are read only once, in the constructor.
 */
package com.brilator.loc;

import android.util.Log;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.PostDataBean;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.databeans.ZoneDetailDataBean;
import com.brilator.gps.zones.ZoneTypeConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManager {

    private static final String TAG = "LocationManager";
    /**
     * Keyed by zone id; a later row with the same id replaces the earlier one.
     */
    private Map<String, ZoneDataBean> zoneDataBeanMap = new HashMap<String, ZoneDataBean>();
    /**
     * Keypad to zone id, filled only for rows whose zone type is "1".
     */
    private Map<String, String> zoneKeypadIdMap = new HashMap<String, String>();
    private Map<String, String> zoneNameIdMap = new HashMap<String, String>();
    /**
     * Key is the zone name, a dot and the subzone, so name A with subzone 2 gives "A.2", mapped to
     * the zone id.
     */
    private Map<String, String> zoneNameSubZoneMap = new HashMap<String, String>();

    private List<ZoneDetailDataBean> zoneDetailsDataBeanList = new ArrayList<ZoneDetailDataBean>();
    private static Map<String, PostDataBean> postDataBeanMap = new HashMap<String, PostDataBean>();

    /**
     * Results per coordinate, including null for points that matched no zone; static, and nothing
     * here ever clears it.
     */
    private final static Map<Coordinate, ZoneDataBean> coordZoneCache = new HashMap<Coordinate, ZoneDataBean>();

    private static LocationManager instance = null;

    private LocationManager(String fleetId) {
        loadZones(fleetId);
        loadZoneDetails(fleetId);
    }

    /**
     * Only the first call's fleetId matters; later calls return the existing instance unchanged.
     * SpatialAnalyzerV2 is created right after the zones load.
     */
    public static synchronized LocationManager initializeInstance(String fleetId) {
        if (instance == null) {
            instance = new LocationManager(fleetId);
            SpatialAnalyzerV2.getInstance();
        }
        return instance;
    }

    public static synchronized LocationManager getInstance() {
        return instance;
    }

    public Map<String, String> getZoneNameSubZoneMap() {
        return zoneNameSubZoneMap;
    }

    public Map<String, ZoneDataBean> getZoneDataBeanMap() {
        return zoneDataBeanMap;
    }

    public List<ZoneDetailDataBean> getZoneDetailsDataBeanList() {
        return zoneDetailsDataBeanList;
    }

    /**
     * Tries the fleet file first, for example fleetId " 12 " gives /at_zone_12.csv, then falls
     * back to /at_zone.csv; with neither present the maps stay empty.
     */
    private void loadZones(String fleetId) {
        // load zones
        InputStream is = null;
        String zoneFile = null;
        if (fleetId != null && !"".equals(fleetId.trim())) {
            zoneFile = "/at_zone_" + fleetId.trim() + ".csv";
            is = getClass().getResourceAsStream(zoneFile);
        }
        if (is == null) {
            zoneFile = "/at_zone.csv";
            is = getClass().getResourceAsStream(zoneFile);
        }
        if (is != null) {
            Log.d(TAG, "loading zones from file: " + zoneFile + ", fleet id: " + fleetId);
        } else {
            Log.w(TAG, "cannot load zones, no zone file found [" + zoneFile + "], fleet id : " + fleetId);
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            br.readLine(); // skip header
            String nextRecord;
            while ((nextRecord = br.readLine()) != null) {
                if (nextRecord != null) {
                    // A plain comma split: quoted fields with commas are broken apart and trailing
                    // empty fields are dropped by String.split.
                    String[] fields = nextRecord.split(",");
                    ZoneDataBean zdb = new ZoneDataBean(fields);
                    zoneDataBeanMap.put(zdb.getZoneId(), zdb);
                    // Type "1" matches ZONE_TYPE_ID_MATCHING, so only those zones can be found by
                    // keypad.
                    if ("1".equalsIgnoreCase(zdb.getZoneType().trim())) {
                        zoneKeypadIdMap.put(zdb.getZoneKeypad(), zdb.getZoneId());
                    }
                    zoneNameIdMap.put(zdb.getZoneName(), zdb.getZoneId());
                    zoneNameSubZoneMap.put(zdb.getZoneName() + "." + zdb.getSubzone(), zdb.getZoneId());
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "an error occured while loading zones from file [" + zoneFile + "]", ex);
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same lookup and fallback as loadZones, using /at_zone_details_<fleet>.csv and
     * /at_zone_details.csv, but every row is appended to a list in file order, duplicates kept.
     */
    private void loadZoneDetails(String fleetId) {
        InputStream is = null;
        String zoneFile = null;
        if (fleetId != null && !"".equals(fleetId.trim())) {
            zoneFile = "/at_zone_details_" + fleetId.trim() + ".csv";
            is = getClass().getResourceAsStream(zoneFile);
        }
        if (is == null) {
            zoneFile = "/at_zone_details.csv";
            is = getClass().getResourceAsStream(zoneFile);
        }
        if (is != null) {
            Log.d(TAG, "loading zone details from file: " + zoneFile + ", fleet id: " + fleetId);
        } else {
            Log.w(TAG, "cannot load zone details, no zone file found [" + zoneFile + "], fleet id : " + fleetId);
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            br.readLine(); // skip header
            String nextRecord;
            while ((nextRecord = br.readLine()) != null) {
                if (nextRecord != null) {
                    String[] fields = nextRecord.split(",");
                    ZoneDetailDataBean zddb = new ZoneDetailDataBean(fields);
                    zoneDetailsDataBeanList.add(zddb);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "an error occured while loading zone details from file [" + zoneFile + "]", ex);
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resolves keypad to id to bean, so only zones of type "1" are found; unknown keypads give
     * null.
     */
    public ZoneDataBean getZone(String zoneKeypad) {
        String zoneId = getZoneId(zoneKeypad);
        if (zoneId != null) {
            return zoneDataBeanMap.get(zoneId);
        }
        return null;
    }

    public String locatePoint(Coordinate point, int zoneType) {
        SpatialAnalyzerV2 sae = SpatialAnalyzerV2.getInstance();
        return sae.locatePoint(point, zoneType);
    }

    public String getZoneId(String zoneKeypad) {
        return zoneKeypadIdMap.get(zoneKeypad);
    }

    /**
     * An unknown name gives a null id, whose map lookup also gives null, so the method returns
     * null.
     */
    public String getZoneKeypad(String zoneName) {
        String zoneId = zoneNameIdMap.get(zoneName);
        ZoneDataBean zdb = zoneDataBeanMap.get(zoneId);
        if (zdb == null) {
            return null;
        }
        return zdb.getZoneKeypad();
    }

    /**
     * Returns ZoneDataBean equivalent of zone where coordinate c is inside of it.
     */
    public ZoneDataBean getZone(Coordinate c) {
        synchronized (coordZoneCache) {
            // Uses containsKey rather than a null check, so a cached miss returns null without
            // searching again.
            if (coordZoneCache.containsKey(c)) {
                return coordZoneCache.get(c);
            }
            SpatialAnalyzerV2 instance = SpatialAnalyzerV2.getInstance();
            try {
                String fullZone = instance.locatePoint(c);
                // Out-of-bounds points are rewritten to zone 000, which yields a bean only if the
                // zone file has that id.
                if (fullZone.equals("OUT OF BOUNDS")) {
                    fullZone = "000.0";
                }
                // For example "123.4" gives zone "123" and subzone "4"; a result without a dot
                // throws in the subzone split and ends in the empty catch.
                String zone = fullZone.split("\\.")[0];
                String subZone = fullZone.split("\\.")[1];
                String zoneId = zone;
                
                ZoneDataBean result = null;
                if (zoneId == null) {
                    result = null;
                } else {
                    result = getZoneDataBeanMap().get(zoneId);
                }
                if (result != null) {
                    // A copy of the zone map's bean, so each cached point keeps its own subzone.
                    result = new ZoneDataBean(result);
                    result.setSubzone(subZone);
                    coordZoneCache.put(c, result);
                    return result;
                } else {
                    // Misses are cached as null; exceptions are not cached, so those points are
                    // located again next time.
                    coordZoneCache.put(c, null);
                }
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Returns the speed zone containing the point, looking in zone type 5 first
     * and then in the expanded airports zones; null if neither contains it.
     */
    public ZoneDataBean getSpeedZone(Coordinate point) {
        // Zone type 5 has no constant in ZoneTypeConstants.
        String zone = locatePoint(point, 5);
        if (zone.equals("OUT OF BOUNDS")) {
            zone = locatePoint(point, ZoneTypeConstants.ZONE_TYPE_ID_AIRPORTS_EXPANDED);
            if (zone.equals("OUT OF BOUNDS")) {
                return null;
            }
        }
        // Only the zone part before the first dot is used; unlike getZone(Coordinate), the map's
        // own bean is returned, with no subzone set.
        String zoneId = zone.split("\\.")[0];
        ZoneDataBean zdb = getZoneDataBeanMap().get(zoneId);
        return zdb;
    }

    public static Map<String, PostDataBean> getPostDataBeanMap() {
        return postDataBeanMap;
    }

    /**
     * A null code returns null before the map lookup; unknown codes also give null.
     */
    public PostDataBean getPost(String postCode) {
        if (postCode == null) {
            return null;
        }
        return postDataBeanMap.get(postCode);
    }

}
