package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.campaign.CampaignMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the result of a Omicron Configuration Registration request.
 *
 */
public class OmicronConfigRegistrationResult {
    /**
     * defines the type of message that is being delivered on a campaign.
     */
    public enum MessageType {

        /**
        * Name of the OEM or Operator campaign message type
        */
        CARRIER("CARRIER"),

        /**
        * Name of the APP campaign message type
        */
        APP("APP");
        private final CharSequence mStringKey;

        MessageType(final String strVal) {
            // Keys are stored in upper case so that lookup is case-insensitive.
            mStringKey = strVal.toUpperCase();
        }

        private static Map<CharSequence, MessageType> sMap = null;

        /**
         * Unknown strings map to APP rather than null. A null argument throws.
         */
        public static MessageType getType(CharSequence strVal) {
            strVal = strVal.toString().toUpperCase();
            MessageType typeObj = APP;
            // The map is built lazily without locking, so concurrent first calls may each build
            // it; the maps they build are identical.
            if (sMap == null) {
                initMap();
            }
            if (sMap.containsKey(strVal)) {
                typeObj = sMap.get(strVal);
            }
            return typeObj;
        }

        private static void initMap() {
            sMap = new HashMap<CharSequence, MessageType>(values().length);
            final MessageType[] tempTypes = values();
            for (MessageType t : tempTypes) {
                sMap.put(t.mStringKey, t);
            }
        }
    }

    /**
     * Used whenever setRetryInterval is never called. The value is 1440, in units this class does
     * not state.
     */
    private int mRetryInterval = 1440;// Default retry interval
    private CampaignMessage mCampaignMessage;

    public void setCampaignMessage(CampaignMessage mCampaignMessage) {
        this.mCampaignMessage = mCampaignMessage;
    }

    public CampaignMessage getCampaignMessage() {
        // Never returns null: when none is set, a new empty message is returned on each call, not
        // stored.
        return mCampaignMessage != null ? mCampaignMessage : new CampaignMessage();
    }

    public int getRetryInterval() {
        return mRetryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.mRetryInterval = retryInterval;
    }

}
