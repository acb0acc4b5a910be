/*
 * Drives crowd create, update and delete notifications through the OMICRON commands interface and
 * checks what CrowdManager writes into the crowd tables, the conversation events and its listener
 * callbacks. Each test clears the database helper and CrowdManager singletons, installs the
 * content provider, gives the phone its dispatch id and registers a listener that logs each
 * callback as a string in mCalls. Notifications are queued on CrowdManager's own looper, so
 * handle() must run after them before any table is read. The joined-crowd broadcast only arrives
 * once the main looper is idled as well.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.content.AppIntents;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.data.provider.NdmContentProvider;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Crowd indications from the OMICRON commands interface, as MainApp wires CrowdManager to it,
 * end up in the crowd tables and the crowd's conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class CrowdManagerTest {

    /**
     * This handset's dispatch id, set on the phone in setUp; it is a member of the created crowd,
     * and members() lists it first because the sorted strings compare '1' before '2', '3' and '4'.
     */
    private static final String ME = "100*1*1";
    private static final String OWNER = "100*2*2";

    private Context mContext;
    private DispatchBaseCommands mXmpp;
    private CrowdManager mManager;
    private final CrowdDAO mCrowdDAO = new CrowdDAO();
    /**
     * Callback log in arrival order: event, crowd address and whether the exception was null, e.g.
     * "updated crowd-9 false" for an update of a crowd that was never created.
     */
    private final List<String> mCalls = new ArrayList<String>();

    /**
     * Only the three crowd callbacks are overridden; the listener is added to each test's fresh
     * manager in setUp, so the log holds only that test's calls.
     */
    private final CrowdManager.CrowdManagerListener mListener = new AbstractCrowdManagerListener() {
        @Override
        public void onCrowdCreated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            mCalls.add("created " + crowdAddress + " " + (ex == null));
        }

        @Override
        public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            mCalls.add("updated " + crowdAddress + " " + (ex == null));
        }

        @Override
        public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            mCalls.add("deleted " + crowdAddress + " " + (ex == null));
        }
    };

    /**
     * Both managers are process-wide singletons; each test starts them on its own application.
     */
    private static void resetSingleton(Class<?> type, String name) throws Exception {
        // getDeclaredField looks the private static field up by name, so renaming sSingleton or
        // sInstance makes setUp throw NoSuchFieldException and every test fail.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        // The old instance is shut down before it is dropped: the helper is closed and the
        // manager's looper quit, so the old manager stops taking messages.
        if (old instanceof NdmDatabaseHelper) {
            ((NdmDatabaseHelper) old).close();
        } else if (old instanceof CrowdManager) {
            ((CrowdManager) old).getLooper().quit();
        }
        // With the field null, the next getInstance() builds a new instance on the current
        // application.
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        mContext = MainApp.getInstance();
        // The singletons are cleared before the provider is installed and before
        // CrowdManager.getInstance() runs, so both are rebuilt against this test's database.
        resetSingleton(NdmDatabaseHelper.class, "sSingleton");
        resetSingleton(CrowdManager.class, "sInstance");
        // Installs NdmContentProvider under NdmContract.AUTHORITY so the content resolver queries
        // below reach this test's database.
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        Dispatch phone = MainApp.getInstance().getIpDispatch();
        phone.setDispatchId(ME);
        // Cast to DispatchBaseCommands for its notifyCrowd methods, which the tests call directly
        // in place of incoming network messages.
        mXmpp = (DispatchBaseCommands) ((IdenDispatchPhone) phone)
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        mManager = CrowdManager.getInstance();
        // Added right after getInstance, before any notification, so no callback of this test is
        // missed.
        mManager.addCrowdManagerListener(mListener);
    }

    @After
    public void tearDown() throws Exception {
        // Reverse of setUp: the manager's looper is quit before the database it writes to is
        // closed.
        resetSingleton(CrowdManager.class, "sInstance");
        resetSingleton(NdmDatabaseHelper.class, "sSingleton");
    }

    private void handle() {
        // Runs every message already queued on the manager's looper before returning, so all
        // notifications sent before the call are applied; anything sent later needs another call.
        shadowOf(mManager.getLooper()).idle();
    }

    private void createCrowd() {
        CrowdData data = new CrowdData();
        data.setAddress("crowd-7");
        data.setAlias("Night shift");
        data.setOwnerAddress(OWNER);
        // Owner first and ME second; the order does not matter to the asserts, since members()
        // sorts.
        data.setMembers(new ArrayList<String>(Arrays.asList(OWNER, ME, "100*3*3")));
        data.setVersion(1);
        // Only queued; nothing is stored until handle() runs the manager's looper.
        mXmpp.notifyCrowdCreated(data);
        handle();
    }

    private List<String> members() {
        List<String> addresses = new ArrayList<String>();
        // Throws NullPointerException if crowd-7 is not stored; sorting makes the result
        // independent of row order.
        for (CrowdMember member : mCrowdDAO.getCrowd(mContext, "crowd-7", true).getCrowdMembers()) {
            addresses.add(member.getAddress());
        }
        Collections.sort(addresses);
        return addresses;
    }

    private List<Integer> controlEvents() {
        List<Integer> subtypes = new ArrayList<Integer>();
        // Selects only Control-type events, matched by the enum ordinal stored in the type column;
        // the update test expects the rows in the order the events were written.
        Cursor c = mContext.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_URI,
                new String[] { "subtype" }, "type = ?",
                new String[] { String.valueOf(ConversationEvent.EventType.Control.ordinal()) },
                null);
        while (c.moveToNext()) {
            subtypes.add(c.getInt(0));
        }
        c.close();
        return subtypes;
    }

    @Test
    public void createdCrowdIsStoredWithItsConversationAndTold() {
        final List<Intent> joined = new ArrayList<Intent>();
        // Registered before createCrowd so the broadcast sent while the crowd is created is not
        // missed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                joined.add(intent);
            }
        }, new IntentFilter(AppIntents.INTENT_ACTION_JOINED_CROWD));

        createCrowd();

        Crowd crowd = mCrowdDAO.getCrowd(mContext, "crowd-7", true);
        assertEquals("Night shift", crowd.getAlias());
        assertEquals(OWNER, crowd.getOwnerAddress());
        // The version comes from CrowdData.setVersion(1).
        assertEquals(1, mCrowdDAO.getCrowdVersion(mContext, "crowd-7"));
        assertTrue(crowd.isActive());
        assertEquals(Arrays.asList(ME, OWNER, "100*3*3"), members());
        // The second lookup passes the crowd's id with false and must find the same row as the
        // address lookup.
        assertEquals(crowd.getId(), mCrowdDAO.getCrowd(mContext, crowd.getId(), false).getId());
        assertEquals(Arrays.asList("created crowd-7 true"), mCalls);

        // The newest conversation is the crowd's own, with the alias and a CrowdCallJoined control
        // event as its latest event.
        Cursor c = mContext.getContentResolver().query(NdmContract.CONVERSATION_MOST_RECENT_URI,
                ConversationDAO.RECENT_CONVERSATION_PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        RecentConversation row = ConversationDAO.getRecentConversation(c);
        c.close();
        assertEquals("Night shift", row.getCrowdAlias());
        assertEquals(ConversationEvent.EventType.Control, row.getType());
        assertEquals(ConversationEvent.EventControlSubtype.CrowdCallJoined.getValue(),
                row.getSubtype());

        // Local broadcasts are delivered on the main looper, so it is idled before the receiver's
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, joined.size());
        // The broadcast carries the owner's address, not this handset's.
        assertEquals(OWNER, joined.get(0).getStringExtra(AppIntents.EXTRA_ADDRESS));
        assertEquals("crowd-7", joined.get(0).getStringExtra(AppIntents.EXTRA_CROWD_ADDRESS));
    }

    @Test
    public void updatesAndDeletionKeepTheTablesInStep() {
        createCrowd();

        CrowdUpdateMessageData update = new CrowdUpdateMessageData();
        update.setAddress("crowd-7");
        update.setAlias("Day shift");
        update.setMembersToAdd(new ArrayList<String>(Arrays.asList("100*4*4")));
        update.setMembersToRemove(new ArrayList<String>(Arrays.asList("100*3*3")));
        update.setVersion(2);
        // All three updates are queued before a single handle(), so they are applied in send
        // order.
        mXmpp.notifyCrowdUpdated(update);
        // A crowd call page with another version moves only the version on.
        CrowdUpdateMessageData versionOnly = new CrowdUpdateMessageData();
        versionOnly.setAddress("crowd-7");
        // Only address and version are set; the asserts show the version moves from 2 to 5 while
        // alias and members stay as the first update left them and no control event is added.
        versionOnly.setVersion(5);
        mXmpp.notifyCrowdUpdated(versionOnly);
        // crowd-9 was never created, so this update ends in onCrowdUpdated with a non-null
        // exception, logged as "updated crowd-9 false".
        CrowdUpdateMessageData unknown = new CrowdUpdateMessageData();
        unknown.setAddress("crowd-9");
        mXmpp.notifyCrowdUpdated(unknown);
        handle();

        assertEquals("Day shift", mCrowdDAO.getCrowd(mContext, "crowd-7", false).getAlias());
        // 5, not 2: the later version-only update wins.
        assertEquals(5, mCrowdDAO.getCrowdVersion(mContext, "crowd-7"));
        // 100*3*3 was removed and 100*4*4 added; ME still sorts first.
        assertEquals(Arrays.asList(ME, OWNER, "100*4*4"), members());
        // After the join come one event per change in the first update, in this order: alias
        // change, addition, removal.
        assertEquals(Arrays.asList(
                ConversationEvent.EventControlSubtype.CrowdCallJoined.getValue(),
                ConversationEvent.EventControlSubtype.CrowdCallAliasChanged.getValue(),
                ConversationEvent.EventControlSubtype.CrowdCallUserAdded.getValue(),
                ConversationEvent.EventControlSubtype.CrowdCallUserRemoved.getValue()),
                controlEvents());

        mXmpp.notifyCrowdDeleted("crowd-7");
        handle();
        Crowd deleted = mCrowdDAO.getCrowd(mContext, "crowd-7", false);
        // Deletion only marks the crowd inactive; row, alias and conversation stay until the purge
        // below.
        assertFalse(deleted.isActive());
        assertEquals("Day shift", deleted.getAlias());
        assertNotNull(new ConversationDAO().getConversation(mContext, "crowd-7"));
        assertEquals(Arrays.asList("created crowd-7 true", "updated crowd-7 true",
                "updated crowd-7 true", "updated crowd-9 false", "deleted crowd-7 true"), mCalls);

        // The asserts follow without handle(), so this purge of inactive crowds has taken effect
        // when the call returns, removing the crowd row and its conversation.
        mManager.deleteInactiveCrowds(mContext);
        assertNull(mCrowdDAO.getCrowd(mContext, "crowd-7", false));
        assertNull(new ConversationDAO().getConversation(mContext, "crowd-7"));
    }
}
