package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.v4.util.LongSparseArray;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.manager.BuddyManager;
import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * XMPP based dispatch commands: connection handling, call and page state,
 * call quality, wake locks and the related helper objects.
 */
public class XmppRil extends DispatchBaseCommands {
    private static final String TAG = "XmppRil";

    // XMPP error conditions
    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
        XMPPError.Condition.undefined_condition.toString();
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
        XMPPError.Condition.feature_not_implemented.toString();
    /**
     * The constant name on the right is spelled "interna_server_error" as the enum declares it;
     * the string used for matching comes from that enum value, not from this field's name.
     */
    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
        XMPPError.Condition.interna_server_error.toString();
    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
        XMPPError.Condition.item_not_found.toString();
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
        XMPPError.Condition.service_unavailable.toString();

    /**
     * Binding state values held in mBindingState; 0 matches the int default, so a new instance
     * starts idle.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public final static int BINDING_STATE_IN_PROGRESS = 1;
    public final static int BINDING_STATE_VALID = 2;

    private static final long CALL_QUALITY_INDICATION_TIMER = 1500;
    private Timer mCallQualityIndicationTimer;
    private CallManager mCallManager;
    /**
     * Static, so one listener is shared by every instance of this class rather than held per
     * instance.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    private HandlerThread mJingleHandlerThread;

    // Classes to handle Jingle/XMPP protocol, etc
    private BuddyManager mBuddyManager;
    private PacketManager mPacketManager;
    private ConnectionManager mConnectionManager;
    private CrowdDAO mCrowdDAO;
    private XmppState mXmppState = XmppState.NONE;

    // Other fastdormancy initialization internal objects
    private boolean mFastDormancyCapable;
    private boolean mQcRilClassLoaded;
    /**
     * Declared final without an initializer, so every constructor must assign it exactly once; the
     * same holds for the QC RIL hook strings and mCQITimerLock.
     */
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS;
    private boolean mBlockNotificationToUi = false;

    private Object mVoiceStreamLock;
    private Object mOmicronStateUpdateLock;
    private Object mP2pCallLock;

    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;
    /**
     * One wake lock slot per XMPP_WAKELOCK_* index, so the array length of 5 must stay one past
     * the highest index (4); adding a new kind of lock needs both a new index and a larger array.
     */
    private PowerManager.WakeLock mXmppWakeLock[] = new PowerManager.WakeLock[5];

    /**
     * Wake lock timeout for the keepalive exchange; kept one second longer than
     * KEEPALIVE_PING_TIMEOUT (16000 vs 15000 ms) so the lock outlasts the ping wait.
     */
    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16 * 1000; // 16
                                                                                 // seconds
                                                                                 // (
                                                                                 // Longer
                                                                                 // than
                                                                                 // keepalive
                                                                                 // ping
                                                                                 // timer
                                                                                 // ).
    private static final long KEEPALIVE_PING_TIMEOUT = 15000; // 15 seconds
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500; // 500
                                                                             // milliseconds
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20 * 1000; // 20
                                                                                      // seconds
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3 * 1000; // 3
                                                                                        // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6 * 1000; // 6
                                                                                            // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6 * 1000; // 6
                                                                                         // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3 * 1000; // 3
                                                                                          // seconds
    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    /**
     * Limits retries after authentication failures, counted by mNumAuthenticationFailures; the
     * separate connection cap is much higher at 1000.
     */
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;
    /**
     * The most and least aggressive values bound a range of 3 to 9 connection attempts;
     * mRandomGenerator is kept alongside for choosing values at run time.
     */
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;
    private static final int CROWD_CALL_HANG_TIMER = 15 * 1000; // 15 seconds
    private static final long BINDING_TIMEOUT_TIMER = 15 * 1000; // 15 seconds
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10 * 1000; // 10
                                                                           // seconds
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10 * 1000; // 10
                                                                           // seconds
    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22 * 1000; // 22
                                                                           // seconds

    private static final String INTENT_XMPP_RECONNECT_ALARM = "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";
    private static final String INTENT_BINDING_EXPIRED_ALARM = "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM = "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    private String mReflexiveAddress;
    private boolean mIsP2pAllowed;

    private boolean mCallQualitySelfCapable;
    private boolean mCallQualityTargetCapable;

    /**
     * Starts at 1 rather than the int default of 0, so code reading it before any transport is
     * negotiated sees 1.
     */
    private int mAudioTransportType = 1;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;

    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;

    /**
     * Keyed by string; the Boolean value is kept per entry, so a missing key and a key mapped to
     * false are two different states.
     */
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    /**
     * Maps a received call id (a long key) to a Jingle id string; LongSparseArray avoids boxing
     * the long keys that a HashMap would need.
     */
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    private HashMap<String, Integer> mVocoderOptions;
    private int mVocoder;

    private VoiceNotesRetriever mVnDataRetriever;
    private VoiceNotesPost mVnDataPost;

    public NdmClientListener mAudioClientListener;
    private final Object mCQITimerLock;
    private AudioQuality mLastReceivedCallQuality;

    private boolean mDidHangup;
    /**
     * Volatile because it and the other volatile fields here are written and read from different
     * threads, such as the Jingle handler thread and callers of the commands.
     */
    private volatile boolean mShouldXmppConnect;

    /**
     * Static, so the value is shared across all instances.
     */
    private static String sAppInfo;

    private int mBindingState;

    /**
     * One candidate relay server; the failed flag marks a host that has already failed, while the
     * address defaults to an empty string rather than null.
     */
    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }

    ArrayList<RelayHostData> mRelayHosts;

    private String mActiveRelayHostAddress;

    /**
     * Result codes for a binding attempt, separate from the BINDING_STATE_* values even though
     * both use 0 and 1.
     */
    public static final int BINDING_FAIL = 0;
    public static final int BINDING_SUCCESS = 1;

    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    private static final boolean MASKING_DEBUG = true;

    private VoiceClient mElrefenClient;
    private NdmClient mAudioClient;

    /**
     * Values for mCallAlertState; 0 is idle, so the state is idle until something sets it.
     */
    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    private int mCallAlertState;

    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private String mPendingModifyPageIqId;

    /**
     * Volatile keeps reads current across threads, but an increment on it is still a separate read
     * and write and is not atomic.
     */
    private volatile int mXmppConnectionAttempts = 0;
    private Random mRandomGenerator = new Random();

    PacketFilter mOmegaPacketFilter;
    private PacketListener mKeepAlivePacketListener;

    volatile long mWatchDogTimestamp;

    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private int mNumAuthenticationFailures = 0;

    private Handler mJingleHandler;

    // QC RIL Hook
    private final String QCRIL_HOOK_JAR_PATH;
    private final String QCRIL_HOOK_CLASS_NAME_1;
    private final String QCRIL_HOOK_CLASS_NAME_2;
    private final String QCRIL_GO_DORMANT_METHOD_NAME;

    /**
     * Filled through reflection from the jar path and class names above; mQcRilClassLoaded records
     * whether that load worked.
     */
    private Class mQcRilHookClass;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;

    private long mTxPkts;
    private long mRxPkts;
}
