/*
 * Host setup: the app's own services as Android runs them. A service of the manifest is created
 * (onCreate) when it is first bound or started, bindService hands the connection the binder that
 * its onBind returns, and startService delivers onStartCommand; both on the main thread, after
 * the call. Robolectric itself creates none of them. Services of other packages stay Robolectric's.
 * When a test ends (the app's process ends), its services are destroyed.
 */
package com.motorola.ptt.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl")
public class HostServices extends ShadowContextImpl {

    /**
     * One instance per component, created when first needed and shared by every context, until
     * reset destroys them all.
     */
    private static final Map<ComponentName, Service> sServices = new HashMap<>();
    /**
     * Keyed by Intent.FilterComparison, which compares intents as filterEquals does and ignores
     * extras, so onBind runs once for each distinct intent.
     */
    private static final Map<Intent.FilterComparison, IBinder> sBinders = new HashMap<>();
    /**
     * Present while a connection is bound; unbindService removes the entry.
     */
    private static final Map<ServiceConnection, ComponentName> sConnections = new HashMap<>();
    /**
     * A single counter for all services, so start ids rise in call order across services.
     */
    private static int sStartId;

    @Resetter
    public static void reset() {
        // Robolectric's own reset runs first. Then every created service gets onDestroy before the
        // maps are emptied.
        ShadowContextImpl.reset();
        for (Service service : sServices.values()) {
            service.onDestroy();
        }
        sServices.clear();
        sBinders.clear();
        sConnections.clear();
        sStartId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Robolectric still records the start, even for the app's own services.
        ComponentName name = super.startService(intent);
        ComponentName own = ownService(intent);
        if (own != null) {
            // Taken at call time rather than inside the post, so start ids follow the order of the
            // startService calls.
            int startId = ++sStartId;
            // Creates the service if no bind or start has created it yet. The value onStartCommand
            // returns is ignored.
            post(() -> service(own, intent).onStartCommand(intent, 0, startId));
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName own = ownService(intent);
        if (own == null) {
            return super.bindService(intent, connection, flags);
        }
        // Stored before the post. An unbind before the post runs removes the entry, so that
        // connection is never called.
        sConnections.put(connection, own);
        post(() -> {
            Service service = service(own, intent);
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            // onBind runs only for a key not yet seen. A null binder is cached as well, and then
            // the connection is not called.
            if (!sBinders.containsKey(key)) {
                sBinders.put(key, service.onBind(intent));
            }
            // Compares references. If the same connection binds again before this post runs, its
            // entry points to a newer ComponentName object, so only the latest bind's post
            // connects it.
            if (sConnections.get(connection) == own && sBinders.get(key) != null) {
                connection.onServiceConnected(own, sBinders.get(key));
            }
        });
        // Returns true before the class is loaded. A class that cannot be found fails later on the
        // main thread, as IllegalStateException.
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // For the app's own services this only forgets the connection. The service is not unbound
        // or destroyed; it lives until reset.
        if (sConnections.remove(connection) == null) {
            super.unbindService(connection);
        }
    }

    private static ComponentName ownService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0);
        // Only a service resolved in the app's own package counts. Anything else is left to
        // Robolectric.
        if (info == null || info.serviceInfo == null || !RuntimeEnvironment.getApplication()
                .getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName name, Intent intent) {
        Service service = sServices.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                        name.getClassName(), true, RuntimeEnvironment.getApplication().getClassLoader());
                // onCreate runs here with the intent of whichever bind or start came first.
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
