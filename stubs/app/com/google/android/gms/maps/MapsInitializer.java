/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps), which no registry serves:
 * it keeps the camera and markers the app places, and draws them as plain dots. Not a renderer.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load in the stand-in: always succeeds (0, as ConnectionResult.SUCCESS). */
    public static int initialize(Context context) {
        return 0;
    }
}
