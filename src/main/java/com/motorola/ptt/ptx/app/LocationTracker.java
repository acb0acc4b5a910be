/*
 * Tracks the device's location through the system LocationManager and sends a chosen fix to
 * PTXApp. startGetMyLocation registers a GPS listener and a network listener; each one stores its
 * newest fix and, on the first fix after a start, sends a local PTX_LOCATION_READY broadcast.
 * stopGetMyLocation removes both listeners. The listener objects, the LocationManager and the
 * isRegistered flag are static, so all instances share them. getValidLastKnownLocation and
 * getValidUpdatedLocation return only a fix under 60 seconds old, preferring GPS. sendMyLocation
 * accepts older fixes, wraps the chosen one in a PTXLocation and passes it to PTXApp.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * LocationTracker tracks my location and sends it to PTX.
 */
public class LocationTracker {
    public static final String TAG = "LocationTracker";
    public static final boolean DBG = true;

    /**
     * Values for mLastLocationSentType. autoSend writes AUTO; MANUAL is only set by callers
     * through setLastLocationSentType.
     */
    public static final int SEND_LOCATION_AUTO = 0;
    public static final int SEND_LOCATION_MANUAL = 1;

    /**
     * Records how the last send was triggered. It starts as AUTO, and autoSend sets it back to
     * AUTO before every send.
     */
    private int mLastLocationSentType = SEND_LOCATION_AUTO;

    private Context mContext;
    /**
     * Static, so each new LocationTracker overwrites the manager that every instance uses.
     */
    private static LocationManager mLocationManager = null;
    private Location myGPSLocation = null;
    private Location myNetworkLocation = null;
    /**
     * Static listeners and registration flag are shared by all instances, so stopGetMyLocation on
     * any instance removes listeners that another instance registered.
     */
    static private MyGPSLocationListener myGPSLocationListener;
    static private MyNetworkLocationListener myNetworkLocationListener;
    private static boolean isRegistered = false;
    /**
     * Per-instance flag. startGetMyLocation clears it, and the first non-null fix from either
     * provider sets it, so the ready broadcast fires once for each start.
     */
    private boolean isMyLocationReady = false;

    public LocationTracker(Context appContext) {
        mContext = appContext;
        mLocationManager = (LocationManager) mContext.getSystemService(
                Context.LOCATION_SERVICE);
    }

    public int getLastLocationSentType() {
        return mLastLocationSentType;
    }

    public void setLastLocationSentType(int userInteraction) {
        mLastLocationSentType = userInteraction;
    }

    /**
     * Stores every non-null GPS fix in myGPSLocation for the getters and sendMyLocation. The
     * provider and status callbacks do nothing.
     */
    protected class MyGPSLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                myGPSLocation = loc;
                if (!isMyLocationReady) {
                    isMyLocationReady = true;
                    // Local broadcast, so only receivers registered with LocalBroadcastManager in
                    // this process receive it.
                    Intent intent = new Intent(
                            "motorola.intent.action.PTX_LOCATION_READY");
                    //send local broadcast
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
        }
    }



    /**
     * Works like the GPS listener but writes myNetworkLocation. Both listeners share
     * isMyLocationReady, so whichever provider reports first sends the one broadcast.
     */
    protected class MyNetworkLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                myNetworkLocation = loc;
                if (!isMyLocationReady) {
                    isMyLocationReady = true;
                    Intent intent = new Intent(
                            "motorola.intent.action.PTX_LOCATION_READY");
                    //send local broadcast
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
        }

    }
    
    public void startGetMyLocation() {
        // The flag is cleared before the registration check. A second call while already
        // registered therefore re-arms the ready broadcast for the next fix without registering
        // the listeners twice.
        isMyLocationReady = false;
        // check
        if (isRegistered) {
            OLog.v(TAG, "MyLocationListener is register before ,return");
            return;
        }
        myGPSLocationListener = new MyGPSLocationListener();
        myNetworkLocationListener = new MyNetworkLocationListener();
        // Asks for updates at most every 1000 ms with a 0 m minimum distance, so even a fix at the
        // same spot is delivered.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0,
                myGPSLocationListener);
        mLocationManager
                .requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 1000, 0,
                        myNetworkLocationListener);
        // Set only after both requests return. If either call throws, the flag stays false.
        isRegistered = true;
    }

    /**
     * Each removal has its own try block, so a failure removing the network listener still lets
     * the GPS listener be removed. A listener reference is nulled only when its removal succeeds,
     * but isRegistered is cleared either way.
     */
    public void stopGetMyLocation() {
        if (isRegistered) {
            try {
                mLocationManager.removeUpdates(myNetworkLocationListener);
                myNetworkLocationListener = null;
            } catch (IllegalArgumentException e) {
                OLog.e(TAG,
                        "exception when unregister myNetworkLocationListener");
            }
            try {
                mLocationManager.removeUpdates(myGPSLocationListener);
                myGPSLocationListener = null;
            } catch (IllegalArgumentException e) {
                OLog.e(
                        TAG,
                        "exception when unregister myGPSLocationListener");
            }
            isRegistered = false;
        } else
            OLog.e(TAG, "location listener not been registered");
    }
    
    /**
     * Reads the system's cached fixes, not the listeners' fixes. A GPS fix under 60 000 ms old
     * wins; otherwise the network fix is checked the same way. Example: GPS fix 90 s old is
     * rejected, network fix 20 s old is returned; if both are stale or missing, the result is
     * null.
     */
    public Location getValidLastKnownLocation() {
        Location validLoc = null;
        Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null && (System.currentTimeMillis() - loc.getTime()) < 60
                * 1000) {
            validLoc = loc;
        } else {
            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null && (System.currentTimeMillis() - loc.getTime()) < 60
                    * 1000) {
                validLoc = loc;
            }
        }

        return validLoc;
    }
    
    /**
     * Applies the same 60-second rule to the fixes the listeners received, GPS first. The result
     * is null until a listener has reported, for example before startGetMyLocation.
     */
    public Location getValidUpdatedLocation() {
        Location validLoc = null;
        if (myGPSLocation != null && (System.currentTimeMillis() - myGPSLocation.getTime()) < 60
                * 1000) {
            validLoc = myGPSLocation;
        } else if (myNetworkLocation != null && (System.currentTimeMillis() - myNetworkLocation.getTime()) < 60
                * 1000) {
            validLoc = myNetworkLocation;
        }
        
        return validLoc;
    }

    public void autoSend() {
        mLastLocationSentType = SEND_LOCATION_AUTO;
        sendMyLocation();
    }

    /**
     * Order of choice: listener GPS fix under 1 800 000 ms (30 min), else cached GPS fix under 30
     * min. If there is no cached GPS fix, the listener network fix is taken at any age. Any
     * remaining null falls back to the cached network fix at any age. Example: listener GPS fix 40
     * min old and cached GPS fix 10 min old, so the cached fix is sent.
     */
    public void sendMyLocation() {
        Location myLocation = null;

        String locationToShare = "current_loc";
        
        if (locationToShare != null && locationToShare.equals("current_loc")) {
        // User selected My Current Location

            // location update less than 30 minutes
            if (myGPSLocation != null
                    && (System.currentTimeMillis() - myGPSLocation.getTime()) < 1800 * 1000) {
                myLocation = myGPSLocation;
            } else {
                Location gpsLoc = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER); // check history location
                if (gpsLoc == null) {
                    // Taken with no age check, and it may itself be null.
                    myLocation = myNetworkLocation;
                } else {
                    // check if this history location is within 30 minutes
                    if ((System.currentTimeMillis() - gpsLoc.getTime()) < 1800 * 1000) {
                           myLocation = gpsLoc;
                    }
                }
            }
            // Reached when the cached GPS fix is too old or the network listener had no fix.
            if (myLocation == null) {
                // Use network provider(wifi and cell)
                myLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (myLocation == null) {
                    log("myLocation == null from gps fix & wifi network");
                 }
            }
            if (myLocation != null) {
                // send the location to PTXApp
                PTXLocation myCurrentloc = new PTXLocation(myLocation);
                PTXApp.getInstance().sendPtxReqForLocate(myCurrentloc);
            } else {
                log("myLocation is null");
            }
        } else {
            // user defined location
            // send the location to PTXApp
            float lat = 0.0f;
            float lon = 0.0f;
            PTXLocation loc = new PTXLocation(lat, lon);
            PTXApp.getInstance().sendPtxReqForLocate(loc);
        }
    }

    /**
     * Writes at debug level under TAG.
     */
    public void log(String msg) {
        OLog.d(TAG, msg);
    }
}
