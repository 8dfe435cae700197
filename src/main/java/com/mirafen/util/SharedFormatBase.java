package com.mirafen.util;

/**
 * A shared value kept once in an IndexedArray of its book, such as a cell format, value format or
 * font: compare tells whether two of them are alike (0) so the array hands out the one it holds.
 */
public abstract class SharedFormatBase extends SharedObject implements Trackable
{
    public SharedFormatBase()
    {
    }

    protected SharedFormatBase(SharedFormatBase src, ComputeContext context)
    {
        super(src, context);
    }

    /**
     * Marks this object used, so the next compaction of its table keeps it.
     */
    public void setUsed()
    {
        setUsedIndexFlag();
    }

    /**
     * 0 when other is alike, else not 0.
     */
    public int compare(CopySource other)
    {
        return compare(other, (ComputeContext) null);
    }

    /**
     * The order of a sort under the context: by default alike (0) or not (1), as compare(other).
     */
    public int compare(CopySource other, CompareContext context)
    {
        return compare(other);
    }

    /**
     * By default only the object itself is alike.
     */
    public int compare(CopySource other, ComputeContext context)
    {
        return other == this ? 0 : 1;
    }
}
