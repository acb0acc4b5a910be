/*
 * Keeps the capability flags known for one address as an int bitmask, together with a row id, a
 * timestamp and omicron call-failure data. Every isXxx query tests one CapabilitiesMask bit
 * against getCapBitmask, which ORs the stored mask with an override mask. Overrides can therefore
 * add capabilities but never remove them. setCapBitmask replaces the stored mask whole, while
 * setOmicronCapable flips only the Omicron bit through changeBitState.
 */
package com.motorola.ptt.capabilities;

public class Capabilities {
    /**
     * Final, fixed at construction; CapabilitiesDao stores it in the "address" column.
     */
    private final String address;

    /**
     * -1 means no row id yet; CapabilitiesDao.addCapabilities sets it from the inserted row's URI,
     * and updateCapabilities relies on it.
     */
    private long id = -1;
    private int capBitmask;
    private long timeStamp;
    /**
     * -1 marks "no value" here and in the timestamp below; CapabilitiesDao leaves such fields out
     * when writing and keeps -1 when the column is null.
     */
    private int omicronCallFailCount = -1;
    private long omicronCallFailTimestamp = -1;
    /**
     * ORed into every read of getCapBitmask; 0 means no override.
     */
    private int overrideMask = 0;

    public Capabilities(String address) {
        this.address = address;
    }

    public boolean isVoiceNoteCapable() {
        // Example: a combined mask of 0x0006 & VoiceNotes 0x0002 gives 0x0002, which is non-zero,
        // so the result is true.
        return (getCapBitmask() & CapabilitiesMask.VoiceNotes) != 0;
    }

    public boolean isOpusVoiceNoteCapable() {
        return (getCapBitmask() & CapabilitiesMask.OpusVoiceNote) != 0;
    }

    public boolean isOmicronCapable() {
        return (getCapBitmask() & CapabilitiesMask.Omicron) != 0;
    }

    public boolean isOmegaCapable() {
        return (getCapBitmask() & CapabilitiesMask.Omega) != 0;
    }

    public boolean isLocationCapable() {
        return (getCapBitmask() & CapabilitiesMask.Location) != 0;
    }

    public boolean isFullDuplexCapable() {
        return (getCapBitmask() & CapabilitiesMask.FullDuplex) != 0;
    }

    public boolean isCrowdCallCapable() {
        return (getCapBitmask() & CapabilitiesMask.CrowdCall) != 0;
    }

    public boolean isForceOmicron() {
        return (getCapBitmask() & CapabilitiesMask.ForceOmicron) != 0;
    }

    public boolean isDigDisabled() {
        return (getCapBitmask() & CapabilitiesMask.DigDisabled) != 0;
    }

    public boolean isPcAudioQualityCapable() {
        return (getCapBitmask() & CapabilitiesMask.PcAudioQuality) != 0;
    }

    public boolean isFdAudioQualityCapable() {
        return (getCapBitmask() & CapabilitiesMask.FdAudioQuality) != 0;
    }

    public boolean isCbsApnCapable() {
        return (getCapBitmask() & CapabilitiesMask.CbsApn) != 0;
    }

    public boolean isP2pCapableMobileNetwork() {
        return (getCapBitmask() & CapabilitiesMask.P2pMobileNetwork) != 0;
    }

    public boolean isP2pCapableWiFi() {
        return (getCapBitmask() & CapabilitiesMask.P2pWiFi) != 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCapBitmask() {
        // Example: stored 0x0001 with override 0x0004 gives 0x0005, so isOmicronCapable is true
        // although the stored Omicron bit is clear. CapabilitiesDao persists this combined value,
        // not the stored mask alone.
        return capBitmask | overrideMask;
    }

    public void setCapBitmask(int capBitmask) {
        // Replaces every stored bit, including any set earlier by setOmicronCapable; overrideMask
        // is left untouched.
        this.capBitmask = capBitmask;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getOmicronCallFailCount() {
        return omicronCallFailCount;
    }

    public void setOmicronCallFailCount(int omicronCallFailCount) {
        this.omicronCallFailCount = omicronCallFailCount;
    }

    public long getOmicronCallFailTimestamp() {
        return omicronCallFailTimestamp;
    }

    public void setOmicronCallFailTimestamp(long omicronCallFailTimestamp) {
        this.omicronCallFailTimestamp = omicronCallFailTimestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setOmicronCapable(boolean isOmicronCapable) {
        // Only the stored mask changes, so disabling has no visible effect while overrideMask
        // still carries the Omicron bit.
        changeBitState(CapabilitiesMask.Omicron, isOmicronCapable);
    }

    public void setOverrideMask(int overrideMask) {
        this.overrideMask = overrideMask;
    }

    /**
     * Example: capBitmask 0x0005, bitsToChange 0x0004, enable false gives 0x0005 & ~0x0004 =
     * 0x0001; other bits keep their state.
     */
    private void changeBitState(int bitsToChange, boolean enable) {
        if (enable) {
            capBitmask |= bitsToChange;
        } else {
            capBitmask &= ~bitsToChange;
        }
    }

    /**
     * Each flag is a distinct single bit, 0x0001 through 0x2000, so flags combine with OR without
     * overlapping.
     */
    public interface CapabilitiesMask {
        int Omega = 0x0001;
        int VoiceNotes = 0x0002;
        int Omicron = 0x0004;
        int FullDuplex = 0x0008;
        int Location = 0x0010;
        int CrowdCall = 0x0020;
        int ForceOmicron = 0x0040;
        int DigDisabled = 0x0080;
        int OpusVoiceNote = 0x0100;
        int PcAudioQuality = 0x0200;
        int FdAudioQuality = 0x0400;
        int CbsApn = 0x0800;
        int P2pMobileNetwork = 0x1000;
        int P2pWiFi = 0x2000;

        /**
         * ORing all fourteen bits gives 0x3FFF.
         */
        int All =
                Omega | VoiceNotes | Omicron | FullDuplex | Location | CrowdCall | ForceOmicron
                        | DigDisabled | OpusVoiceNote | PcAudioQuality | FdAudioQuality | CbsApn
                        | P2pMobileNetwork | P2pWiFi;
    }
}
