/*
 * Carries the user's own contact card as a my-info extension in the Omicron namespace, in both
 * directions. For sending, the public constructor copies fields from a MyInfo and skips each
 * optional field whose sharing switch in the default SharedPreferences is off. toXML then renders
 * the kept fields as attributes of one self-closing element. For receiving, the nested Provider
 * fills a bare instance straight from the attributes of an incoming element and consumes events up
 * to its end tag. Type fields hold MOBILE, WORK or HOME when built from MyInfo, but hold whatever
 * the peer sent when parsed.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.myInfo.MyInfo;

import org.xmlpull.v1.XmlPullParser;

public class MyInfoXmpp implements PacketExtension {
    public static final String ELEMENT_NAME = "my-info";

    /**
     * toXML leaves out any field that is null or empty, except ufmi1, and writes each type field
     * only together with its value.
     */
    private String name;
    private String ufmi1;
    private String ufmi2;
    private String phone1;
    private String phone1Type;
    private String phone2;
    private String phone2Type;
    private String email1;
    private String email1Type;
    private String email2;
    private String email2Type;

    /**
     * Wire spellings for contact types; MOBILE is also the fallback for any other type.
     */
    private static final String XMPP_TYPE_MOBILE = "MOBILE";
    private static final String XMPP_TYPE_WORK = "WORK";
    private static final String XMPP_TYPE_HOME = "HOME";

    /**
     * Maps Work to WORK and Home to HOME, and every other InfoType to MOBILE, so a Mobile-typed
     * phone gives MOBILE. The type must be non-null, because switching on a null enum throws
     * NullPointerException.
     */
    private static String getTypeString(MyInfo.InfoType type) {
        String typeString = XMPP_TYPE_MOBILE;
        switch (type) {
            case Work:
                typeString = XMPP_TYPE_WORK;
                break;
            case Home:
                typeString = XMPP_TYPE_HOME;
                break;
            default:
                break;
        }
        return typeString;
    }

    /**
     * Each sharing switch reads as true when its key is absent, so with fresh preferences every
     * field is copied. A field whose switch is false stays null, and toXML then drops both it and
     * its type. name and ufmi1 have no switch and are always copied.
     */
    public MyInfoXmpp(MyInfo info) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApp
                .getInstance());

        name = info.getName();
        ufmi1 = info.getPtt1();
        if (sp.getBoolean("myinfo_privatecall2_enable", true)) {
            ufmi2 = info.getPtt2();
        }
        if (sp.getBoolean("myinfo_firstphone_enable", true)) {
            phone1 = info.getPhone1();
            phone1Type = getTypeString(info.getPhone1Type());
        }
        if (sp.getBoolean("myinfo_secondphone_enable", true)) {
            phone2 = info.getPhone2();
            phone2Type = getTypeString(info.getPhone2Type());
        }
        if (sp.getBoolean("myinfo_firstemail_enable", true)) {
            email1 = info.getMail1();
            email1Type = getTypeString(info.getMail1Type());
        }
        if (sp.getBoolean("myinfo_secondemail_enable", true)) {
            email2 = info.getMail2();
            email2Type = getTypeString(info.getMail2Type());
        }
    }

    /**
     * Used only by Provider, which assigns the private fields directly from the parsed attributes.
     */
    private MyInfoXmpp() {
    }

    public String getName() {
        return name;
    }

    public String getUfmi1() {
        return ufmi1;
    }

    public String getUfmi2() {
        return ufmi2;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone1Type() {
        return phone1Type;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getPhone2Type() {
        return phone2Type;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail1Type() {
        return email1Type;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail2Type() {
        return email2Type;
    }

    /**
     * Setters exist only for the ufmi and email fields; name and the phone fields change only
     * through the constructor or parsing.
     */
    public void setUfmi1(String ufmi1) {
        this.ufmi1 = ufmi1;
    }

    public void setUfmi2(String ufmi2) {
        this.ufmi2 = ufmi2;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public void setEmail1Type(String email1Type) {
        this.email1Type = email1Type;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public void setEmail2Type(String email2Type) {
        this.email2Type = email2Type;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return Omicron.NAMESPACE;
    }

    // Escapes characters that would break a single-quoted XML attribute value
    private static String escapeAttribute(String value) {
        // Null passes through unchanged, and StringBuilder.append then writes the text null.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, or the ampersands introduced by &lt; and &apos;
        // would be escaped a second time; for example a&<b becomes a&amp;&lt;b. Double quotes and
        // > are left as they are, which single-quoted attribute values allow.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(getNamespace()).append("'");

        if (name != null && !name.isEmpty()) {
            sb.append(" name='").append(escapeAttribute(name)).append("'");
        }

        // ufmi1 has no null or empty check, so it is always written, and a null value appears as
        // the text null.
        sb.append(" ufmi1='").append(escapeAttribute(ufmi1)).append("'");

        if (ufmi2 != null && !ufmi2.isEmpty()) {
            sb.append(" ufmi2='").append(escapeAttribute(ufmi2)).append("'");
        }

        if (phone1 != null && !phone1.isEmpty()) {
            sb.append(" phone1='").append(escapeAttribute(phone1)).append("'");
            // Type strings are appended without escapeAttribute.
            sb.append(" phone1type='").append(phone1Type).append("'");
        }

        if (phone2 != null && !phone2.isEmpty()) {
            sb.append(" phone2='").append(escapeAttribute(phone2)).append("'");
            sb.append(" phone2type='").append(phone2Type).append("'");
        }

        if (email1 != null && !email1.isEmpty()) {
            sb.append(" email1='").append(escapeAttribute(email1)).append("'");
            sb.append(" email1type='").append(email1Type).append("'");
        }

        if (email2 != null && !email2.isEmpty()) {
            sb.append(" email2='").append(escapeAttribute(email2)).append("'");
            sb.append(" email2type='").append(email2Type).append("'");
        }

        sb.append(" />");

        return sb.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            boolean done = false;

            // Ensure the PacketExtension namespace is the expected one
            if (!parser.getNamespace().equals(Omicron.NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            // Extract PacketExtension values
            MyInfoXmpp myInfo = new MyInfoXmpp();

            // getAttributeValue returns null for an absent attribute, so an omitted optional field
            // stays null and toXML would skip it again. The preference switches do not apply on
            // this path.
            myInfo.name = parser.getAttributeValue("", "name");

            myInfo.ufmi1 = parser.getAttributeValue("", "ufmi1");
            myInfo.ufmi2 = parser.getAttributeValue("", "ufmi2");

            myInfo.phone1 = parser.getAttributeValue("", "phone1");
            myInfo.phone1Type = parser.getAttributeValue("", "phone1type");
            myInfo.phone2 = parser.getAttributeValue("", "phone2");
            myInfo.phone2Type = parser.getAttributeValue("", "phone2type");

            myInfo.email1 = parser.getAttributeValue("", "email1");
            myInfo.email1Type = parser.getAttributeValue("", "email1type");
            myInfo.email2 = parser.getAttributeValue("", "email2");
            myInfo.email2Type = parser.getAttributeValue("", "email2type");

            // Everything should be set from the attributes, skip on to the end of the element
            while (!done) {
                int eventTyp = parser.next();

                if (eventTyp == XmlPullParser.START_TAG) {
                    // Nothing to do, should never be here
                } else if (eventTyp == XmlPullParser.END_TAG) {
                    // Only an end tag named my-info stops the loop; end tags of nested elements
                    // are passed over, and start tags and text are ignored.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return myInfo;
        }

    }
}
