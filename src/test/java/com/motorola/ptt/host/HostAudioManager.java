/*
 * Host setup: AudioManager.setParameters as a phone takes it. A phone accepts "key=value" with or
 * without the closing ';' (the app sends "voip=on"); Robolectric's own shadow refuses it without.
 */
package com.motorola.ptt.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        // Appends ';' only when it is missing, so "voip=on" reaches the shadow as "voip=on;" and a
        // string that already ends in ';' passes unchanged. A null argument throws here.
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
