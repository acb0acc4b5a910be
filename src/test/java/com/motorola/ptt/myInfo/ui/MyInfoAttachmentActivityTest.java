/*
 * Stores a MyInfo through the app's DAO and opens MyInfoAttachmentActivity on the returned row id.
 * It checks the list the activity builds: one row for each of the three fields set, with the phone
 * row's label carrying its type. It then opens the activity with an id that has no row and expects
 * the activity to finish during create.
 */
package com.motorola.ptt.myInfo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.R;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * A MyInfo received with a call is shown from the call details (EventDetailsActivity passes its
 * row id): only the items it holds, phones and mails with their type.
 */
@RunWith(RobolectricTestRunner.class)
public class MyInfoAttachmentActivityTest {

    @Test
    public void receivedMyInfoShowsItsItems() {
        MyInfo info = new MyInfo();
        info.setName("Ana");
        info.setPtt1("100*2*2");
        info.setPhone1("5550100");
        info.setPhone1Type(MyInfo.InfoType.Work);
        // The returned row id is the value the activity later looks up from the intent extra.
        long id = new MyInfoDAO().addMyInfo(MainApp.getInstance(), info);

        Intent intent = new Intent(MainApp.getInstance(), MyInfoAttachmentActivity.class);
        intent.putExtra(MyInfoManager.EXTRA_MYINFO_ID, id);
        MyInfoAttachmentActivity activity = Robolectric.buildActivity(
                MyInfoAttachmentActivity.class, intent).setup().get();

        ListAdapter items = ((ListView) activity.findViewById(R.id.myinfo_attachment_list))
                .getAdapter();
        assertEquals(3, items.getCount());
        // Each item is a map with "label" and "value" keys. Index 2 is the phone, the last of the
        // three fields set.
        Map<?, ?> phone = (Map<?, ?>) items.getItem(2);
        assertEquals("Phone (Work)", phone.get("label"));
        assertEquals("5550100", phone.get("value"));

        // The same intent is reused with its extra overwritten; id + 100 is expected to have no
        // row in the fresh database.
        intent.putExtra(MyInfoManager.EXTRA_MYINFO_ID, id + 100);
        // Only create() runs, since the activity is expected to finish as soon as it finds no row.
        assertTrue(Robolectric.buildActivity(MyInfoAttachmentActivity.class, intent).create()
                .get().isFinishing());
    }
}
