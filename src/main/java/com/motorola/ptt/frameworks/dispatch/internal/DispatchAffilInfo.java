/*
 * Pairs a dispatch Technology with a talkgroup ID string in public fields that the constructor
 * sets.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public class DispatchAffilInfo {
    public DispatchAffilInfo(Dispatch.Technology tech, String talkgroupId) {
        this.tech = tech;
        this.talkgroupId = talkgroupId;
    }

    public Dispatch.Technology tech;
    public String talkgroupId;
}
