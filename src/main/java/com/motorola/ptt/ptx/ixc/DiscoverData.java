/*
 * Serialises the discover entries of all advertising clients into 3-byte records, and parses such
 * records back. Each record packs a 10-bit content type and a 6-bit version big-endian into two
 * bytes, followed by the flag byte.
 */
package com.motorola.ptt.ptx.ixc;

public class DiscoverData {
    public static final int DISCOVER_DATA_SIZE = 3;

    public int mContentType;

    public byte mContentVersion;

    public byte mFlag;

    public boolean mAdvertise;

    /**
     * Counts first to size the array exactly, and returns null when no client advertises. Example:
     * type 106, version 0, flag 6 packs to 106<<6 = 0x1A80, giving bytes 0x1A, 0x80, 0x06.
     */
    public static byte[] mkDiscover() {
        int size = 0;
        int index = 0;
        byte[] data = null;
        ClientManager manager = Engine.getInstance().getManager();
        Client[] clients = manager.getClients();

        for (index = 0; index != clients.length; index++) {
            DiscoverData discover = clients[index].mDiscover;
            if (discover.mAdvertise) {
                size++;
            }
        }

        if (size == 0) {
            return null;
        }

        data = new byte[size * DISCOVER_DATA_SIZE];

        size = 0;
        for (index = 0; index != clients.length; index++) {
            DiscoverData discover = clients[index].mDiscover;
            if (discover.mAdvertise) {
                int flag = discover.mContentVersion & 0x3F;
                int value = discover.mContentType & 0x03FF;

                value = (value << 6) | flag;
                data[size] = (byte) (value >> 8);
                size++;
                data[size] = (byte) (value & 0x00FF);
                size++;
                data[size] = discover.mFlag;
                size++;
            }
        }
        return data;
    }

    /**
     * Bytes past the last whole record are ignored, and null or fewer than three bytes gives null.
     * Every parsed entry is marked advertised.
     */
    public static DiscoverData[] parseDiscover(byte[] data) {
        DiscoverData[] discovers = null;

        if (data == null) {
            return null;
        }

        int size = data.length / DISCOVER_DATA_SIZE;

        if (size == 0) {
            return null;
        }

        discovers = new DiscoverData[size];

        int index = 0;
        for (int i = 0; i != size; i++) {
            DiscoverData discover = new DiscoverData();
            // Masking with 0xFF undoes byte sign extension, so 0x1A, 0x80 decode back to type 106,
            // version 0.
            int value = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
            discover.mContentVersion = (byte) (value & 0x3F);
            discover.mContentType = value >> 6;
            index += 2;
            discover.mFlag = data[index];
            index++;
            discover.mAdvertise = true;
            discovers[i] = discover;
        }
        return discovers;
    }
}
