/*
 * Holds one campaign message as a serializable value object. Title, instructions, upgrade link and
 * ID are stored as given. The action and type setters replace missing input with defaults, so
 * getAction never returns null or empty text and getType never returns null.
 */
package com.motorola.ptt.campaign;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;

import java.io.Serializable;

public class CampaignMessage implements Serializable {
    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes Java reject
     * them with InvalidClassException.
     */
    private static final long serialVersionUID = 6281193488286392018L;

    private String mMessageId;
    /**
     * The same sentinel that setAction falls back to, so an unset action and an empty one read
     * alike.
     */
    private String mAction = "NOACTION";
    private String mInstructions;
    private String mUpgradeLink;
    private String mTitle;
    private OmicronConfigRegistrationResult.MessageType mType = OmicronConfigRegistrationResult.MessageType.APP;

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        // TextUtils.isEmpty is true for both null and "", so either becomes "NOACTION"; a blank
        // string such as " " is not empty and is stored unchanged.
        if (TextUtils.isEmpty(action)) {
            this.mAction = "NOACTION";
        } else {
            this.mAction = action;
        }
    }

    public String getInstructions() {
        return mInstructions;
    }

    public void setInstructions(String instructions) {
        this.mInstructions = instructions;
    }

    public String getUpgradeLink() {
        return mUpgradeLink;
    }

    public void setUpgradeLink(String upgradeLink) {
        this.mUpgradeLink = upgradeLink;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public OmicronConfigRegistrationResult.MessageType getType() {
        return mType;
    }

    public void setType(OmicronConfigRegistrationResult.MessageType type) {
        // A null type falls back to APP, matching the field default.
        if (type != null) {
            this.mType = type;
        } else {
            this.mType = OmicronConfigRegistrationResult.MessageType.APP;
        }
    }
}
