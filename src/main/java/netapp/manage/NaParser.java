/*
 * Parses XML text from a Reader into a tree of NaElement objects with a SAX parser. The SAX
 * factory is shared and set up once in the static block. parseTree takes a fresh XMLReader from
 * that factory, turns on namespace and prefix reporting, and turns off loading of external
 * entities and DTDs. It then feeds the input to an NaHandler. The handler keeps a stack of open
 * elements and a stack of their text buffers, and returns the outermost element once parsing ends.
 */
package netapp.manage;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse XML into {@link NaElement} trees--used internally.
 */
public final class NaParser {

	private NaParser()
    {
    }

    /**
     * Parse XML into an NaElement tree
     *
     * @param in
     *            -- an IO stream for reading from
     */
    public static NaElement parseTree(Reader in) throws IOException, SAXException {
    	ExtendedLoggerManager.logMessage("debug",
        	    "NaParser parseTree method called ",NaParser.class.getName());
        XMLReader parser;
        try {
            // The factory is created in the static initializer, which runs before any call. A
            // ParserConfigurationException is wrapped in the unchecked NaError.
            parser = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
        	ExtendedLoggerManager.logMessage("error",
            	    "Failed to get XML parser ",NaParser.class.getName());
            throw new NaError("Failed to get XML parser", e);
        }
        parser.setFeature("http://xml.org/sax/features/validation", VALIDATE);
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        parser.setFeature("http://xml.org/sax/features/namespace-prefixes",
                                      true);
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        NaHandler h = new NaHandler();
        parser.setContentHandler(h);
        parser.parse(new InputSource(in));

        // parse returns only after the whole document has been read, so rootElem has been set by
        // the closing tag of the outermost element.
        return h.rootElem;
    }

    private static SAXParserFactory factory;

    /**
     * Helper class for parsing with SAX.
     */
    private static class NaHandler extends DefaultHandler {
        private StringBuffer currentToken;
        private Stack token;
        private Stack elementStack;
        private NaElement currentElem;
        NaElement rootElem;

        NaHandler() {
        	currentToken = new StringBuffer();
            token = new Stack();
            elementStack = new Stack();
            currentElem = null;
            rootElem = null;
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) {
            // The parent's text buffer is saved here so that text after a child resumes it. For
            // example, "<a>x<b>y</b>z</a>" gives a the content "xz" and b the content "y".
            token.push(currentToken);
            currentToken = new StringBuffer();
            elementStack.push(currentElem);
            currentElem = new NaElement(qName, null, atts);
        }

        public void endElement(String namespaceURI, String localName,
                               String qName) {
            // Content is set only when text was seen. Whitespace between child tags also counts as
            // text here.
            if (0 < currentToken.length()) {
            	currentElem.setContent(currentToken.toString());
            }
            currentToken = (StringBuffer) token.pop();
            NaElement parent = (NaElement) elementStack.pop();
            // A null parent is the null pushed for the first start tag, so this element is the
            // root.
            if (null == parent) {
                rootElem = currentElem;
            } else {
                parent.addChildElem(currentElem);
            }
            currentElem = parent;
        }

        public void characters(char[] ch, int start, int length) {
            // SAX may split one run of text across several calls, so the pieces are appended
            // rather than replaced.
            currentToken.append(ch, start, length);
        }
    }

    private static final boolean VALIDATE    = false;
    static {
        factory = SAXParserFactory.newInstance();
        factory.setValidating(VALIDATE);
        factory.setNamespaceAware(true);
    }
    private static final boolean DO_SYSLOG   = false;
}
