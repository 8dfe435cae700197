package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NotSupportedException;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.SharedFormatBase;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * One distinct value of a cache field: a number, date, boolean, text or empty cell. Values of one
 * kind are ordered by compare; values of different kinds by their sorting priority. As an item of
 * its cache field it is read-only: it is named by its text and can't be moved or renamed.
 */
public abstract class CacheValue extends SharedFormatBase implements PivotItem
{
    private CacheField field;
    private boolean hit;

    protected CacheValue()
    {
    }

    /**
     * A copy of source: the same hit mark and group; it joins a cache field through setField.
     */
    protected CacheValue(CacheValue source, ComputeContext context)
    {
        hit = source.hit;
        group = source.getGroup();
    }

    protected CacheField getField()
    {
        return field;
    }

    protected void setField(CacheField field)
    {
        this.field = field;
    }

    public double getNumericValue()
    {
        return getDoubleValue();
    }

    public double getNumber()
    {
        return getDoubleValue();
    }

    // The kind of the value, as a file writes it.

    public boolean isNumber()
    {
        return this instanceof NumberValue;
    }

    public boolean isString()
    {
        return this instanceof Calculated;
    }

    public boolean isDate()
    {
        return this instanceof DateTimeValue;
    }

    public boolean isBoolean()
    {
        return this instanceof BooleanValue;
    }

    public boolean isBlank()
    {
        return this instanceof EmptyPivotValue;
    }

    public boolean isError()
    {
        return !isNumber() && !isString() && !isDate() && !isBoolean() && !isBlank();
    }

    public double getNumberValue()
    {
        return getDoubleValue();
    }

    public String getStringValue()
    {
        CharBuffer text = getValueAsCharBuffer(getGroup());
        return text != null ? text.toString() : null;
    }

    public boolean getBooleanValue()
    {
        return this instanceof BooleanValue && ((BooleanValue) this).getValue();
    }

    public java.util.Calendar getDateValue()
    {
        int[] p = DateTimeValue.toParts(getDoubleValue());
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
        return c;
    }

    public String getErrorValue()
    {
        return getStringValue();
    }

    public void checkName(CharBuffer name)
    {
        throw new NotSupportedException();
    }

    public CharBuffer getName()
    {
        return getValueAsCharBuffer(getGroup());
    }

    public CharBuffer getSourceName()
    {
        return getName();
    }

    public boolean isHit()
    {
        return hit;
    }

    public void setHit()
    {
        hit = true;
    }

    public void clearHit()
    {
        hit = false;
    }

    public boolean isNullItem()
    {
        return false;
    }

    public boolean isShowingDetail()
    {
        return true;
    }

    public boolean isSummary()
    {
        return false;
    }

    public boolean isVisible()
    {
        return true;
    }

    public String getFormula(LocaleInfo localeInfo)
    {
        return null;
    }

    public void setFormula(String formula, LocaleInfo localeInfo)
    {
        throw new NotSupportedException();
    }

    public CellGroup getGroup()
    {
        return field != null ? field.getOwner().getBookGroup() : group;
    }

    /**
     * The group a value outside any cache field is read in, such as one a writer formats.
     */
    public void setGroup(CellGroup group)
    {
        this.group = group;
    }

    private transient CellGroup group;

    public int getPosition()
    {
        return getLegacyNewIndex();
    }

    public void setName(CharBuffer name)
    {
        throw new NotSupportedException();
    }

    public void setPosition(int position)
    {
        throw new NotSupportedException();
    }

    public void setShowDetail(boolean showDetail)
    {
        throw new NotSupportedException();
    }

    public void setVisibility(boolean visible)
    {
        throw new NotSupportedException();
    }

    public PivotItemApi getItemAPI()
    {
        throw new NotSupportedException();
    }

    /**
     * The key under which the field finds this value again; null for values found by kind alone.
     */
    protected abstract Object getKey();

    public abstract int compare(CopySource other);

    protected abstract CharBuffer getValueAsCharBuffer(CellGroup group);

    protected abstract void getValueInValue(CellValue value);

    protected abstract int getSortingPriority();

    /**
     * Compares with a value of the same sorting priority.
     */
    protected abstract int compare(CellGroup group, CacheValue other, boolean sortNumericStringAsNumber, boolean caseSensitive);

    protected boolean isNumeric()
    {
        return false;
    }

    protected double getDoubleValue()
    {
        return Double.NaN;
    }

    public boolean isCalculated()
    {
        return false;
    }

    /**
     * Orders any two values: first by sorting priority, then within the kind.
     */
    protected static int compareValues(CellGroup group, CacheValue a, CacheValue b, boolean sortNumericStringAsNumber, boolean caseSensitive)
    {
        int pa = a.getSortingPriority();
        int pb = b.getSortingPriority();
        if (pa != pb)
            return pa < pb ? -1 : 1;
        return a.compare(group, b, sortNumericStringAsNumber, caseSensitive);
    }

    /**
     * Writes a number in the general format: whole numbers without a decimal point, others with
     * at most fifteen significant digits and no trailing zeros.
     */
    public static void formatNumber(CellGroup group, CharBuffer text, double d)
    {
        if (Double.isNaN(d) || Double.isInfinite(d))
        {
            text.append(Double.toString(d));
            return;
        }
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
        {
            text.append(Long.toString((long) d));
            return;
        }
        BigDecimal value = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
        String s = Math.abs(d) >= 1e-5 && Math.abs(d) < 1e15 ? value.toPlainString() : value.toString();
        text.append(s);
    }

    public static class Array extends ObjectArray
    {
        public Array()
        {
            super(CacheValue.class);
        }

        public Copyable sharedNewInstance(ComputeContext context)
        {
            return new Array();
        }

        public CacheValue get(int index)
        {
            return (CacheValue) getObject(index);
        }
    }
}
