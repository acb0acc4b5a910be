/*
 * Maps the condition string that comes with XmppError.STREAM to one of four constants.
 */
package com.elrefen.voice.core;

/**
 * Stream error conditions (RFC 6120) that the app tells apart; '-' of the wire name is '_'.
 */
public enum XmppStreamError {
    conflict,
    not_authorized,
    system_shutdown,
    undefined_condition;

    /**
     * Maps a condition as sent ("not-authorized"); any other condition gives undefined_condition.
     */
    public static XmppStreamError fromString(String condition) {
        if (condition != null) {
            for (XmppStreamError e : values()) {
                // Hyphens become underscores before the case-sensitive name comparison, e.g.
                // 'system-shutdown' matches system_shutdown; null also gives undefined_condition.
                if (e.name().equals(condition.replace('-', '_'))) {
                    return e;
                }
            }
        }
        return undefined_condition;
    }
}
