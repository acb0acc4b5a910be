/*
 * Loads the hidden preferences and wires their listeners. Two buttons start a contacts sync or
 * contact discovery, checkboxes pass client and debug overlay switches to app singletons, and a
 * vocoder list sets FloorStatus.DEFAULT_VOCODER. The vocoder list is added to or removed from the
 * settings screen to follow the omicron checkbox, both at creation from the stored preference and
 * on each change. mVocoderLabels supplies the summary text for a list index.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.sync.SyncAdapter;

public class HiddenSettingsFragment extends PreferenceFragment {
    private ListPreference mListPreferenceVocoders;
    /**
     * Labels in list-entry order; indexes from findIndexOfValue or from the bit position read this
     * array, so it must line up with omicron_vocoder_values.
     */
    private String[] mVocoderLabels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_hidden);

        mVocoderLabels = getResources().getStringArray(R.array.omicron_vocoder_labels);

        // Read only for the initial omicron state further down.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Preference contactsSyncPreference = getPreferenceScreen().findPreference(
                "preference_contacts_sync");

        contactsSyncPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getActivity(),
                                getText(R.string.running_contacts_sync),
                                Toast.LENGTH_SHORT).show();
                        SyncAdapter.requestSync(getActivity());
                        // Returning false leaves the default click handling in place after the
                        // toast and the sync request.
                        return false;
                    }
                });

        final CheckBoxPreference omegaAllowedCheckBox = (CheckBoxPreference) findPreference("preference_omega_client_allowed");
        omegaAllowedCheckBox
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        MainApp.setOmegaClientAllowed((Boolean)newValue);
                        // The checkbox stays disabled for 2000 ms after a change, so repeated taps
                        // cannot flip the client setting again in quick succession.
                        omegaAllowedCheckBox.setEnabled(false);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    omegaAllowedCheckBox.setEnabled(true);
                                }
                        }, 2000);
                        // Returning true lets the preference store the new value.
                        return true;
                    }
                });

        mListPreferenceVocoders = (ListPreference) findPreference("preference_omicron_vocoder_type");
        mListPreferenceVocoders.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the entry value string; its index picks the label, and the
                        // same string parsed as an int becomes the default vocoder in FloorStatus.
                        int index = mListPreferenceVocoders.findIndexOfValue(newValue.toString());
                        mListPreferenceVocoders.setSummary(mVocoderLabels[index]);
                        FloorStatus.DEFAULT_VOCODER = Integer.parseInt(newValue.toString());
                        return true;
                    }
                });

        final PreferenceScreen preferenceScreenSettings = (PreferenceScreen) findPreference("settings_screen");

        final CheckBoxPreference omicronAllowedCheckBox = (CheckBoxPreference) findPreference("preference_omicron_client_allowed_v2");
        // Reads the stored value with false as the default, so when nothing is stored the vocoder
        // list is removed.
        boolean omicronEnabled = sharedPrefs.getBoolean("preference_omicron_client_allowed_v2", false);
        if (omicronEnabled) {
            preferenceScreenSettings.addPreference(mListPreferenceVocoders);
            // Adding the list does not update its selection; setUpVocoderListPreference sets both
            // selection and summary from FloorStatus.DEFAULT_VOCODER.
            setUpVocoderListPreference();
        } else {
            preferenceScreenSettings.removePreference(mListPreferenceVocoders);
        }

        omicronAllowedCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MainApp.getInstance().setOmicronClientAllowed((Boolean) newValue);
                omicronAllowedCheckBox.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        omicronAllowedCheckBox.setEnabled(true);
                    }
                }, 2000);

                // Repeats the startup logic, so the list is shown and synced only while omicron is
                // allowed.
                if ((Boolean) newValue) {
                    preferenceScreenSettings.addPreference(mListPreferenceVocoders);
                    setUpVocoderListPreference();
                } else {
                    preferenceScreenSettings.removePreference(mListPreferenceVocoders);
                }
                return true;
            }
        });

        CheckBoxPreference debugOverlayCheckBox = (CheckBoxPreference) findPreference("preference_debug_overlay_enabled");
        debugOverlayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    // Starts or resets the overlay on the running MainService instance.
                    MainService.getInstance().initDebugOverlay();
                } else {
                    MainService.getInstance().resetDebugOverlay();
                }

                return true;
            }
        });

        Preference discoveryPreference = getPreferenceScreen().findPreference(
                "preference_contact_discovery");
        discoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getActivity(), getText(R.string.running_contact_discover),
                        Toast.LENGTH_SHORT).show();
                ContactDiscoveryManager.getInstance().runContactDiscovery();
                // Returns false like the sync button, leaving the default click handling in place.
                return false;
            }
        });
    }

    private void setUpVocoderListPreference() {
        mListPreferenceVocoders.setEntries(R.array.omicron_vocoder_labels);
        mListPreferenceVocoders.setEntryValues(R.array.omicron_vocoder_values);

        // The vocoder value is a single bit flag; its bit position is the list index
        int vocoderIndex = 31 - Integer.numberOfLeadingZeros(FloorStatus.DEFAULT_VOCODER);
        // Example: a DEFAULT_VOCODER of 4 (binary 100) has 29 leading zeros, giving index 31 - 29
        // = 2; the value must be nonzero, since 0 gives index -1.
        mListPreferenceVocoders.setSummary(mVocoderLabels[vocoderIndex]);
        // Selecting the entry at the same index keeps the list's stored value in step with the
        // summary.
        mListPreferenceVocoders.setValueIndex(vocoderIndex);
    }

}
