/*
 * Keeps one SyncAdapter per process in a static field, created under a lock in the first onCreate,
 * and returns its binder to every client that binds.
 */
package com.motorola.ptt.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the contacts SyncAdapter for the sync manager; one adapter serves every bind.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();

    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock ensures the adapter is created only once; onBind relies on onCreate having run
        // before it.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
