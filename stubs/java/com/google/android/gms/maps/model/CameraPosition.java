/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK
 * (play-services-maps). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run; it draws no map.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
