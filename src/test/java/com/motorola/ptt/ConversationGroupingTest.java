/*
 * Tests that the conversation screen's adapter folds a peer's stored events into rows under date
 * headers, and that a delete from the context menu acts on the pressed row. Each test writes
 * events through ConversationEventDAO into the content provider registered in setUp. It then adds
 * the fragment to a bare FragmentActivity and hands the adapter a cursor queried from the
 * conversation's events URI. setUp clears the database helper's cached singleton before
 * registering the provider, and installs a MainApp attached to the test context. tearDown clears
 * both again, so no test sees another's database or app instance.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.data.provider.NdmContentProvider;
import com.motorola.ptt.model.GroupingListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The conversation screen lists a peer's events as the fragment's ConversationAdapter groups them
 * on GroupingListAdapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationGroupingTest {

    /**
     * The Robolectric application; every DAO call and query goes through it, so they all reach the
     * one registered provider.
     */
    private Context mContext;

    /**
     * Writes a private static field by reflection. The null target works only because the field is
     * static, and a misspelt name throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Dropping the cached helper keeps a database opened by an earlier test from being reused.
        // It must happen before the provider is set up.
        setStatic(NdmDatabaseHelper.class, "sSingleton", null);
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        // The screen reaches the application through MainApp.getInstance() (voice notes); the
        // whole MainApp start is not part of this job.
        MainApp mainApp = new MainApp();
        // attachBaseContext is protected, so it is reached by reflection. Without a base context,
        // every Context call made through this MainApp would have nothing to delegate to.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(mainApp, mContext);
        setStatic(MainApp.class, "sInstance", mainApp);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared in the same order as setUp set them, so a later test cannot find this test's app
        // or helper.
        setStatic(MainApp.class, "sInstance", null);
        setStatic(NdmDatabaseHelper.class, "sSingleton", null);
    }

    /**
     * Every event is incoming. The DAO's result is asserted so that a failed insert stops the test
     * here instead of showing up later as a wrong row count.
     */
    private void addEvent(String peer, ConversationEvent.EventType type, long timestamp) {
        ConversationEvent event = new ConversationEvent();
        event.setType(type);
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setTimestamp(timestamp);
        assertTrue(new ConversationEventDAO().addEvent(mContext, peer, event));
    }

    /** The conversation's screen, shown in an activity. */
    private static ConversationListFragment showConversation(Conversation conversation) {
        // The argument key must match the one the fragment reads its conversation from. commitNow
        // runs the fragment's start synchronously, so its list adapter exists when this returns.
        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_conversation_thread_id", conversation);
        fragment.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The rows the conversation's screen queries. */
    private static Uri eventsOf(Conversation conversation) {
        // The conversation id goes in as a query parameter, so the provider returns only that
        // conversation's rows.
        return NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
                .appendQueryParameter("conversation_id", String.valueOf(conversation.getId()))
                .build();
    }

    /**
     * getItem hands back the adapter's own cursor, moved to the row, or null for a header. Reading
     * an event therefore also moves that shared cursor.
     */
    private static ConversationEvent eventAt(GroupingListAdapter adapter, int position) {
        return ConversationEventDAO.getEvent((Cursor) adapter.getItem(position));
    }

    /**
     * Alike alerts within five minutes of the section start fold into one row, a call stands
     * alone, and an event five minutes after the section start opens a new date section.
     */
    @Test
    public void eventsFoldIntoGroupsUnderDateHeaders() throws Exception {
        String peer = "100*3*3";
        // An hour back, so all six events lie in the past.
        long t0 = System.currentTimeMillis() - 3600000L;
        addEvent(peer, ConversationEvent.EventType.Alert, t0);
        addEvent(peer, ConversationEvent.EventType.Alert, t0 + 60000L);
        addEvent(peer, ConversationEvent.EventType.Alert, t0 + 120000L);
        addEvent(peer, ConversationEvent.EventType.Call, t0 + 130000L);
        // Trace with five minutes as 300000 ms. The alerts at 0, 60000 and 120000 fold into one
        // row. The call at 130000 stands alone. The call at 600000 is past t0 + 300000, so it
        // opens a second section, and the call at 630000 folds into it.
        addEvent(peer, ConversationEvent.EventType.Call, t0 + 600000L);
        addEvent(peer, ConversationEvent.EventType.Call, t0 + 630000L);

        Conversation conversation = new ConversationDAO().getConversation(mContext, peer);
        ConversationListFragment fragment = showConversation(conversation);

        // The rows the screen queries for the conversation, handed to its adapter.
        GroupingListAdapter adapter = (GroupingListAdapter) fragment.getListAdapter();
        // The cursor is queried here and handed over directly, so the adapter's rows are fixed
        // before any assertion runs.
        adapter.changeCursor(mContext.getContentResolver().query(eventsOf(conversation),
                ConversationEventDAO.EVENT_PROJECTION, null, null, null));

        // header, 3 alerts, call, header, 2 calls
        assertEquals(5, adapter.getCount());
        // A header row has no item and is disabled, so it cannot be pressed.
        assertNull(adapter.getItem(0));
        assertFalse(adapter.isEnabled(0));
        // The folded alerts count as three in one row, and that row reads as the earliest alert,
        // t0.
        assertTrue(adapter.isGroupHeader(1));
        assertEquals(3, adapter.getGroupSize(1));
        assertEquals(t0, eventAt(adapter, 1).getTimestamp());
        assertFalse(adapter.isGroupHeader(2));
        assertEquals(1, adapter.getGroupSize(2));
        assertEquals(ConversationEvent.EventType.Call, eventAt(adapter, 2).getType());
        // Position 3 is the second section's header.
        assertNull(adapter.getItem(3));
        assertTrue(adapter.isGroupHeader(4));
        assertEquals(2, adapter.getGroupSize(4));
        // The second section's group row is the call at 600000, with the 630000 call folded under
        // it.
        assertEquals(t0 + 600000L, eventAt(adapter, 4).getTimestamp());
    }

    /**
     * Removing a standalone call from its menu deletes that call, not the row the adapter's
     * cursor was last moved to.
     */
    @Test
    public void menuDeleteRemovesThePressedRow() throws Exception {
        // By the same five-minute rule, the rows are: header, alert, call at 130000, header, call
        // at 600000.
        String peer = "100*3*4";
        long t0 = System.currentTimeMillis() - 3600000L;
        addEvent(peer, ConversationEvent.EventType.Alert, t0);
        addEvent(peer, ConversationEvent.EventType.Call, t0 + 130000L);
        addEvent(peer, ConversationEvent.EventType.Call, t0 + 600000L);

        Conversation conversation = new ConversationDAO().getConversation(mContext, peer);
        ConversationListFragment fragment = showConversation(conversation);
        Uri events = eventsOf(conversation);
        GroupingListAdapter adapter = (GroupingListAdapter) fragment.getListAdapter();
        adapter.changeCursor(mContext.getContentResolver().query(events,
                ConversationEventDAO.EVENT_PROJECTION, null, null, null));

        // header, alert, call, header, call; the cursor is left on the last call
        assertEquals(t0 + 600000L, eventAt(adapter, 4).getTimestamp());
        // The menu info names position 2 with id 2, the standalone call. Its target view is null,
        // so only the position and id identify the row.
        fragment.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work queued on the main looper by the confirmation, so the delete has finished
        // before the rows are counted again.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor left = mContext.getContentResolver().query(events,
                ConversationEventDAO.EVENT_PROJECTION, null, null, null);
        // Three events minus the deleted one leave two. The loop checks that the 130000 call is
        // the one gone.
        assertEquals(2, left.getCount());
        while (left.moveToNext()) {
            assertTrue(ConversationEventDAO.getEvent(left).getTimestamp() != t0 + 130000L);
        }
        left.close();
    }
}
