/*
 * A plain mutable holder that pairs a voice note id with its delivery status and, optionally, its
 * file name.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class VoiceNotesStatusData {

    public static enum VoiceNotesStatusType {
        STATUS_DELIVERED, STATUS_PENDING, STATUS_FAILED, STATUS_SENT, STATUS_POST_FAILED, STATUS_GET_FAILED
    };

    public VoiceNotesStatusType vnStatusType;
    public String vnId;
    public String vnFileName;
    public String vnTarget;

    /**
     * The file name defaults to an empty string; neither constructor sets vnTarget, so it stays
     * null until assigned.
     */
    public VoiceNotesStatusData (VoiceNotesStatusType vnStatusType, String vnId) {
        this.vnStatusType = vnStatusType;
        this.vnId = vnId;
        this.vnFileName = "";
    }
    
    public VoiceNotesStatusData (VoiceNotesStatusType vnStatusType, String vnId, String vnFileName) {
        this.vnStatusType = vnStatusType;
        this.vnId = vnId;
        this.vnFileName = vnFileName;
    }
}
