/*
 * Exercises the My Info screen's edit mode, opened through menu item Menu.FIRST, with its Save and
 * Cancel actions, and reads the stored record back through MyInfoDAO. tap clicks a view and then
 * idles the main looper, so work queued by the click runs before the next step.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The My Info screen (drawer's My Info): Edit, then Cancel or Save of the user's own info.
 */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

    private static void tap(MyInfoActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelDiscardsAnAddedSecondPhoneAndAChangedType() {
        MyInfoActivity activity = Robolectric.setupActivity(MyInfoActivity.class);
        // A first edit and save stores a baseline; its phone 1 type is kept for the final
        // comparison.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        tap(activity, R.id.action_save);
        MyInfo.InfoType type = new MyInfoDAO().getMyOwnInfo(activity).getPhone1Type();

        shadowOf(activity).clickMenuItem(Menu.FIRST);
        tap(activity, R.id.phone_add_new);
        ((EditText) activity.findViewById(R.id.myinfo_phone2_mobile)).setText("5550199");
        Spinner phone1 = (Spinner) activity.findViewById(R.id.myinfo_phone1);
        // Picks a position other than the current one: 2, or 1 if 2 is already selected.
        phone1.setSelection(phone1.getSelectedItemPosition() == 2 ? 1 : 2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, R.id.action_cancel);
        // Cancel hides the second phone's fields again.
        assertEquals(View.GONE, activity.findViewById(R.id.phone_fields2).getVisibility());

        // A later edit and save keeps neither.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        tap(activity, R.id.action_save);
        // The record is read fresh from the DAO, so it shows only what the last Save stored.
        MyInfo saved = new MyInfoDAO().getMyOwnInfo(activity);
        assertTrue(TextUtils.isEmpty(saved.getPhone2()));
        assertEquals(type, saved.getPhone1Type());
    }
}
