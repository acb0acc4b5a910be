/*
 * Stand-in for the phone's Google Play services app (not on the host), as a Robolectric shadow of
 * the GoogleApiClient that play-services-base 16's GoogleApiClient.Builder.build() returns
 * (com.google.android.gms.common.api.internal.zaaw): the client connects to the stand-in
 * service, which is always there, and reports connected to its ConnectionCallbacks on the
 * client's looper, as the real client does once the service is bound. The fused location API
 * is ShadowFusedLocationApi.
 */
package playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

@Implements(className = "com.google.android.gms.common.api.internal.zaaw")
public class ShadowGoogleApiClient {

    private Context mContext;
    private Looper mLooper;
    private List<GoogleApiClient.ConnectionCallbacks> mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;

    @Implementation
    protected void __constructor__(Context context, Lock lock, Looper looper,
            ClientSettings settings, GoogleApiAvailability availability,
            Api.AbstractClientBuilder<?, ?> signIn,
            Map<?, ?> apis, List<GoogleApiClient.ConnectionCallbacks> callbacks,
            List<GoogleApiClient.OnConnectionFailedListener> failedListeners,
            Map<?, ?> clients, int autoManageId, int signInMode, ArrayList<?> apiCallbacks,
            boolean useSignIn) {
        mContext = context;
        mLooper = looper;
        mCallbacks = new ArrayList<GoogleApiClient.ConnectionCallbacks>(callbacks);
    }

    @Implementation
    protected void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // Connecting always succeeds here, one looper turn later, and the failed listeners are
        // never called, whereas the real client calls onConnectionFailed when services are missing
        // or binding fails.
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (GoogleApiClient.ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    @Implementation
    protected void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return mConnected;
    }

    @Implementation
    protected boolean isConnecting() {
        return mConnecting;
    }

    @Implementation
    protected Context getContext() {
        return mContext;
    }
}
