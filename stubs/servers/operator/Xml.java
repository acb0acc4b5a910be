/*
 * Part of the stand-in for the operator's servers (see OperatorServers): a small XML element tree
 * for the stanzas and request bodies the stand-in reads, and the reader that takes an XMPP
 * stream apart into its header and top-level stanzas.
 */
package operator;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds, prints and parses a small XML element tree for XMPP stanzas. Each element keeps its name
 * as written with any prefix, its attributes in insertion order, its children and one text buffer;
 * child() and find() compare only the part of a name after the colon. toXml() writes attribute
 * values in single quotes, escapes text and attribute values, and writes an element with no
 * children and no text as self-closing. parse() skips declarations, comments and other "<!" markup
 * before the first element, then descends recursively, decoding entity references in attribute
 * values and text while copying CDATA unchanged. StreamReader reads one character at a time,
 * tracking quotes inside tags and the nesting depth, so that each top-level stanza is gathered
 * whole before parse() sees it. It turns the stream:stream header into an empty element by
 * replacing its final '>' with "/>", and it treats a closing tag at top level as the end of the
 * stream.
 */
final class Xml {
    /** Element name as written, prefix included (e.g. "stream:stream"). */
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    final StringBuilder text = new StringBuilder();

    Xml(String name) {
        this.name = name;
    }

    String attr(String attrName) {
        return attrs.get(attrName);
    }

    Xml attr(String attrName, Object value) {
        if (value != null) {
            attrs.put(attrName, String.valueOf(value));
        }
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** First child with that name (local part compared), or null. */
    Xml child(String childName) {
        for (Xml c : children) {
            if (c.localName().equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** Text of the first descendant with that name, searched depth first, or null. */
    String find(String descendant) {
        for (Xml c : children) {
            if (c.localName().equals(descendant)) {
                return c.text.toString();
            }
            String t = c.find(descendant);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    String localName() {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** The first child element, the payload of an IQ. */
    Xml first() {
        return children.isEmpty() ? null : children.get(0);
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(esc(text.toString()));
        for (Xml c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        return toXml();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Parses one element (an XML declaration, comments and whitespace around it are skipped). */
    static Xml parse(String s) {
        int[] pos = {0};
        Xml root = null;
        while (root == null) {
            int lt = s.indexOf('<', pos[0]);
            if (lt < 0) {
                throw new IllegalArgumentException("no element");
            }
            pos[0] = lt;
            if (s.startsWith("<?", lt)) {
                pos[0] = s.indexOf("?>", lt) + 2;
            } else if (s.startsWith("<!--", lt)) {
                pos[0] = s.indexOf("-->", lt) + 3;
            } else if (s.startsWith("<!", lt)) {
                pos[0] = s.indexOf('>', lt) + 1;
            } else {
                root = element(s, pos);
            }
        }
        return root;
    }

    private static Xml element(String s, int[] pos) {
        int i = pos[0] + 1;
        int start = i;
        while (!Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/') {
            i++;
        }
        Xml e = new Xml(s.substring(start, i));
        while (true) {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (s.startsWith("/>", i)) {
                pos[0] = i + 2;
                return e;
            }
            if (s.charAt(i) == '>') {
                i++;
                break;
            }
            int eq = s.indexOf('=', i);
            String attrName = s.substring(i, eq).trim();
            i = eq + 1;
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            char quote = s.charAt(i);
            int end = s.indexOf(quote, i + 1);
            e.attrs.put(attrName, unesc(s.substring(i + 1, end)));
            i = end + 1;
        }
        while (true) {
            int lt = s.indexOf('<', i);
            e.text.append(unesc(s.substring(i, lt)));
            if (s.startsWith("</", lt)) {
                pos[0] = s.indexOf('>', lt) + 1;
                return e;
            } else if (s.startsWith("<![CDATA[", lt)) {
                int end = s.indexOf("]]>", lt);
                e.text.append(s, lt + 9, end);
                i = end + 3;
            } else if (s.startsWith("<!--", lt)) {
                i = s.indexOf("-->", lt) + 3;
            } else {
                pos[0] = lt;
                e.children.add(element(s, pos));
                i = pos[0];
            }
        }
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (ch != '&' || semi < 0) {
                sb.append(ch);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.startsWith("#x")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                sb.append('&').append(ent).append(';');
            }
            i = semi + 1;
        }
        return sb.toString();
    }

    /**
     * Reads an XMPP stream: next() gives the stream header (an element without children), each
     * top-level stanza whole, or null at the end of the stream or of the input.
     */
    static final class StreamReader {
        private final Reader mIn;

        StreamReader(Reader in) {
            mIn = in;
        }

        private int read() throws IOException {
            return mIn.read();
        }

        Xml next() throws IOException {
            while (true) {
                int c = read();
                while (c >= 0 && c != '<') {
                    c = read();
                }
                if (c < 0) {
                    return null;
                }
                StringBuilder raw = new StringBuilder("<");
                String tag = readTag(raw);
                if (tag.startsWith("<?") || tag.startsWith("<!")) {
                    continue;
                }
                if (tag.startsWith("</")) {
                    return null;
                }
                if (tag.startsWith("<stream:stream")) {
                    return parse(tag.substring(0, tag.length() - 1) + "/>");
                }
                int depth = tag.endsWith("/>") ? 0 : 1;
                while (depth > 0) {
                    c = read();
                    if (c < 0) {
                        return null;
                    }
                    raw.append((char) c);
                    if (c == '<') {
                        String inner = readTag(raw);
                        if (inner.startsWith("</")) {
                            depth--;
                        } else if (!inner.endsWith("/>") && !inner.startsWith("<!")
                                && !inner.startsWith("<?")) {
                            depth++;
                        }
                    }
                }
                return parse(raw.toString());
            }
        }

        /** Reads the rest of a tag whose '<' is already in raw; gives the whole tag. */
        private String readTag(StringBuilder raw) throws IOException {
            int from = raw.length() - 1;
            char quote = 0;
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("end of stream inside a tag");
                }
                raw.append((char) c);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    if (raw.charAt(from + 1) != '!') {
                        quote = (char) c;
                    }
                } else if (c == '>') {
                    String tag = raw.substring(from);
                    if (tag.startsWith("<!--") && !tag.endsWith("-->")) {
                        continue;
                    }
                    if (tag.startsWith("<![CDATA[") && !tag.endsWith("]]>")) {
                        continue;
                    }
                    return tag;
                }
            }
        }
    }
}
