/*
 * Stand-in for the device's native voice/NDM engine library libvoiceclient, which is not rebuilt:
 * the native of AudioSettings, as a Robolectric shadow. Nothing to hand to an engine here.
 */
package libvoiceclient;

import com.motorola.ptt.frameworks.audio.AudioSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioSettings.class)
public class ShadowAudioSettings {

    @Implementation
    protected void nativeInit() {
    }
}
