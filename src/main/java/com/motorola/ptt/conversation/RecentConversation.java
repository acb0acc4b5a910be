/*
 * Adds the fields of a conversation's newest event to Conversation, so one object is enough to
 * draw a list row. Every setter is package-private, so only code in this package fills an
 * instance; other code reads it through the public getters.
 */
package com.motorola.ptt.conversation;

/**
 * One row of the recent list: a conversation together with its newest event and, for crowd
 * conversations, the crowd's alias and owner (null otherwise). ConversationDAO.getRecentConversation
 * fills it from a CONVERSATION_MOST_RECENT_URI cursor.
 */
public class RecentConversation extends Conversation {
    private long mTimestamp;
    private long mDuration;
    private ConversationEvent.EventDirection mDirection;
    /**
     * Set separately from the direction; nothing here links missed to any particular direction.
     */
    private boolean mMissed;
    private ConversationEvent.EventType mType;
    /**
     * A plain int kept next to the EventType enum; nothing here gives meaning to its values.
     */
    private int mSubtype;
    private String mOriginatorAddress;
    /**
     * Stored as the raw string; nothing in this class parses it.
     */
    private String mControlMessageData;
    private String mCrowdAlias;
    private String mCrowdOwner;

    public long getTimestamp() {
        return mTimestamp;
    }

    void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    void setDuration(long duration) {
        mDuration = duration;
    }

    public ConversationEvent.EventDirection getDirection() {
        return mDirection;
    }

    void setDirection(ConversationEvent.EventDirection direction) {
        mDirection = direction;
    }

    public boolean isMissed() {
        return mMissed;
    }

    void setMissed(boolean missed) {
        mMissed = missed;
    }

    public ConversationEvent.EventType getType() {
        return mType;
    }

    void setType(ConversationEvent.EventType type) {
        mType = type;
    }

    public int getSubtype() {
        return mSubtype;
    }

    void setSubtype(int subtype) {
        mSubtype = subtype;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public String getControlMessageData() {
        return mControlMessageData;
    }

    void setControlMessageData(String controlMessageData) {
        mControlMessageData = controlMessageData;
    }

    public String getCrowdAlias() {
        return mCrowdAlias;
    }

    void setCrowdAlias(String crowdAlias) {
        mCrowdAlias = crowdAlias;
    }

    public String getCrowdOwner() {
        return mCrowdOwner;
    }

    void setCrowdOwner(String crowdOwner) {
        mCrowdOwner = crowdOwner;
    }
}
