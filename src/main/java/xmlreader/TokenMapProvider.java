/*
 * Builds the StAX element reader for one part. createXMLReader sets up a namespace-aware,
 * coalescing input factory with DTD support off. It then passes that factory, the stream and the
 * context to XmlElementReader, together with two token maps from getTokenMap: one for element
 * names and one for attribute names, both made from the same context.
 */
package xmlreader;

import app.xml.XmlElementReader;

import com.mirafen.util.CellGroup;
import com.mirafen.util.ReaderGroup;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

/**
 * Creates element readers over StAX, and the token maps that turn the names of a part into the
 * constants of the element and attribute enums given.
 */
public class TokenMapProvider<E extends Enum, A extends Enum>
{
    public TokenMapProvider()
    {
    }

    /**
     * The flag picks the attribute rules, under which a name with no namespace still maps by its
     * local name even when the part has a default namespace.
     */
    public TokenMap getTokenMap(final Class tokenClass, final ReadContext context, final boolean attributes)
    {
        return new TokenMap(tokenClass, context, attributes);
    }

    public ElementReader<E, A> createXMLReader(
        final ReadContext context,
        final Class elementTokens,
        final Class attributeTokens,
        final InputStream in,
        final CellGroup group) throws XmlException
    {
        // A fresh factory for each reader; coalescing joins adjacent character data, so an
        // element's text arrives as one piece.
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // The group is passed on only when it is a ReaderGroup; any other CellGroup, or null, is
        // passed as null.
        return new XmlElementReader(
            this,
            getTokenMap(elementTokens, context, false),
            getTokenMap(attributeTokens, context, true),
            in,
            factory,
            context,
            group instanceof ReaderGroup ? (ReaderGroup)group : null);
    }
}
