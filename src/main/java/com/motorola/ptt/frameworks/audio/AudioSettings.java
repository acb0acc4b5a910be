/*
 * Holds tuning values, read as string key/value pairs from an XML file on device storage, and
 * shares them through one instance created on the first getInstance call. The constructor loads
 * the file before running the native initialization. The accessors return fallback values when the
 * file was missing. The sampling-rate query reads the platform's native voice-call output rate on
 * every call.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AudioSettings {
    private static final String TAG = AudioSettings.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed on that
     * first call is the one kept.
     */
    static AudioSettings mAudioSettings = null;

    private    int                     mJitterQueueThreshold;
    private    int                     mJitterQueueCount;
    private    int                     mJitterHoldPeriod;

    private Context mContext = null;
    private Map<String, String> mSettingsMap = null;

    private native void nativeInit();

    private AudioSettings(Context context) {
        mContext = context;
        loadSettingsFromFile();
        nativeInit();
    }

    public String getAudioSetting(String key) {
        String ret;
        // Returns null both when no file was loaded and when the key is absent.
        if (mSettingsMap == null) {
            return null;
        }
        ret = mSettingsMap.get(key);
        return ret;
    }

    public int getIntAudioSetting(String key) {
        String strValue;
        int ret = 0;
        // Returns -1 when no file was loaded but 0 when the key is absent; a value of "12" gives
        // 12, while "abc" throws IllegalArgumentException.
        if (mSettingsMap == null) {
            return -1;
        }

        strValue = mSettingsMap.get(key);
        OLog.v(TAG,key + " = " + strValue);

        if (strValue != null) {
            try {
                ret = Integer.valueOf(strValue);
                OLog.v(TAG,key + " Get success = " + strValue);
            } catch (Exception e) {
                OLog.w(TAG, "Unable parse as Integer", e);
                throw new IllegalArgumentException("Unable parse as Integer.");
            }
        }

        return ret;
    }

    public static AudioSettings getInstance(Context context) {
        if (mAudioSettings == null)
            mAudioSettings = new AudioSettings(context);
        return mAudioSettings;
    }

    public int loadSettingsFromFile() {

        int ret = -1;

        DeviceProfile.setStoragePath();
        File file = new File(DeviceProfile.getStoragePath(), "AudioTest_Config.xml");

        // Try to parse the config file and set the values.
        try {
            // A missing file leaves no map, so both getters fall back to their no-file results.
            if (!file.exists()) {
                mSettingsMap= null;
                return ret;
            }

            FileReader confreader = new FileReader(file);
            // An existing map is reused, so reloading adds or overwrites keys without removing old
            // ones.
            if (mSettingsMap == null)
                mSettingsMap = new HashMap<String, String>();

            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(confreader);

            int eventType = parser.getEventType();
            OLog.v(TAG, "eventType is " + eventType);
            String name = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        OLog.v(TAG,"name is " + name);
                        // Every attribute of every preloads element becomes an entry: a preloads
                        // element with a="1" and b="2" stores a=1 and b=2. A later preloads
                        // element overwrites any keys it repeats.
                        if (name != null && name.equals("preloads")) {
                                int attrCnt = parser.getAttributeCount();
                                while (attrCnt > 0) {
                                    attrCnt--;
                                    OLog.v(TAG,parser.getAttributeName(attrCnt) + " = " + parser.getAttributeValue(attrCnt));
                                    mSettingsMap.put(parser.getAttributeName(attrCnt), parser.getAttributeValue(attrCnt));
                                }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
            ret = 0;
        } catch (Exception e) {
            OLog.w(TAG,"Fail to load tone tuning data",e);
        }

        return ret;
    }

    public int querySystemSamplingRate(){
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
    }

}
