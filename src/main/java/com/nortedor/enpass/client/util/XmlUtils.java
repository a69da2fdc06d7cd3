package com.nortedor.enpass.client.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads element texts out of the XML answers of the enPass server.
 */
public final class XmlUtils {
    private static final Log log = LogFactory.getLog(XmlUtils.class);

    private XmlUtils() {
    }

    /**
     * @return the texts of every element with the given local name, in document order
     */
    public static List getTextForElements(String xml, final String element) {
        // Filled by the handler. On a parse error, the texts found before it are still returned.
        final List texts = new ArrayList();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser report localName, so a prefixed x:proxyTicket
            // matches "proxyTicket".
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                // Non-null only inside a matching element. Text can arrive in several chunks, so
                // it is appended.
                private StringBuffer text = null;

                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (element.equals(localName)) {
                        // A nested element of the same name restarts the buffer: the inner text is
                        // added and the outer text is lost.
                        text = new StringBuffer();
                    }
                }

                public void characters(char[] ch, int start, int length) {
                    if (text != null) {
                        text.append(ch, start, length);
                    }
                }

                public void endElement(String uri, String localName, String qName) {
                    if (text != null && element.equals(localName)) {
                        // Surrounding whitespace is trimmed, and an empty element gives "".
                        texts.add(text.toString().trim());
                        text = null;
                    }
                }
            });
        } catch (Exception e) {
            // The raw response is logged along with the error, and the method still returns what
            // was collected.
            log.error(new StringBuffer("Unable to parse the enPass server response=[").append(xml).append("]").toString(), e);
        }
        return texts;
    }

    /**
     * @return the text of the first element with the given local name, or null when there is none
     */
    public static String getTextForElement(String xml, String element) {
        List texts = getTextForElements(xml, element);
        // Only the first match counts; later ones are ignored.
        return texts.isEmpty() ? null : (String) texts.get(0);
    }
}
