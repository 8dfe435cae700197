/*
 * Walks a StAX event stream forward only, giving out per-depth iterators over child elements and
 * attributes and reading element text or rebuilt element markup. A chain of ElementInfo nodes, one
 * per nesting depth, tracks the position: entering a child element moves the current node down to
 * the child's node, and ending an element moves it back to the parent. Element iterators advance
 * the shared reader until their own node sees a direct child start or its own end, so any
 * descendants the caller left unread are skipped. Attribute iteration reads from the reader
 * without advancing it, and while it has a current attribute, text reads return that attribute's
 * value instead of element content.
 */
package app.xml;

import xmlreader.TokenMap;
import xmlreader.XmlException;

import com.mirafen.util.CharBuffer;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class StaxCursor
{
    /**
     * State for one nesting depth. A node is created on the first descent to its depth and reused
     * for every later element at that depth, so siblings share the cached iterators below; those
     * iterators are rebound with reset rather than recreated.
     */
    private class ElementInfo
    {
        final ElementInfo parent;
        ElementInfo child = null;

        /**
         * Last event seen at this depth: START_ELEMENT after a child was entered, END_ELEMENT once
         * this element closed, or the type of any other event read while positioned here.
         */
        int eventType = -1;

        ElementIterator       elementIterator       = null;
        RawElementIterator    rawElementIterator    = null;

        /**
         * Cleared by close and by the element iterators when their element ends.
         */
        boolean attributesConsumed  = false;
        AttributeIterator       attributeIterator       = null;
        RawAttributeIterator    rawAttributeIterator    = null;
        /**
         * True while an attribute iteration on this element has a current attribute; getText and
         * getRawText then return that attribute's value instead of reading element content.
         */
        boolean                 attributesPending       = false;

        /**
         * Set false once this depth's END_ELEMENT has been read; the element iterators stop on it.
         */
        boolean open = true;

        ElementInfo(final ElementInfo parent)
        {
            this.parent = parent;
        }
    }

    /**
     * Node of the element the reader is currently inside; it starts at the root node, which has no
     * parent.
     */
    private ElementInfo info = new ElementInfo(null);
    /**
     * Reused by getText and getRawText; each returned string is built from it on that call.
     */
    private final CharBuffer textBuffer = new CharBuffer();

    StaxCursor(
        final InputStream in,
        final XMLInputFactory factory) throws XmlException
    {
        try {
            reader        = factory.createXMLStreamReader(in);

            int eventType = -1;
            // Stops on the root element's START_ELEMENT, leaving the reader there so the root's
            // attributes and children can be read at once.
            while ((eventType = reader.next()) != XMLStreamReader.START_ELEMENT) {
                // Consume events preceding first element
            }

            // Records that the root node is positioned on its start tag.
            info.eventType = eventType;
        }
        catch (final XMLStreamException ex) {
            throw new XmlException(ex);
        }
    }

    void closeReader() throws XmlException
    {
        try {
            reader.close();
        }
        catch (final XMLStreamException ex) {
            throw new XmlException(ex);
        }
    }

    Iterable elementIterable(final TokenMap map)
    {
        return elementIterable(map, null);
    }

    /**
     * Returns the iterator cached on the current depth's node, creating it on first use. A later
     * call at the same depth rebinds it to the new map and token and restarts it. A null token
     * accepts any child the map yields a token for.
     */
    Iterable elementIterable(final TokenMap map, final Enum token)
    {
        if (info.elementIterator == null) {
            info.elementIterator =
                new ElementIterator(info, map, token);
        }
        else {
            info.elementIterator.reset(map, token);
        }

        return info.elementIterator;
    }

    /**
     * Same caching as elementIterable, but the iterator needs no token map.
     */
    Iterable rawChildIterable()
    {
        if (info.rawElementIterator == null) {
            info.rawElementIterator =
                new RawElementIterator(info);
        }
        else {
            info.rawElementIterator.reset();
        }

        return info.rawElementIterator;
    }

    Iterable attributeIterable(final TokenMap map)
    {
        return attributeIterable(map, null);
    }

    /**
     * Creating or resetting marks the current node as having pending attributes and restarts
     * before the first attribute; a null token accepts any attribute the map yields a token for.
     */
    Iterable attributeIterable(final TokenMap map, final Enum token)
    {
        if (info.attributeIterator == null) {
            info.attributeIterator =
                new AttributeIterator(info, map, token);
        }
        else {
            info.attributeIterator.reset(map, token);
        }

        return info.attributeIterator;
    }

    Iterable rawAttributeIterable()
    {
        if (info.rawAttributeIterator == null) {
            info.rawAttributeIterator =
                new RawAttributeIterator(info);
        }
        else {
            info.rawAttributeIterator.reset();
        }

        return info.rawAttributeIterator;
    }

    /**
     * While a tokenized attribute iteration is pending, returns the current attribute's value
     * without moving the reader; otherwise reads and consumes the element's text, leaving the
     * cursor on the parent.
     */
    String getText() throws XmlException
    {
        if (info.attributesPending)
            return info.attributeIterator.currentValue();

        getText(textBuffer);
        return textBuffer.toString();
    }

    /**
     * Same as getText, but the pending value comes from the raw attribute iterator.
     */
    String getRawText() throws XmlException
    {
        if (info.attributesPending)
            return info.rawAttributeIterator.currentValue();

        getText(textBuffer);
        return textBuffer.toString();
    }

    /**
     * Rebuilds the current element and all its descendants as markup and consumes them; the reader
     * must be on the element's START_ELEMENT. Nested elements are read straight from the reader
     * without pushing ElementInfo nodes, so the single close at the end pops only this element's
     * node. Example: <a><b> x </b></a> yields <a><b>x</b></a>, because text is trimmed and
     * whitespace-only text is dropped.
     */
    String getElementText(final Iterator iterator, final HashMap relIds) throws XmlException
    {
        final HashMap prefixesLocal = new HashMap();
        final String localName = reader.getLocalName();
        final String namespaceUri = reader.getNamespaceURI();
        final String namespaceName = reader.getPrefix();

        final CharBuffer chunk = new CharBuffer();
        writeStartElement(chunk, prefixesLocal, relIds);

        // the start element has just been written, so one element is open
        int startNum = 1;

        try {
            // Only START_ELEMENT, CHARACTERS and END_ELEMENT events produce output; CDATA,
            // comments and other events are dropped. startNum counts open elements and reaches
            // zero at this element's own end tag.
            while (reader.hasNext() && startNum > 0) {

                int next = reader.next();
                if (next == XMLStreamReader.START_ELEMENT) {
                    startNum++;
                    writeStartElement(chunk, prefixesLocal, relIds);
                }

                if (next == XMLStreamReader.CHARACTERS) {
                    final String text = reader.getText().trim();
                    if (text.equals("")== false) {
                        chunk.append(escape(text));
                    }
                }

                if (next == XMLStreamReader.END_ELEMENT) {
                    startNum--;
                    String child = reader.getLocalName();
                    final String prefix = reader.getPrefix();
                    if (prefix != null && prefix.length() > 0)
                        child = prefix + ":" + child;

                    // End tags carry no namespace declarations; those are written on start tags
                    // only.
                    chunk.append("</" + child + ">");

                    // Zero means the element that was current on entry has ended, so close moves
                    // the cursor back to its parent.
                    if (startNum == 0) {
                        close(next);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            // An exception is printed, and the markup gathered up to that point is returned.
            ex.printStackTrace();
        }

        return chunk.toString();
    }

    /**
     * Writes the start tag for the reader's current START_ELEMENT. A non-empty prefix goes into
     * the name, is declared on the same tag with the element's namespace URI, and is recorded in
     * currentPrefixes. An empty prefix counts as none, and no default namespace declaration is
     * written. The tag always ends with '>', never self-closed, so a matching end tag must follow.
     */
    void writeStartElement(final CharBuffer chunk, final HashMap currentPrefixes, final HashMap relIds)
    {
        String localPart = reader.getLocalName();
        final String namespaceUri = reader.getNamespaceURI();
        String prefix = reader.getPrefix();

        if (prefix != null) {
            if (prefix.length() == 0) {
                prefix = null;
            }
        }

        if (prefix != null)
            localPart = prefix + ":" + localPart;

        chunk.append("<" + localPart);
        if (prefix != null) {
            chunk.append(" xmlns:" + prefix + "=\"" + namespaceUri + "\"");
            currentPrefixes.put(prefix, namespaceUri);
        }

        writeAttributes(chunk, currentPrefixes, relIds);
        chunk.append(">");
    }

    /**
     * Appends each attribute of the current start tag as name="value" with the value escaped.
     * declared holds the prefixes already declared on this one tag, seeded with the element's own
     * prefix, so each prefix is declared once: for attributes p:a and p:b only the first emits
     * xmlns:p.
     */
    void writeAttributes(final CharBuffer chunk, final HashMap currentPrefixes, final HashMap relIds)
    {
        final int count = reader.getAttributeCount();
        final HashMap declared = new HashMap();
        final String elementPrefix = reader.getPrefix();
        if (elementPrefix != null && elementPrefix.length() > 0)
            declared.put(elementPrefix, reader.getNamespaceURI());
        for (int i = 0; i < count; i++) {
            String attrPrefix = reader.getAttributePrefix(i);
            if (attrPrefix != null) {
                if (attrPrefix.length() == 0) {
                    attrPrefix = null;
                }
            }

            String localName = reader.getAttributeLocalName(i);
            final String value = reader.getAttributeValue(i);
            final String namespaceUri = reader.getAttributeNamespace(i);

            if (attrPrefix != null) {
              if (!declared.containsKey(attrPrefix)) {
                  chunk.append(" xmlns:" + attrPrefix + "=\"" + namespaceUri + "\"");
                  declared.put(attrPrefix, namespaceUri);
              }
                currentPrefixes.put(attrPrefix, namespaceUri);
              localName = attrPrefix + ":" + localName;
            }

            // A qualified name of r:id, in any letter case, stores its value as both key and value
            // in relIds, collecting those values for the caller.
            if (localName.equalsIgnoreCase("r:id")==true) {
                relIds.put(value, value);
            }

            chunk.append(" " + localName + "=\"" + escape(value) + "\"");
        }
    }

    /**
     * Replaces & first so the entities added afterward are not escaped again: a<b&c becomes
     * a&lt;b&amp;c, whereas escaping & last would turn &lt; into &amp;lt;.
     */
    private static String escape(final String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Fills characters with the element's text content and consumes the element through its
     * END_ELEMENT, popping to the parent node. The reader must be on START_ELEMENT. Text, CDATA,
     * whitespace and entity events are joined, and comments and processing instructions are
     * skipped. A nested element or the document's end raises an error, and an empty element yields
     * an empty buffer.
     */
    void getText(final CharBuffer characters) throws XmlException
    {
        try {
            // A pending attribute iteration takes priority, and the reader is not moved.
            if (info.attributesPending) {
                characters.init(info.attributeIterator.currentValue());
                return;
            }

            if (reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                throw new XMLStreamException(
                    "parser must be on START_ELEMENT to read next text",
                    reader.getLocation());
            }

            // Cleared first because the buffer may still hold a previous read.
            characters.clear();
            int next;
            while ((next = reader.next()) != XMLStreamReader.END_ELEMENT) {
                switch (next) {
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA:
                case XMLStreamReader.SPACE:
                case XMLStreamReader.ENTITY_REFERENCE:
                    characters.append(
                        reader.getTextCharacters(),
                        reader.getTextStart(),
                        reader.getTextLength());
                    break;
                case XMLStreamReader.PROCESSING_INSTRUCTION:
                case XMLStreamReader.COMMENT:
                    // skipping
                    break;
                case XMLStreamReader.END_DOCUMENT:
                    throw new XMLStreamException(
                        "unexpected end of document when reading element text content",
                        reader.getLocation());
                case XMLStreamReader.START_ELEMENT:
                    throw new XMLStreamException(
                        "element text content may not contain START_ELEMENT",
                        reader.getLocation());
                default: throw new XMLStreamException(
                    "Unexpected event type " + next,
                    reader.getLocation());
                }
            }

            // next is END_ELEMENT here; close marks the node closed and moves to the parent.
            close(next);
        }
        catch (final XMLStreamException ex) {
            // Every stream error, including the ones raised above, reaches callers as
            // XmlException.
            throw new XmlException(ex);
        }
    }

    /**
     * Assigned once in the constructor and shared by all iterators and every reader holding this
     * cursor.
     */
    private final XMLStreamReader reader;

    /**
     * Descends one level on a START_ELEMENT: stamps the current node with the event, moves to its
     * child node (creating it only once) and marks that node open. Returns the node that was
     * current before, which is the parent of the element just entered.
     */
    private ElementInfo clear(final int type)
    {
        final ElementInfo back = info;
        info.eventType = type;
        if (info.child == null) {
            info.child = new ElementInfo(info);
        }
        info = info.child;
        info.open = true;
        return back;
    }

    /**
     * Reads exactly one event and updates the node chain. The returned node tells iterators at
     * which depth the event happened. For a start tag it is the node of the containing element,
     * for an end tag the node of the element that ended, and for any other event the current node.
     */
    private ElementInfo append() throws XMLStreamException
    {
        final int next = reader.next();
        switch(next) {
        case XMLStreamReader.START_ELEMENT:
            return clear(next);

        case XMLStreamReader.END_ELEMENT:
            return close(next);

        default:
            info.eventType = next;
            return info;
        }
    }

    /**
     * Ascends one level: marks the current node closed, records the event, and clears its
     * attribute flags so a sibling that reuses the node starts fresh. Returns the closed node;
     * after the root closes, info becomes null.
     */
    private ElementInfo close(final int type)
    {
        final ElementInfo back = info;
        info.open = false;
        info.eventType = type;
        info.attributesConsumed = false;
        info.attributesPending = false;
        info = info.parent;
        return back;
    }

    /**
     * Iterates the direct children of one element whose names map to a token, yielding that token.
     * It is both Iterable and Iterator and returns itself, so only one iteration per element is
     * live at a time.
     */
    private class ElementIterator implements java.lang.Iterable, Iterator
    {
        ElementIterator(
            final ElementInfo info,
            final TokenMap map,
            final Enum token)
        {
            elementInfo = info;
            reset(map, token);
        }

        void reset(final TokenMap map, final Enum tRequired)
        {
            done = false;
            token = map;
            required = tRequired;
        }

        public boolean hasNext()
        {
            try {
                if (!done) {
                    // Advances until append reports a START_ELEMENT at this iterator's depth,
                    // meaning a direct child was entered, whose namespace and local name map to a
                    // token equal to required when one is set. Events inside children the caller
                    // did not read come back with another node and are skipped, and unmatched
                    // children are read through the same way. The loop ends when the element's own
                    // END_ELEMENT clears open.
                    while (
                        elementInfo.open &&
                        (append() != elementInfo ||
                        elementInfo.eventType != XMLStreamReader.START_ELEMENT ||
                        (matchedToken = token.getToken(
                            reader.getNamespaceURI(), reader.getLocalName())) == null ||
                        required != null &&
                            matchedToken != required)) {
                        // Just advances the cursor.
                    }
                }
                // done caches the outcome so repeated hasNext calls do not advance; next clears
                // it.
                done = true;
                if (!elementInfo.open) {
                    elementInfo.attributesConsumed = false;
                }
                // When true, the reader sits on the matched child's start tag and the cursor's
                // current node is that child's, so the caller can read its attributes, text or
                // children.
                return elementInfo.open;
            }
            catch (final XMLStreamException ex) {
                // Iterator methods cannot throw checked exceptions, so XmlException travels
                // wrapped.
                throw new UndeclaredThrowableException(new XmlException(ex));
            }
        }

        public Enum next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            done = false;
            return matchedToken;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Iterator iterator()
        {
            return this;
        }

        private Enum matchedToken;
        private final ElementInfo elementInfo;
        private TokenMap token;
        private Enum required;
        private boolean done;
    }

    /**
     * Like ElementIterator, but accepts every direct child and yields its local name, joined to a
     * non-empty prefix with an underscore: w:p becomes w_p.
     */
    private class RawElementIterator implements java.lang.Iterable, Iterator
    {
        RawElementIterator(
            final ElementInfo info)
        {
            elementInfo = info;
            reset();
        }

        void reset()
        {
            advanced = false;
        }

        public boolean hasNext()
        {
            try {
                if (!advanced) {
                    while (
                        elementInfo.open &&
                        (append() != elementInfo ||
                        elementInfo.eventType != XMLStreamReader.START_ELEMENT ||
                        (localName = reader.getLocalName()) == null)) {

                        // Just advances the cursor.
                    }

                    final String namespace = reader.getPrefix();
                    if (namespace != null &&
                        namespace.length() > 0) {

                        localName = namespace + "_" + localName;
                    }
                }
                advanced = true;
                if (!elementInfo.open) {
                    elementInfo.attributesConsumed = false;
                }
                return elementInfo.open;
            }
            catch (final XMLStreamException ex) {
                throw new UndeclaredThrowableException(new XmlException(ex));
            }
        }

        public String next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            advanced = false;
            return localName;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Iterator iterator()
        {
            return this;
        }

        private String localName;
        private final ElementInfo elementInfo;
        private boolean advanced;
    }

    /**
     * Iterates, by index, the attributes of the element whose start tag the reader is on, yielding
     * the token each maps to. It reads attribute data from the reader without advancing it, so it
     * is usable only until the cursor moves.
     */
    private class AttributeIterator implements java.lang.Iterable, Iterator
    {
        AttributeIterator(final ElementInfo info, final TokenMap map, final Enum token)
        {
            elementInfo = info;
            reset(map, token);
        }

        void reset(final TokenMap map, final Enum tokens)
        {
            // Marks the node as having a current attribute so getText returns attribute values; an
            // index of -1 makes the first hasNext start at attribute 0.
            elementInfo.attributesPending = true;
            advanced = false;
            token = map;
            wanted = tokens;
            index = -1;
            matched = null;
        }

        /**
         * Value of the attribute last found by hasNext.
         */
        String currentValue()
        {
            return reader.getAttributeValue(index);
        }

        public boolean hasNext()
        {
            if (!advanced) {
                matched = null;
                // Skips attributes the map yields no token for or, when wanted is set, that map to
                // another token. Example with three attributes where only the second matches:
                // index goes 0, 1 and stops at 1; the next call resumes at 2 and runs out at 3.
                while (
                    ++index < reader.getAttributeCount() &&
                    ((matched = token.getToken(
                        reader.getAttributeNamespace(index),
                        reader.getAttributeLocalName(index))) == null ||
                    wanted != null &&
                    matched != wanted)) {
                    // Just advances the cursor.
                }

                // When the scan runs past the last attribute, matched may still hold the unwanted
                // token from the final step, so it is discarded here.
                if (index >= reader.getAttributeCount()) {
                    matched = null;
                }

                advanced = true;
            }

            // Running out ends the pending state, so text reads go back to element content.
            if (matched == null) {
                elementInfo.attributesPending = false;
            }

            return elementInfo.attributesPending;
        }

        public Enum next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            advanced = false;
            return matched;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Iterator iterator()
        {
            return this;
        }

        private Enum matched;
        private final ElementInfo elementInfo;
        private TokenMap token;
        private Enum wanted;
        private boolean advanced;

        private int index;
    }

    /**
     * Like AttributeIterator, but yields every attribute's local name without prefix, and
     * getRawText reads its values.
     */
    private class RawAttributeIterator implements java.lang.Iterable, Iterator
    {
        RawAttributeIterator(final ElementInfo info)
        {
            elementInfo = info;
            reset();
        }

        void reset()
        {
            elementInfo.attributesPending = true;
            advanced = false;
            index = -1;
            attribute = null;
        }

        String currentValue()
        {
            return reader.getAttributeValue(index);
        }

        public boolean hasNext()
        {
            if (!advanced) {
                attribute = null;
                // Attributes with a null local name are passed over.
                while (
                    ++index < reader.getAttributeCount() &&
                    (attribute = reader.getAttributeLocalName(index)) == null) {

                }
                advanced = true;
            }

            if (attribute == null) {
                elementInfo.attributesPending = false;
            }

            return elementInfo.attributesPending;
        }

        public String next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            advanced = false;
            return attribute;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Iterator iterator()
        {
            return this;
        }

        protected String attribute;
        protected ElementInfo elementInfo;
        protected boolean advanced;

        private int index;
    }
}
