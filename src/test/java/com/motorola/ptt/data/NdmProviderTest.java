/*
 * Checks the app's database through NdmContentProvider and the DAOs rather than raw SQL. The first
 * test builds a call log file in the legacy schema, then lets the provider open it; the provider
 * must rename and upgrade it and expose its calls as recent conversations. The second test writes
 * a crowd and events through the DAOs and reads them back as recent rows. NdmDatabaseHelper keeps
 * a static singleton, so setUp and tearDown clear it by reflection and each test opens its
 * database files afresh.
 */
package com.motorola.ptt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.data.provider.NdmContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database as the app reaches it: through NdmContentProvider and the DAOs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NdmProviderTest {

    /**
     * The Robolectric application, whose database path and content resolver are used throughout.
     */
    private Context mContext;

    /**
     * NdmDatabaseHelper is a process-wide singleton; each test gets a helper for its own files.
     */
    static void resetDatabaseHelper() throws Exception {
        // Reads the private static sSingleton by reflection; renaming that field makes this throw
        // NoSuchFieldException.
        Field field = NdmDatabaseHelper.class.getDeclaredField("sSingleton");
        field.setAccessible(true);
        NdmDatabaseHelper helper = (NdmDatabaseHelper) field.get(null);
        if (helper != null) {
            // Closed first so the open database is released before the reference is dropped.
            helper.close();
        }
        // With the field null, the next provider setup creates a new helper for this test's files.
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        resetDatabaseHelper();
    }

    @After
    public void tearDown() throws Exception {
        resetDatabaseHelper();
    }

    /**
     * Writes one row into the legacy calls table. Duration, new and numbertype are the same for
     * every call; only number, type and date vary.
     */
    private static void addCall(SQLiteDatabase db, String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("duration", 5);
        values.put("new", 1);
        values.put("numbertype", 1001);
        db.insert("calls", null, values);
    }

    /**
     * Reads every row the most-recent-conversation URI returns, in the provider's order, and turns
     * each one into a RecentConversation through ConversationDAO using its own projection.
     */
    private List<RecentConversation> recentRows() {
        List<RecentConversation> rows = new ArrayList<RecentConversation>();
        Cursor c = mContext.getContentResolver().query(NdmContract.CONVERSATION_MOST_RECENT_URI,
                ConversationDAO.RECENT_CONVERSATION_PROJECTION, null, null, null);
        while (c.moveToNext()) {
            rows.add(ConversationDAO.getRecentConversation(c));
        }
        c.close();
        return rows;
    }

    /**
     * A call log of the first released version, under the legacy file name, is renamed and taken
     * through every upgrader; its calls come out as the recent list.
     */
    @Test
    public void legacyCallLogIsUpgradedToTheCurrentModel() {
        // The legacy file must exist before the provider is set up, because opening the database
        // is what triggers the rename and the upgrades.
        File legacy = mContext.getDatabasePath("iden_call_log.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT)");
        // Two calls to one number at 1000 and 3000 and one call to another number at 2000. Type 3
        // comes out as a missed incoming call and type 2 as an outgoing one, as the assertions
        // below check.
        addCall(old, "100*2*2", 2, 1000L);
        addCall(old, "100*2*2", 3, 3000L);
        addCall(old, "100*3*3", 2, 2000L);
        // The version stored here is the point where the upgrade chain starts.
        old.setVersion(101);
        old.close();

        // Setting up the provider opens the database, so the rename and upgrades run before the
        // query below.
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);

        List<RecentConversation> rows = recentRows();
        // One row per address, not per call: the three calls collapse to two rows, newest first,
        // so the 3000 call heads the list and the 2000 call follows.
        assertEquals(2, rows.size());
        RecentConversation newest = rows.get(0);
        assertEquals("100*2*2", newest.getAddress());
        assertTrue(newest.isMissed());
        assertEquals(ConversationEvent.EventType.Call, newest.getType());
        assertEquals(ConversationEvent.EventDirection.Incoming, newest.getDirection());
        // Legacy calls become private calls with no crowd alias.
        assertEquals(ConversationEvent.EventCallSubtype.Private.ordinal(), newest.getSubtype());
        assertNull(newest.getCrowdAlias());
        assertEquals("100*3*3", rows.get(1).getAddress());
        assertEquals(ConversationEvent.EventDirection.Outgoing, rows.get(1).getDirection());

        // The legacy file is gone, and ndm.db carries the final schema version.
        assertFalse(legacy.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mContext.getDatabasePath("ndm.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(113, db.getVersion());
        db.close();
        // Tables of the last step are there.
        mContext.getContentResolver().query(NdmContract.NEW_CONTACTS_URI, null, null, null, null)
                .close();
    }

    /**
     * Crowd and private conversations in the recent list: one row per conversation with its
     * newest event, crowd rows naming the crowd, and a deleted crowd taking its history along.
     */
    @Test
    public void recentListRowsCarryTheNewestEventAndTheCrowd() {
        // No legacy file exists here, so the provider creates the database at the current schema.
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        CrowdDAO crowdDAO = new CrowdDAO();
        Crowd crowd = new Crowd();
        crowd.setAddress("crowd-7");
        crowd.setAlias("Night shift");
        crowd.setOwnerAddress("100*2*2");
        crowd.setVersion(3);
        crowd.setActive(true);
        // The crowd is saved together with its two member addresses.
        assertTrue(crowdDAO.saveCrowd(mContext, crowd, Arrays.asList("100*2*2", "100*1*1")));

        ConversationEventDAO events = new ConversationEventDAO();
        ConversationEvent call = new ConversationEvent();
        call.setType(ConversationEvent.EventType.Call);
        call.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());
        call.setTimestamp(5000L);
        // A crowd call at 5000 with no direction set.
        assertTrue(events.addCrowdEvent(mContext, "crowd-7", call));
        // Two alerts from one address at 4000 and 6000. Only the 6000 one should appear, and it
        // comes before the crowd call at 5000.
        for (long timestamp : new long[] { 4000L, 6000L }) {
            ConversationEvent alert = new ConversationEvent();
            alert.setType(ConversationEvent.EventType.Alert);
            alert.setDirection(ConversationEvent.EventDirection.Incoming);
            alert.setTimestamp(timestamp);
            assertTrue(events.addEvent(mContext, "100*3*3", alert));
        }

        List<RecentConversation> rows = recentRows();
        assertEquals(2, rows.size());
        assertEquals("100*3*3", rows.get(0).getAddress());
        assertEquals(6000L, rows.get(0).getTimestamp());
        assertEquals(ConversationEvent.EventType.Alert, rows.get(0).getType());
        // A private row carries no crowd owner.
        assertNull(rows.get(0).getCrowdOwner());
        assertEquals("crowd-7", rows.get(1).getAddress());
        assertEquals("Night shift", rows.get(1).getCrowdAlias());
        assertEquals("100*2*2", rows.get(1).getCrowdOwner());
        // The crowd call was added without a direction and comes back as Outgoing.
        assertEquals(ConversationEvent.EventDirection.Outgoing, rows.get(1).getDirection());

        // The conversation for the crowd address is linked to the crowd's id.
        assertEquals(crowd.getId(), new ConversationDAO().getConversation(mContext, "crowd-7")
                .getCrowdId());
        assertEquals(3, crowdDAO.getCrowdVersion(mContext, "crowd-7"));
        // An unknown crowd gives -1 for its version, just as getCrowdId does below for a deleted
        // crowd.
        assertEquals(-1, crowdDAO.getCrowdVersion(mContext, "crowd-8"));

        // Deleting all crowds also removes the crowd's conversation, leaving only the private row.
        crowdDAO.deleteAllCrowds(mContext);
        assertEquals(1, recentRows().size());
        assertEquals(-1, crowdDAO.getCrowdId(mContext, "crowd-7"));
    }
}
