package com.motorola.ptt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.LocationDAO;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.ui.PttCallActionBarFragment;
import com.motorola.ptt.ui.VolumeFragment;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.ImageUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.VoicenoteUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One object receives PTT button callbacks, caller info query results, MyInfo name changes,
 * proximity events, Google API client connection events and audio mode changes. All of them read
 * and write the same fields (mNumber, mCallerInfo, mConversation and the full duplex flags), so a
 * change in one callback is seen by the others on their next run.
 */
public class PrivateCallActivity extends BaseActivity implements PrivateCallListener,
        CallerInfoAsyncQuery.OnQueryCompleteListener, MyInfoManager.OnMyInfoChangeListener,
        ProximityListener.ProximitySensorListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, AudioModeManager.ModeChangeListener {

    private static final String TAG = "PrivateCallActivity";

    /**
     * The only code mUpdateViewHandler handles; onMyInfoChange sends it so the header is rebuilt
     * through that handler rather than inside the listener callback.
     */
    private static final int UPDATE_VIEW_MSG = 0;

    /**
     * Codes passed to the ipDispatch register methods in onCreate and switched on in
     * mHandler.handleMessage. They share that handler with AUDIO_QUALITY_SCORE (4), the literal 6
     * used for affiliation changes and LOC_AVAILABLE (17), so every code registered on mHandler
     * must stay distinct or two event kinds would land in the same case.
     */
    private static final int DISPATCH_STATE_CHANGED = 1;
    private static final int DISPATCH_DISCONNECT = 2;
    private static final int DISPATCH_CALL_STATUS = 3;

    /**
     * Code under which shared locations from the peer arrive; handled only while the map is
     * visible.
     */
    private static final int LOC_AVAILABLE = 17;
    
	/**
	 * Request codes are matched in onActivityResult (REQUEST_LOCATION_ERROR) and
	 * onRequestPermissionsResult (the three permission codes), so each must differ from the others
	 * that reach those methods.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 1000;
	private static final int REQUEST_LOCATION_ERROR = 9000;
	private static final int REQUEST_STORAGE_PERMISSION = 1001;
	
	/**
	 * Negative tokens mark caller info queries started for the current group or crowd talker and
	 * for the crowd itself; onQueryComplete treats any other token as the lookup for mNumber, so
	 * these two must not collide with the token the contact lookup uses.
	 */
	private static final int GROUP_CALL_QUERY_TOKEN = -2;
	private static final int CROWD_CALL_QUERY_TOKEN = -3;
	/**
	 * Id of the programmatic control toggle added in onCreateOptionsMenu; onOptionsItemSelected
	 * compares against it.
	 */
	private static final int MENU_CONTROLS = 1;
	/**
	 * Code for listener audio quality scores; registered in onResume and unregistered in onPause,
	 * so scores only arrive while the screen is in the foreground.
	 */
	private static final int AUDIO_QUALITY_SCORE = 4;
    private static final int REQUEST_CONTACTS_PERMISSION = 1002;
    /**
     * These public static flags describe the full duplex call across activity instances.
     * showFullDuplexCall sets mInFullDuplexCall or mAcceptFullDuplexScreenShown depending on which
     * screen it opens, mInFullDuplexAcceptCall is true while an incoming request waits for an
     * answer, and onResume reopens the full duplex screen whenever either call flag is still set.
     */
    public  static boolean mAcceptFullDuplexScreenShown = false;
    public  static boolean mInFullDuplexCall = false;
    public  static boolean mInFullDuplexAcceptCall = false;
    /**
     * Wall-clock start of the full duplex call in milliseconds; 0 means not started.
     * enableFullDuplexMode only fills it when it is 0, endCall puts it back to 0, and it is passed
     * to the full duplex screen as fd_start_time.
     */
    private static long mFDCallStartTime = 0;
    public  static boolean mFDCallMuted = false;
    /**
     * True when this side dialed or upgraded to full duplex, false when it accepted a request;
     * enableFullDuplexMode(false) clears it.
     */
    private static boolean mFDCaller = false;
    /**
     * Set from the is_full_duplex extra when the target comes in the address extra; onResume
     * starts one full duplex call for it and clears the flag so a second resume does not dial
     * again.
     */
    private static boolean mFullDuplexCallFromAlertDialog = false;
	/**
	 * Used by initLocationStatusChecker: high accuracy requests every 5 s, balanced power every 10
	 * s, and no update faster than 1 s in either mode.
	 */
	private static final long HIGH_ACCURACY_INTERVAL = 5000; // milliseconds
	private static final long BALANCED_POWER_INTERVAL = 10000; // milliseconds
	private static final long FASTEST_LOC_INTERVAL = 1000; // milliseconds
	
    private SupportMapFragment mMapFragment;
    /**
     * sLocationMode is 0 until the first request and then holds the priority constant of the last
     * request made; sOwnLoc is the last own fix and stays null until one arrives. Both are static,
     * so a new instance starts from the previous instance's fix and mode.
     */
    private static int sLocationMode = 0;
    private static Location sOwnLoc = null;
    private GoogleMap mMap;
    private String mNumber;
    /**
     * Static caller info, so it can survive into a new instance for another number; initScreen
     * clears it for the dialer and whenever its name does not match the cached MyInfo name.
     */
    private static CallerInfoAsyncQuery.CallerInfo mCallerInfo;
    private static CallerInfoAsyncQuery.CallerInfo mGroupCallerInfo;
    /**
     * Id of the current talker in a group or crowd call; for group calls it is made to include an
     * urban prefix before the name lookup.
     */
    private String mTalkerId;
    private String mCurrentTitle;
    /**
     * Result of verifyNumberChanged during initScreen; a true value resets the title and makes
     * getPTTFragmentType fall back to the plain PTT type. onResume clears it at the end.
     */
    private boolean mNumberChanged;
    public boolean isMapVisible = false;
    /**
     * Count of crowd participants in JOINED status; 0 makes the header show the idle member text,
     * and it is reset on idle and on disconnect.
     */
    private int mCrowdActiveMembers = 0;
    private boolean mIsCrowdMembersOpen = false;
    /**
     * When true, onDispatchDisconnect dials a call alert to mNumber and clears the flag, so the
     * alert goes out only after the current call has ended.
     */
    private boolean mWaitForPttCallDisconnect = false;
    /**
     * Proximity state, but only kept true while a dispatch call is active.
     */
    private boolean mFaceplant = false;
    private VoiceNote mVoiceNote;
    private LinearLayout mTouchLockOverlay;
    private ImageView mTouchLockImage;
    /**
     * onResume collapses the status bar only when the window does not have focus.
     */
    private boolean mWindowIsFocused = false;
    public boolean mShowDialerAddContacts = false;
    public boolean mShowConversationAddContacts = false;
    private boolean mMuteMode;
    private DialerFragment mDialerFragment;
    private View mDialerView;
    private CrowdMemberListFragment mMemberListFragment;
    private MenuItem mFullDuplexMenuButton;
    private MenuItem mMuteMenu;
    private ConversationListFragment mConversationListFragment;
    private Toast mInvalidNumberToast;
    private MainService.MainServiceBinder mMainServiceBinder;
    private Dispatch ipDispatch;
    private Conversation mConversation;
    private DispatchCall.State mLastDispatchCurrentState;
    private PttCallActionBarFragment mPttCallActionBarFragment;
    /**
     * Starts true and is cleared only at the end of a successful onResume. While true, hardware
     * PTT presses are ignored, a RINGING state relaunches this activity instead of showing the
     * accept screen, and updatePCPTTCallAction leaves the up button alone.
     */
    private boolean mOnPaused = true;
    /**
     * Changed only through enableFullDuplexMode; while true, onKeyDown does not treat PTT keys as
     * PTT presses.
     */
    private boolean mFullDuplexMode;
    private MenuItem mControls = null;
    private Toast mShrLocToast;
    private Toolbar toolbar;
    private PopupWindow mVolumePopup;
    private AudioModeManager mAudioModeManager = null;
    private VolumeFragment mVolumeFragment;
    /**
     * Number whose MyInfo listener is currently registered. verifyNumberChanged compares mNumber
     * with it to decide whether to swap listeners, and onPause unregisters it and sets it to an
     * empty string.
     */
    private String lastNumberRegistered;
    /**
     * mShowControlStatusBeforeCall saves the user's control panel choice when a call forces the
     * panel open; mControlForcedForCall marks that the save happened, so the choice is restored
     * exactly once when the call ends.
     */
    private boolean mShowControlStatusBeforeCall = false;
    private boolean mControlForcedForCall = false;
    /**
     * Pending capability check for the audio quality indicator; cancelled on every state change
     * and in onDestroy so a late result cannot rewrite the title for a state that has passed.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncAudioQuality;
    private Crowd mCrowd;
    
    /**
     * Which tone stopRinging has to stop: none, the incoming ring tone, or the outgoing ringback
     * tone.
     */
    private final int FD_NORING = 0;
    private final int FD_RINGING = 1;
    private final int FD_RINGBACK = 2;

    /**
     * Set to FD_RINGING in the RINGING state and to FD_RINGBACK when a full duplex call is dialed;
     * stopRinging puts it back to FD_NORING.
     */
    private int mFDRingStatus = FD_NORING;
	/**
	 * Holds the sharing value the user asked for with the last location toggle, which is the
	 * inverse of the conversation's current setting.
	 */
	public boolean userLocationSharing = true;
	/**
	 * Set in onCreate, so getInstance returns the most recently created screen.
	 */
	private static PrivateCallActivity sInstance;
	/**
	 * Created lazily by initLocationStatusChecker and set to null in onPause after its updates are
	 * removed, so the next check after a resume builds and registers a fresh callback.
	 */
	private LocationCallback mLocCallBack = null;
	/**
	 * Static so the stop in onPause pairs with the start made in onResume.
	 */
	private static boolean mProximitySensorStarted = false;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Error code of the last failed Google API connection, or SERVICE_DISABLED before any failure;
	 * onLocationToggle passes it to the Play services error dialog.
	 */
	private int mGoogleApiStatus = ConnectionResult.SERVICE_DISABLED;
	/**
	 * mShowMap holds map drawing that waits for storage permission; mStorageRunnable holds work
	 * queued by requestStorageTo until the same permission is granted. A denial drops both.
	 */
	private Runnable mShowMap;
	private Runnable mStorageRunnable;
	
    /**
     * Receives every dispatch event registered in onCreate. It is created when the activity object
     * is built, so it is bound to the thread that creates the activity, and all UI updates in
     * these cases run there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() has been called are dropped, so no views or
            // fragments are touched during teardown.
            if (PrivateCallActivity.this != null && (PrivateCallActivity.this != null && (!isFinishing()))) {
                switch (msg.what) {
                    case DISPATCH_STATE_CHANGED:
                        OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
                        onDispatchStateChanged((AsyncResult) msg.obj);
                        break;
                    case DISPATCH_DISCONNECT:
                        OLog.v(TAG, "handleMessage, DISPATCH_DISCONNECT");
                        stopRinging();
                        onDispatchDisconnect((AsyncResult) msg.obj);
                        break;
                    case DISPATCH_CALL_STATUS:
                        OLog.v(TAG, "handleMessage, DISPATCH_CALL_STATUS");
                        // Call status only matters for a live connection: group connections report
                        // a talker id, and crowd connections also report participant status.
                        DispatchCall call = ipDispatch.getForegroundDispatchCall();
                        DispatchConnection c = call.getConnection();
                        if(c!=null && c.isAlive()){
                            if (c instanceof GroupCallConnection) {
                                mTalkerId = ((GroupCallConnection) c).getTalkerId();
                                if (mTalkerId!=null){
                                    mGroupCallerInfo = null;
                                    // Talker ids without an urban part get the own urban id and a
                                    // "*" in front, so for example talker "45" with own urban id
                                    // "123" becomes "123*45", the same form the caller info lookup
                                    // is given for other dispatch numbers.
                                    if (!DispatchNumberUtils.isUrbanPresent(mTalkerId)){
                                        mTalkerId = DispatchNumberUtils.getOwnUrbanId() + "*"+ mTalkerId;
                                    }                                
                                    // The name lookup is asynchronous and lands in onQueryComplete
                                    // with GROUP_CALL_QUERY_TOKEN; clearing mGroupCallerInfo first
                                    // makes the header show the raw talker id until the name
                                    // arrives.
                                    getGroupCallerName(mTalkerId);
                                    if (DispatchNumberUtils.getOwnUrbanId() != null) {
                                        OLog.v(TAG, "Talker Id is:"+mTalkerId+" and Own UrbanId is:"+DispatchNumberUtils.getOwnUrbanId());
                                    }
                                }
                            } else if (isCrowdCall() && (c instanceof CrowdCallConnection)) {
                                // Participants are counted before mTalkerId is replaced, so the
                                // count marks the talker stored by the previous status message as
                                // joined.
                                updateNumberOfActiveMembersInCrowdCall((CrowdCallConnection) c);
                                mTalkerId = ((CrowdCallConnection) c).getTalker();
                                mGroupCallerInfo = null;
                                if (mTalkerId!=null){
                                    getGroupCallerName(mTalkerId);
                                }
                            }
                        }
                        
                        break;
                    // Scores are shown only while this side is talking and the PTT fragment
                    // exists; a message without a result is logged and ignored.
                    case AUDIO_QUALITY_SCORE:
                        if(PttUtils.isPttTalking() && mPttCallActionBarFragment != null) {
                            AsyncResult result = (AsyncResult) msg.obj;
                            if (result == null) {
                                OLog.e(TAG, "handleMessage, AsyncResult in Message is null for Call Quality Indicator" );
                                break;
                            }
                            AudioQuality audioQuality = (AudioQuality) result.result;
                            updateUiAudioQuality(audioQuality);
                        }
                        break;
                    // Code 6 is registered through registerForAffiliationChanged. Icons are
                    // refreshed as out of call, and if the PTT key is still held on a talkgroup
                    // that is now joined, the button is kept pressed so the UI matches the held
                    // key.
                    case 6: // affiliation changed
                        updatePCPTTCallAction(false);
                        if(mMainServiceBinder != null && mMainServiceBinder.getIsPttPressed() && PttUtils.isValidGroupNumber(mNumber) && PttUtils.isTalkgroupJoined(mNumber))
                            mPttCallActionBarFragment.adjustPttButton(true, false);
                        break;
                    // The received location is only logged here; the map is drawn from the
                    // location attached to the newest conversation event, so nothing is shown
                    // unless that event carries a location and the conversation list fragment
                    // exists.
                    case LOC_AVAILABLE:
                        if(isMapVisible){
                            AsyncResult arloc = (AsyncResult) msg.obj;
                            if (arloc == null) {
                                OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                                break;
                            }
                            SharedLocation loc_received = (SharedLocation) arloc.result;
                            SharedLocationMessage slm = new SharedLocationMessage(loc_received);
                            OLog.d(TAG, "Receiver: location is received:"+slm.getLatitude() +":"+ slm.getLongitude());
                            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
                            ConversationEvent newestEvent = conversationEventDAO.getNewestEvent(
                                    PrivateCallActivity.this, mConversation);
                            LocationInfo location = newestEvent.getLocation(PrivateCallActivity.this);
                            if (location != null && 
                                    mConversationListFragment != null) {
                                Bitmap callerPhoto = mConversationListFragment.getCallerPhoto();
                                // A null name makes showMapScreen label the marker with mNumber.
                                String callerName = mCallerInfo != null ? mCallerInfo.name : null;
                                setMapScreen(location, callerPhoto, callerName);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. Each callback funnels into
     * refreshCrowdCall, which reruns the crowd caller query only when the reported address is this
     * screen's number, so events for other crowds are ignored.
     */
    private CrowdManager.CrowdManagerListener mCrowdManagerListener = new AbstractCrowdManagerListener() {
		
		@Override
		public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
		    if(ex == null) {
		        refreshCrowdCall(crowdAddress);
		    }
		}
		
		@Override
		public void onCrowdCreated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            // Creation and the full query only refresh while this screen shows a crowd call.
            if(ex == null && isCrowdCall()) {
                refreshCrowdCall(crowdAddress);
            }
		}
		
		@Override
		public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException ex) {
		    // The completed query reports no address, so the check runs against mNumber itself.
		    if(ex == null && isCrowdCall()) {
		        refreshCrowdCall(mNumber);
		    }
		}
		
		@Override
		public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException ex) {
			if(ex == null) {
			    refreshCrowdCall(crowdAddress);
		    }
		}
		
		// A failed delete refreshes the crowd only when a data connection exists; without one the
		// user gets a toast and the view is left as it was.
		@Override
        public void onDeleteCrowdResultReceived (String crowdAddress, CrowdManager.CrowdManagerException ex) {
		    if(ex != null) {
                if (!checkNoDataConnection()) {
                    refreshCrowdCall(crowdAddress);
                }
		    } else {
		        refreshCrowdCall(crowdAddress);
		    }
        }
		
		// Example: crowdAddress equal to mNumber restarts the crowd query under
		// CROWD_CALL_QUERY_TOKEN, and onQueryComplete then replaces mCallerInfo and rebuilds the
		// header; any other address, or null, does nothing.
		private void refreshCrowdCall(String crowdAddress) {
		    if(crowdAddress != null && crowdAddress.equals(mNumber)) {
		        CallerInfoAsyncQuery.startQueryForCrowdGroup(CROWD_CALL_QUERY_TOKEN,
		                PrivateCallActivity.this, crowdAddress, PrivateCallActivity.this, null);
		    }
		}

        // Returns true when there is no connection; the toast goes through runOnUiThread so it is
        // shown on the main thread whichever thread delivers the crowd callback.
        private boolean checkNoDataConnection() {
            boolean result = false;
            if (!MainService.hasConnection(PrivateCallActivity.this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApp.getInstance()
                                .getApplicationContext(),
                                getString(R.string.no_data_connection),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                result = true;
            }
            return result;
        }
		
	};

    /**
     * Separate handler used only to rebuild the header after a MyInfo name change.
     */
    private Handler mUpdateViewHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIEW_MSG:
                    updateHeader();
                    break;
                default:
                    break;
            }
        }
    };

	/**
	 * Keeps one location-status control event in the conversation in step with what sharing can
	 * actually do. It only runs for non-crowd calls while PTT is not on and the device is location
	 * capable; otherwise it just refreshes the icon. The target status is Waiting when sharing is
	 * wanted and possible but no fix exists yet, Activated when a fix exists, and Deactivated when
	 * sharing is not wanted or not possible.
	 */
	private void refreshLocationStatus() {
		if(!isCrowdCall() && !PttUtils.isPttOn() && CapabilityManager.getInstance(this).isSelfLocationCapable()){

		    if (areServicesAvailable() && !TextUtils.isEmpty(mNumber)) {
		    	boolean canShare;
		        boolean wantToShare;
		        
		        ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
		        ConversationEvent lastStatus = conversationEventDAO.getNewestLocationEvent(
		                this, mConversation);
		        ConversationEvent newestEvent = conversationEventDAO.getNewestEvent(this, mConversation);
		        
		        // canShare needs device location on and location permission; wantToShare needs the
		        // global preference and the conversation's own sharing switch, with a null
		        // conversation counting as not wanted.
		        canShare = (isPhoneLocationOn(getApplicationContext()) && PermissionManager.hasLocationPermissions(this));
		        wantToShare = (getGlobalLocationSharing() && mConversation != null && mConversation
		                .isShareLocationEnabled());
		        if (wantToShare && canShare) {
		        	// With no location event at all, Waiting or Activated creates the first one;
		        	// the Deactivated branch below does nothing in that case, so a conversation
		        	// that never shared gets no deactivation entry.
		        	if (sOwnLoc == null) {	// No location received yet, sharing is still waiting for it.
		        		if (lastStatus  == null) {
			                ConversationEvent locationEvent = new ConversationEvent();

			                locationEvent.setType(ConversationEvent.EventType.Control);
			                locationEvent.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingWaiting.getValue());
			                conversationEventDAO.addEvent(this, mConversation, locationEvent);
		        		} else {
		        			// An existing event already in the target status is left alone, so
		        			// repeated refreshes do not add duplicates.
		        			if (lastStatus.getSubtype() != ConversationEvent.EventControlSubtype.LocationSharingWaiting.getValue()) {
			        			// If the latest location event is also the newest event overall,
			        			// its subtype is rewritten in place, so quick toggles collapse
			        			// into one entry. Otherwise a new event is appended so the change
			        			// appears after the later messages. Example: newest location event
			        			// Activated, a message after it, sharing switched off: a new
			        			// Deactivated event is added rather than editing the old one.
			        			if (lastStatus.getId() == newestEvent.getId()) {
			        				lastStatus.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingWaiting.getValue());
				                    conversationEventDAO.updateEvent(this, lastStatus);
			        				
			        			} else {
			        				ConversationEvent locationEvent = new ConversationEvent();

			                        locationEvent.setType(ConversationEvent.EventType.Control);
			                        locationEvent.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingWaiting.getValue());
			                        conversationEventDAO.addEvent(this, mConversation, locationEvent);
			        			} 
		        				
		        			}
		        		}
		        	} else {
		        		if (lastStatus  == null) {
			                ConversationEvent locationEvent = new ConversationEvent();

			                locationEvent.setType(ConversationEvent.EventType.Control);
			                locationEvent.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingActivated.getValue());
			                conversationEventDAO.addEvent(this, mConversation, locationEvent);
		        		} else {
		        			if (lastStatus.getSubtype() != ConversationEvent.EventControlSubtype.LocationSharingActivated.getValue()) {
			        			if (lastStatus.getId() == newestEvent.getId()) {
			        				lastStatus.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingActivated.getValue());
				                    conversationEventDAO.updateEvent(this, lastStatus);
			        				
			        			} else {
			        				ConversationEvent locationEvent = new ConversationEvent();

			                        locationEvent.setType(ConversationEvent.EventType.Control);
			                        locationEvent.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingActivated.getValue());
			                        conversationEventDAO.addEvent(this, mConversation, locationEvent);
			        			} 
		        			} 		        			
		        		}
		        	}
		        	
		        } else {	// Currently share location is not able
		        	// Deactivation is recorded only when an earlier location event exists, with
		        	// the same rewrite-or-append rule as above.
		        	if (lastStatus != null) {
        			if (lastStatus.getSubtype() != ConversationEvent.EventControlSubtype.LocationSharingDeactivated.getValue()) {
                        if (lastStatus.getId() == newestEvent.getId()) {
	                        lastStatus.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingDeactivated.getValue());
	                        conversationEventDAO.updateEvent(this, lastStatus);
                        } else {
                            ConversationEvent locationEvent = new ConversationEvent();

                            locationEvent.setType(ConversationEvent.EventType.Control);
                            locationEvent.setSubtype(ConversationEvent.EventControlSubtype.LocationSharingDeactivated.getValue());
                            conversationEventDAO.addEvent(this, mConversation, locationEvent);
                        }
		        		}
		        	}
			
		        }
        		// The icon is refreshed on every path through this method, whether or not a status
        		// event was written.
        		refreshLocationIcon();

            } else {
                OLog.v(TAG, "Can't refresh location status. Google Play Services are not available.");
                refreshLocationIcon();
            }
            	                
		} else {
            OLog.v(TAG, "Can't refresh location status.");
            refreshLocationIcon();
        }
    }

    /**
     * Defaults to true when the setting was never saved.
     */
    private boolean getGlobalLocationSharing() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preferences_share_location", true);
    }

    /**
     * Results come back through onQueryComplete with GROUP_CALL_QUERY_TOKEN.
     */
    private void getGroupCallerName(String number) {
        CallerInfoAsyncQuery
                .startQuery(GROUP_CALL_QUERY_TOKEN, this, number, this, null);
    }

    /**
     * Unwraps the state carried by a DISPATCH_STATE_CHANGED message.
     */
    private void onDispatchStateChanged(AsyncResult result) {
        DispatchCall.State state = (DispatchCall.State) result.result;
        OLog.v(TAG, "onDispatchStateChanged, state = " + state);
        onDispatchStateChanged(state);
    }
        
    /**
     * Central reaction to a dispatch state. It is reached from mHandler, from onResume with the
     * binder's current state, and from updateHeader when that method sees a different state. Any
     * pending audio quality check is cancelled first so its result cannot land on the title of a
     * later state.
     */
    private void onDispatchStateChanged(DispatchCall.State state) {
        
        refreshLocationIcon();
        if (mAsyncAudioQuality != null) {
            mAsyncAudioQuality.cancel(false);
        }
        
        switch (state) {
            // The show-when-locked flag is dropped at idle unless the keyguard is in restricted
            // input mode, in which case the screen stays usable over the lock screen.
            case IDLE_OR_DISCONNECTED:
                setPttButtonText(R.string.ptt_push_to_talk_btn);
                enableFullDuplexMode(false);
                mAcceptFullDuplexScreenShown = false;
                if(!needShowInCallScreen()){
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
                mCrowdActiveMembers = 0;
                if (mConversationListFragment != null) {
                    mConversationListFragment.clearMapPreviews();
                }


                break;
            // Location tracking is started while connecting so a fix may be ready when the TALKING
            // case sends sOwnLoc.
            case CONNECTING:
                initLocationStatusChecker();
                setPttButtonText(R.string.ptt_status_connecting);
                break;
            // Volume control is disabled while talking, and the own location is sent once per talk
            // burst if a fix exists; with sOwnLoc null nothing is sent.
            case TALKING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_TALKING");
                setPttButtonText(R.string.ptt_status_talking);
                updateAudioQualityIndication();
                if (mVolumeFragment != null) {
                    mVolumeFragment.enableVolumeControl(false);
                }
                
                sendLocationInfo(sOwnLoc);
                break;
            // The Google API client is only built and connected here if none exists yet and device
            // location is on.
            case LISTENING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_LISTENING");
                setPttButtonText(R.string.ptt_status_listening);
                if (isPhoneLocationOn(this) && (mGoogleApiClient == null)) {
                	initializeGoogleApi();
                }
                break;
            // After an inhibit state, volume control comes back unless a Bluetooth device is
            // connected and the user chose to use it.
            case TALK_INHIBIT:
            case LISTEN_INHIBIT:
                setPttButtonText(R.string.ptt_push_to_talk_btn);
                if (mVolumeFragment != null && (!NDMAudioManager.getInstance().isBluetoothConnected() || !NDMAudioManager.getInstance().getUserWantBT())) {
                    mVolumeFragment.enableVolumeControl(true);
                }
                break;
            case REMOTE_RINGING:
                break;
            // Incoming full duplex request. If the screen is paused, this activity is relaunched
            // with the accept action and the case ends; onNewIntent skips initScreen for that
            // action, and the following onResume calls this method again with the current state
            // and mOnPaused already false, so the accept flow continues there.
            case RINGING:
                if (!mAcceptFullDuplexScreenShown) {
                    CapabilityManager.getInstance(this).updateFDCapabilityAtReceiving(mNumber);
                    if(mOnPaused)
                    {
                        Intent intent = new Intent(this, PrivateCallActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.setAction("com.motorola.ptt.ACTION_SHOW_ACCEPT_FULL_DUPLEX_DIALOG");
                        startActivity(intent);
                        break;
                    }

                    DispatchCall call = ipDispatch.getForegroundDispatchCall();
                    DispatchConnection c = call.getConnection();
                    mFDRingStatus = FD_RINGING;
                    // The tone played depends on whether the call was in an inhibit state with a
                    // live connection just before ringing; stopRinging later stops it because
                    // mFDRingStatus is FD_RINGING.
                    if (c != null && c.isAlive()
                            && (mLastDispatchCurrentState == DispatchCall.State.TALK_INHIBIT 
                                || mLastDispatchCurrentState == DispatchCall.State.LISTEN_INHIBIT)) {
                        MDTAudioSystem.getInstance().startTone(24);
                    } else {
                        MDTAudioSystem.getInstance().startTone(25);
                    }
                    showAcceptFullDuplexScreen();
                }
                break;
            // Full duplex has started: the ring stops, the start time is taken and mute is reset.
            // An existing full duplex screen is told to switch to its in-call view; otherwise a
            // new one is started in in-call mode.
            case FULL_DUPLEX:
                stopRinging();
                MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                mFDCallStartTime = System.currentTimeMillis();
                mFDCallMuted = false;
                FullDuplexActivity fullDuplexActivity = FullDuplexActivity.getInstance();
                if (fullDuplexActivity != null) {
                    fullDuplexActivity.showInCallUi(mFDCallStartTime);
                } else {
                    showFullDuplexCall(false);
                }
                break;
            default:
                OLog.e(TAG, "onDispatchStateChanged, foreground CallState = UNKNOWN");
                break;
        }

        // Every state except idle puts the PTT action bar and menus into their in-call form.
        if(state.equals(DispatchCall.State.IDLE_OR_DISCONNECTED))
            updatePCPTTCallAction(false); 
        else 
            updatePCPTTCallAction(true); 

        // The state is stored before updateHeader runs, so updateHeader sees no change and does
        // not call back into this method.
        mLastDispatchCurrentState = state;
        updateHeader(state);
    }

	/**
	 * Sends only when there is a target number, sharing is allowed for this conversation, the call
	 * is not a crowd call and a fix exists.
	 */
	private void sendLocationInfo(Location location) {
		if(!TextUtils.isEmpty(mNumber) && isSendLocationEligible() &&  !isCrowdCall() && location != null){
	
			SharedLocation ownLocation = new SharedLocation(location);
			IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
		    phone.sendLocation(mNumber, ownLocation);
		}
	}

	/**
	 * All five conditions must hold: a number, the global preference, a location-capable device,
	 * sharing enabled on mConversation, and device location on.
	 */
	private boolean isSendLocationEligible(){
		return (mNumber != null) && getGlobalLocationSharing()
				&& CapabilityManager
						.getInstance(this).isSelfLocationCapable()
				&& mConversation.isShareLocationEnabled() && isPhoneLocationOn(this);
	}

    /**
     * Hides the map, removes its fragment and drops mMap, so the next setMapScreen builds a new
     * fragment and waits for getMapAsync again; the conversation view is shown in its place.
     */
    public void removeMapScreen() {
        isMapVisible = false;

        View mapScreen = findViewById(R.id.map_space);
        if (mapScreen != null) {
            mapScreen.setVisibility(View.GONE);

            if (mMapFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.remove(mMapFragment);
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state has been saved.
                fragmentTransaction.commitAllowingStateLoss();
                mMapFragment = null;
                mMap = null;
            }
        }

        View convScreen = findViewById(R.id.conversation_frame);
        if (convScreen != null) {
            convScreen.setVisibility(View.VISIBLE);
        }

    }
    
	/**
	 * Location tracking can start only once the client is connected, so the checker runs from
	 * here.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		initLocationStatusChecker();
	}
	
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	
    	// Stored so onLocationToggle can show the matching Play services error dialog later.
    	mGoogleApiStatus = connectionResult.getErrorCode();
		OLog.w(TAG, "Failed to connect to Google Play Services. Cause: " + connectionResult.toString());
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution()) {
            // The resolution screen reports back through onActivityResult with
            // REQUEST_LOCATION_ERROR, where a successful result reconnects.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, REQUEST_LOCATION_ERROR);
                // Thrown if Google Play services canceled the original
                // PendingIntent
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                OLog.e(TAG, "Unable to retry connection: ", e);
            }
        } else {
            OLog.e(TAG, "Unable to connect to Google Play Services.");
        }

    }

	@Override
    public void onConnectionSuspended(int cause) {
		OLog.w(TAG, "Google Play Services were suspended. Cause: " + cause);
    }

	/**
	 * Checks that Play services are installed and usable, which is separate from
	 * areServicesConnected: the client may still be disconnected.
	 */
	public boolean areServicesAvailable() {
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		return (googleApi.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);		
	}

	private boolean areServicesConnected() {
		return ((mGoogleApiClient != null) && mGoogleApiClient.isConnected());
	}
	
	/**
	 * Overwrites sOwnLoc with the fused provider's last known location, which can be null; without
	 * permission nothing changes.
	 */
	private void updateLastLocation() {

		if (!PermissionManager.hasLocationPermissions(this)) {
			OLog.v(TAG, "Can't get location. Permission has NOT been granted.");		
		} else if (areServicesAvailable()) {
			sOwnLoc = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reconnects only after a successful resolution and only when the client exists and is
		// neither connected nor connecting, so a connection already in progress is not started
		// twice.
		if (requestCode == REQUEST_LOCATION_ERROR) {
			if (resultCode == RESULT_OK) {
				if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
					initializeGoogleApi();
				}				
			}
		}
	}
	
	
    /* Besides the conversation list and member list fragments,
     * a map fragment view is also added
     */
    void setMapScreen(LocationInfo location_co, final Bitmap cirPhoto, final String name) {   
        
        // The work is kept in mShowMap so it can be replayed after the storage permission is
        // granted. It is cleared once the map is drawn, so it is not replayed after that.
        final LocationInfo location = location_co;
        // The runnable is stored before it is run so that showMapScreen, finding storage
        // permission missing, can leave it in place for onRequestPermissionsResult to replay.
        mShowMap = new Runnable() {
            @Override
            public void run() {
                // The map fragment is added once into map_space and reused for later locations
                // until removeMapScreen drops it.
                if (mMapFragment == null) {
                    mMapFragment = SupportMapFragment.newInstance();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.map_space, mMapFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                // A cached map draws at once; otherwise drawing waits for getMapAsync, which also
                // caches the map for the next call.
                if (mMap != null) {
                    showMapScreen(location, cirPhoto, name);
                } else {
                    mMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            mMap = map;
                            showMapScreen(location, cirPhoto, name);
                        }
                    });
                }
            }
        };
        // runOnUiThread runs the work immediately when already on the main thread and posts it
        // otherwise.
        runOnUiThread(mShowMap);
    }
    
    /**
     * Draws the peer's marker and frames the camera. Without storage permission it only logs;
     * mShowMap stays set on that path, so a later grant reported under REQUEST_STORAGE_PERMISSION
     * replays the drawing.
     */
    private void showMapScreen(LocationInfo location_co, final Bitmap cirPhoto, final String nameFromCallLogDb) {

		if (!PermissionManager.hasStoragePermissions(this, REQUEST_STORAGE_PERMISSION)) {		
			OLog.v(TAG, "Storage permission has NOT been granted.");	
		} else {		
	        final LatLng callerLoc;
	
	        String callerName;
	        if (nameFromCallLogDb == null) {
	            callerName = mNumber;
	        } else {
	            callerName = nameFromCallLogDb;
	        }
	        
	        // 0,0 stands for no own fix here, so an own fix at exactly latitude 0 and longitude 0
	        // is treated as unknown and left out of the camera bounds.
	        double myLatitude = 0, myLongitude = 0;
	        if (sOwnLoc != null) {
	            myLatitude = sOwnLoc.getLatitude();
	            myLongitude = sOwnLoc.getLongitude();
	        }
	        
	        mShowMap = null;
	        // Clearing removes the previous marker, so each received location shows a single pin.
	        mMap.clear();
	        final LatLngBounds.Builder builder;

	        View dialerScreen = findViewById(R.id.dialer_fragment);
	        if (dialerScreen != null) {
	            dialerScreen.setVisibility(View.GONE);
	        }

	        View convScreen = findViewById(R.id.conversation_frame);
	        if (convScreen != null) {
	            convScreen.setVisibility(View.GONE);
	        }

	        View mapScreen = findViewById(R.id.map_space);
	        if (mapScreen != null) {
	            mapScreen.setVisibility(View.VISIBLE);
	            isMapVisible = true;
	        }
	        if (PermissionManager.hasLocationPermissions(this)) {
	            mMap.setMyLocationEnabled(true);
	        }
	        // This marker is the peer's location; the info window adapter compares against it to
	        // decide which window to fill.
	        final Marker myMarker = mMap
	                .addMarker(new MarkerOptions().position(new LatLng(location_co.getLatitude(),
	                        location_co.getLongitude())));

	        callerLoc = new LatLng(location_co.getLatitude(), location_co.getLongitude());
	        // Both points frame the view only when device location is on and an own fix is known;
	        // otherwise the bounds hold just the peer.
	        if (isPhoneLocationOn(getApplicationContext()) && (myLatitude != 0 || myLongitude != 0)) {
	            LatLng myLoc = new LatLng(myLatitude, myLongitude);
	            builder = new LatLngBounds.Builder().include(callerLoc).include(myLoc);
	        } else {
	            builder = new LatLngBounds.Builder().include(callerLoc);
	        }
	        
	        // Runs on the first camera change only. It animates to the bounds (300 by 300 pixels,
	        // padding 10), removes itself, and then moves to the peer at zoom 15; removing the
	        // listener before moveCamera keeps that move from triggering it again.
	        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	
	            @Override
	            public void onCameraChange(CameraPosition position) {
	
	                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 300, 300,
	                        10));
	
	                mMap.setOnCameraChangeListener(null);
	
	                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(callerLoc, 15);
	                mMap.moveCamera(cameraUpdate);
	
	            }
	        });
	        // Tapping the info window opens the location in any app that handles geo URIs.
	        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	            @Override
	            public void onInfoWindowClick(Marker marker) {
	
	                LatLng mapLocation = marker.getPosition();
	
	                // Locale.ENGLISH keeps a dot as the decimal separator; %f prints six decimals,
	                // so latitude 12.5 and longitude 3.25 give
	                // geo:12.500000,3.250000?z=17&q=12.500000,3.250000.
	                String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=17&q=%f,%f",
	
	                mapLocation.latitude, mapLocation.longitude, mapLocation.latitude,
	                        mapLocation.longitude);
	                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
	                        Uri.parse(uri));
	                startActivity(intent);
	            }
	        });
	
	        final LocationInfo location = location_co;
	
	        final String nameToShow = callerName;
	        // Returns a complete custom window. A missing description triggers a location lookup,
	        // and the description is read again right after it; if it is still null the location
	        // line stays empty.
	        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
	
	            @Override
	            public View getInfoWindow(Marker marker) {
	                View pinInfoView = getLayoutInflater().inflate(R.layout.info_window, null);
	                TextView cName = (TextView) pinInfoView.findViewById(R.id.name);
	                TextView cLocation = (TextView) pinInfoView.findViewById(R.id.location);
	                ImageView cPhoto = (ImageView) pinInfoView.findViewById(R.id.photo);
	
	                if (location.getDescription() == null) {
	                    new LocationDAO().locationLookup(PrivateCallActivity.this, location);
	                }
	
	                // Only the peer's marker gets the name and photo; any other marker gets the
	                // inflated layout with nothing filled in.
	                if (marker.equals(myMarker)) {
	                    cName.setText(nameToShow);
	                    cPhoto.setImageBitmap(cirPhoto);
	                    if (location.getDescription() != null) {
	                        cLocation.setText(location.getDescription());
	                    }
	                }
	                return pinInfoView;
	            }
	
	            @Override
	            public View getInfoContents(Marker marker) {
	                // Because getInfoWindow always returns a view, the map library never uses this
	                // contents callback.
	                return null;
	            }
	        });
	
	        // The window opens at once, and the PTT bar is reset and brought back to the state of
	        // the last dispatch state seen.
	        myMarker.showInfoWindow();
	        resetPttFragment();
	        if (mLastDispatchCurrentState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
	            updatePCPTTCallAction(false);
	        } else {
	            updatePCPTTCallAction(true);
	        }
	    }
	}

	/**
	 * Starts fused location updates for this conversation once the client is connected. Without
	 * permission it switches sharing off for a saved conversation (id not -1) and stops. Updates
	 * are only requested when sharing is wanted, the call is not a crowd call and the screen is
	 * not finishing.
	 */
	private void initLocationStatusChecker() {

        boolean wantToShare = false;
        
        if (!areServicesConnected()) {
        	OLog.v(TAG, "Location Status Checker couldn't be started");
        	return;
		} 
        
        if (!PermissionManager.hasLocationPermissions(this)) {
            OLog.v(TAG, "Location permission has NOT been granted.");
            if (mConversation != null && mConversation.getId() != -1) {
                ConversationDAO conversationDAO = new ConversationDAO();
                conversationDAO.setShareLocationEnabled(this, mConversation, false);
            }
            refreshLocationIcon();
            return;
		}
        
        wantToShare = (getGlobalLocationSharing() && mConversation != null && mConversation
                .isShareLocationEnabled());

        if (wantToShare && !isCrowdCall() && !isFinishing()) {
        	
        	if (mLocCallBack == null) {
	        	OLog.v(TAG, "Location Status Checker started");
	        	// Created once per resume, because onPause removes it and sets it to null.
	        	mLocCallBack = new LocationCallback() {

	        		@Override
	        		public void onLocationAvailability(LocationAvailability locationAvailability) {
	        			refreshLocationStatus();
	        		}
	        		
	        		@Override
	        		public void onLocationResult(LocationResult result) {
	        			Location lastLocation = result.getLastLocation();
	        			if (lastLocation != null) {
	        				// The first fix of a session is sent to the peer straight away, before
	        				// sOwnLoc is set, so sendLocationInfo receives it as a non-null
	        				// argument.
	        				if (sOwnLoc == null) {
	        					sendLocationInfo(lastLocation);
	        				}
		        			sOwnLoc = lastLocation;
		        			// In high accuracy mode the callback removes its own updates after a
		        			// fix and refreshes the status, so high accuracy behaves as a one-shot
		        			// request; the next call of this method then chooses the mode again.
		        			if (sLocationMode == LocationRequest.PRIORITY_HIGH_ACCURACY) {
		        				if ((mLocCallBack != null) && areServicesConnected()) {
                                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocCallBack);
		        					refreshLocationStatus();
		        				}
		        			}
	        			}
	        		
	        		}
	        	};
        	}

        	LocationRequest locationRequest = LocationRequest.create();
        	locationRequest.setFastestInterval(FASTEST_LOC_INTERVAL);
    		
    		// Mode choice: with no earlier request or no fix yet, high accuracy every 5 s. After
    		// that, balanced power every 10 s on Wi-Fi, otherwise high accuracy again. Example:
    		// the first call gives high accuracy, a fix arrives and stops the updates, and the
    		// next call on Wi-Fi requests balanced power.
    		if ((sLocationMode == 0) || (sOwnLoc == null)) {
    			locationRequest.setInterval(HIGH_ACCURACY_INTERVAL);
    			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    			sLocationMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
    		} else {
    			if (NetworkUtils.isNetworkConnected(this, ConnectivityManager.TYPE_WIFI)) {
    				locationRequest.setInterval(BALANCED_POWER_INTERVAL);
	    			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	    			sLocationMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	    		} else {
	    			locationRequest.setInterval(HIGH_ACCURACY_INTERVAL);
	    			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    			sLocationMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
	    		}
    		}

    		// The connection is checked again just before requesting; if it has dropped, the
    		// client reconnects and onConnected brings control back to this method.
    		if (areServicesConnected()) {
	    		LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, locationRequest, mLocCallBack, null);
    			updateLastLocation();
    			refreshLocationStatus();
    		} else {
				initializeGoogleApi();
			}
            
        }
        
    }

    /**
     * Queues work that needs storage permission. With permission it is posted with no delay, so it
     * runs after the current message, and true is returned. Without it false is returned and the
     * runnable waits for onRequestPermissionsResult.
     */
    public boolean requestStorageTo(Runnable runnable) {
    	boolean result;
    	
    	mStorageRunnable = runnable;
    	
    	if (!PermissionManager.hasStoragePermissions(this, REQUEST_STORAGE_PERMISSION)) {
			OLog.v(TAG, "Storage permission has NOT been granted.");	
			result = false;
    	} else {
            if (mStorageRunnable != null) {
                new Handler().postDelayed(mStorageRunnable, 0);
            }
            result = true;
    	}
    	
    	return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // A grant turns sharing on for a known conversation and starts tracking if Play
                // services are available; otherwise the client is initialized, and tracking starts
                // later from onConnected.
                if (PermissionManager.verifyPermissions(grantResults)) {
        			OLog.v(TAG, "Location permission has now been granted.");	
        			if (!TextUtils.isEmpty(mNumber)) {
        			    new ConversationDAO().setShareLocationEnabled(this, mConversation, true);
        			}
        			if (areServicesAvailable()) {
        				initLocationStatusChecker();
        			} else {
            			initializeGoogleApi();
        			}
        			
        		} else {
        			// A denial turns sharing off for a known conversation, shows a warning only
        			// when the user chose not to be asked again, and records location as disabled
        			// in the statistics.
        			OLog.v(TAG, "Location permission was NOT granted.");
        			if (!TextUtils.isEmpty(mNumber)) {
        			    new ConversationDAO().setShareLocationEnabled(this, mConversation, false);
        			}
        			if (PermissionManager.isLocationNeverAskAgainChecked(this)) {
        				PermissionManager.showLocationWarning(this);				
        			} 
        			StatisticsLogger.getInstance().setLocationEnabled(false); 
        		}
                break;
            }
            case REQUEST_STORAGE_PERMISSION:
                // Replays the map drawing and the queued storage work. The queued work is cleared
                // after posting so it runs once; mShowMap is cleared by showMapScreen itself when
                // it draws.
                if (PermissionManager.verifyPermissions(grantResults)) {
        			OLog.v(TAG, "Storage permission has now been granted.");	
        			// show the pending map screen now that permission is granted
        			if(mShowMap != null)
        			{
        				runOnUiThread (mShowMap);
        			}
                    if (mStorageRunnable != null) {
                        new Handler().postDelayed(mStorageRunnable, 0);
                        mStorageRunnable = null;
                    }
        		
        		} else {
        			OLog.v(TAG, "Storage permission was NOT granted.");
        			if (PermissionManager.isStorageNeverAskAgainChecked(this)) {        				
        				PermissionManager.showStorageWarning(this);
        			}
        			// A denial drops both pending actions, so a later grant obtained some other
        			// way does not replay them.
        			mShowMap = null;
        			mStorageRunnable = null;
                   
        		}
                break;

            case REQUEST_CONTACTS_PERMISSION:
                // A grant continues the add-contact flow that addContactActivity could not finish.
                if (PermissionManager.verifyPermissions(grantResults)) {
                    OLog.v(TAG, "Contact permission has been granted.");	
                    showAddContactActivity();
                } else {
                    OLog.v(TAG, "Contact permission has not been granted to "
                            + "Add contact from");
                    if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                        PermissionManager.showContactsWarning(this);
                    }
                }
                break;

            default: {
        			OLog.v(TAG, "Not checked permission result. requestCode = " + requestCode);	
        	}
        }
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing until the PTT fragment is found in onCreate.
     */
    private void setPttButtonText(int resourceId) {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.setPttButtonText(resourceId);
        }
    }

    /**
     * Shows or auto-answers an incoming full duplex request. A held PTT key is released first, and
     * the window is allowed over the lock screen.
     */
    private void showAcceptFullDuplexScreen() {
        if (mMainServiceBinder != null && mMainServiceBinder.getIsPttPressed()) {
            onPttUp();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        OLog.v(TAG, "Showing accept-fd screen");
        boolean auto_fd_enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preference_auto_fd_call_enabled",false);
        OLog.v(TAG, "auto_fd_enabled is:"+auto_fd_enabled);
        // With automatic full duplex on, the request is accepted after 2000 ms without showing the
        // accept screen; otherwise the accept screen opens and mInFullDuplexAcceptCall stays true
        // until acceptFDCall or rejectFDCall.
        if (auto_fd_enabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ipDispatch.acceptFullDuplex();
                        mFDCaller = false;
                        enableFullDuplexMode(true);
                    } catch (DispatchCallStateException e) {
                        OLog.e(TAG, "Unable to instantiate full duplex call",e);
                    }
                }
            },2000);
        } else {
            mFDCaller = false;
            mInFullDuplexAcceptCall = true;
            showFullDuplexCall(true);        
        }
    }
    
    /**
     * Resets the screen after a dispatch call ends; endCall also calls it directly with a null
     * result when nothing is connected. It dismisses a pending accept screen, clears the full
     * duplex flags, tells the binder no call is in progress, and resets the PTT button, header,
     * lock-screen flag, volume control, crowd count and map previews.
     */
    private void onDispatchDisconnect(AsyncResult r) {
        if (mFullDuplexMode || mInFullDuplexAcceptCall) {
        FullDuplexActivity fda  = FullDuplexActivity.getInstance();
        if (fda != null) {
            fda.dismissAcceptCall();
        }
            mInFullDuplexCall = false;
        mInFullDuplexAcceptCall = false;
        }
        // Set before updateHeader below, so updateHeader sees an unchanged state and does not run
        // onDispatchStateChanged again.
        mLastDispatchCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;

        if (mMainServiceBinder != null) {
            mMainServiceBinder.notifyIncallStatus(null);
        }

        // A call alert queued during the call goes out now that the line is free.
        if (mWaitForPttCallDisconnect) {
            PttUtils.dialCallAlert(this, mNumber);
            mWaitForPttCallDisconnect = false;
        }

        if (mPttCallActionBarFragment != null) {
            // update PTT button UI
            enableFullDuplexMode(false);
            mAcceptFullDuplexScreenShown = false;
            mPttCallActionBarFragment.adjustPttButton(false, true);
            setPttButtonText(R.string.ptt_push_to_talk_btn);
        }

        updatePCPTTCallAction(false);

        if (!TextUtils.isEmpty(mNumber)) {
            updateHeader(DispatchCall.State.IDLE_OR_DISCONNECTED);
        }
        
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (mVolumeFragment != null && (!NDMAudioManager.getInstance().isBluetoothConnected() || !NDMAudioManager.getInstance().getUserWantBT())) {
            mVolumeFragment.enableVolumeControl(true);
        }
        mCrowdActiveMembers = 0;
        if (mConversationListFragment != null) {
            mConversationListFragment.clearMapPreviews();
        }
        }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Each instance registers with the dispatch phone and the crowd manager; onDestroy
		// unregisters the same handler and listener.
		super.onCreate(savedInstanceState);
		OLog.v(TAG, "onCreate");
        sInstance = this;
        
        setContentView(R.layout.private_call);
        
        // These flags let the screen appear over the lock screen, ignore cheek presses and turn
        // the screen on, since it can be opened for an incoming call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        mVoiceNote = VoiceNote.getVoiceNoteInstance();
        
        mTouchLockOverlay = (LinearLayout) findViewById(R.id.touch_lock_overlay);
        mTouchLockImage = (ImageView) findViewById(R.id.touch_lock_image);
        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        ipDispatch = MainApp.getInstance().getIpDispatch();
        // Without the service binder or the dispatch phone nothing here can work, so the activity
        // closes before any registration is made; onDestroy checks ipDispatch before
        // unregistering.
        if(mMainServiceBinder == null || ipDispatch == null)
        {
            super.finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The codes passed here are the ones mHandler.handleMessage switches on.
        ipDispatch.registerForDispatchStateChanged(mHandler, DISPATCH_STATE_CHANGED, null);
        ipDispatch.registerForAffiliationChanged(mHandler, 6, null);
        ipDispatch.registerForDispatchDisconnect(mHandler, DISPATCH_DISCONNECT, null);
        ipDispatch.registerForDispatchCallStatus(mHandler, DISPATCH_CALL_STATUS, null);
        ipDispatch.registerForSharedLocationReceived(mHandler, LOC_AVAILABLE, null);
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);

        // The fragments are looked up before initScreen, which uses the PTT fragment.
        mPttCallActionBarFragment = (PttCallActionBarFragment) getSupportFragmentManager().
                findFragmentById(R.id.ptt_call_action_bar);
        mVolumeFragment = (VolumeFragment) getSupportFragmentManager().
                findFragmentById(R.id.volume_fragment);
        initScreen(getIntent());
        mAudioModeManager = MainApp.getInstance().mAudioModeManager;
        mAudioModeManager.registerListener(this);
    }

	/**
	 * Builds the client only once per activity, with this activity as both connection listener and
	 * failure listener.
	 */
	private synchronized void buildGoogleApiClient() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}
	}

	/**
	 * connect() is asynchronous; the result arrives in onConnected or onConnectionFailed.
	 */
	private void initializeGoogleApi() {
		OLog.v(TAG, "Initializing Google API.");
		buildGoogleApiClient();
		if (!areServicesConnected()) {
			mGoogleApiClient.connect();
		} else {
			OLog.w(TAG, "Fail to connect Google API.");
		}
	}

    private void addContactActivity() {
        // Passing the request code lets a missing permission be requested; a grant resumes the
        // flow through onRequestPermissionsResult.
        if (!PermissionManager.hasContactsPermissions(this,
                REQUEST_CONTACTS_PERMISSION)) {
            /*
             * If we don't have required permissions, we can't proceed to add
             * contact from dialer
             */
            OLog.v(TAG, "Contact permission has not been granted to "
                    + "Add contact from Dialer");
            return;
        }
        showAddContactActivity();
    }

    /**
     * Uses the dialer text when the dialer is visible, otherwise mNumber. An invalid target shows
     * a toast. Numbers without "*" or "#" are converted to dispatch form; a "#" talkgroup number
     * opens the talkgroup editor only on talkgroup-capable devices, and every other number goes to
     * the contact insert screen.
     */
    private void showAddContactActivity() {
        String number = getPrivateCallNumber();
        if (!TextUtils.isEmpty(number)) {
            if (!PttUtils.isValidTargetAddress(number)) {
                showInvalidNumberToast();
            } else {
                if (!number.contains("*") && !number.contains("#")) {
                    number = DispatchNumberUtils.amendNumberToDispatchNumber(number);
                }
                if (number.startsWith("#") && DeviceProfile.mIdenTalkGroupCapable) {
                    Intent groupIntent = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
                    groupIntent.putExtra("edit_talk_group_mode", 1);
                    groupIntent.putExtra("groupNumber", number);
                    startActivity(groupIntent);
                } else {
                    ContactUtils.addContact(this, "insert contact", number);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OLog.v(TAG, "onNewIntent");
        // A request for a target other than the active call is refused with a toast and the
        // current intent is kept.
        if (isAlreadyInCall(intent)) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.error_user_already_in_call),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        } else {
            setIntent(intent);
            // The accept-full-duplex action only replaces the intent; the screen is not rebuilt,
            // so the current conversation stays in place.
            if (!"com.motorola.ptt.ACTION_SHOW_ACCEPT_FULL_DUPLEX_DIALOG".equals(intent.getAction())){
                initScreen(intent);
            }
            
        }
        
        
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Handles hardware PTT and volume keys. PTT keys are consumed whenever they are taken as PTT,
     * including repeats, so holding the key does not reach the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDialerEmpty = false;
        boolean isInvalidNumberInDialer = false;
        boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
       
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) &&
                (event.getRepeatCount() == 0)){
            OLog.v("OMICRON_INT_KPI", "HARD_VOLUME_KEY_DOWN");
        }
        
        // Logging is throttled: repeats 0, 1 and 2 are logged, then every 20th (20, 40 and so on).
        if ((event.getRepeatCount() < 3) || (event.getRepeatCount()%20 == 0)) {
            OLog.v(TAG, "onKeyDown, keyCode=" + keyCode + ", repeatCount=" +
                    event.getRepeatCount() + ", isPttPressed=" +
                    mMainServiceBinder.getIsPttPressed());
        }
        
        boolean isPttKeyPressed = PttUtils.isPttKeycode(keyCode, this);

        // PTT keys are swallowed in a crowd call when the member list reports the crowd inactive;
        // canCrowdPerformPttCall, which may show a dialog, is consulted only when the member list
        // does not already report that.
        if (isCrowdCall() && isPttKeyPressed && ((mMemberListFragment  != null
                && !mMemberListFragment.isCrowdActive() || 
                   !canCrowdPerformPttCall()))) {
            return true;
        }
        
        View dialerScreen = findViewById(R.id.dialer_fragment);
        // On the dialer, an invalid typed number blocks PTT and shows the error and tone at repeat
        // counts 0, 50, 100 and so on while the key is held; an empty dialer leaves the key to the
        // code below.
        if (dialerScreen != null && dialerScreen.getVisibility() == View.VISIBLE) {
			if (mDialerFragment != null && mDialerFragment.getPrivateCallNumber().length() != 0) {
				if (!PttUtils.isValidTargetAddress(mDialerFragment
						.getPrivateCallNumber())) {
					if (isPttKeyPressed
							&& ((event.getRepeatCount() % 50) == 0)) {
						PttErrorMsg.showErrorMsgFromApp(this, 1);
						PttTonePlayer.startTone(this, 7);
					}
					isInvalidNumberInDialer = true;
				}
			} else {
				isDialerEmpty = true;
			}
		}

        // ptt keys are handled here unless full duplex or a warm bluetooth dispatch mode owns them
        if (isPttKeyPressed && !isDialerEmpty && !mFullDuplexMode
                && (!NDMAudioManager.getInstance().isBluetoothConnected()
                        || !NDMAudioManager.getInstance().getUserWantBT()
                        || NDMAudioManager.getDispatchMode() != 1)) {
            if (!isInvalidNumberInDialer) {
                // Presses are ignored while paused or while voice note state is 2.
                if (!mOnPaused && (VoiceNote.getVoiceNoteState() != 2)) {
                    if (!mMainServiceBinder.getIsPttPressed()) {
                        OLog.v(TAG, "onKeyDown, hard ptt down");

                        mVoiceNote.stop();
                        StatisticsLogger.getInstance().setLastPttKeyCode(keyCode);
                        // If the active call belongs to another target, that call is ended and the
                        // new press is made 250 ms later, giving the hangup time to take effect
                        // first.
                        if (hasConversationChanged()) {
                            endCall();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onPttDown();
                                    if (mPttCallActionBarFragment != null) {
                                        mPttCallActionBarFragment.adjustPttButton(true, false);
                                    }
                                }
                            }, 250);
                        } else {
                            onPttDown();
                        }

                        if (mPttCallActionBarFragment != null) {
                            mPttCallActionBarFragment.adjustPttButton(true, false);
                        }
                        // When the PTT key is a volume key, the ringer is muted;
                        // onWindowFocusChanged unmutes it when focus is lost.
                        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            NDMAudioManager.getInstance().muteRinger();
                        }
                    }
                } else {
                    OLog.v(TAG, "onKeyDown (ptt), but activity already paused or a voicenote is being recorded.");
                }
            }
            return true;
        }

        // let the os handle valid keys
        
        if (isVolumeKey && mVolumeFragment != null) {
            // Volume keys that are not used as PTT go to the volume fragment; while talking, other
            // keys are consumed.
            return mVolumeFragment.onKeyDown(keyCode, event);
        } else {
            if (PttUtils.isPttTalking() || MainApp.handleKey(this, keyCode, event)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases the floor on the first key-up of a PTT key while PTT is pressed.
        OLog.v(TAG, "onKeyUp, keyCode=" + keyCode + ", repeatCount=" +
                event.getRepeatCount() + ", isPttPressed=" +
                mMainServiceBinder.getIsPttPressed());

        boolean isPttKeyPressed = PttUtils.isPttKeycode(keyCode, this);

        // Ignore ptt keys for a crowd call when the crowd is not available for talking
        if (isCrowdCall() && mMemberListFragment  != null &&
            !mMemberListFragment.isCrowdActive() && isPttKeyPressed) {
            return true;
        }
        
        if (isPttKeyPressed) {
            if (event.getRepeatCount() <= 0 && mMainServiceBinder.getIsPttPressed()) {
                OLog.v(TAG, "onKeyUp, hard ptt up");
                onPttUp();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() <= 0) {
            // While a call is active, the back key-up is consumed here, so the default handling
            // that reaches onBackPressed does not run.
            if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                OLog.v(TAG, "onKeyUp, back button is being ignored because the call is active");
                return true;
            }
            // Leaving the screen marks the conversation's events as read.
            resetNewThreadFlagForNumber();
        }

        return super.onKeyUp(keyCode,event);
    }

    /**
     * True only when a map fragment exists and its container is visible.
     */
    public boolean isMapFragmentVisible() {
        boolean retValue = false;
        if (mMapFragment != null) {
            View mapScreen = findViewById(R.id.map_space);
            if (mapScreen != null && mapScreen.getVisibility() == View.VISIBLE) {
                retValue = true;
            }
        }

        return retValue;
    }

	/*
	 * Resolves the target address from the intent data uri or, failing that,
	 * from the intent extras
	 */
    private String getAddressFromMimeIntent(Intent intent) {
        // The data URI is queried for its "data3" column and the first row is used; any query
        // exception discards the value. With no address from the URI, extras are tried in the
        // order address, crowdAddress, name. An empty result finishes the activity and returns
        // null, so callers must check for null.
        String address = null;
        
        if (intent == null) {
            finish();
        } else {
            Uri data = intent.getData();

            if (data != null) {
                OLog.v(TAG, "getAddressFromMimeIntent, data uri = " + data.toString());
                Cursor c = getContentResolver().query(data,
                        new String[] {
                            "data3"
                        }, null, null, null);

                try {

                    if ((c == null) || (c.getCount() == 0)) {
                        OLog.e(TAG, "getAddressFromMimeIntent, cursor was null or empty");

                    } else {
                        // there should be only one row
                        c.moveToFirst();
                        address = c.getString(0);
                        OLog.v(TAG, "getAddressFromMimeIntent, got address from db = " + address);
                    }

                } catch (Exception e) {
                    OLog.e(TAG, "", e);
                    address = null;

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            if (TextUtils.isEmpty(address)) {
                if (intent.hasExtra("address")) {
                    address = intent.getStringExtra("address");
                    // Only the address extra carries the member list and full duplex flags; the
                    // crowdAddress and name paths leave them unchanged.
                    mIsCrowdMembersOpen = intent.getBooleanExtra("show_member_list_crowd", false);
                    mFullDuplexCallFromAlertDialog = false;
                    mFullDuplexCallFromAlertDialog = intent.getBooleanExtra("is_full_duplex", false);
                } else if (intent.hasExtra("crowdAddress")) {
                    address = intent.getStringExtra("crowdAddress");
                } else if (intent.hasExtra("name")) {
                    String pName = intent.getStringExtra("name");
                    // A name-only intent resolves the address through the contact lookup.
                    address = ContactUtils.startGetCallerInfoByName(this, pName);
                } else {
                    OLog.e(TAG, "getAddressFromMimeIntent, no address extras found");
                    address = null;
                }
                if (TextUtils.isEmpty(address)) {
                    address = null;
                    finish();
                }
            }
        }

        return address;
    }

    @Override
    public void onDestroy() {
        OLog.v(TAG, "onDestroy");
        // Unregisters the same five registrations made in onCreate.
        if (ipDispatch != null) {
            ipDispatch.unregisterForDispatchStateChanged(mHandler);
            ipDispatch.unregisterForDispatchDisconnect(mHandler);
            ipDispatch.unregisterForAffiliationChanged(mHandler);
            ipDispatch.unregisterForDispatchCallStatus(mHandler);
            ipDispatch.unregisterForSharedLocationReceived(mHandler);
        }
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
        if (mAsyncAudioQuality != null) {
            mAsyncAudioQuality.cancel(false);
        }
        if (mVolumePopup != null) {
            mVolumePopup.dismiss();
        }
        super.onDestroy();
        if(mAudioModeManager!=null){
            mAudioModeManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All of resume runs only after mandatory permissions are confirmed; if not, mOnPaused
        // stays true and PTT presses are ignored.
        if(MainApp.askMandatoryPermissions(PrivateCallActivity.this))
        {
            // A full duplex call or pending request takes priority: its screen is reopened and the
            // rest of resume is skipped.
            if (mInFullDuplexCall || mInFullDuplexAcceptCall) {
                showFullDuplexCall(!mInFullDuplexCall && mInFullDuplexAcceptCall);
            } else {
                // The stored address tells the rest of the app which conversation is in front; it
                // is empty while the dialer is showing.
                if (mDialerFragment != null && mDialerFragment.isVisible()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString(
                        "preference_adress_in_private_call", "").apply();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString(
                        "preference_adress_in_private_call", mNumber).apply();
                    if (isPhoneLocationOn(this)) {
                        initializeGoogleApi();
                    }
                }
                boolean isPttNumber = DispatchNumberUtils.isValidUFMI(
                        DispatchNumberUtils.amendNumberToDispatchNumber(mNumber), true);
                // Maps are initialized ahead of time only for valid PTT numbers and only while no
                // map exists.
                if (isPttNumber) {
                    if (mMap == null) {
                        try {
                            MapsInitializer.initialize(this);
                        } catch (Exception e) {
                            OLog.e(TAG, "Unable to inialize Google Maps", e);
                        }
                    }
                }
                if (mNumber != null) {
                    if (!isCrowdCall()) {
                        ContactUtils.startGetCallerInfo(this, mNumber, this, null);
                    } else {
                        CallerInfoAsyncQuery.startQueryForCrowdGroup(CROWD_CALL_QUERY_TOKEN,
                                this, mNumber, this, null);
                    }
                }
                // Cleared before onDispatchStateChanged so a RINGING state shows the accept screen
                // here instead of relaunching the activity.
                mOnPaused = false;
                OLog.v(TAG, "onResume");
                onDispatchStateChanged(mMainServiceBinder.getDispatchDetailState());
                if (mFullDuplexCallFromAlertDialog) {
                    getWindow()
                            .addFlags(
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    makeFullDuplexCall(false); // start FD call
                    mFullDuplexCallFromAlertDialog = false;
                }
                // With no live call, early wakeup of the target is started; a crowd wakes all
                // members except this user.
                if (mMainServiceBinder != null
                        && !mMainServiceBinder.getDispatchDetailState().isAlive()) {
                    // early wakeup
                    OLog.v(TAG, "onResume, call not active, starting early wakeup");
                    if (isCrowdCall()) {
                        List<String> targets = getCrowdMembersAddresses(
                                MainApp.getInstance(),
                                mNumber,
                                true);
                        MainApp.getInstance().startEarlyWakeupOfTargets(mNumber,
                                targets.toArray(new String[0]));
                    } else {
                        MainApp.getInstance().startEarlyWakeupOfTarget(mNumber);
                    }
                }
                MainApp.getInstance().getProximityListener().startProximitySensor(this);
                mProximitySensorStarted = true;
                mFaceplant = false;
                verifyNumberChanged();
                if (!mWindowIsFocused) {
                    collapseStatusBar();
                }

                // Notifications for this conversation are cleared unless a call alert screen is
                // active while the keyguard is in restricted input mode.
                if (!CallAlertBackgroundActivity.isActive() || !needShowInCallScreen())
                {
                    Intent i = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
                    i.putExtra("address", mNumber);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }

                refreshLocationStatus();
                ipDispatch.registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);

                mNumberChanged = false;
            }
        }
    }

	@Override
    public void onPause() {
        super.onPause();
        // Pause undoes what resume set up: held PTT, the proximity sensor, the touch lock, the
        // MyInfo listener, early wakeup, the stored address, location updates and audio quality
        // scores.
        mOnPaused = true;
		OLog.v(TAG, "onPause, isPttPressed=" + mMainServiceBinder.getIsPttPressed());
		if (mMainServiceBinder != null && mMainServiceBinder.getIsPttPressed()) {
			onPttUp();
		}
		if (mPttCallActionBarFragment != null) {
			mPttCallActionBarFragment.adjustPttButton(false, true);
		}
		if (mProximitySensorStarted) {
			MainApp.getInstance().getProximityListener().stopProximitySensor(this);
			mProximitySensorStarted = false;
		}
		// Forces the touch lock off so the overlay does not stay over the screen while paused.
		onFaceplant(false);

		if (!TextUtils.isEmpty(lastNumberRegistered)) {
			MyInfoManager.getInstance().unregisterListenerForMyInfo(lastNumberRegistered,this);
			lastNumberRegistered = "";
		}

		MainApp.getInstance().stopEarlyWakeupOfTarget();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(
				"preference_adress_in_private_call", "").apply();

		if (mLocCallBack != null && areServicesConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocCallBack);
		}
		// Set to null even when updates could not be removed, so initLocationStatusChecker creates
		// a new callback next time.
		mLocCallBack = null;
		if (ipDispatch != null) {
		    ipDispatch.unregisterForListenerAudioQualityScore(mHandler);
		}
	}

    @Override
    public void onStop() {
        OLog.v(TAG, "onStop");
        super.onStop();
	    // The call channel is closed unless a full duplex call or request is running or the call
	    // is listening, so incoming audio keeps its channel.
	    if (!(mInFullDuplexCall || mInFullDuplexAcceptCall) && (mMainServiceBinder.getDispatchDetailState() != DispatchCall.State.LISTENING)) {
	        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
	        phone.closeCallChannel();
	    }
	    // The client is disconnected on stop; onResume and initScreen reconnect it when device
	    // location is on.
	    if (areServicesConnected()) {
	    	mGoogleApiClient.disconnect();
	    }
	}

    @Override
    public void onPttDown() {
        if (mMainServiceBinder != null) {
            OLog.v(TAG, "onPttDown, mNumber=" + mNumber);
            if (TextUtils.isEmpty(mNumber)) {
                switchFromDialerToConversation();
            }

            boolean isGroupCall = PttUtils.isValidGroupNumber(mNumber);
            boolean alreadyJoinedGroup = PttUtils.isTalkgroupJoined(mNumber);

            if (!handleMicInUse()) {
                if (!mMainServiceBinder.processPttKeyEvent(KeyEvent.ACTION_DOWN, mNumber,
                        isCrowdCall())) {
                    if (!isGroupCall) {
                        finish();
                    } else if (alreadyJoinedGroup) {
                        finish();
                    }
                }
            }
        } else {
            OLog.e(TAG, "onPttDown, ignoring ptt down: mMainServiceBinder = "
                    + mMainServiceBinder + " isFinishing = " + isFinishing());
        }
        onPttDownSamsungS3mini();
    }

    // Samsung S3 mini workaround
    private void onPttDownSamsungS3mini()
    {
        // On the matching manufacturer and model, the speaker is switched on if it was off, the
        // speaker key toggle is applied twice through a new AudioModeManager, and the original
        // speaker state is restored.
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung") 
                && DeviceProfile.getModel().toLowerCase().startsWith("gt-i8190")) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // check if our speaker is enabled originally
            boolean speakerWasOff = !am.isSpeakerphoneOn();
            if (speakerWasOff) { // if we need to turn on speaker temporarily
                am.setSpeakerphoneOn(true);
            }
            // simulate the speaker key twice
            Intent intent = new Intent();
            intent.setAction("com.motorola.internal.intent.action.SPEAKER_KEY_PRESSED");
            AudioModeManager amm = new AudioModeManager(this);
            amm.toggleSpeaker_key(intent);
            amm.toggleSpeaker_key(intent);
            if (speakerWasOff) { // restore original state if needed
                am.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * Returns false, meaning PTT may go ahead, when a telephony call is active, dispatch mode is
     * 1, or the mic is reported available; in any other case it shows error 12 and returns true.
     */
    private boolean handleMicInUse() {
        boolean retValue = true;
        if (mMainServiceBinder.isTelephonyCallActive()
                || NDMAudioManager.getDispatchMode() == 1
                || MDTAudioSystem.getInstance().isMicAvailable()) {
            retValue = false;
        }

        if (retValue) {
            PttErrorMsg.showErrorMsgFromApp(this, 12);

        }
        return retValue;
    }

    @Override
    public void onPttUp() {
        OLog.v(TAG, "onPttUp");
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.adjustPttButton(false, true);
        }
        if (mMainServiceBinder != null) {
            if (!mMainServiceBinder.processPttKeyEvent(KeyEvent.ACTION_UP, null, isCrowdCall())) {
                finish();
            }
        } else {
            OLog.e(TAG, "onPttUp, cannot release floor because mMainServiceBinder is null!");
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        if (ci != null) {
            OLog.v(TAG, "onQueryComplete, token = " + token + " name = " + ci.name
                    + ", person_id = " + ci.person_id + ci.phoneNumber);
            if (token == GROUP_CALL_QUERY_TOKEN) {
                mGroupCallerInfo = ci;
                // A MyInfo fallback builds a new object marked isMyInfo, so updateHeader can hide
                // that name when idle and onMyInfoChange may later replace it.
                if(TextUtils.isEmpty(ci.name)) {
                    MyInfo cachedMyInfo = MyInfoManager.getInstance().getNewestMyInfo(this, mTalkerId);
                    
                    if (cachedMyInfo != null) {
                        mGroupCallerInfo = new CallerInfoAsyncQuery.CallerInfo();
                        mGroupCallerInfo.name = cachedMyInfo.getName();
                        mGroupCallerInfo.isMyInfo = true;
                    }
                }
            } else if (token == CROWD_CALL_QUERY_TOKEN) {
                mCallerInfo = ci;
            } else {
                mCallerInfo = ci;

                if(TextUtils.isEmpty(ci.name)) {
                    MyInfo cachedMyInfo = MyInfoManager.getInstance().getNewestMyInfo(this, mNumber);
                    
                    if (cachedMyInfo != null) {
                        mCallerInfo = new CallerInfoAsyncQuery.CallerInfo();
                        mCallerInfo.name = cachedMyInfo.getName(); 
                        mCallerInfo.isMyInfo = true;
                    }
                }
                // The contact's phone number is looked up whenever a contact id exists, and stored
                // on whichever object mCallerInfo now is.
                if (ci.person_id != -1) {
                    mCallerInfo.phoneNumber = ContactUtils.getPhoneNumber(this, ci.person_id);
                }
            }

            // The header is rebuilt on the main thread because query completion may arrive
            // elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHeader();
                }
            });

        }
    }

    @Override
    public void onFaceplant(boolean state) {
        OLog.i(TAG, "onFaceplant, state = " + state);

        if (PttUtils.isDispatchCallActive()) {
            mFaceplant = state;
        } else {
            mFaceplant = false;
        }
        if(!state){
            setTouchLock(state);
        }else{
            if(state && PttUtils.isDispatchCallActive()){
                setTouchLock(state);
            }
        }
    }

    /**
     * Locking shows the overlay, hides the action bar, goes fullscreen, shows the lock image after
     * 300 ms and releases a pressed soft PTT button. Unlocking hides the image at once and
     * restores the bar and overlay after 200 ms; in full duplex it also requests wake state 2 and
     * returns to 1 after 250 ms.
     */
    private void setTouchLock(boolean state){
        if(state){
            mTouchLockImage.setVisibility(View.GONE);
            mTouchLockOverlay.setVisibility(View.VISIBLE);
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mTouchLockImage.setVisibility(View.VISIBLE);
                }

            }, 300);

            // stop ptt
            if (mPttCallActionBarFragment.isSoftPttButtonPressed()) {
                onPttUp();
            }

        }else{
            if (mFullDuplexMode) {
                MainApp.requestWakeState(2);
                Handler wakeLockHandler = new Handler();
                wakeLockHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainApp.requestWakeState(1);
                    }
                }, 250);
            }
            mTouchLockImage.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
    
                @Override
                public void run() {

                    getSupportActionBar().show();
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mTouchLockOverlay.setVisibility(View.GONE);
                    
                }
                
            }, 200);
        }
        
    }

    /**
     * Builds the screen for an intent along one of three paths: the dialer, an automatic full
     * duplex call or end, or a normal conversation. After any path it prechecks the target's
     * capabilities (not for crowds), records the sharing setting and initializes the call channel
     * with mNumber, which is null on the dialer path.
     */
    private void initScreen(Intent intent) {
        OLog.v(TAG, "initScreen, DispatchState = idle? : "
                + (ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE));

		boolean auto_fd_enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"preference_auto_fd_call_enabled", false);

		if (intent.hasExtra("fragment_to_launch")
				&& intent.getStringExtra("fragment_to_launch")
						.equals("dialer_fragment")) {
			// The dialer path clears the conversation, crowd, member list, number and caller info,
			// so later calls see no target until one is typed.
			setDialerTitle(getString(R.string.activity_label_dialer));
			mConversation = null;
			mCrowd = null;
			if (mMemberListFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(mMemberListFragment).commitAllowingStateLoss();
				mMemberListFragment = null;
			}
			TextView extraInfo = (TextView) findViewById(R.id.extraInfo);
			TextView contactInfoTitle = (TextView) findViewById(R.id.contactInfoTitle);
			TextView contactInfoSubTitle = (TextView) findViewById(R.id.contactInfoSubTitle);

			if (extraInfo != null) {
				extraInfo.setVisibility(View.GONE);
			}

			if (contactInfoTitle != null) {
				contactInfoTitle.setVisibility(View.GONE);
			}

			if (contactInfoSubTitle != null) {
				contactInfoSubTitle.setVisibility(View.GONE);
			}
			mDialerFragment = (DialerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.dialer_fragment);
			mDialerView = findViewById(R.id.dialer_fragment);
			// this might've changed;
			mNumber = null;
			mCallerInfo = null;
			setDialerScreen(true);
			if (mFullDuplexMenuButton != null) {
			    mFullDuplexMenuButton.setEnabled(false);
			}
        } else if (auto_fd_enabled && intent.hasExtra("full_duplex_number")) {
            // The automatic full duplex path only sets mNumber and dials or ends; it does not load
            // a conversation.
            mNumber = intent.getStringExtra("full_duplex_number");

            String call_or_end = intent.getStringExtra("CALL_OR_END");
            if (call_or_end.equals("CALL")) {
                makeFullDuplexCall(false);
            } else if (call_or_end.equals("END")) {
                endCall();
            }
		} else {
		    mNumber = getAddressFromMimeIntent(intent);

            // Talkgroup numbers ("#" prefix) are trimmed and other numbers converted to dispatch
            // form; crowd addresses are left as given.
            if ((mNumber != null) && !isCrowdCall()) {
                if (!mNumber.startsWith("#")) {
                    mNumber = DispatchNumberUtils.amendNumberToDispatchNumber(mNumber);
                } else {
                    mNumber = DispatchNumberUtils.trimTgNumber(mNumber);
                }
            }
            // Must run after normalization so the comparison with lastNumberRegistered uses the
            // same form.
            mNumberChanged = verifyNumberChanged();

            // it's possible that mNumber was null because the bundle extras
            // not found. So
            // we need to check again.
            if (TextUtils.isEmpty(mNumber)) {
                OLog.e(TAG, "initScreen, mNumber is null!");
                // finish the activity if there's no number
                finish();
                return;
            } else {
                if (mPttCallActionBarFragment != null) {
                    setPttButtonText(R.string.ptt_push_to_talk_btn);
                }
                if (isCrowdCall() == false) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    MyInfo info = MyInfoManager.getInstance().getNewestMyInfo(this, mNumber);
                    // Cached caller info is kept only when its name equals the newest MyInfo name
                    // for this number; in every other case it is dropped so a name from an earlier
                    // number is not shown.
                    if (info == null ||
                            mCallerInfo == null ||
                            mCallerInfo.name == null ||
                            (mCallerInfo != null && !mCallerInfo.name.equals(info.getName())) ) {
                        mCallerInfo = null;
                    }
                    ContactUtils.startGetCallerInfo(this, mNumber, this, null);
    			} else {
    			    // Crowd calls draw their title into a custom action bar view, which
    			    // setTwoLineTitle fills through contactInfoTitle and contactInfoSubTitle.
    			    getSupportActionBar().setTitle("");
    			    getSupportActionBar().setSubtitle("");
    			    getSupportActionBar().setDisplayShowCustomEnabled(true);
    			    getSupportActionBar().setCustomView(R.layout.pc_custom_actionbar);
    			    CallerInfoAsyncQuery.startQueryForCrowdGroup(CROWD_CALL_QUERY_TOKEN, this,
                        mNumber, this, null);
    			}

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                // The title is reset only for a new number, so returning to the same conversation
                // keeps the already resolved name.
                if (mNumberChanged) {
                    String subTitle = null;
                    if (!isCrowdCall()) {
                        subTitle = mNumber;
                    }
                    if (intent.hasExtra("name")) {
                        mCurrentTitle = intent.getStringExtra("name");
                        setTwoLineTitle(mCurrentTitle, subTitle, null);
                    } else {
                        setTwoLineTitle(null, subTitle, null);
                    }
                }

                if (intent.hasExtra("extra_conversation_thread_id")) {
                    mConversation = (Conversation) intent
                            .getParcelableExtra("extra_conversation_thread_id");
                } else if (mNumber != null) {
                    ConversationDAO conversationDao = new ConversationDAO();
                    mConversation = conversationDao.getConversation(this, mNumber);
                    // A missing conversation is created; if inserting fails, it is read again,
                    // covering a row that already exists.
                    if(mConversation == null) {
                        mConversation = new Conversation();
                        mConversation.setAddress(mNumber);
                        if (!conversationDao.addConversation(this, mConversation)) {
                            mConversation = conversationDao.getConversation(this, mNumber);
                        }
                    }
                }
                if (isCrowdCall()) {
                    // A crowd conversation is linked to its crowd; when no id is stored yet, the
                    // crowd is found by number and its id is saved so the next lookup can go by
                    // id.
                    if(mConversation.getCrowdId() != -1) {
                        mCrowd = new CrowdDAO().getCrowd(this, mConversation.getCrowdId(), false);
                    } else {
                        mCrowd = new CrowdDAO().getCrowd(this, mNumber, false);
                        new ConversationDAO().setCrowdId(this, mConversation, mCrowd.getId());
                    }
                }
                Bundle args = new Bundle();
                args.putParcelable("extra_conversation_thread_id", mConversation);
                args.putString("address", mNumber);
                // A new list fragment replaces the old one on every pass, so it always shows the
                // current conversation.
                mConversationListFragment = new ConversationListFragment();
                mConversationListFragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.conversation_frame, mConversationListFragment).commitAllowingStateLoss();
                fragmentManager.beginTransaction().show(mConversationListFragment);

               setDialerScreen(false);

                // Crowd calls get a fresh member list whose callbacks rebuild the header and, once
                // loaded, the crowd menu buttons and PTT bar.
                if (isCrowdCall()) {
                    mMemberListFragment = new CrowdMemberListFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.member_list_frame, mMemberListFragment).commitAllowingStateLoss();
                    mMemberListFragment
                            .setMembersUpdateListener(new CrowdMemberListFragment.CrowdMembersListListener() {

                                @Override
                            public void onMembersUpdated() {
                                updateHeader();
                            }

                                @Override
                            public void onCrowdLoaded() {
                                updateHeader();
                                    ImageButton editGroupButton = (ImageButton) findViewById(R.id.editGroupButton);
                                    ImageButton deleteGroupButton = (ImageButton) findViewById(R.id.deleteGroupButton);
                                    ImageButton removeMeButton = (ImageButton) findViewById(R.id.removeMeButton);

                                    updateCrowdCallMenuitems(editGroupButton, deleteGroupButton, removeMeButton);

                                    updatePttBarForCrowd();
                            }

                        });
                } else if (mMemberListFragment != null) {
                    fragmentManager.beginTransaction().remove(mMemberListFragment).commitAllowingStateLoss();
                    mMemberListFragment = null;
                }

                // The member list opens only when the intent asked for it and the call is a crowd
                // call.
                setMemberListScreen(mIsCrowdMembersOpen  && isCrowdCall());
                if (mFullDuplexMenuButton != null) {
                    mFullDuplexMenuButton.setEnabled(true);
                }

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(
                        "preference_adress_in_private_call", mNumber).apply();

                if (isPhoneLocationOn(getApplicationContext())) {
                    initializeGoogleApi();
                }
            }
		}

        if (!isCrowdCall()) {
            CapabilityManager.getInstance(this).precheckUserCapability(mNumber);
        }

		if (mConversation != null) {
		    StatisticsLogger.getInstance().setLocationEnabled(mConversation.isShareLocationEnabled());
		}
		IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        phone.initCallChannel(mNumber);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Read by onResume to decide whether to collapse the status bar.
        mWindowIsFocused = hasFocus;

        if (!hasFocus) {
            /* If we lose focus, then we need to unmute ringer */
            NDMAudioManager.getInstance().unmuteRinger();
        }
    }

    /**
     * Builds the title and subtitle for the given state. A private number shows the contact name
     * over the number, but a name taken only from MyInfo is hidden while idle. A talkgroup while
     * listening shows the group (its name or number) over the talker's name or id. A crowd also
     * shows a bold member count line.
     */
    private void updateHeader(DispatchCall.State state) {
            if (!TextUtils.isEmpty(mNumber)) {
            String title = null;
            String subTitle = null;

            if (mCallerInfo != null) {

                if (!TextUtils.isEmpty(mCallerInfo.name)) {
                    title = mCallerInfo.name;
                }
            }
            TextView extraInfo = (TextView) findViewById(R.id.extraInfo);
            if (!isCrowdCall()) {
                subTitle = mNumber;

                if (mNumber.startsWith("#")) { // group
                    if (state.equals(DispatchCall.State.LISTENING)) {
                        // prioritize the group talker name
                        if (TextUtils.isEmpty(title)) {
                            // if group doesn't have a name, use lid
                            title = mNumber;
                        }
                        if(mGroupCallerInfo != null && !TextUtils.isEmpty(mGroupCallerInfo.name)) {
                          subTitle =  mGroupCallerInfo.name;
                        } else {
                            subTitle = mTalkerId;
                        }
                    }
                } else { // user
                    if(mCallerInfo != null && mCallerInfo.isMyInfo && state.equals(DispatchCall.State.IDLE_OR_DISCONNECTED)) {
                        title = null;
                    }
                }

                
            } else {
                 //Add group info
                if (mMemberListFragment != null && mMemberListFragment.getMembersCount() > 0) {
                    String groupNumber;
                    // Idle, or no joined members, shows only the member total; otherwise both
                    // counts, for example 2 joined of 5.
                    if (state.equals(DispatchCall.State.IDLE_OR_DISCONNECTED) || (mCrowdActiveMembers == 0)) {
                        groupNumber  = (getString(R.string.title_members_idle,
                                mMemberListFragment.getMembersCount()));

                    } else {
                        groupNumber = getString(R.string.title_members,
                                mCrowdActiveMembers ,
                                mMemberListFragment.getMembersCount());
                    }
                    SpannableStringBuilder extraString = new SpannableStringBuilder(groupNumber);
                    StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
                    extraString.setSpan(b, 0, groupNumber.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    extraInfo.setText(extraString);
                    extraInfo.setVisibility(View.VISIBLE);
                } else {
                    extraInfo.setVisibility(View.GONE);
                }

                if (state.equals(DispatchCall.State.LISTENING)) {

                    if(mGroupCallerInfo != null && !TextUtils.isEmpty(mGroupCallerInfo.name)) {
                        subTitle =  mGroupCallerInfo.name;
                    } else if (!TextUtils.isEmpty(mTalkerId)) {
                       subTitle = mTalkerId;
                    }
                }
            }
            setTwoLineTitle(title, subTitle, null);

            // Only a real change runs onDispatchStateChanged, which stores the state before
            // calling back here, so the two methods do not keep calling each other.
            if (mLastDispatchCurrentState != state) {
                mLastDispatchCurrentState = state;
                onDispatchStateChanged(state);
            }
        }
            }

    /**
     * Reads the current state from the binder; used by callbacks that have no state of their own.
     */
    private void updateHeader() {

        DispatchCall.State state = mMainServiceBinder.getDispatchDetailState();
        updateHeader(state);
    }

    private void setDialerTitle(String title) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(null);

    }

    /**
     * The name is bold unless the dialer is visible. For crowds, everything from the first
     * occurrence of the searched server suffix is removed from the subtitle. An audio quality
     * value replaces the subtitle in both cases. With no name, the number becomes the bold title
     * and the subtitle shows only audio quality, if any.
     */
    private void setTwoLineTitle(String name, String number , AudioQuality audioQuality) {
        if (getSupportActionBar() != null) {
            SpannableStringBuilder title = null;
            CharSequence subtitle = null;
            /* bold style for the name */
            if (!TextUtils.isEmpty(name)) {
                title = new SpannableStringBuilder(name);
                StyleSpan b;

                if (mDialerFragment != null && mDialerFragment.isVisible()) {
                    b = new StyleSpan(android.graphics.Typeface.NORMAL);
                } else {
                    b = new StyleSpan(android.graphics.Typeface.BOLD);
                }
                title.setSpan(b, 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // Example: if the suffix starts at index 5, substring(0, 5) keeps only the first
                // five characters.
                if (number != null && isCrowdCall()) {
                    int serverInfo = number.indexOf("@chat.example");
                    if (serverInfo != -1) {
                        number = number.substring(0, serverInfo);
                    }
                }

                
                if(audioQuality != null){
                    subtitle =  getAudioQualityMessage(audioQuality);
                } else {
                    subtitle = number;
                }
                
            } else if (!TextUtils.isEmpty(number)) {
                title = new SpannableStringBuilder(number);
                StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
                title.setSpan(b, 0, number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                if(audioQuality != null){
                    subtitle =  getAudioQualityMessage(audioQuality);
                } 
                
            }

            // Crowd calls write into the custom view; the subtitle line is hidden unless there is
            // text for it.
            if (isCrowdCall()) {
                TextView contactInfoTitle = (TextView) findViewById(R.id.contactInfoTitle);
                contactInfoTitle.setText(title);
                contactInfoTitle.requestLayout();
                TextView contactInfoSubTitle = (TextView) findViewById(R.id.contactInfoSubTitle);
                contactInfoSubTitle.setVisibility(View.GONE);
                if(!TextUtils.isEmpty(subtitle)) {
                    contactInfoSubTitle.setVisibility(View.VISIBLE);
                    contactInfoSubTitle.setText(subtitle);
                }
            } else {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setSubtitle(subtitle);
            }
            // Reapplies the control panel state, since rebuilding the title can run while the
            // panel is hidden or forced open.
            updateControlMenu();
        }
    }
    
    /**
     * FAIR and POOR map to their own strings; GOOD and any other value map to the good string,
     * which is then wrapped in the call quality message.
     */
    private String getAudioQualityMessage(AudioQuality audioQuality) {
        String currentQuality;

        switch (audioQuality) {
            case FAIR:
                currentQuality = getString(R.string.audio_quality_fair);
                break;
            case POOR:
                currentQuality = getString(R.string.audio_quality_poor);
                break;
            case GOOD:
            default:
                currentQuality = getString(R.string.audio_quality_good);
                break;
        }

        return getString(R.string.call_quality_message, currentQuality);
    }

    

    private void collapseStatusBar() {
        /*
         * Collapses the status bar through the hidden StatusBarManager API,
         * whose method name depends on the platform version.
         */
        try {
            Object service = getSystemService("statusbar");
            // SDK 16 and below use the name "collapse", later versions "collapsePanels"; any
            // reflection failure is only logged.
            String s = Build.VERSION.SDK_INT <= 16 ? "collapse" : "collapsePanels";
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod(s);
            collapse.setAccessible(true);
            collapse.invoke(service);
        } catch (Exception e) {
            OLog.w(TAG, "Cannot collapse status bar", e);
        }
    }

    /**
     * Clears full duplex state when in a full duplex call. It hangs up when dispatch is not idle;
     * otherwise it runs the disconnect cleanup directly, so the screen resets even though no
     * disconnect event will arrive.
     */
    public void endCall() {
        if (mInFullDuplexCall) {
            mInFullDuplexCall = false;
            mFDCallStartTime = 0;
            mInFullDuplexAcceptCall = false;
            mFullDuplexMode = false;
        }

        if (mMainServiceBinder != null) {
            if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                mMainServiceBinder.hangup();
            } else {
                onDispatchDisconnect(null);
            }

        } else {
            OLog.e(TAG, "onAnimationEnd, cannot hangup because mMainServiceBinder is null!");
        }

    }

    public boolean isFaceplant() {
        return mFaceplant;
    }

    @Override
    public void onMyInfoChange(String ptt, MyInfo myInfo) {
        OLog.v(TAG, "onMyInfoChange, ptt = " + ptt + " MyInfo = " + myInfo);
        // A MyInfo name is used only when there is no contact name or the current name itself came
        // from MyInfo, so contact names take precedence; empty names are ignored.
        if (myInfo != null && (mCallerInfo == null || TextUtils.isEmpty(mCallerInfo.name) || mCallerInfo.isMyInfo)) {

            if (!TextUtils.isEmpty(myInfo.getName()))
			{/* only take the name if it is not empty */
				mCallerInfo = new CallerInfoAsyncQuery.CallerInfo();
				mCallerInfo.name = myInfo.getName();
				mCallerInfo.isMyInfo = true;
				Message.obtain(mUpdateViewHandler, UPDATE_VIEW_MSG, 0, 0,
						null).sendToTarget();
			}
        }
    }

    @Override
    public boolean onMenuOpened(int feature, Menu menu) {
        return false;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_mode_menu, menu);
        
        // Called here so the speaker icon matches the current audio path as soon as the menu
        // exists.
        onAudioModeChange(); //update speaker image
        
        // The control toggle's chevron points up when the panel is shown and down when hidden.
        if (MainApp.mShowControl) {
            mControls = menu.add(0, MENU_CONTROLS, 0, R.string.menu_control).setIcon(R.drawable.ic_chevron_up);
        } else {
            mControls = menu.add(0, MENU_CONTROLS, 0, R.string.menu_control).setIcon(R.drawable.ic_chevron_down);
        }
        mControls.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mFullDuplexMenuButton = menu.findItem(R.id.fdItem);
        mMuteMenu = menu.findItem(R.id.muteItem);

        // A menu created during an active call goes straight into its in-call form.
        if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            updatePCPTTCallAction(true);
        }

        return true;
    }

    /**
     * Has no effect unless this device is full duplex capable and the call is not a crowd call.
     * Enabling outside a full duplex call keeps any existing start time, resets mute and opens the
     * in-call screen; disabling while a full duplex call or request is flagged ends it on the full
     * duplex screen.
     */
    private void enableFullDuplexMode(boolean enable) {
        if (CapabilityManager.getInstance(this).isSelfFullDuplexCapable() && !isCrowdCall()) {
            mFullDuplexMode = enable;
            if (mFullDuplexMode && !mInFullDuplexCall) {
                if (mFDCallStartTime == 0) {
                    mFDCallStartTime = System.currentTimeMillis();
                }
                mFDCallMuted = false;
                showFullDuplexCall(false);
            } else if (!mFullDuplexMode && (mInFullDuplexCall || mInFullDuplexAcceptCall)) {
                FullDuplexActivity fda  = FullDuplexActivity.getInstance();
                if (fda != null) {
                    fda.endFdCall(null);
                }
            }
            if (!enable) {
                mFDCaller = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mControls != null) {
            // The chevron also points up while a call is forcing the panel open.
            if (!MainApp.mShowControl && !mControlForcedForCall) {
                mControls.setIcon(R.drawable.ic_chevron_down);
            } else {
                mControls.setIcon(R.drawable.ic_chevron_up);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        MainActivity.startMe(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();

        switch (menuItemID) {

            case MENU_CONTROLS: {

                // Flips the control panel and sets the matching chevron.
                if (!MainApp.mShowControl) {
                    item.setIcon(R.drawable.ic_chevron_up);
                    expandControlMenu();
                } else {
                    item.setIcon(R.drawable.ic_chevron_down);
                    collapseControlMenu();
                }
 
                return true;
            }
            case android.R.id.home: {
                    //if map out on the screen, destroy it
                    if(isMapFragmentVisible()) {
                        removeMapScreen();
                        if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            getSupportActionBar().setHomeButtonEnabled(false);
                        }
                        return true;
                     }
                //is call active - block
                if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                    return true;
                }
                //else home
                resetNewThreadFlagForNumber();
                MainActivity.startMe(this);
                finish();
                return true;
            }

            // Both items also fall through to the default handling after acting.
            case (R.id.fdItem): {
                makeFullDuplexCall(false);
                break;
            }

            case (R.id.muteItem): {
                toggleMute();
                break;
            }

            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the speaker button for the active audio path: 0 shows speaker off, 1 speaker on, 2
     * headset (drawn disabled) and 3 Bluetooth, which also disables volume control. The click
     * behaviour depends on whether Bluetooth is connected.
     */
    @Override
    public void onAudioModeChange() {
        
        ImageButton speakerButton = (ImageButton) findViewById(R.id.speaker_button);
        if (speakerButton != null) {
            int activePath = NDMAudioManager.getInstance().getActivePath();
            // Volume control is re-enabled first, unless dispatch mode is 2, voice note utilities
            // are missing, or a voice note is in progress.
            if (NDMAudioManager.getDispatchMode() != 2 &&
                    MainApp.getInstance().getVoiceNoteUtils() != null && !VoicenoteUtils.mVNInProcess && mVolumeFragment != null) {
                mVolumeFragment.enableVolumeControl(true);
            }
               
            switch (activePath) {
                case 0:
                    speakerButton.setImageResource(R.drawable.ic_menu_speaker_off);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    break;
                case 1:
                    speakerButton.setImageResource(R.drawable.ic_menu_speaker_on);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    break;
                case 2:
                    speakerButton.setImageResource(R.drawable.ic_menu_headset);
                    ImageUtils.setImageStatus(this, false, speakerButton);
                    break;
                case 3:
                    speakerButton.setImageResource(R.drawable.ic_menu_ptt_bluetooth_connected);
                    ImageUtils.setImageStatus(this, true, speakerButton);
                    if (mVolumeFragment != null) {
                        mVolumeFragment.enableVolumeControl(false);
                    }
                    break;
                default:
                    OLog.e(TAG, "Unknown active path " + activePath);

            }

            if (NDMAudioManager.getInstance().isBluetoothConnected()) {
                speakerButton.setOnClickListener(speakerButtonBTModeClickListener);
            } else {
                speakerButton.setOnClickListener(speakerButtonClickListener);
            }

        }
        
    }
    /**
     * With Bluetooth connected, the speaker button opens a menu for choosing the audio route.
     */
    View.OnClickListener speakerButtonBTModeClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // drop down menu to choose the audio route
            View menuItemView = findViewById(R.id.speaker_button);
            PopupMenu popupMenu = new PopupMenu(PrivateCallActivity.this, menuItemView);
            popupMenu.inflate(R.menu.speaker_mode_menu);
            popupMenu.setOnMenuItemClickListener(mSpeakerPopupListener);
            popupMenu.show();
        }
    };
    
    PopupMenu.OnMenuItemClickListener mSpeakerPopupListener = new PopupMenu.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The menu item id is passed as the route, so the menu ids and the route ids expected
            // by audioRouteChange must match.
            mAudioModeManager.audioRouteChange(item.getItemId());
            return true;
        }
    };
    
    View.OnClickListener speakerButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The toggle is ignored when Bluetooth is connected, because that mode uses the route
            // menu instead.
            if(!NDMAudioManager.getInstance().isBluetoothConnected()){
                mAudioModeManager.toggleSpeaker_icon();
            }
           
        }
    };
    
    /**
     * Many decisions (isCrowdCall, getPTTFragmentType, add contact) go through this method, so
     * while the dialer is visible they work on the typed text, not on mNumber.
     */
    public String getPrivateCallNumber() {
        // default to the intent mNumber
        String number = mNumber;

        // right now, the only thing we know for sure should alter this is if
        // we are viewing the dialer, and the user has entered something
        if (mDialerFragment != null && mDialerView != null
                && mDialerView.getVisibility() == View.VISIBLE) {
            String dialerText = mDialerFragment.getPrivateCallNumber();
            if (!dialerText.startsWith("#")) {
                number = DispatchNumberUtils.amendNumberToDispatchNumber(dialerText);
            } else {
                number = dialerText;
            }
        }

        return number;
    }

    /**
     * Re-registers the MyInfo listener when the number changes. A null mNumber is turned into "".
     * Cases: first number gives register, mark read, true; number gone gives unregister, false;
     * different number gives swap, mark read, true; same number gives no change, false. Example:
     * last "A", now "B" returns true.
     */
    private boolean verifyNumberChanged() {
        boolean changed = false;

        if (TextUtils.isEmpty(mNumber)) {
            mNumber = "";
        }

        if (TextUtils.isEmpty(lastNumberRegistered) && !TextUtils.isEmpty(mNumber)) {
            MyInfoManager.getInstance().registerListenerForMyInfo(mNumber, this);
            resetNewThreadFlagForNumber();
            changed = true;
        } else if (!TextUtils.isEmpty(lastNumberRegistered) && TextUtils.isEmpty(mNumber)) {
            MyInfoManager.getInstance().unregisterListenerForMyInfo(lastNumberRegistered, this);
        } else if (!TextUtils.isEmpty(lastNumberRegistered) && !TextUtils.isEmpty(mNumber)) {
            if (!lastNumberRegistered.equals(mNumber)) {
                MyInfoManager.getInstance().unregisterListenerForMyInfo(lastNumberRegistered, this);
                MyInfoManager.getInstance().registerListenerForMyInfo(mNumber, this);
                resetNewThreadFlagForNumber();
                changed = true;
            }
        }

        // Recorded in every case, so the next call compares against this value.
        lastNumberRegistered = mNumber;
        return changed;
    }

    /**
     * From a visible dialer, the typed text is wrapped in an address intent and the screen is
     * rebuilt before the press, so initScreen normalizes it and loads its conversation; empty text
     * does nothing. Without the dialer it is a plain PTT press.
     */
    public void startCallFromDialer() {

        if (mDialerFragment != null && mDialerFragment.getView().getVisibility() == View.VISIBLE) {
            mNumber = mDialerFragment.getPrivateCallNumber();
            if (!TextUtils.isEmpty(mNumber)) {
                Intent intent = new Intent(this, PrivateCallActivity.class);
                intent.putExtra("address", mNumber);
                initScreen(intent);
                onPttDown();
            }
        } else {
            onPttDown();
        }
    }

    /**
     * Same rebuild as startCallFromDialer without pressing PTT.
     */
    public void switchFromDialerToConversation() {
        if (mDialerFragment != null && mDialerFragment.getView().getVisibility() == View.VISIBLE) {
            mNumber = mDialerFragment.getPrivateCallNumber();
            if (!TextUtils.isEmpty(mNumber)) {
                Intent intent = new Intent(this, PrivateCallActivity.class);
                intent.putExtra("address", mNumber);
                initScreen(intent);
            }
        }
    }

    /**
     * The map and member list are always hidden; the dialer and the conversation take turns.
     */
    void setDialerScreen(boolean set) {
        View memberListScreen = findViewById(R.id.member_list_frame);

        View dialerScreen = findViewById(R.id.dialer_fragment);
        View convScreen = findViewById(R.id.conversation_frame);
        View mapScreen = findViewById(R.id.map_space);
        if (mapScreen != null) {
            mapScreen.setVisibility(View.GONE);
            isMapVisible = false;
        }

        if (dialerScreen != null) {
            dialerScreen.setVisibility(set ? View.VISIBLE : View.GONE);
        }

        if (convScreen != null) {
            convScreen.setVisibility(set ? View.GONE : View.VISIBLE);
        }
        if(memberListScreen != null){
            memberListScreen.setVisibility(View.GONE);
        }
    }

    /**
     * The button shows the view the user can switch to: the member icon while bubbles are shown,
     * the bubbles icon while members are shown.
     */
    public void setMemberListScreen(boolean set) {
        mIsCrowdMembersOpen  = set;
        View memberListScreen = findViewById(R.id.member_list_frame);

        View dialerScreen = findViewById(R.id.dialer_fragment);
        View convScreen = findViewById(R.id.conversation_frame);
        ImageButton membersButton = (ImageButton) findViewById(R.id.member_list_button);
        if(membersButton != null) {
            if (!mIsCrowdMembersOpen) {
                membersButton.setImageResource(R.drawable.button_members_list);
                membersButton.setContentDescription(getString(R.string.talkback_group_members_btn));
            } else {
                membersButton.setImageResource(R.drawable.button_bubbles_list);
                membersButton.setContentDescription(getString(R.string.talkback_group_bubbles_btn));
            }
        }

        if (memberListScreen != null) {
            memberListScreen.setVisibility(set ? View.VISIBLE : View.GONE);
        }

        if (dialerScreen != null) {
            dialerScreen.setVisibility(View.GONE);
        }

        if (convScreen != null) {
            convScreen.setVisibility(set ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isCrowdMembersOpen() {
        return mIsCrowdMembersOpen ;
    }

    /**
     * Mute state is local to this screen; the icon follows it.
     */
    private void toggleMute() {
        mMuteMode = !mMuteMode;
        NDMAudioManager.getInstance().muteMicrophone(mMuteMode);
        if (mMuteMode) {
            mMuteMenu.setIcon(R.drawable.ic_menu_microphone_off);
        } else {
            mMuteMenu.setIcon(R.drawable.ic_menu_microphone_on);
        }
    }

    /**
     * Sets the PTT bar for the current type. During a call the up button is shown only while the
     * map is visible, since home then closes the map. While paused the action bar is left alone,
     * and the control panel is forced open or restored.
     */
    public void updatePCPTTCallAction(boolean inCall) {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.updatePTTCallActionIcons(getPTTFragmentType(), inCall);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null && !mOnPaused) {
            if (inCall) {
                if(isMapFragmentVisible()) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }else{
                    supportActionBar.setDisplayHomeAsUpEnabled(false);
                }
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        updateControlMenuAtCall(inCall);
    }

    /**
     * Crowd: unavailable when the member list reports the crowd inactive, otherwise CROWD. Private
     * number: the fragment's current action is kept while the number is unchanged and not empty,
     * otherwise PTT. Talkgroup: joined when the account's talkgroup id is set, not "0", and equals
     * the number without its first character; for example "#1234" with id "1234" gives
     * ALREADY_JOINED_TALKGROUP.
     */
    private PttCallActionBarFragment.PTTFragmentType getPTTFragmentType() {
        String number = getPrivateCallNumber();
        PttCallActionBarFragment.PTTFragmentType type;
        if (isCrowdCall()) {
            type = mMemberListFragment != null && !mMemberListFragment.isCrowdActive() ? PttCallActionBarFragment.PTTFragmentType.CROWD_UNAVAILABLE
                    : PttCallActionBarFragment.PTTFragmentType.CROWD;
        } else if (!PttUtils.isValidGroupNumber(number)) {
            type = !mNumberChanged && !TextUtils.isEmpty(number) ? mPttCallActionBarFragment
                    .getCurrentAction() : PttCallActionBarFragment.PTTFragmentType.PTT;
        } else {
            // The ptt box appearance depends on whether the talk group is already joined
            String talkGroupNumber = PttUtils.getNdmAccountTgId();
            type = !TextUtils.isEmpty(talkGroupNumber) && !talkGroupNumber.equals("0") && number.substring(1).equals(talkGroupNumber) ? 
                    PttCallActionBarFragment.PTTFragmentType.ALREADY_JOINED_TALKGROUP :
                        PttCallActionBarFragment.PTTFragmentType.TALKGROUP;
        }
        return type;
    }

    /**
     * The database write runs on a new thread, which reads mNumber when it runs.
     */
    private void resetNewThreadFlagForNumber() {

        if (mNumber != null) { // might be null when in dialer fragment before a
                               // number is entered
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConversationDAO conversationDao = new ConversationDAO();
                    conversationDao.setHasNewEvents(getApplicationContext(), mNumber, false);
                }
            }).start();
        }

    }

    public void enableVolumeControl(boolean enable) {

        // Volume control is left unchanged when Bluetooth is connected and the user chose it.
        if (mVolumeFragment != null && (!NDMAudioManager.getInstance().isBluetoothConnected() || !NDMAudioManager.getInstance().getUserWantBT())) {
            mVolumeFragment.enableVolumeControl(enable);
        }
    }

	/**
	 * Compares the active call's target with mNumber. A group connection is identified by "#" plus
	 * NDM setting 5, other connections by their address; an idle dispatch always returns false.
	 */
	public boolean hasConversationChanged() {
        boolean result = false;
        if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            String address;
            if (ipDispatch.getForegroundDispatchCall().getConnection() instanceof GroupCallConnection) {
                address = "#" + String.valueOf(NdmSettings.getInstance(this).getInt(5));
            } else {
                address = ipDispatch.getForegroundDispatchCall().getConnection().getAddress();
            }
            if (!address.equals(mNumber)) {
                result = true;
            }
        }
        return result;
    }

	/**
	 * Normalizes the intent's address the same way initScreen does, taking crowdAddress when the
	 * intent names a crowd by alias or name. Returns true only when a call is active, the intent
	 * gives an address, and it differs from the call's target.
	 */
	private boolean isAlreadyInCall(Intent intent) {
        String addressFromIntent = null;

        boolean result = false;
        if (intent.hasExtra("address")) {
            addressFromIntent = intent.getStringExtra("address");
            if (addressFromIntent != null) {
                if (!addressFromIntent.startsWith("#")) {
                    addressFromIntent = DispatchNumberUtils
                            .amendNumberToDispatchNumber(addressFromIntent);
                } else {
                    addressFromIntent = DispatchNumberUtils.trimTgNumber(addressFromIntent);
                }
            }
        } else if (intent.hasExtra("crowdAlias")
                || intent.hasExtra("crowdname")) {
            addressFromIntent = intent.getStringExtra("crowdAddress");
        }
        String addressFromCall = null;
        if (ipDispatch != null && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            if (ipDispatch.getForegroundDispatchCall().getConnection() instanceof GroupCallConnection) {
                addressFromCall = "#"
                        + String.valueOf(NdmSettings.getInstance(this).getInt(5));
            } else {
                addressFromCall = ipDispatch.getForegroundDispatchCall().getConnection()
                        .getAddress();
            }

            if (addressFromIntent != null) {
                if (!addressFromIntent.equals(addressFromCall)) {
                    result = true;
                }
            }

        }
        return result;
    }

	private void showInvalidNumberToast() {
        // The previous toast is cancelled so repeated taps do not queue several toasts.
        if (mInvalidNumberToast != null) {
            mInvalidNumberToast.cancel();
        }
        mInvalidNumberToast = Toast.makeText(this, R.string.msg_invalid_number, Toast.LENGTH_SHORT);
        mInvalidNumberToast.show();
    }

    /**
     * True when the keyguard is in restricted input mode.
     */
    private boolean needShowInCallScreen(){
        KeyguardManager kgMgr =
                (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        return kgMgr.inKeyguardRestrictedInputMode();
    }

    /**
     * A call counts as a crowd call when the conversation is linked to a crowd or the current
     * target (typed text when the dialer is visible) is recognized as a crowd number.
     */
    public boolean isCrowdCall() {
        String privateCallNumber = getPrivateCallNumber();
        return (mConversation != null && mConversation.getCrowdId() != -1) ||
                (!TextUtils.isEmpty(privateCallNumber) && ContactUtils.isCrowdCallNumber(privateCallNumber));
    }

    /**
     * Marks the talker, or this user when there is no talker, as JOINED in the connection's
     * participant map before counting, so the speaker is always included. Example: one other
     * participant already joined plus the talker gives 2. The header is rebuilt only when the
     * count changes.
     */
    private void updateNumberOfActiveMembersInCrowdCall(CrowdCallConnection crowdConnection) {
        HashMap<String, CrowdCallParticipant> memberHashList = crowdConnection
                .getAllParticipants();
        int countActiveMember = 0;

        if (memberHashList != null) {
            if(mTalkerId!=null){
                if (memberHashList.get(mTalkerId) != null) {
                    memberHashList.get(mTalkerId)
                            .setStatus(new CrowdCallParticipantStatus(CrowdCallParticipantStatus.Status.JOINED));
                }
            } else {
                String loggedUfmi = MainApp.getInstance().ipDispatch.getDispatchId();
                if (memberHashList.get(loggedUfmi) != null) {
                    memberHashList.get(loggedUfmi)
                            .setStatus(new CrowdCallParticipantStatus(CrowdCallParticipantStatus.Status.JOINED));
                }
            }

            for (CrowdCallParticipant participant : memberHashList.values()) {
                if (participant.getStatus().status.equals(CrowdCallParticipantStatus.Status.JOINED)) {
                    countActiveMember++;
                }
            }
            if (countActiveMember != mCrowdActiveMembers) {
                mCrowdActiveMembers = countActiveMember;
                updateHeader();

            }
        }

    }

    public void setTextForVoiceNote(CharSequence text) {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.setTextForVoiceNote(PttCallActionBarFragment.PTTFragmentType.VOICE_NOTE_RECORDING, text);
        }
    }

    public void setVNRecordButtonDisabled() {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.setVNRecordButtonDisabled();
        }
    }
    
    public void setVNRecordButtonEnabled() {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.setVNRecordButtonEnabled();
        }
    }

    public void resetPttFragment() {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.resetPttFragment();
        }
    }

    /**
     * Switches the PTT bar to sending a voice note.
     */
    public void setPttFragmentToSendVn() {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.updatePTTCallActionIcons(PttCallActionBarFragment.PTTFragmentType.VOICE_NOTE_SEND, false);
        }
    }

    /**
     * Switches the PTT bar to starting full duplex; the flag tells the bar whether this is an
     * upgrade of the current call.
     */
    public void setPttFragmentToSendFD(boolean isupgradecall) {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment.updatePTTCallActionIcons(PttCallActionBarFragment.PTTFragmentType.FD_SEND, isupgradecall);
        }
    }

    /**
     * Click handler from the layout; ignored while Bluetooth is connected.
     */
    public void onMenuSpeaker(View view) {
         if (!NDMAudioManager.getInstance().isBluetoothConnected()) { 
             mAudioModeManager.toggleSpeaker_icon(); 
         } 

    }

    /**
     * Waits until the member list has loaded; the bar counts as in call only when the crowd is
     * active and dispatch is not idle.
     */
    private void updatePttBarForCrowd() {

        if (mMemberListFragment != null && mMemberListFragment.isLoaded()) {
            boolean crowdActive = mMemberListFragment.isCrowdActive();
            DispatchCall.State state = mMainServiceBinder.getDispatchDetailState();
            boolean inCall = crowdActive && !state.equals(DispatchCall.State.IDLE_OR_DISCONNECTED);
            PttCallActionBarFragment.PTTFragmentType type = (crowdActive) ? PttCallActionBarFragment.PTTFragmentType.CROWD
                    : PttCallActionBarFragment.PTTFragmentType.CROWD_UNAVAILABLE;
            mPttCallActionBarFragment.updatePTTCallActionIcons(type, inCall);
        }

    }

    /**
     * Shows the control buttons for the current view. The dialer shows add-contact, enabled only
     * when mShowDialerAddContacts is set and the target is not a crowd. A crowd shows its owner or
     * member actions. A one-to-one conversation shows the contact button and the location icon.
     */
    public void refreshControlButtons() {
        View dialerScreen = findViewById(R.id.dialer_fragment);
        ImageButton locationIcon = (ImageButton) findViewById(R.id.locationPhoto);
        ImageButton dialerAddContactButton = (ImageButton) findViewById(R.id.dialerAddContactButton);
        ImageButton conversationAddContactButton = (ImageButton) findViewById(R.id.conversationAddContactButton);
        ImageButton editGroupButton = (ImageButton) findViewById(R.id.editGroupButton);
        ImageButton deleteGroupButton = (ImageButton) findViewById(R.id.deleteGroupButton);
        ImageButton removeMeButton = (ImageButton) findViewById(R.id.removeMeButton);

        if (dialerScreen != null && dialerScreen.getVisibility() == View.VISIBLE) {
            /* Hide only the required buttons without changing setColorFilter */

            conversationAddContactButton.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
            dialerAddContactButton.setVisibility(View.VISIBLE);
            ImageUtils.setImageStatus(this, (mShowDialerAddContacts && !isCrowdCall()) ? true
                    : false, dialerAddContactButton);
            editGroupButton.setVisibility(View.GONE);
            deleteGroupButton.setVisibility(View.GONE);
            removeMeButton.setVisibility(View.GONE);
        } else {
            if (isCrowdCall()) { // crowd call

                conversationAddContactButton.setVisibility(View.GONE);
                locationIcon.setVisibility(View.GONE);
                dialerAddContactButton.setVisibility(View.GONE);
                updateCrowdCallMenuitems(editGroupButton, deleteGroupButton, removeMeButton);
            } else {
                // one on one conversation
                boolean enable = !PttUtils.isPttTalking() && !PttUtils.isPttConnecting() && VoiceNote.getVoiceNoteState() != 2;
                conversationAddContactButton.setVisibility(View.VISIBLE);
                ImageUtils.setImageStatus(this, enable, conversationAddContactButton);

                /* Show Add or Contact according to the caller info */
                mShowConversationAddContacts = ((mCallerInfo == null || mCallerInfo.person_id == -1) ? true
                        : false);
                if (mShowConversationAddContacts) {
                    conversationAddContactButton.setImageResource(R.drawable.ic_menu_add);
                    conversationAddContactButton.setContentDescription(getString(R.string.talkback_add_contact_btn));
                } else {
                    conversationAddContactButton.setImageResource(R.drawable.ic_menu_contact);
                    conversationAddContactButton
                            .setContentDescription(getString(R.string.talkback_contact_btn));
                }

                refreshLocationIcon();
                dialerAddContactButton.setVisibility(View.GONE);
                editGroupButton.setVisibility(View.GONE);
                deleteGroupButton.setVisibility(View.GONE);
                removeMeButton.setVisibility(View.GONE);

            }
        }
    }

    /**
     * The member list updates the buttons first, then visibility is fixed by ownership: the owner
     * sees edit and delete, any other member sees remove me.
     */
    private void updateCrowdCallMenuitems(ImageButton editgroup,
            ImageButton deletegroup, ImageButton removeme) {
        if (mMemberListFragment != null && mMemberListFragment.isLoaded()) {

            mMemberListFragment.updateCrowdCallMenuItems( editgroup,  deletegroup,  removeme);

            if (mMemberListFragment.isUserCrowdOwner()) {
                removeme.setVisibility(View.GONE);
                editgroup.setVisibility(View.VISIBLE);
                deletegroup.setVisibility(View.VISIBLE);
            } else {
                removeme.setVisibility(View.VISIBLE);
                editgroup.setVisibility(View.GONE);
                deletegroup.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The icon shows only for a location-capable device and a private, non-crowd number. It is
     * drawn in the theme color, faded according to the conversation's setting, when global
     * sharing, device location and Play services are all on; otherwise it is drawn light gray as
     * off at device level.
     */
    private void refreshLocationIcon() {
        boolean shownLocationIcon, canSendLocation, canEnableLocation;
        ImageButton locationIcon = (ImageButton) findViewById(R.id.locationPhoto);
        canSendLocation = CapabilityManager.getInstance(this).isSelfLocationCapable();
        canEnableLocation = !TextUtils.isEmpty(mNumber) && !PttUtils.isValidGroupNumber(mNumber) && !isCrowdCall();
        shownLocationIcon = canSendLocation && canEnableLocation;
        if(shownLocationIcon) {
            if (getGlobalLocationSharing() && isPhoneLocationOn(this) && areServicesAvailable()) {
                // Force location icon to main color
                locationIcon.setColorFilter(ContextCompat.getColor(this, R.color.theme_color));
                ImageUtils.setImageAlpha(this, mConversation != null
                        && mConversation.isShareLocationEnabled(), new ImageView[]{locationIcon});
            } else {
                // Force location icon to light gray, interpreted as being disabled at device level
                locationIcon.setColorFilter(Color.LTGRAY);
                ImageUtils.setImageAlpha(this, true, new ImageView[]{locationIcon});
            }
        }
        locationIcon.setVisibility(shownLocationIcon ? View.VISIBLE : View.GONE);
    }

    public void onLocationToggle(View view) {
        OLog.d(TAG, "onLocationToggle");
        // The requested value is the inverse of the conversation's current setting.
        userLocationSharing = !mConversation.isShareLocationEnabled();
        // Checks run in order, and the first that fails decides: PTT on shows a toast only; no
        // Play services shows the error dialog; no permission requests it; device location off
        // opens the location dialog; global sharing off opens the settings dialog. Only when all
        // pass is the setting saved.
        if (PttUtils.isPttOn()) {
            int messageId = userLocationSharing ? R.string.conversation_can_sharing_listening
                    : R.string.conversation_cant_sharing_listening;
            // cancel the previous toast so only one is shown at a time
            if (mShrLocToast != null) {
                mShrLocToast.cancel();
            }
            mShrLocToast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
            mShrLocToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mShrLocToast.show();
        } else if (!areServicesAvailable()) {
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(mGoogleApiStatus, this, 1);
            dialog.show();
		} else if (!PermissionManager.hasLocationPermissions(this, REQUEST_LOCATION_PERMISSION)) {	// without permission the permission request is shown instead
			mVolumeFragment.handleLocationToggle(view, ContextCompat.getColor(this, R.color.theme_color), false);
		} else if (!isPhoneLocationOn(getApplicationContext())) {
            mVolumeFragment.handleLocationToggle(view, Color.LTGRAY, false);
            showGPSEnableDialog();
        } else if (!getGlobalLocationSharing()) {
            mVolumeFragment.handleLocationToggle(view, Color.LTGRAY, false);
            showSettingsDialogForLocation();
        } else {
            // Tracking starts before the setting is saved; initLocationStatusChecker reads the
            // conversation's current setting.
            if (userLocationSharing) {
            	initLocationStatusChecker();
            }
        	new ConversationDAO().setShareLocationEnabled(this, mConversation, userLocationSharing);
            mVolumeFragment.handleLocationToggle(view, ContextCompat.getColor(this,
                    R.color.theme_color), userLocationSharing);
            refreshLocationStatus();
        }
        // The statistics record the requested value on every path, including those that changed
        // nothing.
        StatisticsLogger.getInstance().setLocationEnabled(userLocationSharing);
    }

    /**
     * Offers the system location settings, with a cancel button that does nothing.
     */
    private void showGPSEnableDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.gps_disabled_title);
        dialogBuilder.setMessage(R.string.show_location_settings);
        dialogBuilder.setNegativeButton(R.string.cancel_label, null);
        dialogBuilder.setPositiveButton(R.string.turn_on_label, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(viewIntent);
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Opens the app's own settings, where global location sharing is switched.
     */
    private void showSettingsDialogForLocation() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.location_sharing_disabled_title);
        dialogBuilder.setMessage(R.string.location_sharing_disabled_message);
        dialogBuilder.setPositiveButton(R.string.activity_label_settings, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent viewIntent = new Intent(PrivateCallActivity.this,
                        SettingsActivity.class);
                startActivity(viewIntent);
            }
        });
        dialogBuilder.create().show();
    }

	public void showGPSErrorDialog() {
		// Check if user recovered the google play services

		if (GooglePlayServicesUtil.isUserRecoverableError(GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this))) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this), this, 0);
			dialog.show();
		}

	}

    /**
     * From KitKat, any mode other than LOCATION_MODE_OFF counts as on, and a missing setting
     * counts as off; older versions count any allowed provider as on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isPhoneLocationOn(Context context) {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                result = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                OLog.e(TAG, "Fail to get setting status", e);
                result = false;
            }
        } else {
            String locationProviders =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            result = !TextUtils.isEmpty(locationProviders);
        }
        return result;
    }

    public void onMenuDialerAddContact(View view) {
        addContactActivity();
    }

    public void onMenuConversationAddContact(View view) {
        // Depends on refreshControlButtons having set the flag; the other branch uses the contact
        // id of mCallerInfo.
        if (mShowConversationAddContacts) {
            addContactActivity();
        } else {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mCallerInfo.person_id);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void onMenuEditGroup(View view) {
        if(mMemberListFragment != null) {
            mMemberListFragment.editGroupAction();
        }
    }

    public void onMenuDeleteGroup(View view) {
        if(mMemberListFragment != null) {
            mMemberListFragment.deleteCrowdAction(true);
        }
    }

    public void onMenuRemoveMe(View view)
    {
        if(mMemberListFragment != null)
        {
            mMemberListFragment.removeMeAction();
        }
    }

    @SuppressLint("NewApi")
    public void collapseControlMenu()
    {
        // The panel flag changes only when the panel view exists; on Lollipop and later the
        // toolbar regains its elevation.
        View controlScreen = findViewById(R.id.volume_fragment);

        if (controlScreen != null) {
            controlScreen.setVisibility(View.GONE);
            MainApp.mShowControl = false;
            if (this.toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	this.toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.elevation));
            }
        }
    }

    @SuppressLint("NewApi")
    public void expandControlMenu()
    {
        // Collapsing first resets the panel before it is shown again; the toolbar is flattened so
        // it joins the panel.
        collapseControlMenu();
        View controlScreen = findViewById(R.id.volume_fragment);

        if (controlScreen != null) {
            controlScreen.setVisibility(View.VISIBLE);
            MainApp.mShowControl = true;
            refreshControlButtons();
            if (this.toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.toolbar.setElevation(0);
            }
        }
    }

    public void updateControlMenu()
    {
        if (MainApp.mShowControl) {
              expandControlMenu();
        } else {
            collapseControlMenu();
        }
    }

    public void updateControlMenuAtCall(boolean incall)
    {
        // On entering a call, the user's choice is saved once, the panel is forced open and its
        // toggle disabled. On leaving, the saved choice is restored. With no menu item yet
        // (mControls null) neither happens.
        if (incall) {
            // during a call the control menu is forced open and its toggle disabled
            if (mControls != null) {
                mControls.setEnabled(false);
                if (!mControlForcedForCall) {
                    mShowControlStatusBeforeCall = MainApp.mShowControl;
                    expandControlMenu();
                    mControlForcedForCall = true;
                    // Redrawing the menu lets onPrepareOptionsMenu update the chevron.
                    invalidateOptionsMenu();
                }
            }
        } else {
            if (mControls != null) {
                mControls.setEnabled(true);
                if (mControlForcedForCall) {
                    MainApp.mShowControl = mShowControlStatusBeforeCall;
                    updateControlMenu();
                    mControlForcedForCall = false;
                    invalidateOptionsMenu();
                }
            }
        }
    }

	/**
	 * Non-crowd calls are always allowed. A silenced crowd preference is checked first and asks to
	 * lift it; an owner of a crowd with one member or fewer is asked to delete it. In both cases
	 * false is returned.
	 */
	public boolean canCrowdPerformPttCall() {
		boolean allowed = false;
		if (isCrowdCall()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isCrowdSilent = prefs.getBoolean("preferences_crowd", false);
			if (isCrowdSilent) { // Checked first, this is more relevant
				showCrowdSilenceDialog(prefs);
			} else if (mMemberListFragment != null
			            && mMemberListFragment.getMembersCount() <= 1
						&& mMemberListFragment.isUserCrowdOwner()) {
				OLog.i(TAG, "Crowd without members. Asking to remove it");
				showCrowdNoParticipantsDialog();
			} else {
				allowed = true;
			}
		} else {
			allowed = true;
		}
		return allowed;
	}
	/**
	 * Yes deletes the crowd through the member list, passing false to deleteCrowdAction.
	 */
	private void showCrowdNoParticipantsDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.crowd_confirmation);
		dialogBuilder.setMessage(R.string.crowd_no_participants_message);
		dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if (mMemberListFragment != null) {
	                mMemberListFragment.deleteCrowdAction(false);
			    }
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.no, null);
		dialogBuilder.setCancelable(false);
		dialogBuilder.create().show();
	}
	/**
	 * Yes turns the silence preference off and unmasks incoming crowd calls.
	 */
	private void showCrowdSilenceDialog(final SharedPreferences prefs) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.warn_silence_crowd_title);
		dialogBuilder.setMessage(R.string.warn_silence_crowd_message);
		dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("preferences_crowd", false).apply();
                MainApp.getInstance().getIpDispatch().maskServices(ServiceMask.INCOMING_CROWD_CALL, false, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.no, null);
		dialogBuilder.setCancelable(false);
		dialogBuilder.create().show();
	}

	public static PrivateCallActivity getInstance() {
	    return sInstance;
	}

    public void makeFullDuplexCall(boolean isupgradecall) {
        // Needs a full duplex capable target and a free mic. In automatic mode the call is dialed
        // after 1000 ms if the screen is still open; success marks this side as caller, starts the
        // ringback tone and enables full duplex mode. In manual mode only the PTT bar changes to
        // the full duplex send control.
        if (targetFDCapabilityReady() && !handleMicInUse()) {
            boolean auto_fd_enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "preference_auto_fd_call_enabled", false);
            if (auto_fd_enabled) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // if the Activity died before this code was initiated.
                        if (PrivateCallActivity.this != null
                                && (PrivateCallActivity.this != null
                                        && !isFinishing())) {
                            if (!mMainServiceBinder.dialPrivate(mNumber, true)) {
                                OLog.e(TAG, "Unable to initiate full duplex call");
                            } else {
                                mFDCaller = true;
                                mFDRingStatus = FD_RINGBACK;
                                MDTAudioSystem.getInstance().startRingbackTone();
                                enableFullDuplexMode(true);
                            }
                        }
                    }
                }, 1000);
            } else { // manual FD
                setPttFragmentToSendFD(isupgradecall);
            }
        }
    }

    /**
     * An active call is upgraded; when idle a full duplex call is dialed. A failed upgrade shows a
     * toast and a failed dial is logged, and both return early. Success marks this side as caller,
     * starts ringback and enables full duplex mode.
     */
    public void startFullDuplexFunction() {
        if (targetFDCapabilityReady()) {
            DispatchCall fgCall = ipDispatch.getForegroundDispatchCall();
            if (!fgCall.isIdle()) {
                OLog.customerKpi("UPGRADE_FULL_DUPLEX_REQUEST", fgCall.getTechnology());
                try {
                    fgCall.upgradeToFullDuplex();
                } catch (DispatchCallStateException e) {
                    Toast.makeText(sInstance,R.string.unable_to_upgrade_call , Toast.LENGTH_LONG).show();
                    OLog.e(TAG, "Unable to upgrade call", e);
                    return;
                }
            } else {
                OLog.v(TAG, "Initiating full duplex call with " + mNumber);
                if (!mMainServiceBinder.dialPrivate(mNumber, true)) {
                    OLog.e(TAG, "Unable to initiating full duplex");
                    return;
                }
            }
            mFDCaller = true;
            mFDRingStatus = FD_RINGBACK;
            MDTAudioSystem.getInstance().startRingbackTone();
            enableFullDuplexMode(true); // set activity variables
        }
    }

    /**
     * Without valid target capabilities, a check is started when the network is available and a
     * toast is shown, and false is returned, so the user has to try again after the check. A
     * target that cannot do full duplex gets a non-cancelable dialog, with an invite button when
     * that feature is on. Only a capable target returns true.
     */
    private boolean targetFDCapabilityReady() {
        boolean ready = false;
        final Context cxt = this.getApplicationContext();
        CapabilityManager capabilityManager = CapabilityManager.getInstance(this);
        if (!capabilityManager.areTargetCapabilitiesValid(mNumber, 8)) {
            if (MainApp.getInstance().isNetworkAvailable()) {
                capabilityManager.checkTargetCapability(mNumber);
                Toast.makeText(this, R.string.fd_checkcap, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.msg_service_restricted, Toast.LENGTH_SHORT).show();
            }
        } else if (!capabilityManager.isTargetFullDuplexCapable(mNumber)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(cxt.getString(R.string.fd_invite));
            if (MainApp.isInviteFriendsFeatureOn()) {
                final Activity activity = this;
                builder.setPositiveButton(R.string.vn_sndinvite,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.createInviteFriendDialog(activity);
                                dialog.dismiss();
                            }
                        });
            }
            builder.setNegativeButton(R.string.cancel_label,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            ready = true;
        }
        return ready;
    }

    
    /**
     * Stops whichever tone mFDRingStatus says is playing and always resets it to none.
     */
    public void stopRinging() {
        if (mFDRingStatus == FD_RINGBACK) {
            MDTAudioSystem.getInstance().stopRingbackTone();
        } else if (mFDRingStatus == FD_RINGING){
            MDTAudioSystem.getInstance().stopTone();
        }
        mFDRingStatus = FD_NORING;
    }

    /*
     * Rejects the incoming full duplex request and records it in the conversation
     */
    public void rejectFDCall(long startTime)
    {
        // Clears the pending request, stops the ring and records a full duplex call event before
        // rejecting. Duration is whole seconds by integer division, so 4999 ms gives 4.
        mInFullDuplexAcceptCall = false;
        stopRinging();
        OLog.customerKpi("FULL_DUPLEX_REJECT", Dispatch.Technology.OMICRON);
        DispatchCall call = ipDispatch.getForegroundDispatchCall();
        DispatchConnection connection = call.getConnection();
        if (connection!= null) {
            ConversationEvent newEvent = new ConversationEvent();
            newEvent.setType(ConversationEvent.EventType.Call);
            newEvent.setSubtype(ConversationEvent.EventCallSubtype.FullDuplex.ordinal());
            newEvent.setDirection(connection.isIncoming() ? ConversationEvent.EventDirection.Incoming
                    : ConversationEvent.EventDirection.Outgoing);
            newEvent.setDuration((System.currentTimeMillis() - startTime) / 1000);
            new ConversationEventDAO().addEvent(getApplicationContext(), mConversation, newEvent);
            OLog.v(TAG, "Rejecting full duplex");
                try {
                    ipDispatch.rejectFullDuplex();
                } catch (DispatchCallStateException e) {
                    OLog.e(TAG, "Cannot reject full duplex", e);
                }
        } else {
            OLog.e(TAG, "Cannot reject full duplex, no active call.");
        }
    }

    /*
     * Accepts the incoming full duplex request and records it in the conversation
     */
    public void acceptFDCall(long startTime) {
        // The event is recorded only after the accept succeeds, so a failed accept leaves no call
        // entry; the duration is counted the same way as on reject.
        mInFullDuplexAcceptCall = false;
        OLog.customerKpi("FULL_DUPLEX_ACCEPT", Dispatch.Technology.OMICRON);
        stopRinging();
        try {
            ipDispatch.acceptFullDuplex();
            mFDCaller = false;
            enableFullDuplexMode(true); // set activity variables
            DispatchCall call = ipDispatch.getForegroundDispatchCall();
            DispatchConnection c = call.getConnection();
            ConversationEvent newEvent = new ConversationEvent();
            newEvent.setType(ConversationEvent.EventType.Call);
            newEvent.setSubtype(ConversationEvent.EventCallSubtype.FullDuplex.ordinal());
            newEvent.setDirection(c.isIncoming() ? ConversationEvent.EventDirection.Incoming
                    : ConversationEvent.EventDirection.Outgoing);
            newEvent.setDuration((System.currentTimeMillis() - startTime) / 1000);
            new ConversationEventDAO().addEvent(getApplicationContext(), mConversation, newEvent);
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, "Cannot instantiate full duplex", e);
        }
    }

    /**
     * Members are read by mCrowd's id; null addresses are skipped, and with excludeSelf this
     * user's own node is skipped as well.
     */
    private List<String> getCrowdMembersAddresses(Context context,
            String crowdAddress, boolean excludeSelf) {
        List<String> crowdMembersAddresses = new ArrayList<String>();
        List<CrowdMember> crowdMembers = new CrowdDAO().getCrowdMembers(context,mCrowd.getId());
        if (crowdMembers != null && crowdMembers.size() > 0) {
            String jidNode = XmppAccount.getJidNode();
            for (CrowdMember crowdMember : crowdMembers) {
                String address = crowdMember.getAddress();
                if (address != null) {
                    if (!excludeSelf || !address.equals(jidNode)) {
                        crowdMembersAddresses.add(address);
                    }
                }
            }
        }
        return crowdMembersAddresses;
    }

    /**
     * The quality goes to the PTT bar and also becomes the title's subtitle, replacing the number.
     */
    private void updateUiAudioQuality(AudioQuality audioQuality) {
        if (mPttCallActionBarFragment != null) {
            mPttCallActionBarFragment
                    .updateUiAudioQuality(audioQuality);
        }

        String title = null;

        if ((mCallerInfo != null) && !TextUtils.isEmpty(mCallerInfo.name)) {
            title = mCallerInfo.name;
        }

        setTwoLineTitle(title, mNumber, audioQuality);
    }

    /**
     * Capabilities are checked in the background; only when both this device and the target
     * support audio quality, and the task was not cancelled, is GOOD shown as a starting value
     * until real scores arrive.
     */
    private void updateAudioQualityIndication() {
        mAsyncAudioQuality = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CapabilityManager capabilityManager = CapabilityManager.getInstance(PrivateCallActivity.this);
                return mNumber != null
                        && capabilityManager.isSelfPcAudioQualityCapable()
                        && capabilityManager.isTargetPcAudioQualityCapable(mNumber);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result && !isCancelled()) {
                    updateUiAudioQuality(AudioQuality.GOOD);
                }
            }
        }.execute();
    }

    /**
     * The flags are set before starting the screen: true opens the accept screen, false the
     * in-call screen. SINGLE_TOP reuses an existing full duplex screen instead of stacking a new
     * one.
     */
    private void showFullDuplexCall(boolean showAcceptScreen) {
        Intent fdIntent = new Intent(this, FullDuplexActivity.class);
        fdIntent.putExtra("full_duplex_number", getPrivateCallNumber());
        fdIntent.putExtra("fd_caller_status", mFDCaller);
        fdIntent.putExtra("fd_start_time", mFDCallStartTime);
        fdIntent.putExtra("fd_mute_status", mFDCallMuted);
        fdIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        mInFullDuplexCall = !showAcceptScreen;
        mAcceptFullDuplexScreenShown = showAcceptScreen;
        startActivity(fdIntent);
    }
}
