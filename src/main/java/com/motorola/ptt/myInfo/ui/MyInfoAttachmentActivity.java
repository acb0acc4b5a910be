/*
 * Reads a MyInfo id from the launching intent, loads that record with MyInfoDAO and lists its
 * filled-in fields as two-line rows, label over value. The activity finishes at once, before any
 * layout is set, when the id is missing or no record has it. Rows keep the field order: name, both
 * PTT numbers, both phones, both emails.
 */
package com.motorola.ptt.myInfo.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a MyInfo received from another user: the myinfo row whose id comes in the extra
 * motorola.intent.extra.MYINFO_XMPP, one line per item that has a value.
 */
public class MyInfoAttachmentActivity extends BaseActivity {

    private static final String TAG = "MyInfoAttachmentActivity";

    /**
     * Map keys that SimpleAdapter copies into text1 and text2 of each row.
     */
    private static final String KEY_LABEL = "label";

    private static final String KEY_VALUE = "value";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is returned when the extra is absent, and no lookup is made then.
        long myInfoId = getIntent().getLongExtra(MyInfoManager.EXTRA_MYINFO_ID, -1);
        MyInfo myInfo = myInfoId == -1 ? null : new MyInfoDAO().getMyInfo(this, myInfoId);
        if (myInfo == null) {
            OLog.w(TAG, "No MyInfo with id " + myInfoId);
            // The return is needed because finish only schedules the close, and onCreate would
            // otherwise go on.
            finish();
            return;
        }

        setContentView(R.layout.my_info_attachment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, which makes the toolbar the bar this call returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.myinfo_activity_info);

        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        addItem(items, getString(R.string.myinfo_name_title), myInfo.getName());
        addItem(items, getString(R.string.myinfo_ptt_title), myInfo.getPtt1());
        // Both PTT numbers share one title; an empty second number adds no row.
        addItem(items, getString(R.string.myinfo_ptt_title), myInfo.getPtt2());
        addItem(items, typedLabel(R.string.myinfo_phone_title, myInfo.getPhone1Type()),
                myInfo.getPhone1());
        addItem(items, typedLabel(R.string.myinfo_phone_title, myInfo.getPhone2Type()),
                myInfo.getPhone2());
        addItem(items, typedLabel(R.string.myinfo_email_title, myInfo.getMail1Type()),
                myInfo.getMail1());
        addItem(items, typedLabel(R.string.myinfo_email_title, myInfo.getMail2Type()),
                myInfo.getMail2());

        ListView list = (ListView) findViewById(R.id.myinfo_attachment_list);
        // The order of the keys and ids pairs the label with text1 and the value with text2.
        list.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[] { KEY_LABEL, KEY_VALUE },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    // e.g. "Phone (Mobile)", as MyInfoShareFragment labels the items
    private String typedLabel(int titleId, MyInfo.InfoType type) {
        return getString(titleId) + " (" + MyInfoDAO.getTypeLabel(this, type) + ")";
    }

    private static void addItem(List<Map<String, String>> items, String label, String value) {
        // Null and empty values add no row, so a record with nothing filled in shows an empty
        // list.
        if (!TextUtils.isEmpty(value)) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(KEY_LABEL, label);
            item.put(KEY_VALUE, value);
            items.add(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes this screen, returning to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
