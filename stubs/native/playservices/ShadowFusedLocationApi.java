/*
 * Stand-in for the phone's Google Play services app (not on the host), as a Robolectric shadow of
 * play-services-location 16's LocationServices.FusedLocationApi
 * (com.google.android.gms.internal.location.zzq): the fused location provider answers from the
 * host's own location, Android's LocationManager (which a run sets through
 * ShadowLocationManager). The last location is the newest last known fix of the enabled
 * providers; location updates are the enabled providers' updates, handed to the LocationCallback
 * as LocationResults on the given looper (the caller's when none).
 */
package playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.google.android.gms.internal.location.zzq")
public class ShadowFusedLocationApi {

    private final Map<LocationCallback, LocationListener> mListeners =
            new IdentityHashMap<LocationCallback, LocationListener>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager manager) {
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /**
     * Takes the newest last fix, by elapsed realtime, among the enabled providers other than
     * passive; the real fused provider blends its own sources, so a device can answer differently.
     */
    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location last = null;
        for (String provider : providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null
                    || location.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                last = location;
            }
        }
        return last;
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(
                        Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mListeners.put(callback, listener);
        for (String provider : providers(manager)) {
            // Only the request's interval and smallest displacement are used; priority, fastest
            // interval, update count and expiration are ignored, unlike the real API, and
            // onLocationAvailability is never called.
            manager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), listener,
                    looper != null ? looper : Looper.myLooper());
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            locationManager(client).removeUpdates(listener);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
