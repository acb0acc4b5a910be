/*
 * Base state for a dispatch connection: times, disconnect cause, index, and a partial wake lock
 * held for the connection's life. Construction acquires the wake lock and attaches the tracker's
 * foreground call in CONNECTING; that call's update later stamps the connect times here. On a
 * remote end, setRemoteDisconnectCause decodes the radio cause into a DisconnectCause and a packed
 * detailed code, and may update the capability manager's records for the target. onDisconnect then
 * records timing once, notifies the phone, resets the parent call, switches pinging back to
 * session mode and releases the wake lock.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * The Class IdenDispatchConnection.
 */
public abstract class IdenDispatchConnection extends DispatchConnection {

    // ***** Instance Variables

    /** The cause. */
    DisconnectCause cause = DisconnectCause.NOT_DISCONNECTED;
    /**
     * Keeps 0xffff unless setRemoteDisconnectCause finds a category; otherwise it holds the
     * category in the high byte and the response in the low byte.
     */
    int detailedCause = IdenCallFailCause.INVALID_DETAILED_DISCONNECT_CAUSE;
    /**
     * Set once by onDisconnect; it guards that method's one-time work and forces getState to
     * report IDLE_OR_DISCONNECTED.
     */
    boolean disconnected;

    /** The create time. */
    long createTime;

    /** The connect time real. */
    long connectTimeReal;

    /** The connect time. */
    long connectTime;

    /** The disconnect time. */
    long disconnectTime;

    /** The duration. */
    long duration;

    /** The index. */
    int index; // -1 means unassigned

    /** The is incoming. */
    boolean isIncoming;

    /** The parent. */
    IdenDispatchCall parent;

    /**
     * Tracker that supplies the foreground call at construction and the phone used for
     * notifications and pinging on disconnect.
     */
    IdenCallTracker owner;

    /** The technology. */
    Dispatch.Technology technology;
    /**
     * True from construction for incoming connections, until setIsNewIncomingConnection clears it.
     */
    private boolean isNewIncomingConnection = false;

    /**
     * Also used as the wake lock tag in createWakeLock.
     */
    static final String LOG_TAG = "Omega";

    /**
     * Acquired in the constructor and released only through onDisconnect, so each connection must
     * reach onDisconnect for the lock to be freed.
     */
    private PowerManager.WakeLock mPartialWakeLock;

    // ***** Constructors

    /**
     * Instantiates a new iSM dispatch connection.
     * 
     * @param ctx the context
     * @param ownerISM the owner
     * @param index1 the index
     * @param isIncoming1 the is incoming
     * @param technology1 the technology
     */
    IdenDispatchConnection(Context ctx, IdenCallTracker ownerISM, int index1, boolean isIncoming1,
            Dispatch.Technology technology1) {
        // The lock must be created before acquire dereferences it, and both happen before any
        // field is set, so the device stays awake from the start of the connection.
        createWakeLock(ctx);
        acquireWakeLock();
        this.owner = ownerISM;
        this.index = index1;
        this.isIncoming = isIncoming1;
        this.technology = technology1;
        this.createTime = System.currentTimeMillis();
        if (isIncoming1) {
            isNewIncomingConnection = true;
        }
        // Requires the owner's foregroundDispatchCall to be non-null. attach puts that call in
        // CONNECTING and clears its interaction flag, so its update can later detect the connect
        // transition.
        this.parent = owner.foregroundDispatchCall;
        this.parent.attach(this, DispatchCall.State.CONNECTING);

    }

    // ***** Overridden from Connection
    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getConnectTime()
     */
    @Override
    public long getConnectTime() {
        return this.connectTime;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getCreateTime()
     */
    @Override
    public long getCreateTime() {
        return this.createTime;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getDisconnectCause()
     */
    @Override
    public DisconnectCause getDisconnectCause() {
        return this.cause;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getDetailedDisconnectCause
     * ()
     */
    @Override
    public int getDetailedDisconnectCause() {
        return detailedCause;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#isIncoming()
     */
    @Override
    public boolean isIncoming() {
        return this.isIncoming;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getDisconnectTime()
     */
    @Override
    public long getDisconnectTime() {
        return this.disconnectTime;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getDispatchCall()
     */
    @Override
    public DispatchCall getDispatchCall() {
        return this.parent;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getTechnology()
     */
    @Override
    public Dispatch.Technology getTechnology() {
        return this.technology;
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection#getDurationMillis()
     */
    @Override
    public long getDurationMillis() {
        // Returns 0 until the parent call stamps connectTimeReal. While connected, e.g. connected
        // at elapsed 10000 and now 25000, it returns 15000. After onDisconnect it returns the
        // stored duration.
        long duration1 = 0;
        if (this.connectTimeReal != 0) {
            // A stored duration of 0 is read as still running, so the live elapsed clock is used.
            if (this.duration == 0) { // not yet terminated
                duration1 = SystemClock.elapsedRealtime() - this.connectTimeReal;
            } else {
                duration1 = this.duration;
            }
        }
        return duration1;
    }

    @Override
    public DispatchCall.State getState() {
        // The disconnected flag overrides whatever state the base class reports.
        if (disconnected) {
            return DispatchCall.State.IDLE_OR_DISCONNECTED;
        }
        return super.getState();
    }

    /**
     * On hangup local.
     */
    void onHangupLocal() {
        // Only sets the cause; timing, notification and wake lock release happen in onDisconnect.
        cause = DisconnectCause.LOCAL;
    }

    /**
     * Sets the disconnect cause for the current connection based on the information returned by
     * RIL. This methods translates the RIL reason codes into codes defined internally in order to
     * provide a much more detailed status for the UI, logging and metrics purposes.
     * @param causeCode RIL reason code that describes why a call has been terminated
     */

    void setRemoteDisconnectCause(int causeCode) {
        // CAT_NONE survives only when a system-source cause carries a type with no case, such as
        // UNKNOWN_ERROR or GDSS_STOP; that case yields the 0xffff detailed code.
        int cat = IdenCallFailCause.CAT_NONE;
        // Response byte for causes from other sources. A system-source cause replaces it with its
        // low byte, so a non-system cause packs to (0 << 8) | 0x04 = 0x0004.
        int rsp = 0x04;
        boolean targetNotOmicronAllowed = false;
        boolean targetShouldEventuallyHaveFailed = false;
        // Fetched on every call; it is used for the preference-driven fail count and the
        // capability updates below.
        final CapabilityManager capabilities = CapabilityManager.getInstance(MainApp.getInstance());

        // Only causes whose top nibble is 0x8 are decoded. For example, 0x8405 gives muti (0x84 &
        // 0xF) = 4, network termination, and detailed 0x05.
        if ((causeCode & 0xF000) == IdenCallFailCause.EERC_SRC_SYS) {
            int muti = (causeCode >> 8) & 0xF;
            int detailed = causeCode & 0xFF;
            rsp = detailed;

            switch (muti) {
                case IdenCallFailCause.EIT_ABORTED:
                case IdenCallFailCause.EIT_USER_CANCELLED:
                    cat = IdenCallFailCause.CAT_RESOURCE_MAN;
                    cause = DisconnectCause.NORMAL_COMPLETE;
                    break;

                case IdenCallFailCause.EIT_TIMEOUT:
                    cat = IdenCallFailCause.CAT_RCS_SVC_TIMEOUT;
                    // A timeout on any other technology leaves cause at its previous value,
                    // NOT_DISCONNECTED for a fresh connection, while cat is still set.
                    if (technology == Dispatch.Technology.NDM) {
                        cause = DisconnectCause.OMEGA_NATIVE_TIMEOUT;
                    } else if (technology == Dispatch.Technology.OMICRON) {
                        cause = DisconnectCause.OMICRON_CALL_TIMEOUT;
                    }
                    break;

                case IdenCallFailCause.EIT_NETWORK_TERM:
                    cat = IdenCallFailCause.CAT_RESOURCE_MAN;

                    // Detailed values are compared with DispatchCallFailCauseNetworkTerm
                    // constants; any unlisted value becomes GENERAL_ERROR.
                    switch (detailed) {
                        case DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL:
                        case DispatchCallFailCauseNetworkTerm.NORMAL_RELEASE:
                            cause = DisconnectCause.NORMAL_COMPLETE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.INCORRECT_GROUP_ID:
                        case DispatchCallFailCauseNetworkTerm.GROUP_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.TOO_MANY_CALL_TARGETS:
                            cause = DisconnectCause.INVALID_ENTRY;
                            break;

                        case DispatchCallFailCauseNetworkTerm.INSUFFICIENT_NUMBER_OF_CALL_TARGETS:
                            cause = DisconnectCause.TARGET_UNAVAIL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_DISPATCH_CALL:
                            cause = DisconnectCause.BUSY_IN_DISPATCH;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_PACKET_DATA:
                            cause = DisconnectCause.BUSY_IN_DATA;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL:
                            cause = DisconnectCause.BUSY_IN_SDGC;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL:
                            // Besides the cause, this flags the target for the Omicron capability
                            // update after the switch.
                            targetNotOmicronAllowed = true;
                            cause = DisconnectCause.TARGET_UNAUTHRZD;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED:
                            cause = DisconnectCause.CALL_TARGET_REJECTED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED_LOCAL:
                            cause = DisconnectCause.CALL_TARGET_REJECTED_LOCAL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_REACHABLE:
                            // Flags the target for the Omicron fail counter after the switch;
                            // REQUESTED_SERVICE_NOT_AVAILABLE and the no-response cases do the
                            // same.
                            targetShouldEventuallyHaveFailed = true;
                            cause = DisconnectCause.TARGET_NOT_REACHABLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_RESPONDING:
                        case DispatchCallFailCauseNetworkTerm.CALL_MODIFY_PAGE_TIMER_EXPIRED:
                            targetShouldEventuallyHaveFailed = true;
                            cause = DisconnectCause.TARGET_UNAVAIL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.NOT_AUTHORIZED_TO_INITIATE_CALL:
                            cause = DisconnectCause.SVC_RESTRICTED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE:
                            targetShouldEventuallyHaveFailed = true;
                            cause = DisconnectCause.OUT_OF_ORDER;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE_2:
                        case DispatchCallFailCauseNetworkTerm.PROTOCOL_ERROR_UNSPECIFIED:
                            cause = DisconnectCause.OUT_OF_ORDER;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REQUIRED_RESOURCES_NOT_AVAILABLE:
                        {
                            // The count comes from default shared preferences under
                            // max_number_omicron_call_failures, default 1. Unlike the flag-driven
                            // updates at the end, this write happens for every technology and
                            // connection type, keyed by getAddress.
                            cause = DisconnectCause.NET_TROUBLE;
                            // mark the target as having reached the maximum number of Omicron failures
                            final SharedPreferences sharedPrefs = PreferenceManager
                                    .getDefaultSharedPreferences(MainApp.getInstance());
                            final int maxNumberOmicronFailures = sharedPrefs.getInt(
                                    "max_number_omicron_call_failures", 1);
                            capabilities.setTargetOmicronFailCount(getAddress(),
                                    maxNumberOmicronFailures);
                        }
                            break;

                        case DispatchCallFailCauseNetworkTerm.NETWORK_OUT_OF_ORDER:
                        case DispatchCallFailCauseNetworkTerm.TEMPORARY_CALL_FAILURE:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_UNSPECIFIED:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_TIMER_EXPIRY:
                        case DispatchCallFailCauseNetworkTerm.CALL_ALREADY_CLEARED:
                            cause = DisconnectCause.NET_TROUBLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REGISTRATION_REQUIRED:
                            cause = DisconnectCause.NET_TROUBLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_CONFLICT:
                            cause = DisconnectCause.SVC_CONFLICT;
                            break;

                        case DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL:
                            cause = DisconnectCause.BUSY_IN_ANOTHER_CALL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGETS_NOT_RESPONDING:
                            cause = DisconnectCause.CALL_TARGETS_NOT_RESPONDING;
                            break;

                        case DispatchCallFailCauseNetworkTerm.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED:
                            cause = DisconnectCause.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.GUARD_TIMER_EXPIRED:
                            cause = DisconnectCause.GUARD_TIMER_EXPIRED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.TARGET_NOT_OMICRON_ALLOWED:
                            targetNotOmicronAllowed = true;
                            cause = DisconnectCause.TARGET_NOT_OMICRON_ALLOWED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.BINDING_PROCEDURE_TIMEOUT:
                            cause = DisconnectCause.OMICRON_BINDING_TIMEOUT;
                            break;

                        case DispatchCallFailCauseNetworkTerm.PING_TIMER_EXPIRED:
                            cause = DisconnectCause.TARGET_NOT_REACHABLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CROWD_NOT_FOUND:
                            cause = DisconnectCause.CROWD_NOT_FOUND;
                            break;

                        case DispatchCallFailCauseNetworkTerm.BAD_CROWD_VERSION:
                            cause = DisconnectCause.BAD_CROWD_VERSION;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CROWD_BUSY_IN_ANOTHER_CALL:
                            cause = DisconnectCause.CROWD_BUSY_IN_ANOTHER_CALL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.OMG_CALL_NOT_ALLOWED:
                            cause = DisconnectCause.CALL_NOT_ALLOWED;
                            break;

                        default:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;
                    }
                    break;

                case IdenCallFailCause.EIT_REQ_DENIED:
                    cat = IdenCallFailCause.CAT_RCS_SVC_STATUS;
                    switch (detailed) {
                        // Only three status values are told apart; the rest, including READY and
                        // UNSUPPORTED, fall to GENERAL_ERROR.
                        case DispatchCallFailCauseRcsServiceStatus.INVALID:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;
                        case DispatchCallFailCauseRcsServiceStatus.INACTIVE_SESS:
                            cause = DisconnectCause.OUT_OF_SERVICE;
                            break;
                        case DispatchCallFailCauseRcsServiceStatus.NOT_AVAILABLE:
                            cause = DisconnectCause.NOT_AVAILABLE;
                            break;
                        default:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;
                    }
                    break;

                default:
                    // cat stays CAT_NONE here, so detailedCause becomes 0xffff.
                    cause = DisconnectCause.UNDEFINED;
                    break;
            }
        } else {
            cat = IdenCallFailCause.CAT_RCS_SVC_STATUS;
            cause = DisconnectCause.GENERAL_ERROR;
        }

        // For example, a request denied with status 0x08 (cause 0x8508) gives cat 0 and
        // detailedCause 0x0008. A network termination 0x8405 gives (3 << 8) | 0x05 = 0x0305.
        if (cat != IdenCallFailCause.CAT_NONE) {
            detailedCause = ((cat << 8) | rsp);
        } else {
            detailedCause = IdenCallFailCause.INVALID_DETAILED_DISCONNECT_CAUSE;
        }

        if (targetNotOmicronAllowed) {
            // Only Omicron private-call or call-alert connections clear the target's Omicron
            // capability, and the write is skipped when the target is already reported as not
            // capable.
            if (technology == Dispatch.Technology.OMICRON
                    && (this instanceof PrivateCallConnection || this instanceof CallAlertConnection)) {
                OLog.e(LOG_TAG, "updating to non-omicron for ufmi=" + getAddress());
                final boolean isOmicronCapable = capabilities.isTargetOmicronCapable(getAddress());
                if (isOmicronCapable) {
                    capabilities.setTargetOmicronCapable(getAddress(), false);
                }
            }
        }

        if (targetShouldEventuallyHaveFailed) {
            // && binds tighter than ||, so the full-duplex test applies only to private calls. The
            // counter rises for Omicron half-duplex private calls and for Omicron call alerts.
            if (technology == Dispatch.Technology.OMICRON
                    && (this instanceof PrivateCallConnection
                    && !((PrivateCallConnection) this).isFullDuplex() || this instanceof CallAlertConnection)) {
                capabilities.increaseOmicronFailCount(getAddress());
            }
        }
    }

    /**
     * Disconnects this connection due to remote hangup.
     * 
     * @param causeCode the cause code from RIL
     */
    void onRemoteDisconnect(int causeCode) {
        // The cause must be decoded into the field first, because onDisconnect receives that field
        // and notifies listeners with it.
        setRemoteDisconnectCause(causeCode);
        onDisconnect(cause);
    }

    /**
     * On disconnect.
     * 
     * @param cause the disconnect cause
     */
    void onDisconnect(DisconnectCause cause) {
        // The cause is overwritten on every call, even a repeat, but the timing and notifications
        // below run only the first time.
        this.cause = cause;
        if (!disconnected) {
            index = -1;
            disconnectTime = System.currentTimeMillis();
            // If the call never connected, connectTimeReal is 0 and this stores the whole elapsed
            // time since boot. getDurationMillis still returns 0 because it checks connectTimeReal
            // first.
            duration = SystemClock.elapsedRealtime() - connectTimeReal;
            disconnected = true;
            OLog.d(LOG_TAG, "[IdenDispatchConn] onDisconnect: cause=" + cause);
            OLog.customerKpi("[IdenDispatchConn] onDisconnect: cause=" + cause, technology);

            // The phone is notified before the parent call is reset, while getState on this
            // connection already reports IDLE_OR_DISCONNECTED.
            owner.phone.notifyDispatchDisconnect(this);

            if (parent != null) {
                parent.connectionDisconnected(this);
            }
            // Calls the phone's alternative-technology masking with false. It then swaps the
            // in-call ping for a session ping and restarts the tracker's extended session.
            owner.phone.maskIncomingDispatchCallOnAlternativeTech(technology,
                    false);
            owner.phone.stopSandPing(SandPinger.SRC_IN_CALL);
            // restart sand pinging now that the call is over
            owner.phone.startSandPing(SandPinger.SRC_SESSION, SandPinger.DEFAULT_SESSION_TIMER);
            owner.startExtendedDispatchSession();
        }

        // Runs on every call, outside the guard; releaseWakeLock checks isHeld, so a repeat call
        // does nothing.
        releaseWakeLock();
    }

    /** Is New incoming Connection*/

    public boolean isNewIncomingConnection() {
        return isNewIncomingConnection;
    }

    void setIsNewIncomingConnection(boolean value) {
        isNewIncomingConnection = value;
    }
    
    private void createWakeLock(Context ctx) {
        // A partial wake lock keeps the CPU running while the screen may turn off.
        final PowerManager pm = (PowerManager) ctx
                .getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                LOG_TAG);
    }

    private void acquireWakeLock() {
        mPartialWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Synchronizing on the lock keeps the isHeld check and the release together when two
        // threads disconnect at once.
        synchronized (mPartialWakeLock) {
            if (mPartialWakeLock.isHeld()) {
                mPartialWakeLock.release();
            }
        }
    }
    
    @Override
    public String toString() {
        // Uses the subclass's getAddress and this class's disconnect-aware getState.
        return "IDC: [address=" + getAddress() + "callState=" + getState() + "]";
    }
}
