/*
 * Reads an XML document element by element over a shared StaxCursor, mapping names to tokens
 * through TokenMaps and converting element text to numbers, booleans, GUIDs and calendar values.
 * The public constructor opens the cursor and owns it. getSubReader makes readers for nested
 * elements that share the same cursor with their own token maps, so all readers move one stream
 * forward together. readAttributesAndElements turns an element into an XmlElement tree and lets a
 * handler take over chosen children.
 */
package app.xml;

import xmlreader.ElementHandler;
import xmlreader.ElementReader;
import xmlreader.ReadContext;
import xmlreader.TokenMap;
import xmlreader.TokenMapProvider;
import xmlreader.XmlException;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ShapeOperationException;
import com.mirafen.util.OutOfRangeException;
import com.mirafen.util.GloballyUniqueId;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.ReaderGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;

public final class XmlElementReader implements ElementReader
{
    /**
     * Creates a new top-level instance of XmlElementReader
     * @param mapper provider of the token maps used by sub readers
     * @param elementTokens token map for child elements
     * @param attributeTokens token map for attributes
     * @param inputStream the input stream
     * @param factory factory that creates the stream reader
     * @param readContext the read context
     * @throws XmlException if there's an error parsing the XML
     */
    public XmlElementReader(
        final TokenMapProvider  mapper,
        final TokenMap          elementTokens,
        final TokenMap          attributeTokens,
        final InputStream       inputStream,
        final XMLInputFactory   factory,
        final ReadContext       readContext,
        final ReaderGroup                group) throws XmlException
    {
        this(
            mapper,
            elementTokens,
            attributeTokens,
            new StaxCursor(inputStream, factory),
            true,
            readContext,
            group);
    }

    /**
     * The new reader shares this cursor and is not top level, so closing it leaves the stream
     * open. Its context is this reader's context merged with the given one, and both token maps
     * are fetched from the mapper with that merged context.
     */
    public ElementReader getSubReader(
        final ReadContext   context,
        final Class         elementTokenizerClass,
        final Class         attributeTokenizerClass) throws XmlException
    {
        final ReadContext readContext = this.readContext.merge(context);

        return new XmlElementReader(
            mapper,
            mapper.getTokenMap(elementTokenizerClass, readContext, false),
            mapper.getTokenMap(attributeTokenizerClass, readContext, true),
            cursor,
            false,
            readContext,
            group);
    }

    public void close() throws XmlException
    {
        // Only the reader that created the cursor closes the underlying stream reader.
        if (topLevel) {
            cursor.closeReader();
        }
    }

    /**
     * The cursor caches iterables per depth, so a new call for the same element restarts the
     * earlier iteration rather than making an independent one.
     */
    public Iterable childElements()
    {
        return cursor.elementIterable(elementTokens);
    }

    public Iterable rawChildElements()
    {
        return cursor.rawChildIterable();
    }

    public Iterable childElements(final Enum token)
    {
        return cursor.elementIterable(elementTokens, token);
    }

    public Iterable attributes()
    {
        return cursor.attributeIterable(attributeTokens);
    }

    public Iterable attributes(final Enum token)
    {
        return cursor.attributeIterable(attributeTokens, token);
    }

    public Iterable rawAttributes()
    {
        return cursor.rawAttributeIterable();
    }

    public String getText() throws XmlException
    {
        return cursor.getText();
    }

    public String getRawText() throws XmlException
    {
        return cursor.getRawText();
    }

    public String getElementText(final Iterator it, final HashMap relIds) throws XmlException
    {
        return cursor.getElementText(it, relIds);
    }

    public void getText(final CharBuffer characters) throws XmlException
    {
        cursor.getText(characters);
    }

    public int getInt() throws XmlException, NumberFormatException
    {
        // Reads and consumes the element's text into the shared buffer; clipInt reports whether it
        // parsed, and a failure surfaces as NumberFormatException.
        cursor.getText(text);
        parser.init(text);
        if (!parser.clipInt()) {
            throw new NumberFormatException();
        }
        return parser.m_nInt;
    }

    public double getDouble() throws XmlException, NumberFormatException
    {
        final String str = cursor.getText();

        // Empty text gives NaN; other text goes to Double.parseDouble, which ignores surrounding
        // whitespace and throws NumberFormatException on anything else, so "1.5" gives 1.5.
        if (str.length() == 0) {
            return Double.NaN;
        }

        return Double.parseDouble(str);
    }

    public boolean getBoolean() throws XmlException
    {
        cursor.getText(text);
        // A single character is true only when it is '1', so "0" and "t" are false. Otherwise a
        // match with "true" gives true, and failing that only text that parses to the integer 1
        // does; unparsable text such as false gives false.
        if (text.length() == 1) {
            return text.charAt(0) == '1';
        }
        else if (text.equals("true")) {
            return true;
        }

        parser.init(text);
        return parser.clipInt() && parser.m_nInt == 1;
    }

    public GloballyUniqueId getGUID() throws XmlException
    {
        cursor.getText(text);
        // Any failure building the id from the text is rethrown as XmlException.
        try {
            return new GloballyUniqueId(text.toString());
        }
        catch(Exception ex) {
            throw new XmlException(ex);
        }
    }

    /**
     * Parses the element text in the form yyyy-MM-ddTHH:mm:ss.
     */
    public Calendar getDate() throws XmlException, IllegalArgumentException
    {
        final CharBuffer cb = new CharBuffer();
        cursor.getText(text);

        // The text must be exactly 19 characters, so fractional seconds or a zone suffix are
        // rejected. Fields are cut at fixed offsets: year 0-3, month 5-6, day 8-9, hour 11-12,
        // minute 14-15 and second 17-18, with the separators at 4, 7, 10, 13 and 16 checked.
        if (text.length() != 19) {
            throw new IllegalArgumentException();
        }

        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;

        cb.init(text.substring(0, 4));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        year = parser.m_nInt;

        cb.init(text.substring(4, 5));
        if (cb.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }
        cb.init(text.substring(5, 7));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        // Calendar months count from zero, so text 01 becomes 0 and 12 becomes 11.
        month = parser.m_nInt - 1;

        cb.init(text.substring(7, 8));
        if (cb.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }
        cb.init(text.substring(8, 10));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        day = parser.m_nInt;

        cb.init(text.substring(10, 11));
        if (cb.getChar(0) != 'T') {
            throw new IllegalArgumentException();
        }
        cb.init(text.substring(11, 13));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        hour = parser.m_nInt;

        cb.init(text.substring(13, 14));
        if (cb.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }
        cb.init(text.substring(14, 16));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        minute = parser.m_nInt;

        cb.init(text.substring(16, 17));
        if (cb.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }
        cb.init(text.substring(17, 19));
        parser.init(cb);
        if (!parser.clipInt()) {
            throw new IllegalArgumentException();
        }
        second = parser.m_nInt;

        // The result uses the default time zone. MILLISECOND is cleared to zero.
        final Calendar cal = Calendar.getInstance();
        // Field values are not range-checked here; the default lenient Calendar rolls overflow
        // forward, so a day of 32 lands in the next month.
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Builds an XmlElement for the current element: first every attribute, named by local name
     * with its raw value, then each direct child in order. Recursion works because after the child
     * iterator's next the cursor sits on the child's node, which owns separate iterators, so the
     * parent's iteration is left intact. Child names are raw names, so prefixed ones arrive as
     * prefix_local.
     */
    public XmlElement readAttributesAndElements(final String name,
                                                final ElementHandler handler) throws XmlException, OutOfRangeException, IOException, ShapeOperationException
    {
        final XmlElement result = new XmlElement(name);

        String text;

        for (final Object o : rawAttributes())
        {
            text = (String)o;
            // Called while the raw attribute iteration is pending, so getRawText returns this
            // attribute's value and does not move the reader.
            result.addAttribute(new XmlAttribute(text, getRawText()));
        }

        for (final Object o : rawChildElements())
        {
            text = (String)o;
            XmlElement element = null;

            if (handler != null) {
                // The handler gets this reader positioned on the child and may consume it; a null
                // result falls back to generic recursive reading.
                element = handler.handleElement(this, result, text);
            }

            if (element == null) {
                element = readAttributesAndElements(text, handler);
            }

            result.addChildElement(element);
        }

        return result;
    }

    public XmlElement readAttributesAndElements(final String name) throws XmlException, OutOfRangeException, IOException, ShapeOperationException
    {
        return readAttributesAndElements(name, null);
    }

    /**
     * Shared with every sub reader created from this one.
     */
    private final StaxCursor cursor;
    /**
     * True only for the reader built by the public constructor, which owns the cursor.
     */
    private final boolean topLevel;

    /**
     * Shared by getInt, getBoolean, getGUID and getDate and overwritten on each call.
     */
    private final CharBuffer text = new CharBuffer();
    /**
     * Reused for every integer field; init rebinds it to the text before each parse.
     */
    private GroupStringParser parser = new GroupStringParser((ReaderGroup) null);

    private final TokenMapProvider mapper;
    private final TokenMap elementTokens;
    private final TokenMap attributeTokens;
    private ReaderGroup group;
    private ReadContext readContext;

    //constructor

    private XmlElementReader(
        final TokenMapProvider  mapper,
        final TokenMap          elementTokens,
        final TokenMap          attributeTokens,
        final StaxCursor        cursor,
        final boolean           top,
        final ReadContext       readContext,
        final ReaderGroup                group)
    {
        this.group = group;
        this.mapper = mapper;
        this.elementTokens = elementTokens;
        this.attributeTokens = attributeTokens;
        this.cursor = cursor;
        this.topLevel = top;
        this.readContext = readContext;
    }
}
