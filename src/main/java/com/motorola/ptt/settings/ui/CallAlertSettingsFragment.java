/*
 * Shows the call alert preferences defined in the ca_preferences XML resource.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.motorola.ptt.R;

public class CallAlertSettingsFragment extends PreferenceFragment{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ca_preferences);
 
    }
}
