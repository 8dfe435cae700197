/*
 * Caches the records and fields of a pivot source, which is either a sheet range or an external
 * data source held as the producer. Loading goes through the host methods: start matches the
 * incoming column names to fields, startRow counts rows, and the put methods append values to the
 * field at each source column. done then builds items, recomputes which fields are used by asking
 * listeners, refreshes calculated item indexes and fires cache-changed. Calculated items live as
 * rules in calcNames. Calculated fields are DataItemFormula fields whose parsed formulas sit in
 * circularFields, and setFieldFormula rejects cycles among them. Copies are made through the
 * phase-copy strategy in newInstanceEx and runCopyPhase.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.EventSource;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.CopyPhaseStrategy;
import com.mirafen.util.PhaseCopiedObject;
import com.mirafen.util.DateHelper;
import com.mirafen.util.ReaderGroup;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Each constructor creates one reusable event object per notification kind, so firing allocates
 * nothing. The group events carry their field in a slot that is set just before dispatch.
 */
public class PivotCache extends PhaseCopiedObject
    implements PivotCacheHost, EventSource
{
    /**
     * Dispatcher registered for Listener. notifyListener casts each event back to Event and lets
     * the event choose which Listener method to call.
     */
    public static class ListenerList extends com.mirafen.util.CopyableEventDispatcher
    {

        protected void notifyListener(EventListener listener, EventObject event)
        {
            ((Event)event).notify((Listener)listener);
        }

        public ListenerList()
        {
            super(Listener.class);
        }
    }

    /**
     * Callbacks fired by the cache. Cache-changed follows a load or a formula change, and
     * find-used-fields comes during usage recalculation. The group callbacks receive the field
     * being grouped or ungrouped.
     */
    public static interface Listener extends EventListener
    {

        public abstract void onCacheChanged(PivotCache pivotcache);

        public abstract void onFindUsedFields(PivotCache pivotcache);

        public abstract void onCalcItemDeleted();

        public abstract void onStartGroup(CacheField field);

        public abstract void onFinishGroup(CacheField field);

        public abstract void onFinishUngroup(CacheField field);
    }

    /**
     * Base for the prebuilt events. Its source is the PivotCache passed in, and currentField is a
     * slot that the fire methods fill for one dispatch and then reset to null.
     */
    protected static abstract class Event extends EventObject
    {

        public PivotCache getCache()
        {
            return (PivotCache)getSource();
        }

        protected abstract void notify(Listener listener);

        protected CacheField getCurrentField()
        {
            return currentField;
        }

        protected void setCurrentField(CacheField field)
        {
            currentField = field;
        }

        Event(PivotCache cache)
        {
            super(cache);
        }

        private CacheField currentField;
    }

    /**
     * Builder for one calculated item. A new calculated-items rule for this cache is created with
     * the object, the pivot area adds filters to that rule, and setFormula parses the formula,
     * stores it on the rule and registers the rule in calcNames.
     */
    public class CalculatedItemRD
    {
        /**
         * Pivot area that writes straight into the enclosing rule. The field becomes the rule's
         * extra field, the axis its legacy index, and each reference an ItemFilter. Cache-index
         * and outline are fixed, and their setters ignore their input.
         */
        private class RWPivotAreaImpl extends PivotAreaSpec.Impl
        {

            public void setField(int index)
            {
                rule.setExtraField(getField2(index));
            }

            public void setIsCacheIndex(boolean isCacheIndex)
            {
            }

            public boolean isCacheIndex()
            {
                return true;
            }

            public void setIsOutline(boolean isOutline)
            {
            }

            public boolean isOutline()
            {
                return false;
            }

            public void setAxis(int axis)
            {
                rule.setLegacyIndex(axis);
            }

            /**
             * Only position 0 is accepted; any other value raises AssertionError.
             */
            public void setFieldPosition(int position)
            {
                if(position != 0)
                    throw new AssertionError();
                else
                    return;
            }

            public int getReferenceCount()
            {
                return rule.getFilterCount();
            }

            /**
             * Builds a filter for the cache field at index, records that index on it and adds it
             * to the rule. The rule must be cache based, where hit flags become 1; otherwise
             * AssertionError is raised. The reference is kept in references, so getReference(i)
             * returns the i-th one added.
             */
            public PivotFieldReference addReference(int index, boolean dataOnly)
            {
                final CacheField field = getField2(index);
                final ItemFilter filter = new ItemFilter(rule, field, dataOnly);
                filter.setLegacyIndex(index);
                if(rule.isCacheBased())
                    filter.setHitFlags(1);
                else
                    throw new AssertionError();
                rule.addFilter(filter);
                AbstractRWReference rv = new AbstractRWReference() {

                    ItemFilter getFilter()
                    {
                        return filter;
                    }

                    // Each call looks up cache value i of the captured field and appends it to the
                    // filter, so several calls add several items.
                    public void setCacheIndex(int i)
                    {
                        CacheValue value = field.getCacheValue(i);
                        filter.addItem(value);
                    }

                };
                references.add(rv);
                return rv;
            }

            public PivotFieldReference getReference(int i)
            {
                return (PivotFieldReference)references.get(i);
            }

            /**
             * References in creation order; getReference indexes this list rather than the rule's
             * filters.
             */
            final List references;

            private RWPivotAreaImpl()
            {
                references = new ArrayList();
            }

        }


        /**
         * The parser is bound to this cache, so the index table it collects refers to this cache's
         * fields and items. A null formula still stores an item, holding a null parsed formula
         * plus the parser's cloned indexes.
         */
        public void setFormula(String formula)
            throws CellException
        {
            final CharBuffer formulaCB = new CharBuffer(formula);
            com.mirafen.util.LocaleInfo localeInfo = getBookGroup().getBasicLocaleInfo();
            IndexTokenParser tokenParser = new IndexTokenParser(PivotCache.this, false);
            com.mirafen.ss.Formula f = null;
            if(formula != null)
                f = getBook().getCalcEngine().parse(formulaCB, getBook(), tokenParser, null, localeInfo);
            Formula.Item data = new Formula.Item(f, tokenParser.cloneIndexes());
            rule.setData(data);
            addCalcName(rule);
        }

        public PivotAreaSpec getPivotArea()
        {
            return pivotArea;
        }

        /**
         * Created per instance, so each builder fills its own rule.
         */
        private final PivotRule rule = PivotRule.createCalculatedItemsRule(PivotCache.this);
        private final RWPivotAreaImpl pivotArea = new RWPivotAreaImpl();

        public CalculatedItemRD()
        {
        }
    }

    /**
     * View of an existing calculated item: it reads the rule at calcNameIndex in calcNames and
     * exposes it as a pivot area whose references can be read but not added or changed.
     */
    public class CalculatedItemWT
    {
        private class RWPivotAreaImpl extends PivotAreaSpec.Impl
        {

            public boolean isCacheIndex()
            {
                return true;
            }

            public boolean isOutline()
            {
                return false;
            }

            public int getAxis()
            {
                return 0;
            }

            public int getReferenceCount()
            {
                return getFilterRule().getFilterCount();
            }

            public PivotFieldReference addReference(int index, boolean dataOnly)
            {
                throw new UnsupportedOperationException();
            }

            /**
             * The filter is fetched from the rule on every call. It must hold exactly one item,
             * else AssertionError, and only item 0 may be read; the result is that item's legacy
             * new index.
             */
            public PivotFieldReference getReference(final int index)
            {
                final PivotRule rule = getFilterRule();
                AbstractRWReference rv = new AbstractRWReference() {

                    ItemFilter getFilter()
                    {
                        ItemFilter rv = (ItemFilter)rule.getFilter(index);
                        if(rv.getItemCount() != 1)
                            throw new AssertionError();
                        else
                            return rv;
                    }

                    public int getCacheIndex(int index2)
                    {
                        if(index2 != 0)
                            throw new AssertionError();
                        ItemFilter filter = (ItemFilter)rule.getFilter(index);
                        CacheField field = (CacheField)filter.getAbstractField();
                        return filter.getItem(index2).getLegacyNewIndex();
                    }

                    public void setCacheIndex(int i)
                    {
                        throw new UnsupportedOperationException();
                    }

                };
                return rv;
            }

            private RWPivotAreaImpl()
            {
            }

        }


        private PivotRule getFilterRule()
        {
            return getCalcName(calcNameIndex);
        }

        private int calcNameIndex;


    }

    /**
     * Shared PivotFieldReference over one ItemFilter supplied by the subclass. The field number is
     * the legacy new index of the filter's cache field. The item count and apply flag setters
     * ignore input, and apply flags always read 0.
     */
    private abstract class AbstractRWReference
        implements PivotFieldReference
    {

        public int getField()
        {
            return ((CacheField)getFilter().getAbstractField()).getLegacyNewIndex();
        }

        public int getItemIndexCount()
        {
            return getFilter().getItemCount();
        }

        public void setItemIndexCount(int count)
        {
        }

        /**
         * Only item 0 is readable; any other index raises AssertionError.
         */
        public int getCacheIndex(int index)
        {
            if(index != 0)
                throw new AssertionError();
            else
                return getFilter().getItem(index).getLegacyNewIndex();
        }

        /**
         * Reports selected only for filters in append mode; any other filter raises
         * AssertionError.
         */
        public boolean isSelected()
        {
            if(!getFilter().isAppendMode())
                throw new AssertionError();
            else
                return true;
        }

        public void setApplyFlags(int i)
        {
        }

        public int getApplyFlags()
        {
            return 0;
        }

        abstract ItemFilter getFilter();

        AbstractRWReference()
        {
        }
    }

    public class UnitTestInterface extends com.mirafen.util.StrategyCopyableBase
    {

        public UnitTestInterface()
        {
        }
    }


    /**
     * Used by newInstanceEx. It builds fresh event objects instead of sharing the source's,
     * because each event's source must be this new cache. The book is mapped through the copy
     * context, and the remaining state is copied in runCopyPhase.
     */
    protected PivotCache(PivotCache source, com.mirafen.util.StrategyCopyContext context)
    {
        super(source, context);
        cacheChangedEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onCacheChanged(getCache());
            }

        };
        findUsedFieldsEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFindUsedFields(getCache());
            }

        };
        calcItemDeletedEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onCalcItemDeleted();
            }

        };
        startGroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onStartGroup(getCurrentField());
            }

        };
        finishGroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFinishGroup(getCurrentField());
            }

        };
        finishUngroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFinishUngroup(getCurrentField());
            }

        };
        book = (Book)com.mirafen.util.FilterCopyHelper.getDstCopy(source.book, context);
    }

    /**
     * New cache for book with data saving and drilling on and the other option flags off. Source
     * kind and row count start at zero, and no producer is set.
     */
    public PivotCache(Book book)
    {
        cacheChangedEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onCacheChanged(getCache());
            }

        };
        findUsedFieldsEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFindUsedFields(getCache());
            }

        };
        calcItemDeletedEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onCalcItemDeleted();
            }

        };
        startGroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onStartGroup(getCurrentField());
            }

        };
        finishGroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFinishGroup(getCurrentField());
            }

        };
        finishUngroupEvent = new Event(this) {

            protected void notify(Listener listener)
            {
                listener.onFinishUngroup(getCurrentField());
            }

        };
        this.book = book;
        saveData = true;
        invalid = false;
        refreshOnLoad = false;
        optimizeMemory = false;
        backgroundQuery = false;
        enableDrill = true;
    }

    /**
     * Takes a SheetReference source as source kind 0 without going through setProducer.
     */
    public PivotCache(Book book, com.mirafen.ss.SheetReference source)
    {
        // Setting the fields directly leaves calcEngine null, which is the same state setProducer
        // gives a sheet reference.
        this(book);
        sourceKind = 0;
        producer = source;
    }

    public StrategyCopyable newInstanceEx(com.mirafen.util.StrategyCopyContext context)
    {
        return new PivotCache(this, context);
    }

    /**
     * The book is copied as borrowed-final. Listeners, option flags, counts, refresh metadata, and
     * the field, calculated-item and calculated-field arrays are fully copied, while calcEngine is
     * cloned. The producer is cloned as borrowed only after the superclass phase has run.
     */
    protected void runCopyPhase(com.mirafen.util.CopyItem source, com.mirafen.util.StrategyCopyContext context, CopyPhaseStrategy copier)
    {
        PivotCache other = (PivotCache)source;
        copier.borrowedFinal().copy(other.book, book, context);
        CopyPhaseStrategy.CopyMethod cm = copier.full();
        cm.copy(other.listeners, listeners, context);
        saveData = cm.assign(other.saveData, saveData, context);
        invalid = cm.assign(other.invalid, invalid, context);
        refreshOnLoad = cm.assign(other.refreshOnLoad, refreshOnLoad, context);
        optimizeMemory = cm.assign(other.optimizeMemory, optimizeMemory, context);
        backgroundQuery = cm.assign(other.backgroundQuery, backgroundQuery, context);
        enableDrill = cm.assign(other.enableDrill, enableDrill, context);
        stale = cm.assign(other.stale, stale, context);
        sourceKind = cm.assign(other.sourceKind, sourceKind, context);
        rowIndex = cm.assign(other.rowIndex, rowIndex, context);
        itemCount = cm.assign(other.itemCount, itemCount, context);
        fieldCount = cm.assign(other.fieldCount, fieldCount, context);
        userName = other.userName != null ? new CharBuffer(other.userName) : null;
        refreshedDate = cm.assign(other.refreshedDate, refreshedDate, context);
        createdVersion = cm.assign(other.createdVersion, createdVersion, context);
        refreshedVersion = cm.assign(other.refreshedVersion, refreshedVersion, context);
        minRefreshableVersion = cm.assign(other.minRefreshableVersion, minRefreshableVersion, context);
        cm.copy(other.circularFields, circularFields, context);
        cm.copy(other.fields, fields, context);
        cm.copy(other.calcNames, calcNames, context);
        calcEngine = (ExternalDataSource)cm.clone(other.calcEngine, calcEngine, context);
        super.runCopyPhase(source, context, copier);
        producer = (com.mirafen.ss.ReferenceBase)copier.borrowed().clone(other.producer, producer, context);
    }

    /**
     * Returns 0 when counts, flags, refresh date, user name and fields all match and both
     * producers point at the same source, and 1 otherwise. Sheet sources are checked with
     * isCopyOfSame, and external sources return their own compare result. Kinds 1, 2 and any other
     * kind always give 1.
     */
    public int compare(com.mirafen.util.CopyItem source, com.mirafen.util.StrategyCopyContext context)
    {
        PivotCache other = (PivotCache)source;
        if(refreshedDate != other.refreshedDate || rowIndex != other.rowIndex || stale != other.stale || itemCount != other.itemCount || fieldCount != other.fieldCount || sourceKind != other.sourceKind)
            return 1;
        if(!(userName != null ? userName.compare(getBookGroup(), other.userName, true) == 0 : other.userName == null) || saveData != other.saveData || invalid != other.invalid || refreshOnLoad != other.refreshOnLoad || optimizeMemory != other.optimizeMemory || backgroundQuery != other.backgroundQuery || enableDrill != other.enableDrill || !fields.equals(other.fields))
            return 1;
        switch(sourceKind)
        {
        case 0:
            return !((com.mirafen.ss.SheetReference)producer).isCopyOfSame((com.mirafen.ss.SheetReference)other.producer) ? 1 : 0;

        case 3:
            return ((ExternalDataSource)producer).compare((ExternalDataSource)other.producer, context);
        }
        return 1;
    }

    /**
     * The producer and the external engine are dropped together, and only when a producer is
     * present.
     */
    protected void releaseProducer()
    {
        if(producer != null)
        {
            producer = null;
            calcEngine = null;
        }
    }

    /**
     * Lets go of a cache that no pivot range uses any more: its source is dropped.
     */
    public void release()
    {
        releaseProducer();
    }

    protected boolean hasListeners()
    {
        return listeners.size() > 0;
    }

    /**
     * Kind 0 maps to a list (sheet range) source and kind 3 to external data. Kinds 1, 2 and any
     * other value give null.
     */
    protected PivotSource.EType getSourceEType()
    {
        switch(sourceKind)
        {
        case 0:
            return PivotSource.EType.eList;

        case 1:
        case 2:
        default:
            return null;

        case 3:
            return PivotSource.EType.eSXExternalData;
        }
    }

    /**
     * start clears stale and updateStaleFlag can set it again.
     */
    protected final boolean isCurrent()
    {
        return !stale;
    }

    protected final boolean isSaveData()
    {
        return saveData;
    }

    protected final boolean isInvalid()
    {
        return invalid;
    }

    public final boolean refreshOnLoad()
    {
        return refreshOnLoad;
    }

    protected final boolean isOptimizeMemory()
    {
        return optimizeMemory;
    }

    protected final boolean isBackgroundQuery()
    {
        return backgroundQuery;
    }

    protected final boolean isEnableDrill()
    {
        return enableDrill;
    }

    protected final ArrayItems getCalcNameList()
    {
        return calcNames;
    }

    protected final void setSaveData(boolean saveData)
    {
        this.saveData = saveData;
    }

    protected final void setInvalid(boolean invalid)
    {
        this.invalid = invalid;
    }

    public final void setRefreshOnLoad(boolean refreshOnLoad)
    {
        this.refreshOnLoad = refreshOnLoad;
    }

    protected final void setOptimizeMemory(boolean optimizeMemory)
    {
        this.optimizeMemory = optimizeMemory;
    }

    protected final void setBackgroundQuery(boolean backgroundQuery)
    {
        this.backgroundQuery = backgroundQuery;
    }

    protected final void setEnableDrill(boolean enableDrill)
    {
        this.enableDrill = enableDrill;
    }

    /**
     * Flags that calculated item indexes need rebuilding. start sets it when compaction removed
     * fields, and updateCalcNames clears it.
     */
    protected final void markDirty()
    {
        pendingRebuild = true;
    }

    /**
     * done calls this on every load, whether or not the flag is set.
     */
    private void updateCalcNames()
    {
        calcNames.updateIndexes();
        pendingRebuild = false;
    }

    protected final void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    protected final void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }

    protected final void setFieldCount(int fieldCount)
    {
        this.fieldCount = fieldCount;
    }

    protected final void setUserName(CharBuffer userName)
    {
        this.userName = userName;
    }

    protected final void setRefreshedDate2(double refreshedDate)
    {
        this.refreshedDate = refreshedDate;
    }

    protected final void setSourceKind(short sourceKind)
    {
        this.sourceKind = sourceKind;
    }

    protected void preallocateFields(int count)
    {
        fields.preAllocate(count);
    }

    public com.mirafen.ss.ReferenceBase getProducer()
    {
        return producer;
    }

    /**
     * calcEngine is cleared first, so it aliases the producer only for external sources. A SheetReference
     * producer gives source kind 0, and an external source gives kind 3 plus a link back to this
     * cache. Any other producer keeps the previous kind.
     */
    public void setProducer(com.mirafen.ss.ReferenceBase producer)
    {
        this.producer = producer;
        calcEngine = null;
        if(producer instanceof com.mirafen.ss.SheetReference)
            setSourceKind((short)0);
        else
        if(producer instanceof ExternalDataSource)
        {
            calcEngine = (ExternalDataSource)producer;
            setSourceKind((short)3);
            ((ExternalDataSource)producer).setCache(this);
        }
    }

    protected final Book getBook()
    {
        return book;
    }

    protected final com.mirafen.util.CellGroup getBookGroup()
    {
        return getBook().getGroup();
    }

    protected int getRowIndex()
    {
        return rowIndex;
    }

    public int getFieldCount()
    {
        return fields.getSize();
    }

    protected int getStoredFieldCount()
    {
        return fieldCount;
    }

    protected int getCalcNameCount()
    {
        return calcNames.getCount();
    }

    protected PivotRule getCalcName(int i)
    {
        return calcNames.getRule(i);
    }

    protected void addCalcName(PivotRule pr)
    {
        calcNames.addRule(pr);
    }

    protected int getCircularFieldCount()
    {
        return circularFields.getSize();
    }

    protected Formula.Field getCircularField(int i)
    {
        return (Formula.Field)circularFields.getEntry(i);
    }

    /**
     * An index equal to the current count appends. Otherwise the entry at index is replaced: the
     * new formula inherits the old one's owner, which must be a DataItemFormula, and becomes that
     * owner's formula field.
     */
    protected void putCircularField(Formula.Field field, int index)
    {
        if(index == getCircularFieldCount())
            circularFields.add(field);
        else
        {
            CacheField owner = ((Formula.Field)circularFields.getEntry(index)).getOwner();
            field.setOwner(owner);
            ((DataItemFormula)owner).setFormulaField(field);
            circularFields.setObject(index, field);
        }
    }

    protected short getSourceKind()
    {
        return sourceKind;
    }

    protected double getRefreshedDateValue()
    {
        return refreshedDate;
    }

    /**
     * With no stored name, the JVM user.name property is read into a new buffer and kept. So after
     * refreshSource clears userName, the next call reports whoever is running now.
     */
    protected String getRefreshedByName()
    {
        if(userName == null)
        {
            userName = new CharBuffer();
            userName.init(System.getProperty("user.name"));
        }
        return userName.toString();
    }

    /**
     * Built once from the book group's locale on first use and reused after that.
     */
    protected final com.mirafen.util.StringComparison getStringComparator()
    {
        if(stringComparator == null)
            stringComparator = com.mirafen.util.LocaleLookup.getStringComparator(getBookGroup());
        return stringComparator;
    }

    public CacheField getField2(int i)
    {
        return (CacheField)fields.getObject(i);
    }

    protected CacheField getField(int i)
    {
        return getField2(i);
    }

    /**
     * Appends a DataItemFormula or a plain field, then resets every field's new index to its
     * position.
     */
    protected CacheField newField(boolean formulaField)
    {
        CacheField field = formulaField ? new DataItemFormula(this) : new CacheField(this);
        fields.add(field);
        fields.setNewIndexToIdentity();
        return field;
    }

    /**
     * Unlike newField, only the added field's legacy new index is set, to its end position. Other
     * fields keep their indexes, which start still reads while matching names.
     */
    protected CacheField addNamedField(CharBuffer name)
    {
        CacheField field = new CacheField(this, name);
        field.setLegacyNewIndex(fields.getSize());
        fields.add(field);
        return field;
    }

    protected void removeField(CacheField field)
    {
        fields.remove(field);
        fields.setNewIndexToIdentity();
    }

    public com.mirafen.util.CopyableEventDispatcher getListenerList()
    {
        return listeners;
    }

    /**
     * Sends the cache-changed notification to the single listener l, without going through the
     * listener list.
     */
    protected void fireListener(Listener l)
    {
        cacheChangedEvent.notify(l);
    }

    /**
     * Pairs with finishRefresh, which ends the refresh on the same fields.
     */
    protected void beginFields()
    {
        for(int i = 0; i < fields.getSize(); i++)
            fields.getField(i).startRefresh();

    }

    /**
     * Order matters. Fields finish first, then each calculated field formula refreshes against
     * them. Last, calcNames is prepared and each calculated item formula is rebound to this cache,
     * from the last rule to the first.
     */
    protected void finishRefresh()
    {
        for(int i = 0; i < fields.getSize(); i++)
            fields.getField(i).finishRefresh();

        for(int i = 0; i < getCircularFieldCount(); i++)
            getCircularField(i).refresh();

        calcNames.prepareRefresh();
        for(int i = getCalcNameCount(); i-- > 0;)
            ((Formula.Item)getCalcName(i).getItemData()).bind(this);

    }

    /**
     * Resets new indexes to positions first, so each field's updateIndex sees the final numbering.
     */
    protected void resetFieldIndexes()
    {
        fields.setNewIndexToIdentity();
        for(int i = getFieldCount(); --i >= 0;)
            fields.getField(i).updateIndex();

    }

    /**
     * Marks as used the sheet range of a kind 0 source, every calculated item formula that has
     * been parsed, and all calculated field formulas. Rules with no item data or a null formula
     * are skipped.
     */
    public void visitAllFormulas(boolean pivotItems, boolean calculatedMembers, boolean calculatedFields, boolean visitDeleted, short lcid)
        throws InterruptedException
    {
        if(producer != null)
            if(getSourceKind() == 0)
                ((com.mirafen.ss.SheetReference)producer).setUsed();
        for(int i = 0; i < calcNames.getCount(); i++)
        {
            Formula.Item h = (Formula.Item)getCalcName(i).getItemData();
            if((null != h) && (h.getFormula()) != null)
                h.getFormula().setUsed();
        }

        circularFields.markUsed();
    }

    /**
     * The date, version and user (the current one, read when asked for) are set only after the
     * producer refresh returns. If it throws, they keep their old values.
     */
    protected void refreshSource()
        throws CellException
    {
        producer.refresh(this);
        refreshedDate = DateHelper.getCurrentExcelTime();
        refreshedVersion = 3;
        userName = null;
    }

    /**
     * Prepares a load with one source column per entry of fieldNames; valueFormats is optional and
     * indexed the same way. New indexes are first marked unused. Each column then reuses a
     * matching field, moved into that column's slot, or gets a new one. Formula fields are kept by
     * marking them used, then compact(0) runs, and calculated items are flagged dirty if the field
     * count changed.
     */
    public void start(CharBuffer fieldNames[], ValueFormat valueFormats[])
    {
        stale = false;
        getBookGroup();
        fields.setNewIndexToUnused();
        // Rebuilt in column order, so the put methods index it by source column.
        appendedFields.clear();
        for(int column = 0; column < fieldNames.length; column++)
        {
            CharBuffer name = fieldNames[column];
            int pos = 0;
            CacheField field;
            // Reuse a matching existing field, otherwise add a new one, numbering the name until it is unique
            do
            {
                // The first pass tries the plain name. Each later pass tries the original name
                // with the pass number appended; for example, a second column also called Sales
                // first tries Sales2, then Sales3.
                if(pos++ > 0)
                {
                    name = new CharBuffer(fieldNames[column]);
                    name.append(pos);
                }
                int position = fields.indexOf(name, column - 1);
                field = position >= 0 ? fields.getField(position) : null;
                // A match is reused only if it is not a formula field and is either ungrouped or
                // range grouped.
                if(field != null && (!field.isGrouped() || field.getGrouping().isRangeGrouping()) && !field.isFormulaField())
                {
                    // Moves the reused field into this column's slot, so field position equals
                    // source column.
                    if(column != position)
                    {
                        fields.delete(position, 1);
                        fields.insert(field, column);
                    }
                    field.setUsedIndexFlag();
                    field.reuse();
                } else
                {
                    // If an earlier column already holds this name, field becomes null and the
                    // loop tries the next numbered name. Otherwise a new field is added at the end
                    // and moved into this column's slot.
                    int other;
                    for(other = 0; other < column && name.compare(getBookGroup(), getField2(other).getName(), true) != 0; other++);
                    if(other < column)
                        field = null;
                    else
                    {
                        field = addNamedField(name);
                        field.setUninitializedIndexFlag();
                        if(fields.getSize() - 1 != column)
                        {
                            fields.delete(fields.getSize() - 1, 1);
                            fields.insert(field, column);
                        }
                    }
                }
            } while(field == null);
            appendedFields.add(field);
            field.clearItems();
            field.beginItems();
            // When valueFormats is given, it needs at least as many entries as fieldNames.
            if(valueFormats != null)
                field.setValueFormat(valueFormats[column]);
        }

        // Formula fields have no source column, so marking them used is what keeps them through
        // compaction.
        for(int column = 0; column < fields.getSize(); column++)
        {
            CacheField field = getField2(column);
            if(field.isFormulaField())
                field.setUsed();
        }

        int origCount = fields.getSize();
        fields.compact(0);
        if(fields.getSize() != origCount)
            markDirty();
        fields.setNewIndexToIdentity();
        // fieldCount records the source column count, which is less than getFieldCount when
        // formula fields remain.
        setFieldCount(fieldNames.length);
        rowIndex = 0;
    }

    public void start(int cols)
    {
        throw new UnsupportedOperationException();
    }

    public void startRow(CharBuffer rowText)
    {
    }

    /**
     * Counts rows as they arrive. After a load, rowIndex holds the record count that
     * updateStaleFlag compares with the source.
     */
    public void startRow()
    {
        rowIndex++;
    }

    /**
     * Finishes a load in a fixed order. Modified fields, or all fields when isValuesOnly, collect
     * their values, and all fields complete them. Usage is recomputed, then items are built,
     * linked, checked and indexed. Calculated items are updated and listeners told the cache
     * changed. Finally, fields with reused indexes remap them and every field ends its refresh.
     */
    public void done(boolean isValuesOnly)
    {
        try
        {
            int count = fields.getSize();
            for(int column = 0; column < count; column++)
            {
                CacheField item = fields.getField(column);
                if(isValuesOnly || item.isModified())
                    item.collectValues();
            }

            for(int column = count; --column >= 0;)
                fields.getField(column).completeValues();

            updateUsedFields();
            count = fields.getSize();
            for(int column = 0; column < count; column++)
                fields.getField(column).buildItems();

            for(int column = 0; column < count; column++)
                fields.getField(column).linkItems();

            // Only the first getStoredFieldCount fields, the source columns placed by start, are
            // checked.
            for(int column = 0; column < getStoredFieldCount(); column++)
                fields.getField(column).checkItems();

            for(int column = 0; column < count; column++)
                fields.getField(column).updateIndex();

            updateCalcNames();
            // Listeners see the new items before the reused fields remap their indexes below.
            listeners.notifyAll(cacheChangedEvent);
            for(int column = count; --column >= 0;)
            {
                CacheField field = fields.getField(column);
                if(field.isUsedIndexFlag())
                    field.remapIndexes();
                field.endRefresh();
            }

            appendedFields.clear();
        }
        catch(CellException e) { }
    }

    private void clearFieldUsage()
    {
        int count = fields.getSize();
        for(int index = 0; index < count; index++)
        {
            CacheField field = fields.getField(index);
            field.setUsedByTable(false);
            field.setUsedByFormula(false);
        }

    }

    /**
     * Usage is recomputed from scratch. Both usage flags are cleared on every field, and listeners
     * get the find-used-fields event so they can set them again. Any field that reports no use
     * afterwards has its unused data cleared.
     */
    private void updateUsedFields()
        throws CellException
    {
        clearFieldUsage();
        listeners.notifyAll(findUsedFieldsEvent);
        int count = fields.getSize();
        for(int index = 0; index < count; index++)
        {
            CacheField field = fields.getField(index);
            if(!field.isUsed())
                field.clearUnused();
        }

    }

    /**
     * Each put method writes to the field that start placed at this source column.
     */
    public void putBoolean(int column, boolean value)
    {
        CacheField field = appendedFields.getField(column);
        field.addBoolean(value, true);
    }

    /**
     * The serial value is split into calendar parts using the book's locale info, through a
     * DateHelper made on first use and kept. The parts are then added to the field.
     */
    public void putDateTime(int column, double value)
    {
        CacheField field = appendedFields.getField(column);
        if(dateHelper == null)
            dateHelper = new DateHelper();
        dateHelper.numberToDateTime(book.getGroup().getBasicLocaleInfo(), value, 3);
        field.addDateTime(dateHelper.m_nYear, dateHelper.m_nMonth, dateHelper.m_nDay, dateHelper.m_nHour, dateHelper.m_nMinute, dateHelper.m_nSecond, true);
    }

    public void putDouble(int column, double value)
    {
        CacheField field = appendedFields.getField(column);
        field.addDouble(value, true);
    }

    public void putError(int column, int errCode)
    {
        CacheField field = appendedFields.getField(column);
        field.addError(errCode, false, true);
    }

    /**
     * Text longer than 255 characters is cut to its first 255; for example, a 300-character cell
     * keeps characters 0 to 254.
     */
    public void putText(int column, CharBuffer value)
    {
        if(value.m_nLength > 255)
            value = new CharBuffer(value.m_chars, 0, 255);
        CacheField field = appendedFields.getField(column);
        field.addText(value, true);
    }

    public void putEmpty(int column)
    {
        CacheField field = appendedFields.getField(column);
        field.addEmpty(true);
    }

    /**
     * Tells the producer the load wants column labels, which start takes as field names, and value
     * formats, but no row labels.
     */
    public boolean wantsRowLabels()
    {
        return false;
    }

    public boolean wantsColLabels()
    {
        return true;
    }

    public boolean requiresLabels()
    {
        return true;
    }

    public boolean wantsValueFormats()
    {
        return true;
    }

    protected void resetFieldIndex()
    {
        fields.setNewIndexToIdentity();
    }

    protected void fireCacheChanged()
        throws CellException
    {
        listeners.notifyAll(cacheChangedEvent);
    }

    /**
     * The field is set on the shared event only while listeners are notified, then reset to null.
     */
    protected void fireStartGroup(CacheField baseField)
        throws CellException
    {
        startGroupEvent.setCurrentField(baseField);
        listeners.notifyAll(startGroupEvent);
        startGroupEvent.setCurrentField(null);
    }

    protected void fireFinishGroup(CacheField baseField)
        throws CellException
    {
        finishGroupEvent.setCurrentField(baseField);
        listeners.notifyAll(finishGroupEvent);
        finishGroupEvent.setCurrentField(null);
    }

    protected void fireFinishUngroup(CacheField baseField)
        throws CellException
    {
        finishUngroupEvent.setCurrentField(baseField);
        listeners.notifyAll(finishUngroupEvent);
        finishUngroupEvent.setCurrentField(null);
    }

    /**
     * Returns name with the smallest counter from 2 upward that matches no field name under the
     * locale comparator; the plain name itself is never returned. With fields Sum and Sum2 and the
     * name Sum, Sum2 matches, the counter rises and Sum3 is returned. Fields with a null name
     * never match.
     */
    protected CharBuffer makeUniqueName(CharBuffer name)
    {
        int fieldCount = getFieldCount();
        CharBuffer uniqueName = new CharBuffer();
        int counter = 2;
        while(true)
        {
            uniqueName.init(name);
            uniqueName.append(counter);
            int counter2 = 0;
            while(true)
            {
                if(counter2 >= fieldCount)
                    return uniqueName;
                CharBuffer cb = getField2(counter2).getName();
                if(cb != null && getStringComparator().compare(uniqueName.m_chars, uniqueName.m_nLength, cb.m_chars, cb.m_nLength, true) == 0)
                {
                    counter++;
                    break;
                }
                counter2++;
            }
        }
    }

    /**
     * Passes the calculated item index and type to calcNames, then notifies listeners.
     */
    protected void setCalcNameIndex(int type, int calcNameIndex)
        throws CellException
    {
        calcNames.setIndex(calcNameIndex, type);
        fireCacheChanged();
    }

    /**
     * Removes the rule at calcNameIndex and rebuilds the rest. New indexes are marked unused and
     * the first fieldCount fields lose their items. Every remaining rule refreshes its filters,
     * those fields update their formulas with p, and indexes are renumbered before listeners are
     * told.
     */
    protected void refreshCalcName(int calcNameIndex, IndexTokenParser p)
        throws CellException
    {
        calcNames.removeRule(calcNames.getRule(calcNameIndex));
        fields.setNewIndexToUnused();
        for(int index = 0; index < fieldCount; index++)
            getField2(index).clearItems();

        int count = getCalcNameCount();
        for(int index = 0; index < count; index++)
            getCalcName(index).refreshFilters();

        for(int index = 0; index < fieldCount; index++)
            getField2(index).updateFormulas(p);

        resetFieldIndexes();
        fireCacheChanged();
    }

    /**
     * Defines or redefines the calculated field name; an existing non-formula field with that name
     * raises DuplicateNameException. The formula, minus a leading '=', is parsed with field
     * references allowed and item and cell references refused. A new name gets a new formula
     * field, and its rule is added to circularFields.
     */
    public void setFieldFormula(CharBuffer name, CharBuffer formula, IndexTokenParser p, com.mirafen.util.LocaleInfo localeInfo)
        throws PivotTableException, DuplicateNameException, CellException
    {
        DataItemFormula tf = null;
        CacheField field = findField(name);
        if(field != null)
        {
            if(!field.isFormulaField())
                throw new DuplicateNameException(DuplicateNameException.eCalcName);
            tf = (DataItemFormula)field;
        }
        if(formula.charAt(0) == '=')
            formula = formula.substring(1);
        p.clear();
        p.setAllowFields(true);
        p.setAllowItems(false);
        p.setAllowCells(false);
        com.mirafen.ss.Formula f = getBook().getCalcEngine().parse(formula, getBook(), p, null, localeInfo);
        Formula.Field rule = new Formula.Field(null, f, p.cloneIndexes());
        if(tf != null)
        {
            // Walk the referenced formula fields depth-first and reject a circular definition
            int refStack[] = new int[getCircularFieldCount() + 1];
            // refStack holds the legacy indexes on the current reference path, starting with the
            // field being redefined. indexStack holds where scanning resumes in each level's name
            // list.
            int indexStack[] = new int[getCircularFieldCount() + 1];
            int level = 0;
            refStack[level] = tf.getLegacyNewIndex();
            indexStack[level] = 0;
            Formula.Field next = rule;
            do
            {
                if(next.getNameCount() > 0)
                    for(int i = indexStack[level]; i < next.getNameCount(); i++)
                    {
                        ReferenceToken nameToken = next.getName(i);
                        if(!nameToken.isNameError())
                        {
                            CacheField field2 = nameToken.getSheetRef();
                            // A reference to any formula field already on the path, including the
                            // one being redefined, is a cycle. For example, redefining A as B+1
                            // while B is A*2 finds A on the path while scanning B.
                            if(field2.isFormulaField())
                            {
                                int index = field2.getLegacyNewIndex();
                                int j = 0;
                                do
                                {
                                    if(j > level)
                                        break;
                                    if(index == refStack[j])
                                        throw new PivotTableException(PivotTableException.eCircularFields);
                                    j++;
                                } while(true);
                                // The current level will resume after this name. The referenced
                                // field is pushed with a scan start of 0, and level is left one
                                // above the new top so the loop's decrement lands on it.
                                indexStack[level] = i + 1;
                                refStack[++level] = index;
                                indexStack[level++] = 0;
                                break;
                            }
                        }
                    }

                if(level > 0)
                {
                    // After a push this picks the pushed field's formula; after a finished level,
                    // the parent's. At level 1 the new rule stands in for the redefined field,
                    // because it is not attached yet.
                    tf = (DataItemFormula)getField2(refStack[level - 1]);
                    next = level != 1 ? tf.getFormulaField() : rule;
                }
            } while(level-- > 0);
        }
        if(tf == null)
        {
            tf = (DataItemFormula)newField(true);
            tf.setName(name);
            circularFields.add(rule);
        } else
        {
            // Replacing in place keeps the redefined field's formula at the same position in
            // circularFields.
            int oldIndex = circularFields.find(tf.getFormulaField());
            circularFields.setObject(oldIndex, rule);
        }
        // The field and its formula point at each other; putCircularField reads the owner link.
        tf.setFormulaField(rule);
        rule.setOwner(tf);
        fireCacheChanged();
    }

    /**
     * Drops the field's formula from circularFields and the field itself, then renumbers new
     * indexes and notifies listeners.
     */
    protected void removeFieldObject(DataItemFormula tf)
        throws CellException
    {
        circularFields.remove(tf.getFormulaField());
        fields.remove(tf);
        fields.setNewIndexToIdentity();
        fireCacheChanged();
    }

    /**
     * Stale when the cache has no fields, no source columns were recorded, or the rows counted
     * differ from rowCount. For example, 100 rows loaded against a 101-row source marks it stale.
     */
    protected void updateStaleFlag(int rowCount)
    {
        stale = false;
        if(getFieldCount() <= 0 || fieldCount <= 0 || rowIndex != rowCount)
            stale = true;
    }

    public int findFieldIndex(PivotField ref)
    {
        return fields.find(ref);
    }

    protected ArrayItems.LastRelevantEvaluator createLastRelevantEvaluator(PivotRangeImpl pivot)
    {
        return calcNames.new LastRelevantEvaluator(pivot);
    }

    /**
     * Returns null when no field has the name.
     */
    protected CacheField findField(CharBuffer name)
    {
        int index = fields.indexOf(name, -1);
        return index != -1 ? getField2(index) : null;
    }

    public void setEnableRefresh(boolean enableRefresh)
    {
    }

    public void setRefreshedBy(String refreshedBy)
    {
        setUserName(new CharBuffer(refreshedBy));
    }

    public void setRefreshedDate(double refreshedDate2)
    {
        setRefreshedDate2(refreshedDate2);
    }

    public void setCreatedVersion(int createdVersion)
    {
        this.createdVersion = createdVersion;
    }

    public void setRefreshedVersion(int refreshedVersion)
    {
        this.refreshedVersion = refreshedVersion;
    }

    public void setMinRefreshableVersion(int minRefreshableVersion)
    {
        this.minRefreshableVersion = minRefreshableVersion;
    }

    /**
     * The record count and the load's row counter share one field.
     */
    public void setRecordCount(int recordCount)
    {
        setRowIndex(recordCount);
    }

    /**
     * Resolves the sheet name and range to a consolidation range and installs it through
     * setProducer, which sets kind 0 when the result is a SheetReference.
     */
    public void setSheetSource(String sheetName, TArea range)
        throws InvalidSourceException, PivotException
    {
        setProducer(getBook().getCalcEngine().getConsolidationRange(getBook(), sheetName, range));
    }

    /**
     * A defined name with no sheet is resolved against the book's first sheet.
     */
    public void setSheetSource(DefinedName name)
        throws com.mirafen.ss.FormulaParseException, com.mirafen.util.ObjectNotFoundException
    {
        com.mirafen.ss.CalcEngine calcEngine = getBook().getCalcEngine();
        com.mirafen.ss.Formula fl = calcEngine.nameToFormula(name);
        Sheet sheet = name.m_sheet;
        if(sheet == null)
            sheet = getBook().getSheetImpl(0);
        setProducer(calcEngine.getConsolidationRange(sheet, fl, true, false));
    }

    public CacheField makeField(String name, boolean isCalcField)
    {
        return newBorrowedField(new CharBuffer(name), isCalcField);
    }

    /**
     * Like newField, but the field is named before it is added.
     */
    CacheField newBorrowedField(CharBuffer name, boolean isCalcField)
    {
        CacheField rv = null;
        if(isCalcField)
            rv = new DataItemFormula(this);
        else
            rv = new CacheField(this);
        rv.setName(name);
        fields.add(rv);
        fields.setNewIndexToIdentity();
        return rv;
    }

    int getCreatedVersion()
    {
        return createdVersion;
    }

    public int getIndex()
    {
        return getLegacyNewIndex();
    }

    public int getRecordCount()
    {
        return getRowIndex();
    }

    /**
     * True when the cache holds records to be saved with it.
     */
    public boolean hasRecords()
    {
        return getRowIndex() > 0;
    }

    public int getCalculatedItemCount()
    {
        return getCalcNameCount();
    }

    /**
     * Compares the first field's record count with the rows loaded, so at least one field must
     * exist.
     */
    boolean hasMatchingRowCount()
    {
        return getField2(0).getRecordCount() == getRowIndex();
    }

    public int getSourceType()
    {
        return getSourceKind();
    }

    public String getRefreshedBy()
    {
        return getRefreshedByName();
    }

    public double getRefreshedDate()
    {
        return getRefreshedDateValue();
    }

    public int getRefreshedVersion()
    {
        return refreshedVersion;
    }

    public int minRefreshableVersion()
    {
        return minRefreshableVersion;
    }

    /**
     * For a sheet source the range comes from its formula; any other kind returns an empty TArea.
     */
    public TArea getRef()
    {
        TArea ref = new TArea();
        if(getSourceKind() == 0)
            ((com.mirafen.ss.SheetReference)getProducer()).getFormula(getBook()).getRange(ref);
        return ref;
    }

    /**
     * For sources that are not sheet ranges this falls back to the name of the book's first sheet.
     */
    public String getSheet()
    {
        String rv;
        if(getSourceKind() == 0)
            rv = ((com.mirafen.ss.SheetReference)getProducer()).getSheet();
        else
            rv = getBook().getSheet(0).getName();
        return rv;
    }

    int getMinRefreshable()
    {
        return minRefreshableVersion;
    }

    /**
     * Resets usage flags and asks listeners to set them, like updateUsedFields, but fields still
     * unused keep their data.
     */
    public void findUsedFields()
        throws CellException
    {
        clearFieldUsage();
        listeners.notifyAll(findUsedFieldsEvent);
    }

    /**
     * Each call returns a new builder holding its own new rule.
     */
    public CalculatedItemRD getCalculatedItem()
    {
        return new CalculatedItemRD();
    }

    public void setConnectionID(String connectionID)
    {
        connectionId = connectionID;
    }

    public String getConnectionID()
    {
        return connectionId;
    }

    /**
     * The three version fields start at 3 and are copied in runCopyPhase; refreshSource sets
     * refreshedVersion back to 3.
     */
    private int createdVersion = 3;
    private int refreshedVersion = 3;
    private int minRefreshableVersion = 3;
    private String connectionId;
    private DateHelper dateHelper;
    private com.mirafen.util.StringComparison stringComparator;
    /**
     * Fields in source column order for the current load: filled by start, read by the put methods
     * and cleared by done.
     */
    private final CacheField.Array appendedFields = new CacheField.Array();
    /**
     * Set by markDirty and cleared by updateCalcNames.
     */
    private boolean pendingRebuild;
    private boolean saveData;
    private boolean invalid;
    private boolean refreshOnLoad;
    private boolean optimizeMemory;
    private boolean backgroundQuery;
    private boolean enableDrill;
    private final ListenerList listeners = new ListenerList();
    private final Event cacheChangedEvent;
    private final Event findUsedFieldsEvent;
    private final Event calcItemDeletedEvent;
    private final Event startGroupEvent;
    private final Event finishGroupEvent;
    private final Event finishUngroupEvent;
    // Set when the cached records no longer match the source layout
    private boolean stale;
    /**
     * All cache fields. Positions here give the new indexes that setNewIndexToIdentity assigns.
     */
    private final CacheField.Array fields = new CacheField.Array();
    /**
     * Calculated item rules, read by index through getCalcName.
     */
    private final ArrayItems calcNames = new ArrayItems();
    /**
     * Parsed calculated field formulas. The cycle check sizes its stacks from this count, and
     * finishRefresh refreshes each entry.
     */
    private final Formula.Array circularFields = new Formula.Array();
    /**
     * 0 for a sheet range and 3 for external data; set by setProducer, setSourceKind or the
     * sheet-reference constructor.
     */
    private short sourceKind;
    /**
     * Rows counted during a load, also reported as the record count.
     */
    private int rowIndex;
    private int itemCount;
    /**
     * Source column count from the last start, distinct from the number of fields held.
     */
    private int fieldCount;
    private CharBuffer userName;
    private double refreshedDate;
    /**
     * The producer itself when it is an external data source, otherwise null.
     */
    private ExternalDataSource calcEngine;
    private final Book book;
    private com.mirafen.ss.ReferenceBase producer;

}
