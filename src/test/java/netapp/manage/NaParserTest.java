/*
 * Checks that NaParser.parseTree turns a full reply, with XML declaration and DOCTYPE, into a tree
 * of names, attributes and content. It also checks error handling: NaParser throws SAXException on
 * bad XML, while NaServer.getXMLParseInput turns the same failure into NaProtocolException.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class NaParserTest {
    @Test
    void parsesATree() throws Exception {
        NaElement root = NaParser.parseTree(new StringReader("<?xml version='1.0'?>\n"
                + "<!DOCTYPE netapp SYSTEM 'file:/etc/none.dtd'>"
                + "<netapp version='1.3' xmlns='urn:x'><results status=\"passed\">"
                + "<name>a &lt;b&gt;</name><list><item>1</item><item>2</item></list><empty/></results></netapp>"));
        assertEquals("netapp", root.getName());
        assertEquals("1.3", root.getAttr("version"));
        // A namespace declaration comes back as a plain attribute.
        assertEquals("urn:x", root.getAttr("xmlns"));
        NaElement results = root.getChildByName("results");
        assertEquals("passed", results.getAttr("status"));
        // Entity references in text are decoded in the parsed content.
        assertEquals("a <b>", results.getChildContent("name"));
        assertEquals(2, results.getChildByName("list").getChildren().size());
        assertEquals("2", ((NaElement) results.getChildByName("list").getChildren().get(1)).getContent());
        // A self-closing element has no content, which reads as null here.
        assertNull(results.getChildContentOrNull("empty"));
    }

    @Test
    void malformedXmlIsRefused() throws Exception {
        assertThrows(SAXException.class, () -> NaParser.parseTree(new StringReader("<a><b></a>")));
        NaServer server = new NaServer("localhost");
        assertEquals("b", server.getXMLParseInput("<a><b/></a>").getChildByName("b").getName());
        // An unclosed root is malformed, so the SAXException surfaces as NaProtocolException.
        assertThrows(NaProtocolException.class, () -> server.getXMLParseInput("<a>"));
    }
}
