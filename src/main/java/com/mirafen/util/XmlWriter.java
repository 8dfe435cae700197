package com.mirafen.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes XML to a Writer element by element. startElement leaves the start tag open for
 * writeAttribute; the next child, text or finishElement closes it, and finishElement writes "/>"
 * for an element that got no content. Each attribute is followed by a space, so attributes also
 * fit between raw pieces given to write(String). Values and text are written as given: callers
 * encode what may hold markup characters (XmlUtil.encodeXML).
 */
public class XmlWriter
{
    private final Writer out;
    private final ArrayList openElements = new ArrayList();
    private boolean startTagOpen;

    public XmlWriter(Writer out)
    {
        this.out = out;
    }

    /**
     * Writes s as it is, without closing an open start tag.
     */
    public void write(String s)
    {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes s as it is; with asContent, an open start tag is closed first so s becomes content.
     */
    public void write(String s, boolean asContent)
    {
        if (asContent)
            closeStartTag();
        write(s);
    }

    public void startElement(String name)
    {
        closeStartTag();
        write("<" + name + " ");
        openElements.add(name);
        startTagOpen = true;
    }

    /**
     * Ends the innermost open element.
     */
    public void finishElement()
    {
        String name = (String) openElements.remove(openElements.size() - 1);
        if (startTagOpen) {
            startTagOpen = false;
            write("/>");
        } else {
            write("</" + name + ">");
        }
    }

    public void writeAttribute(String name, String value)
    {
        write(name + "=\"" + value + "\" ");
    }

    public void writeAttribute(String name, long value)
    {
        writeAttribute(name, String.valueOf(value));
    }

    /**
     * A whole number is written without a fraction.
     */
    public void writeAttribute(String name, double value)
    {
        writeAttribute(name, value == Math.rint(value) && Math.abs(value) < 1e15
                ? String.valueOf((long) value) : String.valueOf(value));
    }

    /**
     * Writes the attribute as 1 or 0.
     */
    public void writeAttribute(String name, boolean value)
    {
        writeAttribute(name, value ? "1" : "0");
    }

    /**
     * Writes the attribute as 1 or 0, only when value differs from defaultValue.
     */
    public void writeAttribute(String name, boolean value, boolean defaultValue)
    {
        if (value != defaultValue)
            writeAttribute(name, value ? "1" : "0");
    }

    /**
     * Writes the attribute only when value differs from defaultValue.
     */
    public void writeAttribute(String name, int value, int defaultValue)
    {
        if (value != defaultValue)
            writeAttribute(name, String.valueOf(value));
    }

    /**
     * An element with one attribute and no content.
     */
    public void writeElement(String name, String attribute, String value)
    {
        startElement(name);
        writeAttribute(attribute, value);
        finishElement();
    }

    /**
     * An element holding value as its text.
     */
    public void writeElementValue(String name, String value)
    {
        closeStartTag();
        write("<" + name + ">" + value + "</" + name + ">");
    }

    /**
     * Writes text that the caller has already encoded as element content.
     */
    public void writeText(String text)
    {
        closeStartTag();
        write(text);
    }

    private void closeStartTag()
    {
        if (startTagOpen) {
            startTagOpen = false;
            write(">");
        }
    }

    /**
     * The xsd:dateTime form yyyy-mm-ddThh:mm:ss of a date, as the pivot cache parts hold it.
     */
    public static String CalendarToString(Calendar cal)
    {
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public static String CalendarToString(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return CalendarToString(cal);
    }
}
