package netapp.manage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Generic XML element with a name, optional content, attributes
 * and child elements.
 */
public class NaElement {
    private String _name;
    private String _content;
    /**
     * Attributes are kept in a HashMap, so the encoded attribute order follows hash order, not
     * insertion or document order.
     */
    private Map _attrs;
    private List _children;

    /**
     * Construct a new element with the given name.
     *
     * @param name  the element name.
     */
    public NaElement(String name) {
        this(name, null);
    }

    /**
     * Construct a new element with the given name and content.
     *
     * @param name  the element name.
     * @param content  the element contents.
     */
    public NaElement(String name, String content) {
        this(name, content, null);
    }

    /**
     * Used by the parser. Attributes are copied by qualified name, and a repeated key keeps the
     * last value. A null name still throws, after the attributes are copied.
     */
    NaElement(String name, String content, Attributes attrs) {
        ExtendedLoggerManager.logMessage("debug","NaElement initialized with name, content and attrs",NaElement.class.getName());
        // Both collections must exist before the loop below, because setAttr writes into _attrs.
        _attrs = new HashMap();
        _children = new LinkedList();
        if (null != attrs) {
        	ExtendedLoggerManager.logMessage("debug","calling set Attrs from NaElement constructor",NaElement.class.getName());
            for (int i = 0; i < attrs.getLength(); ++i) {
                setAttr(attrs.getQName(i), attrs.getValue(i));
            }
        }
        setName(name);
        setContent(content);
    }

    /**
     * Replaces the five XML special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
     * &apos;c&apos;". A null input throws, so it is only called with non-null content.
     */
    private static String sgmlEscape(String s) {
    	 ExtendedLoggerManager.logMessage("debug", "NaElement sgmlEscape function called with input",NaElement.class.getName());
        StringBuffer sb = new StringBuffer();
        char[] cc = s.toCharArray();
        for (int i = 0; i < cc.length; ++i) {
            char c = cc[i];
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '&': sb.append("&amp;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(cc[i]);
            }
        }
        ExtendedLoggerManager.logMessage("debug", "NaElement sgmlEscape function returned with output",NaElement.class.getName());
        return sb.toString();
    }

    /**
     * Append the XML encoding of this element and, up to maxdepth,
     * of its children to the given buffer.
     */
    private void appendEncoded(StringBuffer sb, boolean indent,
            int depth, int maxdepth) {
    	ExtendedLoggerManager.logMessage("debug",
    	 	    "NaElement appendEncoded function called",NaElement.class.getName());
        // Every element, the root included, starts on a new line at its depth. toPrettyString
        // removes the root's leading newline.
        if (indent) {
            sb.append('\n');
            for (int i = 0; i < depth; ++i) {
            	sb.append('\t');
            }
        }
        sb.append('<');
        assert(null != _name);
        sb.append(_name);
        for (Iterator it = _attrs.keySet().iterator(); it.hasNext(); ) {
            String s = (String) it.next();
            sb.append(' ');
            sb.append(s);
            sb.append('=');
            sb.append('\'');
            // the value is wrapped in single quotes and escaped as content is
            s = sgmlEscape(getAttr(s));
            sb.append(s);
            sb.append('\'');
        }
        // Only null content counts as empty. An element with content "" and no children encodes as
        // "<name></name>", not "<name/>".
        if (!hasChildren() && null == _content) {
        	ExtendedLoggerManager.logMessage("debug","NaElement appendEncoded function with no children and null content",NaElement.class.getName());
            sb.append("/>");
            return;
        } else {
            sb.append('>');
            // Content wins over children: when content is non-null, the children are not written
            // at all.
            if (null != _content) {
                sb.append(sgmlEscape(_content));
            } else if (depth < maxdepth) {
            	ExtendedLoggerManager.logMessage("debug","Appending child tags",NaElement.class.getName());
                for (Iterator it = _children.iterator(); it.hasNext(); ) {
                    NaElement child = (NaElement) it.next();
                    assert(null != child);
                    child.appendEncoded(sb, indent,
                            depth + 1, maxdepth);
                }
                // The closing tag goes on its own line only after children. Text content stays on
                // the same line as its tags.
                if (indent) {
                    sb.append('\n');
                    ExtendedLoggerManager.logMessage("debug","Appending newline/indentation",NaElement.class.getName());
                    for (int i = 0; i < depth; ++i) {
                        sb.append('\t');
                    }
                }
            } else {
                // Literal, unescaped marker for truncated children. An element that has content is
                // never truncated.
                sb.append("...");
            }
            sb.append("</");
            sb.append(_name);
            sb.append('>');
        }
    }

    /**
     * Pretty-print with nice indentation (uses tabs).
     *
     * @param indentPrefix  prefix each line with this string.
     * @param maxdepth  maximum nesting depth to display.  Deeper
     * levels will result in contents being replaced by "..."
     * @return the pretty-printed XML.
     */
    public String toPrettyString(String indentPrefix, int maxdepth) {
    	ExtendedLoggerManager.logMessage("debug",
    	    "NaElement toPrettyString function called with inputs prefix"+ indentPrefix +"maxDepth"+maxdepth,NaElement.class.getName());
        if (null == indentPrefix) {
        	ExtendedLoggerManager.logMessage("error",
        	 	    "Naelement toPrettyString function called with prefix null",NaElement.class.getName());
            throw new NullPointerException("prefix must not be null");
        }
        StringBuffer sb = new StringBuffer();
        appendEncoded(sb, true, 0, maxdepth);
        String s = sb.toString();
        // The prefix follows every newline, including newlines inside content, taken literally.
        s = s.replace("\n", "\n" + indentPrefix);
        // Example with prefix ">" and element a holding child b: "\n<a>\n\t<b/>\n</a>" becomes
        // "><a>\n>\t<b/>\n></a>\n".
        return s.substring(1) + '\n';
    }

    /**
     * Pretty-print with nice indentation (uses tabs).
     * Full depth is used.
     *
     * @param indentPrefix  prefix each line with this string.
     * @return the pretty-printed XML
     */
    public String toPrettyString(String indentPrefix) {
        // Depth can never reach Integer.MAX_VALUE, so nothing is truncated.
        return toPrettyString(indentPrefix, Integer.MAX_VALUE);
    }

    /**
     * Encode this element as a String without indentation.
     *
     * @return the encoded XML
     */
    public String toString() {
    	ExtendedLoggerManager.logMessage("debug","NaElement toString called",NaElement.class.getName());
        StringBuffer sb = new StringBuffer();
        appendEncoded(sb, false, 0, Integer.MAX_VALUE);
        return sb.toString();
    }

    public void setName(String name) {
    	ExtendedLoggerManager.logMessage("debug","Naelement setName called with param name: "+name,NaElement.class.getName());
        // Encoding, lookup and getName all rely on the name never being null.
        if (null == name) {
            throw new NullPointerException("name must not be null");
        }
        _name = name;
    }

    /**
     * Get the name of this element.
     *
     * @return the name.
     */
    public String getName() {
    	ExtendedLoggerManager.logMessage("debug","Naelement getName called",NaElement.class.getName());
        assert(null != _name);
        return _name;
    }

    /**
     * Get the contents of an element.
     *
     * @param name  the name of the element whose contents
     * are to be fetched.
     * @return the element contents, or null if the named element
     * does not exist.
     */
    public String getChildContent(String name) {
    	ExtendedLoggerManager.logMessage("debug","NaElement getChildContent called with parama name "+ name,NaElement.class.getName());
        if(name == null)
        {
        	ExtendedLoggerManager.logMessage("info","NaElement getchildContent name is null",NaElement.class.getName());
        	return null;
        }
    	// Only the first child with that name is used. The list is scanned twice.
    	if(null!=getChildByName(name))
        {
    		// getContent turns missing content into "", so an empty child gives "" here, never
    		// null.
    		return getChildByName(name).getContent();
        }
        else
        {
        	ExtendedLoggerManager.logMessage("debug","NaElement getChildByName from getChildContent returned null",NaElement.class.getName());
        	return null;
        }        
    }   
    

    /**
     * Get the contents of an element.
     *
     * @param name  the name of the element whose contents
     * are to be fetched.
     * @return the element contents, or null if the named element
     * does not exist or has no content (zero-length).
     */
    public String getChildContentOrNull(String name) {
    	ExtendedLoggerManager.logMessage("debug","NaElement getChildContentOrNull called with param name"+name,NaElement.class.getName());
    	if(name == null)
        {
        	ExtendedLoggerManager.logMessage("info","NaElement getChildContentOrNull called with name null",NaElement.class.getName());
        	return null;
        }
    	if(null!=getChildByName(name))
        {    	
    		String s = getChildByName(name).getContent();
            // getContent never returns null, so length() is always callable. Empty content is
            // reported as null.
            return s.length() == 0 ? null : s;
        }
    	else
    	{
    		ExtendedLoggerManager.logMessage("debug","NaElement getChildByName from getChildContentOrNull returned null",NaElement.class.getName());
    		return null;
    	}      
    }

    /**
     * Parse an integer from an element.
     *
     * @param name  the name of the integer element.
     * @param def  the default value to use if the element cannot be
     * parsed as an integer.
     * @return the integer value.
     */
    public int getChildIntValue(String name, int def) {
        try {
        	ExtendedLoggerManager.logMessage("debug","Naelement getChildIntValue called with params name: " + name +" : default value: "+def,NaElement.class.getName());
            // A missing child gives null, and Integer.parseInt(null) throws NumberFormatException.
            // So a missing child, empty text, non-digits, or a value outside int range (e.g.
            // "2147483648") all return def.
            return Integer.parseInt(getChildContent(name));
        } catch (NumberFormatException e) {
        }
        return def;
    }

    /**
     * Parse a long from an element.
     *
     * @param name  the name of the long element.
     * @param def  the default value to use if the element cannot be
     * parsed as an long.
     * @return the long value.
     */
    public long getChildLongValue(String name, long def) {
        try {
        	ExtendedLoggerManager.logMessage("debug","NaElement getChildLongValue called with params name"+name+"default value"+def,NaElement.class.getName());
            // Same rule as getChildIntValue, but with long range. A missing child, empty text or
            // an unparsable value returns def.
            return Long.parseLong(getChildContent(name));
        } catch (NumberFormatException e) {
        }
        return def;
    }

    /**
     * Get the list of all children.
     *
     * @return the list (type is {@link NaElement}.
     */
    public List getChildren() {
        // This is the live list, so callers that change it change this element.
        return _children;
    }

    /**
     * Fetch the first child element with this name.
     *
     * @param name  the name of the child element to be fetched
     * @return the first child element with that name, or null
     * if no such element exists.
     */
    public NaElement getChildByName(String name) {
    	ExtendedLoggerManager.logMessage("debug","NaElement getChildByName called with params name"+name,NaElement.class.getName());
        for (Iterator it = _children.iterator(); it.hasNext(); ) {
            NaElement child =  (NaElement) it.next();
            // The comparison is exact and case-sensitive. child._name is never null, because
            // setName rejects null.
            if (child._name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Determine whether this element has any child elements.
     *
     * @return true if there are child elements; false otherwise.
     */
    public boolean hasChildren() {
        return 0 != _children.size();
    }

    /**
     * Null is allowed and differs from "": only null with no children encodes as a self-closing
     * tag.
     */
    public void setContent(String s) {
        _content = s;
    }

    /**
     * Set this element's contents to the values given,
     * but with ARCFour encryption.
     *
     * @param s  the clear-text contents to be encoded.
     */
    public void setEncryptedContent(String s) {
        // The encoded form is stored, so getContent and the XML output show the encoded text, not
        // the clear text.
        _content = ARCFour.encryptAndEncode(s);
    }

    /**
     * Get the contents of this element as stored, without decryption.
     *
     * @return the contents, or "" if there are none.
     */
    public String getContent() {
        // Missing content and empty content look the same here.
        return (null == _content) ? "" : _content;
    }

    /**
     * Add a new child element with the given name and content.
     */
    public void addNewChild(String name, String content) {
        addChildElem(new NaElement(name, content));
    }

    public void addChildElem(NaElement child) {
        _children.add(child);
    }

    /**
     * Private, so attributes are only set when an element is built from parsed XML.
     */
    private void setAttr(String key, String value) {
        _attrs.put(key, value);
    }

    /**
     * Fetch the value of the attribute with the given key.
     *
     * @param key  the name of the attribute to get
     * @return the attribute value, or null
     * if no such attribute exists.
     */
    public String getAttr(String key) {
        return (String) _attrs.get(key);
    }

    /**
     * Get the set of all attribute names for this element, in the form
     * of a set of Strings.
     *
     * @return the set of all attribute names.
     */
    public Set getAttrNames() {
        // This is the live key set of the attribute map.
        return _attrs.keySet();
    }

    /**
     * Add a new child element, whose contents are the given String, but
     * with ARCFour encryption.
     *
     * @see ARCFour#encryptAndEncode
     */
    public void addNewEncryptedChild(String  name, String content) {
    	ExtendedLoggerManager.logMessage("debug","Naelement addNewEncryptedChild called with param name"+name,NaElement.class.getName());
        addNewChild(name, ARCFour.encryptAndEncode(content));
    }

    /**
     * Get the named child elements's contents, decoded and decrypted.
     *
     * @param name  the name of the child element.
     * @return the decoded/decrypted string.
     * @see ARCFour#decodeAndDecrypt
     */
    public String getChildEncryptContent(String name) {
    	ExtendedLoggerManager.logMessage("debug","Naelement getChildEncryptContent called with param name"+name,NaElement.class.getName());
        String s = getChildContent(name);
        ExtendedLoggerManager.logMessage("debug","Naelement getChildEncryptContent content",NaElement.class.getName());
        if (null == s) {
        	ExtendedLoggerManager.logMessage("info","Naelement getChildEncryptContent contentis null",NaElement.class.getName());
            return null;
        }
        // A missing child returns null without decrypting. A child with no content passes "" to
        // decodeAndDecrypt.
        return ARCFour.decodeAndDecrypt(s);
    }

    /**
     * Get this element's contents, decoded and decrypted.
     *
     * @return the decoded/decrypted string.
     * @see ARCFour#decodeAndDecrypt
     */
    public String getEncryptContent() {
    	ExtendedLoggerManager.logMessage("debug","NaElement getEncryptContent called",NaElement.class.getName());
        // With no content, "" is passed to decodeAndDecrypt.
        return ARCFour.decodeAndDecrypt(getContent());
    }

    /**
     * Legacy compatability:  equivalent to toPrettyString().
     */
    public String toString(String indent) {
        return toPrettyString(indent, Integer.MAX_VALUE);
    }

    /**
     * Legacy alias for getChildContent
     */
    public String childGetString(String name) {
        return getChildContent(name);
    }

    /**
     * Legacy alias for getChildIntValue
     */
    public int childGetInt(String name, int def) {
        return getChildIntValue(name, def);
    }

    /**
     * Legacy compatibility method for getChildren
     */
    public Vector childrenGet() {
        // The Vector is a new list holding the same element objects. Adding to or removing from it
        // leaves this element's children unchanged.
        return new Vector(_children);
    }

    /**
     * Legacy alias for getChildByName
     */
    public NaElement childGet(String name) {
        return getChildByName(name);
    }

    /**
     * Legacy compatability: adds a new child element and returns it.
     */
    public NaElement childAddString(String name, String val) {
    	ExtendedLoggerManager.logMessage("debug","NaElement childAddString with param name"+name+"val"+val,NaElement.class.getName());
        // The child is returned so the caller can add grandchildren to it.
        NaElement child = new NaElement(name, val);
        addChildElem(child);
        return child;
    }

    /**
     * Legacy alias for addChildElem.
     */
    public void childAdd(NaElement child) {
        addChildElem(child);
    }

    /**
     * Legacy method; always returns null.
     */
    public String resultsReason() {
        return null;
    }


    /**
     * Legacy method; always returns 0.
     */
    public int resultsErrno() {
        return 0;
    }


    /**
     * Legacy method; always returns true.
     */
    public boolean resultsStatus() {
        return true;
    }
}
