/*
 * Sets up the shared settings layout and makes its toolbar the support action bar, with the up
 * arrow shown. Subclasses call super.onCreate first so that the toolbar and content frame exist
 * before they add their fragment.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.motorola.ptt.R;

/**
 * Base of the settings screens: a toolbar as the support action bar, with the up arrow, and
 * R.id.content_frame, where each subclass puts its preference fragment.
 */
public class BaseSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
}
