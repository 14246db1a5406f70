/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services
 * (play-services-location). The real one needs Google Play services, a host program this
 * machine lacks, so this plain stand-in lets ZoneQueryMapFragment run.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
