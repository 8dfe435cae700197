package xmlreader;

/**
 * Thrown when an XML part cannot be read: a parse error of the stream reader, or a value that
 * does not have the form an element or attribute needs.
 */
public class XmlException extends Exception
{
    public XmlException()
    {
    }

    public XmlException(final String message)
    {
        super(message);
    }

    public XmlException(final Throwable cause)
    {
        super(cause);
    }

    public XmlException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
