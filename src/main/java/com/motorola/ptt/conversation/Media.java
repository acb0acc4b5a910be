/*
 * Plain holder for one media item: local row id, remote id, text, file path and delivery status.
 */
package com.motorola.ptt.conversation;

public class Media {

    /**
     * MediaDAO stores these by ordinal, so reordering or inserting constants changes the meaning
     * of rows already saved.
     */
    public enum MediaStatus {
        Delivered, // 0
        Pending, // 1
        Failed, // 2
        Sent, // 3
        Sending, // 4
        Received, // 5
        CheckingCapabilities, // 6
        NeedCapabilityCheck, // 7
        Resend, // 8
        Resending // 9
    }

    /**
     * -1 marks an item not yet saved; MediaDAO.addMedia sets the real id.
     */
    private long mId = -1;
    private String mRemoteId;
    private String mText;
    private String mPath;
    private MediaStatus mStatus;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        this.mId = id;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String messageId) {
        this.mRemoteId = messageId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(final String path) {
        this.mPath = path;
    }

    public MediaStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MediaStatus status) {
        this.mStatus = status;
    }
}
