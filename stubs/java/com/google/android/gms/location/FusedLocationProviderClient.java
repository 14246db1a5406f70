/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play
 * services (play-services-location). The real one needs Google Play services, a host program
 * this machine lacks, so this plain stand-in answers with the newest last fix that Android's
 * LocationManager holds over its enabled providers.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The caller holds a location permission, as with the real client. */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
        }
        return new Task<Location>(last);
    }
}
