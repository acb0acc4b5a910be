/*
 * Stand-in for the phone's Google Play services app (not on the host), as a Robolectric shadow of
 * play-services-basement 16's GoogleApiAvailability: the stand-in service (ShadowGoogleApiClient,
 * ShadowFusedLocationApi) is installed, so it is reported available.
 */
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Always SUCCESS, whatever minApkVersion asks; the real method checks the installed
        // services version.
        return ConnectionResult.SUCCESS;
    }
}
