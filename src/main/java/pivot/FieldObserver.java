package pivot;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * Watches a cache field whose items derive from the items of a base field: it maps the base items
 * and records onto the derived items and rebuilds those when the field is refreshed. The field
 * may take its records from a source field of the same cache, found by its index there.
 */
public abstract class FieldObserver extends ObjectBase
{
    private final CacheField field;
    private final CacheField baseField;
    private CacheField sourceField;
    private int sourceIndex;

    protected FieldObserver(CacheField field, CacheField baseField)
    {
        this.field = field;
        this.baseField = baseField;
    }

    protected CacheField getField()
    {
        return field;
    }

    protected CacheField getBaseField()
    {
        return baseField;
    }

    /**
     * The copy of this observer for the copy of its field in undoContext.
     */
    public abstract CopyableNode copy(UndoContext undoContext);

    public CopyableNode newInstance(UndoContext undoContext)
    {
        return copy(undoContext);
    }

    public void copy(ArrayValue src, UndoContext undoContext)
    {
        FieldObserver other = (FieldObserver) src;
        sourceIndex = other.sourceIndex;
        super.copy(src, undoContext);
    }

    /**
     * The index in the cache of the field that the records come from; 0 or less for none.
     */
    protected int getSourceIndex()
    {
        return sourceIndex;
    }

    protected void setSourceIndex(int sourceIndex)
    {
        this.sourceIndex = sourceIndex;
    }

    protected CacheField getSourceField()
    {
        return sourceField;
    }

    protected void setSourceField(CacheField sourceField)
    {
        this.sourceField = sourceField;
    }

    /**
     * Takes the records of source: the field reads its records from source from now on.
     */
    protected void syncWith(CacheField source)
    {
        field.setSourceField(source);
    }

    protected abstract CacheValue getBaseItem(int index);

    protected abstract CacheValue getBaseRecord(int itemIndex);

    protected abstract int getNumBaseItems();

    protected abstract CacheValue getDerivedItem(int index);

    protected abstract CacheValue getDerivedRecord(int itemIndex);

    protected abstract int getNumDerivedItems();

    /**
     * The derived item that value falls in, or null.
     */
    protected abstract CacheValue findDerivedItem(CellValue value, CellGroup group);

    /**
     * Links the field once the cache it belongs to has been read.
     */
    protected abstract void finishRead();

    protected abstract void resetEntries(boolean resetNext) throws PivotEditException;

    protected abstract void resetEntries2(boolean resetNext) throws PivotEditException;

    protected abstract void restoreIndexes();

    protected abstract void ungroup();
}
