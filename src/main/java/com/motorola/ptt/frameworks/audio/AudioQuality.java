/*
 * Reordering the constants changes which score each name maps to.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * Listener audio quality of a call. The ordinal is the engine's quality score (0 = UNKNOWN).
 */
public enum AudioQuality {
    UNKNOWN,
    GOOD,
    FAIR,
    POOR
}
