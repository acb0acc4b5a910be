/*
 * Loads contacts from an XML file with a SAX parser. parse drives the reader, and TagHandler turns
 * each contact element that has a phone attribute into a ContactUtils.PTTContact, kept in document
 * order. parse returns that list, or null when the file does not exist or parsing fails. On
 * failure the error is logged and shown in a long toast.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.widget.Toast;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {

    public static final String TAG = "XmlParser";

    public static List<ContactUtils.PTTContact> parse(Context context, File file) {
        if (file.exists()) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp;
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities from the phonebook file
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                TagHandler tagHandler = new TagHandler();
                xr.setContentHandler(tagHandler);
                FileInputStream in = new FileInputStream(file);
                xr.parse(new InputSource(in));
                in.close();
                // mUsers was created in startDocument of this parse, so each call returns a fresh
                // list.
                return tagHandler.mUsers;
            } catch (Throwable t) {
                OLog.e("ContactsListActivity", "parse, was unable to parse phonebook.xml", t);
                Toast toast = Toast
                        .makeText(
                                context,
                                "Unable to parse phonebook.xml, make sure the file syntax is correct and try again. Error: "
                                        + t.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        return null;
    }

    public static class TagHandler extends DefaultHandler {

        /**
         * Null until startDocument runs; filled while the document is parsed.
         */
        List<ContactUtils.PTTContact> mUsers;

        @Override
        public void startDocument() throws SAXException {
            mUsers = new ArrayList<ContactUtils.PTTContact>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // Both names are checked because a reader that is not namespace-aware may give an
            // empty localName and put the element name only in qName.
            if ("contact".equals(localName) || "contact".equals(qName)) {
                String name = "";
                String phone = null;
                String email = "";

                // Elements without phone are skipped. name falls back to an empty string, while
                // email is kept as returned and is null when absent: <contact name="A"
                // phone="123"/> yields name "A", phone "123" and a null email.
                phone = attributes.getValue("phone");
                if (phone != null) {
                    if (attributes.getValue("name") != null) {
                        name = attributes.getValue("name");
                    }

                    email = attributes.getValue("email");
                    OLog.v(TAG, "startElement, name = " + name + " phone = " + phone + " email = "
                            + email);
                    ContactUtils.PTTContact user = new ContactUtils.PTTContact(name, phone, email);
                    mUsers.add(user);
                }
            }
        }
    }
}
