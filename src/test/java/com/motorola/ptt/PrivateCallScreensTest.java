/*
 * Drives PrivateCallActivity under Robolectric in the two modes that its intent extras choose: the
 * dialer fragment, and a crowd's member list with the owner's actions leading to
 * CrowdManagementActivity. setUp grants the mandatory and contact permissions and binds the app's
 * ndm service before any activity starts. Crowds are saved through CrowdDAO, and steps idle the
 * main looper so loaders and posted work finish before the checks. The last test holds back
 * PttPhotoCache notifications so that a reused editor row receives its photos late.
 * saveContactWithPhoto adds contacts with photo data rows for the editor to show.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.ui.CrowdMemberContact;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttPhotoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The call screen's dialer and, for a crowd, its member list with the owner's crowd actions
 * leading to the crowd editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCallScreensTest {

    /**
     * The user's own dispatch id: it is set on IpDispatch, made owner of each crowd and listed as
     * a member.
     */
    private static final String ME = "100*1*1";

    private MainApp mApp;

    @Before
    public void setUp() {
        mApp = MainApp.getInstance();
        shadowOf(mApp).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
        shadowOf(mApp).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
        mApp.bindNdmService();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dialerTakesTheTypedNumber() {
        Intent intent = new Intent(mApp, PrivateCallActivity.class);
        intent.putExtra("fragment_to_launch", "dialer_fragment");
        PrivateCallActivity activity = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialer_fragment).getVisibility());

        TableLayout keypad = (TableLayout) activity.findViewById(R.id.dialer_keypad);
        // Row and column pairs on the 3-column keypad: {0,0} is 1, {3,1} is 0, {3,0} is *, {0,1}
        // is 2 and {1,0} is 4. Typed in order, they give 100*2*4.
        for (int[] key : new int[][] {{0, 0}, {3, 1}, {3, 1}, {3, 0}, {0, 1}, {3, 0}, {1, 0}}) {
            View button = ((TableRow) keypad.getChildAt(key[0])).getChildAt(key[1]);
            button.performClick();
        }
        assertEquals("100*2*4", activity.getPrivateCallNumber());
        // the control bar offers to add the typed number as a contact
        View addContact = activity.findViewById(R.id.dialerAddContactButton);
        assertEquals(View.VISIBLE, addContact.getVisibility());
        assertTrue(addContact.isEnabled());
    }

    @Test
    public void crowdMembersAreListedAndTheOwnerEditsTheCrowd() {
        mApp.getIpDispatch().setDispatchId(ME);
        Crowd crowd = new Crowd();
        crowd.setAddress("crowd7");
        crowd.setAlias("Team");
        crowd.setOwnerAddress(ME);
        crowd.setVersion(1);
        crowd.setActive(true);
        // The member list includes ME, so the crowd has three members with the user as owner.
        new CrowdDAO().saveCrowd(mApp, crowd, Arrays.asList(ME, "100*2*2", "100*3*3"));

        Intent intent = new Intent(mApp, PrivateCallActivity.class);
        intent.putExtra("is_crowd", true);
        intent.putExtra("address", "crowd7");
        PrivateCallActivity activity = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        CrowdMemberListFragment memberList = (CrowdMemberListFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.member_list_frame);
        // The list fragment counts all three members, the user included, and its adapter shows
        // three rows.
        assertTrue(memberList.isLoaded());
        assertTrue(memberList.isCrowdActive());
        assertEquals(3, memberList.getMembersCount());
        assertEquals(3, memberList.getListAdapter().getCount());

        // Because ME owns the crowd, edit and delete are shown and "remove me" is hidden.
        activity.expandControlMenu();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editGroupButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteGroupButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.removeMeButton).getVisibility());

        activity.findViewById(R.id.editGroupButton).performClick();
        // The edit button starts CrowdManagementActivity with the edit extra set to true.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrowdManagementActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));

        CrowdManagementActivity management = Robolectric.buildActivity(
                CrowdManagementActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Team", ((EditText) management.findViewById(R.id.crowd_alias)).getText().toString());
        ListView chosen = (ListView) management.findViewById(R.id.crowd_member_list);
        // the user is a member of each crowd and is not listed
        assertEquals(2, chosen.getAdapter().getCount());
        View row = chosen.getAdapter().getView(0, null, chosen);
        // Deleting the first listed member drops the adapter's count from 2 to 1.
        row.findViewById(R.id.contact_delete).performClick();
        assertEquals(1, chosen.getAdapter().getCount());
    }

    @Test
    public void crowdEditorRowReusedForAnotherMemberKeepsThatMembersPhoto() throws Exception {
        mApp.getIpDispatch().setDispatchId(ME);
        // Two one-byte photos with different content give each contact its own photo.
        saveContactWithPhoto("Ann", "100*2*2", new byte[] {1});
        saveContactWithPhoto("Bob", "100*3*3", new byte[] {2});
        Crowd crowd = new Crowd();
        crowd.setAddress("crowd8");
        crowd.setAlias("Pair");
        crowd.setOwnerAddress(ME);
        crowd.setVersion(1);
        crowd.setActive(true);
        new CrowdDAO().saveCrowd(mApp, crowd, Arrays.asList(ME, "100*2*2", "100*3*3"));
        // the loaded photos are held back, as while the contacts list is flung, so they reach
        // the rows only after Ann's row is reused for Bob
        PttPhotoCache cache = PttPhotoCache.getInstance(mApp);
        cache.suspendNotifications();
        Intent edit = new Intent(mApp, CrowdManagementActivity.class);
        edit.putExtra(CrowdManagementActivity.EXTRA_EDIT, true);
        edit.putExtra(CrowdManagementActivity.EXTRA_CROWD_ID,
                new CrowdDAO().getCrowdId(mApp, "crowd8"));
        CrowdManagementActivity management = Robolectric.buildActivity(
                CrowdManagementActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        ListView chosen = (ListView) management.findViewById(R.id.crowd_member_list);
        ListAdapter adapter = chosen.getAdapter();
        // The first visible row shows Ann; it is later passed back as the convertView for position
        // 1.
        View annRow = chosen.getChildAt(0);
        // a listener waits with the rows' own ones for each load, where a bare request would
        // load again
        PttPhotoCache.PhotoLoadedListener waiting = new PttPhotoCache.PhotoLoadedListener() {
            @Override
            public void photoLoaded(long photoId, Bitmap photo) {
            }
        };
        // The cache hands back a shared default bitmap for id -1. Each member's photo is polled
        // every 20 ms, up to 100 times, until getPhoto returns something other than that default.
        Bitmap none = cache.getPhoto(-1, null);
        for (int i = 0; i < 2; i++) {
            long photoId = ((CrowdMemberContact) adapter.getItem(i)).getPhotoId();
            for (int wait = 0; wait < 100 && cache.getPhoto(photoId, waiting) == none; wait++) {
                Thread.sleep(20);
            }
        }

        // Ann's row is rebound to Bob while notifications are still held. Resuming then delivers
        // the pending photo callbacks, and the row has to end up with Bob's bitmap, not Ann's late
        // one.
        adapter.getView(1, annRow, chosen);
        cache.resumeNotifications();
        ShadowLooper.idleMainLooper();
        Bitmap bob = cache.getPhoto(((CrowdMemberContact) adapter.getItem(1)).getPhotoId(), null);
        ImageView photo = (ImageView) annRow.findViewById(R.id.suggestion_photo);
        // assertSame checks that the row shows the very bitmap the cache holds for Bob.
        assertSame(bob, ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    /** A contact of the phone's Contacts app with a PTT number and a photo. */
    private void saveContactWithPhoto(String name, String number, byte[] photo) throws Exception {
        ContactsListTest.saveContact(mApp, name, number);
        // Finds the raw contact id through the Data row holding this number, then inserts a Photo
        // data row for that raw contact.
        Cursor c = mApp.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.RAW_CONTACT_ID}, Phone.NUMBER + " = ?", new String[] {number},
                null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, c.getLong(0));
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        // The cursor is closed once its id has been copied into the values.
        c.close();
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
    }
}
