package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedFormatBase;
import com.mirafen.util.ValueFormat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A column of a pivot cache: its name, the value of each record and the distinct values (the
 * items) those records hold. A grouped field takes its items from the values of its base field:
 * ranges of numbers or dates, or date parts. During a refresh the items of the last refresh are
 * kept, so items that come again stay the same objects and their old indexes can be mapped onto
 * the new ones.
 */
public class CacheField extends SharedFormatBase implements PivotField
{
    private final PivotCache owner;
    private CharBuffer name;
    private ValueFormat valueFormat;

    private CacheValue.Array items = new CacheValue.Array();
    private CacheValue.Array previousItems;
    private final HashMap<Object, CacheValue> keys = new HashMap<Object, CacheValue>();
    private final ArrayList<CacheValue> records = new ArrayList<CacheValue>();
    private final CacheValue.Array calcValues = new CacheValue.Array();
    private int[] remap;

    private PivotFieldGroup fieldGroup;
    private CacheValue[] groupOfItem;
    private CacheValue.Array groupItems;
    private CacheField sourceField;
    private final Array dependents = new Array();
    private FieldObserver observer;
    private boolean grouped;
    private boolean dateGroup;
    /** The position after the derived item that setDerivedItem wrote last. */
    private int derivedEnd;

    private boolean modified;
    private boolean usedByTable;
    private boolean usedByFormula;
    private boolean used;
    private boolean hasUsedItems;
    private boolean deleted;
    private boolean visibleField = true;

    protected CacheField(PivotCache owner)
    {
        this.owner = owner;
    }

    protected CacheField(PivotCache owner, CharBuffer name)
    {
        this(owner);
        this.name = name;
    }

    /**
     * The empty copy of other for context, in the copy of other's cache; sharedCopy fills it.
     */
    protected CacheField(CacheField other, ComputeContext context)
    {
        this((PivotCache) other.owner.getDstCopy(com.mirafen.util.StrategyCopyContext.of(context)));
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new CacheField((PivotCache) owner.getDstCopy(com.mirafen.util.StrategyCopyContext.of(context)));
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        CacheField src = (CacheField) source;
        name = src.name != null ? new CharBuffer(src.name) : null;
        valueFormat = src.valueFormat;
        items.clear();
        keys.clear();
        for (int i = 0; i < src.items.getSize(); i++)
        {
            CacheValue v = (CacheValue) src.items.get(i).getDstCopy(context);
            items.add(v);
            if (v.getKey() != null)
                keys.put(v.getKey(), v);
        }
        records.clear();
        for (int i = 0; i < src.records.size(); i++)
            records.add((CacheValue) src.records.get(i).getDstCopy(context));
        calcValues.clear();
        for (int i = 0; i < src.calcValues.getSize(); i++)
            calcValues.add(src.calcValues.get(i).getDstCopy(context));
        used = src.used;
        usedByTable = src.usedByTable;
        usedByFormula = src.usedByFormula;
        hasUsedItems = src.hasUsedItems;
        declared = src.declared;
        super.sharedCopy(source, context);
    }

    public PivotCache getOwner()
    {
        return owner;
    }

    // ------------------------------------------------------------------ name and format

    public CharBuffer getName()
    {
        return name;
    }

    public void setName(CharBuffer name)
    {
        this.name = name;
    }

    /**
     * The caption a subtotal label of the field shows instead of its default text; the field
     * keeps none, so null.
     */
    public String getCaption()
    {
        return null;
    }

    public ValueFormat getValueFormat()
    {
        return valueFormat;
    }

    public void setValueFormat(ValueFormat valueFormat)
    {
        this.valueFormat = valueFormat;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Whether the ranges over the cache show this field in their field lists.
     */
    public boolean isVisibleField()
    {
        return visibleField;
    }

    public void setVisibleField(boolean visibleField)
    {
        this.visibleField = visibleField;
    }

    protected void setDeleted()
    {
        deleted = true;
    }

    public boolean isFormulaField()
    {
        return false;
    }

    public boolean isDataField()
    {
        return false;
    }

    public boolean isSummary()
    {
        return false;
    }

    public boolean isCalculated()
    {
        return isFormulaField();
    }

    // ------------------------------------------------------------------ items

    /**
     * The items the field shows: its values, or the groups they fall in.
     */
    private CacheValue.Array shownItems()
    {
        return (fieldGroup != null || grouped) && groupItems != null ? groupItems : items;
    }

    public int getItemCount()
    {
        return shownItems().getSize();
    }

    public CacheValue getItem(int index)
    {
        return shownItems().get(index);
    }

    /**
     * The values of the field itself, whatever grouping it shows: the shared items of a file.
     */
    public int getSharedItemCount()
    {
        return items.getSize();
    }

    public CacheValue getSharedItem(int index)
    {
        return items.get(index);
    }

    public CacheValue getCacheValue(int index)
    {
        return shownItems().get(index);
    }

    public CacheValue getCacheItem(int index)
    {
        return shownItems().get(index);
    }

    public PivotItem getAbstractItem(int index)
    {
        return shownItems().get(index);
    }

    /**
     * The position of the item whose text is text, or -1.
     */
    public int indexOfValue(CharBuffer text)
    {
        CellGroup group = owner.getBookGroup();
        for (int i = 0; i < getItemCount(); i++)
        {
            CharBuffer itemText = getItem(i).getValueAsCharBuffer(group);
            if (itemText != null && itemText.toString().equalsIgnoreCase(text.toString()))
                return i;
        }
        return -1;
    }

    /**
     * The values of the calculated items of the field.
     */
    public int getCalcValueCount()
    {
        return calcValues.getSize();
    }

    public CacheValue getCalcValue(int index)
    {
        return calcValues.get(index);
    }

    protected Calculated addCalculatedItem(CharBuffer itemName)
    {
        Calculated value = new Calculated(itemName, true);
        value.setField(this);
        calcValues.add(value);
        items.add(value);
        value.setNewIndex(items.getSize() - 1);
        return value;
    }

    protected void removeCalculatedItem(Calculated value)
    {
        calcValues.remove(value);
        items.remove(value);
        collectValues();
    }

    // ------------------------------------------------------------------ records

    public int getRecordCount()
    {
        return sourceField != null ? sourceField.getRecordCount() : records.size();
    }

    /**
     * The item of a record: its own value, or the group that value falls in.
     */
    public CacheValue getValue(int record)
    {
        if (isFormulaField())
            return getDataValue(record);
        if (grouped && observer != null && observer.getDerivedRecord(record) != null)
            return observer.getDerivedRecord(record);
        if (fieldGroup != null && sourceField != null)
            return groupOf(sourceField.getDataValue(record));
        CacheValue value = records.get(record);
        return groupOfItem != null && value.getLegacyNewIndex() < groupOfItem.length ? groupOfItem[value.getLegacyNewIndex()] : value;
    }

    private static final EmptyPivotValue NO_RECORD = new EmptyPivotValue();

    /**
     * The value of a record as it stands in the source.
     */
    public CacheValue getDataValue(int record)
    {
        // A formula field holds no records: its values come from its formula, cell by cell.
        if (isFormulaField())
            return NO_RECORD;
        if (sourceField != null)
            return sourceField.getDataValue(record);
        return records.get(record);
    }

    public CacheField getFieldAt(int offset)
    {
        int index = getLegacyNewIndex() + offset;
        return index >= 0 && index < owner.getFieldCount() ? owner.getField2(index) : null;
    }

    // ------------------------------------------------------------------ refresh

    protected void startRefresh()
    {
        modified = false;
    }

    protected void finishRefresh()
    {
        if (fieldGroup != null)
            regroup();
    }

    /**
     * Keeps the items of the last refresh to be found again, and empties the records.
     */
    public void clearItems()
    {
        previousItems = items;
        items = new CacheValue.Array();
        keys.clear();
        records.clear();
        groupOfItem = null;
        modified = true;
    }

    public void beginItems()
    {
        remap = null;
    }

    protected void reuse()
    {
        deleted = false;
    }

    public void addBoolean(boolean value, boolean append)
    {
        add(new BooleanValue(value), append);
    }

    public void addDouble(double value, boolean append)
    {
        add(new NumberValue(value), append);
    }

    public void addDateTime(int year, int month, int day, int hour, int minute, int second, boolean append)
    {
        add(new DateTimeValue(year, month, day, hour, minute, second), append);
    }

    public void addText(CharBuffer value, boolean append)
    {
        add(new Calculated(new CharBuffer(value)), append);
    }

    public void addError(int errorCode, boolean calculated, boolean append)
    {
        add(new ErrorItem((short) errorCode), append);
    }

    public void addEmpty(boolean append)
    {
        add(new EmptyPivotValue(), append);
    }

    /**
     * Finds the value among the items, then among the items of the last refresh, and only then
     * takes the new value as an item.
     */
    private CacheValue add(CacheValue value, boolean append)
    {
        CacheValue item = find(items, value);
        if (item == null)
        {
            item = previousItems != null ? find(previousItems, value) : null;
            if (item == null)
                item = value;
            item.setField(this);
            items.add(item);
            item.setNewIndex(items.getSize() - 1);
            if (item.getKey() != null)
                keys.put(item.getKey(), item);
        }
        if (append)
            records.add(item);
        modified = true;
        return item;
    }

    private CacheValue find(CacheValue.Array list, CacheValue value)
    {
        Object key = value.getKey();
        if (key != null && list == items)
            return keys.get(key);
        for (int i = 0; i < list.getSize(); i++)
        {
            CacheValue other = list.get(i);
            if (other.getClass() == value.getClass() && !other.isCalculated()
                    && (key != null ? key.equals(other.getKey()) : other.compare(value) == 0))
                return other;
        }
        return null;
    }

    /**
     * Room for count more records, before a record list adds them.
     */
    public void ensureItemCapacity(int count)
    {
        records.ensureCapacity(records.size() + count);
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Numbers the items by their position.
     */
    public void collectValues()
    {
        for (int i = 0; i < items.getSize(); i++)
            items.get(i).setNewIndex(i);
    }

    protected void completeValues()
    {
        if (fieldGroup != null)
            regroup();
    }

    protected void buildItems()
    {
        for (int i = 0; i < calcValues.getSize(); i++)
        {
            if (items.find(calcValues.get(i)) < 0)
                items.add(calcValues.get(i));
        }
        collectValues();
    }

    protected void linkItems()
    {
        for (CacheField f = fieldGroup != null ? fieldGroup.getNextMember() : null; f != null;
                f = f.fieldGroup != null ? f.fieldGroup.getNextMember() : null)
            f.regroup();
    }

    protected void checkItems()
    {
        hasUsedItems = hasUsedItems && items.getSize() > 0;
    }

    protected void updateIndex()
    {
        collectValues();
    }

    /**
     * Maps the index each item had in the last refresh onto its index now; items that are gone
     * map to -1.
     */
    public void remapIndexes()
    {
        if (previousItems == null)
            return;
        remap = new int[previousItems.getSize()];
        for (int i = 0; i < remap.length; i++)
            remap[i] = items.find(previousItems.get(i));
    }

    public int getNewIndex(int oldIndex)
    {
        if (remap == null)
            return oldIndex;
        return oldIndex >= 0 && oldIndex < remap.length ? remap[oldIndex] : -1;
    }

    public void endRefresh()
    {
        previousItems = null;
        modified = false;
    }

    // ------------------------------------------------------------------ use

    public void setUsedByTable(boolean used)
    {
        usedByTable = used;
    }

    public void setUsedByFormula(boolean used)
    {
        usedByFormula = used;
    }

    public void setUsed()
    {
        used = true;
    }

    /**
     * A field is used when a range or a formula uses it, or when a range reported through
     * setHasUsedItems, while the cache looked for its used fields, that it shows items of it.
     */
    public boolean isUsed()
    {
        return used || usedByTable || usedByFormula || hasUsedItems;
    }

    /**
     * A field no range or formula uses keeps only the items its records hold: the items a
     * refresh no longer found in the source are dropped.
     */
    public void clearUnused()
    {
        java.util.IdentityHashMap<CacheValue, Boolean> held = new java.util.IdentityHashMap<CacheValue, Boolean>();
        for (int i = 0; i < records.size(); i++)
            held.put(records.get(i), Boolean.TRUE);
        CacheValue.Array kept = new CacheValue.Array();
        keys.clear();
        for (int i = 0; i < items.getSize(); i++)
        {
            CacheValue item = items.get(i);
            if (!held.containsKey(item))
                continue;
            kept.add(item);
            if (item.getKey() != null)
                keys.put(item.getKey(), item);
        }
        items = kept;
        calcValues.clear();
    }

    public boolean hasUsedItems()
    {
        return hasUsedItems;
    }

    public void setHasUsedItems(boolean hasUsedItems)
    {
        this.hasUsedItems = hasUsedItems;
    }

    /**
     * Formula fields take their values anew from their formulas; fields of the source have none.
     */
    protected void updateFormulas(IndexTokenParser parser)
    {
        if (isFormulaField())
            clearItems();
    }

    // ------------------------------------------------------------------ what a record list declares

    private static final int ALL_ITEMS = 1, UNIQUE_ITEMS = 2, TEXT = 4, NUMBER = 8, NON_DATES = 16, ERRORS = 32,
            DATE_TIME = 64, SORT_FROZEN = 128, LARGE_RANGE = 256, INTEGERS = 512;

    /** The kinds of values that the list of records that filled the field declared (the bits above). */
    private int declared;

    private void declare(int flag, boolean on)
    {
        declared = on ? declared | flag : declared & ~flag;
    }

    public void setAllItems(boolean on)
    {
        declare(ALL_ITEMS, on);
    }

    public void setUniqueItems(boolean on)
    {
        declare(UNIQUE_ITEMS, on);
    }

    public void setTextField(boolean on)
    {
        declare(TEXT, on);
    }

    public void setNumberField(boolean on)
    {
        declare(NUMBER, on);
    }

    public void setNonDates(boolean on)
    {
        declare(NON_DATES, on);
    }

    public void setHaveErrors(boolean on)
    {
        declare(ERRORS, on);
    }

    public void setDateTimeDomain(boolean on)
    {
        declare(DATE_TIME, on);
    }

    public void setNumericSortOrderFrozen(boolean on)
    {
        declare(SORT_FROZEN, on);
    }

    public void setLargeRange(boolean on)
    {
        declare(LARGE_RANGE, on);
    }

    public void setTransformedIntegerValues(boolean on)
    {
        declare(INTEGERS, on);
    }

    // ------------------------------------------------------------------ grouping

    public GroupInfo getGroupInfo()
    {
        return fieldGroup;
    }

    public GroupInfo getGrouping()
    {
        return fieldGroup;
    }

    public PivotFieldGroup getFieldGroup()
    {
        return fieldGroup;
    }

    public boolean isGrouped()
    {
        return fieldGroup != null || grouped;
    }

    /**
     * True for a field made by a grouping, whose values come from another field.
     */
    public boolean isDerived()
    {
        return sourceField != null;
    }

    public CacheField getSourceField()
    {
        return sourceField;
    }

    /**
     * Makes the field take its records from source.
     */
    protected void setSourceField(CacheField source)
    {
        sourceField = source;
    }

    /**
     * The fields that registered themselves as taking their records from this one.
     */
    public Array getDependents()
    {
        return dependents;
    }

    /**
     * A field whose items are values of the source: neither a calculated field nor a field made
     * by a grouping.
     */
    public boolean isDetailField()
    {
        return !isFormulaField() && sourceField == null;
    }

    /**
     * A field made by a grouping that has since been taken off shows no more.
     */
    public boolean isHiddenField()
    {
        return sourceField != null && fieldGroup == null;
    }

    // ------------------------------------------------------------------ derived items

    /**
     * Marks the field as grouped by its FieldObserver: it shows the derived items, and its records
     * fall in the derived items the observer maps them to.
     */
    public void setGrouped(boolean grouped)
    {
        this.grouped = grouped;
    }

    protected FieldObserver getObserver()
    {
        return observer;
    }

    protected void setObserver(FieldObserver observer)
    {
        this.observer = observer;
    }

    public void setGroupInfo(GroupInfo groupInfo)
    {
        fieldGroup = (PivotFieldGroup) groupInfo;
    }

    /**
     * The derived items, made on first use.
     */
    CacheValue.Array getDerivedItems()
    {
        if (groupItems == null)
            groupItems = new CacheValue.Array();
        return groupItems;
    }

    protected int getDerivedItemCount()
    {
        return groupItems != null ? groupItems.getSize() : 0;
    }

    protected CacheValue getDerivedItem(int index)
    {
        return groupItems.get(index);
    }

    /**
     * The derived item that record falls in, or null.
     */
    protected CacheValue getDerivedRecord(int record)
    {
        return observer != null ? observer.getDerivedRecord(record) : null;
    }

    int getDerivedEnd()
    {
        return derivedEnd;
    }

    /**
     * Writes the derived item named name at position at: a negative or past-the-end position
     * appends a new item, replace renames the item there and otherwise a new item is inserted.
     */
    public CacheValue setDerivedItem(CharBuffer name, int at, boolean replace)
    {
        CacheValue.Array derived = getDerivedItems();
        CacheValue item;
        if (replace && at >= 0 && at < derived.getSize())
        {
            item = derived.get(at);
            ((Calculated) item).setBuffer(new CharBuffer(name));
        }
        else
        {
            item = newDerivedItem(name);
            if (at < 0 || at >= derived.getSize())
                at = derived.add(item);
            else
                derived.insert(item, at);
        }
        derivedEnd = at + 1;
        return item;
    }

    /**
     * Appends the derived item named name. An item that isn't new is the one of that name the
     * field already holds, marked used again.
     */
    public CacheValue addDerivedItem(CharBuffer name, boolean isNew)
    {
        CacheValue.Array derived = getDerivedItems();
        if (!isNew)
        {
            for (int i = 0; i < derived.getSize(); i++)
            {
                CacheValue item = derived.get(i);
                if (!item.isUsedIndexFlag() && item.getValueAsCharBuffer(owner.getBookGroup()).toString().equals(name.toString()))
                {
                    item.setUsedIndexFlag();
                    return item;
                }
            }
        }
        CacheValue item = newDerivedItem(name);
        item.setUsedIndexFlag();
        derived.add(item);
        return item;
    }

    private CacheValue newDerivedItem(CharBuffer name)
    {
        PivotFieldGroup item = new PivotFieldGroup(new CharBuffer(name));
        item.setField(this);
        return item;
    }

    /**
     * Numbers the derived items by their position.
     */
    public void setDerivedNames()
    {
        for (int i = 0; i < getDerivedItemCount(); i++)
            groupItems.get(i).setNewIndex(i);
    }

    /**
     * Numbers the values and the derived items after the derived items changed.
     */
    public void updateItems()
    {
        collectValues();
        setDerivedNames();
        modified = true;
    }

    /**
     * Drops the derived items a refresh didn't mark used, and numbers the others.
     */
    public void resetItems()
    {
        for (int i = getDerivedItemCount(); --i >= 0;)
            if (!groupItems.get(i).isUsedIndexFlag())
                groupItems.delete(i, 1);
        setDerivedNames();
    }

    /**
     * Groups the numbers of the field into ranges of increment from start to end; a default bound
     * is taken from the smallest or largest value.
     */
    public void setNumericGrouping(boolean defaultStart, boolean defaultEnd, double start, double end, double increment)
    {
        PivotFieldGroup group = new PivotFieldGroup(name != null ? new CharBuffer(name) : new CharBuffer());
        group.setRange(this, defaultStart, defaultEnd, start, end, increment);
        fieldGroup = group;
        regroup();
    }

    /**
     * Groups the dates of the field by the date parts in flags (see GroupItem.DATE_TYPE_FLAGS):
     * the field itself takes the smallest part, and each larger part becomes a new field of the
     * cache, chained to this one as a member.
     */
    public void setDateGrouping(int flags, boolean defaultStart, boolean defaultEnd, double start, double end, double increment)
        throws com.mirafen.CellException
    {
        owner.fireStartGroup(this);
        GroupItem last = null;
        for (int part = 0; part < GroupItem.DATE_TYPE_FLAGS.length; part++)
        {
            if ((flags & GroupItem.DATE_TYPE_FLAGS[part]) == 0)
                continue;
            CacheField field;
            if (last == null)
                field = this;
            else
            {
                field = owner.newField(false);
                field.setName(new CharBuffer(partName(part)));
                field.sourceField = this;
            }
            GroupItem group = new GroupItem(new CharBuffer(partName(part)), part + 1);
            group.setRange(this, defaultStart, defaultEnd, start, end, increment);
            if (last != null)
                last.setNextMember(field);
            field.fieldGroup = group;
            field.regroup();
            last = group;
        }
        owner.fireCacheChanged();
        owner.fireFinishGroup(this);
    }

    private String partName(int part)
    {
        String[] titles = PivotResources.getResources(owner.getBookGroup()).getStringArray(1073741886);
        return part < titles.length ? titles[part] : Integer.toString(part + 1);
    }

    /**
     * Takes the grouping off the field and drops the fields the grouping made.
     */
    public void removeGrouping()
    {
        if (fieldGroup == null)
            return;
        // A field made by grouping named items is taken off through the field it groups.
        if (sourceField != null && !fieldGroup.isRangeGrouping())
        {
            sourceField.removeGrouping();
            return;
        }
        boolean removed = fieldGroup.getNextMember() != null;
        for (CacheField f = fieldGroup.getNextMember(); f != null;)
        {
            CacheField next = f.fieldGroup != null ? f.fieldGroup.getNextMember() : null;
            f.fieldGroup = null;
            f.setDeleted();
            owner.removeField(f);
            f = next;
        }
        fieldGroup = null;
        groupOfItem = null;
        groupItems = null;
        collectValues();
        try
        {
            // the ranges drop their fields of the removed members
            if (removed)
                owner.fireCacheChanged();
            owner.fireFinishUngroup(this);
        }
        catch (com.mirafen.CellException e)
        {
            // the ranges lay themselves out again when they validate
        }
    }

    // ------------------------------------------------------------------ groups of named items

    /**
     * Puts the given items of the field into a new group of the field made by the grouping (the
     * field's first member, made now when the field has none, with a group of its own for each
     * item). The items leave the groups they were in; a group left empty is dropped.
     */
    public void group(CacheValue.Array selected) throws com.mirafen.CellException
    {
        owner.fireStartGroup(this);
        CacheField field = fieldGroup != null && !fieldGroup.isRangeGrouping() ? fieldGroup.getNextMember() : null;
        if (field == null)
        {
            field = owner.newField(false);
            field.setName(new CharBuffer(name.toString() + "2"));
            field.sourceField = this;
            field.fieldGroup = new PivotFieldGroup(new CharBuffer(field.name));
            field.groupItems = new CacheValue.Array();
            field.regroupItems();
            fieldGroup = new PivotFieldGroup(new CharBuffer(name));
            fieldGroup.setNextMember(field);
        }
        int named = 1;
        for (int i = 0; i < field.groupItems.getSize(); i++)
            if (((PivotFieldGroup) field.groupItems.get(i)).getChildCount() > 1)
                named++;
        PivotFieldGroup group = new PivotFieldGroup(new CharBuffer("Group" + named));
        group.setField(field);
        int at = -1;
        for (int i = 0; i < selected.getSize(); i++)
        {
            PivotFieldGroup old = (PivotFieldGroup) field.namedGroupOf(selected.get(i));
            if (old == null)
                continue;
            old.removeChild(field.childLike(old, selected.get(i)));
            if (at < 0)
                at = field.groupItems.find(old);
            if (old.getChildCount() == 0)
                field.groupItems.delete(field.groupItems.find(old), 1);
            group.addChild(selected.get(i));
        }
        field.groupItems.insert(group, Math.max(0, Math.min(at, field.groupItems.getSize())));
        field.setDerivedNames();
        owner.fireCacheChanged();
        owner.fireFinishGroup(this);
    }

    /**
     * Takes the given items out of their groups into groups of their own; once every group holds
     * one item the grouping is taken off. A grouping of ranges is taken off at once.
     */
    public void ungroup(CacheValue.Array selected) throws com.mirafen.CellException
    {
        CacheField field = fieldGroup != null && !fieldGroup.isRangeGrouping() ? fieldGroup.getNextMember() : null;
        if (field == null)
        {
            removeGrouping();
            return;
        }
        for (int i = 0; i < selected.getSize(); i++)
        {
            PivotFieldGroup old = (PivotFieldGroup) field.namedGroupOf(selected.get(i));
            if (old == null || old.getChildCount() == 1)
                continue;
            old.removeChild(field.childLike(old, selected.get(i)));
            field.groupItems.insert(field.singleGroup(selected.get(i)), field.groupItems.find(old) + 1);
        }
        boolean single = true;
        for (int i = 0; i < field.groupItems.getSize() && single; i++)
            single = ((PivotFieldGroup) field.groupItems.get(i)).getChildCount() == 1;
        if (single)
            removeGrouping();
        else
        {
            field.setDerivedNames();
            owner.fireCacheChanged();
        }
    }

    /**
     * The group of a field made by grouping named items that holds the value (a value of the
     * grouped field, found by its text); null when none does.
     */
    private CacheValue namedGroupOf(CacheValue value)
    {
        String text = value.getValueAsCharBuffer(owner.getBookGroup()).toString();
        for (int i = 0; groupItems != null && i < groupItems.getSize(); i++)
        {
            PivotFieldGroup group = (PivotFieldGroup) groupItems.get(i);
            for (int c = 0; c < group.getChildCount(); c++)
                if (group.getChild(c).getValueAsCharBuffer(owner.getBookGroup()).toString().equals(text))
                    return group;
        }
        return null;
    }

    /** The child of group with the text of value. */
    private CacheValue childLike(PivotFieldGroup group, CacheValue value)
    {
        String text = value.getValueAsCharBuffer(owner.getBookGroup()).toString();
        for (int c = 0; c < group.getChildCount(); c++)
            if (group.getChild(c).getValueAsCharBuffer(owner.getBookGroup()).toString().equals(text))
                return group.getChild(c);
        return value;
    }

    private PivotFieldGroup singleGroup(CacheValue value)
    {
        PivotFieldGroup group = new PivotFieldGroup(new CharBuffer(value.getValueAsCharBuffer(owner.getBookGroup())));
        group.setField(this);
        group.addChild(value);
        return group;
    }

    /**
     * Gives each value of the grouped field that no group holds a group of its own.
     */
    private void regroupItems()
    {
        if (sourceField == null)
            return;
        for (int i = 0; i < sourceField.items.getSize(); i++)
            if (namedGroupOf(sourceField.items.get(i)) == null)
                groupItems.add(singleGroup(sourceField.items.get(i)));
        setDerivedNames();
    }

    /**
     * Builds the group items from the values of the base field. Default bounds follow the
     * smallest and largest number.
     */
    private void regroup()
    {
        if (!fieldGroup.isRangeGrouping())
        {
            regroupItems();
            return;
        }
        CacheField base = sourceField != null ? sourceField : this;
        CacheValue.Array values = base.items;
        base.collectValues();
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < values.getSize(); i++)
        {
            CacheValue v = values.get(i);
            if (v.isNumeric())
            {
                min = Math.min(min, v.getDoubleValue());
                max = Math.max(max, v.getDoubleValue());
            }
        }
        if (min != Double.POSITIVE_INFINITY)
            fieldGroup.setBounds(fieldGroup.useDefaultInitialValue() ? min : fieldGroup.getInitialValue(),
                    fieldGroup.useDefaultFinalValue() ? max : fieldGroup.getFinalValue());
        HashMap<String, PivotFieldGroup> groups = new HashMap<String, PivotFieldGroup>();
        groupItems = new CacheValue.Array();
        CacheValue[] map = new CacheValue[values.getSize()];
        for (int i = 0; i < values.getSize(); i++)
        {
            CacheValue v = values.get(i);
            if (!v.isNumeric())
            {
                map[i] = v;
                continue;
            }
            String label = fieldGroup.groupName(owner.getBookGroup(), v.getDoubleValue());
            PivotFieldGroup g = groups.get(label);
            if (g == null)
            {
                g = new PivotFieldGroup(new CharBuffer(label));
                g.setField(this);
                groups.put(label, g);
                groupItems.add(g);
            }
            g.addChild(v);
            map[i] = g;
        }
        for (int i = 0; i < groupItems.getSize(); i++)
            groupItems.get(i).setNewIndex(i);
        groupOfItem = base == this ? map : null;
    }

    private CacheValue groupOf(CacheValue value)
    {
        if (!fieldGroup.isRangeGrouping())
        {
            CacheValue group = namedGroupOf(value);
            return group != null ? group : value;
        }
        if (!value.isNumeric())
            return value;
        String label = fieldGroup.groupName(owner.getBookGroup(), value.getDoubleValue());
        for (int i = 0; i < shownItems().getSize(); i++)
        {
            CacheValue item = shownItems().get(i);
            if (item instanceof PivotFieldGroup && ((PivotFieldGroup) item).getBuffer().toString().equals(label))
                return item;
        }
        return value;
    }

    // ------------------------------------------------------------------ what a file writes

    public int getIndex()
    {
        return getLegacyNewIndex();
    }

    public ValueFormat getNumberFormat()
    {
        return valueFormat;
    }

    /**
     * Numbers the items before they are written.
     */
    public void prepare()
    {
        collectValues();
    }

    public boolean hasFormula()
    {
        return isFormulaField();
    }

    /**
     * The formula of a calculated field as the file writes it, without '='.
     */
    public String getFormula00()
    {
        if (!(this instanceof DataItemFormula) || ((DataItemFormula) this).getFormulaField() == null)
            return null;
        Formula.Field formula = ((DataItemFormula) this).getFormulaField();
        IndexTokenParser parser = new IndexTokenParser(owner, false);
        String text = formula.toText(parser, owner.getBookGroup().getBasicLocaleInfo()).toString();
        return text.startsWith("=") ? text.substring(1) : text;
    }

    /**
     * The field keeps a list of its values: fields of the source do, calculated fields don't.
     */
    public boolean hasSharedItems()
    {
        return !isFormulaField();
    }

    /**
     * A field of the source, as opposed to a field a grouping made.
     */
    public boolean isSourceField()
    {
        return sourceField == null;
    }

    /**
     * The next field of the same grouping, and its position.
     */
    public boolean hasParent()
    {
        return fieldGroup != null && fieldGroup.getNextMember() != null;
    }

    public int getParent()
    {
        return hasParent() ? fieldGroup.getNextMember().getLegacyNewIndex() : -1;
    }

    /**
     * The position of the field whose values are grouped.
     */
    public int getBase00()
    {
        return (sourceField != null ? sourceField : this).getLegacyNewIndex();
    }

    public boolean isDateGroup()
    {
        return fieldGroup instanceof GroupItem || dateGroup;
    }

    /**
     * Marks the field as grouped by the date parts of its base field (a DateGroupField).
     */
    public void setDateGroup(boolean dateGroup)
    {
        this.dateGroup = dateGroup;
    }

    /**
     * A grouping of named items rather than of ranges of values.
     */
    public boolean isTextGroup()
    {
        return fieldGroup != null && !fieldGroup.isRangeGrouping();
    }

    /**
     * The date part of a date grouping, counted from 0 for seconds to 6 for years.
     */
    public int getGroupBy()
    {
        return fieldGroup instanceof GroupItem ? ((GroupItem) fieldGroup).getDateType() - 1 : -1;
    }

    public double getGroupInterval()
    {
        return fieldGroup != null ? fieldGroup.getIncrement() : 1.0;
    }

    public boolean wantAutoStart()
    {
        return fieldGroup != null && fieldGroup.useDefaultInitialValue();
    }

    public boolean wantAutoEnd()
    {
        return fieldGroup != null && fieldGroup.useDefaultFinalValue();
    }

    public double getStartNum()
    {
        return fieldGroup != null ? fieldGroup.getInitialValue() : getMinValue();
    }

    public double getEndNum()
    {
        return fieldGroup != null ? fieldGroup.getFinalValue() : getMaxValue();
    }

    public java.util.Calendar getStartDate()
    {
        return calendar(getStartNum());
    }

    public java.util.Calendar getEndDate()
    {
        return calendar(getEndNum());
    }

    private static java.util.Calendar calendar(double serial)
    {
        int[] p = DateTimeValue.toParts(serial);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
        return c;
    }

    /**
     * The group of each item of the base field, by the position of the group.
     */
    public int getDiscreteItemCount()
    {
        return groupOfItem != null ? groupOfItem.length : 0;
    }

    public int getDiscreteItem(int index)
    {
        return groupOfItem[index].getLegacyNewIndex();
    }

    public int getGroupLabelCount()
    {
        return groupItems != null ? groupItems.getSize() : 0;
    }

    public CacheValue getGroupLabel(int index)
    {
        return groupItems.get(index);
    }

    private boolean contains(Class<?> kind)
    {
        for (int i = 0; i < items.getSize(); i++)
            if (kind.isInstance(items.get(i)))
                return true;
        return false;
    }

    public boolean containsBlank()
    {
        return contains(EmptyPivotValue.class);
    }

    public boolean containsDate()
    {
        return contains(DateTimeValue.class);
    }

    public boolean containsNumber()
    {
        return contains(NumberValue.class);
    }

    public boolean containsString()
    {
        return contains(Calculated.class);
    }

    /**
     * True when every number is a whole number.
     */
    public boolean containsInteger()
    {
        boolean any = false;
        for (int i = 0; i < items.getSize(); i++)
        {
            CacheValue v = items.get(i);
            if (v instanceof NumberValue)
            {
                if (v.getDoubleValue() != Math.rint(v.getDoubleValue()))
                    return false;
                any = true;
            }
        }
        return any;
    }

    public boolean containsNonDate()
    {
        for (int i = 0; i < items.getSize(); i++)
            if (!(items.get(i) instanceof DateTimeValue))
                return true;
        return items.getSize() == 0;
    }

    /**
     * True when the field holds texts, or anything besides numbers and dates.
     */
    public boolean containsSemiMixedTypes()
    {
        for (int i = 0; i < items.getSize(); i++)
        {
            CacheValue v = items.get(i);
            if (!(v instanceof NumberValue) && !(v instanceof DateTimeValue))
                return true;
        }
        return items.getSize() == 0;
    }

    /**
     * True when the values are of more than one kind, empty cells aside.
     */
    public boolean containsMixedTypes()
    {
        Class<?> kind = null;
        for (int i = 0; i < items.getSize(); i++)
        {
            CacheValue v = items.get(i);
            if (v instanceof EmptyPivotValue)
                continue;
            if (kind == null)
                kind = v.getClass();
            else if (kind != v.getClass())
                return true;
        }
        return false;
    }

    public double getMinValue()
    {
        double min = Double.NaN;
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isNumeric() && !(items.get(i).getDoubleValue() >= min))
                min = items.get(i).getDoubleValue();
        return min;
    }

    public double getMaxValue()
    {
        double max = Double.NaN;
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isNumeric() && !(items.get(i).getDoubleValue() <= max))
                max = items.get(i).getDoubleValue();
        return max;
    }

    /**
     * The first and last date, as the file writes them (yyyy-mm-ddThh:mm:ss).
     */
    public String getMinDate()
    {
        return isoDate(getMinValue());
    }

    public String getMaxDate()
    {
        return isoDate(getMaxValue());
    }

    private static String isoDate(double serial)
    {
        int[] p = DateTimeValue.toParts(serial);
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d", p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    /**
     * An error value of a cell of the source.
     */
    private static class ErrorItem extends CacheValue
    {
        private final short code;

        ErrorItem(short code)
        {
            this.code = code;
        }

        public Copyable sharedNewInstance(ComputeContext context)
        {
            return new ErrorItem(code);
        }

        protected Object getKey()
        {
            return null;
        }

        public int compare(CopySource other)
        {
            return other instanceof ErrorItem ? code - ((ErrorItem) other).code : 1;
        }

        protected CharBuffer getValueAsCharBuffer(CellGroup group)
        {
            return new CharBuffer(ERROR_TEXTS[Math.max(0, Math.min(code, ERROR_TEXTS.length - 1))]);
        }

        protected void getValueInValue(CellValue value)
        {
            value.setError(code);
        }

        protected int getSortingPriority()
        {
            return 4;
        }

        protected int compare(CellGroup group, CacheValue other, boolean sortNumericStringAsNumber, boolean caseSensitive)
        {
            int d = code - ((ErrorItem) other).code;
            return d < 0 ? -1 : (d > 0 ? 1 : 0);
        }

        private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
    }

    /**
     * The fields of a cache, found by name.
     */
    public static class Array extends com.mirafen.util.Array
    {
        public Array()
        {
            super(CacheField.class);
        }

        public CacheField getField(int index)
        {
            return (CacheField) getObject(index);
        }

        public int indexOf(CharBuffer name)
        {
            return indexOf(name, -1);
        }

        /**
         * The first field after position after whose name is name, ignoring case, or -1.
         */
        public int indexOf(CharBuffer name, int after)
        {
            for (int i = after + 1; i < getSize(); i++)
            {
                CharBuffer n = getField(i).getName();
                if (n != null && n.toString().equalsIgnoreCase(name.toString()))
                    return i;
            }
            return -1;
        }

        public void setNewIndexToUnused()
        {
            for (int i = 0; i < getSize(); i++)
                getField(i).setUnusedIndexFlag();
        }

        public void setNewIndexToIdentity()
        {
            for (int i = 0; i < getSize(); i++)
                getField(i).setNewIndex(i);
        }

        /**
         * Drops, from position from on, the fields no column of the refresh took and that are no
         * formula fields; a field a date grouping made goes with the field it groups.
         */
        public void compact(int from)
        {
            for (int i = getSize(); --i >= from;)
            {
                CacheField f = getField(i);
                CacheField column = f.isDerived() ? f.getSourceField() : f;
                if (!column.isUsedIndexFlag() && !column.isUninitializedIndexFlag() && !f.isFormulaField())
                {
                    f.setDeleted();
                    delete(i, 1);
                }
            }
        }
    }
}
