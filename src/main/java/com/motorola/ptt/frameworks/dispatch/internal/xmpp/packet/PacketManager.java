/*
 * A single process-wide instance that owns one PacketReader and the listener registry. Received
 * XML enters through processReceivedPacket, which passes it with its token to the reader. The
 * reader notifies each ListenerWrapper in recvListeners, and each wrapper applies its filter
 * before calling its listener. Requests take their tokens from nextPacketToken, so that replies
 * and timeouts can be matched back to them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Hands out packet tokens for requests, keeps the receive listeners and turns received stanzas
 * into packets for them.
 */
public class PacketManager {
    private static final String TAG = "PacketManager";

    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static PacketManager sInstance;

    /**
     * Read by PacketReader while it notifies; a concurrent map, so a listener may remove itself
     * (or add another) while it is notified.
     */
    final Map<PacketListener, ListenerWrapper> recvListeners =
            new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    /**
     * Stays null if the reader could not be built; every received stanza is then dropped and false
     * is returned.
     */
    private PacketReader mPacketReader;

    /**
     * Changed only under the instance lock, in nextPacketToken.
     */
    private int mLastPacketToken = 0;

    private PacketManager() {
        try {
            mPacketReader = new PacketReader(this);
        } catch (XmlPullParserException e) {
            // Logged rather than thrown, so getInstance still returns an instance;
            // processReceivedPacket checks for the missing reader.
            OLog.e(TAG, "Unable to create the packet reader", e);
        }
    }

    public static synchronized PacketManager getInstance() {
        if (sInstance == null) {
            sInstance = new PacketManager();
        }
        return sInstance;
    }

    /**
     * A new token for a request, always positive (minus one means no token).
     */
    public synchronized int nextPacketToken() {
        // Wraps to 1 after Integer.MAX_VALUE instead of overflowing to a negative value, e.g.
        // 2147483647 is followed by 1. Tokens start at 1 because the counter starts at 0.
        mLastPacketToken = (mLastPacketToken == Integer.MAX_VALUE) ? 1 : mLastPacketToken + 1;
        return mLastPacketToken;
    }

    /**
     * Registers the listener for every received packet that the filter accepts; a null filter
     * accepts all. Adding a listener again replaces its filter.
     */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        // ConcurrentHashMap rejects null keys, hence the check above. A null filter is allowed
        // because it is stored inside the wrapper, not in the map.
        recvListeners.put(listener, new ListenerWrapper(listener, filter));
    }

    public void removePacketListener(PacketListener listener) {
        if (listener != null) {
            // Removing a listener that was never added, or null, does nothing.
            recvListeners.remove(listener);
        }
    }

    /**
     * Entry for received XML: parses one complete stanza and notifies the listeners. The token
     * is that of the request the stanza answers (minus one for none); an empty or null stanza
     * with a token means that request timed out, and a timed-out IQ with the token is delivered.
     * Returns false when the stanza could not be parsed.
     */
    public synchronized boolean processReceivedPacket(String packet, int packetToken) {
        // One reader with one pull parser serves every stanza, so stanzas are parsed one at a
        // time.
        if (mPacketReader == null) {
            OLog.e(TAG, "No packet reader, dropping packet");
            return false;
        }
        return mPacketReader.parsePacket(packet, packetToken);
    }

    /**
     * A listener with its filter.
     */
    static class ListenerWrapper {
        private final PacketListener mListener;
        private final PacketFilter mFilter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            mListener = listener;
            mFilter = filter;
        }

        /**
         * The filter runs on each packet before the listener sees it; a rejected packet is dropped
         * for this listener only.
         */
        void notifyListener(Packet packet) {
            if (mFilter == null || mFilter.accept(packet)) {
                mListener.processPacket(packet);
            }
        }
    }
}
