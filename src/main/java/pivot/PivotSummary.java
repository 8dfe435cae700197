/*
 * Represents one summary in a pivot table's data area. It summarizes a source field with a
 * subtotal type and a calculation type, optionally relative to a base field and base item, and
 * carries its own value format and optional custom name. Typed protected accessors hold the state,
 * while the public int-based methods such as setSubtotal, setBaseItem and getBaseItem translate to
 * and from legacy indexes. Copying into another compute context creates a new summary over the
 * copied source field, then maps each reference through getDstCopy. Removal is announced to
 * registered listeners through one reusable event.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.ListenerCollection;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NotImplementedException;
import com.mirafen.util.SharedCopyable;
import com.mirafen.util.TextUtil;
import com.mirafen.util.TypedArray;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.CellGroup;

import pivot.FieldSettings.EFunctionType;
import pivot.PivotSelectionActions.EMoveType;

import java.util.EventListener;
import java.util.EventObject;

public class PivotSummary extends PivotFieldBase implements PivotItem {
    /**
     * The cache field that this Summary is based on.
     */
    private final FieldItems sourceField;

    /**
     * The data area that this summary belongs to.
     */
    private final DataFieldArea dataArea;

    /**
     * The type of subtotal (sum, etc.)
     */
    private short subtotalType;

    /**
     * The type of calculation (normal, % of total, etc)
     */
    private int calculationType;

    /**
     * The ValueFormat index
     */
    private int valueFormatIndex;

    /**
     * The Base Item index
     */
    private int baseItemIndex;

    /**
     * The ValueFormat ref
     */
    private ValueFormat valueFormat;

    /**
     * The base field ref
     */
    private FieldItems baseField;

    /**
     * The base item ref
     */
    private ItemRef baseItem;

    /**
     * The listeners for this summary.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * Created on first use by getItemAPI and excluded from serialization, so it is rebuilt when
     * next requested.
     */
    private transient API api;

    /**
     * Creates a new Summary.
     */
    protected PivotSummary(FieldItems fieldItems) {
        // Non-numeric source fields start with subtotal type 1 and numeric ones with 0. The
        // calculation type starts at 0 with no custom name, and the summary is then flagged as a
        // row field.
        this(fieldItems, fieldItems.isNonNumeric() ? (short) 1 : (short) 0, 0, null);
        setRowField(true);
    }

    protected PivotSummary(FieldItems fieldItems, short subtotalType, int calcType, CharBuffer customName) {
        super(fieldItems.getRange(), customName);

        sourceField = fieldItems;
        // The data area is fixed at construction from the source field's range. canMove measures
        // positions against it.
        dataArea = fieldItems.getRange().dataFieldAreaGetter();
        this.subtotalType = subtotalType;
        calculationType = calcType;

        // A source field with its own value format passes it on; otherwise the book's default
        // format is used.
        valueFormat = fieldItems.hasValueFormat() ? getTable().valueFormatOf(fieldItems) : getTable()
                .getBook().getDefaultValueFormat();
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext dstContext) {
        // Builds a summary over the destination copy of the source field with default settings;
        // sharedCopy then overwrites them from the source.
        return new PivotSummary((FieldItems) sourceField.getDstCopy(dstContext));
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext dstContext) {
        final PivotSummary summrySrc = (PivotSummary) source;
        // Listeners and scalar settings are copied before the base class. The base field, base
        // item and value format are then remapped through getDstCopy so the copy refers to objects
        // in the destination context. A null reference stays null.
        this.listeners.copy(summrySrc.listeners, dstContext);
        this.subtotalType = summrySrc.subtotalType;
        this.calculationType = summrySrc.calculationType;
        this.baseItemIndex = summrySrc.baseItemIndex;
        super.sharedCopy(source, dstContext);
        this.baseField = (summrySrc.baseField != null) ? (FieldItems) summrySrc.baseField
                .getDstCopy(dstContext) : null;
        this.baseItem = (summrySrc.baseItem != null) ? (ItemRef) summrySrc.baseItem
                .getDstCopy(dstContext) : null;
        this.valueFormat = (summrySrc.valueFormat != null) ? (ValueFormat) summrySrc.valueFormat
                .getDstCopy(dstContext) : null;
    }

    /**
     * Creates a new name, optionally short version.
     */
    protected CharBuffer buildName(boolean shortName) {
        // The long, non-classic form shows the plain field name when there is no custom name, or
        // when the custom name equals the automatic text built from cloneText(0) and the field
        // name. The short or classic form keeps a custom name, or else asks the data area to build
        // one from the source field and subtotal type.
        CharBuffer name = super.getName();
        if (!shortName && !getTable().getOptions().isClassic()) {
            final CharBuffer fieldName = sourceField.getName();
            if (name == null) {
                name = fieldName;
            } else {
                final CharBuffer autoName = new CharBuffer(TextUtil.formatString(
                        getTable().cloneText((short) 0), fieldName.toString()));
                if (name.compare(getGroup(), autoName, true) == 0) {
                    name = fieldName;
                }
            }
        } else {
            // create Short or Classic name
            if (name == null) {
                name = getTable().dataFieldAreaGetter().createName(getSourceField(),
                        getSubtotalType(), name);
            }
        }

        return name;
    }

    @Override
    public CharBuffer getName() {
        return buildName(false);
    }

    protected short getSubtotalType() {
        return subtotalType;
    }

    public void setSubtotalType(short type) throws PivotException {
        // complex summaries are not allowed together with calculated items
        if (sourceField.getRange().getCache().getCalculatedItemCount() > 0) {
            if ((type == 2) || (type >= 7))
                throw new PivotException(
                        PivotException.eNoComplexSummariesAndCalcItems);
        }
        subtotalType = type;
    }

    protected int getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(int calculationType) {
        this.calculationType = calculationType;
    }

    protected FieldItems getBaseFieldRef() {
        return baseField;
    }

    protected void setBaseFieldRef(FieldItems aField) {
        baseField = aField;
    }

    protected int getBaseItemIndex() {
        return baseItemIndex;
    }

    protected void setBaseItemIndex(int nIndex) {
        // A negative index is a value in its own right and drops the base item reference. For a
        // non-negative index, the reference decides what getBaseItem reports.
        baseItemIndex = nIndex;
        if (baseItemIndex < 0)
            baseItem = null;
    }

    protected ItemRef getBaseItemRef() {
        return baseItem;
    }

    protected void setBaseItemRef(ItemRef itemRef) {
        // Setting a reference resets the index to 0, so getBaseItem reports the reference's index.
        // A null reference leaves the index unchanged.
        baseItem = itemRef;
        if (baseItem != null)
            baseItemIndex = 0;
    }

    @Override
    protected void release() {
        // Reloads valueFormat from the book by valueFormatIndex, replacing any format set directly
        // through setValueFormat.
        loadValueFormat();
    }

    protected final void setValueFormatIndex(int index) {
        valueFormatIndex = index;
    }

    private void loadValueFormat() {
        valueFormat = getBook2().getValueFormat(valueFormatIndex);
    }

    @Override
    protected final ValueFormat getValueFormat2() {
        return valueFormat;
    }

    protected final void setValueFormat(ValueFormat format) {
        valueFormat = format;
    }

    // ----------------------------------------------------------------------------//
    // ---------------------------- Protected block ------------------------------//
    // ----------------------------------------------------------------------------//

    /**
     * The cache field that this Summary is based on.
     */
    protected FieldItems getSourceField() {
        return sourceField;
    }

    @Override
    public boolean isSummary() {
        return true;
    }

    @Override
    protected boolean isRowField() {
        return true;
    }

    @Override
    protected boolean canAddToRowArea() {
        // Of the area checks, only canAddToNoArea returns true, so these checks let a summary be
        // removed but not placed in the row, column, page or data area.
        return false;
    }

    @Override
    protected boolean canAddToDataArea() {
        return false;
    }

    @Override
    protected boolean canAddToColumnArea() {
        return false;
    }

    @Override
    protected boolean canAddToPageArea() {
        return false;
    }

    @Override
    protected boolean canAddToNoArea() {
        return true;
    }

    /**
     * The summary field always sorts before the other item.
     */
    @Override
    protected int compareItems(PivotItem item) {
        return -1;
    }

    @Override
    protected void setDuplicateField(PivotRangeImpl range) {
        // Index 0 is skipped. Any other index marks that format as used in the given range's book.
        if (valueFormatIndex != 0)
            range.getBook().getValueFormat(valueFormatIndex).setUsed();
    }

    /**
     * A summary is the only item of itself.
     */
    @Override
    protected int indexOfItem(PivotItem item) {
        return item == this ? 0 : -1;
    }

    /**
     * Binding the summary to its table checks its base field against the table's fields.
     */
    @Override
    protected void bindTable(PivotRangeImpl table) {
        validateBaseField();
    }

    protected void validateBaseField() {
        // A base field not found among the table's current fields is dropped together with the
        // base item, and the calculation type falls back to 0. A base field that is found leaves
        // everything unchanged.
        if (baseField != null) {
            for (int i = 0; i < getTable().fieldCount(); ++i) {
                if (baseField == getTable().fieldAt(i))
                    return;
            }
            baseField = null;
            this.baseItem = null;
            calculationType = 0;
        }
    }

    public boolean isNullItem() {
        return false;
    }

    @Override
    public String getFormula(LocaleInfo li_) {
        throw new NotImplementedException();
    }

    @Override
    public void setFormula(String formula, LocaleInfo li_) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isCalculated() {
        throw new NotImplementedException();
    }

    public boolean isVisible() {
        throw new NotImplementedException();
    }

    public void setVisibility(boolean visible) {
        throw new NotImplementedException();
    }

    public boolean isShowingDetail() {
        throw new NotImplementedException();
    }

    public void setShowDetail(boolean showDetail) {
        throw new NotImplementedException();
    }

    @Override
    boolean isVisibleOnSheet() {
        return false;
    }

    @Override
    protected CalculatedField getSummaryFieldSettings2() {
        // Returns a separate settings object loaded from this summary. Edits to it take effect
        // only when applyAction saves them back.
        final PivotDataField dataField = new PivotDataField(getGroup());
        dataField.loadFrom(this);
        return dataField;
    }

    @Override
    protected void applyAction(CalculatedField settings) throws CellException {
        ((PivotDataField) settings).saveTo(this);
        // The table data is refreshed after saving so the new settings show up in the results.
        getTable().refreshData();
    }

    @Override
    protected void checkAction(CalculatedField settings) throws PivotTableException {
        // A calculated source field accepts only eSum; any other function throws
        // eCannotSummarizeCalcField.
        if (sourceField.isCalculated()) {
            if (settings.getFunction() != EFunctionType.eSum)
                throw new PivotTableException(PivotTableException.eCannotSummarizeCalcField);
        }
    }

    @Override
    protected boolean isInnerField() {
        return false;
    }

    @Override
    void onMoveBegin() {
    }

    @Override
    void onMoveEnd() {
    }

    @Override
    public CharBuffer getSourceName() {
        return getSourceField().getCacheField().getName();
    }

    // ----------------------------------------------------------------------------//
    // --------------------------- Listener stuff ---------------------------------//
    // ----------------------------------------------------------------------------//

    public ListenerCollection getListenerList() {
        return listeners;
    }

    @Override
    protected boolean canMove(EMoveType type) {
        // To the beginning or previous needs pos > 0, and to the end or next needs pos < count -
        // 1. With 3 summaries, the one at position 2 can only move back. Other move types return
        // false.
        if (!isRowField())
            return false;
        final int fields = dataArea.getFieldCount();
        final int pos = getPosition();
        if (type == EMoveType.eToBeginning) {
            return pos > 0;
        } else if (type == EMoveType.eToPrevious) {
            return pos > 0;
        } else if (type == EMoveType.eToEnd) {
            return pos < fields - 1;
        } else if (type == EMoveType.eToNext) {
            return pos < fields - 1;
        }
        return false;
    }

    /**
     * Notifies the listeners that this summary has been removed.
     */
    protected void fireSummaryRemoved() throws CellException {
        // The shared removedEvent goes to the listener collection, whose notifyListener override
        // casts each listener and calls onSummaryRemoved with this summary.
        listeners.notifyAll(removedEvent);
    }

    /**
     * This event notifies that this summary has been removed.
     */
    private final Event removedEvent = new Event(this) {
        @Override
        protected void notify(Listener listener) {
            listener.onSummaryRemoved(getSummary());
        }
    };

    public interface Listener extends EventListener {
        /**
         * This method is called when the summary has been removed.
         */
        public void onSummaryRemoved(PivotSummary summary);
    }

    private abstract static class Event extends java.util.EventObject {
        public PivotSummary getSummary() {
            return (PivotSummary) getSource();
        }

        protected abstract void notify(Listener listener);

        Event(PivotSummary summ) {
            super(summ);
        }
    }

    private static class ListenerList extends ListenerCollection {
        @Override
        protected void notifyListener(EventListener listener, EventObject evt) {
            ((Event) evt).notify((Listener) listener);
        }

        ListenerList() {
            // Registers Listener as the accepted listener type, matching the cast in
            // notifyListener.
            super(Listener.class);
        }
    }

    /**
     * API version
     */
    protected class API extends PivotItem.API {
        @Override
        protected CellGroup getGroup() {
            // Each lookup goes through the enclosing summary, so the API reflects its current
            // group and table.
            return getSummary2().getGroup();
        }

        @Override
        protected PivotItem getItem() {
            return getSummary2();
        }

        @Override
        protected PivotRangeImpl getPivotRange() {
            return getSummary2().getTable();
        }

        private PivotSummary getSummary2() {
            return PivotSummary.this;
        }
    }

    public PivotItemApi getItemAPI() {
        if (api == null)
            api = new API();
        return api;
    }

    public void setSubtotal(int subtotalType) {
        try {
            // A type refused by setSubtotalType leaves the old subtotal type in place, and no
            // error reaches the caller.
            setSubtotalType((short) subtotalType);
        } catch (PivotException e) {
            // an unsupported subtotal type is ignored
        }
    }

    public void setShowDataAs(int showDataAs) {
        setCalculationType(showDataAs);
    }

    public void setBaseField(int fieldIndex) {
        // The index is resolved through the table's field list immediately; only the field
        // reference is kept.
        setBaseFieldRef(getTable().fieldAt(fieldIndex));
    }

    public void setBaseItem(int itemIndex) {
        // Negative indexes are stored directly. A non-negative index is used only when the
        // calculation type is 1 to 3, so setShowDataAs and setBaseField must come first. It is
        // then resolved to an item reference of the base field; otherwise the call changes
        // nothing.
        if (itemIndex < 0) {
            setBaseItemIndex(itemIndex);
        } else if (usesBaseItem()) {
            setBaseItemIndex(0);
            setBaseItemRef(getBaseFieldRef().getItemRef(itemIndex));
        }
    }

    // calculation types 1 to 3 are relative to a base item
    boolean usesBaseItem() {
        final int calcType = getCalculationType();
        return ((calcType == 1)
                || (calcType == 2) || (calcType == 3));
    }

    public int getSubtotal() {
        return getSubtotalType();
    }

    public int getShowDataAs() {
        return getCalculationType();
    }

    public int getBaseField() {
        final FieldItems bf = getBaseFieldRef();
        // Reports 0 when no base field is set.
        return (bf != null) ? bf.getLegacyNewIndex() : 0;
    }

    public int getBaseItem() {
        final int bii = getBaseItemIndex();
        // A non-negative index with calculation type 1 to 3 must have a reference, and the result
        // is that reference's legacy index. A stored -1 is returned as -1, as is index 0 when the
        // calculation type is 0.
        if ((bii >= 0) && usesBaseItem() && (getBaseItemRef() == null))
            throw new AssertionError();
        return ((bii >= 0) && usesBaseItem()) ? getBaseItemRef().getLegacyNewIndex() : bii;
    }

    @Override
    public int getIndex() {
        return getSourceField().getLegacyNewIndex();
    }

    @Override
    public String getName000() {
        return getName().toString();
    }

    public static class Array extends TypedArray {
        @Override
        protected Copyable newEmptyInstance(ComputeContext context) {
            return new Array();
        }

        @Override
        protected void setObjects(Object[] p_array) {
            // Keeps a typed alias of the new backing array so getItem2 returns summaries without
            // casting.
            super.setObjects(p_array);
            items = (PivotSummary[]) p_array;
        }

        protected PivotSummary getItem2(int idx) {
            return items[idx];
        }

        protected int indexOfName(CharBuffer name) {
            CellGroup group = null;
            int i = getSize();
            // Searches from the last entry down by short name, so with duplicates the highest
            // index wins, and an empty array returns -1. The cell group for comparing is taken
            // from the first summary examined.
            while (--i >= 0) {
                final PivotSummary summary = getItem2(i);
                if (group == null)
                    group = summary.getSourceField().getRange().getCellGroup();
                if (summary.buildName(true).compare(group, name, true) == 0)
                    return i;
            }
            return -1;
        }

        /**
         * Typed view of the array passed to setObjects, and null until that is called.
         */
        private PivotSummary[] items;

        public Array() {
            // Declares PivotSummary as the element type of the typed array.
            super(PivotSummary.class);
        }
    }
}
