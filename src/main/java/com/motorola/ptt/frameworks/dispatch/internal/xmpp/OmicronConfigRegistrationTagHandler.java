/*
 * Turns a registration or configuration XML reply, read through SAX callbacks, into plain field
 * values that the caller reads afterwards through package-private fields and getters. The
 * constructor first sets defaults: capability timers from CapabilityManager (converted from
 * milliseconds to seconds), fixed contact-discovery limits and a default in-call map. startElement
 * records the current element, clears the text buffer and handles the elements that carry data in
 * attributes. characters collects text, and endElement passes it to handleText, which picks a
 * field by element name and stores the text as it is, Base64-decoded or parsed as a number. State
 * builds up across callbacks and is never reset, so one instance holds the result of one document.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * mSuccess starts true and is only ever set to false, so a reused instance would keep reporting
 * failure from an earlier document.
 */
class OmicronConfigRegistrationTagHandler extends DefaultHandler {

    /**
     * Plain text fields stay null until their element arrives with non-empty text. Empty elements
     * such as <Action/> never reach handleText.
     */
    String mMessageId;
    String mAction;

    /**
     * InstructionMsg, UpgradeLink and Title hold Base64-decoded text. The other string fields hold
     * the element text untrimmed.
     */
    String mInstructionMsg;
    String mRetryInterval;
    String mUpgradeLink;
    String mTitle;
    String mType;
    String mPrimaryOmicronRelayServerAddress;
    String mSecondaryOmicronRelayServerAddress;
    String mStunServerAddress;
    String mEarlyWakeupServerAddress;
    String mCapabilities;
    String mNetworkIdleTimer;
    String mMetricsServerAddress;
    String mSetMetricsReportLevel;
    String mLogFileServerAddress;
    String mLogFileUploadEnabled;
    String mOmicronServerAllowed;
    String mContentServerAddress;
    String mHelpAddress;
    /**
     * Filled from the ContactProviderServerAddress element, not from an element with this field's
     * name.
     */
    String mContactDiscoveryServerAddress;

    /**
     * Read from a string resource when the object is built. Only a non-empty CrowdManagementServer
     * element replaces it.
     */
    String mCrowdManagementServer = MainApp.getInstance().getResources().getString(
            R.string.default_crowd_management_server);

    /**
     * Keyed by mccmnc, with "0" as the entry for the InCallEw element itself. Starts as the map
     * from InCallEwParamsData.createDefaultMap, and an InCallEw element replaces the whole map.
     */
    Map<String, InCallEwParamsData> mInCallEwParams;

    /**
     * Holds the local name of the most recently started element. endElement clears it, so text
     * that follows a closing tag is skipped.
     */
    String mCurrentElement;

    /**
     * Text buffer for the current element. startElement and endElement both clear it, so text
     * never spans two elements.
     */
    private final StringBuilder mText = new StringBuilder();

    /**
     * Set by an opening InCallEw tag and cleared by its closing tag. Map elements outside this
     * window are ignored.
     */
    boolean mInsideInCallEwElement = false;
    /**
     * Becomes false only on an element named exactly "failure". This check is case-sensitive,
     * unlike most name checks in handleText.
     */
    boolean mSuccess = true;

    /**
     * Contact-discovery settings. Their setters drop out-of-range values, so a rejected value
     * keeps whatever was there before.
     */
    private boolean mContactDiscoveryEmailEnabled;
    private long mContactDiscoveryInterval;
    private long mContactDiscoveryMaxRequestSize;
    private boolean mUseContactDiscoveryResponseAsyncMode;
    private long mContactDiscoveryBurstLimit;
    private long mContactDiscoveryBurstInterval;

    /**
     * Timer fields hold seconds when filled by the constructor. Values from the server are stored
     * without any conversion.
     */
    private long mFeatureCapabilityIsCapableTimer; // VN
    private long mFeatureCapabilityNotCapableTimer;
    private long mFeatureVnOpusIsCapableTimer;
    private long mFeatureVnOpusNotCapableTimer;
    private long mFeatureCapabilityNotOmegaCapableTimer;
    private long mFeatureOmicronCallCapableTimer;
    private long mFeatureOmicronCallNotCapableTimer;
    private long mFeatureOmicronResourcesBlockedDuration;
    /**
     * Default of 1, set again in the constructor. It can be replaced by
     * MaxNumberOmicronCallFailures with no range check.
     */
    private int mFeatureOmicronCallFailures = 1;
    /**
     * Stays 0 unless the server sends a value from 0 to 5000 inclusive.
     */
    private int mOmicronBloatSize = 0;
    private long mFullDuplexCallCapableCacheTimer;
    private long mFullDuplexCallNotCapableCacheTimer;
    private long mLocationCallCapableCacheTimer;
    private long mLocationCallNotCapableCacheTimer;
    private long mCrowdCallCapableCacheTimer;
    private long mCrowdCallNotCapableCacheTimer;
    private long mQueryAllCrowdsTimeThreshold;
    private long mPcAudioQualityCapableCacheTimer;
    private long mPcAudioQualityNotCapableCacheTimer;
    private long mFdAudioQualityCapableCacheTimer;
    private long mFdAudioQualityNotCapableCacheTimer;
    /**
     * Default of 21 until MaxCrowdCallSize parses. Any int is accepted, negative values included.
     */
    int mMaxCrowdCallSize = 21;

    /**
     * The plain timer getters and setters do no checks; any long, negative ones included, is
     * stored and returned unchanged.
     */
    public long getFeatureCapabilityIsCapableTimer() {
        return mFeatureCapabilityIsCapableTimer;
    }

    public void setFeatureCapabilityIsCapableTimer(long featureIsCapableTimer) {
        mFeatureCapabilityIsCapableTimer = featureIsCapableTimer;
    }

    public long getFeatureCapabilityNotCapableTimer() {
        return mFeatureCapabilityNotCapableTimer;
    }

    public void setFeatureCapabilityNotCapableTimer(long featureCapabilityNotCapableTimer) {
        mFeatureCapabilityNotCapableTimer = featureCapabilityNotCapableTimer;
    }

    public long getFeatureVnOpusIsCapableTimer() {
        return mFeatureVnOpusIsCapableTimer;
    }

    public void setFeatureVnOpusIsCapableTimer(long featureVnOpusIsCapableTimer) {
        mFeatureVnOpusIsCapableTimer = featureVnOpusIsCapableTimer;
    }

    public long getFeatureVnOpusNotCapableTimer() {
        return mFeatureVnOpusNotCapableTimer;
    }

    public void setFeatureVnOpusNotCapableTimer(long featureVnOpusNotCapableTimer) {
        mFeatureVnOpusNotCapableTimer = featureVnOpusNotCapableTimer;
    }

    public long getFeatureCapabilityNotOmegaCapableTimer() {
        return mFeatureCapabilityNotOmegaCapableTimer;
    }

    public void setFeatureCapabilityNotOmegaCapableTimer(long featureCapabilityNotOmegaCapableTimer) {
        mFeatureCapabilityNotOmegaCapableTimer = featureCapabilityNotOmegaCapableTimer;
    }

    public long getFeatureOmicronCallCapableTimer() {
        return mFeatureOmicronCallCapableTimer;
    }

    public void setFeatureOmicronCallCapableTimer(long featureOmicronCallCapableTimer) {
        mFeatureOmicronCallCapableTimer = featureOmicronCallCapableTimer;
    }

    public long getFeatureOmicronCallNotCapableTimer() {
        return mFeatureOmicronCallNotCapableTimer;
    }

    public void setFeatureOmicronCallNotCapableTimer(long featureOmicronCallNotCapableTimer) {
        mFeatureOmicronCallNotCapableTimer = featureOmicronCallNotCapableTimer;
    }

    public long getFeatureOmicronResourcesBlockedDuration() {
        return mFeatureOmicronResourcesBlockedDuration;
    }

    public void setFeatureOmicronResourcesBlockedDuration(
            long featureOmicronResourcesBlockedDuration) {
        mFeatureOmicronResourcesBlockedDuration = featureOmicronResourcesBlockedDuration;
    }

    public int getFeatureOmicronCallFailures() {
        return mFeatureOmicronCallFailures;
    }

    public void setFeatureOmicronCallFailures(int featureOmicronCallFailures) {
        this.mFeatureOmicronCallFailures = featureOmicronCallFailures;
    }

    public int getOmicronBloatSize() {
        return mOmicronBloatSize;
    }

    public void setOmicronBloatSize(int omicronBloatSize) {
        this.mOmicronBloatSize = omicronBloatSize;
    }

    public long getFullDuplexCallCapableCacheTimer() {
        return mFullDuplexCallCapableCacheTimer;
    }

    public void setFullDuplexCallCapableCacheTimer(long fullDuplexCallIsCapableTimer) {
        mFullDuplexCallCapableCacheTimer = fullDuplexCallIsCapableTimer;
    }

    public long getFullDuplexCallNotCapableCacheTimer() {
        return mFullDuplexCallNotCapableCacheTimer;
    }

    public void setFullDuplexCallNotCapableCacheTimer(
            long fullDuplexCallNotCapableTimer) {
        mFullDuplexCallNotCapableCacheTimer = fullDuplexCallNotCapableTimer;
    }

    public long getLocationCallCapableCacheTimer() {
        return mLocationCallCapableCacheTimer;
    }

    public void setLocationCallCapableCacheTimer(long locationCallCapableCacheTimer) {
        this.mLocationCallCapableCacheTimer = locationCallCapableCacheTimer;
    }

    public long getLocationCallNotCapableCacheTimer() {
        return mLocationCallNotCapableCacheTimer;
    }

    public void setLocationCallNotCapableCacheTimer(
            long mLocationCallNotCapableCacheTimer) {
        // The parameter has the same name as the field, so the this. prefix is what sends the
        // value to the field rather than back to the parameter.
        this.mLocationCallNotCapableCacheTimer = mLocationCallNotCapableCacheTimer;
    }

    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }

    public void setPcAudioQualityCapableCacheTimer(long pcAudioQualityCapableCacheTimer) {
        this .mPcAudioQualityCapableCacheTimer = pcAudioQualityCapableCacheTimer;
    }

    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }

    public void setPcAudioQualityNotCapableCacheTimer(
            long pcAudioQualityNotCapableCacheTimer) {
        this.mPcAudioQualityNotCapableCacheTimer = pcAudioQualityNotCapableCacheTimer;
    }

    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }

    public void setFdAudioQualityCapableCacheTimer(long fdAudioQualityCapableCacheTimer) {
        this.mFdAudioQualityCapableCacheTimer = fdAudioQualityCapableCacheTimer;
    }

    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }

    public void setFdAudioQualityNotCapableCacheTimer(
            long fdAudioQualityNotCapableCacheTimer) {
        this.mFdAudioQualityNotCapableCacheTimer = fdAudioQualityNotCapableCacheTimer;
    }

    public long getCrowdCallCapableCacheTimer() {
        return mCrowdCallCapableCacheTimer;
    }

    public void setCrowdCallCapableCacheTimer(long crowdCallCapableCacheTimer) {
        this.mCrowdCallCapableCacheTimer = crowdCallCapableCacheTimer;
    }

    public long getCrowdCallNotCapableCacheTimer() {
        return mCrowdCallNotCapableCacheTimer;
    }

    public void setCrowdCallNotCapableCacheTimer(
            long crowdCallNotCapableCacheTimer) {
        this.mCrowdCallNotCapableCacheTimer = crowdCallNotCapableCacheTimer;
    }

    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }

    public void setQueryAllCrowdsTimeThreshold(long timeThreshold) {
        this.mQueryAllCrowdsTimeThreshold = timeThreshold;
    }

    /**
     * Constructor that initializes default values according to actual configurations.
     * 
     * @param context Context to be used during default values initialization.
     *        Actual values are retrieved from the capability manager.
     */
    public OmicronConfigRegistrationTagHandler(Context context) {

        // Kept only if the reply has no InCallEw element. Otherwise startElement swaps in a new
        // map.
        mInCallEwParams = InCallEwParamsData.createDefaultMap();

        // Only read here, to seed defaults; no reference to the manager is kept.
        CapabilityManager capabilityMgr = CapabilityManager.getInstance(context);

        // All these values are expected in seconds.

        setFeatureCapabilityIsCapableTimer(capabilityMgr.getVNCapableTimer() / 1000);

        // Integer division truncates toward zero; for example, 90500 ms becomes 90, and anything
        // under 1000 ms becomes 0.
        setFeatureCapabilityNotCapableTimer(capabilityMgr.getVNNotCapableTimer() / 1000);

        setFeatureVnOpusIsCapableTimer(capabilityMgr.getVnOpusCapableTimer() / 1000);

        setFeatureVnOpusNotCapableTimer(capabilityMgr.getVnOpusNotCapableTimer() / 1000);

        setFeatureCapabilityNotOmegaCapableTimer(capabilityMgr.getOmegaNotCapableTimer() / 1000);

        setFeatureOmicronCallCapableTimer(capabilityMgr.getOmicronCapableTimer() / 1000);
        setFeatureOmicronCallNotCapableTimer(capabilityMgr.getOmicronNotCapableTimer() / 1000);

        setFeatureOmicronResourcesBlockedDuration(
                capabilityMgr.getOmicronResourcesBlockedDuration() / 1000);

        // Repeats the field initializers, so the two values are reset even if those initializers
        // change.
        setFeatureOmicronCallFailures(1);
        setOmicronBloatSize(0);

        setFullDuplexCallCapableCacheTimer(capabilityMgr.getFullDuplexCallCapableTimer() / 1000);
        setFullDuplexCallNotCapableCacheTimer(
                capabilityMgr.getFullDuplexCallNotCapableTimer() / 1000);

        setLocationCallCapableCacheTimer(capabilityMgr.getLocationCapableTimer() / 1000);
        setLocationCallNotCapableCacheTimer(capabilityMgr.getLocationNotCapableTimer() / 1000);

        setCrowdCallCapableCacheTimer(capabilityMgr.getCrowdCallCapableTimer() / 1000);
        setCrowdCallNotCapableCacheTimer(capabilityMgr.getCrowdCallNotCapableTimer() / 1000);
        
        setQueryAllCrowdsTimeThreshold(capabilityMgr.getQueryAllCrowdsTimeThreshold() / 1000);

        setPcAudioQualityCapableCacheTimer(capabilityMgr.getPcAudioQualityCapableCacheTimer() / 1000);
        setPcAudioQualityNotCapableCacheTimer(capabilityMgr.getPcAudioQualityNotCapableCacheTimer() / 1000);

        setFdAudioQualityCapableCacheTimer(capabilityMgr.getFdAudioQualityCapableCacheTimer() / 1000);
        setFdAudioQualityNotCapableCacheTimer(capabilityMgr.getFdAudioQualityNotCapableCacheTimer() / 1000);

        // This object is created at start up time. At this point, there is no values retrieved from
        // server.
        // TODO: Instead of this default values for Contact Discovery, consider retrieving
        // these from capability manager in the future.
        setContactDiscoveryInterval(604800L);
        // Set directly because there is no setter. Only a ContactProviderResponseMode of "sync"
        // turns it off.
        mUseContactDiscoveryResponseAsyncMode = true;
        // These constants pass the setters' guards: a limit or burst interval must be zero or
        // more, while the interval and max size must be above zero.
        setContactDiscoveryBurstLimit(5L);
        setContactDiscoveryMaxRequestSize(1003520L);
        setContactDiscoveryBurstInterval(43200L);
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Uses localName, which the namespace-aware parser of parseResult sets.
        this.mCurrentElement = localName;
        // Clears text gathered for a parent element before this child, so only the innermost
        // element's text reaches handleText.
        mText.setLength(0);

        // A "failure" element only sets the flag. Any text inside it matches no branch in
        // handleText and is dropped.
        if (mCurrentElement.equals("failure")) {
            mSuccess = false;
        } else if (mCurrentElement.equalsIgnoreCase("InCallEw")) {
            // Must be set before the nested Map elements arrive, since their branch checks it.
            mInsideInCallEwElement = true;

            // Id parameter is ignored.
            int size = 0;
            // Fixed fallbacks for missing attributes. Each Map element starts from these same
            // values, not from the InCallEw entry.
            long freq = 2500L;
            boolean allStates = false;
            int fdSize = 512;

            // The lookup uses an empty namespace URI, so only unprefixed attributes match. A value
            // that is not a number throws NumberFormatException, which is not caught here and
            // leaves startElement.
            String sizeStr = attributes.getValue("", "size");
            if (sizeStr != null) {
                size = Integer.parseInt(sizeStr);
            }

            String freqStr = attributes.getValue("", "freq");
            if (freqStr != null) {
                freq = Long.parseLong(freqStr);
            }

            String allStatesStr = attributes.getValue("", "allStates");
            if (allStatesStr != null) {
                // Boolean.parseBoolean gives true only for "true" in any case. Anything else, such
                // as "1" or "yes", gives false.
                allStates = Boolean.parseBoolean(allStatesStr);
            }

            String fdSizeStr = attributes.getValue("", "fdSize");
            if (fdSizeStr != null) {
                fdSize = Integer.parseInt(fdSizeStr);
            }
            // "0" is the default entry in this case.
            mInCallEwParams = new HashMap<String, InCallEwParamsData>();
            mInCallEwParams.put("0", new InCallEwParamsData(freq,
                    size, allStates, fdSize));

        } else if (mCurrentElement.equalsIgnoreCase("Map") && mInsideInCallEwElement) {
            // A Map element without an mccmnc attribute adds nothing. A repeated mccmnc overwrites
            // the earlier entry.
            String mccmnc = attributes.getValue("", "mccmnc");
            if (mccmnc != null) {
                // Id parameter is ignored.
                int size = 0;
                long freq = 2500L;
                boolean allStates = false;
                int fdSize = 512;

                String sizeStr = attributes.getValue("", "size");
                if (sizeStr != null) {
                    size = Integer.parseInt(sizeStr);
                }

                String freqStr = attributes.getValue("", "freq");
                if (freqStr != null) {
                    freq = Long.parseLong(freqStr);
                }

                String allStatesStr = attributes.getValue("", "allStates");
                if (allStatesStr != null) {
                    allStates = Boolean.parseBoolean(allStatesStr);
                }

                String fdSizeStr = attributes.getValue("", "fdSize");
                if (fdSizeStr != null) {
                    fdSize = Integer.parseInt(fdSizeStr);
                }
                // Worked case: <InCallEw size="4"><Map mccmnc="X" freq="1000"/></InCallEw> gives
                // "0" with freq 2500 and size 4, and "X" with freq 1000 and size 0. The Map does
                // not take over the parent's size.
                mInCallEwParams.put(mccmnc,
                        new InCallEwParamsData(freq, size, allStates, fdSize));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Text is handled only when the closing tag matches the element still recorded. For
        // <A>x<B>y</B>z</A>, only "y" is handled for B. Once B closes, mCurrentElement is null, so
        // "z" is never buffered, and </A> no longer matches.
        if (localName.equals(mCurrentElement) && mText.length() > 0) {
            handleText(mText.toString());
        }
        // Clearing here makes characters drop any text between a closing tag and the next opening
        // tag.
        mCurrentElement = null;
        mText.setLength(0);
        // The match is case-sensitive here, while the opening tag is matched with
        // equalsIgnoreCase, so only an exact "InCallEw" closing tag clears the flag.
        if (localName.equals("InCallEw")) {
            mInsideInCallEwElement = false;
        }
    }

    /**
     * SAX may deliver one element's text in several calls. The chunks are collected here and
     * handled once, when the element ends.
     */
    @Override
    public void characters(char ch[], int start, int length) {
        // The guard also drops text when mCurrentElement was never set or has been cleared.
        if (!TextUtils.isEmpty(mCurrentElement)) {
            mText.append(ch, start, length);
        }
    }

    /**
     * Called only from endElement, with non-empty text and mCurrentElement still set. Element
     * names are matched ignoring case. Names that match no branch are ignored.
     */
    private void handleText(String value) {
        if (!TextUtils.isEmpty(mCurrentElement)) {
            // The text is not trimmed. A value like " 30 " is stored with its spaces, and numeric
            // branches then fail to parse it and keep the previous value.
            if (mCurrentElement.equalsIgnoreCase("Id")) {
                mMessageId = value;
            } else if (mCurrentElement.equalsIgnoreCase("Action")) {
                mAction = value;
            } else if (mCurrentElement.equalsIgnoreCase("InstructionMsg")) {
                // Base64 flag 0 is the default alphabet. Input that cannot be decoded makes
                // Base64.decode throw IllegalArgumentException, which is not caught. The bytes
                // become a string in the platform default charset.
                mInstructionMsg = new String(Base64.decode(value, 0));
            } else if (mCurrentElement.equalsIgnoreCase("RetryInterval")) {
                mRetryInterval = value;
            } else if (mCurrentElement.equalsIgnoreCase("UpgradeLink")) {
                mUpgradeLink = new String(Base64.decode(value, 0));
            } else if (mCurrentElement.equalsIgnoreCase("Title")) {
                mTitle = new String(Base64.decode(value, 0));
            } else if (mCurrentElement.equalsIgnoreCase("Type")) {
                mType = value;
            } else if (mCurrentElement.equalsIgnoreCase("PrimaryOmicronRelayServerAddress")) {
                mPrimaryOmicronRelayServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("SecondaryOmicronRelayServerAddress")) {
                mSecondaryOmicronRelayServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("StunServerAddress")) {
                mStunServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("EarlyWakeupServerAddress")) {
                mEarlyWakeupServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("NetworkIdleTimer")) {
                mNetworkIdleTimer = value;
            } else if (mCurrentElement.equalsIgnoreCase("MetricsServerAddress")) {
                mMetricsServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("SetMetricsReportLevel")) {
                mSetMetricsReportLevel = value;
            } else if (mCurrentElement.equalsIgnoreCase("LogFileServerAddress")) {
                mLogFileServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("LogFileUploadEnabled")) {
                mLogFileUploadEnabled = value;
            } else if (mCurrentElement.equalsIgnoreCase("OmicronServerAllowed")) {
                mOmicronServerAllowed = value;
            } else if (mCurrentElement.equalsIgnoreCase("Capabilities")) {
                mCapabilities = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContentServer")) {
                // The element is named ContentServer, but the value goes to mContentServerAddress.
                mContentServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("HelpAddress")) {
                mHelpAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderServerAddress")) {
                mContactDiscoveryServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderEmailEnabled")) {
                // Any value other than "true", ignoring case, turns email off.
                setContactDiscoveryEmailEnabled(value.equalsIgnoreCase("true"));
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestInterval")) {
                try {
                    // The setter also ignores zero or negative values, so "0" keeps the current
                    // interval with no log.
                    setContactDiscoveryInterval(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    // The log shows the value still in place, which is the constructor default
                    // unless an earlier element set it.
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for ContactDiscoveryInterval; defaulting to "
                        + mContactDiscoveryInterval);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestMinInterval")) {
                try {
                    // The setter accepts zero here but drops negative values without logging.
                    setContactDiscoveryBurstInterval(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for Contact Discovery minimun interval");
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderBurstLimit")) {
                try {
                    setContactDiscoveryBurstLimit(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for Contact Discovery burst limit");
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderMaxRequestSize")) {
                try {
                    // Zero or negative sizes fail the setter's guard and leave the current size.
                    setContactDiscoveryMaxRequestSize(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for ContactProviderMaxRequestSize; defaulting to "
                        + mContactDiscoveryMaxRequestSize);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderResponseMode")) {
                // Any value other than "sync" leaves the mode as it was. It does not set it back
                // to true.
                if (value.equalsIgnoreCase("sync")) {
                    mUseContactDiscoveryResponseAsyncMode = false;
                }
            } else if (mCurrentElement.equalsIgnoreCase("MaxCrowdCallSize")) {
                try {
                    // No range check: "0" or "-5" are stored as they are.
                    mMaxCrowdCallSize = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for MaxCrowdCallSize; defaulting to "
                        + mMaxCrowdCallSize);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContentCapableCacheTimer")) {
                try {
                    // The element ContentCapableCacheTimer fills the field read by
                    // getFeatureCapabilityIsCapableTimer. A bad number is ignored without a log,
                    // and the default stays.
                    setFeatureCapabilityIsCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmegaCapableCacheTimer")) {
                try {
                    // OmegaCapableCacheTimer fills the field read by
                    // getFeatureCapabilityNotCapableTimer.
                    setFeatureCapabilityNotCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("NonOmegaCapableCacheTimer")) {
                try {
                    // NonOmegaCapableCacheTimer fills the field read by
                    // getFeatureCapabilityNotOmegaCapableTimer.
                    setFeatureCapabilityNotOmegaCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronCallCapableCacheTimer")) {
                try {
                    setFeatureOmicronCallCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronCallNonCapableCacheTimer")) {
                try {
                    setFeatureOmicronCallNotCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("MaxNumberOmicronCallFailures")) {
                try {
                    // Parsed as an int, so a value outside the int range fails like non-numeric
                    // text and keeps the earlier value.
                    setFeatureOmicronCallFailures(Integer.parseInt(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronServerResourcesBlockedDuration")) {
                try {
                    setFeatureOmicronResourcesBlockedDuration(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronBloatSize")) {
                try {
                    int bloatSize = Integer.parseInt(value);
                    // Range 0 to 5000 inclusive. For example, "6000" is dropped without a log and
                    // the size stays 0, while "abc" is logged.
                    if (bloatSize >= 0 && bloatSize <= 5000) {
                        setOmicronBloatSize(bloatSize);
                    }
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                        + " for mOmicronBloatSize; defaulting to "
                        + getOmicronBloatSize());
                }
            } else if (mCurrentElement.equalsIgnoreCase("FullDuplexCallCapableCacheTimer")) {
                try {
                    setFullDuplexCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("FullDuplexCallNonCapableCacheTimer")) {
                try {
                    setFullDuplexCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("LocationCallCapableCacheTimer")) {
                try {
                    setLocationCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("LocationCallNonCapableCacheTimer")) {
                try {
                    setLocationCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdCallCapableCacheTimer")) {
                try {
                    setCrowdCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdCallNonCapableCacheTimer")) {
                try {
                    setCrowdCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OpusVNCapableCacheTimer")) {
                try {
                    // OpusVNCapableCacheTimer and OpusVNNonCapableCacheTimer fill the two VN Opus
                    // timers.
                    setFeatureVnOpusIsCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OpusVNNonCapableCacheTimer")) {
                try {
                    setFeatureVnOpusNotCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("PcAudioQualityCapableCacheTimer")) {
                try {
                    // Assigned directly rather than through the setter. The result is the same,
                    // since the setter only assigns.
                    mPcAudioQualityCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    // do nothing, default value will be used
                }
            } else if (mCurrentElement.equalsIgnoreCase("PcAudioQualityNonCapableCacheTimer")) {
                try {
                    mPcAudioQualityNotCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    // do nothing, default value will be used
                }
            } else if (mCurrentElement.equalsIgnoreCase("FdAudioQualityCapableCacheTimer")) {
                try {
                    mFdAudioQualityCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    // do nothing, default value will be used
                }
            } else if (mCurrentElement.equalsIgnoreCase("FdAudioQualityNonCapableCacheTimer")) {
                try {
                    mFdAudioQualityNotCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    // do nothing, default value will be used
                }
            } else if (mCurrentElement.equalsIgnoreCase("QueryAllCrowdsTimeThreshold")) {
                try {
                    setQueryAllCrowdsTimeThreshold(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdManagementServer")) {
                // Replaces the resource default from the constructor. Because empty text never
                // reaches here, an empty element keeps the default.
                mCrowdManagementServer = value;
            }
        }
    }

    public boolean isContactDiscoveryEmailEnabled() {
        return mContactDiscoveryEmailEnabled;
    }

    public void setContactDiscoveryEmailEnabled(boolean enabled) {
        mContactDiscoveryEmailEnabled = enabled;
    }

    public void setContactDiscoveryBurstInterval(long minContactDiscoveryInterval) {
        // Zero is accepted and negative values are ignored. Both the constructor and handleText go
        // through this guard.
        if(minContactDiscoveryInterval >= 0L) {
            mContactDiscoveryBurstInterval = minContactDiscoveryInterval;
        }
    }

    public long getContactDiscoveryBurstInterval() {
        return mContactDiscoveryBurstInterval;
    }

    public void setContactDiscoveryBurstLimit(long contactDiscoveryBurstLimit) {
        // Same guard as the burst interval: zero is allowed and negative values are dropped
        // without a log.
        if(contactDiscoveryBurstLimit >= 0L) {
            mContactDiscoveryBurstLimit = contactDiscoveryBurstLimit;
        }
    }

    public long getContactDiscoveryBurstLimit() {
        return mContactDiscoveryBurstLimit;
    }

    public void setContactDiscoveryInterval(long contactDiscoveryInterval) {
        // Must be strictly positive. Zero or negative values leave the earlier interval, which
        // starts as 604800.
        if(contactDiscoveryInterval > 0L) {
            mContactDiscoveryInterval = contactDiscoveryInterval;
        }
    }

    public long getContactDiscoveryInterval() {
        return mContactDiscoveryInterval;
    }

    public void setContactDiscoveryMaxRequestSize(long contactDiscoveryMaxRequestSize) {
        // Must be strictly positive. For example, 0 keeps the default of 1003520 set in the
        // constructor.
        if(contactDiscoveryMaxRequestSize > 0L) {
            mContactDiscoveryMaxRequestSize = contactDiscoveryMaxRequestSize;
        }
    }

    public long getContactDiscoveryMaxRequestSize() {
        return mContactDiscoveryMaxRequestSize;
    }

    /**
     * Returns true unless a ContactProviderResponseMode of "sync" was seen.
     */
    public boolean useContactDiscoveryAsyncMode() {
        return mUseContactDiscoveryResponseAsyncMode;
    }
}
