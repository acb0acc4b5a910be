package com.motorola.ptt.ptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.motorola.ptt.ContactsListTest;
import com.motorola.ptt.HostTestRunner;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.R;
import com.motorola.ptt.StartProgram;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngine;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.ptx.app.ContactUtils;
import com.motorola.ptt.ptx.app.PTContactActivity;
import com.motorola.ptt.ptx.app.PTLinkActivity;
import com.motorola.ptt.ptx.app.PTMyInfoActivity;
import com.motorola.ptt.ptx.app.PTXApp;
import com.motorola.ptt.ptx.app.TargetSelector;
import com.motorola.ptt.ptx.app.VContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import operator.NdmDispatch;
import operator.OperatorServers;

/**
 * PTX sharing from the start, in an NDM private call with another subscriber (its handset at the
 * NDM dispatch stand-in): a link, a contact and MyInfo shared from another app's share menu go out
 * with the next talk burst and reach that handset; what the handset sends in its own burst shows
 * on the phone as received. Plain text that is not a link is refused. Left on, MyInfo goes by
 * itself with the first burst of a call.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class PtxShareTest {
    private static final String ME = StartProgram.UFMI;
    private static final String PEER = "101*55*2208";

    private OperatorServers mServers;
    private MainApp mApp;
    private MainService.MainServiceBinder mBinder;
    private NdmDispatch.Handset mPeer;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        mServers.directory.add("ufmi=" + ME + ",user=alice,password=ndm-a,buid=b1");
        // an NDM-only handset: private calls to it go over NDM
        mServers.directory.add("ufmi=" + PEER + ",user=bob,password=ndm-b,buid=b1,caps=1851");
        mServers.start(0, 0);
        mServers.ndm.start(443, 0);
        StartProgram.phone(mServers);
        StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
        mApp = MainApp.getInstance();
        mBinder = mApp.getMainServiceBinder();
        mPeer = mServers.ndm.dispatch.handset(PEER);
        MyInfo own = new MyInfo();
        own.setName("Alice");
        own.setPtt1(ME);
        new MyInfoDAO().addMyOwnInfo(mApp, own);
        // a card without a PTT number is filed under its sender
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MyInfoManager.MYINFO_KEY_PTT_ENABLE, false).commit();
    }

    @After
    public void tearDown() {
        mApp.detach();
        mServers.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }

    /**
     * This phone's talk burst to the other subscriber, PTT held until what is shared waits to go
     * with it; gives the data frames the other handset received in it.
     */
    private List<String> talk(boolean sharing) throws Exception {
        assertTrue(mBinder.processPttKeyEvent(KeyEvent.ACTION_DOWN, PEER));
        waitFor(() -> mApp.getIpDispatch().getForegroundDispatchCall().getState()
                == DispatchCall.State.TALKING);
        if (sharing) {
            waitFor(() -> !iExEngine.mDataTxQueue.isEmpty());
        }
        mBinder.processPttKeyEvent(KeyEvent.ACTION_UP, PEER);
        List<String> frames = new ArrayList<String>();
        for (String line = mPeer.next(""); !"OPEN".equals(line); line = mPeer.next("")) {
            assertNotNull(line);
            if (line.startsWith("DATA")) {
                frames.add(line);
            }
        }
        waitFor(() -> mApp.getIpDispatch().getForegroundDispatchCall().getState()
                == DispatchCall.State.TALK_INHIBIT);
        return frames;
    }

    /** The other subscriber's burst: it takes the floor and sends those frames. */
    private void reply(List<String> frames) throws Exception {
        assertFalse(frames.isEmpty());
        mPeer.act("FLOOR-REQ");
        assertEquals("GRANT", mPeer.next("GRANT"));
        for (String frame : frames) {
            mPeer.act(frame);
        }
        mPeer.act("FLOOR-REL");
        assertEquals("OPEN", mPeer.next("OPEN"));
    }

    /** What opening the received-content notification opens; the notification is then removed. */
    private Intent opened() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(R.string.ptx_notify_attachments) != null);
        Notification n = shadowOf(nm).getNotification(R.string.ptx_notify_attachments);
        mApp.sendBroadcast(new Intent("com.motorola.ptt.ptx.ACTION_PTX_NOTIFICATION_REMOVE"));
        ShadowLooper.idleMainLooper();
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The contacts app shares the named contact with the app's contact sharing screen. */
    private void shareContact(String name) {
        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] {Contacts._ID}, Contacts.DISPLAY_NAME + "=?", new String[] {name}, null);
        assertTrue(c.moveToFirst());
        Robolectric.buildActivity(PTContactActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("vnd.android.cursor.item/contact")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(Contacts.CONTENT_URI, c.getString(0))))
                .create();
        c.close();
    }

    @Test
    public void sharedLinkContactAndMyInfoGoBothWays() throws Exception {
        // only what is shared goes out
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MyInfoManager.MYINFO_KEY_AUTO_SEND_ENABLE, false).commit();
        ContactsListTest.saveContact(mApp, "Carol", "5550199");

        // The call to the other subscriber; PTX is up since the login.
        waitFor(() -> PTXApp.sPtxReady);
        assertTrue(talk(false).isEmpty());

        // A link from a browser; plain text shared after it is refused, and the link goes.
        Robolectric.buildActivity(PTLinkActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/a")).create();
        Robolectric.buildActivity(PTLinkActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).create();
        reply(talk(true));
        assertEquals(Uri.parse("http://example.com/a"), opened().getData());

        // A contact from the contacts app.
        shareContact("Carol");
        reply(talk(true));
        String icard = opened().getStringExtra(PTXContactHelper.VIEW_CONTACT_KEY);
        assertEquals("Carol", VContacts.getVcontactFromStr(mApp.getContentResolver(), icard, null)
                .getName());

        // MyInfo: the received card is stored under its sender.
        Robolectric.buildActivity(PTMyInfoActivity.class, new Intent("motorola.intent.action.PTX_MYINFO"))
                .create();
        reply(talk(true));
        waitFor(() -> MyInfoManager.getInstance().getNewestMyInfo(mApp, PEER) != null);
        assertEquals("Alice", MyInfoManager.getInstance().getNewestMyInfo(mApp, PEER).getName());
    }

    @Test
    public void myInfoGoesByItselfInTheFirstBurst() throws Exception {
        // PTX is up since the login; the other handset sends back what it received.
        waitFor(() -> PTXApp.sPtxReady);
        reply(talk(true));
        waitFor(() -> MyInfoManager.getInstance().getNewestMyInfo(mApp, PEER) != null);
        assertEquals("Alice", MyInfoManager.getInstance().getNewestMyInfo(mApp, PEER).getName());
    }

    @Test
    public void sharedContactKeepsItsPlusNumber() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MyInfoManager.MYINFO_KEY_AUTO_SEND_ENABLE, false).commit();
        ContactsListTest.saveContact(mApp, "Carol", "+15550199");
        waitFor(() -> PTXApp.sPtxReady);
        assertTrue(talk(false).isEmpty());

        shareContact("Carol");
        reply(talk(true));
        String icard = opened().getStringExtra(PTXContactHelper.VIEW_CONTACT_KEY);
        // the mobile number, icard type 4
        assertTrue(VContacts.getVcontactFromStr(mApp.getContentResolver(), icard, null)
                .toArrayList().contains(Collections.singletonMap(4, "+15550199")));
    }

    @Test
    public void targetSearchListsOnlyMatchingContacts() throws Exception {
        ContactsListTest.saveContact(mApp, "Carol", "101*55*2209");
        ContactsListTest.saveContact(mApp, "Dave", "101*55*2210");
        waitFor(() -> PTXApp.sPtxReady);

        // A link shared with no call on opens the target selector; the user searches its contacts.
        PTLinkActivity link = Robolectric.buildActivity(PTLinkActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "http://example.com/a")).create().get();
        TargetSelector selector = Robolectric.buildActivity(TargetSelector.class,
                shadowOf(link).getNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) selector.getTabHost().getCurrentView();
        ((EditText) list.findViewById(R.id.editSearch)).setText("car");
        // the search field heads the list
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Carol", ((Cursor) list.getAdapter().getItem(1)).getString(
                ContactUtils.CONTACTS_NAME_COLUMN_INDEX));
    }
}
