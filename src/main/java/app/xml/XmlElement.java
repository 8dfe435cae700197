/*
 * Mutable tree node holding an element's name plus ordered lists of child elements and attributes,
 * appended to while a reader walks the document.
 */
package app.xml;

import java.util.ArrayList;

public class XmlElement implements Cloneable
{
    private final String name;
    private ArrayList children = new ArrayList();
    private ArrayList attributes = new ArrayList();

    public XmlElement(final String name)
    {
        this.name = name;
    }

    public void addChildElement(final XmlElement e)
    {
        children.add(e);
    }

    public void addAttribute(final XmlAttribute attr)
    {
        attributes.add(attr);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy: the copy gets its own lists, so adding to one leaves the other unchanged,
        // but both lists refer to the same child and attribute objects.
        final XmlElement copy = (XmlElement)super.clone();
        copy.children = children == null ? null : (ArrayList)children.clone();
        copy.attributes = attributes == null ? null : (ArrayList)attributes.clone();
        return copy;
    }
}
