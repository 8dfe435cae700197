/*
 * Holds one attribute's name and value, fixed at construction, for an XmlElement's list.
 */
package app.xml;

public class XmlAttribute
{
    private final String name;
    private final String value;

    public XmlAttribute(final String name, final String value)
    {
        this.name = name;
        this.value = value;
    }
}
