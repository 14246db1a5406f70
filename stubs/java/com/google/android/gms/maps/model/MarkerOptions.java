/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps SDK
 * (play-services-maps). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run; it draws no map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this; // the stand-in draws no marker
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
