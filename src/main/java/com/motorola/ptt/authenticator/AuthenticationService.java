/*
 * Exposes one Authenticator to the account manager: onCreate builds it, and every onBind returns
 * that same instance's binder, so onCreate must run before any bind.
 */
package com.motorola.ptt.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the app's account authenticator for the account manager.
 */
public class AuthenticationService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
