/*
 * Keeps the text of a value and a flag for calculated items, and orders texts in two ways:
 * compare(CopySource) ranks a text against values of other kinds, while the four-argument compare,
 * reached through compareValues only for same-priority values, orders two texts. A copy is made by
 * sharedNewInstance and then filled by sharedCopy.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A cache value known by its text: a text cell, a group of items, or a calculated item whose
 * values come from a formula. Texts are found case-blind.
 */
public class Calculated extends CacheValue
{
    private CharBuffer buffer;
    private boolean calculated;

    protected Calculated(CharBuffer key)
    {
        buffer = key;
    }

    protected Calculated(CharBuffer key, boolean calculated)
    {
        buffer = key;
        this.calculated = calculated;
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new Calculated(getBuffer(), calculated);
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        Calculated src = (Calculated) source;
        // sharedCopy sets the text and the flag again from the source, then lets the base class
        // copy the hit mark and group.
        buffer = src.buffer != null ? new CharBuffer(src.buffer) : null;
        calculated = src.calculated;
        super.sharedCopy(source, context);
    }

    protected CharBuffer getBuffer()
    {
        return buffer;
    }

    protected void setBuffer(CharBuffer buffer)
    {
        this.buffer = buffer;
    }

    public boolean isCalculated()
    {
        return calculated;
    }

    protected void setCalculated(boolean calculated)
    {
        this.calculated = calculated;
    }

    protected Object getKey()
    {
        // The lowercased text makes "Apple" and "APPLE" one key, so the field finds them as one
        // value; getKey returns null when there is no text.
        return buffer != null ? buffer.toString().toLowerCase() : null;
    }

    public int compare(CopySource source)
    {
        // Numbers come before texts; booleans, errors and empty cells after them.
        if (source instanceof NumberValue)
            return 1;
        if (!(source instanceof Calculated))
            return -1;
        return buffer.toString().compareToIgnoreCase(((Calculated) source).buffer.toString());
    }

    protected CharBuffer getValueAsCharBuffer(CellGroup group)
    {
        return buffer;
    }

    protected void getValueInValue(CellValue value)
    {
        value.setValue(buffer.toString());
    }

    protected int getSortingPriority()
    {
        // compareValues orders values of different kinds by this number before it reaches the text
        // comparison below.
        return 2;
    }

    protected int compare(CellGroup group, CacheValue other, boolean sortNumericStringAsNumber, boolean caseSensitive)
    {
        Calculated that = (Calculated) other;
        // Numeric texts sort as numbers and before all other texts: "9" comes before "10", though
        // "10" comes first as plain text, and "5" comes before "abc".
        if (sortNumericStringAsNumber)
        {
            Double a = asNumber(buffer.toString());
            Double b = asNumber(that.buffer.toString());
            if (a != null && b != null)
                return a.compareTo(b);
            if (a != null)
                return -1;
            if (b != null)
                return 1;
        }
        String a = buffer.toString();
        String b = that.buffer.toString();
        int c = a.compareToIgnoreCase(b);
        // Case only breaks ties: "A" and "a" are equal ignoring case, and compareTo then puts "A"
        // (65) before "a" (97).
        if (c == 0 && caseSensitive)
            c = a.compareTo(b);
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    private static Double asNumber(String s)
    {
        try
        {
            // Trimming lets " 12 " count as the number 12.
            return Double.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
