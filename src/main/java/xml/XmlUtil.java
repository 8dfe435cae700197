package xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xmlreader.ElementReader;
import xmlreader.XmlException;

/**
 * DOM helpers for the parts of a workbook package. Elements are found among the direct children
 * of an element by their qualified name as written in the part (for example "c:chart"); an
 * attribute that is absent reads as null.
 */
public class XmlUtil
{
    /**
     * Parses a part namespace-aware. A part the package doesn't hold (a null stream) gives no
     * document, which the readers take as "no relations" or "no part".
     */
    public static Document parseXML(final InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        if (in == null) {
            return null;
        }
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    public static Document parseXML(final byte[] data) throws ParserConfigurationException, SAXException, IOException
    {
        return parseXML(new ByteArrayInputStream(data));
    }

    /** The first direct child element with the qualified name, or null. */
    public static Element getChildNodeByTagName(final Node parent, final String tagName)
    {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return (Element)n;
            }
        }
        return null;
    }

    /** Every direct child element with the qualified name, in document order. */
    public static NodeList getChildNodesByTagName(final Node parent, final String tagName)
    {
        final ElementList list = new ElementList();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                    list.nodes.add(n);
                }
            }
        }
        return list;
    }

    /** The first direct child element whose local name (the part after any prefix) matches. */
    public static Element getElementByLocalName(final Node parent, final String localName)
    {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localNameOf(n))) {
                return (Element)n;
            }
        }
        return null;
    }

    public static boolean hasAttribute(final Element e, final String name)
    {
        return e != null && e.hasAttribute(name);
    }

    public static String getAttribute(final Element e, final String name)
    {
        if (e == null || !e.hasAttribute(name)) {
            return null;
        }
        return e.getAttribute(name);
    }

    public static String getAttributeNS(final Element e, final String localName, final String namespaceUri)
    {
        if (e == null || !e.hasAttributeNS(namespaceUri, localName)) {
            return null;
        }
        return e.getAttributeNS(namespaceUri, localName);
    }

    public static int getAttributeAsInt(final Element e, final String name)
    {
        return Integer.parseInt(getAttribute(e, name).trim());
    }

    public static long getAttributeAsLong(final Element e, final String name)
    {
        return Long.parseLong(getAttribute(e, name).trim());
    }

    public static double getAttributeAsDouble(final Element e, final String name)
    {
        return Double.parseDouble(getAttribute(e, name).trim());
    }

    /**
     * The value of the attribute of the reader's current element that maps to the token, or null.
     * It is read from the start tag, so it must come before the element's children are read.
     */
    public static String getAttribute(final ElementReader reader, final Enum token) throws XmlException
    {
        String value = null;
        // The iteration is run to its end, so that the reader leaves attribute mode.
        for (final Iterator it = reader.attributes(token).iterator(); it.hasNext();) {
            it.next();
            if (value == null) {
                value = reader.getText();
            }
        }
        return value;
    }

    /** "1", "true", "t" and "on" read as true; anything else, or no attribute, as false. */
    public static boolean getAttributeAsBoolean(final Element e, final String name)
    {
        final String value = getAttribute(e, name);
        if (value == null) {
            return false;
        }
        final String v = value.trim();
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("t") || v.equalsIgnoreCase("on");
    }

    /** The text of a node and its descendants. */
    public static String getValue(final Node node)
    {
        return node == null ? null : node.getTextContent();
    }

    public static double getValueAsDouble(final Node node)
    {
        return Double.parseDouble(getValue(node).trim());
    }

    /** A hexadecimal number such as a sheet protection hash ("CC3D"). */
    public static int getHexInt(final String text)
    {
        return (int)Long.parseLong(text.trim(), 16);
    }

    /** Escapes the five XML special characters; null gives an empty string. */
    public static String encodeXML(final String text)
    {
        if (text == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                        // Control characters cannot stand in XML 1.0; they are written as _xHHHH_.
                        sb.append(String.format("_x%04X_", (int)c));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static String localNameOf(final Node n)
    {
        if (n.getLocalName() != null) {
            return n.getLocalName();
        }
        final String name = n.getNodeName();
        final int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static final class ElementList implements NodeList
    {
        final List nodes = new ArrayList();

        public Node item(final int index)
        {
            return index >= 0 && index < nodes.size() ? (Node)nodes.get(index) : null;
        }

        public int getLength()
        {
            return nodes.size();
        }
    }
}
