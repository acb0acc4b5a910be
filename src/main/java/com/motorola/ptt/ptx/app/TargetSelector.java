/*
 * Shows a two-tab chooser, one tab for contacts and one for recent calls, each backed by a
 * PTTPicker. The tab tags are the localized tab titles. Both createTabContent and onTabChanged map
 * a tag back to its picker by comparing it with those titles. Both pickers start their queries
 * when the activity is created and stop them when it is destroyed.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.motorola.ptt.R;

public class TargetSelector extends TabActivity implements
        TabHost.TabContentFactory, TabHost.OnTabChangeListener {

    private static final boolean ENABLE_ACTION_ICON_OVERLAYS = true;
    public static final String EXTRA_DISPATCH_NUMBER = "dispatchNumber";
    private Activity mSherlock;
    public int resid;
    private PTTPicker mRctPicker = null;
    private PTTPicker mContactPicker = null;
    private String mRctCallTabTitle = null;
    private String mContactTabTitle = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.ptx_targetselector_tablayout);

        // Pickers and titles must exist before the tabs are added, because this activity is the
        // content factory and its lookups compare tags with the titles and return the pickers'
        // list views.
        mRctPicker = new PTXRctCallPicker(this);
        mContactPicker = new PTXContactPicker(this);

        mContactTabTitle = getResources().getString(R.string.ptx_targetselector_tab_contact_title);
        mRctCallTabTitle = getResources().getString(R.string.ptx_targetselector_tab_rctcall_title);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(mContactTabTitle).setIndicator(mContactTabTitle).setContent(this));
        tabHost.addTab(tabHost.newTabSpec(mRctCallTabTitle).setIndicator(mRctCallTabTitle).setContent(this));

        tabHost.setOnTabChangedListener(this);

        TextView centerTitle = (TextView)findViewById(R.id.center_text);
        centerTitle.setText(R.string.select_ptt_contact);

        mContactPicker.startQuery();
        mRctPicker.startQuery();

    }

    @Override
    public void onTabChanged(String tabId) {
        // Matching ignores case, so titles that differ only in case would always resolve to the
        // contact tab.
        if (tabId.equalsIgnoreCase(mContactTabTitle)) {
            mContactPicker.showList();
        } else if (tabId.equalsIgnoreCase(mRctCallTabTitle)) {
            mRctPicker.showList();
        }
    }

    @Override
    public View createTabContent(String tag) {
        if (tag.equalsIgnoreCase(mContactTabTitle)) {
            return mContactPicker.getListView();
        } else if (tag.equalsIgnoreCase(mRctCallTabTitle)) {
            return mRctPicker.getListView();
        } else {
            // An unrecognized tag gets no content view.
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mRctPicker.stopQuery();
        mContactPicker.stopQuery();
    }
}
