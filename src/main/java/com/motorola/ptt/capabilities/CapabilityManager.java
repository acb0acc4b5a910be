/*
 * Keeps capability bitmasks for remote targets in a DAO-backed store and the radio's own bitmask
 * in default shared preferences, and decides when a stored target record is stale enough to query
 * again. Expiry timers are loaded from preferences at construction and refreshed by a preference
 * change listener. areTargetCapabilitiesValid compares a record's timestamp against the capable or
 * not-capable timer of each requested feature. When a record is missing or stale,
 * checkTargetCapability sends a request through the dispatch phone, and setTargetCapabilities
 * stores a received bitmask stamped with the current time. Override flags in preferences make
 * reads apply a fixed override mask, and changes to the own capabilities are pushed to registered
 * listeners.
 */
package com.motorola.ptt.capabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The Capability Manager adds an abstraction layer for persisting the
 * capabilities of each target, including certain features of the own radio.
 * The Manager includes a if-existent-then-update api for modifying
 * capabilities.
 * <p>
 * The Capability Manager is also responsible for controlling the frequency in
 * which each type of capability is queried (based on timers set and saved as
 * preferences). The capabilities of the targets stored locally in the database
 * may not be only unknown but also expired. These expiration times depend on
 * the feature that is capable and can be configured using shared preferences.
 * <p>
 * The Capabilities stored in the database are those of the other targets;
 * except for the class member, which contains the capabilities of the own
 * radio, which is being stored in the shared preferences.
 * <p>
 * This class depends on the iden dispatch implementation to query the target
 * capabilities.
 */
public class CapabilityManager {

    private static final String TAG = CapabilityManager.class.getSimpleName();

    /**
     * One int preference holds both override bits, OVERRIDE_OWN and OVERRIDE_TARGETS;
     * areCapsOverridden reads it and setCapabilitiesOverridden rewrites it.
     */
    private static final String SHARED_PREF_CAPABILITY_OVERRIDE_FLAG = "preference_capability_overrides";

    /**
     * The own bitmask is stored as an int under this key, but getOwnCapabilities also accepts a
     * string here. Writing this key fires CapabilityTimersSharedPreferencesListener, which
     * refreshes mOwnCapability and notifies self listeners.
     */
    private static final String SHARED_PREF_OWN_CAPABILITY = "preference_own_capability";

    /**
     * Default timers are in milliseconds and apply only when the matching preference key is
     * absent. With the day default, a record counts as expired once more than 86,400,000 ms have
     * passed since its timestamp.
     */
    public static final long DEFAULT_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_FULLDUPLEX_CALL_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    /**
     * Not-capable defaults are one minute against a day for capable ones, so a negative answer for
     * a target goes stale after 60,000 ms and is queried again far sooner than a positive one.
     */
    public static final long DEFAULT_FEATURE_FULLDUPLEX_CALL_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    public static final long DEFAULT_FEATURE_VN_CAPABILITY_IS_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_VN_CAPABILITY_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    public static final long DEFAULT_FEATURE_OMICRON_CAPABILITY_IS_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_OMICRON_CAPABILITY_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Default blocking window after an Omicron call failure: 5 × 60,000 = 300,000 ms, measured
     * from the failure timestamp and not from the capability timestamp.
     */
    public static final long DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION = 5 * DateUtils.MINUTE_IN_MILLIS;

    public static final long DEFAULT_FEATURE_CROWD_CALL_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_CROWD_CALL_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Seven days, 604,800,000 ms. In this class it is only loaded, refreshed by the listener and
     * exposed through its getter.
     */
    public static final long DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD = 7 * DateUtils.DAY_IN_MILLIS;

    /**
     * These Opus defaults are assigned directly in initTimersFromPreferences and are never read
     * from preferences.
     */
    public static final long DEFAULT_FEATURE_VN_OPUS_CAPABILITY_IS_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_VN_OPUS_CAPABILITY_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    public static final long DEFAULT_FEATURE_LOCATION_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_LOCATION_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    /**
     * With a limit of 1, one recorded failure makes isTargetOmicronCapable return false, since 1 <
     * 1 is false, until the blocking window passes.
     */
    public static final int DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES = 1;

    public static final long DEFAULT_FEATURE_PC_CALL_QUALITY_INDICATOR_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_PC_CALL_QUALITY_INDICATOR_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    public static final long DEFAULT_FEATURE_FD_CALL_QUALITY_INDICATOR_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;

    public static final long DEFAULT_FEATURE_FD_CALL_QUALITY_INDICATOR_NOT_CAPABLE_TIMER = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Passed to setOverrideMask on the own capabilities when OVERRIDE_OWN is set, and on target
     * records read through getCapabilities when OVERRIDE_TARGETS is set.
     */
    private static final int CAP_MASK_OVERRIDE = 0xffffff3f;

    /**
     * Fallback when the override preference was never written, so neither bit is set and no
     * override mask is applied.
     */
    private static final int OVERRIDES_DISABLED = 0x00;

    /**
     * The override bits can be combined; disableOverrides clears OVERRIDE_OWN | OVERRIDE_TARGETS =
     * 0x05 in one write.
     */
    private static final int OVERRIDE_OWN = 0x01;

    private static final int OVERRIDE_TARGETS = 0x04;

    /**
     * For a target that is not Omega capable, this timer alone decides validity in
     * areTargetCapabilitiesValid, whatever feature mask is asked for.
     */
    private long mOmegaNotCapableTimer;

    /**
     * Each feature has a pair of timers. The capable one is used when the stored feature bit is
     * set and the not-capable one when it is clear.
     */
    private long mVNCapableTimer;

    private long mVNNotCapableTimer;

    private long mOmicronCapableTimer;

    private long mOmicronNotCapableTimer;

    /**
     * Compared against the target's last Omicron failure timestamp in isTargetOmicronCapable.
     */
    private long mOmicronResourcesBlockedDuration;

    /**
     * The crowd call timers are not read by areTargetCapabilitiesValid; they are reachable only
     * through their getters.
     */
    private long mCrowdCallCapableTimer;

    private long mCrowdCallNotCapableTimer;

    private long mQueryAllCrowdsTimeThreshold;

    private long mFullDuplexCallCapableTimer;

    private long mFullDuplexCallNotCapableTimer;

    private long mLocationCapableTimer;

    private long mLocationNotCapableTimer;

    private long mVnOpusCapableTimer;

    private long mVnOpusNotCapableTimer;

    private long mPcAudioQualityCapableCacheTimer;

    private long mPcAudioQualityNotCapableCacheTimer;

    private long mFdAudioQualityCapableCacheTimer;

    private long mFdAudioQualityNotCapableCacheTimer;

    /**
     * Created lazily by getInstance and never cleared, so one manager serves the whole process.
     */
    private static CapabilityManager sSingleton = null;

    /**
     * The application context is stored rather than the caller's, so the long-lived singleton
     * holds no reference to a shorter-lived context.
     */
    private Context mApplicationContext;

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly. Without
     * this strong reference the listener could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

    /**
     * Every target read and write goes through this DAO, passing mApplicationContext on each call.
     */
    private CapabilitiesDao mCapabilitiesDao;

    /**
     * Cached own capabilities, replaced by setSelfCapabilities and by the preference listener. The
     * isSelf methods do not use this cache; they read preferences again on each call.
     */
    private Capabilities mOwnCapability;

    /**
     * Backed by a WeakHashMap, so each listener is held only weakly and drops out once nothing
     * else references it. Adding the same listener twice keeps one entry, and callers must keep
     * their own reference.
     */
    private Set<ISelfCapabilitiesChangedListener> mSelfCapabilitiesListeners;

    /**
     * Invoked when the own-capability preference changes, and when the OVERRIDE_OWN bit alone is
     * set or cleared.
     */
    public static interface ISelfCapabilitiesChangedListener {
        public void onSelfCapabilitiesChanged();
    }

    /**
     * mApplicationContext must be assigned before getOwnCapabilities runs, because that call reads
     * preferences through it.
     */
    private CapabilityManager(Context context) {
        mSelfCapabilitiesListeners = Collections
                .newSetFromMap(new WeakHashMap<ISelfCapabilitiesChangedListener, Boolean>());
        mApplicationContext = context.getApplicationContext();
        mCapabilitiesDao = new CapabilitiesDao();
        // getOwnCapabilities also reads the dispatch id from MainApp, so MainApp's ipDispatch must
        // be available when getInstance is first called.
        mOwnCapability = getOwnCapabilities();

        initTimersFromPreferences();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext);
        mSharedPrefsListener = new CapabilityTimersSharedPreferencesListener();
        // From here on, every change to a watched key updates the matching field through the
        // listener, which Android calls on the main thread.
        prefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }

    /**
     * Retrieved the corresponding timers configured as preferences values and
     * stores them locally. These timers are used in the checking of the
     * capability state.
     */
    private void initTimersFromPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

        // Each getLong falls back to its DEFAULT_ constant when the key is absent, and throws
        // ClassCastException if the key holds a value that is not a long.
        mVNCapableTimer = sharedPrefs.getLong(
                "preference_feature_cap_is_capable_timer",
                DEFAULT_FEATURE_VN_CAPABILITY_IS_CAPABLE_TIMER);
        mVNNotCapableTimer = sharedPrefs.getLong(
                "preference_feature_cap_not_capable_timer",
                DEFAULT_FEATURE_VN_CAPABILITY_NOT_CAPABLE_TIMER);
        mOmegaNotCapableTimer = sharedPrefs
                .getLong(
                        "preference_feature_cap_not_omega_capable_timer",
                        DEFAULT_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER);
        mOmicronCapableTimer = sharedPrefs
                .getLong(
                        "preference_omicron_call_capable_timer",
                        DEFAULT_FEATURE_OMICRON_CAPABILITY_IS_CAPABLE_TIMER);
        mOmicronNotCapableTimer = sharedPrefs
                .getLong(
                        "preference_omicron_call_not_capable_timer",
                        DEFAULT_FEATURE_OMICRON_CAPABILITY_NOT_CAPABLE_TIMER);
        mOmicronResourcesBlockedDuration = sharedPrefs.getLong(
                "preference_omicron_resources_blocked_duration",
                DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);
        mCrowdCallCapableTimer = sharedPrefs
                .getLong(
                        "preference_crowd_call_capable_timer",
                        DEFAULT_FEATURE_CROWD_CALL_CAPABLE_TIMER);
        mCrowdCallNotCapableTimer = sharedPrefs
                .getLong(
                        "preference_crowd_call_not_capable_timer",
                        DEFAULT_FEATURE_CROWD_CALL_NOT_CAPABLE_TIMER);
        mQueryAllCrowdsTimeThreshold = sharedPrefs.getLong(
                "preference_all_crowds_time_threshold",
                DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
        mFullDuplexCallCapableTimer = sharedPrefs
                .getLong(
                        "preference_fullduplex_call_capable_timer",
                        DEFAULT_FEATURE_FULLDUPLEX_CALL_CAPABLE_TIMER);
        mFullDuplexCallNotCapableTimer = sharedPrefs
                .getLong(
                        "preference_fullduplex_call_not_capable_timer",
                        DEFAULT_FEATURE_FULLDUPLEX_CALL_NOT_CAPABLE_TIMER);
        mLocationCapableTimer = sharedPrefs.getLong(
                "preference_location_capable_timer",
                DEFAULT_FEATURE_LOCATION_CAPABLE_TIMER);
        mLocationNotCapableTimer = sharedPrefs.getLong(
                "preference_location_not_capable_timer",
                DEFAULT_FEATURE_LOCATION_NOT_CAPABLE_TIMER);
        mPcAudioQualityCapableCacheTimer = sharedPrefs.getLong(
                "preference_pc_audio_quality_capable_timer",
                DEFAULT_FEATURE_PC_CALL_QUALITY_INDICATOR_CAPABLE_TIMER);
        mPcAudioQualityNotCapableCacheTimer = sharedPrefs.getLong(
                "preference_pc_audio_quality_not_capable_timer",
                DEFAULT_FEATURE_PC_CALL_QUALITY_INDICATOR_NOT_CAPABLE_TIMER);
        mFdAudioQualityCapableCacheTimer = sharedPrefs.getLong(
                "preference_fd_audio_quality_capable_timer",
                DEFAULT_FEATURE_FD_CALL_QUALITY_INDICATOR_CAPABLE_TIMER);
        mFdAudioQualityNotCapableCacheTimer = sharedPrefs.getLong(
                "preference_fd_audio_quality_not_capable_timer",
                DEFAULT_FEATURE_FD_CALL_QUALITY_INDICATOR_NOT_CAPABLE_TIMER);
        // Only setVnOpusCapableTimer and setVnOpusNotCapableTimer can change these two values
        // after this point.
        mVnOpusCapableTimer = DEFAULT_FEATURE_VN_OPUS_CAPABILITY_IS_CAPABLE_TIMER;
        mVnOpusNotCapableTimer = DEFAULT_FEATURE_VN_OPUS_CAPABILITY_NOT_CAPABLE_TIMER;

        OLog.v(TAG, "init, mVNCapableTimer=" + mVNCapableTimer + ", mVNNotCapableTimer="
                + mVNNotCapableTimer
                + ", mOmegaNotCapableTimer=" + mOmegaNotCapableTimer + ", mOmicronCapableTimer="
                + mOmicronCapableTimer + ", mOmicronNotCapableTimer=" + mOmicronNotCapableTimer
                + ", mOmicronResourcesBlockedDuration=" + mOmicronResourcesBlockedDuration
                + ", mCrowdCallCapableTimer=" + mCrowdCallCapableTimer
                + ", mCrowdCallNotCapableTimer=" + mCrowdCallNotCapableTimer
                + ", mFullDuplexCallCapableTimer=" + mFullDuplexCallCapableTimer
                + ", mFullDuplexCallNotCapableTimer=" + mFullDuplexCallNotCapableTimer
                + ", mLocationCapableTimer=" + mLocationCapableTimer + ", mLocationNotCapableTimer="
                + mLocationNotCapableTimer + ", mOwnCapability=" + mOwnCapability);
    }

    /* Singleton pattern */
    public static CapabilityManager getInstance(Context context) {
        // Double-checked creation. The outer test skips the lock once the instance exists, and the
        // inner test stops a second thread that also saw null from building another instance. Only
        // the first caller's context is used.
        if (sSingleton == null) {
            synchronized (CapabilityManager.class) {
                if (sSingleton == null) {
                    sSingleton = new CapabilityManager(context);
                }
            }
        }

        return sSingleton;
    }

    /**
     * If any own feature is active, checks the target capabilities; if they
     * are invalid, requests them again.
     * 
     * @param targetnumber
     *            - the target address
     */
    public void precheckUserCapability(String targetnumber) {
        // A null target does nothing, and no query is sent.
        if (targetnumber != null) {
            /* Only check when any own feature is active. */
            final Capabilities ownCapability = getOwnCapabilities();
            // Own capabilities are read fresh from preferences here, override mask included. If
            // none of these four own features is set, no target check or request happens.
            if (ownCapability.isVoiceNoteCapable() || ownCapability.isOmicronCapable() || ownCapability.isLocationCapable() || ownCapability.isFullDuplexCapable()) {

                /* 16383: all features */
                int featureToCheck = 16383;

                /* Let's precheck all the features. */
                final boolean targetCapabilitiesValid = areTargetCapabilitiesValid(targetnumber, featureToCheck);
                // Example: a target whose other features are fresh but whose location bit is clear
                // and older than one minute fails the full check, so one request for all of its
                // capabilities is sent.
                if (!targetCapabilitiesValid) {
                    checkTargetCapability(targetnumber);
                }
            }
        }
    }

    /**
     * Requests a refresh only when there is no record or the stored record lacks voice note. A
     * capable record is not checked for expiry here.
     */
    public void updateVNCapabilityAtReceiving(String number) {
        Capabilities targetCapability = getCapabilities(number);
        if ((targetCapability == null) || !(targetCapability.isVoiceNoteCapable())) {
            checkTargetCapability(number);
        }
    }

    /**
     * Same rule as the voice note variant, applied to the location bit.
     */
    public void updateLocationCapabilityAtReceiving(String number) {
        Capabilities targetCapability = getCapabilities(number);
        if ((targetCapability == null) || !(targetCapability.isLocationCapable())) {
            checkTargetCapability(number);
        }
    }

    /**
     * Same rule as the voice note variant, applied to the full duplex bit.
     */
    public void updateFDCapabilityAtReceiving(String number) {
        Capabilities targetCapability = getCapabilities(number);
        if ((targetCapability == null) || !(targetCapability.isFullDuplexCapable())) {
            checkTargetCapability(number);
        }
    }

    /**
     * Checks if the Target Capabilities are valid given a specific feature;
     * returns true if the Target Capabilities are valid or false if they are
     * invalid.
     * 
     * @param ufmi
     *            - the target address
     * @param featureMask
     *            - Defines which feature to be checked
     * @return true if the capabilities are valid
     */
    public boolean areTargetCapabilitiesValid(String ufmi, int featureMask) {
        // Reads through getCapabilities, so the target override mask applies when that flag is
        // set.
        Capabilities c = getCapabilities(ufmi);
        boolean capabilitiesValid = false;

        // A missing record counts as invalid, which precheckUserCapability treats as a reason to
        // query the target.
        if (c == null) {
            capabilitiesValid = false;
        } else {
            // The one timestamp on the record serves every feature timer below, so refreshing the
            // record restarts them all at once.
            final long capabilityTimestamp = c.getTimeStamp();

            /*
             * If the timestamp is invalid; the capabilities are invalid; No
             * need to process them...
             */
            if (capabilityTimestamp != 0) {
                // check if the target is omega compatible
                if (!c.isOmegaCapable()) {
                    // check if the Not OmegaCapable timeout
                    capabilitiesValid = !hasTimerExpired(capabilityTimestamp, mOmegaNotCapableTimer);
                } else {
                    // First check the feature requested; with all features every check runs in turn
                    capabilitiesValid = true;
                    // Example: with mask 8 and a full-duplex-capable record stamped two hours ago,
                    // the 86,400,000 ms day timer has not passed, so the result is true. With mask
                    // 4 and a record without Omicron stamped two minutes ago, the one-minute timer
                    // has passed, so the result is false.
                    switch (featureMask) {
                        // Each case combines its result into capabilitiesValid. With 16383 the
                        // cases fall through, so the result returned is valid only when every
                        // feature checked is valid.
                        case 2: // voice note
                        case 16383: // all features
                            boolean hasCapableVN = c.isVoiceNoteCapable();
                            if (hasCapableVN) {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mVNCapableTimer);
                            } else {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mVNNotCapableTimer);
                            }
                            if (featureMask != 16383) {
                                break;
                            }
                        case 8: // full duplex
                            boolean hasCapableFD = c.isFullDuplexCapable();
                            if (hasCapableFD) {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mFullDuplexCallCapableTimer);
                            } else {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mFullDuplexCallNotCapableTimer);
                            }
                            if (featureMask != 16383) {
                                break;
                            }
                        case 16: // location
                            boolean hasCapableLC = c.isLocationCapable();
                            if (hasCapableLC) {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mLocationCapableTimer);
                            } else {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mLocationNotCapableTimer);
                            }
                            if (featureMask != 16383) {
                                break;
                            }
                        case 4: // omicron
                            boolean hasCapableOmicron = c.isOmicronCapable();
                            if (hasCapableOmicron) {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mOmicronCapableTimer);
                            } else {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mOmicronNotCapableTimer);
                            }
                            if (featureMask != 16383) {
                                break;
                            }
                        case 256: // opus voice note
                            boolean hasCapableOpusVN = c.isOpusVoiceNoteCapable();
                            if (hasCapableOpusVN) {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mVnOpusCapableTimer);
                            } else {
                                capabilitiesValid &= !hasTimerExpired(capabilityTimestamp, mVnOpusNotCapableTimer);
                            }
                            // This break ends the fall-through chain, so mask 16383 runs exactly
                            // five feature checks. A single-feature mask such as 32 that matches
                            // no case goes to default.
                            break;

                        // A mask that matches no case sets capabilitiesValid false, so unknown
                        // features always read as invalid.
                        default:
                            capabilitiesValid = false;
                            break;
                    }
                }
            }
        }
        // False for a missing record, a zero timestamp, an expired timer or an unknown mask.
        return capabilitiesValid;
    }

    /**
     * Applies the override mask to the DAO record only when the targets flag is set. The isTarget
     * query methods read the DAO directly and so see records without it.
     */
    private Capabilities getCapabilities(String ufmi) {
        Capabilities capabilities = mCapabilitiesDao.getCapabilities(mApplicationContext, ufmi);
        if (capabilities != null && areTargetsCapsOverridden()) {
            capabilities.setOverrideMask(CAP_MASK_OVERRIDE);
        }
        return capabilities;
    }

    /**
     * Uses the iden dispatch implementation to query the target capabilities.
     * 
     * @param number
     *            - the ufmi
     */
    public void checkTargetCapability(String number) {
        // Throws ClassCastException if the dispatch object is another implementation. The request
        // is only sent; this method neither waits for a reply nor changes the stored record.
        IdenDispatchPhone ipDispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        ipDispatch.sendCapabilityReq(number);
    }

    /**
     * Replaces the whole bitmask and stamps the current time, restarting every feature timer for
     * this target. The Omicron fail count and fail timestamp of an existing record are kept as
     * loaded.
     */
    public void setTargetCapabilities(String targetNumber, int capabilities) {
        Capabilities c = getCapabilities(targetNumber);
        if (c == null) {
            c = new Capabilities(targetNumber);
        }
        c.setCapBitmask(capabilities);
        c.setTimeStamp(System.currentTimeMillis());

        // An id of -1 is treated as a record not yet stored, so a row is added; any other id
        // updates the existing row.
        if (c.getId() != -1) {
            mCapabilitiesDao.updateCapabilities(mApplicationContext, c);
        } else {
            mCapabilitiesDao.addCapabilities(mApplicationContext, c);
        }
    }

    /**
     * Strictly greater: with timestamp 10,000, now 70,000 and timer 60,000, elapsed is 60,000,
     * which is not more than 60,000, so the timer has not expired. If the clock moves back,
     * elapsed goes negative and nothing counts as expired.
     */
    private boolean hasTimerExpired(long capabilityTimestamp, long timer) {
        long timeElapsed = System.currentTimeMillis() - capabilityTimestamp;

        return (timeElapsed > timer);
    }

    /**
     * Checks if the contact received as argument is VOICE NOTE capable.
     * 
     * @param targetnumber
     *            - the target address
     * @return true if the target is voice note capable
     */
    public boolean isTargetVNCapable(String targetnumber) {
        // Reads the DAO directly, so this answer ignores expiry timers and the target override
        // mask.
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isVoiceNoteCapable();
    }

    /**
     * Checks if the contact received as argument is OPUS VOICE NOTE capable.
     * 
     * @param targetnumber
     *            - the target address
     * @return true if the target is opus voice note capable
     */
    public boolean isTargetVNOpusCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isOpusVoiceNoteCapable();
    }

    /**
     * Checks if the capability related to Omicron Calls of the contact received
     * as argument are valid.
     * 
     * @param targetNumber
     *            - the target address
     * @return true if the target is omicron capable and not blocked by failures
     */
    public boolean isTargetOmicronCapable(String targetNumber) {
        // Also reads the DAO directly, bypassing the target override mask.
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetNumber);
        boolean targetOmicronCapable = false;
        if (c != null) {
            targetOmicronCapable = c.isOmicronCapable();
            int targetOmicronFailCount = c.getOmicronCallFailCount();
            long targetLastOmicronFailTime = c.getOmicronCallFailTimestamp();

            // The blocking window only matters when the target is capable and has at least one
            // failure. Once it has passed, the stored failure timestamp is cleared to 0 and saved,
            // and the local count becomes 0 for the limit test below.
            if (targetOmicronCapable) {
                /* If there was a fail count and the blocking period has expired */
                if ((targetOmicronFailCount != 0) && (hasTimerExpired(targetLastOmicronFailTime, mOmicronResourcesBlockedDuration))) {
                    /* reset the omicron fail count */
                    targetOmicronFailCount = 0;

                    /* reset the omicron failed call timestamp */
                    c.setOmicronCallFailTimestamp(targetOmicronFailCount);
                    /*
                     * Save the new omicron failed call timestamp
                     */
                    mCapabilitiesDao.updateCapabilities(mApplicationContext, c);
                }
            }
            OLog.v(TAG, "isContactOmicronCapable: " + "targetOmicronCapable:" + targetOmicronCapable
                    + " targetOmicronFailCount" + targetOmicronFailCount);

            // The failure limit is read from preferences on each call, defaulting to
            // DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES.
            int maxNumberOmicronFailures = PreferenceManager.getDefaultSharedPreferences(
                    mApplicationContext).getInt("max_number_omicron_call_failures", DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES);
            // Example with limit 1: a capable target with count 1 inside the 300,000 ms window
            // gives false. After the window the local count is 0, so it gives true.
            targetOmicronCapable = (targetOmicronCapable && (targetOmicronFailCount < maxNumberOmicronFailures));
        }

        return targetOmicronCapable;
    }

    /**
     * Checks if the contact received as argument is OMEGA capable.
     * 
     * @param targetnumber
     *            - the target address
     * @return true if the target is omega capable
     */
    public boolean isTargetOmegaCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isOmegaCapable();
    }

    public boolean isTargetLocationCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isLocationCapable();
    }

    public boolean isTargetFullDuplexCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isFullDuplexCapable();
    }

    public boolean isTargetPcAudioQualityCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isPcAudioQualityCapable();
    }

    public boolean isTargetFdAudioQualityCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        return c != null && c.isFdAudioQualityCapable();
    }

    public boolean isTargetP2pCapable(String targetnumber) {
        Capabilities c = mCapabilitiesDao.getCapabilities(mApplicationContext, targetnumber);
        // True when either the mobile network flag or the WiFi flag is set on the stored record.
        return c != null && (c.isP2pCapableMobileNetwork() || c.isP2pCapableWiFi());
    }

    /**
     * Updates Omicron Capability of giver contact.
     * 
     * @param ufmi
     *            contact UFMI address
     * @param omicronCapable
     *            the new Omicron capability indication
     */
    public void setTargetOmicronCapable(String ufmi, boolean omicronCapable) {
        // A missing record makes this a no-op. Setting the flag also zeroes the fail count and
        // fail timestamp, but the capability timestamp is left unchanged.
        Capabilities capabilities = getCapabilities(ufmi);
        if (capabilities != null) {
            OLog.v(TAG, "updating omicron capability from " + capabilities + " to " + omicronCapable);
            capabilities.setOmicronCapable(omicronCapable);
            capabilities.setOmicronCallFailCount(0);
            capabilities.setOmicronCallFailTimestamp(0);
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        }
    }

    /**
     * The failure time is set to now, which starts the blocking window that isTargetOmicronCapable
     * measures. Nothing happens when the target has no record.
     */
    public void increaseOmicronFailCount(String ufmi) {
        Capabilities capabilities = getCapabilities(ufmi);
        if (capabilities != null) {
            int omicronFailCount = capabilities.getOmicronCallFailCount();
            omicronFailCount++;

            capabilities.setOmicronCallFailCount(omicronFailCount);
            capabilities.setOmicronCallFailTimestamp(System.currentTimeMillis());

            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);

            OLog.e(TAG, "increasing omicronFailCount for ufmi=" + ufmi + " to:" + omicronFailCount);
        }
    }

    public void setTargetOmicronFailCount(String ufmi, int failCount) {
        Capabilities capabilities = getCapabilities(ufmi);
        if (capabilities != null) {
            capabilities.setOmicronCallFailCount(failCount);
            // A count of 0 clears the failure time. Any other count stamps now, so setting count 2
            // starts a new blocking window.
            long timeToReset = (failCount == 0 ? 0 : System.currentTimeMillis());
            capabilities.setOmicronCallFailTimestamp(timeToReset);
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        }
    }

    public void resetOmicronFailCount(String ufmi) {
        setTargetOmicronFailCount(ufmi, 0);
    }

    /**
     * 0 for an unknown target, so a missing record reads the same as one with no failures.
     */
    public int getOmicronCallFailCount(String ufmi) {
        Capabilities c = getCapabilities(ufmi);
        return c != null ? c.getOmicronCallFailCount() : 0;
    }

    /**
     * The own capabilities respect to exception of the Targets, don't have the
     * servicing timer(s), nor are they stored in the database. Current
     * capabilities are stored in the shared preferences.
     */

    public boolean isSelfFullDuplexCapable() {
        // Each isSelf check rebuilds the own capabilities from preferences, so a value written by
        // setSelfCapabilities is seen immediately and the own override mask is applied.
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isFullDuplexCapable();
    }

    public boolean isSelfCrowdCallCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isCrowdCallCapable();
    }

    /**
     * Checks the Own Omicron capability.
     * 
     * @return true if the Own Radio is Omicron Capable
     */
    public boolean isSelfOmicronCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isOmicronCapable();
    }

    public boolean isSelfForceOmicron() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isForceOmicron();
    }

    /**
     * @return True if the Own Radio is Location Capable
     */
    public boolean isSelfLocationCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isLocationCapable();
    }

    /**
     * @return True if the Own Radio is DIG Disabled
     */
    public boolean isSelfDigDisabled() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isDigDisabled();
    }

    /**
     * Checks the Own Voice Capable capability.
     * 
     * @return true if the Own Radio is Voice Capable
     */
    public boolean isSelfVoiceCapable() {
        // Reads the voice note bit of the own bitmask.
        boolean selfVoiceCapable = false;
        Capabilities oc = getOwnCapabilities();

        if (oc != null) {
            selfVoiceCapable = oc.isVoiceNoteCapable();
        }

        return selfVoiceCapable;
    }

    public boolean isSelfPcAudioQualityCapable() {
        Capabilities oc = getOwnCapabilities();
        return oc != null && oc.isPcAudioQualityCapable();
    }

    public boolean isSelfFdAudioQualityCapable() {
        Capabilities oc = getOwnCapabilities();
        return oc != null && oc.isFdAudioQualityCapable();
    }

    public boolean isSelfCbsApnCapable() {
        Capabilities oc = getOwnCapabilities();
        return oc != null && oc.isCbsApnCapable();
    }

    public boolean isSelfP2pCapableMobileNetwork() {
        Capabilities oc = getOwnCapabilities();
        return oc != null && oc.isP2pCapableMobileNetwork();
    }

    public boolean isSelfP2pCapableWiFi() {
        Capabilities oc = getOwnCapabilities();
        return oc != null && oc.isP2pCapableWiFi();
    }

    /**
     * Writes only when the Omicron bit is currently set, so repeated calls cause no extra
     * preference writes. The write reaches mOwnCapability and the listeners through the preference
     * listener.
     */
    public void disableSelfOmicronServerAllowed() {
        Capabilities ownCapabilities = getOwnCapabilities();
        if (ownCapabilities != null) {
            if (ownCapabilities.isOmicronCapable()) {
                ownCapabilities.setOmicronCapable(false);
                setOwnCapabilities(ownCapabilities.getCapBitmask());
            }
        }
    }

    /**
     * Sets and persists the own radio capabilities.
     * 
     * @param capabilities
     *            the capability bitmask
     */
    public void setSelfCapabilities(int capabilities) {
        // mOwnCapability is set in the constructor, so the logged previous value comes from the
        // last refresh.
        OLog.v(TAG, "Changing own capabilities from " + mOwnCapability.getCapBitmask() + " to "
                + capabilities);
        // The preference listener will also replace mOwnCapability after this write, with the
        // override mask applied.
        mOwnCapability = setOwnCapabilities(capabilities);
    }

    /**
     * Reading the own capabilities has a side effect only for a string value, which is rewritten
     * as an int. The override mask is applied on every read while OVERRIDE_OWN is set.
     */
    private Capabilities getOwnCapabilities() {
        int capBitmask = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        try {
            // getInt throws ClassCastException when the stored value is a string, which routes to
            // the branch below.
            capBitmask = sharedPreferences.getInt(SHARED_PREF_OWN_CAPABILITY, 0);
        } catch (ClassCastException e) {
            // Older values were stored as strings; migrate them to an int
            final String capsString = sharedPreferences.getString(SHARED_PREF_OWN_CAPABILITY, "0");
            // Throws NumberFormatException if the stored string is not a decimal integer, and that
            // exception is not caught here.
            capBitmask = Integer.parseInt(capsString);
            // Rewriting as an int means later reads take the normal path. The write also fires the
            // preference listener.
            setOwnCapabilities(capBitmask);
        }
        Capabilities own = createOwnCapabilities(capBitmask);
        if (areSelfCapsOverridden()) {
            own.setOverrideMask(CAP_MASK_OVERRIDE);
        }
        return own;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a
     * getOwnCapabilities call made straight after returns the new bitmask.
     */
    private Capabilities setOwnCapabilities(int capBitmask) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt(SHARED_PREF_OWN_CAPABILITY, capBitmask);
        prefsEditor.apply();
        return createOwnCapabilities(capBitmask);
    }

    /**
     * The own record is stamped with the current time each time it is built, so own capabilities
     * never age against the target timers.
     */
    private Capabilities createOwnCapabilities(int capBitmask) {
        final String ownAddress = MainApp.getInstance().ipDispatch.getDispatchId();
        final Capabilities ownCaps = new Capabilities(ownAddress);
        ownCaps.setCapBitmask(capBitmask);
        ownCaps.setTimeStamp(System.currentTimeMillis());
        return ownCaps;
    }

    /**
     * The mask passed is 0x05, which is not equal to OVERRIDE_OWN, so clearing both flags this way
     * notifies no self listener.
     */
    public void disableOverrides() {
        setCapabilitiesOverridden(OVERRIDE_OWN | OVERRIDE_TARGETS, false);
    }

    public void setOwnCapabilitiesOverridden(boolean overridden) {
        OLog.v(TAG, "Changing own capabilities override, overridden: " + overridden);
        setCapabilitiesOverridden(OVERRIDE_OWN, overridden);
    }

    public void setTargetCapabilitiesOverridden(boolean overridden) {
        OLog.v(TAG, "Changing target capabilities override, overridden: " + overridden);
        setCapabilitiesOverridden(OVERRIDE_TARGETS, overridden);
    }

    /**
     * Example: with stored flags 0x01 and mask 0x04, setting gives 0x05. Clearing mask 0x05 from
     * 0x05 then gives 0x00.
     */
    private void setCapabilitiesOverridden(int mask, boolean overridden) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        int current = prefs.getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);
        if (overridden) {
            current |= mask;
        } else {
            current &= ~mask;
        }
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, current);
        prefsEditor.apply();

        // Listeners are notified only for the exact OVERRIDE_OWN mask, because only that flag
        // changes what own-capability reads return.
        if (mask == OVERRIDE_OWN) {
            notifySelfCapabilitiesListeners();
        }
    }

    public boolean areSelfCapsOverridden() {
        return areCapsOverridden(OVERRIDE_OWN);
    }

    public boolean areTargetsCapsOverridden() {
        return areCapsOverridden(OVERRIDE_TARGETS);
    }

    /**
     * The flags are read from preferences on every call, with no cache.
     */
    private boolean areCapsOverridden(int mask) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        int current = prefs.getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);
        return (current & mask) != 0;
    }

    public void addSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listenerToAdd) {
        mSelfCapabilitiesListeners.add(listenerToAdd);
    }

    public void removeSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listenerToRemove) {
        mSelfCapabilitiesListeners.remove(listenerToRemove);
    }

    private void notifySelfCapabilitiesListeners() {
        // Listeners run synchronously on the caller's thread, in no defined order.
        for(ISelfCapabilitiesChangedListener listener : mSelfCapabilitiesListeners) {
            listener.onSelfCapabilitiesChanged();
        }
    }

    /*
     * -------------------------------------------------------------- Getters
     * and Setters
     * --------------------------------------------------------------
     */

    public long getOmegaNotCapableTimer() {
        return mOmegaNotCapableTimer;
    }

    /**
     * These setters change only the in-memory value. Nothing is persisted, and a later preference
     * change for the same key overwrites it.
     */
    public void setOmegaNotCapableTimer(long omegaNotCapableTimer) {
        mOmegaNotCapableTimer = omegaNotCapableTimer;
    }

    public long getVNCapableTimer() {
        return mVNCapableTimer;
    }

    public void setVNCapableTimer(long vNCapableTimer) {
        mVNCapableTimer = vNCapableTimer;
    }

    public long getVNNotCapableTimer() {
        return mVNNotCapableTimer;
    }

    public void setVNNotCapableTimer(long vNNotCapableTimer) {
        mVNNotCapableTimer = vNNotCapableTimer;
    }

    public long getOmicronCapableTimer() {
        return mOmicronCapableTimer;
    }

    public void setOmicronCapableTimer(long omicronCapableTimer) {
        mOmicronCapableTimer = omicronCapableTimer;
    }

    public long getOmicronNotCapableTimer() {
        return mOmicronNotCapableTimer;
    }

    public void setOmicronNotCapableTimer(long omicronNotCapableTimer) {
        mOmicronNotCapableTimer = omicronNotCapableTimer;
    }

    public long getOmicronResourcesBlockedDuration() {
        return mOmicronResourcesBlockedDuration;
    }

    /**
     * Like the other setters, this takes effect on the next isTargetOmicronCapable call and is not
     * saved.
     */
    public void setmOmicronResourcesBlockedDuration(long omicronResourcesBlockedDuration) {
        mOmicronResourcesBlockedDuration = omicronResourcesBlockedDuration;
    }

    public long getCrowdCallCapableTimer() {
        return mCrowdCallCapableTimer;
    }

    public void setCrowdCallCapableTimer(long crowdCallCapableTimer) {
        mCrowdCallCapableTimer = crowdCallCapableTimer;
    }

    public long getCrowdCallNotCapableTimer() {
        return mCrowdCallNotCapableTimer;
    }

    public void setCrowdCallNotCapableTimer(long crowdCallNotCapableTimer) {
        mCrowdCallNotCapableTimer = crowdCallNotCapableTimer;
    }

    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }

    public void setQueryAllCrowdsTimeThreshold(long queryAllCrowdsTimeThreshold) {
        mQueryAllCrowdsTimeThreshold = queryAllCrowdsTimeThreshold;
    }

    public long getFullDuplexCallCapableTimer() {
        return mFullDuplexCallCapableTimer;
    }

    public void setFullDuplexCallCapableTimer(long fullDuplexCallCapableTimer) {
        mFullDuplexCallCapableTimer = fullDuplexCallCapableTimer;
    }

    public long getFullDuplexCallNotCapableTimer() {
        return mFullDuplexCallNotCapableTimer;
    }

    public void setFullDuplexCallNotCapableTimer(long fullDuplexCallNotCapableTimer) {
        mFullDuplexCallNotCapableTimer = fullDuplexCallNotCapableTimer;
    }

    public long getLocationCapableTimer() {
        return mLocationCapableTimer;
    }

    public void setLocationCapableTimer(long locationCapableTimer) {
        mLocationCapableTimer = locationCapableTimer;
    }

    public long getLocationNotCapableTimer() {
        return mLocationNotCapableTimer;
    }

    public void setLocationNotCapableTimer(long locationNotCapableTimer) {
        mLocationNotCapableTimer = locationNotCapableTimer;
    }

    public long getVnOpusCapableTimer() {
        return mVnOpusCapableTimer;
    }

    /**
     * Because the Opus timers are never loaded from preferences, this setter is the only way to
     * change how long an Opus record stays valid.
     */
    public void setVnOpusCapableTimer(long vnOpusCapableTimer) {
        mVnOpusCapableTimer = vnOpusCapableTimer;
    }

    public long getVnOpusNotCapableTimer() {
        return mVnOpusNotCapableTimer;
    }

    public void setVnOpusNotCapableTimer(long vnOpusNotCapableTimer) {
        mVnOpusNotCapableTimer = vnOpusNotCapableTimer;
    }

    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }

    public void setPcAudioQualityCapableCacheTimer(long pcAudioQualityCapableCacheTimer) {
        mPcAudioQualityCapableCacheTimer = pcAudioQualityCapableCacheTimer;
    }

    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }

    public void setPcAudioQualityNotCapableCacheTimer(long pcAudioQualityNotCapableCacheTimer) {
        mPcAudioQualityNotCapableCacheTimer = pcAudioQualityNotCapableCacheTimer;
    }

    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }

    public void setFdAudioQualityCapableCacheTimer(long fdAudioQualityCapableCacheTimer) {
        mFdAudioQualityCapableCacheTimer = fdAudioQualityCapableCacheTimer;
    }

    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }

    public void setFdAudioQualityNotCapableCacheTimer(long fdAudioQualityNotCapableCacheTimer) {
        mFdAudioQualityNotCapableCacheTimer = fdAudioQualityNotCapableCacheTimer;
    }

    /**
     * Keeps the cached fields in step with preferences. Each recognised key is reloaded with its
     * default, and any other key is ignored.
     */
    private final class CapabilityTimersSharedPreferencesListener implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The own-capability key refreshes the cache before notifying, so listeners that read
            // mOwnCapability see the new value.
            if (key.equals(SHARED_PREF_OWN_CAPABILITY)) {
                mOwnCapability = getOwnCapabilities();
                OLog.v(TAG, "onSharedPreferenceChanged,  ownCapability = " + mOwnCapability);
                notifySelfCapabilitiesListeners();

                // DIG is disabled only when the new own bitmask marks it disabled and the client
                // is not Omicron provisioned.
                if (isSelfDigDisabled() && !MainApp.getInstance().isClientOmicronProvisioned()) {
                    MainApp.getInstance().ipDispatch.disableDig();
                }
            } else if (key.equals("preference_feature_cap_is_capable_timer")) {
                mVNCapableTimer = sharedPreferences.getLong(
                        "preference_feature_cap_is_capable_timer",
                        CapabilityManager.DEFAULT_FEATURE_VN_CAPABILITY_IS_CAPABLE_TIMER);

                OLog.v(TAG, "onSharedPreferenceChanged,  mVNCapableTimer = " + mVNCapableTimer);

            } else if (key.equals("preference_feature_cap_not_capable_timer")) {
                mVNNotCapableTimer = sharedPreferences.getLong(
                        "preference_feature_cap_not_capable_timer",
                        CapabilityManager.DEFAULT_FEATURE_VN_CAPABILITY_NOT_CAPABLE_TIMER);

                OLog.v(TAG, "onSharedPreferenceChanged,  mVNNotCapableTimer = " + mVNNotCapableTimer);
            } else if (key.equals("preference_feature_cap_not_omega_capable_timer")) {
                mOmegaNotCapableTimer = sharedPreferences
                        .getLong(
                                "preference_feature_cap_not_omega_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER);
                OLog.v(TAG, "onSharedPreferenceChanged,  mOmegaNotCapableTimer = "
                        + mOmegaNotCapableTimer);
            } else if (key.equals("preference_omicron_call_capable_timer")) {
                mOmicronCapableTimer = sharedPreferences.getLong(
                        "preference_omicron_call_capable_timer",
                        CapabilityManager.DEFAULT_FEATURE_OMICRON_CAPABILITY_IS_CAPABLE_TIMER);

                OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronCapableTimer = "
                        + mOmicronCapableTimer);
            } else if (key.equals("preference_omicron_call_not_capable_timer")) {
                mOmicronNotCapableTimer = sharedPreferences
                        .getLong(
                                "preference_omicron_call_not_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_OMICRON_CAPABILITY_NOT_CAPABLE_TIMER);

                OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronNotCapableTimer = "
                        + mOmicronNotCapableTimer);
            } else if (key
                    .equals("preference_omicron_resources_blocked_duration")) {
                mOmicronResourcesBlockedDuration = sharedPreferences.getLong(
                        "preference_omicron_resources_blocked_duration",
                        CapabilityManager.DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);

                OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronResourcesBlockedDuration = "
                        + mOmicronResourcesBlockedDuration);
            } else if (key.equals("preference_crowd_call_capable_timer")) {
                mCrowdCallCapableTimer = sharedPreferences
                        .getLong(
                                "preference_crowd_call_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_CROWD_CALL_CAPABLE_TIMER);
            } else if (key.equals("preference_crowd_call_not_capable_timer")) {
                mCrowdCallNotCapableTimer = sharedPreferences
                        .getLong(
                                "preference_crowd_call_not_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_CROWD_CALL_NOT_CAPABLE_TIMER);
            } else if (key.equals("preference_all_crowds_time_threshold")) {
                // Reloaded like the timers, although this threshold is only exposed through
                // getQueryAllCrowdsTimeThreshold.
                mQueryAllCrowdsTimeThreshold = sharedPreferences
                        .getLong(
                                "preference_all_crowds_time_threshold",
                                CapabilityManager.DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
            } else if (key.equals("preference_fullduplex_call_capable_timer")) {
                mFullDuplexCallCapableTimer = sharedPreferences
                        .getLong(
                                "preference_fullduplex_call_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_FULLDUPLEX_CALL_CAPABLE_TIMER);
            } else if (key.equals("preference_fullduplex_call_not_capable_timer")) {
                mFullDuplexCallNotCapableTimer = sharedPreferences
                        .getLong(
                                "preference_fullduplex_call_not_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_FULLDUPLEX_CALL_NOT_CAPABLE_TIMER);
            } else if (key.equals("preference_location_capable_timer")) {
                mLocationCapableTimer = sharedPreferences
                        .getLong(
                                "preference_location_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_LOCATION_CAPABLE_TIMER);
            } else if (key.equals("preference_location_not_capable_timer")) {
                mLocationNotCapableTimer = sharedPreferences
                        .getLong(
                                "preference_location_not_capable_timer",
                                CapabilityManager.DEFAULT_FEATURE_LOCATION_NOT_CAPABLE_TIMER);
            }
        }
    }
}
