/*
 * Writes a pivot cache's records as pivotCacheRecords XML to a Writer: the declaration, a root
 * element carrying the record count, then one r element per record with a child for each
 * non-formula field in index order. A field with shared items and a non-negative item index gets
 * an x element. Every other value goes to writeValue, which picks the element by the value's kind
 * and passes text through escape.
 */
package pivot;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the pivotCacheRecords part of an xlsx file: one r element for each record of the cache,
 * holding for each field the index of the record's item (x) when the field keeps a list of its
 * items, or else the value itself.
 */
public class PivotCacheRecordsWriter
{
    public PivotCacheRecordsWriter()
    {
    }

    public void write(PivotCache cache, Writer out) throws IOException
    {
        int fields = cache.getFieldCount();
        int records = cache.getRecordCount();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // The count attribute is the same records value that bounds the loop below, so it always
        // equals the number of r elements written.
        out.write("<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\"" + records + "\">");
        for (int r = 0; r < records; r++)
        {
            out.write("<r>");
            for (int f = 0; f < fields; f++)
            {
                CacheField field = cache.getField2(f);
                // Formula fields get no child at all, so the children of each r follow only the
                // non-formula fields, in order.
                if (field.isFormulaField())
                    continue;
                CacheValue value = field.getDataValue(r);
                // A negative index falls through to writeValue, so such a value is written inline
                // even in a field that has shared items.
                if (field.hasSharedItems() && value.getLegacyNewIndex() >= 0)
                    out.write("<x v=\"" + value.getLegacyNewIndex() + "\"/>");
                else
                    writeValue(value, out);
            }
            out.write("</r>");
        }
        out.write("</pivotCacheRecords>");
    }

    private static void writeValue(CacheValue value, Writer out) throws IOException
    {
        // The checks run in this order and the first kind that matches wins; a value of none of
        // these kinds is written as an e element.
        if (value.isNumber())
            out.write("<n v=\"" + value.getNumberValue() + "\"/>");
        else if (value.isString())
            out.write("<s v=\"" + escape(value.getStringValue()) + "\"/>");
        else if (value.isBoolean())
            out.write("<b v=\"" + (value.getBooleanValue() ? 1 : 0) + "\"/>");
        else if (value.isDate())
        {
            int[] p = DateTimeValue.toParts(value.getNumberValue());
            out.write(String.format("<d v=\"%04d-%02d-%02dT%02d:%02d:%02d\"/>", p[0], p[1], p[2], p[3], p[4], p[5]));
        }
        else if (value.isBlank())
            out.write("<m/>");
        else
            out.write("<e v=\"" + escape(value.getErrorValue()) + "\"/>");
    }

    private static String escape(String s)
    {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Apostrophes are left as they are because every attribute written here is delimited
            // by double quotes.
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
