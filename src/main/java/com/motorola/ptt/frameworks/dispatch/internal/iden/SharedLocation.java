/*
 * An Android Location that also records which user the fix came from. It is built either from a
 * local fix tagged with the logged-in account, or from a sender id and coordinate strings, and it
 * exposes the fix as a map LatLng.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;

public class SharedLocation extends Location{  
    
    private static final String TAG = "SharedLocation";
    
    private String mFromUfmi;
    
    /**
     * The sender is the name part of the logged-in account's username.
     */
    public SharedLocation(Location loc) {
        super(loc);
        mFromUfmi = StringUtils.parseName(XmppAccount.getUsername());
    }
    
    /**
     * Location.convert accepts decimal degrees or degrees:minutes[:seconds]. On null or malformed
     * input the error is logged and the object is still built, keeping any coordinate already set
     * and 0 for the rest.
     */
    public SharedLocation(String from, String lat, String lng) {
        super("com.motorola.ptt");
        mFromUfmi = from;
        try {           
            setLatitude(Location.convert(lat));
            setLongitude(Location.convert(lng));    
        } catch (NullPointerException npe) {
            OLog.e(TAG, "Invalid coordinates ("+ lat + ", " + lng + ")", npe);
        } catch (IllegalArgumentException iae) {
            OLog.e(TAG, "Invalid coordinates ("+ lat + ", " + lng + ")", iae);
        }
    }
    
    public LatLng getLatLng() {
        return (new LatLng(getLatitude(), getLongitude()));
    }
    
    public String getFrom() {
        return mFromUfmi;
    }
}
