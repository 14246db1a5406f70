/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps SDK
 * (play-services-maps). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run; it draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(); // the stand-in draws no image
    }
}
