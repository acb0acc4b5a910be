/*
 * Lists what MDTAudioSystem needs from the audio side. Most control calls return an int status.
 * The play queue has create, start, write, stop and destroy calls, and recording has create,
 * start, stop and destroy. Sizes are passed at create and, for recording, again at start.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * Audio manager behind MDTAudioSystem: dispatch audio mode and environment, tones, and the
 * native engine's play/record queues.
 */
public interface IAudioManager {

    int setDispatchMode(int mode);

    int setAudioEnv(int envMode);

    int getAudioEnv();

    int startTone(int tone);

    int stopTone();

    int startRingbackTone();

    int stopRingbackTone();

    void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener);

    void loadToneTuningData();

    void loadEQValues();

    void showDialog(String dlgType, int dlgId);

    void clearAudioMode();

    boolean istHeadsetPlugged();

    void audioQueueCreate(int audioTrackBufferSizeMsec);

    void audioQueueDestroy();

    void audioQueueStart();

    void audioQueueStop();

    void audioQueueWrite(short[] buffer, int length);

    void audioRecordCreate(int samplingRate, int samplesPerBuffer);

    void audioRecordDestroy();

    void audioRecordStart(int samplesPerBuffer);

    void audioRecordStop();

    void amrInit();

    boolean isMicAvailable();

    boolean isStereoMicSupported();
}
