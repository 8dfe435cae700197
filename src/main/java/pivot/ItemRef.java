/*
 * ItemRef is one item of a pivot field: its line type, the cache value it shows and the flags for
 * how the field shows it. Its display name is the user's caption when one is set, otherwise the
 * value's text. The setters named setIs... only store a flag, while setVisibility, setShowDetail
 * and setFormula also call field.update(). A calculated item's formula is parsed against the cache
 * and kept in a calculated-items rule that the cache registers once per item. Copying builds the
 * item from the mapped field and value in sharedNewInstance, and sharedCopy then copies the
 * display state.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.DS;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.SharedFormatBase;

/**
 * An item of a pivot field: one value of the field's cache field, or, for the other item types,
 * a subtotal, blank or grand total line of the field. It keeps how the field shows the value:
 * hidden, collapsed, renamed, calculated.
 */
public class ItemRef extends SharedFormatBase implements PivotItem
{
    /**
     * The item type of a data item; the other types name the subtotal and special lines.
     */
    public static final short eData = 0;

    /**
     * The owning field; checkName, getPosition, setPosition and the update calls all work through
     * its item list.
     */
    private final FieldItems field;
    /**
     * eData marks a value item; any other type makes isSummary true.
     */
    private final short type;
    /**
     * May be null: fillValue then gives an empty cell and getSourceName gives null.
     */
    private CacheValue value;
    /**
     * Null means the name falls back to the value's text.
     */
    private CharBuffer userCaption;
    /**
     * The text exactly as passed to setFormula, including any leading '='.
     */
    private String formula;
    /**
     * Created by the first setFormula and added to the cache; later calls only replace its data.
     */
    private PivotRule calcRule;
    private boolean hidden;
    private boolean missing;
    private boolean calculatedItem;
    /**
     * These three default to true, so a new item shows detail, is expanded and can be drilled.
     */
    private boolean showingDetail = true;
    private boolean expanded = true;
    private boolean hasChildItems;
    private boolean allowsDrilling = true;
    private boolean string;
    /**
     * Neither hit nor api is copied by sharedCopy.
     */
    private boolean hit;
    /**
     * Created on first use by getItemAPI.
     */
    private transient API api;

    protected ItemRef(FieldItems field, short type, CacheValue value)
    {
        this.field = field;
        this.type = type;
        this.value = value;
    }

    /**
     * Only the field and value are mapped here; the remaining state is taken by sharedCopy.
     */
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new ItemRef((FieldItems) field.getDstCopy(context), type,
                value != null ? (CacheValue) value.getDstCopy(context) : null);
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        ItemRef src = (ItemRef) source;
        userCaption = src.userCaption != null ? new CharBuffer(src.userCaption) : null;
        formula = src.formula;
        // Mapped through context, so the copy refers to the rule's copy rather than the source's
        // rule.
        calcRule = src.calcRule != null ? (PivotRule) src.calcRule.getDstCopy(context) : null;
        hidden = src.hidden;
        missing = src.missing;
        calculatedItem = src.calculatedItem;
        showingDetail = src.showingDetail;
        expanded = src.expanded;
        hasChildItems = src.hasChildItems;
        allowsDrilling = src.allowsDrilling;
        string = src.string;
        super.sharedCopy(source, context);
    }

    public FieldItems getField()
    {
        return field;
    }

    public short getType()
    {
        return type;
    }

    public CacheValue getCacheValue()
    {
        return value;
    }

    /**
     * The cache value the item shows, under the name the page area uses.
     */
    public CacheValue getBaseItem()
    {
        return getCacheValue();
    }

    public CacheValue getValue()
    {
        return value;
    }

    protected void setValue(CacheValue value)
    {
        this.value = value;
    }

    public CacheField getCacheField()
    {
        return field.getCacheField();
    }

    /**
     * Puts the item's value into a cell value; an item without a value gives an empty cell.
     */
    public void fillValue(DS cell)
    {
        if (value == null)
            cell.setEmpty();
        else
            value.getValueInValue(cell);
    }

    /**
     * Compares case-insensitively against every other item's current name, skipping items without
     * one; name must not be null. With an item named "East", checking "east" throws
     * eDuplicateItemName.
     */
    public void checkName(CharBuffer name) throws InvalidNameException
    {
        for (int i = 0; i < field.getItemCount(); i++)
        {
            ItemRef other = field.getItem(i);
            if (other != this && other.getName() != null
                    && other.getName().toString().equalsIgnoreCase(name.toString()))
                throw new InvalidNameException(InvalidNameException.eDuplicateItemName);
        }
    }

    /**
     * The caption the user gave the item, else the text of its value.
     */
    public CharBuffer getName()
    {
        if (userCaption != null)
            return userCaption;
        return getSourceName();
    }

    public CharBuffer getSourceName()
    {
        return value != null ? value.getValueAsCharBuffer(getGroup()) : null;
    }

    public void setName(CharBuffer name) throws CellException
    {
        // A caption equal to the value's text, compared case-sensitively, is stored as null. With
        // value "East", setName("East") clears the caption so showsName is false, while
        // setName("east") keeps it.
        userCaption = name != null && getSourceName() != null && name.toString().equals(getSourceName().toString())
                ? null : name;
    }

    /**
     * Stores the caption without comparing it with the value's text.
     */
    public void setUserCaption(String caption)
    {
        userCaption = caption != null ? new CharBuffer(caption) : null;
    }

    /**
     * True when the item shows a caption of its own.
     */
    public boolean showsName()
    {
        return userCaption != null;
    }

    public boolean isCalculated()
    {
        return calculatedItem;
    }

    /**
     * Returns the same flag as isCalculated.
     */
    public boolean isCalculatedItem()
    {
        return calculatedItem;
    }

    public void setIsCalculated(boolean calculated)
    {
        calculatedItem = calculated;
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

    /**
     * An ItemRef always has a field, so it is never the null item.
     */
    public boolean isNullItem()
    {
        return false;
    }

    public boolean isSummary()
    {
        return type != eData;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setIsHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isVisible()
    {
        return !hidden;
    }

    public void setVisibility(boolean visible)
    {
        // Unlike setIsHidden, this also refreshes the field.
        hidden = !visible;
        field.update();
    }

    public boolean isMissing()
    {
        return missing;
    }

    /**
     * An item whose records a drill-down leaves out: hidden, or no longer in the source.
     */
    public boolean isExcluded()
    {
        return hidden || missing;
    }

    public void setIsMissing(boolean missing)
    {
        this.missing = missing;
    }

    public boolean isShowingDetail()
    {
        return showingDetail;
    }

    public void setIsShowingDetail(boolean showingDetail)
    {
        this.showingDetail = showingDetail;
    }

    public void setShowDetail(boolean showDetail)
    {
        // Unlike setIsShowingDetail, this also refreshes the field.
        showingDetail = showDetail;
        field.update();
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setIsExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public boolean hasChildItems()
    {
        return hasChildItems;
    }

    public void setHasChildItems(boolean hasChildItems)
    {
        this.hasChildItems = hasChildItems;
    }

    public boolean allowsDrilling()
    {
        return allowsDrilling;
    }

    public void setAllowsDrilling(boolean allowsDrilling)
    {
        this.allowsDrilling = allowsDrilling;
    }

    public boolean isString()
    {
        return string;
    }

    public void setIsString(boolean string)
    {
        this.string = string;
    }

    public String getFormula(LocaleInfo localeInfo)
    {
        // localeInfo is not used; the stored text comes back unchanged.
        return formula;
    }

    public void setFormula(String formula, LocaleInfo localeInfo) throws PivotTableException, InvalidNameException, CellException
    {
        // Only items flagged by setIsCalculated accept a formula.
        if (!calculatedItem)
            throw new PivotTableException(PivotTableException.eFieldNotCalcItem);
        // Item formulas name items as Field[Item]; a leading '=' is dropped.
        PivotCache cache = field.getCacheField().getOwner();
        com.mirafen.ss.Book book = cache.getBook();
        CharBuffer text = new CharBuffer(formula);
        // "=East*2" is parsed as "East*2", but the field keeps "=East*2".
        if (text.length() > 0 && text.charAt(0) == '=')
            text = text.substring(1);
        // The parser collects the field and item names the formula uses; cloneIndexes takes them
        // for the Formula.Item.
        IndexTokenParser names = new IndexTokenParser(cache, false);
        // A null localeInfo falls back to the book's basic locale. Parsing runs before the rule is
        // created, so if it throws, no rule is added and the old formula stays.
        com.mirafen.ss.Formula parsed = book.getCalcEngine().parse(text, book, names, null,
                localeInfo != null ? localeInfo : book.getGroup().getBasicLocaleInfo());
        // The item is computed by a calculated-items rule of the cache, which holds the formula.
        if (calcRule == null)
        {
            calcRule = PivotRule.createCalculatedItemsRule(cache);
            cache.addCalcName(calcRule);
        }
        // Replacing the data of the same rule keeps repeated setFormula calls from adding more
        // rules to the cache.
        calcRule.setData(new Formula.Item(parsed, names.cloneIndexes()));
        this.formula = formula;
        field.update();
    }

    /**
     * The parsed formula of a calculated item, or null.
     */
    public Formula.Item getItemFormula()
    {
        // Null for an item that has never had a formula set.
        return calcRule != null ? (Formula.Item) calcRule.getItemData() : null;
    }

    PivotRule getCalcRule()
    {
        return calcRule;
    }

    public CellGroup getGroup()
    {
        return field.getGroup();
    }

    public int getPosition()
    {
        // The item's index in its field's item list.
        return field.indexOfItem(this);
    }

    public void setPosition(int position) throws PivotTableException, CellException
    {
        field.moveItem(this, position);
    }

    public PivotItemApi getItemAPI()
    {
        // Later calls return the same wrapper.
        if (api == null)
            api = new API();
        return api;
    }

    public static ItemRef fromAPI(PivotItemApi item)
    {
        // item must be a wrapper made by getItemAPI; null gives null.
        return item != null ? ((API) item).getItemRef() : null;
    }

    public static PivotItemApi[] toItemApis(PivotItem.Array items)
    {
        // One wrapper per item, in the list's order.
        PivotItemApi[] apis = new PivotItemApi[items.getSize()];
        for (int i = 0; i < apis.length; i++)
            apis[i] = ((PivotItem) items.getObject(i)).getItemAPI();
        return apis;
    }

    /**
     * Answers the public item API through the enclosing item; the pivot range is the table of the
     * item's field.
     */
    protected class API extends PivotItem.API
    {
        protected CellGroup getGroup()
        {
            return ItemRef.this.getGroup();
        }

        protected PivotItem getItem()
        {
            return ItemRef.this;
        }

        protected PivotRangeImpl getPivotRange()
        {
            return field.getTable();
        }

        ItemRef getItemRef()
        {
            return ItemRef.this;
        }
    }

    public static class Array extends ObjectArray
    {
        public Array()
        {
            super(ItemRef.class);
        }

        /**
         * Makes a new empty list.
         */
        public Copyable sharedNewInstance(ComputeContext context)
        {
            return new Array();
        }

        public ItemRef get(int index)
        {
            return (ItemRef) getObject(index);
        }

        /**
         * Same as get.
         */
        public ItemRef getItem(int index)
        {
            return get(index);
        }
    }
}
