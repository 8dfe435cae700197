package pivot;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ValueFormat;

/**
 * A row, column or page field of a pivot range, over one cache field. It keeps an item for each
 * value of the cache field, in the order the range shows them, with how each is shown (hidden,
 * collapsed, renamed), and the field's subtotals and display options.
 */
public class FieldItems extends PivotFieldBase
{
    /**
     * The field behind an API wrapper, for the callers that hold fields with items.
     */
    public static FieldItems fromAPI(PivotFieldApi pivotField)
    {
        return (FieldItems) PivotFieldBase.fromAPI(pivotField);
    }

    private final CacheField cacheField;
    private final ItemRef.Array items = new ItemRef.Array();
    private ItemRef pageItem;
    private ItemRef currentItem;

    /**
     * Subtotal flags, by the value of FieldSettings.EFunctionType.
     */
    private final boolean[] subtotals = new boolean[11];
    private boolean defaultSubtotal = true;

    private boolean inDataArea;
    private boolean showDropDowns = true;
    private boolean hasHiddenLevel;
    private boolean compact = true;
    private boolean allItemsExpanded;
    private boolean outline = true;
    private boolean topSubtotals = true;
    private boolean allowDragToRow = true;
    private boolean allowDragToColumn = true;
    private boolean allowMultipleItemsSelection;
    private boolean allowDragToPage = true;
    private boolean allowDragToData = true;
    private boolean allowDragOff = true;
    private boolean allItemsShown = true;
    private boolean blankRows;
    private boolean serverField;
    private boolean insertPageBreak;
    private boolean autoShow;
    private boolean topAutoShow = true;
    private boolean newItemsHidden;
    private boolean measureFilter;
    private boolean newItemsInFilter;
    private int itemPageCount = 10;
    private boolean dataSourceOrder;
    private boolean nonAutoSortDefault;
    private boolean showPropertyCell;
    private boolean showPropertyTip;
    private boolean layoutFlag;
    private boolean nameFlag;
    private boolean outlineFlag;
    private boolean visibleField = true;
    private boolean used;
    private int formulaPosition = -1;
    /**
     * 0 keeps the order the items were given in, 1 sorts them ascending, 2 descending.
     */
    private short sortType = 1;
    private int autoShowRankBy = -1;
    /**
     * The data field the items are sorted by, as its index and as read from a file; -1 none.
     */
    private int autoSortBy = -1;
    private PivotFieldBase autoSortField;
    private PivotFieldBase autoShowField;
    private int numFmtId;
    private String subtotalCaption;
    private String uniqueMemberProperty;

    protected FieldItems(PivotRangeImpl table, CacheField cacheField)
    {
        super(table, cacheField.getName() != null ? new CharBuffer(cacheField.getName()) : null);
        this.cacheField = cacheField;
    }

    /**
     * A field read from a file: position is its place in the file's field list, formulaName the
     * name of its calculated field, if it is one.
     */
    protected FieldItems(PivotRangeImpl table, CacheField cacheField, int position, CharBuffer formulaName)
    {
        super(table, formulaName != null ? new CharBuffer(formulaName)
                : cacheField.getName() != null ? new CharBuffer(cacheField.getName()) : null);
        this.cacheField = cacheField;
        this.formulaPosition = position;
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new FieldItems((PivotRangeImpl) getTable().getDstCopy(context), (CacheField) cacheField.getDstCopy(context));
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        FieldItems src = (FieldItems) source;
        super.sharedCopy(source, context);
        items.clear();
        for (int i = 0; i < src.items.getSize(); i++)
            items.add(src.items.get(i).getDstCopy(context));
        pageItem = src.pageItem != null ? (ItemRef) src.pageItem.getDstCopy(context) : null;
        System.arraycopy(src.subtotals, 0, subtotals, 0, subtotals.length);
        defaultSubtotal = src.defaultSubtotal;
        inDataArea = src.inDataArea;
        showDropDowns = src.showDropDowns;
        compact = src.compact;
        outline = src.outline;
        topSubtotals = src.topSubtotals;
        allItemsShown = src.allItemsShown;
        blankRows = src.blankRows;
        insertPageBreak = src.insertPageBreak;
        autoShow = src.autoShow;
        topAutoShow = src.topAutoShow;
        newItemsHidden = src.newItemsHidden;
        itemPageCount = src.itemPageCount;
        dataSourceOrder = src.dataSourceOrder;
        layoutFlag = src.layoutFlag;
        nameFlag = src.nameFlag;
        outlineFlag = src.outlineFlag;
        visibleField = src.visibleField;
    }

    // ------------------------------------------------------------------ field

    public CacheField getCacheField()
    {
        return cacheField;
    }

    /**
     * The field of the cache this field shows.
     */
    public CacheField getField()
    {
        return cacheField;
    }

    public PivotRangeImpl getRange()
    {
        return getTable();
    }

    public PivotArea getArea()
    {
        return getArea2();
    }

    public boolean isFormulaField()
    {
        return cacheField.isFormulaField();
    }

    public boolean isCalculated()
    {
        return isFormulaField();
    }

    /**
     * A field is active while it stands in an area or feeds a data field.
     */
    public boolean isActive()
    {
        return getArea2() != null || getSummaryCount2() > 0;
    }

    protected CharBuffer getSourceName()
    {
        return cacheField.getName();
    }

    public ValueFormat getValueFormat()
    {
        return cacheField.getValueFormat();
    }

    public boolean hasValueFormat()
    {
        return cacheField.getValueFormat() != null;
    }

    /**
     * True when some item of the field holds something other than a number or an empty cell.
     */
    public boolean isNonNumeric()
    {
        for (int i = 0; i < cacheField.getItemCount(); i++)
        {
            CacheValue v = cacheField.getItem(i);
            if (!v.isNumeric() && !(v instanceof EmptyPivotValue))
                return true;
        }
        return false;
    }

    protected boolean isNumeric2()
    {
        return !isNonNumeric();
    }

    protected boolean isGrouped2()
    {
        return cacheField.isGrouped();
    }

    protected PivotFieldBase getGroupBase()
    {
        Ref parent = getParentRef();
        return parent != null ? parent.getOwner() : null;
    }

    /**
     * Switches the subtotals of the field on (automatic) or off.
     */
    public void setShowTotals(boolean show)
    {
        setSubtotalType(show ? FieldSettings.ESubtotalType.eAutomatic : FieldSettings.ESubtotalType.eNone);
    }

    /**
     * For a field made by a grouping, the field whose values it groups.
     */
    public Ref getParentRef()
    {
        CacheField source = cacheField.getSourceField();
        FieldItems parent = source != null ? getTable().findFieldFor(source) : null;
        return parent != null ? new Ref(parent) : null;
    }

    /**
     * The field at the root of the grouping this field stems from; the field itself when it
     * stems from none.
     */
    public Ref getOrigin()
    {
        FieldItems field = this;
        for (Ref parent = getParentRef(); parent != null; parent = parent.getOwner().getParentRef())
            field = parent.getOwner();
        return new Ref(field);
    }

    // ------------------------------------------------------------------ items

    public int getItemCount()
    {
        return items.getSize();
    }

    protected int getItemCount2()
    {
        return items.getSize();
    }

    public ItemRef getItem(int index)
    {
        return items.get(index);
    }

    public ItemRef itemAt(int index)
    {
        return items.get(index);
    }

    public ItemRef getItemRef(int index)
    {
        return items.get(index);
    }

    public PivotItem getAbstractItem(int index)
    {
        return items.get(index);
    }

    /**
     * The item showing the cache item with this index, or null.
     */
    public ItemRef findItemRef(int cacheIndex)
    {
        for (int i = 0; i < items.getSize(); i++)
        {
            ItemRef item = items.get(i);
            if (item.getValue() != null && item.getValue().getLegacyNewIndex() == cacheIndex)
                return item;
        }
        return null;
    }

    public ItemRef getItemForIndex(int cacheIndex)
    {
        return findItemRef(cacheIndex);
    }

    /**
     * The item showing value; a value the field has no item for yet gets one.
     */
    public ItemRef findItem(CacheValue value)
    {
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).getValue() == value)
                return items.get(i);
        ItemRef item = new ItemRef(this, ItemRef.eData, value);
        item.setIsHidden(newItemsHidden);
        items.add(item);
        return item;
    }

    protected PivotItem findItem(CharBuffer name)
    {
        int index = indexOfItem(name);
        return index >= 0 ? items.get(index) : null;
    }

    public int indexOfItem(CharBuffer name)
    {
        for (int i = 0; i < items.getSize(); i++)
        {
            CharBuffer n = items.get(i).getName();
            if (n != null && n.toString().equalsIgnoreCase(name.toString()))
                return i;
        }
        return -1;
    }

    public int indexOf(CharBuffer name)
    {
        return indexOfItem(name);
    }

    /**
     * The position of the item that shows value, as a formula names an item by a cell value.
     */
    public int indexOfItem(com.mirafen.util.DS value)
    {
        CharBuffer text = new CharBuffer();
        value.getText(text, getGroup());
        return indexOfItem(text);
    }

    protected int indexOfItem(PivotItem item)
    {
        return items.find(item);
    }

    /**
     * Adds an item read from a file: a data item shows the cache item cacheIndex, the other types
     * are subtotal and special lines.
     */
    public ItemRef makeItem(short type, int cacheIndex)
    {
        CacheValue value = type == ItemRef.eData && cacheIndex < cacheField.getItemCount() ? cacheField.getItem(cacheIndex) : null;
        ItemRef item = new ItemRef(this, type, value);
        if (type == ItemRef.eData && value == null)
            item.setIsMissing(true);
        items.add(item);
        return item;
    }

    public void removeItem(ItemRef item)
    {
        if (item == pageItem)
            pageItem = null;
        items.remove(item);
    }

    protected void moveItem(ItemRef item, int position) throws CellException
    {
        int from = items.find(item);
        if (from < 0)
            return;
        if (position < 0 || position >= items.getSize())
            position = items.getSize() - 1;
        if (from != position)
        {
            items.delete(from, 1);
            items.insert(item, position);
            dataSourceOrder = true;
            update();
        }
    }

    public int getHiddenItemCount()
    {
        int count = 0;
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isHidden())
                count++;
        return count;
    }

    /**
     * True when no item of the field shows its detail.
     */
    public boolean isCollapsed()
    {
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isShowingDetail())
                return false;
        return items.getSize() > 0;
    }

    /**
     * Brings the items in line with the cache field: each value gets an item, items whose value is
     * gone are marked missing, and the items are sorted by value unless the field keeps the order
     * of the source or the user's order.
     */
    public void prepare()
    {
        for (int i = 0; i < items.getSize(); i++)
        {
            ItemRef item = items.get(i);
            if (item.getType() == ItemRef.eData)
                item.setIsMissing(item.getValue() == null || item.getValue().getLegacyNewIndex() < 0
                        || item.getValue().getLegacyNewIndex() >= cacheField.getItemCount()
                        || cacheField.getItem(item.getValue().getLegacyNewIndex()) != item.getValue());
        }
        for (int i = 0; i < cacheField.getItemCount(); i++)
            findItem(cacheField.getItem(i));
        if (!dataSourceOrder && sortType != 0)
            sortItems();
    }

    private void sortItems()
    {
        final boolean descending = sortType == 2;
        final com.mirafen.util.CellGroup group = getGroup();
        java.util.ArrayList<ItemRef> list = new java.util.ArrayList<ItemRef>();
        for (int i = 0; i < items.getSize(); i++)
            list.add(items.get(i));
        java.util.Collections.sort(list, new java.util.Comparator<ItemRef>()
        {
            public int compare(ItemRef a, ItemRef b)
            {
                if (a.getValue() == null || b.getValue() == null)
                    return a.getValue() == null ? (b.getValue() == null ? 0 : 1) : -1;
                int c = CacheValue.compareValues(group, a.getValue(), b.getValue(), false, false);
                return descending ? -c : c;
            }
        });
        items.clear();
        for (int i = 0; i < list.size(); i++)
            items.add(list.get(i));
    }

    /**
     * Brings the items in line with the cache after it changed. With clear the items are dropped,
     * and with them the hidden items and the page item; else each item keeps what was chosen on it,
     * and only the items whose value left the cache go. With resetOrder the field sorts its items
     * again.
     */
    public void reset(boolean clear, boolean resetOrder)
    {
        if (clear)
        {
            items.clear();
            pageItem = null;
        }
        for (int i = items.getSize(); --i >= 0;)
        {
            ItemRef item = items.get(i);
            CacheValue value = item.getValue();
            if (item.getType() == ItemRef.eData && value != null && (value.getLegacyNewIndex() < 0
                    || value.getLegacyNewIndex() >= cacheField.getItemCount() || cacheField.getItem(value.getLegacyNewIndex()) != value))
                removeItem(item);
        }
        if (resetOrder)
            dataSourceOrder = false;
        prepare();
    }

    /**
     * After the field was grouped or ungrouped, its items follow the new values.
     */
    public void refreshGroup()
    {
        reset(false, true);
        update();
    }

    public void removeGrouping()
    {
        cacheField.removeGrouping();
        refreshGroup();
    }

    /**
     * Points the items read from a file at the values of the cache and fills in the values the
     * file did not list.
     */
    public void finishRead()
    {
        prepare();
    }

    /**
     * Tells the cache that the range uses this field, and marks the items the range uses.
     */
    public void markUsed(PivotRangeImpl range)
    {
        used = isActive() || getHiddenItemCount() > 0;
        if (used)
        {
            cacheField.setUsedByTable(true);
            cacheField.setHasUsedItems(true);
        }
    }

    public void setUsed()
    {
        super.setUsed();
        used = true;
        cacheField.setUsedByTable(true);
    }

    public void update()
    {
        getTable().update();
    }

    public void dispose()
    {
        release();
        items.clear();
        pageItem = null;
        setDeleted();
    }

    // ------------------------------------------------------------------ page and selection

    /**
     * The item a page field shows, or null when it shows all items.
     */
    public ItemRef getSelectedItem()
    {
        return pageItem;
    }

    /**
     * The page item under the page area's names: the item shown, null for all items; set as the
     * field enters or leaves the page area.
     */
    public ItemRef getCacheInfo()
    {
        return pageItem;
    }

    public void setItemInfo(ItemRef item)
    {
        pageItem = item;
    }

    public ItemRef getItemAt(int index)
    {
        return getItem(index);
    }

    protected ItemRef getPageItem() throws PivotTableException
    {
        checkInPage();
        return pageItem;
    }

    protected void setPageItem(ItemRef item) throws PivotTableException
    {
        checkInPage();
        if (item != null && items.find(item) < 0)
            throw new PivotTableException(PivotTableException.eNotAnItem);
        pageItem = item;
        update();
    }

    protected void setPageByName(String name) throws PivotTableException
    {
        checkInPage();
        PivotItem item = name != null ? findItem(new CharBuffer(name)) : null;
        if (name != null && item == null)
            throw new PivotTableException(PivotTableException.eNotAnItem);
        pageItem = (ItemRef) item;
        update();
    }

    protected PivotItem.Array getPageItemArray() throws PivotTableException
    {
        checkInPage();
        PivotItem.Array array = new PivotItem.Array();
        for (int i = 0; i < items.getSize(); i++)
        {
            ItemRef item = items.get(i);
            if (pageItem == null ? !item.isHidden() : item == pageItem)
                array.add(item);
        }
        return array;
    }

    private void checkInPage() throws PivotTableException
    {
        if (getArea2() == null || getArea2().getType() != 3)
            throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
    }

    /**
     * The item of this field at the cell the selection started from.
     */
    public ItemRef getCurrentItem()
    {
        return currentItem != null ? currentItem : pageItem;
    }

    public void setCurrentItem(ItemRef item)
    {
        currentItem = item;
    }

    // ------------------------------------------------------------------ subtotals

    public int getSubtotalCount()
    {
        if (defaultSubtotal)
            return 1;
        int count = 0;
        for (int i = 0; i < subtotals.length; i++)
            if (subtotals[i])
                count++;
        return count;
    }

    public FieldSettings.ESubtotalType getSubtotalType()
    {
        if (defaultSubtotal)
            return FieldSettings.ESubtotalType.eAutomatic;
        return getSubtotalCount() == 0 ? FieldSettings.ESubtotalType.eNone : FieldSettings.ESubtotalType.eCustom;
    }

    /**
     * The function of the field's subtotal: the first chosen, or for the automatic subtotal the
     * sum of numbers and the count of anything else.
     */
    public DataFunction getFunction()
    {
        if (!defaultSubtotal)
            for (int i = 0; i < subtotals.length; i++)
                if (subtotals[i])
                    return DataFunction.forType(FUNCTIONS[i]);
        return DataFunction.forType(isNonNumeric() ? FieldSettings.EFunctionType.eCount : FieldSettings.EFunctionType.eSum);
    }

    private static final FieldSettings.EFunctionType[] FUNCTIONS = {
        FieldSettings.EFunctionType.eSum, FieldSettings.EFunctionType.eCount, FieldSettings.EFunctionType.eAverage,
        FieldSettings.EFunctionType.eMax, FieldSettings.EFunctionType.eMin, FieldSettings.EFunctionType.eProduct,
        FieldSettings.EFunctionType.eCountNums, FieldSettings.EFunctionType.eStdDev, FieldSettings.EFunctionType.eStdDevp,
        FieldSettings.EFunctionType.eVar, FieldSettings.EFunctionType.eVarp };

    public void setWantDefaultSubtotal(boolean on)
    {
        defaultSubtotal = on;
    }

    /**
     * None, the automatic subtotal, or the custom ones that setSubtotal turns on.
     */
    public void setSubtotalType(FieldSettings.ESubtotalType type)
    {
        defaultSubtotal = type == FieldSettings.ESubtotalType.eAutomatic;
        if (type != FieldSettings.ESubtotalType.eCustom)
            java.util.Arrays.fill(subtotals, false);
    }

    /**
     * Turns a custom subtotal on or off, by the value of FieldSettings.EFunctionType.
     */
    public void setSubtotal(int function, boolean on)
    {
        subtotals[function] = on;
    }

    public void setWantSumSubtotal(boolean on)
    {
        subtotals[0] = on;
    }

    public void setWantCountASubtotal(boolean on)
    {
        subtotals[1] = on;
    }

    public void setWantAverageSubtotal(boolean on)
    {
        subtotals[2] = on;
    }

    public void setWantMaxSubtotal(boolean on)
    {
        subtotals[3] = on;
    }

    public void setWantMinSubtotal(boolean on)
    {
        subtotals[4] = on;
    }

    public void setWantProductSubtotal(boolean on)
    {
        subtotals[5] = on;
    }

    public void setWantCountSubtotal(boolean on)
    {
        subtotals[6] = on;
    }

    public void setWantStdDevSubtotal(boolean on)
    {
        subtotals[7] = on;
    }

    public void setWantStdDevPSubtotal(boolean on)
    {
        subtotals[8] = on;
    }

    public void setWantVarSubtotal(boolean on)
    {
        subtotals[9] = on;
    }

    public void setWantVarPSubtotal(boolean on)
    {
        subtotals[10] = on;
    }

    protected FieldSettingsData getFieldSettings2()
    {
        FieldSettingsData data = new FieldSettingsData(getNameString());
        data.setAutomaticSubtotal(defaultSubtotal);
        for (int i = 0; i < subtotals.length; i++)
            data.setSubtotal(FUNCTIONS[i], subtotals[i]);
        data.setShowAllItems(allItemsShown);
        return data;
    }

    protected void setFieldSettingsData(FieldSettingsData settings) throws CellException
    {
        CharBuffer name = new CharBuffer(settings.getName());
        checkName(name);
        setName(name);
        defaultSubtotal = settings.isAutomaticSubtotal();
        for (int i = 0; i < subtotals.length; i++)
            subtotals[i] = settings.hasSubtotal(FUNCTIONS[i]);
        allItemsShown = settings.isShowAllItems();
        update();
    }

    // ------------------------------------------------------------------ data fields of this field

    protected int getSummaryCount2()
    {
        DataFieldArea area = getTable().dataFieldAreaGetter();
        int count = 0;
        for (int i = 0; i < area.getDataFieldCount(); i++)
            if (area.getDataField(i).getSourceField() == this)
                count++;
        return count;
    }

    protected PivotSummary getSummaryField(int index)
    {
        DataFieldArea area = getTable().dataFieldAreaGetter();
        for (int i = 0; i < area.getDataFieldCount(); i++)
            if (area.getDataField(i).getSourceField() == this && index-- == 0)
                return area.getDataField(i);
        throw new IndexOutOfBoundsException();
    }

    // ------------------------------------------------------------------ grouping and calculated items

    protected GroupingSettings createFieldGroupDef2()
    {
        boolean dates = cacheField.getItemCount() > 0 && cacheField.getItem(0) instanceof DateTimeValue;
        GroupingSettings settings = (GroupingSettings) (dates ? GroupingSettings.createDateGrouping(getGroup())
                : GroupingSettings.createNumericGrouping(getGroup()));
        settings.readSettings(this);
        return settings;
    }

    protected GroupingSettings getFieldGroupDef2()
    {
        return cacheField.isGrouped() ? createFieldGroupDef2() : null;
    }

    protected void setFieldGroupDef(GroupingSettings fieldGroupDef) throws CellException
    {
        fieldGroupDef.writeSettings(this);
        refreshGroup();
    }

    protected void checkCanAddCalculatedItem2() throws PivotTableException
    {
        if (cacheField.isGrouped())
            throw new PivotTableException(PivotTableException.eMustUngroup);
        if (!defaultSubtotal && getSubtotalCount() > 0)
            throw new PivotTableException(PivotTableException.eCannotUseCustomSubtotals);
    }

    protected ItemRef createCalculatedItem(String name, String formulaData, LocaleInfo info) throws CellException
    {
        checkCanAddCalculatedItem2();
        CharBuffer itemName = new CharBuffer(name);
        if (indexOfItem(itemName) >= 0)
            throw new InvalidNameException(InvalidNameException.eDuplicateItemName);
        Calculated value = cacheField.addCalculatedItem(itemName);
        ItemRef item = new ItemRef(this, ItemRef.eData, value);
        item.setIsCalculated(true);
        items.add(item);
        // A formula the parser refuses leaves no item behind.
        try
        {
            item.setFormula(formulaData, info);
        }
        catch (CellException e)
        {
            removeItem(item);
            cacheField.removeCalculatedItem(value);
            throw e;
        }
        return item;
    }

    protected int getCalculatedItemCount2()
    {
        int count = 0;
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isCalculatedItem())
                count++;
        return count;
    }

    protected ItemRef getCalculatedItem(int index) throws PivotTableException
    {
        for (int i = 0; i < items.getSize(); i++)
            if (items.get(i).isCalculatedItem() && index-- == 0)
                return items.get(i);
        throw new PivotTableException(PivotTableException.eFieldNotCalcItem);
    }

    protected boolean hasCalculatedItem2()
    {
        return getCalculatedItemCount2() > 0;
    }

    protected void removeCalculatedItem(String name) throws CellException
    {
        PivotItem item = findItem(new CharBuffer(name));
        if (!(item instanceof ItemRef) || !((ItemRef) item).isCalculatedItem())
            throw new PivotTableException(PivotTableException.eFieldNotCalcItem);
        removeItem((ItemRef) item);
        if (((ItemRef) item).getCalcRule() != null)
            cacheField.getOwner().getCalcNameList().removeRule(((ItemRef) item).getCalcRule());
        cacheField.removeCalculatedItem((Calculated) ((ItemRef) item).getValue());
        update();
    }

    // ------------------------------------------------------------------ PivotFieldBase

    boolean isVisibleOnSheet()
    {
        return visibleField && getArea2() != null;
    }

    /**
     * Takes the field's filter button off the sheet.
     */
    protected void release()
    {
        try
        {
            clearDuplicateField();
        }
        catch (CellException e)
        {
            // the button is gone with its sheet
        }
    }

    /**
     * Marks every item: a selection of the whole field takes them all.
     */
    void onMoveBegin()
    {
        for (int i = 0; i < items.getSize(); i++)
            items.get(i).setHit();
    }

    /**
     * Clears the marks of the items, before the items of a selection are marked.
     */
    void onMoveEnd()
    {
        for (int i = 0; i < items.getSize(); i++)
            items.get(i).clearHit();
    }

    public boolean setHitItems(int hit)
    {
        boolean any = false;
        for (int i = 0; i < items.getSize(); i++)
        {
            if (items.get(i).isHit())
            {
                any = true;
                break;
            }
        }
        setHit(hit);
        return any;
    }

    protected void bindTable(PivotRangeImpl table)
    {
        markUsed(table);
    }

    protected boolean canAddToRowArea()
    {
        return allowDragToRow && !isFormulaField();
    }

    protected boolean canAddToDataArea()
    {
        return allowDragToData;
    }

    protected boolean canAddToColumnArea()
    {
        return allowDragToColumn && !isFormulaField();
    }

    protected boolean canAddToPageArea()
    {
        return allowDragToPage && !isFormulaField();
    }

    protected boolean canAddToNoArea()
    {
        return allowDragOff;
    }

    // ------------------------------------------------------------------ layout flags

    public void setLayoutFlag(boolean on)
    {
        layoutFlag = on;
    }

    public boolean getLayoutFlag()
    {
        return layoutFlag;
    }

    public void setNameFlag(boolean on)
    {
        nameFlag = on;
    }

    public boolean getNameFlag()
    {
        return nameFlag;
    }

    public void setOutlineFlag(boolean on)
    {
        outlineFlag = on;
    }

    public boolean getOutlineFlag()
    {
        return outlineFlag;
    }

    public void setVisibleField(boolean on)
    {
        visibleField = on;
    }

    public boolean wantAutoShow()
    {
        return autoShow;
    }

    public void setAutoShow(boolean on)
    {
        autoShow = on;
    }

    public boolean wantTopAutoShow()
    {
        return topAutoShow;
    }

    public void setWantTopAutoShow(boolean on)
    {
        topAutoShow = on;
    }

    public boolean wantTopSubtotals()
    {
        return topSubtotals;
    }

    public void setWantTopSubtotals(boolean on)
    {
        topSubtotals = on;
    }

    public boolean wantAllItemsShown()
    {
        return allItemsShown;
    }

    public void setWantAllItemsShown(boolean on)
    {
        allItemsShown = on;
    }

    public boolean wantBlankRows()
    {
        return blankRows;
    }

    public void setWantBlankRows(boolean on)
    {
        blankRows = on;
    }

    public boolean wantCompact()
    {
        return compact;
    }

    public void setWantCompact(boolean on)
    {
        compact = on;
    }

    public boolean wantOutline()
    {
        return outline;
    }

    public void setWantOutline(boolean on)
    {
        outline = on;
    }

    public boolean wantDataSourceOrder()
    {
        return dataSourceOrder;
    }

    public void setWantDataSourceOrder(boolean on)
    {
        dataSourceOrder = on;
    }

    public boolean wantNewItemsHidden()
    {
        return newItemsHidden;
    }

    public void setWantNewItemsHidden(boolean on)
    {
        newItemsHidden = on;
    }

    public void setWantNewItemsInFilter(boolean on)
    {
        newItemsInFilter = on;
    }

    public void setIsInDataArea(boolean on)
    {
        inDataArea = on;
    }

    public boolean isInDataArea()
    {
        return inDataArea;
    }

    public void setShowDropDowns(boolean on)
    {
        showDropDowns = on;
    }

    public boolean showDropDowns()
    {
        return showDropDowns;
    }

    public void setHasHiddenLevel(boolean on)
    {
        hasHiddenLevel = on;
    }

    public void setAllItemsAreExpanded(boolean on)
    {
        allItemsExpanded = on;
        for (int i = 0; on && i < items.getSize(); i++)
            items.get(i).setIsShowingDetail(true);
    }

    public void setAllowDragToRow(boolean on)
    {
        allowDragToRow = on;
    }

    public void setAllowDragToColumn(boolean on)
    {
        allowDragToColumn = on;
    }

    public void setAllowDragToPage(boolean on)
    {
        allowDragToPage = on;
    }

    public void setAllowDragToData(boolean on)
    {
        allowDragToData = on;
    }

    public void setAllowDragOff(boolean on)
    {
        allowDragOff = on;
    }

    public void setAllowMultipleItemsSelection(boolean on)
    {
        allowMultipleItemsSelection = on;
    }

    public void setIsServerField(boolean on)
    {
        serverField = on;
    }

    public void setInsertPageBreak(boolean on)
    {
        insertPageBreak = on;
    }

    public boolean wantPageBreak()
    {
        return insertPageBreak;
    }

    public void setHasMeasureFilter(boolean on)
    {
        measureFilter = on;
    }

    public void setItemPageCount(int count)
    {
        itemPageCount = count;
    }

    public int getItemPageCount()
    {
        return itemPageCount;
    }

    public void setIsNonAutoSortDefault(boolean on)
    {
        nonAutoSortDefault = on;
    }

    public void setShowPropertyCell(boolean on)
    {
        showPropertyCell = on;
    }

    public void setShowPropertyTip(boolean on)
    {
        showPropertyTip = on;
    }

    public short getSortType()
    {
        return sortType;
    }

    /**
     * Sorts the items of the field ascending (1) or descending (2), or keeps their order (0).
     */
    public void setSortType(short sortType)
    {
        this.sortType = sortType;
    }

    /**
     * The data field whose values rank the items an automatic show keeps, or -1.
     */
    public int getAutoSortBy()
    {
        return autoSortBy;
    }

    public void setAutoSortBy(int index)
    {
        autoSortBy = index;
    }

    /**
     * The data fields that autoSortBy and autoShowRankBy name, once the data fields are read.
     */
    public void setAutoSortField(PivotFieldBase field)
    {
        autoSortField = field;
    }

    public void setAutoShowField(PivotFieldBase field)
    {
        autoShowField = field;
    }

    public int getAutoShowRankBy()
    {
        return autoShowRankBy;
    }

    public void setAutoShowRankBy(int dataField)
    {
        autoShowRankBy = dataField;
    }

    public int getNumFmtId()
    {
        return numFmtId;
    }

    public void setNumFmtId(int numFmtId)
    {
        this.numFmtId = numFmtId;
    }

    public String getSubtotalCaption()
    {
        return subtotalCaption;
    }

    public void setSubtotalCaption(String caption)
    {
        subtotalCaption = caption;
    }

    public String getUniqueMemberProperty()
    {
        return uniqueMemberProperty;
    }

    public void setUniqueMemberProperty(String property)
    {
        uniqueMemberProperty = property;
    }

    public int getFormulaPosition()
    {
        return formulaPosition;
    }

    /**
     * A reference from a field to another field of its range, such as from a grouped field to the
     * field whose values it groups.
     */
    public static final class Ref
    {
        private final FieldItems owner;

        Ref(FieldItems owner)
        {
            this.owner = owner;
        }

        public FieldItems getOwner()
        {
            return owner;
        }
    }
}
