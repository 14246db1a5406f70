/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK
 * (play-services-maps). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run; it draws no map. A move to a
 * centre and zoom, or to the centre of bounds at the largest zoom that fits them into the map
 * view (Web Mercator, 256 dp tiles).
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, View view) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        float fit = current.zoom;
        int width = view.getWidth() - 2 * padding;
        int height = view.getHeight() - 2 * padding;
        if (width > 0 && height > 0) {
            double tile = 256 * view.getResources().getDisplayMetrics().density;
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoomX = Math.log(width / tile / lngFraction) / Math.log(2);
            double zoomY = Math.log(height / tile / latFraction) / Math.log(2);
            fit = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
        }
        return new CameraPosition(bounds.getCenter(), fit);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
