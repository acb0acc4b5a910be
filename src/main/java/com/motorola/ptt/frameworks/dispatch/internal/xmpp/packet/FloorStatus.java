/*
 * Carries the floor state of a call session: who may talk, the current talker, vocoder settings
 * and a call channel. The nested Provider fills the fields from the attributes of the current
 * start tag, then reads on until the element's end tag. Getters turn the raw attribute strings
 * into usable values: getVocoder falls back to a default number, and getVocoderOptions parses a
 * key=value list into a map. toXML writes the stored strings back, but not the call channel.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FloorStatus implements PacketExtension {
    private static final String TAG = "FloorStatus";
    
    public static final String ELEMENT_NAME = "floor";
    public static final String STATE_OPEN = "open";
    public static final String STATE_LISTENING = "listening";
    public static final String STATE_FULL_DUPLEX = "fd";
    public static final String STATE_TALKING = "talking";

    /**
     * Public and not final, so any code can change the fallback vocoder used when voc is missing
     * or not a number.
     */
    public static int DEFAULT_VOCODER = 2;

    private String sid;
    private String state;
    private String talker; // May be null
    private String vocoder; // May be null
    private String vocoder_options; // May be null
    /**
     * Reset to 1 by the Provider as well, so a parsed stanza without call-channel always reports
     * channel 1.
     */
    private int callChannel = 1; // default when not present in stanza

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(sid).append("'");
        sb.append(" state='").append(state).append("'");
        if (talker != null) {
            sb.append(" talker='" + talker + "'");
        }
        if (vocoder != null) {
            sb.append(" voc='" + vocoder + "'");
        }
        if (vocoder_options != null) {
            sb.append(" voc-opts='" + vocoder_options + "'");
        }
        sb.append(" />");

        return sb.toString();
    }

    public String getSid() {
        return sid;
    }

    public String getState() {
        return state;
    }

    public String getTalker() {
        return talker;
    }

    public int getCallChannelTarget() {
        return callChannel;
    }

    /**
     * Missing or non-numeric voc both return DEFAULT_VOCODER, and a non-numeric value is logged;
     * for example voc='3' gives 3 and voc='x' gives the default.
     */
    public int getVocoder() {
        if (vocoder == null) {
            return DEFAULT_VOCODER;
        } else {
            try {
                return Integer.parseInt(vocoder);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "invalid vocoder: " + vocoder);
                return DEFAULT_VOCODER;
            }
        }
    }

    /**
     * Returns null, not an empty map, when voc-opts is missing or empty. Splits on semicolons with
     * any surrounding whitespace and each pair on '='; for example 'a=1 ; b=2' gives {a=1, b=2}. A
     * pair without '=' or with a non-integer value throws, and a repeated key keeps its last
     * value.
     */
    public HashMap<String, Integer> getVocoderOptions() {
        HashMap<String, Integer> voc_opts = null;
        if (vocoder_options != null && !vocoder_options.equals("")) {
            // Initial capacity 5 with load factor 1.0 holds up to five options before the map
            // resizes.
            voc_opts = new HashMap<String, Integer>(5, 1.0f);
            for (String kv : Arrays.asList(vocoder_options.split("\\s*;\\s*"))) {
                String[] kvarr = kv.split("=");
                voc_opts.put(kvarr[0], Integer.valueOf(kvarr[1]));
            }
        }

        return voc_opts;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            boolean done = false;

            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            FloorStatus ext = new FloorStatus();

            ext.sid = parser.getAttributeValue("", "sid");
            ext.state = parser.getAttributeValue("", "state");
            ext.talker = parser.getAttributeValue("", "talker");
            ext.vocoder = parser.getAttributeValue("", "voc");
            ext.vocoder_options = parser.getAttributeValue("", "voc-opts");
            ext.callChannel = 1;
            // Unlike voc, a non-numeric call-channel is not caught here, so its
            // NumberFormatException leaves parseExtension.
            if (parser.getAttributeValue("", "call-channel") != null) {
                ext.callChannel = Integer.parseInt(parser.getAttributeValue(
                        "", "call-channel"));
            }

            // Skips any child elements and stops at the end tag named floor, so the parser ends
            // just past this element.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    // Nothing to do
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return ext;
        }
    }
}
