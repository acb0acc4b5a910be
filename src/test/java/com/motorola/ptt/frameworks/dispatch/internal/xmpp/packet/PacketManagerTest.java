/*
 * Feeds raw XML strings into the process-wide PacketManager and checks which listeners receive
 * which typed packets. Providers are registered before each test so pc-page, pc, floor and
 * omicron-error parse into their own classes. Listeners are filtered by packet type or by request
 * token and removed after each test, because the manager outlives it. processReceivedPacket takes
 * the XML and a token: -1 for stanzas that answer no request, a request's token for its answer,
 * and an empty or null body with a token for that request's timeout.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketManagerTest {

    /**
     * The shared singleton; listeners added here stay in it after the test unless removed.
     */
    private final PacketManager mPm = PacketManager.getInstance();
    /**
     * Every listener added by a test is kept here so removeListeners can take it out of the shared
     * manager.
     */
    private final List<PacketListener> mAdded = new ArrayList<PacketListener>();

    private static class Collector implements PacketListener {
        final List<Packet> packets = new ArrayList<Packet>();

        @Override
        public void processPacket(Packet packet) {
            packets.add(packet);
        }
    }

    @Before
    public void registerProviders() {
        // The providers XmppRil registers for these stanzas.
        ProviderManager.getInstance().addIQProvider("pc-page", "omic1", new OneToOnePageIq.Provider());
        ProviderManager.getInstance().addIQProvider("pc", "omic1", new StartOneToOneIqResult.Provider());
        ProviderManager.getInstance().addExtensionProvider("floor", "omic1", new FloorStatus.Provider());
        ProviderManager.getInstance().addExtensionProvider("omicron-error", "omic1",
                new OmicronError.Provider());
    }

    @After
    public void removeListeners() {
        for (PacketListener l : mAdded) {
            mPm.removePacketListener(l);
        }
    }

    private Collector listen(PacketFilter f) {
        Collector c = new Collector();
        // Registered on the shared manager and recorded for removal in one step.
        mPm.addPacketListener(c, f);
        mAdded.add(c);
        return c;
    }

    @Test
    public void pageAndFloorReachFilteredListenersAsTypedPackets() {
        // The pc-page stanza arrives here as a OneToOnePageIq, so this type filter accepts it.
        Collector pages = listen(new PacketTypeFilter(OmicronPageIq.class));
        Collector messages = listen(new PacketTypeFilter(Message.class));

        // true means the stanza was parsed and handed out.
        assertTrue(mPm.processReceivedPacket("<iq type='set' id='p1' from='o1.dispatch.example'"
                + " to='100*1*2@ptt-service.example/omicron-1'><pc-page xmlns='omic1' sid='call6'"
                + " rid='42' relay='relay.example' orig='100*1*3@ptt-service.example'"
                + " fd='true' p2p-allowed='true'/></iq>", -1));
        assertTrue(mPm.processReceivedPacket("<message from='o1.dispatch.example'>"
                + "<floor xmlns='omic1' sid='call6' state='talking' talker='100*1*3'"
                + " call-channel='128'/></message>", -1));

        assertEquals(1, pages.packets.size());
        OneToOnePageIq page = (OneToOnePageIq) pages.packets.get(0);
        assertEquals(IQ.Type.SET, page.getType());
        assertEquals("p1", page.getPacketID());
        assertEquals("o1.dispatch.example", page.getFrom());
        assertEquals("call6", page.sid);
        assertEquals("42", page.rid);
        assertEquals("relay.example", page.omicronRelayServer);
        assertEquals("100*1*3@ptt-service.example", page.originator);
        // fd='true' sets fullDuplex and p2p-allowed='true' makes isP2pAllowed() true.
        assertTrue(page.fullDuplex && page.isP2pAllowed());
        // The reply goes back to the sender under the page's id.
        OneToOnePageIqResult reply = new OneToOnePageIqResult(page, true, "1.2.3.4:5", "", 0, "");
        assertEquals("result", reply.getType().toString());
        assertEquals("o1.dispatch.example", reply.getTo());
        assertEquals("p1", reply.getPacketID());

        assertEquals(1, messages.packets.size());
        Message m = (Message) messages.packets.get(0);
        // The extension is looked up by its namespace and turns out to be the floor element.
        FloorStatus floor = (FloorStatus) m.getExtension("omic1");
        assertEquals("floor", floor.getElementName());
        assertEquals(FloorStatus.STATE_TALKING, floor.getState());
        assertEquals("100*1*3", floor.getTalker());
        // call-channel='128' is parsed to the int 128.
        assertEquals(128, floor.getCallChannelTarget());
    }

    @Test
    public void responsesAndTimeoutsReachTheRequestByToken() {
        // A fresh token, as a new request would get.
        final int token = mPm.nextPacketToken();
        final List<Packet> got = new ArrayList<Packet>();
        // Like the keep-alive listener: removes itself on the first answer.
        PacketListener once = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                got.add(packet);
                // Removing itself during delivery means later packets with the same token find no
                // listener.
                mPm.removePacketListener(this);
            }
        };
        mPm.addPacketListener(once, new AndFilter(new PacketTokenFilter(token),
                new PacketTypeFilter(IQ.class)));
        mAdded.add(once);

        // Another request's answer does not reach it; an empty body with its token is its timeout.
        assertTrue(mPm.processReceivedPacket("<iq type='result' id='k1'/>", token + 1));
        // An empty body with the listener's token is delivered as an IQ with timedOut set and that
        // token.
        assertTrue(mPm.processReceivedPacket("", token));
        // A null body is also accepted, but the listener has already removed itself, so got keeps
        // one packet.
        assertTrue(mPm.processReceivedPacket(null, token));
        assertEquals(1, got.size());
        IQ timeout = (IQ) got.get(0);
        assertTrue(timeout.timedOut);
        assertEquals(token, timeout.getPacketToken());

        // An error answer carries its condition and the omicron-error extension.
        Collector errors = listen(new PacketTokenFilter(token + 2));
        assertTrue(mPm.processReceivedPacket("<iq type='error' id='s2' from='o1.dispatch.example'>"
                + "<pc xmlns='omic1'/><error type='cancel'>"
                + "<undefined-condition xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                + "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>busy</text>"
                + "<omicron-error xmlns='omic1' sid='call7' code='230' reason='target-not-found'/>"
                + "</error></iq>", token + 2));
        IQ err = (IQ) errors.packets.get(0);
        assertFalse(err.timedOut);
        assertEquals(IQ.Type.ERROR, err.getType());
        // undefined-condition in the stanzas namespace is reported as
        // Condition.undefined_condition.
        assertEquals(XMPPError.Condition.undefined_condition.toString(), err.getError().getCondition());
        OmicronError oe = (OmicronError) err.getError().getExtension("omicron-error", "omic1");
        // Code and sid come from the omicron-error attributes as strings.
        assertEquals("230", oe.getCode());
        assertEquals("call7", oe.getSid());

        // A request nobody can parse reaches no listener.
        Collector all = listen(null);
        // No provider handles query in x:y, so it returns false and even the catch-all listener
        // gets nothing.
        assertFalse(mPm.processReceivedPacket("<iq type='get' id='u1'><query xmlns='x:y'/></iq>", -1));
        assertEquals(0, all.packets.size());
    }
}
