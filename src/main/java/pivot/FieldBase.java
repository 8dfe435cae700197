package pivot;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.UndoContext;

/**
 * A grouping of the values of a cache field into derived items (ranges of numbers or of dates,
 * or date parts): the field shows the derived items, and each record of the base values falls in
 * one of them. The primary grouping groups its own field; a secondary one (a further date part)
 * has a field of its own whose records are the values of its base field.
 */
public abstract class FieldBase extends FieldObserver
{
    private CacheValue[] recordItems = new CacheValue[0];
    private double increment;
    private boolean defaultInitialValue = true;
    private boolean defaultFinalValue = true;
    private CacheField linkedField;

    /**
     * @param derivedItemCount room for this many derived items
     * @param recordCount room for the items of this many records
     */
    protected FieldBase(CacheField field, CacheField baseField, int derivedItemCount, int recordCount)
    {
        super(field, baseField);
        increment = 1.0;
        field.getDerivedItems().preAllocate(derivedItemCount);
        reserveBaseRecords(recordCount);
        field.setObserver(this);
    }

    public void copy(ArrayValue src, UndoContext undoContext)
    {
        copyFrom(src, undoContext);
    }

    /**
     * Takes the settings of the grouping src and the derived items of its records.
     */
    public void copyFrom(ArrayValue src, UndoContext undoContext)
    {
        FieldBase other = (FieldBase) src;
        increment = other.increment;
        defaultInitialValue = other.defaultInitialValue;
        defaultFinalValue = other.defaultFinalValue;
        recordItems = new CacheValue[other.recordItems.length];
        for (int i = 0; i < recordItems.length; i++)
            recordItems[i] = other.recordItems[i] != null ? (CacheValue) other.recordItems[i].getDstCopy(undoContext) : null;
        super.copy(src, undoContext);
    }

    /**
     * True when the grouping groups its own field, false for a further date part of a base field.
     */
    protected boolean isPrimary()
    {
        return getBaseField() == null || getBaseField() == getField();
    }

    /**
     * The field whose values are grouped.
     */
    private CacheField valuesField()
    {
        return isPrimary() ? getField() : getBaseField();
    }

    public double getIncrement()
    {
        return increment;
    }

    public void setIncrement(double increment)
    {
        this.increment = increment;
    }

    public boolean useDefaultInitialValue()
    {
        return defaultInitialValue;
    }

    public void setUseDefaultInitialValue(boolean useDefault)
    {
        defaultInitialValue = useDefault;
    }

    public boolean useDefaultFinalValue()
    {
        return defaultFinalValue;
    }

    public void setUseDefaultFinalValue(boolean useDefault)
    {
        defaultFinalValue = useDefault;
    }

    /**
     * The field after which this one stands in the chain of date parts of its base field.
     */
    protected CacheField getLinkedField()
    {
        return linkedField;
    }

    protected void setLinkedField(CacheField linkedField)
    {
        this.linkedField = linkedField;
    }

    protected CacheValue getBaseItem(int index)
    {
        return valuesField().getItem(index);
    }

    protected int getNumBaseItems()
    {
        return valuesField().getItemCount();
    }

    /**
     * The value of record itemIndex of the grouped values.
     */
    protected CacheValue getBaseRecord(int itemIndex)
    {
        return valuesField().getDataValue(itemIndex);
    }

    protected CacheValue getDerivedItem(int index)
    {
        return getField().getDerivedItem(index);
    }

    protected int getNumDerivedItems()
    {
        return getField().getDerivedItemCount();
    }

    protected CacheValue getDerivedRecord(int itemIndex)
    {
        return itemIndex >= 0 && itemIndex < recordItems.length ? recordItems[itemIndex] : null;
    }

    /**
     * Makes room for the derived items of count records, all unset.
     */
    protected void reserveBaseRecords(int count)
    {
        recordItems = new CacheValue[count];
    }

    protected void setRecordItem(int record, CacheValue item)
    {
        recordItems[record] = item;
    }

    protected void reserveDerivedItems(int count)
    {
        getField().getDerivedItems().preAllocate(count);
    }

    /**
     * Starts building the derived items anew.
     */
    protected void getItemList()
    {
        getField().getDerivedItems().clear();
    }

    /**
     * Makes room for count derived item names.
     */
    protected void getStringList(int count)
    {
        reserveDerivedItems(count);
    }

    /**
     * Ends rewriting the derived items in place: those after the last one written go.
     */
    protected void updateItemListLast()
    {
        CacheValue.Array derived = getField().getDerivedItems();
        int end = getField().getDerivedEnd();
        if (end < derived.getSize())
            derived.delete(end, derived.getSize() - end);
        getField().setDerivedNames();
    }

    /**
     * Starts a rebuild: the derived items are made anew.
     */
    protected void beginRebuild()
    {
        getField().getDerivedItems().clear();
    }

    /**
     * Starts a refresh: the derived items that come again are kept, the others go at endRefresh.
     */
    protected void beginRefresh()
    {
        CacheValue.Array derived = getField().getDerivedItems();
        for (int i = 0; i < derived.getSize(); i++)
            derived.get(i).setUnusedIndexFlag();
    }

    protected void endRefresh()
    {
        getField().resetItems();
    }

    /**
     * Drops the derived items, so that the next refresh builds them again.
     */
    protected void invalidateEntries()
    {
        getField().getDerivedItems().clear();
    }

    protected void restoreIndexes()
    {
        getField().setDerivedNames();
    }

    /**
     * Maps every record of the base values onto its derived item after a refresh.
     */
    protected void refresh()
    {
        finishRead();
    }

    /**
     * A grouping whose field is a new field of the cache gives it a name no other field has; a
     * grouping of the field itself keeps the name.
     */
    protected void makeNameUnique()
    {
    }
}
