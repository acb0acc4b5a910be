/*
 * Every public request method only queues a Message on the manager's HandlerThread, and
 * handleMessage sends it to one handler. DAO writes, HTTP posts and listener calls therefore run
 * one at a time, in queue order. Server indications reach the same queue as AsyncResult messages
 * because getInstance registers this handler with the commands interface. Each handler does its
 * work, turns a failure into a CrowdManagerException and then calls every listener with that
 * exception, which is null on success. Posts run synchronously on this thread, so a slow server
 * delays every indication queued behind them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.content.AppConstants;
import com.motorola.ptt.content.AppIntents;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the crowd tables in step with the server. The crowd created / updated / deleted
 * indications of the OMICRON commands interface are written to the tables, with a control event
 * in the crowd's conversation; the crowd list, deleting a crowd and leaving one go to the crowd
 * management server as JSON posts ({"from", "crowd-id"}; the list answers
 * {"crowds": [{"crowd-id", "alias", "owner", "version", "members": [...]}]}).
 * A crowd that is deleted or left stays as an inactive row, so its conversation keeps its alias,
 * until deleteInactiveCrowds. Listeners are called on the manager's own thread.
 */
public final class CrowdManager extends Handler {

    private static final String TAG = CrowdManager.class.getSimpleName();

    /**
     * Codes 1 to 3 are the ones registered in getInstance, and 4 to 8 are queued by the public
     * methods. handleMessage switches on them, so each value must stay distinct.
     */
    private static final int EVENT_CROWD_CREATED = 1;
    private static final int EVENT_CROWD_UPDATED = 2;
    private static final int EVENT_CROWD_DELETED = 3;
    private static final int EVENT_QUERY_ALL_CROWDS = 4;
    private static final int EVENT_DELETE_CROWD = 5;
    private static final int EVENT_REMOVE_ME = 6;
    private static final int EVENT_CREATE_CROWD = 7;
    private static final int EVENT_UPDATE_CROWD = 8;

    /**
     * Paths that post appends to the configured server base URL.
     */
    private static final String CMD_QUERY_ALL = "crowd/query-all";
    private static final String CMD_DELETE = "crowd/delete";
    private static final String CMD_REMOVE_ME = "crowd/remove-me";
    private static final String CMD_CREATE = "crowd/create";
    private static final String CMD_UPDATE = "crowd/update";

    /**
     * Keys of requests and responses; add and remove are sent only by an update.
     */
    private static final String JSON_TAG_FROM = "from";
    private static final String JSON_TAG_CROWD_ID = "crowd-id";
    private static final String JSON_TAG_CROWDS = "crowds";
    private static final String JSON_TAG_ALIAS = "alias";
    private static final String JSON_TAG_OWNER = "owner";
    private static final String JSON_TAG_VERSION = "version";
    private static final String JSON_TAG_MEMBERS = "members";
    private static final String JSON_TAG_ADD = "add";
    private static final String JSON_TAG_REMOVE = "remove";

    /**
     * Created once under the class lock in getInstance and never cleared.
     */
    private static CrowdManager sInstance;

    private final Context mContext;
    private final CrowdDAO mCrowdDAO = new CrowdDAO();
    /**
     * Copy-on-write, so other threads, or a listener inside its own callback, can add or remove
     * listeners while the handler thread iterates a snapshot.
     */
    private final List<CrowdManagerListener> mListeners =
            new CopyOnWriteArrayList<CrowdManagerListener>();

    public interface CrowdManagerListener {
        void onCreateCrowdResultReceived(String crowdAddress, CrowdManagerException exception);

        void onCrowdUpdated(String crowdAddress, CrowdManagerException exception);

        void onCrowdsQueryAllCompleted(CrowdManagerException exception);

        void onDeleteCrowdResultReceived(String crowdAddress, CrowdManagerException exception);

        void onCrowdDeleted(String crowdAddress, CrowdManagerException exception);

        void onCrowdCreated(String crowdAddress, CrowdManagerException exception);
    }

    public static class CrowdManagerException extends Exception {
        private static final long serialVersionUID = 1L;

        public CrowdManagerException(String message) {
            super(message);
        }

        public CrowdManagerException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Private, so the only instance is the one getInstance builds on its own looper.
     */
    private CrowdManager(Looper looper, Context context) {
        super(looper);
        mContext = context;
    }

    /**
     * The first call, from MainApp once the dispatch phone exists, registers for the crowd
     * indications of the OMICRON commands interface.
     */
    public static synchronized CrowdManager getInstance() {
        // The HandlerThread started here is never quit, so the manager's thread lives as long as
        // the process.
        if (sInstance == null) {
            HandlerThread thread = new HandlerThread("CrowdManagerThread");
            thread.start();
            sInstance = new CrowdManager(thread.getLooper(), MainApp.getInstance());
            // The cast expects getIpDispatch to return an IdenDispatchPhone; all three
            // registrations go to its OMICRON commands interface.
            IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForCrowdCreated(sInstance, EVENT_CROWD_CREATED, null);
            phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForCrowdUpdated(sInstance, EVENT_CROWD_UPDATED, null);
            phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForCrowdDeleted(sInstance, EVENT_CROWD_DELETED, null);
        }
        return sInstance;
    }

    public void addCrowdManagerListener(CrowdManagerListener listener) {
        // Adding the same listener twice is ignored, so each event reaches it once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeCrowdManagerListener(CrowdManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Fetches every crowd of this user from the server and stores them; listeners get
     * onCrowdsQueryAllCompleted.
     */
    public void queryAllCrowds() {
        sendEmptyMessage(EVENT_QUERY_ALL_CROWDS);
    }

    /**
     * Asks the server to delete a crowd this user owns; listeners get onDeleteCrowdResultReceived.
     */
    public void deleteCrowd(String crowdAddress) {
        obtainMessage(EVENT_DELETE_CROWD, crowdAddress).sendToTarget();
    }

    /**
     * Asks the server to take this user out of a crowd; listeners get onCrowdDeleted.
     */
    public void removeMe(String crowdAddress) {
        obtainMessage(EVENT_REMOVE_ME, crowdAddress).sendToTarget();
    }

    /**
     * Asks the server to create a crowd owned by this user (CrowdManagementActivity); listeners
     * get onCreateCrowdResultReceived. The crowd is stored when its created indication comes.
     */
    public void createCrowd(String alias, List<String> memberAddresses) {
        // The slot order matches handleSaveCrowd; the address and the remove list are null because
        // a create has neither.
        obtainMessage(EVENT_CREATE_CROWD, new Object[] { null, alias, memberAddresses, null })
                .sendToTarget();
    }

    /**
     * Asks the server to rename a crowd this user owns and add / remove members; listeners get
     * onCrowdUpdated with the result. The tables change with the updated indication.
     */
    public void updateCrowd(String crowdAddress, String alias, List<String> membersToAdd,
            List<String> membersToRemove) {
        obtainMessage(EVENT_UPDATE_CROWD,
                new Object[] { crowdAddress, alias, membersToAdd, membersToRemove })
                .sendToTarget();
    }

    /**
     * Runs on the caller's thread straight through the DAO, not through the handler queue.
     */
    public void deleteInactiveCrowds(Context context) {
        mCrowdDAO.deleteInactiveCrowds(context);
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 1 to 3 carry an AsyncResult whose result is the indication payload. Codes 5 and 6
        // carry the crowd address, and 7 and 8 carry the Object[] built by createCrowd or
        // updateCrowd.
        switch (msg.what) {
            case EVENT_CROWD_CREATED:
                handleCrowdCreated((CrowdData) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_CROWD_UPDATED:
                handleCrowdUpdated((CrowdUpdateMessageData) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_CROWD_DELETED:
                handleCrowdDeleted((String) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_QUERY_ALL_CROWDS:
                handleQueryAllCrowds();
                break;
            case EVENT_DELETE_CROWD:
            case EVENT_REMOVE_ME:
                // Delete and remove-me differ only in the command posted and the callback used, so
                // one handler takes a flag.
                handleLeaveCrowd((String) msg.obj, msg.what == EVENT_DELETE_CROWD);
                break;
            case EVENT_CREATE_CROWD:
            case EVENT_UPDATE_CROWD:
                handleSaveCrowd((Object[]) msg.obj, msg.what == EVENT_CREATE_CROWD);
                break;
            default:
                break;
        }
    }

    /**
     * Stores an indicated crowd as active, together with its members. The control event and the
     * joined broadcast follow only a successful save, but listeners hear of every indication.
     */
    private void handleCrowdCreated(CrowdData data) {
        OLog.v(TAG, "crowd created: " + data.getAddress());
        Crowd crowd = new Crowd();
        crowd.setAddress(data.getAddress());
        crowd.setAlias(data.getAlias());
        crowd.setOwnerAddress(data.getOwnerAddress());
        crowd.setVersion(data.getVersion());
        crowd.setActive(true);
        CrowdManagerException ex = null;
        if (mCrowdDAO.saveCrowd(mContext, crowd, data.getMembers())) {
            addControlEvent(crowd.getAddress(),
                    ConversationEvent.EventControlSubtype.CrowdCallJoined, null, null);
            // Someone else's crowd that this user was put in is told as a notification.
            if (!crowd.getOwnerAddress().equals(getMyAddress())) {
                Intent intent = new Intent(AppIntents.INTENT_ACTION_JOINED_CROWD);
                intent.putExtra(AppIntents.EXTRA_ADDRESS, crowd.getOwnerAddress());
                intent.putExtra(AppIntents.EXTRA_CROWD_ADDRESS, crowd.getAddress());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } else {
            ex = new CrowdManagerException("Unable to store crowd " + crowd.getAddress());
        }
        // Listeners are told even when the save failed; in that case they get an exception naming
        // the address.
        for (CrowdManagerListener listener : mListeners) {
            listener.onCrowdCreated(crowd.getAddress(), ex);
        }
    }

    /**
     * A null alias and empty member lists only move the version on, as XmppRil sends after a
     * crowd call page with another version.
     */
    private void handleCrowdUpdated(CrowdUpdateMessageData data) {
        OLog.v(TAG, "crowd updated: " + data.getAddress());
        // Looks up the stored row. An indication for a crowd that was never stored cannot be
        // applied and only gives listeners an exception.
        Crowd crowd = mCrowdDAO.getCrowd(mContext, data.getAddress(), false);
        CrowdManagerException ex = null;
        if (crowd == null) {
            ex = new CrowdManagerException("Unknown crowd " + data.getAddress());
        } else {
            // Only a changed alias logs an event, with the new alias as data. For example, stored
            // "A" and indicated "B" gives one event, while "A" again or null gives none.
            if (data.getAlias() != null && !data.getAlias().equals(crowd.getAlias())) {
                crowd.setAlias(data.getAlias());
                addControlEvent(crowd.getAddress(),
                        ConversationEvent.EventControlSubtype.CrowdCallAliasChanged, null,
                        data.getAlias());
            }
            // Events are added only when the DAO reports a change, so a member who is already
            // present, or already gone, adds no event.
            for (String member : data.getMembersToAdd()) {
                if (mCrowdDAO.addCrowdMember(mContext, crowd.getId(), member)) {
                    addControlEvent(crowd.getAddress(),
                            ConversationEvent.EventControlSubtype.CrowdCallUserAdded, member, null);
                }
            }
            for (String member : data.getMembersToRemove()) {
                if (mCrowdDAO.removeCrowdMember(mContext, crowd.getId(), member)) {
                    addControlEvent(crowd.getAddress(),
                            ConversationEvent.EventControlSubtype.CrowdCallUserRemoved, member,
                            null);
                    // Taken out of the crowd: it stays only for its history.
                    if (member.equals(getMyAddress())) {
                        crowd.setActive(false);
                    }
                }
            }
            // Alias, version and the active flag are written together by this one updateCrowd; the
            // member rows above are already written by then.
            crowd.setVersion(data.getVersion());
            mCrowdDAO.updateCrowd(mContext, crowd);
        }
        // Listeners get the indicated address even when the crowd was unknown.
        for (CrowdManagerListener listener : mListeners) {
            listener.onCrowdUpdated(data.getAddress(), ex);
        }
    }

    private void handleCrowdDeleted(String crowdAddress) {
        OLog.v(TAG, "crowd deleted: " + crowdAddress);
        // Only a stored crowd can be marked, and it is marked inactive, not removed, so its
        // conversation keeps the alias.
        Crowd crowd = mCrowdDAO.getCrowd(mContext, crowdAddress, false);
        CrowdManagerException ex = null;
        if (crowd == null) {
            ex = new CrowdManagerException("Unknown crowd " + crowdAddress);
        } else {
            crowd.setActive(false);
            mCrowdDAO.updateCrowd(mContext, crowd);
            addControlEvent(crowdAddress, ConversationEvent.EventControlSubtype.CrowdCallDeleted,
                    null, null);
            // A crowd this user owns gets no broadcast; a deletion of another owner's crowd is
            // announced with the crowd address.
            if (!crowd.getOwnerAddress().equals(getMyAddress())) {
                Intent intent = new Intent(AppIntents.INTENT_ACTION_DELETED_CROWD);
                intent.putExtra(AppIntents.EXTRA_CROWD_ADDRESS, crowdAddress);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
        for (CrowdManagerListener listener : mListeners) {
            listener.onCrowdDeleted(crowdAddress, ex);
        }
    }

    /**
     * Crowds the server no longer lists for this user become inactive.
     */
    private void handleQueryAllCrowds() {
        CrowdManagerException ex = null;
        try {
            JSONObject response = post(CMD_QUERY_ALL, null);
            // A null response body becomes {} in post, so getJSONArray throws JSONException and
            // listeners get the failure.
            JSONArray crowds = response.getJSONArray(JSON_TAG_CROWDS);
            List<String> addresses = new ArrayList<String>();
            for (int i = 0; i < crowds.length(); i++) {
                JSONObject json = crowds.getJSONObject(i);
                Crowd crowd = new Crowd();
                crowd.setAddress(json.getString(JSON_TAG_CROWD_ID));
                // A missing alias is stored as null. Owner and members are normalized through
                // XmppRil, while the crowd id is used as sent.
                crowd.setAlias(json.optString(JSON_TAG_ALIAS, null));
                crowd.setOwnerAddress(XmppRil.normalizeAddress(json.getString(JSON_TAG_OWNER)));
                crowd.setVersion(json.getInt(JSON_TAG_VERSION));
                crowd.setActive(true);
                List<String> members = new ArrayList<String>();
                JSONArray jsonMembers = json.getJSONArray(JSON_TAG_MEMBERS);
                for (int j = 0; j < jsonMembers.length(); j++) {
                    members.add(XmppRil.normalizeAddress(jsonMembers.getString(j)));
                }
                mCrowdDAO.saveCrowd(mContext, crowd, members);
                // Each listed crowd's address is collected whatever saveCrowd returns.
                addresses.add(crowd.getAddress());
            }
            // Runs only after every entry has been parsed; if parsing throws partway, the crowds
            // saved so far stay and none is deactivated. Example: the server lists c1 and c2 while
            // the tables hold c1 and c3, so c3 becomes inactive.
            mCrowdDAO.deactivateCrowdsExcept(mContext, addresses);
        } catch (IOException | JSONException e) {
            OLog.e(TAG, "Query of all crowds failed", e);
            ex = new CrowdManagerException(e);
        }
        for (CrowdManagerListener listener : mListeners) {
            listener.onCrowdsQueryAllCompleted(ex);
        }
    }

    /**
     * The local row changes only after the post returns, because post throws on an unreachable
     * server or a non-200 status; a failed request leaves the crowd active.
     */
    private void handleLeaveCrowd(String crowdAddress, boolean delete) {
        CrowdManagerException ex = null;
        try {
            post(delete ? CMD_DELETE : CMD_REMOVE_ME, crowdAddress);
            Crowd crowd = mCrowdDAO.getCrowd(mContext, crowdAddress, false);
            // A crowd that is not stored locally still counts as success; only the inactive mark
            // and the control event are skipped.
            if (crowd != null) {
                crowd.setActive(false);
                mCrowdDAO.updateCrowd(mContext, crowd);
                addControlEvent(crowdAddress, ConversationEvent.EventControlSubtype.CrowdCallLeft,
                        null, null);
            }
        } catch (IOException | JSONException e) {
            OLog.e(TAG, (delete ? "Delete of crowd " : "Leaving crowd ") + crowdAddress
                    + " failed", e);
            ex = new CrowdManagerException(e);
        }
        // Remove-me reports through onCrowdDeleted, the same callback a deleted indication uses,
        // while delete has its own result callback.
        for (CrowdManagerListener listener : mListeners) {
            if (delete) {
                listener.onDeleteCrowdResultReceived(crowdAddress, ex);
            } else {
                listener.onCrowdDeleted(crowdAddress, ex);
            }
        }
    }

    /**
     * args: crowd address (null to create), alias, members to add, members to remove (null to
     * create). The create answer is {"crowd-id"}.
     */
    @SuppressWarnings("unchecked")
    private void handleSaveCrowd(Object[] args, boolean create) {
        // Null for a create until the server's answer supplies it.
        String crowdAddress = (String) args[0];
        CrowdManagerException ex = null;
        try {
            JSONObject request = new JSONObject();
            // JSONObject.put with a null value drops the key, so a null alias is left out of the
            // request.
            request.put(JSON_TAG_ALIAS, args[1]);
            if (create) {
                request.put(JSON_TAG_MEMBERS, new JSONArray((List<String>) args[2]));
                // optString gives null when the answer has no crowd-id, and a failed post leaves
                // crowdAddress null as well, so the create callback can receive null.
                crowdAddress = post(CMD_CREATE, null, request).optString(JSON_TAG_CROWD_ID, null);
            } else {
                request.put(JSON_TAG_ADD, new JSONArray((List<String>) args[2]));
                request.put(JSON_TAG_REMOVE, new JSONArray((List<String>) args[3]));
                post(CMD_UPDATE, crowdAddress, request);
            }
        } catch (IOException | JSONException e) {
            OLog.e(TAG, (create ? "Creating a crowd" : "Updating crowd " + crowdAddress)
                    + " failed", e);
            ex = new CrowdManagerException(e);
        }
        // No table is touched here; the crowd rows change only when the matching created or
        // updated indication arrives.
        for (CrowdManagerListener listener : mListeners) {
            if (create) {
                listener.onCreateCrowdResultReceived(crowdAddress, ex);
            } else {
                listener.onCrowdUpdated(crowdAddress, ex);
            }
        }
    }

    /**
     * Every crowd control event is stored as incoming. The originator is the member for add and
     * remove events, and the data is the new alias for an alias change.
     */
    private void addControlEvent(String crowdAddress,
            ConversationEvent.EventControlSubtype subtype, String originator, String data) {
        ConversationEvent event = new ConversationEvent();
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setType(ConversationEvent.EventType.Control);
        event.setSubtype(subtype.getValue());
        event.setOriginatorAddress(originator);
        event.setControlMessageData(data);
        new ConversationEventDAO().addCrowdEvent(mContext, crowdAddress, event);
    }

    /**
     * Compared with owner and member addresses to tell this user's own crowds and own removal
     * apart; it is also sent as from.
     */
    private String getMyAddress() {
        return MainApp.getInstance().getIpDispatch().getDispatchId();
    }

    /**
     * Posts {"from", "crowd-id"} to the crowd management server; a status other than 200 or an
     * unreachable server throws IOException.
     */
    private JSONObject post(String command, String crowdAddress)
            throws IOException, JSONException {
        // Commands without a body of their own start from an empty object.
        return post(command, crowdAddress, new JSONObject());
    }

    private JSONObject post(String command, String crowdAddress, JSONObject request)
            throws IOException, JSONException {
        // from is always set, and crowd-id only when an address is given, so query-all and create
        // send no crowd-id.
        request.put(JSON_TAG_FROM, getMyAddress());
        if (crowdAddress != null) {
            request.put(JSON_TAG_CROWD_ID, crowdAddress);
        }
        // The base URL comes from the preference, with the packaged default as fallback. It is
        // read on every post, so a change applies to the next request.
        String server = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                AppConstants.SHARED_PREF_CROWD_MANAGEMENT_SERVER,
                mContext.getString(R.string.default_crowd_management_server));
        // Makes sure a slash separates base and command: base x becomes x/, which gives
        // x/crowd/delete.
        if (!server.endsWith("/")) {
            server += "/";
        }
        byte[] response = HttpsUtils.httpConnection(mContext, server + command,
                request.toString().getBytes("UTF-8"), false, HttpsUtils.HTTP_POST_METHOD, false,
                null, 0, HttpsUtils.JSON_CONTENT_TYPE);
        // Only a null body becomes {}; a body that is not JSON throws JSONException to the caller.
        return new JSONObject(response != null ? new String(response, "UTF-8") : "{}");
    }
}
