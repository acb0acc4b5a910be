/*
 * Serializes an iq stanza as the shared attributes, then the type attribute, then the subclass's
 * child element and any error, in that order. Subclasses only supply getChildElementXML; the type
 * is kept here and is never null. createTimeout builds a placeholder response, and Type maps
 * between enum values and the lowercase wire text.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * An iq stanza; subclasses supply the child element. A new IQ is of type GET.
 */
public abstract class IQ extends Packet {

    private Type mType = Type.GET;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        // A null type falls back to GET, the default of a new IQ.
        mType = (type == null) ? Type.GET : type;
    }

    /**
     * The child element as XML, or null when the IQ has none.
     */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<iq").append(getAttributesXML());
        // mType is never null, so the attribute is always written; Type.toString gives the wire
        // text, e.g. RESULT becomes type='result'.
        sb.append(" type='").append(mType).append("'>");
        // Null means the IQ has no child, as in a bare result or a timeout placeholder.
        String child = getChildElementXML();
        if (child != null) {
            sb.append(child);
        }
        if (getError() != null) {
            sb.append(getError().toXML());
        }
        sb.append("</iq>");
        return sb.toString();
    }

    /**
     * Stands in for the response to a request that timed out; listeners tell it by timedOut and
     * match it to the request by its packet token.
     */
    public static IQ createTimeout() {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return null;
            }
        };
        // Typed as a result without error, so listeners that read getError() of ERROR IQs are
        // not hit by it.
        iq.setType(Type.RESULT);
        // Listeners must check this flag, because the XML of the placeholder shows no sign of a
        // timeout.
        iq.timedOut = true;
        return iq;
    }

    public enum Type {
        GET("get"),
        SET("set"),
        RESULT("result"),
        ERROR("error");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        /**
         * Maps the wire text of the type attribute; unknown or missing text gives null.
         */
        public static Type fromString(String type) {
            if (type != null) {
                for (Type t : values()) {
                    // Case is ignored, so 'Result' and 'RESULT' both map to RESULT.
                    if (t.mValue.equalsIgnoreCase(type)) {
                        return t;
                    }
                }
            }
            return null;
        }

        /**
         * The wire text, as sent in the type attribute.
         */
        @Override
        public String toString() {
            return mValue;
        }
    }
}
