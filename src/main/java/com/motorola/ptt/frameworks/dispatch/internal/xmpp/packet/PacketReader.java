/*
 * Turns one raw XMPP stanza string into a Packet and hands it to every receive listener registered
 * with the PacketManager singleton. parsePacket reuses one namespace-aware pull parser, checks for
 * the document start, steps to the root element and branches on its name. Message and iq roots are
 * parsed and dispatched, stream-level names are accepted without dispatch, and other tags are only
 * logged. An empty string is treated as a timeout and dispatched as a synthesized timeout IQ. The
 * boolean result says whether the input was accepted, not whether a packet reached the listeners.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.PacketParserUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PacketReader {
    private static final String TAG = "PacketReader";

    private static final String NAME_COMPRESSED = "compressed";

    private static final String NAME_SUCCESS = "success";

    private static final String NAME_CHALLENGE = "challenge";

    private static final String NAME_FAILURE = "failure";

    private static final String NAME_PROCEED = "proceed";

    private static final String NAME_FEATURES = "features";

    private static final String NAME_ERROR = "error";

    private static final String NAME_STREAM = "stream";

    private static final String NAME_PRESENCE = "presence";

    private static final String NAME_IQ = "iq";

    private static final String NAME_MESSAGE = "message";

    /**
     * Reused for every packet; each setInput call resets it to the new string.
     */
    private XmlPullParser mParser;

    public PacketReader(PacketManager pm) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        mParser = factory.newPullParser();
    }

    /**
     * Setting null input releases the reader held from the last packet.
     */
    public void close() {
        try {
            mParser.setInput(null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is the token used when the caller supplies none.
     */
    public boolean parsePacket(String packet) {
        return parsePacket(packet, -1);
    }

    public boolean parsePacket(String packet, int packetToken) {
        // Covers both null and empty input. The timeout IQ carries the caller's token, as parsed
        // IQs do, and the call reports success.
        if (TextUtils.isEmpty(packet)) {
            OLog.e(TAG, "Empty packet (response timeout?)");
            IQ timeout = IQ.createTimeout();
            timeout.setPacketToken(packetToken);
            processPacket(timeout);
            return true;
        }

        try {
            mParser.setInput(new StringReader(packet));
            int eventType = mParser.getEventType();

            if (eventType != XmlPullParser.START_DOCUMENT) {
                OLog.e(TAG, "Unable to parse packet (START_DOCUMENT not found)");
                return false;
            }

            // Advances past the document start to the next event, which for a well-formed stanza
            // is the root start tag checked below.
            eventType = mParser.next();

        } catch (XmlPullParserException e) {
            OLog.e(TAG, "Unable to parse packet", e);
            return false;
        } catch (IOException e) {
            OLog.e(TAG, "Unable to parse packet", e);
            return false;
        }

        try {
            int eventType = mParser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                if (mParser.getName().equals(NAME_MESSAGE)) {
                    Packet pkt;
                    // Messages are not tagged with packetToken; only IQs and timeouts carry it.
                    pkt = PacketParserUtils.parseMessage(mParser);
                    processPacket(pkt);
                    return true;
                } else if (mParser.getName().equals(NAME_IQ)) {
                    Packet pkt;
                    pkt = PacketParserUtils.parseIQ(mParser);
                    // A null result from parseIQ is reported as a failure, and no listener is
                    // notified.
                    if (pkt != null) {
                        pkt.setPacketToken(packetToken);
                        processPacket(pkt);
                        return true;
                    }
                    return false;
                } else if (mParser.getName().equals(NAME_PRESENCE) ||
                        mParser.getName().equals(NAME_STREAM) || mParser.getName().equals(NAME_ERROR) ||
                        mParser.getName().equals(NAME_FEATURES) || mParser.getName().equals(NAME_PROCEED) ||
                        mParser.getName().equals(NAME_FAILURE) || mParser.getName().equals(NAME_CHALLENGE) ||
                        mParser.getName().equals(NAME_SUCCESS) || mParser.getName().equals(NAME_COMPRESSED)) {
                    // Presence and stream-level elements are acknowledged as handled, but nothing
                    // is dispatched.
                    return true;
                } else {
                    OLog.e(TAG, "Unexpected start-tag encountered");
                    // Unknown root elements also return true after logging.
                    return true;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                OLog.e(TAG, "Unexpected end-tag encountered");
            } else {
                OLog.e(TAG, "Unable to parse packet");
            }

        } catch (Exception e) {
            OLog.e(TAG, "Unable to parse packet", e);
        }

        return false;
    }

    private void processPacket(Packet packet) {
        if (packet == null) {
            OLog.w(TAG, "null packet");
            return;
        }

        // Listeners are notified synchronously, in the iteration order of the values in the
        // recvListeners map.
        Collection<PacketManager.ListenerWrapper> listeners = PacketManager.getInstance().recvListeners
                .values();
        Iterator<PacketManager.ListenerWrapper> iter = listeners.iterator();
        while (iter.hasNext()) {
            iter.next().notifyListener(packet);
        }
    }
}
