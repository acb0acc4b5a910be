/*
 * Holds one status entry per crowd call participant for a call session, reads them from a
 * namespaced XML element and writes them back out in the same shape. The nested Provider walks the
 * parser through every child element until the group's own end tag and fills a map keyed by each
 * participant's from attribute. toXML writes one child element per map entry. update merges a
 * later group into this one, so a holder of the first group can keep a running view of the whole
 * call.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCallParticipantStatusGroup implements PacketExtension {
    public static final String ELEMENT_NAME = "cc-status-group2";
    private static final String NAMESPACE = "omic1";

    private String sid;

    /**
     * Keyed by participant id from the from attribute; stays null unless the Provider assigns it,
     * so update and toXML need a parsed instance.
     */
    private HashMap<String, CrowdCallParticipantStatus> statuses;

    /**
     * Uses putAll, so a participant present in both groups takes the newer status, and
     * participants only in this group keep their old entry; the sid is not changed.
     */
    public void update(CrowdCallParticipantStatusGroup newStatusGroup) {
        statuses.putAll(newStatusGroup.getStatuses());
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' sid='"
                + sid + "'>");

        // Entries come out in HashMap order, so child order in the output need not match the order
        // they were parsed in.
        Iterator<Map.Entry<String, CrowdCallParticipantStatus>> iterator = statuses
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CrowdCallParticipantStatus> pairs = iterator
                    .next();
            CrowdCallParticipantStatus status = pairs.getValue();

            sb.append("<cc-status from='" + pairs.getKey() + "'");
            sb.append(" status='" + status.status + "'");
            // The code and reason attributes are written only for dropped participants; a
            // NOT_DROPPED status yields just from and status.
            if (status.droppedReason != CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED) {
                sb.append(" code='" + status.droppedReason.code + "'");
                sb.append(" reason='" + status.droppedReason.description + "'");
            }
            sb.append("/>");
        }
        sb.append("</" + ELEMENT_NAME + ">");

        return sb.toString();
    }

    public String getSid() {
        return sid;
    }

    public HashMap<String, CrowdCallParticipantStatus> getStatuses() {
        return statuses;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            boolean done = false;

            // Rejects an element from any other namespace before reading attributes, so the caller
            // gets an exception instead of an empty group.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallParticipantStatusGroup ext = new CrowdCallParticipantStatusGroup();

            ext.sid = parser.getAttributeValue("", "sid");

            HashMap<String, CrowdCallParticipantStatus> statuses = new HashMap<String, CrowdCallParticipantStatus>();

            // Reads events until the end tag named cc-status-group2, which consumes the closing
            // tag and leaves the parser just past this element; other start tags are skipped.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("cc-status")) {
                        // A repeated from value replaces the earlier entry, so the last cc-status
                        // for a participant wins; missing code or reason attributes reach the
                        // constructor as null.
                        statuses.put(
                                parser.getAttributeValue("", "from"),
                                new CrowdCallParticipantStatus(
                                        CrowdCallParticipantStatus.Status
                                                .fromString(parser
                                                        .getAttributeValue("",
                                                                "status")),
                                        parser.getAttributeValue("", "code"),
                                        parser.getAttributeValue("", "reason")));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            ext.statuses = statuses;
            return ext;
        }
    }
}
