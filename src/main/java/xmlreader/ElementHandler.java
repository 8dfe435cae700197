package xmlreader;

import app.xml.XmlElement;
import app.xml.XmlElementReader;

import com.mirafen.util.ShapeOperationException;
import com.mirafen.util.OutOfRangeException;

import java.io.IOException;

/**
 * Reads a child element itself while a generic element tree is built; returning null lets the
 * child be read generically.
 */
public interface ElementHandler
{
    XmlElement handleElement(XmlElementReader reader, XmlElement parent, String name) throws XmlException, OutOfRangeException, IOException, ShapeOperationException;
}
