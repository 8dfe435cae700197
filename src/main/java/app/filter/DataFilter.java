/*
 * Keeps a sheet's data filter: a list of per-column autofilter entries, the header-row anchor that
 * tracks cell insertion and deletion, and the engines that apply criteria to the database range.
 * startAutoFilter builds one column per range column, inserts the anchor over the header row and
 * creates drop-down buttons, while stopAutoFilter and clearFilters tear this down and unhide the
 * rows. extract runs an advanced filter from formula references through applyFilter and a lazily
 * built engine. When the anchor is inserted, a repair is queued on the book's thread pool; run
 * then realigns the columns with their anchors under the sheet lock. write and read store each
 * column's criteria in binary records.
 */
package app.filter;

import com.mirafen.CellException;
import com.mirafen.Filter;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.ss.Book;
import com.mirafen.spreadsheet.BinaryWriter;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.Helpers;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.spreadsheet.SheetErrorTypes;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.Formula;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.spreadsheet.RangeSource;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.ListControl;
import com.mirafen.ss.SelectionListener;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.StrategyCopyableBase;
import com.mirafen.util.StrategySharedObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FilterCopyHelper;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.NoSuchItemException;
import com.mirafen.util.CopyItem;

/**
 * Filter for a sheet.
 */
public class DataFilter extends StrategySharedObject implements Runnable, RangeSource {

    // sheet to which data filter belongs.
    private final transient Sheet sheet;

    // list of filters .
    private final AutoFilterColumn.Array filters = new AutoFilterColumn.Array();
    // indicates whether filtered data should be hidden
    private boolean hidingData;
    /**
     * Holds the useExtract flag from the last applyFilter call, and sharedCopy carries it over.
     */
    private boolean extractMode = true;
    /**
     * Row of the filter headings: taken from the anchor's first row on insertion, from the
     * database area or active range in attachFilterControls, and from the region in
     * startAutoFilter; repairFilters recreates the buttons on this row.
     */
    private int headerRow;
    /**
     * Last option passed to applyFilter, which forwards it to the engine's getFilterInfo.
     */
    private boolean filterOption;
    /**
     * Dropped to null whenever the hiding state changes or the plain engine runs; sharedCopy
     * clones it through FilterCopyHelper.
     */
    private TArea cachedArea;
    /**
     * While true, the next initRange trims the given area and stores it as currentRange;
     * resetState sets it back to true.
     */
    private boolean rangeDirty = true;

    /**
     * Set by requestUpdate and cleared by run only after repairFilters returns normally, so a
     * repair that throws stays pending.
     */
    private transient boolean updatePending;
    /**
     * Keeps scheduleUpdate from queuing this object on the thread pool more than once; run clears
     * it in its finally block.
     */
    private transient boolean updateScheduled;
    /**
     * Reusable region for range lookups.
     */
    private final transient Region tempRegion = new Region();

    /**
     * Shared temporary that several methods overwrite, so its content is valid only until the next
     * such call; getRange hands out a RangeRef built from it, not the field itself.
     */
    private final transient TArea scratchArea = new TArea();
    /**
     * Spans the header row of the filtered area; each constructor creates it bound to this
     * object's sheet.
     */
    final Anchor anchor;
    /**
     * Cached filter range, written only by initRange and sharedCopy.
     */
    private final TArea currentRange = new TArea();

    /**
     * The engines are built on first use and set back to null by sharedCopy.
     */
    private transient Database plainFilter;
    /**
     * Set only by extract; while these are non-null, applyFilter reads the database and criteria
     * from their own sheet and range instead of this sheet's regions.
     */
    private transient Formula databaseRef;
    private transient Formula criteriaRef;
    private transient ExtractFilter extractFilter;
    private transient FilterWorker filterWorker;
    private transient API api;

    /**
     * Cell anchor that represents a filter.
     */
    public class Anchor extends AreaAnchor {
        /**
         * The empty body means size changes reported through addSize leave this anchor's extent as
         * it is.
         */
        @Override
        public void addSize(int r, int c) {
            // does nothing.
        }

        @Override
        public CellAnchor getClonedAnchor(ComputeContext context) {
            CellAnchor ca;

            // Undo reuses this anchor. Any other context must be a CopyInfo, and the destination
            // sheet's filter anchor is used.
            if (context.isUndo()) {
                ca = this;
            } else {
                // A context that is not an undo must be a CopyInfo, otherwise the cast throws
                // ClassCastException.
                CopyInfo ci = (CopyInfo) context;
                ca = ci.getDstSheet().getDataFilter().anchor;
            }
            return ca;
        }

        /**
         * The header row follows the anchor's first row, and the column repair is deferred to run
         * on the thread pool instead of being done here.
         */
        @Override
        protected void onAnchorInserted() {
            headerRow = getRow1();
            requestUpdate();
        }

        /**
         * Passes false so clearFilters does not delete the anchor that is already being removed; a
         * CellException is swallowed so the deletion still completes.
         */
        @Override
        protected void onAnchorDeleted() {
            try {
                clearFilters(false);
            } catch (CellException e) {
                // ignored
            }
        }

        /**
         * Dies only if the base class agrees and the mask has the 4 bit set. Example: base true
         * with mask 4 gives true, while mask 3 gives false whatever the base says.
         */
        @Override
        public boolean diesWithCells(short destructionMaskType) {
            boolean die = super.diesWithCells(destructionMaskType);
            die = die && (destructionMaskType & 4) != 0;
            return die;
        }

        /**
         * Starts at row 0, column 0; insertFilterAnchor later gives it the real header area
         * through init.
         */
        Anchor() {
            super(DataFilter.this.sheet, 0, 0, 0, 0, eAutoFilter, 0x7c);
        }
    }

    /**
     * API for accessing data filters.
     */
    protected class API extends StrategyCopyableBase implements FilterApi {
        public int getNumFilters() {
            return getAutoFilterCount();
        }

        /**
         * Valid indexes run from 0 to count - 1; any other value throws NoSuchItemException.
         */
        public Filter getFilter(int i) throws NoSuchItemException {
            if (i < 0 || i >= getAutoFilterCount()) {
                throw new NoSuchItemException();
            }
            return getAutoFilter(i).getAPI();
        }

        /**
         * initDataRange refreshes currentRange if it is dirty, and the result is copied into
         * scratchArea before wrapping. If the sheet has no database area, the last cached range is
         * returned.
         */
        public RangeRef getRange() {
            initDataRange();
            scratchArea.copy(currentRange);
            return new RangeRef(scratchArea);
        }

        public void stop() throws CellException {
            stopAutoFilter();
        }
    }

    /**
     * The sheet is mapped to its copy in the destination, and a fresh anchor is bound to it;
     * sharedCopy fills in the remaining state afterwards.
     */
    protected DataFilter(DataFilter copy, StrategyCopyContext context) {
        super(copy, context);

        this.sheet = (Sheet)FilterCopyHelper.getDstCopy(copy.sheet, context);
        this.anchor = new Anchor();
    }

    public DataFilter(Sheet sheet) {
        this.sheet = sheet;
        anchor = new Anchor();
    }

    @Override
    public StrategyCopyable sharedNewInstance(StrategyCopyContext context) {
        return new DataFilter(this, context);
    }

    /**
     * Copies the persistent state. The engines are recreated on next use, but databaseRef and
     * criteriaRef stay null until extract sets them again, so applyFilter falls back to the
     * sheet's own regions.
     */
    @Override
    public void sharedCopy(CopyItem src, StrategyCopyContext context) {
        DataFilter restictor1 = (DataFilter)src;
        this.currentRange.copy(restictor1.currentRange);
        this.anchor.copy(restictor1.anchor, context);
        this.filters.copy(restictor1.filters, context);
        this.hidingData = restictor1.hidingData;
        this.extractMode = restictor1.extractMode;
        this.filterOption = restictor1.filterOption;
        this.cachedArea = (TArea)FilterCopyHelper.clone(restictor1.cachedArea, context);
        this.rangeDirty = restictor1.rangeDirty;
        this.headerRow = restictor1.headerRow;

        // The lazy fields are reset after the super call, so they end up null whatever that call
        // does.
        super.sharedCopy(src, context);
        // allocated lazily
        extractFilter = null;
        plainFilter = null;
        filterWorker = null;
        databaseRef = null;
        criteriaRef = null;
    }

    protected final Sheet getSheet() {
        return sheet;
    }

    protected final Book getBook() {
        return sheet.m_book;
    }

    /**
     * Two engines are cached, and the same instance comes back for the same choice. The extract
     * engine gets useDatabase again on every call, while the plain engine is built once as
     * Database(true).
     */
    protected Database getFilterEngine(boolean useExtract, boolean useDatabase) {
        Database filterEngine;

        if (useExtract) {
            if (extractFilter == null) {
                extractFilter = new ExtractFilter();
            }
            extractFilter.setUseDatabase(useDatabase);
            filterEngine = extractFilter;
        } else {
            if (plainFilter == null) {
                plainFilter = new Database(true);
            }
            filterEngine = plainFilter;
        }
        return filterEngine;
    }

    /**
     * Unhides the database rows, then has each column apply its own filter again, from first to
     * last.
     */
    protected void resetFilters() throws CellException {
        showAll(false);
        if (!getDatabaseArea().isInvalid()) {
            int filterCount = getAutoFilterCount();
            for (int j = 0; j < filterCount; ++j) {
                AutoFilterColumn filter = getAutoFilter(j);
                filter.extractFilter();
            }
        }
    }

    /**
     * applies filter.
     * <p>
     * @param useExtract selects the {@link ExtractFilter} engine; the hiding
     *      state is then taken from its result
     * @param bool option passed on to the filter info
     */
    private void applyFilter(boolean useExtract, boolean bool)
            throws CellException {
        // Both values are stored before the engine runs, so they are recorded even if a later step
        // throws.
        this.extractMode = useExtract;
        this.filterOption = bool;

        Database filterEngine = getFilterEngine(useExtract, true);
        // The database comes from the extract reference when one is set, otherwise from the
        // sheet's first database area as text, which is null when there is none.
        if (databaseRef == null) {
            filterEngine.setDatabase(sheet, getDatabaseRange());
        } else {
            databaseRef.getRange(scratchArea);
            filterEngine.setDatabase(databaseRef.get3dSheet(), scratchArea.toString());
        }

        if (criteriaRef == null) {
            filterEngine.setCriteria(sheet, getCriteriaRange());
        } else {
            criteriaRef.getRange(scratchArea);
            filterEngine.setCriteria(criteriaRef.get3dSheet(), scratchArea.toString());
        }

        // The extract target is always taken from this sheet's extract region.
        filterEngine.setExtract(sheet, getExtractRange());

        filterEngine.extract(filterEngine.getFilterInfo(false, bool));

        // Only the extract engine updates the hiding flag, from whether it extracted data; the
        // plain engine only drops cachedArea.
        if (useExtract) {
            setHidingData(filterEngine.dataWasExtracted());
        } else {
            cachedArea = null;
        }
    }

    /**
     * Runs an advanced filter: any autofilter is stopped first, the formula named criteria becomes
     * the database reference and headings becomes the criteria reference. With copySource set,
     * criteria must lie on this sheet or SheetErrorTypes is thrown; without it, location is
     * checked as the extract target.
     */
    public void extract(Formula criteria, Formula headings, Formula location,
            boolean copySource, boolean value) throws CellException {
        stopAutoFilter();

        if (copySource && sheet != criteria.get3dSheet()) {
            throw new SheetErrorTypes();
        }

        this.databaseRef = criteria;
        this.criteriaRef = headings;

        criteria.get3dSheet().setDefinedNameForFilter(13, criteria);
        // The headings reference gets a filter name only when it lies on this sheet.
        if (sheet == headings.get3dSheet()) {
            headings.get3dSheet().setDefinedNameForFilter(5, headings);
        }

        if (!copySource) {
            Region extractRegion = new Region();
            Book book = getBook();
            // The target is evaluated with the calculation engine relative to row 0, column 0 of
            // this sheet, and must resolve to this sheet.
            book.m_cache.getCalcEngine().evaluate(
                    location, sheet, 0, 0, false).getRegion(extractRegion);
            if (extractRegion.m_sheet != sheet) {
                throw new FilterRangeException(
                        FilterRangeException.eOnlyCopyToActiveSheet);
            }
            Sheet extract = extractRegion.m_sheet;

            // check header row
            int dbRowIndex;
            {
                Region dbRegion = new Region();
                criteria.get3dSheet().getDatabaseRegion(dbRegion);
                Sheet db = dbRegion.m_sheet;
                TArea a = dbRegion.getArea(0);

                dbRowIndex = a.getRow1();
                int dbColIndex1 = a.getCol1();
                int dbColIndex2 = a.getCol2();

                TArea extractRange = extractRegion.getArea(0);
                int extractRowIndex1 = extractRange.getRow1();
                int extractRowIndex2 = extractRange.getRow2();

                int extractColIndex1 = extractRange.getCol1();
                int extractColIndex2 = extractRange.getCol2();
                int width = extractColIndex2 + 1 - extractColIndex1;

                // m stays 1 until an extract header cell equals the database header at the same
                // offset, and from then on every later cell must be non-empty and match. Example:
                // database headers A, B, C with extract headers A, B, X pass A, set m to 0, accept
                // B and throw at X.
                int m = 1;
                for (int i = extractColIndex1, j = dbColIndex1; i <= extractColIndex2; ++i, ++j) {
                    // is copied header?
                    SheetCell extractCell = extract.getCell(extractRowIndex1, i);
                    if (m == 0
                            && (extractCell == null || extractCell.isEmpty() || !extractCell.equals(db.getCell(
                                    dbRowIndex, j)))) {
                        throw new FilterRangeException(
                                FilterRangeException.eBadExtractRange);
                    }
                    if (extractCell != null
                            && db.getCell(dbRowIndex, j) != null
                            && extractCell.equals(db.getCell(dbRowIndex, j))) {
                        m = 0;
                    }
                }
                // If no header matched, a one-row range of several cells must be as wide as the
                // database. Example: database columns 2 to 5 (width 4) with extract columns 0 to 2
                // (width 3) throws, while a single cell or a multi-row range passes.
                if (m != 0 && !extractRange.isSingleCell()
                        && extractRowIndex1 == extractRowIndex2
                        && width != dbColIndex2 + 1 - dbColIndex1) {
                    throw new FilterRangeException(
                            FilterRangeException.eBadExtractRange);
                }
            }

            sheet.setDefinedNameForFilter(3, location);
        }

        // copySource selects the extract engine, and value becomes the filter option.
        applyFilter(copySource, value);
    }

    public int getAutoFilterCount() {
        return filters.getSize();
    }

    public final AutoFilterColumn getAutoFilter(int i) {
        return filters.getFilter(i);
    }

    protected int indexOfAutoFilter(AutoFilterColumn entry) {
        return filters.find(entry);
    }

    /**
     * Resets the single shared worker and applies every column that is not show-all, except the
     * excluded index, one after another. A CellException from one column is swallowed so the
     * others still apply. The worker is returned as is, so a later call resets it.
     */
    protected FilterWorker buildExcludingFilter(int excludedFilterIndex) {
        FilterWorker ce = getFilterWorker();
        ce.reset();

        for (int i = 0, size2 = getAutoFilterCount(); i < size2; ++i) {
            if (i == excludedFilterIndex) {
                continue;
            }

            AutoFilterColumn filter = getAutoFilter(i);
            if (!filter.isShowAll()) {
                try {
                    filter.initArea(scratchArea);
                    ce.setDatabase(sheet, scratchArea.toString());

                    ExtractQuery info = ce.getFilterInfo(
                            filter.getFirstCriterion().valueText,
                            filter.getSecondCriterion().valueText,
                            filter.getFilterHandler().getColumn(),
                            filter.isAndMode());
                    filter.setExtraConditionIfPossible(info);
                    ce.extract(info);
                } catch (CellException e) {
                }
            }
        }
        return ce;
    }

    /**
     * One worker per filter, built on first use.
     */
    private FilterWorker getFilterWorker() {
        if (filterWorker == null) {
            filterWorker = new FilterWorker();
        }
        return filterWorker;
    }

    /**
     * Gets model listener for a filter-specific combo box.
     * @param cb combo box used for autofilter
     * @return model listener attached to model of this combo box. Listener
     *         will be set up for a matching autofilter. If no associated filter
     *         is found <code>null</code> will be returned.
     */
    public SelectionListener getComboBoxListener(ComboCell.View cb) {
        // Searches from the last column to the first, so the highest index whose button is this
        // combo box wins; returns null if none matches.
        AutoFilterComboListener selectionListener = null;
        for (int i = getAutoFilterCount() - 1; i >= 0; --i) {
            AutoFilterColumn filter = getAutoFilter(i);
            if (filter.getFilterButton() == cb.m_comboBox) {
                selectionListener = new AutoFilterComboListener(filter, cb);
                break;
            }
        }
        return selectionListener;
    }

    /**
     * These three getters use only the first area of the region, as text, return null when the
     * region is empty, and reuse tempRegion.
     */
    private String getCriteriaRange() {
        String range = null;
        sheet.getCriteriaRegion(tempRegion);
        if (tempRegion.getAreaCount() > 0) {
            range = tempRegion.getArea(0).toString();
        }
        return range;
    }

    private String getDatabaseRange() {
        String range = null;
        sheet.getDatabaseRegion(tempRegion);
        if (tempRegion.getAreaCount() > 0) {
            range = tempRegion.getArea(0).toString();
        }
        return range;
    }

    private String getExtractRange() {
        String range = null;
        sheet.getExtractRegion(tempRegion);
        if (tempRegion.getAreaCount() > 0) {
            range = tempRegion.getArea(0).toString();
        }
        return range;
    }

    /**
     * DANGEROUS! It is left to the caller to ensure that the range is not
     * moved or overwritten.
     * 
     * @return range used for currently active filters.
     */
    public TArea getCurrentRangeDirect() {
        return currentRange;
    }

    /**
     * If any cell in the bottom row carries a subtotal, row2 drops by one. Only one row is
     * dropped, because the loop keeps the saved row2. Example: rows 5 to 20 with a subtotal in row
     * 20 give rows 5 to 19; a one-row area is left alone.
     */
    private void excludeSubtotalRow(TArea area) {
        if (area.getNrRows() > 1) {
            int row2 = area.getRow2();
            // exclude a subtotal row at the bottom
            for (int j = area.getCol1(); j <= area.getCol2(); ++j) {
                SheetCell cell = sheet.getCell(row2, j);
                if (cell != null) {
                    if (cell.hasSubtotal()) {
                        // skip bottom row
                        area.setRow2(row2 - 1);
                    }
                }
            }
        }
    }

    /**
     * The area is both input and output: while dirty it is trimmed and cached, otherwise it is
     * overwritten with the cached range.
     */
    protected void initRange(TArea area) {
        if (rangeDirty) {
            excludeSubtotalRow(area);
            currentRange.copy(area);
            rangeDirty = false;
        } else {
            area.copy(currentRange);
        }
    }

    /**
     * Returns the region's first area, or null when there is none; callers copy it into
     * scratchArea before changing it.
     */
    protected TArea getDatabaseArea() {
        TArea range = null;
        sheet.getDatabaseRegion(tempRegion);
        if (tempRegion.getAreaCount() > 0) {
            range = tempRegion.getArea(0);
        }
        return range;
    }

    /**
     * Takes the header row and first column from the database area, or else from the active range,
     * which also moves the anchor. It then walks the drawing shapes from last to first and binds
     * each combo box whose handler is a FilterControlHandler to column index handler column minus
     * first column, stopping after as many matches as there are columns. Example: first column 3
     * and handler column 5 give index 2.
     */
    public void attachFilterControls() {
        // determine header row
        TArea area;
        int firstCol;
        if ((area = getDatabaseArea()) != null) {
            headerRow = area.getRow1();
            firstCol = area.getCol1();
        } else {
            RangeRef activeRange = sheet.getActiveRange();
            headerRow = activeRange.getRow1();
            firstCol = activeRange.getCol1();
            anchor.set(activeRange.getRow1(),
                    activeRange.getCol1());
        }

        // attach filters
        int s;
        if ((s = getAutoFilterCount()) > 0) {
            int j = 0;
            ShapeDrawing drawing = sheet.getDrawingImpl();
            for (int i = drawing.getShapeCount() - 1; i >= 0; --i) {
                ShapeImpl shape = drawing.getShapeImpl(i);
                if (shape.m_eType == 2) {
                    SheetDrawingObject sheetObjectImpl = (SheetDrawingObject)shape;
                    if (sheetObjectImpl.m_eControl == 20) {
                        ComboCell comboBox = (ComboCell)sheetObjectImpl;
                        ListControl handler = ((ComboCell.Model)comboBox.getModel()).getHandler();
                        if (handler instanceof FilterControlHandler) {
                            FilterControlHandler heading = (FilterControlHandler)handler;
                            int columnIndex = heading.getColumn() - firstCol;
                            getAutoFilter(columnIndex).setFilterHandler(heading);
                            getAutoFilter(columnIndex).attachFilterButton(comboBox);

                            if (++j == s) {
                                break;
                            }
                        }
                    }
                }
            }
            // Once the buttons are bound, the anchor is placed over the header row.
            insertFilterAnchor();
        }

        try {
            // keepFilterButtons returns true in this class, so the buttons are kept here.
            if (!keepFilterButtons()) {
                removeFilterButtons(true);
            }
        } catch (CellException e) {
        }
    }

    boolean keepFilterButtons() {
        return true;
    }

    /**
     * Invalidates every column and marks the range dirty so the next initRange recomputes
     * currentRange.
     */
    protected void resetState() {
        int autoFilterCount = getAutoFilterCount();
        if (autoFilterCount > 0) {
            for (int i = 0; i < autoFilterCount; ++i) {
                getAutoFilter(i).invalidate();
            }
        }
        rangeDirty = true;
    }

    /**
     * When columns exist, the stored flag is ignored: the result is true if any column is not
     * show-all, otherwise false. Only a filter with no columns reports the stored flag.
     */
    public boolean isHidingData() {
        boolean result = hidingData;
        final int n;
        if ((n = getAutoFilterCount()) > 0) {
            for (int i = 0; i < n; ++i) {
                AutoFilterColumn filter = getAutoFilter(i);
                result = !filter.isShowAll();
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reads a short column index, then lets that column read its own criteria, matching the
     * per-column records that write emits.
     */
    public void read(BinaryReader ai) throws Exception {
        getAutoFilter(ai.getShort()).readCriteria(ai);
    }

    /**
     * Appends the new columns to the existing list without clearing it first.
     */
    public void createAutoFilters(int autoFilterCount) {
        for (int i = 0; i < autoFilterCount; ++i) {
            filters.add(new AutoFilterColumn(this));
        }
    }

    /**
     * The buttons are removed while the columns still exist, and only then is the list cleared.
     */
    protected void removeFilterColumns() throws CellException {
        removeFilterButtons(false);
        filters.clear();
    }

    /**
     * Acts only when columns and a database area exist. The range goes through initRange and is
     * then cut down to its first row. Example: database B2:E20 gives an anchor over B2:E2.
     */
    private void insertFilterAnchor() {
        int n;
        if ((n = getAutoFilterCount()) > 0) {
            TArea area = getDatabaseArea();
            if (area != null) {
                scratchArea.copy(area);
                initRange(scratchArea);
                scratchArea.setRow2(scratchArea.getRow1());
                anchor.init(scratchArea);
                anchor.insertAnchor(sheet, false);
            }
        }
    }

    /**
     * Column j gets its button at row d, column e + j, so the buttons sit side by side starting at
     * column e.
     */
    private void createFilterButtons(int d, int e) {
        final int n = getAutoFilterCount();
        for (int j = 0; j < n; ++j) {
            AutoFilterColumn filter = getAutoFilter(j);
            filter.createFilterButton(d, e + j);
        }
        try {
            if (!keepFilterButtons()) {
                removeFilterButtons(true);
            }
        } catch (CellException e1) {
        }
    }

    private void removeFilterButtons(boolean active) throws CellException {
        final int n = getAutoFilterCount();
        for (int j = 0; j < n; ++j) {
            AutoFilterColumn filter = getAutoFilter(j);
            filter.removeFilterButton(active);
        }
    }

    public void setHidingData(boolean result) {
        cachedArea = null;
        this.hidingData = result;
    }

    protected void showAll() throws CellException {
        showAll(false);
    }

    /**
     * Unhides every row of the first database area and clears the hiding flag. With clear set,
     * each column's model selection is changed, the column is shown, and the rows are unhidden
     * again after each column.
     */
    public void showAll(boolean clear) throws CellException {
        sheet.getDatabaseRegion(tempRegion);
        setHidingData(false);
        if (tempRegion.getAreaCount() > 0) {
            TArea area = tempRegion.getArea(0);
            sheet.setRowHiddenDirect(area.getRow1(), area.getRow2(), false);
        }

        if (clear) {
            final int n = getAutoFilterCount();
            for (int j = 0; j < n; ++j) {
                AutoFilterColumn filter = getAutoFilter(j);
                filter.getFilterModel().setSelection(1, false);
                filter.showAll();
                showAll(false);
            }
        }
    }

    /**
     * The order is: unhide, name the range, set the header row, add one column per region column
     * (B2:E20 gives 4), insert the anchor, create the buttons on the header row, then invalidate
     * the sheet for redrawing.
     */
    public void startAutoFilter(TArea region) throws CellException {
        showAll();
        defineFilterName(region);

        int row1;
        headerRow = row1 = region.getRow1();
        int col1 = region.getCol1();
        int n = region.getCol2() + 1 - col1;

        createAutoFilters(n);

        insertFilterAnchor();
        createFilterButtons(row1, col1);

        isColumnRangeReversed(region.getRow1(), region.getCol1(), region.getRow1(), region.getCol2());

        sheet.invalidateAll(false, false);
    }

    public void initDataRange() {
        TArea area = getDatabaseArea();
        if (area != null) {
            scratchArea.copy(area);
            initRange(scratchArea);
        }
    }

    private boolean isColumnRangeReversed(int firstRow, int firstColumn, int firstHeader,
            int lastColumn) {
        if (firstColumn <= lastColumn) {
            return false;
        }
        return true;
    }

    public void stopAutoFilter() throws CellException {
        clearFilters(true);
    }

    /**
     * Does nothing when there are no columns; the anchor is deleted only when the caller asks for
     * it.
     */
    protected void clearFilters(boolean removeAnchor) throws CellException {
        // reset all filters and show all data
        if (getAutoFilterCount() > 0) {
            removeFilterColumns();
            showAll(true);
            resetState();
            if (removeAnchor) {
                anchor.deleteAnchor(sheet, false);
            }
        }
    }

    /**
     * Stores the area as formatted text under the sheet's filter name, but only when there is no
     * database area yet or it differs from the given one.
     */
    protected void defineFilterName(TArea area) throws CellException {
        TArea dbRange = getDatabaseArea();
        if (dbRange == null || !dbRange.equals(area)) {
            CharBuffer db = new CharBuffer();
            Helpers.formatArea(
                    sheet,
                    area.getRow1(),
                    area.getCol1(),
                    area.getRow2(),
                    area.getCol2(),
                    true, true, true, true, false, db);
            sheet.setDefinedNameForFilter(13, db.toString());
        }
    }

    /**
     * Runs on the thread pool under the sheet lock. The repair happens only if one is pending, and
     * any CellException is ignored. The finally block clears updateScheduled and releases the
     * lock, so later requests can queue again.
     */
    public void run() {
        sheet.getLock();
        try {
            if (updatePending) {
                repairFilters();
                updatePending = false;
            }
        } catch (CellException ce) {
            // ignore
        } finally {
            updateScheduled = false;
            sheet.releaseLock();
        }
    }

    /**
     * Does nothing if a run is already queued or the book has no thread pool; in that case
     * updatePending stays true until a later run.
     */
    private void scheduleUpdate() {
        if (!updateScheduled) {
            final com.mirafen.util.TaskExecutor taskExecutection = sheet.getBook().getGroup().getThreadPool();
            if (taskExecutection != null) {
                synchronized (this) {
                    updateScheduled = true;
                }
                taskExecutection.invokeLater(this);
            }
        }
    }

    private void requestUpdate() {
        updatePending = true;
        scheduleUpdate();
    }

    /**
     * Moves each column's handler onto its anchor column, then fills only the first gap between
     * neighbouring anchors with blank columns. Example: anchors 2, 3, 6 give gap 2 at index 2, so
     * two columns are inserted at indexes 2 and 3. A negative first difference also ends the
     * search and inserts nothing. A column whose anchor died with its cells (a deleted column)
     * is dropped first.
     */
    private void repairFilters() throws CellException {
        // Buttons are removed first and recreated at the end on the header row, starting at the
        // anchor's first column.
        removeFilterButtons(true);
        // Deletes from the back so the indexes not yet visited stay valid.
        for (int columnIndex = getAutoFilterCount() - 1; columnIndex >= 0; --columnIndex) {
            if (getAutoFilter(columnIndex).anchor.isDead()) {
                filters.delete(columnIndex, 1);
            }
        }

        int previousCol = 0;
        int insertIndex = -1;
        int gap = 0;
        for (int columnIndex = 0, m = getAutoFilterCount(); columnIndex < m; ++columnIndex) {
            AutoFilterColumn column = getAutoFilter(columnIndex);
            int anchorCol = column.getAnchorCol();
            // Every handler is moved to its anchor's column, including those after the gap is
            // found.
            column.getFilterHandler().setColumn(anchorCol);
            if (columnIndex > 0 && gap == 0) {
                gap = anchorCol - previousCol - 1;
                if (gap > 0) {
                    // remember insertion point
                    insertIndex = columnIndex;
                }
            }
            previousCol = anchorCol;
        }

        // repair data model
        for (int j = 0; j < gap; ++j) {
            final AutoFilterColumn entry = new AutoFilterColumn(this);
            filters.insert(entry, insertIndex + j);
        }
        createFilterButtons(headerRow, anchor.getCol1());

        resetState();
    }

    /**
     * Writes nothing when there are no columns; otherwise a record of type 157 holding the count
     * is followed by each column's criteria tagged with its index, which read consumes.
     */
    public void write(BinaryWriter bb) throws Exception {
        int n;
        if ((n = getAutoFilterCount()) > 0) {
            bb.start(157);
            bb.putShort((short)n);
            bb.write();

            for (int j = 0; j < n; ++j) {
                getAutoFilter(j).writeCriteria(bb, j);
            }
        }
    }

    public void recalc() {
        resetState();
    }

    /**
     * Built once on first request, and the same instance is returned afterwards.
     */
    public FilterApi getAPI() {
        if (api == null) {
            api = new API();
        }
        return api;
    }

    /**
     * Returns the sheet's first database area, or null when it has none.
     */
    public TArea getAutoFilterRef() {
        return getDatabaseArea();
    }
}
