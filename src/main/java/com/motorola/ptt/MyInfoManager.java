/*
 * Keeps the latest MyInfo for each contact address and passes updates to listeners registered for
 * that address. Incoming data enters through newMyInfoReceived, which parses a VContacts payload,
 * keys it by its ptt1 value, replaces the cache entry and then calls updateMyInfo. updateMyInfo
 * starts one thread per listener. Outside talkgroup calls it also attaches the MyInfo to the
 * contact's newest conversation event when that event is a call. getNewestMyInfo reads the same
 * cache and falls back to stored conversation history, and one lazily created instance bound to
 * the application context holds all this state.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.ptx.PTXContactHelper;
import com.motorola.ptt.ptx.app.DispatchCallTracker;
import com.motorola.ptt.ptx.app.VContacts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Manager for the MyInfo. responsible for maintaining a current set of registered callbacks.
 *
 */
public class MyInfoManager {
    private static final String TAG = "MyInfo";

    // preference keys for the MyInfo settings
    public static final String MYINFO_KEY_PTT_ENABLE = "myinfo_privatecall_enable";
    public static final String MYINFO_KEY_PTT2_ENABLE = "myinfo_privatecall2_enable";
    public static final String MYINFO_KEY_FIRST_PHONE_ENABLE = "myinfo_firstphone_enable";
    public static final String MYINFO_KEY_SECOND_PHONE_ENABLE = "myinfo_secondphone_enable";
    public static final String MYINFO_KEY_FIRST_EMAIL_ENABLE = "myinfo_firstemail_enable";
    public static final String MYINFO_KEY_SECOND_EMAIL_ENABLE = "myinfo_secondemail_enable";
    public static final String MYINFO_KEY_NAME_ENABLE = "myinfo_name_enable";
    public static final String MYINFO_KEY_AUTO_SEND_ENABLE = "myinfo_auto_send_enable";

    public static final String EXTRA_MYINFO_ID = "motorola.intent.extra.MYINFO_XMPP";

    private static MyInfoManager sInstance;

    private Context mContext;

    /**
     * Keyed by the contact's ptt1 address; filled by newMyInfoReceived and by cache misses in
     * getNewestMyInfo.
     */
    private Map<String, MyInfo> mMyInfoCache = new HashMap<String, MyInfo>();

    /**
     * Listener sets per address. Each set is backed by a WeakHashMap, so a listener is held only
     * weakly and drops out once nothing else references it; callers must keep their own reference.
     */
    private Map<String, Set<OnMyInfoChangeListener>> mListeners = new HashMap<String, Set<OnMyInfoChangeListener>>();

    public interface OnMyInfoChangeListener {
        void onMyInfoChange(String ufmi, MyInfo myInfo);
    }

    private MyInfoManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the instance of MyInfoManager
     */
    public static MyInfoManager getInstance() {
        // Created on first call from MainApp's application context, so MainApp must already have
        // an instance.
        if (sInstance == null) {
            sInstance = new MyInfoManager(MainApp.getInstance()
                    .getApplicationContext());
        }
        return sInstance;
    }

    public boolean getAutoSendMyInfoEnabled() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // send is enabled by default
        return prefs.getBoolean(MYINFO_KEY_AUTO_SEND_ENABLE, true);
    }

    public MyInfo getOwnMyInfo() {
        MyInfoDAO myInfoDAO = new MyInfoDAO();
        return myInfoDAO.getMyOwnInfo(mContext);
    }

    /**
     * A cache hit returns without touching storage. On a miss, the newest MyInfo conversation
     * event for the address supplies the id of a stored MyInfo, which is loaded and cached. With
     * no such event the method returns null and caches nothing, so the next call queries again.
     */
    public MyInfo getNewestMyInfo(Context ctx, String ufmi) {

        MyInfo myInfo = mMyInfoCache.get(ufmi);

        if (myInfo == null) {
            // Get newest MyInfo event
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            ConversationEvent conversationEvent = conversationEventDAO
                    .getNewestMyInfoEvent(mContext, ufmi);
            if (conversationEvent != null) {
                // Retrieve MyInfo
                MyInfoDAO myInfoDAO = new MyInfoDAO();
                myInfo = myInfoDAO.getMyInfo(ctx,
                        conversationEvent.getMyInfoId());
                // put it to cache
                mMyInfoCache.put(ufmi, myInfo);
            }
        }

        return myInfo;
    }

    /**
     * Listener threads are started while holding the mListeners lock but run afterwards in no
     * fixed order. Listeners therefore cannot assume they run on the UI thread, or before or after
     * the conversation history below is updated.
     */
    private void updateMyInfo(String ufmi, final MyInfo myInfo) {

        synchronized (mListeners) {
            if (mListeners.containsKey(ufmi)) {
                Set<OnMyInfoChangeListener> lst = mListeners.get(ufmi);
                for (OnMyInfoChangeListener l : lst) {
                    // notifies each listener on its own thread
                    final OnMyInfoChangeListener listener = l;
                    final String address = ufmi;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMyInfoChange(address, myInfo);
                        }
                    });
                    t.start();
                }
            }
        }
        // During a talkgroup call the history is left unchanged; otherwise the MyInfo is attached
        // only when the newest event for this address is a call.
        if (!DispatchCallTracker.getInstance().isInTalkgroupCall()) {
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            ConversationEvent newestEvent = conversationEventDAO
                    .getNewestEvent(mContext, ufmi);
            if (newestEvent != null
                    && newestEvent.getType() == ConversationEvent.EventType.Call) {
                // Updates new MyInfo
                conversationEventDAO.addMyInfo(mContext, newestEvent, myInfo);
            }
        }
    }

    private static MyInfo readFromVContact(Context ctx, VContacts vcontact) {
        return PTXContactHelper.getMyInfoFromVContact(vcontact);
    }

    public void newMyInfoReceived(Context ctx, String remoteId,
            VContacts vcontact) {

        OLog.d(TAG, "newMyInfoReceived, updated from = " + remoteId);

        MyInfo myInfo = readFromVContact(ctx, vcontact);

        // A payload that yields no MyInfo is dropped without notifying anyone.
        if (myInfo != null) {
            // Fall back to the sender's address when no ptt1 is given.
            if (TextUtils.isEmpty(myInfo.getPtt1())) {
                myInfo.setPtt1(remoteId);
            }
            // ptt1 is non-empty here unless remoteId was empty, and it becomes the cache and
            // listener key.
            newMyInfoReceived(ctx, myInfo);
        }
    }

    public void newMyInfoReceived(Context ctx, MyInfo myInfo) {

        // ptt1 keys both the cache and the listener map, so a MyInfo reaches only listeners
        // registered under exactly that string.
        String contactUfmi = myInfo.getPtt1();

        synchronized (mMyInfoCache) {
            if (mMyInfoCache.containsKey(contactUfmi)) {
                mMyInfoCache.remove(contactUfmi);
            }
            mMyInfoCache.put(contactUfmi, myInfo);
        }

        updateMyInfo(contactUfmi, myInfo);
    }

    /**
     * The first registration for an address creates its set; adding the same listener twice keeps
     * one entry.
     */
    public void registerListenerForMyInfo(String ufmi,
            OnMyInfoChangeListener callback) {
        synchronized (mListeners) {
            Set<OnMyInfoChangeListener> lst = mListeners.get(ufmi);
            if (lst == null) {
                lst = Collections
                        .<OnMyInfoChangeListener> newSetFromMap(new WeakHashMap<OnMyInfoChangeListener, Boolean>());
                mListeners.put(ufmi, lst);
            }
            lst.add(callback);
        }
    }

    /**
     * Unknown addresses or listeners are ignored, and a set emptied here stays in the map.
     */
    public void unregisterListenerForMyInfo(String ufmi,
            OnMyInfoChangeListener callback) {
        synchronized (mListeners) {
            Set<OnMyInfoChangeListener> lst = mListeners.get(ufmi);
            if (lst != null) {
                lst.remove(callback);
            }
        }
    }
}
