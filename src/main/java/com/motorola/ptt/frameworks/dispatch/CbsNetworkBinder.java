/*
 * Keeps the whole process's network traffic bound to a cellular network that has the CBS
 * capability. It asks ConnectivityManager for that network, then binds or unbinds the process as
 * the network comes and goes. The single, lazily created instance comes from getInstance, and init
 * must run once: it reads the capability from CapabilityManager, registers for capability changes
 * and files the network request. The public bind and unbind calls, the network callback and the
 * capability listener all share mCbsNetwork and mBindWhenCbsIsAvailable, so a bind asked for too
 * early is remembered and carried out in onAvailable. Below Android M, or when PERMISSION is not
 * granted, init registers nothing and the bind calls do nothing.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class augments the usage of the "CBS APN" by exposing the method
 * <code>bindProcessToCbsApn</code>, which enables its caller to explicitly
 * bind the network functions of the entire process to the "CBS APN".
 */
public final class CbsNetworkBinder {
    
    /**
     * Checked in isCbsApnSupported through checkCallingOrSelfPermission; if it is denied, the
     * feature is treated as unsupported for the life of the instance.
     */
    public static final String PERMISSION = 
            "android.permission.CONNECTIVITY_INTERNAL";
    
    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static CbsNetworkBinder sInstance = null;

    private final static String TAG = 
            CbsNetworkBinder.class.getSimpleName();

    /**
     * Set when a bind is asked for while no connected CBS network is known; onAvailable consumes
     * it, unbindProcessFromCbsApn clears it and onLost sets it again.
     */
    private boolean mBindWhenCbsIsAvailable;
    /**
     * Last network given to onAvailable that passed the connectivity probe; releaseCbsNetwork
     * clears it, but onLost does not.
     */
    private Network mCbsNetwork;
    /**
     * Mirrors CapabilityManager.isSelfCbsApnCapable; it is refreshed in init and on every
     * capability change.
     */
    private boolean mIsCbsApnCapable = false;
    /**
     * Stops requestCbsNetwork from filing a second request; only releaseCbsNetwork resets it.
     */
    private boolean mAlreadyRequested = false;
    
    /**
     * Fixed at construction, so the SDK level and the permission grant are never read again.
     */
    private final boolean mIsCbsApnSupported;
    private Context mContext;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Private, so instances come only from getInstance.
     */
    private CbsNetworkBinder() {
        mContext = MainApp.getInstance().getApplicationContext();
 
        // mContext must already be assigned, because isCbsApnSupported checks the permission
        // through it.
        mIsCbsApnSupported = isCbsApnSupported();
    }

    public static CbsNetworkBinder getInstance() {
        if (sInstance == null) {
            sInstance = new CbsNetworkBinder();
        }
        return sInstance;
    }
 
    /**
     * Each call registers mCapsListener with CapabilityManager again, while a repeated network
     * request is blocked by mAlreadyRequested.
     */
    public void init() {
        if (mIsCbsApnSupported) {
            CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
            mIsCbsApnCapable = capMgr.isSelfCbsApnCapable();
            capMgr.addSelfCapabilitiesChangedListener(mCapsListener);      
            // If the capability is off this does nothing inside; mCapsListener files the request
            // once the capability turns on.
            requestCbsNetwork();            
        }
    }

    /**
     * Binds the process to the CBS network, or defers the bind. Example: if this is called before
     * any onAvailable, mCbsNetwork is null, so only mBindWhenCbsIsAvailable is set and the later
     * onAvailable performs the bind.
     */
    public void bindProcessToCbsApn() {
        
        if (shouldUseCbsApn()) {
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            boolean isBoundToCbsNetwork = isBoundToCbsNetwork();
            boolean isBoundToAnyNetwork = 
                    connMgr.getBoundNetworkForProcess() != null;
            
            if (isBoundToCbsNetwork) {
                OLog.v(TAG, "Process was already bound to CBS network, "
                        + "skipping");
            } else {
                if (isBoundToAnyNetwork) {
                    // Another binding is dropped first, so if the CBS bind below is skipped or
                    // deferred, the process is left unbound rather than staying on the other
                    // network.
                    boolean unbound = connMgr.bindProcessToNetwork(null);                
                    OLog.d(TAG, "Process was already bound to another network. "
                            + "Unbinding it. unbound=" + unbound);
                }

                if (mCbsNetwork != null) {
                    NetworkInfo netInfo = connMgr.getNetworkInfo(mCbsNetwork);
                    
                    boolean isCbsOnline = netInfo != null
                            && netInfo.isConnected();

                    if (isCbsOnline) {
                        
                        // Never bind to the CBS network while roaming
                        if (!netInfo.isRoaming()) {
                            // When the network is connected but roaming, nothing is bound and the
                            // flag is not set, so a later onAvailable does not retry the bind.
                            connMgr.bindProcessToNetwork(mCbsNetwork);
                            OLog.d(TAG, "Bound process to CBS Network.");  
                        }
                    } else {
                        
                        // The network is known but not connected yet, so the request is remembered
                        // for onAvailable.
                        mBindWhenCbsIsAvailable = true;
                        
                        OLog.d(TAG, "Unable to bind process to CBS APN: "
                                + "network not connected");
                    }
                } else {
                    mBindWhenCbsIsAvailable = true;
                    
                    OLog.v(TAG, "CBS Network is not available yet");
                }
            }
        }
    }

    /**
     * Clears any process binding, not only a CBS one, and cancels a pending deferred bind.
     */
    public void unbindProcessFromCbsApn() {

        if (mIsCbsApnSupported) {
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            mBindWhenCbsIsAvailable = false;
            
            if (connMgr.getBoundNetworkForProcess() != null) {                
                boolean unbound = connMgr.bindProcessToNetwork(null);                
                OLog.d(TAG, "Unbound process from network: unbound=" 
                        + unbound);
            }
        }
    }
    
    /**
     * True only when the feature is supported, a CBS network is known, and that network equals the
     * one the process is bound to.
     */
    public boolean isBoundToCbsNetwork() {
        boolean isBound = false;
        
        if (mIsCbsApnSupported) {
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network boundNetwork = connMgr.getBoundNetworkForProcess();
            
            isBound = mCbsNetwork != null && boundNetwork != null
                    && boundNetwork.equals(mCbsNetwork);
        }
        
        return isBound;
    }
    
    /**
     * Requires API level 23 (M) or higher and a granted PERMISSION; the permission is checked only
     * when the level check passes.
     */
    public boolean isCbsApnSupported() {
        boolean isSupported = true;
        
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            isSupported = false;
            OLog.v(TAG, "CBS APN not supported: Android version not "
                    + "supported");
        } else if (mContext
                .checkCallingOrSelfPermission(PERMISSION) == PackageManager.PERMISSION_DENIED) {
            isSupported = false;
            OLog.v(TAG, "CBS APN not supported: "+PERMISSION+" not granted");
        }
        
        return isSupported;
    }
    
    /**
     * Synchronized so that two concurrent callers cannot both pass the mAlreadyRequested check.
     */
    private synchronized void requestCbsNetwork() {
        if (mAlreadyRequested) {
            OLog.v(TAG, "CBS network already requested, skipping.");
        } else {            
                        
            if (!shouldUseCbsApn()) {
                OLog.v(TAG, "CBS APN not supported");
            } else {
                // The callback is created once and reused, so a request filed after
                // releaseCbsNetwork registers the same object again.
                if (mNetworkCallback == null) {
                    mNetworkCallback = new ConnectivityManager.NetworkCallback() {                    
                        @Override
                        public void onAvailable(Network network) {
                            
                            OLog.v(TAG, "Cbs network available: "
                                        + "mBindWhenCbsIsAvailable=" 
                                        + mBindWhenCbsIsAvailable);
                            
                            // Probes real reachability before adopting the network; if the probe
                            // fails, the network is ignored and any pending bind stays pending.
                            if (networkHasConnectivity(network)) {
                                
                                mCbsNetwork = network;
                                
                                // The bind attempt runs after mCbsNetwork is set just above, so it
                                // sees the new network; the flag is cleared only after that
                                // attempt.
                                if (mBindWhenCbsIsAvailable) {
                                    bindProcessToCbsApn();
                                    mBindWhenCbsIsAvailable = false;
                                }
                            }
                        }    
      
                        @Override
                        public void onLost(Network network) {
                            
                            OLog.v(TAG, "mNetworkCallback.onlost()");
                            
                            // Only reacts when the process is bound to the CBS network.
                            // unbindProcessFromCbsApn clears mBindWhenCbsIsAvailable, so the flag
                            // is set back to true afterwards to rebind on the next onAvailable.
                            if (isBoundToCbsNetwork()) {
                                unbindProcessFromCbsApn();                                                                
                                mBindWhenCbsIsAvailable = true;                       
                            }                        
                        }                    
                    };
                }

                ConnectivityManager connMgr = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);                
                
                // Asks for a cellular network that offers the CBS capability.
                NetworkRequest.Builder builder = new NetworkRequest.Builder();                
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_CBS);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                NetworkRequest networkRequest = builder.build();
              
                // Results arrive through the callback, so mCbsNetwork stays null until onAvailable
                // succeeds.
                connMgr.requestNetwork(networkRequest, mNetworkCallback);
                
                mAlreadyRequested = true;
                
                OLog.d(TAG, "Requesting CBS Network complete");

            }

            
        }           
    }
    
    /**
     * Both must hold; the capability can change while the app runs, but support cannot.
     */
    public boolean shouldUseCbsApn() {
        return mIsCbsApnSupported && mIsCbsApnCapable;   
    }
    
    /**
     * Reverses requestCbsNetwork: afterwards a new request can be filed, and bindProcessToCbsApn
     * defers because mCbsNetwork is null.
     */
    private void releaseCbsNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An IllegalArgumentException from the platform, such as for a callback it does not hold,
        // is only logged.
        try {
            connMgr.unregisterNetworkCallback(mNetworkCallback);
        } catch (IllegalArgumentException e) {
            OLog.d(TAG, e.getMessage());
        }
        mAlreadyRequested = false;
        mCbsNetwork = null;
    }
    
    /**
     * Returns true when a connection to the URL in R.string.activation_path opens over the given
     * network. Any IOException, including a malformed URL, counts as no connectivity. The connect
     * call blocks the calling thread.
     */
    private boolean networkHasConnectivity(Network network) {
        boolean hasConnectivity = false;
        
        try {
            URL url = new URL(mContext.getString(R.string.activation_path));
            URLConnection connection = network.openConnection(url);
            
            connection.connect();
            
            // Only an HttpURLConnection offers disconnect; other connection types are left as they
            // are.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).disconnect();
            }
            
            hasConnectivity = true;
        } catch (IOException e) {
            OLog.w(TAG, "Network has no connectivity: " + e.getMessage());
        }
        
        return hasConnectivity;
    }

    /**
     * As a field initializer it is created before the constructor body runs, so it already exists
     * when init registers it.
     */
    private final CapabilityManager.ISelfCapabilitiesChangedListener mCapsListener
            = new CapabilityManager.ISelfCapabilitiesChangedListener() {
        
        @Override
        public void onSelfCapabilitiesChanged() {
            
            mIsCbsApnCapable = 
                    CapabilityManager.getInstance(mContext).isSelfCbsApnCapable();

            // Gaining the capability files the request, which is skipped if one is already active.
            // Losing it first unbinds the process, then unregisters the callback and forgets the
            // network.
            if (mIsCbsApnCapable) {
                requestCbsNetwork();
            } else {
                unbindProcessFromCbsApn();
                releaseCbsNetwork();
            }
        }
    };
}
