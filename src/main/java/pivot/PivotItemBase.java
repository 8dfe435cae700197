package pivot;

import com.mirafen.ss.Book;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.SharedFormatBase;
import com.mirafen.util.ValueFormat;

/**
 * A grouping of a cache field's values into ranges from an initial to a final value by an
 * increment. Its derived items are the ranges, plus one item for the values below the initial
 * value and one for those above the final value.
 */
public abstract class PivotItemBase extends SharedFormatBase
{
    private final CacheField cacheField;
    private final CacheField baseField;
    private int numDerivedItems;
    private final int dim2Entries;
    private double increment = 1.0;

    protected PivotItemBase(CacheField cacheField, CacheField baseField, int numDerivedItems, int dim2Entries)
    {
        this.cacheField = cacheField;
        this.baseField = baseField;
        this.numDerivedItems = numDerivedItems;
        this.dim2Entries = dim2Entries;
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        PivotItemBase src = (PivotItemBase) source;
        numDerivedItems = src.numDerivedItems;
        increment = src.increment;
        super.sharedCopy(source, context);
    }

    public CacheField getCacheField()
    {
        return cacheField;
    }

    /**
     * The field whose values are grouped; the grouped field itself when null was given.
     */
    public CacheField getBaseField()
    {
        return baseField != null ? baseField : cacheField;
    }

    public int getNumDerivedItems()
    {
        return numDerivedItems;
    }

    public int getDim2Entries()
    {
        return dim2Entries;
    }

    public double getIncrement()
    {
        return increment;
    }

    public void setIncrement(double increment)
    {
        this.increment = increment;
    }

    public abstract double getInitialValue();

    public abstract long getInitialValueAsLong();

    public abstract void setInitialValue(double value);

    public abstract void setInitialValue(int year, int month, int day, int hour, int minute, int second);

    public abstract double getFinalValue();

    public abstract long getFinalValueAsLong();

    public abstract void setFinalValue(double value);

    public abstract void setFinalValue(int year, int month, int day, int hour, int minute, int second);

    /**
     * Counts the ranges again from the bounds and the increment; with reset the field's items are
     * built anew from them.
     */
    protected void resetEntries(boolean reset) throws PivotTableException
    {
        double span = getFinalValue() - getInitialValue();
        if (span < 0)
            throw new PivotTableException(PivotTableException.eEndingLessThanStart);
        if (increment <= 0)
            throw new PivotTableException(PivotTableException.eIncrementNotPositive);
        numDerivedItems = (int) Math.floor(span / increment) + 1 + 2;
        if (reset)
            cacheField.setNumericGrouping(false, false, getInitialValue(), getFinalValue(), increment);
    }

    /**
     * Takes the grouping off the field.
     */
    protected void ungroup()
    {
        numDerivedItems = 0;
        cacheField.removeGrouping();
    }

    protected ValueFormat getValueFormat(Book book)
    {
        return cacheField.getValueFormat();
    }
}
