/*
 * Host setup: Android's sync manager for the app's own sync adapters, which Robolectric lacks (it
 * only records a request). A requested sync for a syncable account (manual, or allowed by the
 * automatic sync settings, auto-sync on as on a phone) runs the adapter that the manifest declares
 * for that authority and account type (a service of the action android.content.SyncAdapter and its
 * meta-data): the host binds that service as the system does and starts the sync through its
 * ISyncAdapter binder with the request's extras, then unbinds it. An account whose syncable state
 * is not yet known gets an initialization sync instead; making an account syncable, or turning on
 * its automatic sync, requests a sync. One sync at a time per account and authority; a request
 * made while one runs waits for it.
 */
package com.motorola.ptt.host;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(ContentResolver.class)
public class HostSyncManager extends ShadowContentResolver {

    /**
     * Both the service action and the meta-data name the adapter is declared under.
     */
    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";
    /**
     * Namespace of the android: attributes read from the adapter's XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** Requests waiting for the running sync of an adapter, account and authority. */
    private static final Map<String, List<Bundle>> sWaiting = new HashMap<>();

    /** Auto-sync of the phone's user, on by default as on a phone. */
    private static boolean sMasterSync = true;

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // Robolectric still records the request, so its own queries keep seeing it.
        ShadowContentResolver.requestSync(account, authority, extras);
        schedule(account, authority, extras);
    }

    /** A sync becoming allowed is requested, as the sync manager's storage does. */
    @Implementation
    protected static void setIsSyncable(Account account, String authority, int syncable) {
        // Computed before the store, so only a change to a positive value schedules a sync;
        // setting the same value again does not.
        boolean changed = getIsSyncable(account, authority) != syncable;
        ShadowContentResolver.setIsSyncable(account, authority, syncable);
        if (changed && syncable > 0) {
            schedule(account, authority, new Bundle());
        }
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        // As with syncability, only a change from off to on schedules a sync.
        boolean changed = getSyncAutomatically(account, authority) != sync;
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        if (changed && sync) {
            schedule(account, authority, new Bundle());
        }
    }

    @Implementation
    protected static boolean getMasterSyncAutomatically() {
        return sMasterSync;
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        sMasterSync = sync;
    }

    /**
     * Runs an allowed sync: a manual one, or one the automatic sync settings allow. An account
     * not yet known to be syncable first gets the adapter's initialization sync.
     */
    private static void schedule(Account account, String authority, Bundle extras) {
        // A null account counts as not syncable and returns early, before account.type is read.
        int syncable = account == null ? 0 : getIsSyncable(account, authority);
        // A manual or ignore-settings request bypasses both the master and the per-authority
        // automatic sync settings.
        boolean ignoreSettings = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
                || extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS);
        // && binds tighter than ||: this returns when the account is not syncable, or when it is
        // syncable but neither forced nor allowed automatically. A negative, unknown state always
        // continues. For example, syncable 1, not manual, master on and automatic off returns
        // here.
        if (syncable == 0 || syncable > 0 && !ignoreSettings
                && !(sMasterSync && getSyncAutomatically(account, authority))) {
            return;
        }
        ComponentName adapter = adapter(account.type, authority);
        if (adapter == null) {
            return;
        }
        // Copied, so later changes to the caller's bundle do not alter a queued request.
        Bundle run = new Bundle(extras);
        if (syncable < 0) {
            // An initialization run drops the caller's extras and carries only the initialize
            // flag.
            run = new Bundle();
            run.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
        }
        // Built from the adapter, the account's string form and the authority. Present in sWaiting
        // means a sync for this triple is running.
        String key = adapter + " " + account + " " + authority;
        synchronized (sWaiting) {
            // A request made during a running sync is queued, not merged: each queued bundle later
            // gets its own run.
            if (sWaiting.containsKey(key)) {
                sWaiting.get(key).add(run);
                return;
            }
            // An empty list marks the sync as running; it is filled by later requests.
            sWaiting.put(key, new ArrayList<Bundle>());
        }
        // Called outside the lock, since binding and completion happen on the main thread.
        sync(adapter, account, authority, run, key);
    }

    /** The app's service whose sync-adapter meta-data names the authority and account type. */
    private static ComponentName adapter(String accountType, String authority) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Limited to the app's package. GET_META_DATA is needed for loadXmlMetaData to find the
        // adapter's XML.
        for (ResolveInfo info : pm.queryIntentServices(new Intent(SYNC_ADAPTER)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, SYNC_ADAPTER);
            try {
                // Skips ahead to the first start tag, the adapter element. A service without this
                // meta-data gives null and is passed over.
                while (xml != null && xml.next() != XmlResourceParser.START_TAG) {
                }
                if (xml != null && authority.equals(value(app, xml, "contentAuthority"))
                        && accountType.equals(value(app, xml, "accountType"))) {
                    // The first service whose authority and account type both match is used.
                    return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
            } catch (Exception e) {
                // Parse and resource errors are rethrown as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static String value(Context app, XmlResourceParser xml, String name) {
        int id = xml.getAttributeResourceValue(ANDROID, name, 0);
        // An attribute that refers to a string resource is resolved through it; otherwise the
        // literal attribute value is used.
        return id != 0 ? app.getString(id) : xml.getAttributeValue(ANDROID, name);
    }

    private static void sync(ComponentName adapter, Account account, String authority,
            Bundle extras, String key) {
        Context app = RuntimeEnvironment.getApplication();
        // Binding is asynchronous, so startSync runs only once the binder has been delivered to
        // this connection.
        app.bindService(new Intent(SYNC_ADAPTER).setComponent(adapter), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceConnection connection = this;
                // the system's call
                int uid = Binder.getCallingUid();
                // The adapter sees the startSync call as coming from the system uid.
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                try {
                    ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(SyncResult result) {
                            // Completion is posted to the main thread, so it runs after onFinished
                            // returns, whichever thread called it.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Unbinds before the next queued run, which binds again.
                                app.unbindService(connection);
                                Bundle next = null;
                                synchronized (sWaiting) {
                                    List<Bundle> waiting = sWaiting.get(key);
                                    // With nothing queued, the key is removed so the next request
                                    // runs at once. Otherwise the oldest bundle is taken and the
                                    // key stays, so later requests keep queuing.
                                    if (waiting.isEmpty()) {
                                        sWaiting.remove(key);
                                    } else {
                                        next = waiting.remove(0);
                                    }
                                }
                                if (next != null) {
                                    // Started outside the lock, with the dequeued extras and the
                                    // same key.
                                    sync(adapter, account, authority, next, key);
                                }
                            });
                        }
                    }, authority, account, extras);
                } catch (RemoteException e) {
                    // A RemoteException from startSync is rethrown as IllegalStateException.
                    throw new IllegalStateException(e);
                } finally {
                    ShadowBinder.setCallingUid(uid);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
