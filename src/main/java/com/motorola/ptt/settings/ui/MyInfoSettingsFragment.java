/*
 * Shows the My Info preference screen and opens MyInfoShareActivity when its item list entry is
 * tapped.
 */
package com.motorola.ptt.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.motorola.ptt.R;

public class MyInfoSettingsFragment extends PreferenceFragment{
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.myinfo);
        
        // The cast and the listener assume the myinfo resource defines a PreferenceScreen under
        // this key; findPreference returns null otherwise.
        PreferenceScreen myInfoItems = (PreferenceScreen) findPreference("preferences_myinfo_items_enable");
        myInfoItems.setOnPreferenceClickListener(
        	new Preference.OnPreferenceClickListener() {
        	
        	public boolean onPreferenceClick(Preference preference) {
        		Intent settingsActivityIntent = new Intent(getActivity(), MyInfoShareActivity.class);
        		startActivity(settingsActivityIntent);
                return true;
            }
            
        });
    }
}
