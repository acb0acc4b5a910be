/*
 * Parses a contact-provider extension listing which phone numbers and email addresses were matched
 * to contacts, together with the originator, a page number and a count. The Provider reads four
 * semicolon-separated lists from attributes and pairs them up by position into
 * ContactDiscoveredInfo entries: PTN pairs first, then EMAIL pairs. These entries are stored for
 * getContacts. toXML writes the raw list strings back rather than the parsed entries.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ContactDiscoveryResultPacketExtension implements PacketExtension{

    public static final String ELEMENT_NAME = "contact-provider";
    /**
     * Namespace that the Provider requires and that toXML writes.
     */
    private static final String NAMESPACE = "contactprovider";

    private String mOrig;
    /**
     * Semicolon-separated list whose i-th item pairs with the i-th item of mContactPTNAsCsv; the
     * two email fields pair the same way.
     */
    private String mContactUFMIForPtnsAsCsv;
    private String mContactPTNAsCsv;
    private String mContactUFMIForEmailsAsCsv;
    private String mContactEmailAsCsv;
    private int mPage;
    private int mCount;
    /**
     * Filled by the Provider in order: all PTN entries, then all EMAIL entries.
     */
    private List<ContactDiscoveredInfo> mContacts;

    public String getOrig() {
        return mOrig;
    }

    public int getCount() {
        return mCount;
    }

    public int getPage() {
        return mPage;
    }

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    public String toXML() {
        return "<" + ELEMENT_NAME + " xmlns='"+ NAMESPACE + "' orig='" + mOrig + "' ufmisForPtns='" + mContactUFMIForPtnsAsCsv + "' ptns='" + mContactPTNAsCsv +
                "' ufmisForEmails='" + mContactUFMIForEmailsAsCsv + "' emails='" + mContactEmailAsCsv + "' page='" + mPage +
                "' count='" + mCount + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not a Contact Provider packet");
            }

            final ContactDiscoveryResultPacketExtension iq = new ContactDiscoveryResultPacketExtension();

            iq.mOrig = parser.getAttributeValue("", "orig");
            iq.mContactUFMIForPtnsAsCsv = parser.getAttributeValue("", "ufmisForPtns");
            iq.mContactPTNAsCsv = parser.getAttributeValue("", "ptns");
            iq.mContactUFMIForEmailsAsCsv = parser.getAttributeValue("", "ufmisForEmails");
            iq.mContactEmailAsCsv = parser.getAttributeValue("", "emails");
            // page and count must be present and numeric. Integer.parseInt throws
            // NumberFormatException on null or on other text, and the whole extension then fails
            // to parse.
            iq.mPage = Integer.parseInt(parser.getAttributeValue("", "page"));
            iq.mCount = Integer.parseInt(parser.getAttributeValue("", "count"));

            // String.split drops trailing empty items, so a list such as 'a;b;' yields two items,
            // not three.
            final String[] listOfUfmisForPtns = iq.mContactUFMIForPtnsAsCsv.split(";");
            final String[] listOfPTNS = iq.mContactPTNAsCsv.split(";");

            iq.mContacts = new ArrayList<ContactDiscoveredInfo>();
            // An empty ptns attribute gives no PTN entries; the length check is needed because
            // splitting an empty string yields one empty item. Pairs are cut to the shorter list:
            // ufmisForPtns 'a;b;c' with ptns '1;2' gives (a,1) and (b,2).
            if (iq.mContactPTNAsCsv.length() > 0) {
                final int ptnCount = Math.min(listOfPTNS.length, listOfUfmisForPtns.length);
                for (int i = 0; i < ptnCount; i++) {
                    iq.mContacts.add(new ContactDiscoveredInfo(
                            ContactDiscoveryType.PTN,
                            listOfUfmisForPtns[i],
                            listOfPTNS[i]));
                }
            }

            // When ufmisForEmails is absent, the emails pair with the PTN identifier list instead.
            // For example, emails 'x@y' with ufmisForPtns 'a;b' and no ufmisForEmails yields one
            // EMAIL entry, (a, x@y).
            final String[] listOfUfmisForEmails = iq.mContactUFMIForEmailsAsCsv != null
                    ? iq.mContactUFMIForEmailsAsCsv.split(";")
                    : listOfUfmisForPtns;
            final String[] listOfEmails = iq.mContactEmailAsCsv.split(";");
            if (iq.mContactEmailAsCsv.length() > 0) {
                final int emailCount = Math.min(listOfEmails.length, listOfUfmisForEmails.length);
                for (int i = 0; i < emailCount; i++) {
                    iq.mContacts.add(new ContactDiscoveredInfo(
                            ContactDiscoveryType.EMAIL,
                            listOfUfmisForEmails[i],
                            listOfEmails[i]));
                }
            }

            return iq;
        }
    }
}
