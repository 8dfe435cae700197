package xmlreader;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.GloballyUniqueId;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads one element of an XML part: its attributes and child elements as tokens of the
 * attribute and element enums, and its text as the types the callers need.
 */
public interface ElementReader<E extends Enum, A extends Enum>
{
    ElementReader getSubReader(ReadContext context, Class elementTokenizerClass, Class attributeTokenizerClass) throws XmlException;

    void close() throws XmlException;

    Iterable<E> childElements();

    Iterable<E> childElements(Enum token);

    Iterable rawChildElements();

    Iterable<A> attributes();

    Iterable<A> attributes(Enum token);

    Iterable rawAttributes();

    String getText() throws XmlException;

    String getRawText() throws XmlException;

    String getElementText(Iterator it, HashMap relIds) throws XmlException;

    void getText(CharBuffer characters) throws XmlException;

    int getInt() throws XmlException, NumberFormatException;

    double getDouble() throws XmlException, NumberFormatException;

    boolean getBoolean() throws XmlException;

    GloballyUniqueId getGUID() throws XmlException;

    Calendar getDate() throws XmlException, IllegalArgumentException;
}
