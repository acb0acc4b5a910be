/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps), which no registry serves:
 * it keeps the camera and markers the app places, and draws them as plain dots. Not a renderer.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    /** Centres the bounds; the zoom is kept. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
            int padding) {
        // Width, height and padding are ignored; the SDK fits the bounds within them.
        return new CameraUpdate(bounds.getCenter(), -1);
    }
}
