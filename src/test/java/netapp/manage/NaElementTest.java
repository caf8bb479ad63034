/*
 * Pins the XML text that NaElement writes and the lookups on its children. It covers escaping,
 * compact and pretty output, empty and content-only elements, typed child values with defaults,
 * and old method names that give the same results as the new ones.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NaElementTest {
    private static NaElement request() {
        NaElement request = new NaElement("volume-create");
        // All five XML special characters sit in one value, so each escape appears in the expected
        // text.
        request.addNewChild("volume", "a<b & 'c' \"d\" >");
        NaElement options = new NaElement("options");
        options.childAddString("size", "10");
        request.addChildElem(options);
        return request;
    }

    @Test
    void buildsAndEncodesARequest() {
        assertEquals("<volume-create><volume>a&lt;b &amp; &apos;c&apos; &quot;d&quot; &gt;</volume>"
                + "<options><size>10</size></options></volume-create>", request().toString());
        // With depth 1 the direct children are written in full and the nested options collapses to
        // <options>...</options>. Each line starts with the prefix plus one tab per level below
        // the root.
        assertEquals(">\t<volume-create>\n>\t\t<volume>a&lt;b &amp; &apos;c&apos; &quot;d&quot; &gt;</volume>\n"
                + ">\t\t<options>...</options>\n>\t</volume-create>\n", request().toPrettyString(">\t", 1));
        // With no depth, every level is written, one tab per nesting level after the empty prefix.
        assertEquals("<options>\n\t<size>10</size>\n</options>\n", request().getChildByName("options").toPrettyString(""));
        // A null prefix throws instead of being taken as empty.
        assertThrows(NullPointerException.class, () -> request().toPrettyString(null));
    }

    @Test
    void emptyElementsEncode() {
        // No content and no children gives a self-closing tag, while empty content gives an open
        // and close pair.
        assertEquals("<a/>", new NaElement("a").toString());
        assertEquals("<a></a>", new NaElement("a", "").toString());
        NaElement contentWins = new NaElement("a", "text");
        contentWins.addNewChild("b", null);
        // An element with content writes only that content, so the added child b is left out.
        assertEquals("<a>text</a>", contentWins.toString());
    }

    @Test
    void looksUpChildren() {
        NaElement e = new NaElement("results");
        e.addNewChild("count", "42");
        e.addNewChild("big", "8589934592");
        e.addNewChild("empty", null);
        e.addNewChild("word", "many");
        // A second child named count is added. Lookups return the first match, 42.
        e.addNewChild("count", "7");

        assertEquals("42", e.getChildContent("count"));
        assertEquals("", e.getChildContent("empty"));
        assertNull(e.getChildContent("missing"));
        // A null name finds nothing rather than throwing.
        assertNull(e.getChildContent(null));
        // For a child without content, getChildContentOrNull gives null where getChildContent
        // gives an empty string.
        assertNull(e.getChildContentOrNull("empty"));
        assertEquals("42", e.getChildContentOrNull("count"));
        assertNull(e.getChildContentOrNull("missing"));
        assertNull(e.getChildByName("missing"));

        assertEquals(42, e.getChildIntValue("count", -1));
        // 8589934592 is 2^33, beyond int range, so the int getter returns the default, as it does
        // for non-numeric and missing children.
        assertEquals(-1, e.getChildIntValue("big", -1));
        assertEquals(-1, e.getChildIntValue("word", -1));
        assertEquals(-1, e.getChildIntValue("missing", -1));
        assertEquals(8589934592L, e.getChildLongValue("big", -1));
        assertEquals(-1, e.getChildLongValue("empty", -1));
    }

    @Test
    void legacyAliases() {
        NaElement e = request();
        assertEquals(e.toPrettyString("  "), e.toString("  "));
        assertEquals(e.getChildContent("volume"), e.childGetString("volume"));
        assertEquals(10, e.childGet("options").childGetInt("size", 0));
        NaElement extra = new NaElement("extra");
        e.childAdd(extra);
        // childrenGet keeps insertion order: after volume and options, extra is at index 2.
        assertSame(extra, e.childrenGet().get(2));
        // Clearing the returned list leaves the element's three children in place, so childrenGet
        // hands back a separate list.
        e.childrenGet().clear();
        assertEquals(3, e.getChildren().size());
        // childAddString returns the new child, so calls chain downward, and a null value still
        // creates the child.
        assertEquals("grandchild", e.childAddString("child", null).childAddString("grandchild", "x").getName());
    }
}
