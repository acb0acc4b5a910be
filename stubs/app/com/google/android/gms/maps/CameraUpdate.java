/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps), which no registry serves:
 * it keeps the camera and markers the app places, and draws them as plain dots. Not a renderer.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        // A negative zoom keeps the current zoom; the SDK would clamp it.
        return new CameraPosition(mTarget, mZoom < 0 ? current.zoom : mZoom);
    }
}
