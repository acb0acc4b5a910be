/*
 * Stand-in for the Android platform's native Expat parser (libexpat, through
 * org.apache.harmony.xml.ExpatReader), which Robolectric does not carry: android.util.Xml.parse
 * of a stream, as a Robolectric shadow, parsed by the host's SAX parser with namespaces on (as
 * ExpatReader reports them), so android.sax element listeners match by local name.
 */
package libexpat;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding,
            ContentHandler contentHandler) throws IOException, SAXException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // The host's SAX parser stands where Android builds its Expat reader, so a parser
            // configuration failure surfaces as a SAXException, which Android's parse never raises
            // this way.
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // UTF_8 -> "UTF-8", ISO_8859_1 -> "ISO-8859-1", as Expat names them.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
