/*
 * Has a single state, so every chat message carries ordinal 0.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Chat state sent with a chat message; its ordinal goes to VoiceClient.sendChatMessage.
 */
public enum XmppMessageState {
    XMPP_CHAT_NONE
}
