/*
 * Keeps one pivot range on a sheet: a list of fields drawn from a pivot cache, placed in row,
 * column, page and data areas, and written out as sheet cells. Edits do not redraw at once; they
 * OR bits into pendingFlags and register the range for lock release, and onRelease then calls
 * validate. validate picks one of three paths: a full rebuild from the cache records, a new layout
 * through resetRange, or a cell refresh through applyPending. The inner Anchor and BodyAnchor tie
 * the range to its cells, refuse partial edits, follow moves and remove the range when its cells
 * are deleted. The inner API class runs the public operations under the book lock and an undo
 * scope, and lookupValue, lookupName and getSheetAt read the laid-out values back for formulas and
 * drill-down.
 */
package pivot;

import resources.ResourceUtil;

import com.mirafen.CellException;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.BorderSettings;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.EntryInfo;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.ss.SheetAnchor;
import com.mirafen.util.ReleaseListener;

import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;


import com.mirafen.util.LocaleInfo;
import com.mirafen.util.Array;
import com.mirafen.util.StrategySharedObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.StringComparison;
import com.mirafen.util.SourceHolder;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.CopyItem;
import com.mirafen.util.XD;
import com.mirafen.util.EditException;
import com.mirafen.util.CellGroup;

/**
 * The range is a release-lock listener, added each time addPending runs, so its onRelease calls
 * validate once the book's lock is given back. As a cache listener it rebuilds its field list in
 * onCacheChanged and follows grouping through onStartGroup, onFinishGroup and onFinishUngroup.
 */
public class PivotRangeImpl extends StrategySharedObject implements
        PivotCache.Listener,
        ReleaseListener,
        PivotIterator,
        XD,
        PivotCacheHost,
        UndoScope.Validator
{

    /**
     * Shared result returned by every failed lookup in lookupValue, findBodyEntry and lookupName;
     * the static block below sets it once, with error code 4.
     */
    private static DS errorValue = new DS();
    static {
        errorValue.setError( (short) 4 );
    }
    /**
     * Returned by lookupValue when the located data cell holds no value, so a found but blank cell
     * is told apart from a failed lookup.
     */
    private static DS emptyValue = new DS();

    /**
     * Scratch lists for the name-based lookupValue. They are created on the first call and cleared
     * at the start of each call, so a result only lasts until the next lookup.
     */
    private PivotField.Array addedFields;
    private ItemRef.Array addedItems;

    /**
     * Reused by findFieldByName and API.deleteCalculatedField to hold a name for a lookup; each
     * use overwrites what the last one left.
     */
    private final CharBuffer nameBuffer;
    /**
     * Reused by updateSelection for each page area and by Anchor.onAnchorInserted to work out new
     * bounds, so neither keeps a value between calls.
     */
    private final TArea scratchArea;
    /**
     * Reused by applyFormulas: it is cleared and loaded with the sheet again before each rule
     * collects its cells.
     */
    private final com.mirafen.ss.LockResult lockHelper;
    /**
     * Head of a stack of idle formula parsers, linked through getParent and setParent;
     * exchangeNameSource pops from it and pushes onto it.
     */
    private FormulaItemParser nameSourcePool;

    /**
     * Resource texts loaded on first use by their getters and then kept; null means not loaded
     * yet.
     */
    private String formulaText;
    private String arrayCopyText;
    private String borderText;
    private String checkAnchorsText;
    private String clearText;
    private String clearContentsText;
    private String[] clearRangeTexts;
    private String[] cloneTexts;
    private String compareText;
    private String containsText;
    /**
     * Loaded once in the constructor, unlike the lazily loaded texts above.
     */
    private final CharBuffer copyBuffer;
    private CharBuffer dataItemsRuleBuffer;


    /**
     * Union of the row, column and data area selections, plus the page selections, built by
     * updateSelection and capped at column 255 and row 65535.
     */
    private final TArea selectionRange;
    private final AnchorHelper anchorHelper;
    /**
     * Zero means nothing is pending. addPending ORs bits in and validate clears the value after
     * acting on the strongest request.
     */
    private int pendingFlags;
    /**
     * True while clearAffected empties the range's own cells, so the anchors neither die with
     * those cells nor reject the change as partial.
     */
    private boolean busy;
    private boolean equalsPending;
    private boolean findPending;
    /**
     * True while updateSelection re-initializes the anchor, so Anchor.onAnchorInserted leaves the
     * bounds alone during that step.
     */
    private boolean invalidRange;
    /**
     * Set by deferOverwrite; the next full rebuild resets arrayItems before it starts.
     */
    private boolean overwriteDeferred = false;
    private final SourceHolder sourceHolder = new SourceHolder( this );
    /**
     * Covers the whole selection, page fields included; bodyAnchor covers only the row, column and
     * data selection, because updateSelection sets it before adding the page areas.
     */
    private final Anchor anchor;
    private final BodyAnchor bodyAnchor;
    private final AxisFields rowArea, columnArea;
    private final BodyArea bodyArea;
    private final DataFieldArea dataFieldArea;
    /**
     * Slot 0 always holds the data field added in the constructor; every other field sits one slot
     * above its fieldAt index.
     */
    private final PivotField.Array fields;
    private final PivotSettings settings;
    /**
     * The selection together with each page area widened by one column on the right; getRules
     * tests sheet ranges against it.
     */
    private final Region regionArea;
    /**
     * Rules applied to the cells after each full rebuild by applyArrayItems; flushOverwrite can
     * reset them.
     */
    private ArrayItems arrayItems = new ArrayItems();
    /**
     * The top-left corner is where the layout starts; resetRange recomputes all four corners and
     * getBounds hands out this same object, so changing it moves the range.
     */
    private final TArea bounds;
    /**
     * Absolute sheet positions set by resetRange; lookupValue adds the axis offsets to dataRow and
     * dataColumn to find a data cell.
     */
    private int headerRow, dataRow, dataColumn;
    /**
     * An area type as getArea reads it: 1 puts the data fields on the row area and 2 on the column
     * area. setAutoFormat and setIsDataOnRows change it.
     */
    private short activeAreaIndex;
    private int dataPosition;
    private CharBuffer cacheName;
    /**
     * Flags whose public meaning comes from the setters near the end, for example setShowItems
     * writes formulaFlag and setApplyBorderFormats writes dstBook.
     */
    private boolean wantRowGrand, wantColGrand, autoFormat, fieldFlag,
            useDefaultFormat, drawingFlag, dstBook, dstSheet, firstFlag,
            formulaFlag, nameSourceFlag, pivotGroupFlag, pivotRangeFlag;
    private int defaultNameIndex;
    private boolean implFlag, positionFlag, resourcesFlag, resultFlag,
            row1Flag, row2Flag, rulesFlag, selectionFlag;
    private final Book book;
    private final Sheet sheet;
    /**
     * Created on the first getAPI call and transient, so it is not serialized with the range.
     */
    private transient API apiInstance;
    private int updatedVersion = 3;
    private boolean showDrill;
    private boolean showDataTips;
    private boolean showHeaders;
    private boolean wantInGridDropZones;
    /**
     * Size of the grid of page fields above the range; resetRange recomputes both whenever there
     * are page fields.
     */
    private int rowPageCount, columnPageCount;
    private CharBuffer errorCaption, missingCaption, tag,
            pageStyle, pivotRangeStyle, vacatedStyle;

    /**
     * Anything that reads the sheet, book or bounds must run after those fields are set:
     * lockHelper uses getSheet, copyBuffer uses the cell group, and both anchors read the corners
     * of bounds.
     */
    protected PivotRangeImpl( Book book, Sheet sheet, PivotCache cache ) {

        this.book = book;
        this.sheet = sheet;
        // The cache may be null here when the two-argument constructor is used; sharedCopy or
        // setCache fills it later.
        sourceHolder.setSource( cache );

        fields = new PivotField.Array();
        rowArea = new AxisFields( this, true );
        columnArea = new AxisFields( this, false );
        bodyArea = new BodyArea( this );
        dataFieldArea = new DataFieldArea( this );
        // The data field is added before any other field so that it takes slot 0, which fieldAt,
        // fieldCount and dataField all rely on.
        fields.add( dataFieldArea.new DataField( this ) );
        anchorHelper = new AnchorHelper( this );
        bounds = new TArea();
        headerRow = 0;
        dataRow = 0;
        dataColumn = 0;
        activeAreaIndex = 1;
        dataPosition = -1;
        wantRowGrand = true;
        wantColGrand = true;
        autoFormat = true;
        fieldFlag = false;
        useDefaultFormat = false;
        drawingFlag = false;
        dstBook = false;
        dstSheet = false;
        firstFlag = true;
        formulaFlag = true;
        nameSourceFlag = false;
        pivotGroupFlag = true;
        pivotRangeFlag = false;
        defaultNameIndex = 0;
        implFlag = true;
        positionFlag = true;

        resourcesFlag = true;
        resultFlag = true;
        row1Flag = false;
        row2Flag = false;
        rulesFlag = true;
        selectionFlag = false;
        selectionRange = new TArea();
        // A new range starts with a layout request (bit 2); validate acts on it once the range is
        // registered or read in.
        pendingFlags = 2;
        cacheName = new CharBuffer();

        settings = new PivotSettings( this );
        // bounds was created above; Anchor and BodyAnchor copy its corners in their constructors,
        // so moving these lines above it would fail.
        anchor = new Anchor( sheet );
        bodyAnchor = new BodyAnchor( sheet );

        nameBuffer = new CharBuffer();
        scratchArea = new TArea();
        lockHelper = new com.mirafen.ss.LockResult( getSheet() );
        regionArea = new Region();

        arrayItems = new ArrayItems();
        dataItemsRuleBuffer = null;

        formulaText = null;
        arrayCopyText = null;
        borderText = null;
        checkAnchorsText = null;
        clearText = null;
        clearContentsText = null;
        clearRangeTexts = null;
        cloneTexts = null;
        compareText = null;
        containsText = null;
        copyBuffer = new CharBuffer( ResourceUtil.getResources( getCellGroup() ).getString( 1073741826 ) );

        this.book.getDrawingGroupImpl();

    }

    /**
     * Used by sharedNewInstance; the cache comes later from sharedCopy through sourceHolder.
     */
    public PivotRangeImpl(Book book, Sheet sheet) {
        this(book, sheet, null);
    }

    @Override
    public StrategyCopyable sharedNewInstance( StrategyCopyContext context ) {
        // A copy goes to the destination book or sheet only when the copy is between books or
        // sheets, or when it is an undo; otherwise it stays on this range's own book and sheet.
        CopyInfo info = (CopyInfo) context;
        Book targetBook = (info.isCopyBetweenBooks() || info.isUndo()) ? info.getDstBook() : book;
        Sheet targetSheet = (info.isCopyBetweenSheets() || info.isUndo()) ? info.getDstSheet() : sheet;

        return new PivotRangeImpl(targetBook, targetSheet);
    }

    @Override
    public void sharedCopy( CopyItem val, StrategyCopyContext context ) {
        PivotRangeImpl source = (PivotRangeImpl) val;
        CopyInfo info = (CopyInfo) context;

        // The cache reference is copied first, then the settings, geometry, fields and areas, so
        // the copied areas can refer to copied fields.
        sourceHolder.copy( source.sourceHolder, context );

        settings.copy( source.settings, context );
        bounds.copy( source.bounds, context );
        anchor.copy( source.anchor, context );
        bodyAnchor.copy( source.bodyAnchor, context );

        fields.copy( source.fields, context );
        dataFieldArea.copy( source.dataFieldArea, context );
        rowArea.copy( source.rowArea, context );
        columnArea.copy( source.columnArea, context );
        bodyArea.copy( source.bodyArea, context );

        regionArea.clear();
        regionArea.add( source.regionArea );

        // The array rules are cloned through the context, not shared, so later changes to either
        // range do not affect the other.
        arrayItems = (ArrayItems)source.arrayItems.clone( context );
        headerRow = source.headerRow;
        dataRow = source.dataRow;
        dataColumn = source.dataColumn;
        activeAreaIndex = source.activeAreaIndex;
        dataPosition = source.dataPosition;
        // The name is copied and, except during undo, handed to the sheet, which returns the
        // default name used in its place; an undo keeps the original name.
        cacheName.init( source.cacheName );
        if ( !context.isUndo() ) {
            cacheName = getSheet().getPivotRangeDefaultName( cacheName );
        }
        wantRowGrand = source.wantRowGrand;
        wantColGrand = source.wantColGrand;
        autoFormat = source.autoFormat;
        fieldFlag = source.fieldFlag;
        useDefaultFormat = source.useDefaultFormat;
        drawingFlag = source.drawingFlag;
        dstBook = source.dstBook;
        dstSheet = source.dstSheet;
        firstFlag = source.firstFlag;
        formulaFlag = source.formulaFlag;
        rowPageCount = source.rowPageCount;
        columnPageCount = source.columnPageCount;
        // The captions and styles are copied into new buffers, so the two ranges do not share text
        // that later setters might replace.
        errorCaption = source.errorCaption != null ? new CharBuffer(source.errorCaption) : null;
        missingCaption = source.missingCaption != null ? new CharBuffer(source.missingCaption) : null;
        tag = source.tag != null ? new CharBuffer(source.tag) : null;
        pageStyle = source.pageStyle != null ? new CharBuffer(source.pageStyle) : null;
        pivotRangeStyle = source.pivotRangeStyle != null ? new CharBuffer(source.pivotRangeStyle) : null;
        vacatedStyle = source.vacatedStyle != null ? new CharBuffer(source.vacatedStyle) : null;
        nameSourceFlag = source.nameSourceFlag;
        pivotGroupFlag = source.pivotGroupFlag;
        pivotRangeFlag = source.pivotRangeFlag;
        defaultNameIndex = source.defaultNameIndex;
        implFlag = source.implFlag;
        positionFlag = source.positionFlag;
        resourcesFlag = source.resourcesFlag;
        resultFlag = source.resultFlag;
        row1Flag = source.row1Flag;
        row2Flag = source.row2Flag;
        rulesFlag = source.rulesFlag;
        selectionFlag = source.selectionFlag;
        updatedVersion = source.updatedVersion;

        showDataTips = source.showDataTips;
        showDrill = source.showDrill;
        showHeaders = source.showHeaders;
        wantInGridDropZones = source.wantInGridDropZones;

        // The base copy runs after all of this range's own state is set.
        super.sharedCopy( val, context );

        // When saving for undo the source stops listening for the lock release; otherwise the copy
        // asks for a new layout (bit 2), which also registers it as a listener.
        if ( context.isUndoSave() ) {
            getCellGroup().removeReleaseLockListener( source );
        } else {
            addPending( 2 );
        }
    }

    /**
     * Removes the range from its sheet. The areas are released and the members disposed before the
     * anchors go, and the cache set is compacted once the range no longer uses its cache.
     */
    public void die( boolean reload ) {
        try {
            rowArea.release();
            columnArea.release();
            bodyArea.releaseAll();
            dispose();
            anchor.deleteAnchor( sheet, true );
            sheet.removePivotRange( this );

            getPivotCacheSet().compactCaches();

            // With reload set, the cells under the anchor are cleared using its corners, which
            // stay readable after deleteAnchor.
            if (reload) {
                sheet.clearRange( anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2(), (short) 7 );
            }

            sheet.invalidateAll( false, true );
            // Stops listening so a pending lock release does not validate a range that is gone.
            // Any CellException on the way is caught, and the remaining steps are skipped.
            getCellGroup().removeReleaseLockListener( this );
        } catch ( CellException ex ) {
        }
    }

    /**
     * Runs after the range is read in: the data field and each field finish first, then the cache
     * producer. validate then lays the range out, and only after that is the anchor inserted with
     * the computed extent.
     */
    public void finishRead() throws CellException {

        dataField().finishRead();

        for ( int i = 0, n = fieldCount(); i < n; i++ ) {

            fieldAt( i ).finishRead();
        }

        getCache().getProducer().finishRead() ;
        validate();

        insertAnchor();
    }

    @Override
    protected void disposeMembers() {

        sourceHolder.dispose();
        fields.dispose();
    }
    protected void insertAnchor() {

        anchor.insertAnchor( sheet, false );
    }
    /**
     * Registration with the cell group is repeated on every call; the bits collect until validate
     * runs.
     */
    protected void addPending( int bits ) {

        pendingFlags |= bits;

        getCellGroup().addReleaseLockListener( this );
    }
    /**
     * A change to a field or item (moved, hidden, sorted, renamed) builds the range again from
     * its cache when the lock is given back.
     */
    protected void update() {
        markAllPending();
    }
    protected void markAllPending() {

        addPending( 65535 );
    }
    /**
     * Unlike markAllPending this rebuilds at once, not at lock release.
     */
    protected void resetPending() throws CellException {

        pendingFlags = 65535;

        validate();
    }
    // 65535 asks for a full rebuild, bit 2 for a new layout, bit 1 for a cell refresh
    public void validate() throws CellException {
        // Only the strongest request runs: a full rebuild also lays out and refreshes, and a
        // layout ends in applyPending, so flags of 3 take only the layout branch.
        if ( pendingFlags == 0 ) {
            return;

        } else if ( pendingFlags == 65535 ) {
            rebuildFromCache();

        } else if ( (pendingFlags & 2) != 0 ) {
            resetRange( false );

        } else if ( (pendingFlags & 1) != 0 ) {
            applyPending( false );
        }

        // If a branch throws, this line is not reached and the flags stay set, so the next lock
        // release tries again.
        pendingFlags = 0;
    }
    void deferOverwrite() {
        overwriteDeferred = true;
    }

    /**
     * Does nothing unless deferOverwrite was called since the last reset.
     */
    void flushOverwrite() {
        if ( overwriteDeferred ) {
            clearOverwrite();
        }
    }
    private void clearOverwrite() {
        arrayItems.reset();
        overwriteDeferred = false;
    }
    public final Sheet getSheet() {
        return sheet;
    }

    public Book getBook() {
        return book;
    }

    protected CellGroup getCellGroup() {
        return book.getGroup();
    }

    protected PivotCacheSet getPivotCacheSet() {
        return book.getPivotGroupImpl();
    }
    /**
     * A change to what the ranges of a book share lays out every range of the book.
     */
    protected PivotSettings getOptions() {
        return settings;
    }
    public PivotCacheSet getRootTable() {
        return getPivotCacheSet();
    }
    public void acquireLock() {
        book.getLock();
    }
    public void releaseLock() {
        book.releaseLock();
    }
    /**
     * Plain accessors for the layout and format flags; the public setters near the end map the API
     * names onto them.
     */
    protected final boolean isWantRowGrand() {
        return wantRowGrand;
    }

    protected final boolean isWantColGrand() {
        return wantColGrand;
    }

    protected final boolean isAutoFormat() {
        return autoFormat;
    }

    protected final boolean isFieldFlag() {
        return fieldFlag;
    }

    protected final boolean isUseDefaultFormat() {
        return useDefaultFormat;
    }

    protected final boolean isDrawingFlag() {
        return drawingFlag;
    }

    protected final boolean isDstBook() {
        return dstBook;
    }

    protected final boolean isDstSheet() {
        return dstSheet;
    }

    protected final boolean isFirstFlag() {
        return firstFlag;
    }

    protected final boolean isFormulaFlag() {
        return formulaFlag;
    }

    protected final void setWantRowGrand( boolean val ) {
        wantRowGrand = val;
    }

    protected final void setWantColGrand( boolean val ) {
        wantColGrand = val;
    }

    /**
     * Turning automatic formatting off also clears the format state kept in the settings.
     */
    protected final void setAutoFormat( boolean val ) {
        autoFormat = val;

        if ( !autoFormat ) {
            settings.clearFormatState();
        }
    }

    protected final void setFieldFlag( boolean val ) {
        fieldFlag = val;
    }

    protected final void setUseDefaultFormat( boolean val ) {
        useDefaultFormat = val;
    }

    protected final void setDrawingFlag( boolean val ) {
        drawingFlag = val;
    }

    protected final void setDstBook( boolean val ) {
        dstBook = val;
    }

    protected final void setDstSheet( boolean val ) {
        dstSheet = val;
    }

    protected final void setFirstFlag( boolean val ) {
        firstFlag = val;
    }

    protected final void setFormulaFlag( boolean val ) {
        formulaFlag = val;
    }
    protected final boolean isNameSourceFlag() {
        return nameSourceFlag;
    }

    protected final boolean isPivotGroupFlag() {
        return pivotGroupFlag;
    }

    protected final boolean isPivotRangeFlag() {
        return pivotRangeFlag;
    }

    protected final int getDefaultNameIndex() {
        return defaultNameIndex;
    }

    protected final void  setNameSourceFlag( boolean val ) {
        nameSourceFlag = val;
    }

    protected final void setPivotGroupFlag( boolean val ) {
        pivotGroupFlag = val;
    }

    protected final void setPivotRangeFlag( boolean val ) {
        pivotRangeFlag = val;
    }

    protected final void setDefaultNameIndex( int val ) {
        defaultNameIndex = val;
    }
    protected final boolean isImplFlag() {
        return implFlag;
    }

    protected final boolean isPositionFlag() {
        return positionFlag;
    }

    protected final boolean isResourcesFlag() {
        return resourcesFlag;
    }

    protected final boolean preserveFormatting() {
        return resultFlag;
    }

    protected final boolean isRow1Flag() {
        return row1Flag;
    }

    protected final boolean isRow2Flag() {
        return row2Flag;
    }

    protected final boolean isRulesFlag() {
        return rulesFlag;
    }

    protected final boolean isSelectionFlag() {
        return selectionFlag;
    }

    protected final void setImplFlag( boolean val ) {
        implFlag = val;
    }

    protected final void setPositionFlag( boolean val ) {
        positionFlag = val;
    }

    protected final void setResourcesFlag( boolean val ) {
        resourcesFlag = val;
    }

    protected final void setResultFlag( boolean val ) {
        resultFlag = val;
    }

    protected final void setRow1Flag( boolean val ) {
        row1Flag = val;
    }

    protected final void setRow2Flag( boolean val ) {
        row2Flag = val;
    }

    protected final void setRulesFlag( boolean val ) {
        rulesFlag = val;
    }

    protected final void setSelectionFlag( boolean val ) {
        selectionFlag = val;
    }

    protected final boolean isEqualsPending() {
        return equalsPending;
    }
    protected final boolean isFindPending() {
        return findPending;
    }

    protected final void setEqualsPending( boolean v ) {
        equalsPending = v;
    }

    protected final void setFindPending( boolean v ) {
        findPending = v;
    }
    public TArea getBounds() {
        return bounds;
    }

    protected void setBounds( int row1, int col1, int row2, int col2 ) {
        bounds.set( row1, col1, row2, col2 );
    }

    protected void setBounds( TArea area ) {
        bounds.copy( area );
    }
    protected Region getRegionArea() {
        return regionArea;
    }
    public TArea getSelectionRange() {
        return selectionRange;
    }
    protected int getHeaderRow() {
        return headerRow;
    }

    protected void setHeaderRow( int val ) {
        headerRow = val;
    }
    protected int getDataRow() {
        return dataRow;
    }

    /**
     * Header row relative to the top of the range: with bounds row1 at 5 and headerRow at 7 this
     * gives 2. setFirstHeaderRow does the reverse.
     */
    public int getFirstHeaderRow() {
      return getHeaderRow() - getBounds().getRow1();
    }

    protected void setDataRow( int val ) {
        dataRow = val;
    }
    protected int getDataColumn() {
        return dataColumn;
    }

    /**
     * Data column relative to the left edge: with col1 at 2 and dataColumn at 4 this gives 2.
     */
    public int getFirstDataColumnX() {
      return getDataColumn() - getBounds().getCol1();
    }

    protected void setDataColumn( int val ) {
        dataColumn = val;
    }

    protected void setActiveAreaIndex( short val ) {
        activeAreaIndex = val;
    }

    protected void setDataPositionValue( int val ) {
        dataPosition = val;
    }
    /**
     * Null while the range was made without a cache and nothing has set one yet.
     */
    public PivotCache getCache() {
        return (PivotCache) sourceHolder.getSource();
    }
    public void setCache( PivotCache cache ) {
    	// A null cache is ignored, so a cache once set cannot be cleared through this method.
    	if ( cache != null ) {
    		sourceHolder.setSource( cache );
    	}
    }
    protected final StringComparison getComparator() {
        return getCache().getStringComparator();
    }
    public boolean isUsing( com.mirafen.ss.ReferenceBase val ) {
        // An identity test against the cache's producer, not a comparison of contents.
        return getCache().getProducer() == val;
    }
    /**
     * True when the cell lies in one of the range's areas, its page fields included.
     */
    public boolean isUsing( com.mirafen.ss.CellPos cell ) {
        return containsCell( cell.getRow(), cell.getCol() );
    }
    public CharBuffer getName() {
        return cacheName;
    }
    public void setCacheName( String val ) {
        // A null name leaves getName returning null.
        cacheName = val != null ? new CharBuffer(val) : null;
    }

    protected void setCacheName( CharBuffer val ) {
        cacheName = val;
    }
    protected PivotSettings formatStateGetter() {

        return settings;
    }
    /**
     * Marks a full rebuild first, then stores the format id and turns automatic formatting and
     * number formats on.
     */
    public void setAutoFormat( short val ) throws CellException {

        markAllPending();

        settings.setFormat( val );

        setAutoFormat( true );
        setFirstFlag( true );

        // Any non-classic format switches the width/height, font, alignment, border and pattern
        // flags on; the classic format switches them off.
        boolean v = !settings.isClassic();
        setFieldFlag( v );
        setUseDefaultFormat( v );
        setDrawingFlag( v );
        setDstBook( v );
        setDstSheet( v );

        // A format that is neither a table nor a report style clears the layout, name and outline
        // flags on every field and leaves the areas as they are.
        if ( !settings.isTableStyle() && !settings.isReportStyle() ) {

            for ( int i = fieldCount(); --i >= 0; ) {

                FieldItems f = fieldAt( i );
                f.setLayoutFlag( false );
                f.setNameFlag( false );
                f.setOutlineFlag( false );
            }

            return;
        }

        AxisFields columnArea = columnAreaGetter();
        AxisFields rowArea = rowAreaGetter();

        DataFieldArea.DataField dataField = dataField();

        // These formats keep the data fields on the column axis, so a data field on the row area
        // is moved to position 0 of the column area.
        if ( dataField.getArea() == rowArea ) {

            columnArea.addField( rowArea, dataField, 0 );
        }

        setActiveAreaIndex( (short) 2 );


        // Table style moves every non-data column field onto the row area. Taking them from the
        // last to the first and inserting each at 0 keeps their order, ahead of the existing row
        // fields.
        if ( settings.isTableStyle() ) {

            for ( int i = columnArea.getFieldCount(); --i >= 0; ) {

                PivotField f = columnArea.getField( i );

                if ( !f.isDataField() ) {

                    rowArea.addField( columnArea, f, 0 );
                }

            }

        } else {

            // Report style needs something on the column axis: with rows [A, B] and only the data
            // field on columns, n is 0, so A moves to the columns.
            PivotArea dataArea = dataField.getArea();
            int n = columnArea.getFieldCount() - (dataArea != null ? 1 : 0);

            if ( n == 0 && rowArea.getFieldCount() > 1 ) {

                columnArea.addField( rowArea, rowArea.getField( 0 ), 0 );
            }
        }

        // The layout and name flags from the chosen format are copied onto every field.
        boolean calculated = settings.getFieldLayoutFlag();
        boolean nameSource = settings.getFieldNameFlag();

        for ( int i = fieldCount(); --i >= 0; ) {

            FieldItems f = fieldAt( i );

            f.setLayoutFlag( calculated );
            f.setNameFlag( nameSource );
        }

        rowAreaGetter().update();
    }
    private PivotRangeImpl attachDefinition( PivotDefinition val ) throws CellException {

        return val.applyTo( this );
    }
    /**
     * The definition points at this range's own sheet and bounds for both its location and its
     * source.
     */
    private PivotDefinition createDefinition() {

        TArea bounds = getBounds();
        com.mirafen.ss.CellPos location = new com.mirafen.ss.CellPos( bounds.getRow1(), bounds.getCol1() );

        PivotDefinition val = new PivotDefinition( getSheet(), location, getSheet(), bounds );
        val.setSource( this );

        return val;
    }
    public boolean isHidingGridlines() {

        return (formatStateGetter().isTableStyle() ||
                formatStateGetter().isReportStyle() ||
                rowAreaGetter().hidesGridlines());
    }
    protected final AxisFields rowAreaGetter() {
        return rowArea;
    }

    protected final AxisFields columnAreaGetter() {
        return columnArea;
    }

    protected final AxisFields selectArea( boolean val ) {

        return val ? rowArea : columnArea;
    }

    protected final BodyArea bodyAreaGetter() {
        return bodyArea;
    }

    protected final DataFieldArea dataFieldAreaGetter() {
        return dataFieldArea;
    }

    public DataFieldArea getDataFieldArea() {
        return dataFieldArea;
    }

    public AxisFields getRowArea() {
        return rowArea;
    }

    public AxisFields getColumnArea() {
        return columnArea;
    }

    /** The page area: the body area holds the page fields. */
    public BodyArea getPageArea() {
        return bodyArea;
    }

    public DataFieldArea.DataField getDataField() {
        return dataField();
    }

    /** A double-click on a data cell lists its source rows only while drilling is enabled. */
    public boolean isDblClickEnabled() {
        return isDrillingEnabled();
    }
    /**
     * Types 1 to 4 pick the row, column, page (body) and data areas; any other value gives null.
     * getArea(int) maps the zero-based indexes 0 to 3 onto them.
     */
    public final PivotArea getArea( short type ) {

        PivotArea answer = null;

        switch ( type ) {

            case 1:
                answer = rowArea;
                break;

            case 2:
                answer = columnArea;
                break;

            case 3:
                answer = bodyArea;
                break;

            case 4:
                answer = dataFieldArea;
                break;
        }

        return answer;
    }

    public final PivotArea getArea( int index ) {

        return getArea( (short)( index + 1 ) );
    }

    public final int getAreaCount() {

        return 4;
    }
    /**
     * The page area is tested first, then rows, columns and data fields; where areas overlap the
     * first match wins. Null means the cell is in no area.
     */
    protected final PivotArea findAreaAt( int row, int col ) {

        if ( bodyArea.isInArea( row, col ) ) {

            return bodyArea;

        } else if ( rowArea.isInArea( row, col ) ) {

            return rowArea;

        } else if ( columnArea.isInArea( row, col ) ) {

            return columnArea;

        } else if ( dataFieldArea.isInArea( row, col ) ) {

            return dataFieldArea;
        }

        return null;
    }
    /**
     * Only the top-left and bottom-right corners are tested against the page area.
     */
    public boolean pageAreaContains( TAreaConst area ) {

        return bodyArea.isInArea( area.getRow1(), area.getCol1() ) &&
                bodyArea.isInArea( area.getRow2(), area.getCol2() );
    }
    protected final PivotArea activeArea() {

        return getArea( activeAreaIndex );
    }
    /**
     * True while the data fields stand as a field on the row or the column axis.
     */
    protected final boolean isDataFieldOnAxis() {
        return rowArea.containsDataField() || columnArea.containsDataField();
    }
    protected final int dataPosition() {
        return dataPosition;
    }
    protected final CharBuffer dataItemsRuleText() {

        if ( dataItemsRuleBuffer == null) {
        	dataItemsRuleBuffer = new CharBuffer( ResourceUtil.getResources(getCellGroup()).getString( 1073741848 ) );
        }

       return dataItemsRuleBuffer;
    }
    protected final DataFieldArea.DataField dataField() {
        return (DataFieldArea.DataField)fields.get( 0 );
    }
    /**
     * A caption stored in the settings wins; otherwise the resource text is loaded once and
     * reused.
     */
    protected final String getFormulaText() {
        String answer = settings.getCaption();

        if (answer == null) {
            if (formulaText == null) {
                formulaText = ResourceUtil.getResources(getCellGroup()).getString( 1073741827 );
            }

            answer = formulaText;
        }

        return answer;
    }
    protected final String arrayCopyTextValue() {
        if (arrayCopyText == null) {
            arrayCopyText = ResourceUtil.getResources(getCellGroup()).getString( 1073741828 );
        }

        return arrayCopyText;
    }
    protected final String borderTextValue() {
        if (borderText == null) {
            borderText =  ResourceUtil.getResources(getCellGroup()).getString( 1073741829 );
        }

        return borderText;
    }
    protected final String checkAnchorsTextValue() {
        if (checkAnchorsText ==  null) {
            checkAnchorsText=  ResourceUtil.getResources(getCellGroup()).getString( 1073741830 );
        }

        return checkAnchorsText;
    }
    protected final String clearTextValue() {
        if (clearText == null) {
            clearText =  ResourceUtil.getResources(getCellGroup()).getString( 1073741831 );
        }

        return clearText;
    }
    protected final String clearContentsTextValue() {
        if (clearContentsText == null) {
            clearContentsText =   ResourceUtil.getResources(getCellGroup()).getString( 1073741832 );
        }

        return clearContentsText;
    }
    /**
     * The resource's line idx; blank when the resource has no such line.
     */
    protected final String clearRangeText( int idx ) {
        if (clearRangeTexts == null) {
            clearRangeTexts =  ResourceUtil.getResources(getCellGroup()).getStringArray( 1073741849 );
        }

        return idx < clearRangeTexts.length ? clearRangeTexts[idx] : "";
    }
    /**
     * All eleven texts are loaded together on the first call. An idx outside 0 to 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected final String cloneText( short idx ) {
        if (cloneTexts == null) {
            cloneTexts = new String[11];
            cloneTexts[0] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741850 );
            cloneTexts[1] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741851 );
            cloneTexts[2] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741852 );
            cloneTexts[3] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741853 );
            cloneTexts[4] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741854 );
            cloneTexts[5] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741855 );
            cloneTexts[6] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741856 );
            cloneTexts[7] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741857 );
            cloneTexts[8] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741858 );
            cloneTexts[9] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741859 );
            cloneTexts[10] =  ResourceUtil.getResources(getCellGroup()).getString( 1073741860 );

        }

        return cloneTexts[idx];
    }

    protected final String containsTextValue() {
        if (containsText == null) {
            containsText =   ResourceUtil.getResources(getCellGroup()).getString( 1073741885 );
        }

        return containsText;
    }

    /**
     * The data field in slot 0 is not counted: with four slots this gives 3, and fieldAt(0) reads
     * slot 1.
     */
    protected int fieldCount() {
        return fields.getSize() - 1;
    }
    protected final FieldItems fieldAt( int val ) {
        return (FieldItems)fields.get( val + 1 );
    }

    // an index of -2 selects the data field
    public PivotField getFieldByIndex( int val ) {
        if ( val != -2 ) {
            return fieldAt( val );
        }

        return dataField();
    }
    /**
     * Converts a slot index to a fieldAt index. A match on the data field in slot 0 also gives -1,
     * the same as no match.
     */
    protected int findFieldIndexByBuffer( CharBuffer val ) {
        int answer = fields.indexOf( val );
        if ( answer > -1 ) {
            answer--;
        }

        return answer;
    }

    public int findFieldIndex( PivotField val ) {
        int answer = fields.find( val );
        if ( answer > -1 ) {
            answer--;
        }

        return answer;
    }

    private int countCalculatedFields() {
        int count = 0;

        for ( int i = 0, n = fieldCount(); i < n; i++ ) {
            if ( fieldAt( i ).isCalculated() ) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the val-th calculated field in field order, counting from 0, or null when there are
     * fewer.
     */
    private FieldItems findCalculatedField( int val ) {
        int count = 0;

        for ( int i = 0, n = fieldCount(); i < n; i++ ) {
            FieldItems f = fieldAt( i );

            if ( f.isCalculated() ) {
                if ( val == count ) {
                    return f;
                }

                count++;
            }
        }

        return null;
    }
    /**
     * Sets each field's legacy index to its current position; matchesRecord and the rebuild loops
     * index records by these values.
     */
    protected void resetLegacyIndexes() {

        for ( int i = fieldCount(); --i >= 0; ) {
            fieldAt( i ).setLegacyNewIndex( i );
        }
    }
    /**
     * A field counts only when it is placed in an area and active; failing that, the answer comes
     * from whether the data area holds any field.
     */
    protected boolean hasUsedField() {

        for ( int i = fieldCount(); --i >= 0; ) {

            FieldItems val = fieldAt( i );
            if ( ( val.getArea() != null ) &&
                    val.isActive() ) {

                return true;
            }

        }

        return dataFieldArea.hasFields();
    }
    public com.mirafen.ss.SelectionListener getFilterControlListener( com.mirafen.ss.ComboCell.View val ) {

        // Looks in the page area first, then the row area, then the column area; null when none of
        // them owns the control.
        PivotFilterListener answer = bodyAreaGetter().getFilterControl( val );

        if ( answer == null ) {

            answer = rowAreaGetter().getFilterControl( val );
            if ( answer == null ) {

                answer = columnAreaGetter().getFilterControl( val );
            }
        }

        return answer;
    }
    protected void setPageCounts( int rowPageCount,
            int columnPageCount ) {
        this.rowPageCount = rowPageCount;
        this.columnPageCount = columnPageCount;
    }

    protected int getRowPageCountValue() {
        return rowPageCount;
    }

    protected  int getColumnPageCountValue() {
        return columnPageCount;
    }

    protected CharBuffer getErrorCaptionBuffer() {
        return errorCaption;
    }

    protected CharBuffer getMissingCaptionBuffer() {
        return missingCaption;
    }

    protected CharBuffer getTagBuffer() {
        return tag;
    }

    protected CharBuffer getPageStyleBuffer() {
        return pageStyle;
    }

    protected CharBuffer getPivotRangeStyleBuffer() {
        return pivotRangeStyle;
    }

    protected CharBuffer getVacatedStyleBuffer() {
        return vacatedStyle;
    }

    protected CharBuffer getCopyBuffer() {
        return copyBuffer;
    }

    protected void setErrorCaptionText( String val ) {
        errorCaption = val != null ? new CharBuffer(val) : null;
    }

    protected void setErrorCaptionBuffer(CharBuffer val) {
        errorCaption = val;
    }

    protected void setMissingCaptionText( String val ) {
        missingCaption = val != null ? new CharBuffer(val) : null;
    }

    protected void setMissingCaptionBuffer( CharBuffer val ) {
        // An empty buffer is stored as null, unlike setErrorCaptionBuffer, which keeps whatever it
        // is given.
        missingCaption = val != null && val.length() != 0 ? val : null;
    }

    protected void setTagBuffer( CharBuffer val ) {
        tag = val;
    }

    protected void setPageStyleBuffer( CharBuffer val ) {
        pageStyle = val;
    }

    protected void setPivotRangeStyleBuffer( CharBuffer val ) {
        pivotRangeStyle = val;
    }

    protected void setVacatedStyleBuffer( CharBuffer val ) {
        vacatedStyle = val;
    }
    AnchorHelper deleteAnchorHelperGet() {
        return anchorHelper;
    }
    protected int arrayItemCount() {
        return arrayItems.getCount();
    }

    protected void addArrayItem( PivotRule val ) {
        arrayItems.add( val );
    }

    protected PivotRule arrayItemAt( int val ) {
        return arrayItems.get( val );
    }
    /**
     * Each array item's format must be a PivotFieldApi.
     */
    public void setUsed() {
        // Marks the cache, every field and the data area as used, then each array item's format,
        // which is cast to PivotAreaFormat.
        getCache().setUsed();

        for ( int i = 0; i < fieldCount(); i++ ) {
            fieldAt( i ).markUsed( this );

        }

        dataFieldAreaGetter().markUsed( this );

        int n = arrayItemCount();
        for ( int i = 0; i < n; i++ ) {
            PivotAreaFormat field = (PivotAreaFormat)arrayItemAt( i ).getFormat();
            field.markUsed();
        }
    }
    /**
     * The new field is appended, so its fieldAt index is fieldCount() - 1 once this returns.
     */
    protected FieldItems addField( int cacheIndex, int position,
            CharBuffer formulaName ) {
        FieldItems answer = new FieldItems( this,
                getCache().getField2( cacheIndex ),
                position,
                formulaName );

        fields.add( answer );

        return answer;
    }

    protected FieldItems createField( CacheField val ) {
        FieldItems answer = new FieldItems( this, val );

        fields.add( answer );

        return answer;
    }

    /**
     * Matches by identity with the cache field, searching from the last field; null when no field
     * wraps it.
     */
    protected FieldItems findFieldFor( CacheField val ) {

        for ( int i = fieldCount(); --i >= 0; ) {

            FieldItems f = fieldAt( i );

            if ( f.getCacheField() == val ) {

                return f;
            }
        }

        return null;
    }

    /**
     * Goes through nameBuffer and findFieldIndexByBuffer, so the data field's name never matches
     * here.
     */
    protected FieldItems findFieldByName( String val ) {

        nameBuffer.init( val );

        int index = findFieldIndexByBuffer( nameBuffer );

        if ( index == -1 ) {
            return null;
        }

        return fieldAt( index );
    }
    protected void removeField( FieldItems val ) throws CellException {

        // A field sits in at most one of the row, column and page areas, so only the first match
        // is removed from. The data area is checked on its own because a field can be there as
        // well.
        if ( rowAreaGetter().indexOf( val ) >= 0 ) {

            rowAreaGetter().removeField( val, false );

        } else if ( columnAreaGetter().indexOf( val ) >= 0 ) {

            columnAreaGetter().removeField( val, false );

        } else if ( bodyAreaGetter().indexOf( val ) >= 0 ) {

            bodyAreaGetter().removeField( val, false );
        }

        if ( dataFieldAreaGetter().indexOf( val ) >= 0 ) {

            dataFieldAreaGetter().removeField( val, false );
        }

        // The field leaves the list only after the areas let go of it, and is disposed last.
        fields.remove( val );
        val.setDeleted();
        val.dispose();
    }
    public PivotFieldBase findField( CharBuffer name ) {

        DataFieldArea.DataField df = dataField();

        // The data field's name matches ignoring case before the field list is searched; a name
        // found in neither is tried against the data area's own entries.
        if ( name.equalsIgnoreCase( df.getName() ) ) {

            return df;
        }

        int index = findFieldIndexByBuffer( name );

        if ( index != -1 ) {

            return fieldAt( index );
        }

        return dataFieldAreaGetter().findField( name.toString() );
    }
    /**
     * Checks every anchor over the target cells. Another range's body or page anchor there is an
     * overlap and throws. With doingPages set, this range's own page anchor inside the target
     * makes the result false, which tells clearValues to skip that cell pair.
     */
    private boolean visitAnchors( final boolean doingPages,
            int tarRow1, int tarCol1, int tarRow2, int tarCol2 )
            throws EditException {

        class AnchorVisitor extends Sheet.CheckAnchorVisitor {

            boolean result = true;

            public boolean getResult() {
                return result;
            }

            @Override
            protected boolean visit( CellAnchor val, CellAnchor.Params t ) throws EditException {

                CellAnchor.EAnchorType type = val.getType();

                if ( type == CellAnchor.ePivotRange ) {

                    return result;

                } else if ( type == CellAnchor.ePivotRangeBody ) {

                    if ( ( (BodyAnchor)val ).getPivotRange() != PivotRangeImpl.this ) {

                        throw new PivotTableException( PivotTableException.ePivotRangesOverlap );
                    }

                } else if ( type == CellAnchor.ePivotRangePage ) {

                    if ( ( (BodyArea.Anchor)val ).getPivotRange() != PivotRangeImpl.this ) {

                        throw new PivotTableException( PivotTableException.ePivotRangesOverlap );
                    }

                    if ( doingPages &&
                            val.isContainedBy( t.getRow1(), t.getCol1(), t.getRow2(), t.getCol2() ) ) {

                        result = false;
                    }

                } else {

                    // Anchors of any other kind are judged by the base visitor, whose answer
                    // replaces the current result.
                    result = super.visit( val, t );
                }

                return result;
            }
        }

        AnchorVisitor pr = new AnchorVisitor();

        sheet.checkAnchors( pr, tarRow1, tarCol1, tarRow2, tarCol2 );

        return pr.getResult();
    }
    /**
     * Runs before resetRange moves bounds, so bounds still holds the old extent: with old rows 3
     * to 10 and a new row2 of 14, rows 11 to 14 are checked for values.
     */
    private boolean checkBorders(
            int row1, int col1, int row2, int col2 )
            throws EditException {

        boolean hasBorderCells = false;

        visitAnchors( false, row1, col1, row2, col2 );

        if ( row2 > bounds.getRow2() ) {
            hasBorderCells = hasCells( bounds.getRow2() + 1, col1, row2, col2 ) || hasBorderCells;
        }

        // New columns past the old right edge are checked only down to the lower of the new and
        // old bottom rows, since rows below the old bottom were checked above.
        if ( col2 > bounds.getCol2() &&
                bounds.getRow2() > 0 ) {

            hasBorderCells = hasCells( row1,
                    bounds.getCol2() + 1,
                    row2 <= bounds.getRow2() ? row2 : bounds.getRow2(),
                    col2 ) ||
                    hasBorderCells;
        }

        return hasBorderCells;
    }
    /**
     * True when any cell in the area is non-empty. An array formula reaching outside the area
     * throws at once, since clearing only part of it is refused.
     */
    private boolean hasCells( int row1, int col1, int row2, int col2 ) throws PivotTableException {
        boolean hasValues = false;

        com.mirafen.ss.CellIterator ir = new com.mirafen.ss.CellIterator( sheet, row1, col1, row2, col2 );


        if ( ir.getFirst() ) {
            do {
                com.mirafen.ss.SheetCell cell = ir.m_cell;

                if (!cell.isEmpty()) {
                    hasValues = true;

                    if (cell.isFormula() && cell.isArrayFormula()) {
                        com.mirafen.ss.Formula formula = cell.getFormula();

                        if ( formula.getArrayRow1() < row1 ||
                                formula.getArrayRow2() > row2 ||
                                formula.getArrayCol1() < col1 ||
                                formula.getArrayCol2() > col2 ) {

                            throw new PivotTableException( PivotTableException.ePartialArrayFormula );
                        }
                    }
                }
            } while ( ir.getNext() );
        }


        return hasValues;
    }
    /**
     * Checks the cells each page field will use above the range; each page takes two adjacent
     * columns, and slots are three columns apart.
     */
    private boolean clearValues(
            int row, int col, int row2, int col2,
            int pageCount, int pageRows, int pageColumns )
            throws EditException {
        boolean hasValues = false;

        if ( pageCount > 0 ) {

            // The page grid ends two rows above the range's first row and starts pageRows + 1 rows
            // above it.
            int tarRow1 = row - ( pageRows + 1 );
            int tarCol1 = col;
            int tarRow2 = row - 2;
            int tarCol2 = tarCol1 + ( pageColumns - 1 );
            boolean extended = false;

            for ( int c = 0; c < pageCount; c++ ) {

                int tar1, tar2;
                // Over then down fills across first: with 2 page columns, page 3 lands on the
                // second grid row, three columns in. Down then over with 3 page rows puts page 4
                // on the second row of the second slot.
                if ( isNameSourceFlag() ) {

                    tar1 = tarRow1 + c / pageColumns;
                    tar2 = tarCol1 + 3 * ( c % pageColumns );
                } else {

                    tar1 = tarRow1 + c % pageRows;
                    tar2 = tarCol1 + 3 * ( c / pageRows );
                }

                // The first page slot that would pass column 255 needs allowTooManyItems once;
                // later slots are not asked again.
                if ( !extended &&
                        col <= 255 &&
                        ( tar2 + 1 ) > 255 ) {

                    if ( !allowTooManyItems() ) {
                        throw new PivotTableException( PivotTableException.eTooManyRowsColumns );
                    }

                    extended = true;
                }

                if ( !visitAnchors( true,
                        tar1, tar2, tar1, tar2 + 1 ) ) {

                    continue;
                }

                // Pages that fall inside the old bounds are skipped.
                if ( ( tar1 >= bounds.getRow1() ) &&
                        ( tar2 <= bounds.getCol2() ) ) {

                    continue;
                }

                hasValues = hasCells( tar1, tar2, tar1, tar2 + 1 ) ||
                        hasValues;
            }
        }

        return hasValues;
    }
    private void checkOverwrite(
            int row, int col, int row2, int col2,
            int pageCount, int pageRows, int pageColumns )
            throws EditException {

        boolean hasValues = checkBorders( row, col, row2, col2 );
        boolean hasCells = clearValues( row, col, row2, col2,
                pageCount, pageRows, pageColumns );

        // Values either at the new edges or under the page cells need allowValueOverwrite, else
        // the layout is refused.
        if ( ( hasValues ||
                hasCells ) &&
                !allowValueOverwrite() ) {

            throw new PivotTableException( PivotTableException.eNotOverwritingValues );
        }
    }
    /**
     * Works out the new extent and header and data positions, checks it for overwrites when
     * fireEvent is set, then stores it and lays the areas out.
     */
    private void resetRange( boolean fireEvent ) throws CellException {

        DataFieldArea a = dataFieldAreaGetter();

        AxisFields rowArea = rowAreaGetter();
        AxisFields columnArea = columnAreaGetter();
        BodyArea bodyArea = bodyAreaGetter();

        // With row fields this is their line count, or 0 when formulaFlag is off and there are no
        // data fields; with no row fields it is 1 when the data area has fields. colFields follows
        // the same rule.
        int rowFields = rowArea.getFieldCount() != 0 ? ( !formulaFlag && a.getDataFieldCount() == 0 ? 0 : rowArea.getLineCount() ) :
            ( a.getFieldCount() <= 0 ? 0 : 1 );

        int colFields = columnArea.getFieldCount() != 0 ? ( !formulaFlag && a.getDataFieldCount() == 0 ? 0 : columnArea.getLineCount() ) :
            ( a.getFieldCount() <= 0 ? 0 : 1 );


        int nonArrayCells = a.getDataFieldCount();

        int rows = rowArea.getFieldCount();
        int cols = columnArea.getFieldCount();
        int bodyCount = bodyArea.getFieldCount();
        int row = bounds.getRow1();
        int col = bounds.getCol1();
        bounds.getRow2();
        bounds.getCol2();

        int pageRowCount = this.rowPageCount;
        int pageColumnCount = this.columnPageCount;

        // Page fields form a grid whose width or height is capped by the default name index; 0
        // means no cap. With 5 pages, a cap of 2 and over then down, this gives 3 rows of 2
        // columns.
        if ( bodyCount > 0 ) {

            int group = getDefaultNameIndex();

            if ( isNameSourceFlag() ) {

                if ( group == 0 ) {

                    pageRowCount = 1;
                    pageColumnCount = bodyCount;

                } else if ( bodyCount > group ) {

                    pageRowCount = ( bodyCount + ( group - 1 ) ) / group;
                    pageColumnCount = group;

                } else {

                    pageRowCount = 1;
                    pageColumnCount = bodyCount;
                }

            } else {

                if ( group == 0 ) {

                    pageColumnCount = 1;
                    pageRowCount = bodyCount;

                } else if ( bodyCount > group ) {

                    pageColumnCount = ( bodyCount + ( group - 1 ) ) / group;
                    pageRowCount = group;

                } else {

                    pageColumnCount = 1;
                    pageRowCount = bodyCount;
                }

            }
        }

        // The range moves down so the page grid fits above it: with 3 page rows and row 0, row
        // becomes 4.
        if ( ( pageRowCount > 0 ) &&
                ( row <= pageRowCount ) ) {

            row = pageRowCount + 1;
        }

        // The header sits two rows down when only row fields exist, else one row down.
        int headerRow = row +
                ( rowArea.getFieldCount() > 0 && columnArea.getFieldCount() == 0 ? 2 : 1 );

        // With 2 row fields, 1 column field and needsRowLabels true, data starts at row + 2 and
        // col + 2.
        int dataRow = row + 1 + ( needsRowLabels() ? ( cols <= 0 ? ( nonArrayCells <= 1 && rows != 0 ? 1 : 0 ) : cols ) : 0 );
        int dataColumn = col + (rows <= 0 ? 1 : rows);
        // A range with no axis fields and no data fields gets a fixed span of 12 rows and 5
        // columns.
        int rowSpan = rows == 0 && nonArrayCells == 0 ? 12 : ( rowFields != 0 ? rowFields - 1 : 0 );

        int colSpan = cols == 0 && nonArrayCells == 0 ? 5 :
            ( colFields == 0 && cols == 0 ? 0 : (Math.max( colFields, cols ) - 1) );

        int tarRow2 = dataRow + rowSpan;
        int tarCol2 = dataColumn + colSpan;

        // A start past column 255 or row 65535 always fails; an end past them is clipped only when
        // allowTooManyItems agrees.
        if ( col > 255 ||
                row > 65535 ) {

            throw new PivotTableException( PivotTableException.eTooManyRowsColumns );

        } else  if ( tarCol2 > 255 ||
                tarRow2 > 65535 ) {

            if ( !allowTooManyItems() ) {

                throw new PivotTableException( PivotTableException.eTooManyRowsColumns );
            }

            if ( tarCol2 > 255 ) {
                tarCol2 = 255;
            }

            if ( tarRow2 > 65535 ) {
                tarRow2 = 65535;
            }

        }

        // The overwrite check runs before bounds changes, so checkBorders compares the new extent
        // with the old.
        if ( fireEvent ) {
            checkOverwrite( row, col, tarRow2, tarCol2, bodyCount, pageRowCount, pageColumnCount );
        }

        bounds.setRow1( row );
        bounds.setCol1( col );
        bounds.setRow2( tarRow2 );
        bounds.setCol2( tarCol2 );

        this.rowPageCount = pageRowCount;
        this.columnPageCount = pageColumnCount;

        this.headerRow = headerRow;
        this.dataRow = dataRow;
        this.dataColumn = dataColumn;

        applyPending( fireEvent );
    }
    protected void updateSelection() {

        // Set during the rebuild so onAnchorInserted, reached while the anchor is re-initialized,
        // does not move bounds.
        invalidRange = true;

        regionArea.clear();
        selectionRange.copy( rowAreaGetter().getSelectionArea() );
        selectionRange.union( selectionRange, columnAreaGetter().getSelectionArea() );
        selectionRange.union( selectionRange, dataFieldAreaGetter().getSelectionArea() );

        // The body anchor takes the row, column and data selection before the page areas are added
        // below.
        bodyAnchor.init( selectionRange );

        regionArea.add( selectionRange );

        BodyArea bodyArea = bodyAreaGetter();
        int count = bodyArea.getFieldCount();

        if ( count > 0 ) {
            selectionRange.union( selectionRange, bodyArea.getSelectionArea() );

            Region r = bodyArea.getPageRegion();

            // Takes one page area per page field from the region and widens it one column to the
            // right before adding it.
            for ( int i = 0; i < count; i++ ) {
                TArea t = r.getArea( i );
                scratchArea.set( t.getRow1(), t.getCol1(), t.getRow2(), t.getCol2() + 1 );

                regionArea.add( scratchArea );
            }
        }



        // Caps the anchor at column 255 and row 65535, the same limits resetRange checks.
        if ( selectionRange.getCol2() > 255 ) {
            selectionRange.setCol2( 255 );
        }

        if ( selectionRange.getRow2() > 65535 ) {
            selectionRange.setRow2( 65535 );
        }

        anchor.init( selectionRange );
        invalidRange = false;
    }
    /**
     * busy stays true while the range clears its own cells, so its anchors allow the change. A
     * CellException is swallowed and busy is reset either way.
     */
    private void clearAffected() {

        busy = true;

        try {
            rowAreaGetter().release();
            columnAreaGetter().release();
            bodyAreaGetter().clearPages();

            // A range that was never laid out has no data row or column yet, so there is nothing
            // to clear.
            if ( getDataRow() > 0 &&
                    getDataColumn() > 0 ) {

                getSheet().clearRange( anchor.getRow1(), anchor.getCol1(),
                        anchor.getRow2(), anchor.getCol2(), (short) 7 );
            }

        } catch ( CellException ex ) {

            busy = false;
        }

        busy = false;
    }
    protected void applyPending( boolean fireEvents ) throws CellException {
        // Each area lays out before updateSelection reads their selections; clearing only happens
        // when events are fired, and the pages and axes finish after the clear.
        bodyAreaGetter().layout();
        rowAreaGetter().layout();
        columnAreaGetter().layout();
        dataFieldAreaGetter().layout();

        updateSelection();

        if ( fireEvents ) {
            clearAffected();
        }


        bodyAreaGetter().finishPages();
        rowAreaGetter().finishLayout();
        columnAreaGetter().finishLayout();
    }
    /**
     * The record is indexed by cache field legacy index. Unplaced fields are ignored; the first
     * field whose item is missing, hidden or excluded by its area rejects the record. With no
     * placed fields every record passes.
     */
    protected boolean matchesRecord( CacheRecord val ) {

        boolean answer = true;

        for ( int f = fieldCount(); --f >= 0; ) {

            FieldItems field = fieldAt( f );

            if ( field.getArea() == null ) {

                continue;
            }

            CacheValue value = ( (CacheValue)val.getObject( field.getCacheField().getLegacyNewIndex() ) );
            ItemRef item = field.getItemForIndex( value.getLegacyNewIndex() );

            answer = item != null && !item.isHidden() &&
                    field.getArea().includes( field, item );

            if ( !answer ) {

                break;
            }
        }

        return answer;
    }
    /**
     * Both corners are inclusive; every cell gets null text and the format anchorHelper gives for
     * its position.
     */
    protected void clearArea( final TAreaConst val ) {

        final Sheet sheet = getSheet();
        int row2 = val.getRow2();
        int col2 = val.getCol2();

        for ( int row = val.getRow1(); row <= row2; row++ ) {

            for ( int col = val.getCol1(); col <= col2; col++ ) {

                sheet.setTextAndFormat( row, col, null, anchorHelper.getCellFormat( row, col ), false );
            }
        }
    }
    private void repopulateCells() {

        // The begin call takes the merged-items flag (row1Flag, set by setWantMergedItems) and is
        // closed by end after all areas have written their cells.
        deleteAnchorHelperGet().begin( isRow1Flag() );

        rowAreaGetter().populateCells();
        columnAreaGetter().populateCells();

        bodyAreaGetter().populateCells();
        dataFieldAreaGetter().populateCells();

        getSheet().invalidateAll( false, true );

        deleteAnchorHelperGet().end();
    }
    /**
     * For each rule, lockHelper is reset to the sheet, the helper collects the cells the rule
     * covers, and the rule's format (cast to PivotAreaFormat) is applied to them. A null list does
     * nothing.
     */
    private void applyFormulas( ArrayItems val ) throws CellException {

        if ( val == null ) {

            return;
        }

        Sheet sheet = getSheet();

        PivotRangeRuleHelper computer = new PivotRangeRuleHelper();

        for ( int i = 0, n = val.getCount(); i < n; i++ ) {

            PivotRule c = val.get( i );

            lockHelper.clear();
            lockHelper.add( sheet );
            computer.reset();
            computer.collect( c, lockHelper );

            ( (PivotAreaFormat)( c.getFormat() ) ).apply( lockHelper );
        }
    }
    private void applyFormatItems() throws CellException {

        PivotSettings settings = this.settings;

        // Row rules go first, then column rules, then data rules, so a later rule's format covers
        // an earlier one on shared cells.
        applyFormulas( settings.getRowRules() );
        applyFormulas( settings.getColumnRules() );
        applyFormulas( settings.getDataRules() );
    }
    private void applyArrayItems() throws CellException {

        applyFormulas( arrayItems );
    }
    private void rebuildFromCache() throws CellException {

        // Deferred array items are reset before anything else is rebuilt.
        flushOverwrite();

        setFindPending( false );

        PivotCache cache = getCache();
        AxisFields rowArea = rowAreaGetter();
        AxisFields columnArea = columnAreaGetter();
        BodyArea bodyArea = bodyAreaGetter();

        DataFieldArea dataArea = dataFieldAreaGetter();
        int dataFields = dataArea.getDataFieldCount();
        int recordCount = cache.getRowIndex();

        // A stale cache leaves the cells as they are; validate still clears the flags, so nothing
        // is retried until the range is marked again.
        if (!cache.isCurrent()) {
            return;
        }

        // The old cells are cleared and every area dropped back to empty before records are read.
        clearAffected();
        cache.resetFieldIndexes();

        rowArea.resetItems();
        columnArea.resetItems();
        bodyArea.resetPages();
        dataArea.resetData();

        // Records are read only when formulaFlag is on or there is at least one data field.
        if ( isFormulaFlag() ||
                dataFieldAreaGetter().getDataFieldCount() > 0 ) {

            rowArea.beginCollect();
            columnArea.beginCollect();

            CacheRecord record = new CacheRecord();
            int cacheFieldCount = cache.getFieldCount();

            // Values are placed at each cache field's legacy index, so the record follows the
            // current field order.
            record.setSize( fieldCount(), true );

            for ( int i = 0; i < recordCount; i++ ) {

                for ( int j = cacheFieldCount; --j >= 0; ) {

                    CacheField f = cache.getField2( j );
                    CacheValue value = f.getValue( i );
                    record.setObject( f.getLegacyNewIndex(), value );
                }

                // Every record that passes the filters adds its items to both axes, and the data
                // area receives record index i for each pair of row item and column item it
                // produced.
                if ( matchesRecord( record ) ) {

                    PivotItem.Array rowItems =
                            rowArea.acceptsRecord( record ) ? rowArea.addRecord( record, dataFields, true ) : null;

                    PivotItem.Array colItems =
                            columnArea.acceptsRecord( record ) ? columnArea.addRecord( record, dataFields, true ) : null;

                    if ( rowItems != null && colItems != null ) {

                        int n = colItems.getSize();

                        for ( int r = rowItems.getSize(); --r >= 0; ) {

                            PivotItem rowItem = rowItems.get( r );

                            for ( int c = n; --c >= 0; ) {

                                dataArea.addValue( rowItem, colItems.get( c ), i );
                            }
                        }
                    }

                }
            }

            rowArea.endCollect();
            columnArea.endCollect();

            // Items are sorted before totals are built; calculated items need a second sort once
            // they are pending.
            rowArea.sortItems();
            columnArea.sortItems();

            rowArea.buildTotals( true );
            columnArea.buildTotals( true );
            setEqualsPending( false );

            if ( cache.getCalcNameCount() > 0 ) {

                rowArea.setCalcPending( true );
                columnArea.setCalcPending( true );

                rowArea.sortItems();
                columnArea.sortItems();

                dataArea.assignAxis( (AxisFields)null );

                rowArea.applyCalcItems();
                columnArea.applyCalcItems();
            }

            int rowCount = rowArea.getItemCount();
            int columnCount = columnArea.getItemCount();

            // With circular fields, totals are added for each visible and shown pair, but only
            // when at least one axis has fields.
            if ( dataArea.getDataFieldCount() > 0 &&
                    cache.getCircularFieldCount() > 0 ) {

                for ( int r = 0; r < rowCount; r++ ) {

                    PivotItem rowItem = rowArea.getItem( r );

                    if ( !rowItem.isVisible() ) {

                        continue;
                    }

                    for ( int c = 0; c < columnCount; c++ ) {

                        PivotItem columnItem = columnArea.getItem( c );

                        if ( !columnItem.isVisible() ) {

                            continue;
                        }

                        if (
                                rowArea.isShown( rowItem ) &&
                                columnArea.isShown( columnItem ) &&

                                ( rowArea.getFieldCount() > 0 ||
                                columnArea.getFieldCount() > 0 ) ) {

                            dataArea.addTotal( rowItem, columnItem );
                        }
                    }
                }
            }

            // A data cell is created for every pair of visible row and column items.
            for ( int r = 0; r < rowCount; r++ ) {

                PivotItem rowItem = rowArea.getItem( r );

                if ( !rowItem.isVisible() ) {

                    continue;
                }

                for ( int c = 0; c < columnCount; c++ ) {

                    PivotItem columnItem = columnArea.getItem( c );

                    if ( !columnItem.isVisible() ) {

                        continue;
                    }

                    dataArea.addCell( rowItem, columnItem );
                }
            }

            rowArea.setComplete( false );
            columnArea.setComplete( false );

            // When the data area asks for it, each cell is computed over all items, the hidden
            // ones included.
            if ( dataArea.needsCells() ) {

                rowCount = rowArea.getItemCount();
                columnCount = columnArea.getItemCount();

                for ( int r = 0; r < rowCount; r++ ) {

                    for ( int c = 0; c < columnCount; c++ ) {

                        dataArea.computeCell( r, c );
                    }
                }
            }
        }

        int rows = rowArea.getLineCount();
        int columns = columnArea.getLineCount();

        // The item lines are checked before layout, so a too-large range fails before any cell is
        // written.
        if ( ( rows >= 65535 ) ||
                ( columns >= 65535 ) ) {

            throw new PivotTableException( PivotTableException.eTooManyRowsColumns );
        }

        // Layout runs with events on: the overwrite check and the clearing of old cells happen
        // here, then the cells are filled and the formats and array rules applied.
        resetRange( true );
        repopulateCells();


        applyFormatItems();

        applyArrayItems();

        rowArea.setComplete( true );
        columnArea.setComplete( true );

        cache.resetFieldIndexes();
        resetLegacyIndexes();

        book.modified( true );

        // The flags are reset to false above, so these events fire only if something set them
        // again during the rebuild.
        if ( isFindPending() ) {

            fireTooManyItems();
        }

        if ( isEqualsPending() ) {

            fireCircularReference();
        }

        fireChanged();
    }
    protected void refreshData() throws CellException {

        getCache().refreshSource();
    }
    protected boolean containsCell( int row, int col ) {

        return rowArea.ownsCell( row, col ) ||
                columnArea.ownsCell( row, col ) ||
                bodyArea.ownsCell( row, col ) ||
                dataFieldArea.ownsCell( row, col );
    }
    /**
     * Subtotal lines fill their parts from the first field on and stop after the first item that
     * hides its detail; grand totals fill nothing. Fields that fail canOverwrite are skipped and
     * keep no criterion.
     */
    private void fillFromAxis( PivotArea area, PivotLine item, CacheRecord record ) {

        if ( item.isSubtotal() ) {

            for ( int i = 0, n = item.getPartCount(); i < n; i++ ) {

                PivotField field = area.getField( i );

                if ( canOverwrite( field ) ) {

                    int index = findFieldIndex( field );
                    ItemRef i2 = (ItemRef)item.getPart( i );
                    record.setObject( index, i2.getValue() );

                    if (!i2.isShowingDetail()) {

                        break;
                    }
                }
            }

        } else if ( !item.isGrandTotal() ) {

            for ( int i = 0, n = item.getPartCount(); i < n; i++ ) {

                PivotField field = area.getField( i );

                if ( canOverwrite( field ) ) {

                    int index = findFieldIndex( field );

                    record.setObject( index, ( (ItemRef)item.getPart( i ) ).getValue() );
                }
            }
        }
    }
    /**
     * Pages with no selected item set no criterion, so every value of that field passes.
     */
    private void fillFromBodyArea( CacheRecord record ) throws PivotTableException {

        for ( int i = 0, n = bodyArea.getFieldCount(); i < n; i++ ) {

            FieldItems fi = (FieldItems)bodyArea.getField( i );
            ItemRef item = fi.getPageItem();

            if ( item != null ) {

                record.setObject( findFieldIndex( fi ), item.getValue() );
            }
        }
    }
    /**
     * Drill-down: builds a criteria record from the row and column lines under the cell and the
     * page items, then copies each matching cache record to a new sheet.
     */
    protected Sheet getSheetAt( int row, int col ) throws CellException {
        final PivotCache cache = getCache();

        int rowIdx = rowArea.getItemIndexAt( row, col );
        int columnIdx = columnArea.getItemIndexAt( row, col );

        PivotLine rowItem = rowArea.getLine( rowIdx );
        PivotLine columnItem = columnArea.getLine( columnIdx );

        int fieldCount = cache.getFieldCount();
        CacheRecord v = new CacheRecord();
        CacheRecord v2 = new CacheRecord();
        v.setSize( fieldCount, true );
        v2.setSize( fieldCount, true );

        fillFromAxis( rowArea, rowItem, v );
        fillFromAxis( columnArea, columnItem, v );
        fillFromBodyArea( v );

        CellGroup zc = getCellGroup();
        int sheetIdx = sheet.getSheetNumber();
        // The new sheet is inserted at this sheet's index and read back from that same index.
        book.insertSheets( sheetIdx, 1 );

        Sheet result = book.getSheet( sheetIdx );

        int outRow = 0;

        for ( int z = 0; z < fieldCount; z++ ) {
            result.setText( outRow, z, cache.getField2( z ).getName().toString() );
        }
        ++outRow;

        int records = cache.getRowIndex();

        for ( int i = 0; i < records; i++ ) {
            boolean export = true;

            // A record is exported when, for every placed non-formula field, its value is the same
            // object as the criterion, or, with no criterion, its item is not excluded.
            for ( int j = 0; j < fieldCount; j++ ) {
                final FieldItems field = fieldAt( j );

                if ( field.getArea() != null &&
                        !field.isFormulaField() ) {
                    final CacheField cacheField = cache.getField2( j );
                    CacheValue value = cacheField.getValue( i );
                    v2.setObject( j, value );

                    CacheValue v3 = v.getCacheValue( j );

                    if ( v3 != null ) {
                        export = v3 == v2.getCacheValue( j );
                        if ( !export ) {
                            break;
                        }
                    } else {
                        export = !field.findItem( value ).isExcluded();
                        if ( !export ) {
                            break;
                        }
                    }
                }
            }

            if ( export ) {

                for ( int z = 0; z < fieldCount; z++ ) {
                    final CacheField cacheField = cache.getField2( z );

                    CacheValue value = cacheField.getDataValue( i );

                    // Date-time values are written as numbers with a date format; everything else
                    // is written as text.
                    if ( value instanceof DateTimeValue ) {
                        setNumberCell( outRow, z, value.getNumericValue(), result );
                    } else {
                        result.setEntry( outRow, z, value.getValueAsCharBuffer( zc ).toString() );
                    }
                }

                ++outRow;
            }
        }

        int rowCount = rowArea.getFieldCount();
        int columnCount = columnArea.getFieldCount();
        int[] sortKeys = new int[rowCount + columnCount];
        int current = 0;

        // Sort keys are one-based field indexes, row fields before column fields, each taken from
        // last to first: row fields at indexes 0 and 2 give keys 3 and 1.
        for ( int i = rowCount; --i >= 0; ) {
            PivotField f = rowArea.getField( i );

            if ( canOverwrite( f ) ) {
                sortKeys[current++] = findFieldIndex( f ) + 1;
            }
        }

        for ( int i = columnCount; --i >= 0; ) {
            PivotField f = columnArea.getField( i );

            if ( canOverwrite( f ) ) {
                sortKeys[current++] = findFieldIndex( f ) + 1;
            }
        }

        if ( current != sortKeys.length ) {
            int reducedSortKeys[] = new int[current];
            System.arraycopy( sortKeys, 0, reducedSortKeys, 0, current );
            sortKeys = reducedSortKeys;
        }

        // Sorts from row 1 down, leaving the header row in place.
        result.sort( 1, 0, outRow - 1, fieldCount - 1, true, sortKeys );

        return result;
    }

    /**
     * Only plain detail fields from the cache pass; data, calculated and summary fields do not.
     */
    private boolean canOverwrite( PivotField val ) {

        return !( val.isDataField() ||
                val.isCalculated() ||
                val.isSummary() ||
                !( (FieldItems)val ).getCacheField().isDetailField() );
    }
    public DS lookupValue( int argCount, CharBuffer fieldName, CharBuffer[] fieldNames,
            DS[] itemValues ) {
        if ( addedFields == null ) {
            addedFields = new PivotField.Array();
        }

        if ( addedItems == null ) {
            addedItems = new ItemRef.Array();
        }

        addedFields.clearContents();
        addedItems.clearContents();

        // The data field is found by findDataField first, then by name; each named field and item
        // must then resolve, or the error value is returned.
        int df = dataFieldArea.findDataField( fieldName );

        if ( df == -1 ) {

            df = dataFieldArea.findDataFieldByName( fieldName );
            if ( df < 0 ) {
                return errorValue;
            }
        }

        DataFunction type = dataFieldArea.getDataFunction( df );

        for ( int i = 0; i < argCount; i++ ) {

            int col = findFieldIndexByBuffer( fieldNames[i] );

            if ( col == -1 ) {

                return errorValue;
            }

            FieldItems f = fieldAt( col );

            addedFields.add( f );

            col = f.indexOfItem( itemValues[i] );

            if ( col == -1 ) {

                return errorValue;

            } else {

                addedItems.add( f.getItem( col ) );
            }
        }

        return lookupValue( type, addedFields, addedItems );
    }

    /**
     * Finds a data cell by its field items. A null function is allowed only with exactly one data
     * field, whose function is then used.
     */
    public DS lookupValue( DataFunction function, PivotField.Array fields, ItemRef.Array items ) {

        BodyArea bodyArea = this.bodyArea;
        AxisFields rowArea = this.rowArea;
        AxisFields columnArea = this.columnArea;

        if ( function == null ) {
            DataFieldArea dfArea = dataFieldArea;

            if ( dfArea.getDataFieldCount() != 1 ) {
                return errorValue;
            }

            function = dfArea.getDataFunction( 0 );
        }

        // Every given field must be on the page, row or column area.
        for ( int i = 0; i < fields.getSize(); i++ ) {
            PivotArea a = ( (PivotFieldBase)fields.get( i ) ).getArea2();

            if ( a != bodyArea && a != rowArea && a != columnArea ) {
                return errorValue;
            }
        }

        if ( !bodyArea.matchesPages( fields, items ) ) {
            return errorValue;
        }

        // With a row offset of 2 and a column offset of 1, the cell read is at dataRow + 2,
        // dataColumn + 1; a -1 on either axis gives the error value.
        int rowOffset = rowArea.findOffset( function, fields, items );

        int columnOffset = columnArea.findOffset( function, fields, items );

        if ( rowOffset > -1 && columnOffset > -1 ) {
            DS value = sheet.getCell( dataRow + rowOffset, dataColumn + columnOffset );

            return value == null ? emptyValue : value;
        }

        return errorValue;
    }

    /**
     * The value of the data field summary at the items of fields, as a calculated item's formula
     * reads it: lookupValue with the summary's function. A summary that is not in the data area
     * gives the error value.
     */
    public DS findBodyEntry( PivotSummary summary, PivotFieldBase.Array fields, ItemRef.Array items ) {
        DataFunction function = null;

        if ( summary != null ) {
            int index = dataFieldArea.findDataFieldByName( summary.getName() );

            if ( index < 0 ) {
                return errorValue;
            }

            function = dataFieldArea.getDataFunction( index );
        }

        PivotField.Array list = new PivotField.Array();

        for ( int i = 0; i < fields.getSize(); i++ ) {
            list.add( fields.get( i ) );
        }

        return lookupValue( function, list, items );
    }

    public DS lookupName( CharBuffer name, DS returnValue ) {
        // A parsed name with no result gives error code 4 and an empty result gives 0.0. The
        // parser goes back to the pool on both paths.
        FormulaItemParser p = getPTNameSource( false );

        if ( p.parseName( name ) ) {
            DS cellValue = p.getResult();

            if ( cellValue == null ) {
                returnValue.setError( (short) 4 );
            } else if ( cellValue.isEmpty() ) {
                returnValue.setValue( 0.0 );
            } else {
                returnValue.copy( cellValue );
            }

            releaseNameSource( p );
            return returnValue;
        }

        DS result = errorValue;
        releaseNameSource( p );
        return result;
    }

    /**
     * A calculated parser runs in calc mode; otherwise field and item modes are on.
     */
    public FormulaItemParser getPTNameSource( boolean calculated ) {
        FormulaItemParser p = exchangeNameSource( null );
        p.clear();

        p.setCalcMode( calculated );
        p.setFieldMode( !calculated );
        p.setItemMode( !calculated );

        return p;
    }

    /**
     * The parser goes back on the pool and is cleared; the caller must not use it afterwards.
     */
    public void releaseNameSource( FormulaItemParser s ) {
        exchangeNameSource( s );

        s.clear();
    }

    public BuilderNameSource getBuilderNameSource() {
        return new DrillDownInfo( this );
    }

    // called with null to take a parser from the pool, with a parser to put it back
    protected synchronized FormulaItemParser exchangeNameSource( FormulaItemParser s ) {
        // The pool is last in, first out: a pop takes the head, or makes a new parser when the
        // pool is empty.
        if ( s == null ) {
            FormulaItemParser p = nameSourcePool;

            if ( nameSourcePool == null ) {
                p = new FormulaItemParser( this );
            } else {
                nameSourcePool = nameSourcePool.getParent();
            }

            return p;
        }

        s.setParent( nameSourcePool );
        nameSourcePool = s;
        return null;
    }

    protected CharBuffer formulaName( int index ) {

        return getCache().getCalcName( index ).getName( this );
    }

    /**
     * Borrows a parser from the pool to turn the calculated name's formula into text for the given
     * locale.
     */
    protected CharBuffer formulaTextOf( int idx, LocaleInfo which ) {

        FormulaItemParser source = exchangeNameSource( null );

        CharBuffer text = ((Formula.Item)getCache().getCalcName( idx ).getItem())
                .toText( source, which );

        releaseNameSource( source );
        return text;
    }

    /**
     * Writes the circular fields and then the calculated names, each numbered from 1, to a new
     * sheet inserted at this sheet's index.
     */
    public Sheet listFormulas() throws CellException {
        FormulaItemParser source = exchangeNameSource( null );

        int idx = sheet.getSheetNumber();
        book.insertSheets( idx, 1 );

        Sheet sheet = book.getSheet( idx );

        sheet.setText( 0, 0, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741833 ) ) );
        sheet.setText( 1, 0, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741835 ) ) );
        sheet.setText( 1, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741836 ) ) );
        sheet.setText( 1, 2, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741838 ) ) );

        int line = 2;

        PivotCache cache = getCache();

        for ( int i = 0; i < cache.getCircularFieldCount(); i++ ) {
            sheet.setText( line, 0, Integer.toString( i + 1 ) );
            sheet.setText( line, 1, cache.getCircularField( i ).toName( source ).toString() );
            sheet.setText( line++, 2, cache.getCircularField( i ).toText( (IndexTokenParser)source ).toString() );
        }

        line++;

        // The named table starts one blank row after the last circular field row, and the closing
        // notes start two rows after the last name.
        int namedHeader = line;

        sheet.setText( line, 0, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741834 ) ) );
        ++line;
        sheet.setText( line, 0, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741835 ) ) );
        sheet.setText( line, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741837 ) ) );
        sheet.setText( line++, 2, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741838 ) ) );

        for ( int i = 0; i < cache.getCalcNameCount(); i++ ) {
            sheet.setText( line, 0, Integer.toString( i + 1 ) );
            sheet.setText( line, 1, formulaName( i ).toString() );
            sheet.setText( line++, 2, formulaTextOf( i, getCellGroup().getBasicLocaleInfo( ) ).toString() );
        }

        int generatedHeader = line + 2;
        sheet.setText( generatedHeader, 0, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741839 ) ) );
        sheet.setText( generatedHeader, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741840 ) ) );
        sheet.setText( generatedHeader + 1, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741841 ) ) );
        sheet.setText( generatedHeader + 3, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741842 ) ) );
        sheet.setText( generatedHeader + 4, 1, ( ResourceUtil.getResources(getCellGroup()).getString( 1073741843 ) ) );

        // The section titles get bold italic text, and the column header rows get bold text with a
        // medium bottom border.
        CellFormat format = new CellFormat( book );
        format.setFontBold( true );
        format.setFontItalic( true );
        format.setCellFormats( sheet, 0, 0, 0, 0 );
        format.setCellFormats( sheet, namedHeader, 0, namedHeader, 0 );
        format.setCellFormats( sheet, generatedHeader, 0, generatedHeader, 0 );
        format.setFontItalic( false );
        format.border().setStyleAndColor( BorderSettings.eBorderBottom, BorderSettings.eBorderMedium, 0 );
        format.setCellFormats( sheet, namedHeader + 1, 0, namedHeader + 1, 2 );
        format.setCellFormats( sheet, 1, 0, 1, 2 );


        sheet.setColWidthAuto( 0, 0, 1, 0, false );

        releaseNameSource( source );
        return sheet;
    }

    /**
     * Uses the raw slot index, not a fieldAt index, and casts the cache field to DataItemFormula,
     * so the name must belong to a formula field.
     */
    protected void removeFieldByName( CharBuffer val ) throws CellException {

        int index = fields.indexOf( val );
        getCache().removeFieldObject(
                (DataItemFormula)( (FieldItems)fields.get( index ) ).getCacheField() );
    }

    protected FieldItems addFormulaField( CharBuffer name,
            CharBuffer val2, LocaleInfo which ) throws CellException {

        FormulaItemParser source = exchangeNameSource( null );

        // A missing or empty name is replaced by uniqueName, built from a resource prefix.
        if ( name == null ||
                name.m_nLength == 0 ) {

            name = uniqueName(
                    ResourceUtil.getResources(getBook().getGroup()).getString( 1073741824 ) );
        }


        getCache().setFieldFormula( name, val2, source, which );

        // After the cache stores the formula, the field is found again by name; an inactive one is
        // added at the end of the data area, and a full rebuild is requested.
        FieldItems answer = fieldAt( findFieldIndexByBuffer( name ) );

        if ( !answer.isActive() ) {
            dataFieldAreaGetter().insertField( null,
                    answer,
                    -1,
                    true );

            markAllPending();
        }

        releaseNameSource( source );
        return answer;
    }

    protected CharBuffer uniqueName( String prefix ) {
        CharBuffer name = new CharBuffer(), tmp;

        // Tries index 1 first and moves up while any field, the data field included, compares
        // equal: when the name for 1 is taken, 2 is tried.
        int index = 1;
        outer:
        do {
            name.init( ResourceUtil.formatString( prefix, Integer.toString( index ) ) );

            for ( int i = 0; i < fields.getSize(); i++ ) {
                tmp = fields.get( i ).getName();

                if ( getComparator().compare( name.m_chars, name.m_nLength, tmp.m_chars, tmp.m_nLength,
                        true ) == 0 ) {

                    ++index;
                    continue outer;
                }
            }

            break;
        } while ( true );

        return name;
    }

    /**
     * Fills values with one result for each calculated value of the field, summed over the records
     * that pass the filters.
     */
    void computeValues( FieldItems fi, CacheField cf, int column,
            double values[] )
            throws PivotTableException {
        PivotAnchor anchor = new PivotAnchor( this );

        anchor.init( cf, column );


        resetLegacyIndexes();

        CacheRecord record = new CacheRecord();
        record.setSize( fieldCount(), true );

        PivotCache cache = getCache();

        for ( int i = 0; i < cache.getRowIndex(); i++ ) {
            for ( int j = cache.getFieldCount(); --j >= 0; ) {
                final CacheField f = getCache().getField2( j );
                CacheValue value = f.getValue( i );
                record.setObject( f.getLegacyNewIndex(), value );
            }

            // Each passing record is added under the legacy index of its value in that field.
            if ( matchesRecord( record ) ) {
                anchor.addRecord( fi.getCacheField().getValue( i ).getLegacyNewIndex(),
                        0, i );
            }
        }

        // Calculated items are evaluated one at a time: the item is put into the filter, the rule
        // evaluated and added, and the item taken out again at index 0.
        if ( cache.getCalcNameCount() > 0 &&
                !( fi.getOrigin().getOwner().getCacheField() instanceof DataItemFormula ) ) {
            CacheField fff2 = fi.getCacheField();

            PivotRule rule = PivotRule.createDataItemsRule( cache, false, true );
            ItemFilter f2 = new ItemFilter( rule, cf, true );
            f2.setMode( 1 );
            rule.addFilter( f2 );

            ArrayItems.LastRelevantEvaluator ev = cache.createLastRelevantEvaluator( this );

            for ( int x = 0; x < fff2.getCalcValueCount(); x++ ) {
                CacheValue v2 = fff2.getCalcValue( x );

                if ( !v2.isCalculated() ) {
                    continue;
                }

                f2.addItem( (Calculated)v2 );
                PivotRule evaluated = ev.evaluate( rule );

                dataFieldAreaGetter().setCalcPending( false );
                anchor.addRule( x, 0, evaluated, -1, fi, 3 );

                f2.removeItem( 0 );
            }

            setEqualsPending( false );
        }

        int n = fi.getCacheField().getCalcValueCount();
        CacheField fff = fi.getParentRef() != null ? fi.getParentRef().getOwner().getCacheField() : fi.getCacheField();

        // A formula field adds its formula once for each calculated value.
        if ( fff instanceof DataItemFormula ) {
            Formula.Field l = ( (DataItemFormula)fff ).getFormulaField();

            for ( int z = 0; z < n; z++ ) {

                anchor.addFormula( z, 0, l, null, 3 );
            }
        }

        for ( int x = 0; x < n; x++ ) {
            values[x] = anchor.getValue( x, 0, fff.getLegacyNewIndex(),
                    column, fi.getFunction() );
        }
    }

    public void getRules( final RuleOwner list, TAreaConst range ) {

        // Nothing is reported until the page area has layout info 0.
        if ( bodyAreaGetter().getLayoutInfo( 0 ) == null ) {

            return;
        }

        Region region = getRegionArea();

        // A range covering the whole region gets one rule for the pivot range; a partial overlap
        // lets each area add its own rules.
        if ( range.contains( region ) ) {

            list.addRule( PivotRule.createPivotRangeRule( this ) );

        } else if ( region.intersects( range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2() ) ) {

            rowArea.getRules( list, range );
            columnArea.getRules( list, range );
            dataFieldArea.getRules( list, range );
            bodyArea.getRules( list, range );
        }
    }
    protected void checkPivotRange() throws PivotRangeException {

        if ( cacheInvalid() ) {

            throw new PivotRangeException( PivotRangeException.eInvalidPivotRange );
        }
    }
    /**
     * True in the classic format or with more than one column field. Otherwise, with data on
     * columns it needs at most one data field and exactly one column field; with data on rows,
     * more than one data field or any column field.
     */
    protected boolean needsRowLabels() {

        int s = dataFieldAreaGetter().getDataFieldCount();

        int label = columnAreaGetter().getFieldCount();

        boolean answer = settings.isClassic() || label > 1;

        if ( !answer ) {
            if ( activeArea() == columnAreaGetter() ) {
                answer = (s <= 1) &&
                        (label == 1);
            } else {
                answer = (s > 1) || label > 0;
            }
        }

        return answer;
    }
    protected boolean renamePageItem( String from, String to ) {

        return getBook().getPivotGroupImpl().onPageItemRename( from, to );
    }
    protected boolean allowTooManyItems() {

        return getBook().getPivotGroupImpl().onPivotRangeTooLarge();
    }
    protected boolean allowValueOverwrite() {

        return getBook().getPivotGroupImpl().onValueOverwrite();
    }
    protected void fireCircularReference() throws CellException {

        getBook().getPivotGroupImpl().onError( PivotErrorListener.EType.eCircularReference );
    }
    protected void fireTooManyItems() throws CellException {

        getBook().getPivotGroupImpl().onError( PivotErrorListener.EType.eTooManyItems );
    }
    protected void fireChanged() throws CellException {

        getBook().getPivotGroupImpl().onChanged( this );
    }
    /**
     * Marks every field unused, then reuses or creates one for each cache field. reorderFields
     * drops those still unused and restores cache order. Any CellException is swallowed.
     */
    public void onCacheChanged( PivotCache cc ) {

        try {

            fields.setNewIndexToUnused();

            setCache( cc );

            int n = getCache().getFieldCount();
            for ( int i = 0; i < n; i++ ) {
                CacheField cacheField2 = getCache().getField2( i );
                FieldItems field = findFieldFor( cacheField2 );

                if ( field == null ) {
                    field = createField( cacheField2 );

                } else {

                    field.reset( false, true );
                }

                field.setUsed();
            }

            reorderFields();
            makeNamesUnique();

            dataFieldAreaGetter().update();

            markAllPending();

        } catch ( CellException ex ) {
        }

    }
    /**
     * Derived cache fields are skipped. Visibility is copied only for fields placed outside the
     * data area, and a field with items is marked as having used items.
     */
    public void onFindUsedFields( PivotCache cc ) {

        setCache( cc );

        int n = getCache().getFieldCount();
        for ( int i = 0; i < n; i++ ) {

            CacheField f = getCache().getField2( i );
            if ( f.isDerived() ) {
                continue;
            }

            FieldItems value = findFieldFor( f );

            if ( value != null ) {
                PivotArea a = value.getArea();

                if ( ( a != null ) && ( a != dataFieldAreaGetter() ) ) {

                    f.setVisibleField( !value.getCacheField().isHiddenField() );
                }

                if ( !f.hasUsedItems() &&
                        ( value.getItemCount() > 0 ) ) {

                    f.setHasUsedItems( true );
                }

            }
        }
    }
    /**
     * Moves each field into the slot its cache field's legacy index names: a field at 2 with index
     * 0 swaps into slot 0, and the swapped-out field follows until the cycle closes at 2.
     */
    private void reorderFields() throws CellException {

        outer:
        while ( true ) {

            int i = fieldCount();

            while ( --i >= 0 ) {

                FieldItems f = fieldAt( i );

                if ( f.isUnusedIndexFlag() ) {

                    removeField( f );
                    continue;
                }

                if ( f.getCacheField().getLegacyNewIndex() != i ) {

                    do {

                        int index = f.getCacheField().getLegacyNewIndex();

                        FieldItems f2 = fieldAt( index );
                        fields.setObject( index + 1, f );
                        fields.setObject( i + 1, f2 );

                        if ( f2.isUnusedIndexFlag() ) {

                            removeField( f2 );
                            break;
                        }

                        f = f2;

                    } while ( f.getCacheField().getLegacyNewIndex() != i );

                    // After each completed cycle the scan starts again from the end, since
                    // removals shift the slots.
                    continue outer;
                }
            }

            break;
        }

        fields.setNewIndexToIdentity();
    }
    private void makeNamesUnique() {

        int n = fieldCount();

        for ( int i = 0; i < n; i++ ) {

            FieldItems field = fieldAt( i );

            // The first try is the plain name; later tries append 2, 3 and up, so a clash on
            // "Sales" tries "Sales2". The field is renamed only when a suffix was needed.
            for ( int j = 0; ; ) {

                CharBuffer frame = new CharBuffer( field.getName() );

                if ( j++ > 0 ) {

                    frame.append( j );
                }

                int k;

                for ( k = 0; k < n; k++ ) {

                    if ( k != i ) {

                        FieldItems f = fieldAt( k );

                        if ( frame.compare( getCellGroup(), f.getName(), true ) == 0 ) {

                            break;
                        }

                    }
                }

                if ( k >= n ) {

                    if ( j >= 2 ) {

                        field.setName( frame );
                    }

                    break;
                }
            }
        }
    }
    /**
     * Items are taken from the last one down, so removing an item does not shift the ones still to
     * be checked.
     */
    public void onCalcItemDeleted() {

        for ( int i = 0; i < getCache().getFieldCount(); i++ ) {

            FieldItems f = fieldAt( i );
            int m = f.getItemCount();

            for ( int j = m; --j >= 0; ) {

                ItemRef item = f.getItem( j );
                CacheValue value = item.getValue();

                if ( item.isCalculatedItem() &&
                        value.isUnusedIndexFlag() ) {

                    f.removeItem( item );
                }

            }
        }

        markAllPending();
    }
    public void onStartGroup( CacheField cacheField ) {

        try {

            GroupInfo g = cacheField.getGroupInfo();

            if ( g instanceof GroupItem ) {

                FieldItems fi = findFieldFor( cacheField );

                // An unplaced group field takes the area of its first base field that is placed in
                // an area of a type other than 3.
                if ( fi.getArea() == null ) {

                    PivotArea area = null;

                    for ( CacheField f = g.getFirstBase(); f != null; ) {

                        area = findFieldFor( f ).getArea();

                        if ( area == null ||
                                area.getType() == 3 ) {

                            f = f.getGroupInfo().getNextBase();
                            area = null;

                        } else {

                            break;
                        }
                    }

                    if ( area != null ) {

                        area.addField( null, fi, 0 );
                    }

                }

                // The group's other member fields are removed from the range. Any CellException is
                // swallowed.
                for ( CacheField f = g.getNextMember(); f != null; f = f.getGroupInfo().getNextMember() ) {

                    removeField( findFieldFor( f ) );
                }
            }

        } catch ( CellException ex ) {
        }
    }
    public void onFinishGroup( CacheField parent ) {

        try {

            GroupInfo g = parent.getGroupInfo();

            // For a group item, every member joins the parent's area at position 0 unless that
            // area has type 3; a full rebuild follows.
            if ( g instanceof GroupItem ) {

                PivotArea area = findFieldFor( parent ).getArea();

                if ( area != null &&
                        area.getType() != 3 ) {

                    for ( CacheField f = g.getNextMember(); f != null; f = f.getGroupInfo().getNextMember() ) {

                        area.addField( null, findFieldFor( f ), 0 );
                    }
                }

                markAllPending();

            } else if ( g != null ) {

                CacheField first = g.getNextMember();

                if ( first != null ) {

                    FieldItems item = findFieldFor( parent );
                    FieldItems firstItem = findFieldFor( first );
                    PivotArea firstArea = firstItem.getArea();

                    // Otherwise the first member, when not already on an axis, is placed just
                    // ahead of the parent in the parent's area.
                    if ( !( firstArea instanceof AxisFields ) ) {

                        PivotArea area = item.getArea();

                        if ( area != null ) {

                            area.addField( firstArea,
                                    firstItem,
                                    area.indexOf( item ) );
                            firstItem.refreshGroup();
                        }
                    }
                }
            }

        } catch ( CellException ex ) {
        }
    }
    public void onFinishUngroup( CacheField f ) {

        f.getGroupInfo();
        FieldItems item = findFieldFor( f );
        item.getArea();

        CacheField prev = f.getSourceField();

        if ( prev == null ) {

            return;
        }

        // Nothing moves when the source field is placed already.
        if ( findFieldFor( prev ).getArea() != null ) {

            return;
        }

        item.getPosition();

        FieldItems current = findFieldFor( f );
        PivotArea a = current.getArea();

        CacheField base = f.getSourceField();
        CacheField child;

        // The target is the base field itself when it is not grouped, else its next member or,
        // failing that, the base.
        if ( !base.isGrouped() ) {

            child = base;

        } else {

            CacheField next = base.getGroupInfo().getNextMember();
            child = next != null ? next : base;
        }

        FieldItems target = findFieldFor( child );

        if ( target.getArea() != null ) {

            return;
        }

        try {

            // The target takes the ungrouped field's position in the same area.
            int where = current.getPosition();
            a.detachField( current );
            a.addField( null, target, where );

        } catch ( CellException ex ) {
        }

    }
    protected ValueFormat valueFormatOf( FieldItems field ) {

        // A formula field takes the format its referenced fields agree on: two fields with the
        // same non-default format give that format, two that differ give the default.
        if ( field.isFormulaField() ) {

            ValueFormat defaultFormat = getBook().getDefaultValueFormat();

            ReferenceToken.Array v = ( (DataItemFormula)field.getCacheField() ).
                    getFormulaField().
                    getReferences();
            ValueFormat answer = null;

            for ( int i = 0; i < v.getSize(); i++ ) {

                ReferenceToken fieldRef = v.getItem( i );

                if ( fieldRef.isNameError() ) {

                    continue;
                }

                ValueFormat temp = fieldAt( fieldRef.getSheetRef().getLegacyNewIndex() ).getValueFormat();

                if ( ( temp != null ) &&
                        ( temp != defaultFormat ) ) {

                    if ( answer == null ) {

                        answer = temp;

                    } else if ( answer != temp ) {

                        answer = defaultFormat;
                        break;
                    }

                }
            }

            return answer != null ? answer : defaultFormat;
        }

        return field.getValueFormat();
    }

    protected void sortColumnArea( int[] compareDataAreas ) {

        columnAreaGetter().sortBy( compareDataAreas );
    }

    private void setNumberCell( int outRow, int z, double value, Sheet sheet ) {
        // Values below 1 use format 19, whole numbers format 14, others format 22.
        ValueFormat vf = value < 1.0 ?
            getBook().getValueFormat( 19 ) :
                ( Math.IEEEremainder( value, 1.0 ) == 0.0 ?
                getBook().getValueFormat( 14 ) :
                    getBook().getValueFormat( 22 ) );

        com.mirafen.ss.SheetCell c = sheet.newCell( outRow, z, false, true, true );

        // The cell's shared format is cloned, given the value format, and registered with the book
        // as a new format, so the cell gets its own format.
        com.mirafen.ss.SharedCellFormat newFormat = (com.mirafen.ss.SharedCellFormat)c.m_format.clone( getBook()
                .getNullCopyInfo() );

        newFormat.m_valueFormat = vf;

        c.m_format = getBook().newFormat( newFormat );
        c.setValue( value );
    }
    public static PivotRangeImpl fromAnchor( CellAnchor val ) {
        // Assumes the anchor is this class's Anchor; null gives null.
        return val != null ? ( (Anchor)val ).getPivotRange() : null;
    }
    protected boolean cacheInvalid() {
        return !getCache().isCurrent();
    }
    // The names the selection hook, the page area and the readers use for the members above.
    public boolean isInvalid() {
        return cacheInvalid();
    }
    public int getFieldCount() {
        return fieldCount();
    }
    public FieldItems getField( int index ) {
        return fieldAt( index );
    }
    public FieldItems getFieldAt( int index ) {
        return fieldAt( index );
    }
    public FieldItems getItem( int index ) {
        return fieldAt( index );
    }
    public CellGroup getLocale() {
        return getCellGroup();
    }
    public CellGroup getLocaleContext() {
        return getCellGroup();
    }
    /**
     * Builds the range again from its cache when the lock is given back.
     */
    public void refresh() {
        update();
    }
    /**
     * True when the column widths are fitted to the cells each time the range is laid out: the
     * auto format flag.
     */
    public boolean isAutoFit() {
        return isAutoFormat();
    }
    /**
     * The data column widths last fitted to the range, from its first data column on.
     */
    public void setColWidths( int[] widths ) {
        colWidths = widths;
    }
    private int[] colWidths;
    public void setRowGrandTotals( boolean val ) {
        setWantRowGrandTotals( val );
    }
    public void setColumnGrandTotals( boolean val ) {
        setWantColumnGrandTotals( val );
    }
    public void onRelease() {
        // A failing rebuild is swallowed here and the pending flags stay set for the next release.
        try {
            validate();
        } catch ( CellException ex ) {
        }
    }
    public PivotRangeSource getAPI() {
        if ( apiInstance == null ) {
            this.apiInstance = new API();
        }

        return apiInstance;
    }

    public static PivotRangeImpl fromAPI( PivotRangeSource pr ) {
        return ((API)pr).getPivotRangeImpl();
    }
    public void setIsDataOnRows( boolean value ) {

        // True selects the row area (type 1), false the column area (type 2).
        setActiveAreaIndex( value ? (short) 1 : (short) 2 );
    }
    public void setUseErrorCaption( boolean value ) {
        setRow2Flag( value );
    }
    public void setUseMissingCaption( boolean value ) {
        setRulesFlag( value );
    }
    public void setShowItems( boolean showPageItems ) {
        setFormulaFlag( showPageItems );
    }
    public void setIsFieldListDisabled( boolean fieldListDisabled ) {
        setResourcesFlag( fieldListDisabled );
    }
    /**
     * Accepted and ignored; the matching getter returns a fixed value.
     */
    public void setWantShowMultipleLabel( boolean multipleLabel ) {

    }
    public void setShowDataDropDown( boolean dataDropDown ) {

    }
    public void setShowDrill( boolean showDrill ) {
        this.showDrill = showDrill;
    }
    public void setPrintDrill( boolean printDrill ) {

    }
    public void setShowMemberPropertyTips( boolean
            showMemberPropertyTips ) {

    }
    public void setShowDataTips( boolean showDataTips ) {

        this.showDataTips = showDataTips;
    }
    public void setIsDrillingEnabled( boolean disableDrilling ) {
        // Stored as positionFlag, which isDrillingEnabled returns as it stands.
        setPositionFlag( disableDrilling );
    }

    public void setFieldPropertiesEnabled(
            boolean fieldProperties ) {

    }

    public void setUseAutoFormatting( boolean value ) {
        setAutoFormat( value );
    }
    public void setPageOverThenDown( boolean pageOverThenDown ) {
        setNameSourceFlag( pageOverThenDown );
    }
    public void setSubtotalHiddenItems( boolean
            subtotalHiddenItems ) {
        setSelectionFlag( subtotalHiddenItems );
    }
    public void setWantRowGrandTotals( boolean val ) {
        setWantRowGrand( val );
    }

    public void setWantColumnGrandTotals( boolean val ) {
        setWantColGrand( val );
    }

    public void setWantFieldPrintTitles( boolean val ) {
        formatStateGetter().setWantFieldPrintTitles( val );
    }

    public void setWantItemPrintTitles( boolean val ) {
        formatStateGetter().setWantItemPrintTitles( val );
    }

    public void setWantMergedItems( boolean val ) {
        setRow1Flag( val );
    }
    public void setShowDropZones( boolean val ) {

    }
    public void setIndentLevel( int indentLevel ) {

    }
    public void setShowEmptyRow( boolean showEmptyRow ) {

    }
    public void setShowEmptyColumn( boolean
            showEmptyColumnRow ) {

    }
    public void setShowHeaders( boolean showHeaders ) {

        this.showHeaders = showHeaders;
    }
    public void setWantCompact( boolean useCompactStyle ) {

    }
    public void setWantOutline( boolean
            useOutlineStyle ) {

    }
    public void setWantOutlineData( boolean
            useOutlineData ) {

    }
    public void setWantCompactData( boolean
            useCompactData ) {

    }
    public void setIsPublished( boolean
            isPublished ) {

    }
    public void setWantInGridDropZones( boolean
            wantInGridDropZones ) {

        this.wantInGridDropZones = wantInGridDropZones;
    }
    public void setWantImmersiveUI( boolean
            wantImmersiveUI ) {

    }
    public void setAllowMultipleFieldFilters( boolean
            allowMultipleFieldFilters ) {

    }
    public void setIsFieldListSortAscending( boolean
            isFieldListSortAscending ) {

    }

    public void setAllowCustomSorting( boolean
            allowCustomSorting ) {

    }

    public void setDataPosition( int val ) {
        setDataPositionValue( val );
    }

    public void setApplyNumberFormats( boolean
            applyNumberFormats ) {
        setFirstFlag( applyNumberFormats );
    }

    public void setApplyBorderFormats( boolean
            applyBorderFormats ) {
        setDstBook( applyBorderFormats );
    }

    public void setApplyFontFormats( boolean
            applyFontFormats ) {
        setUseDefaultFormat( applyFontFormats );
    }

    public void setApplyPatternFormats( boolean
            applyPatternFormats ) {
        setDstSheet( applyPatternFormats );
    }

    public void setApplyAlignmentFormats( boolean
            applyAlignmentFormats ) {
        setDrawingFlag( applyAlignmentFormats );
    }

    public void setApplyWidthHeightFormats( boolean
            applyWidthHeightFormats ) {
        setFieldFlag( applyWidthHeightFormats );
    }

    public void setDataCaption( String val ) {
        dataField().setName( new CharBuffer(val) );
    }

    public void setGrandTotalCaption( String val ) {
        // Nothing is stored: only null is refused, with an AssertionError, and
        // getGrandTotalCaption always returns null.
        if ( val == null ) {
            throw new AssertionError();
        }
    }

    public void setErrorCaption( String val ) {
        setErrorCaptionText( val );
    }

    public void setMissingCaption( String val ) {
        setMissingCaptionText( val );
    }

    public void setPageStyle( String val ) {
        setPageStyleBuffer( new CharBuffer(val) );
    }

    public void setPivotRangeStyle( String val ) {
        setPivotRangeStyleBuffer( new CharBuffer(val) );
    }

    public void setVacatedStyle( String val ) {
        setVacatedStyleBuffer( new CharBuffer(val) );
    }

    public void setTag( String val ) {
        setTagBuffer( new CharBuffer(val) );
    }

    public void setUpdatedVersion( int version ) {
        updatedVersion = version;
    }

    public int getUpdatedVersion() {
        return updatedVersion;
    }

    public void setMinRefreshableVersion( int version ) {

    }

    public void setCreatedVersion( int version ) {

    }

    public void setChartFormat( int format ) {

    }

    public void setRowHeaderCaption( String val ) {

    }

    public void setColumnHeaderCaption( String val ) {

    }
    public void setLocation( TArea val ) {
        setBounds( val );
    }
    public void setFirstHeaderRow( int row ) {
        setHeaderRow( getBounds().getRow1() + row );
    }
    public void setRowPageCount( int val ) {
        setRowPageCountValue( val );
    }
    private void setRowPageCountValue( int val ) {
        this.rowPageCount = val;
    }
    public void setColumnPageCount( int val ) {
        setColumnPageCountValue( val );
    }
    private void setColumnPageCountValue( int val ) {
        this.columnPageCount = val;
    }
    public FieldItems makeField() {
        // Wraps the cache field at index fieldCount(), the next one without a range field.
        return createField( getCache().getField2( fieldCount() ) );
    }
    public void registerPivotRange() {

        // Adds the range to the sheet and asks for a refresh, then re-indexes the fields and
        // prepares each one before the axes set up their items.
        getSheet().addPivotRange( this );

        addPending( 1 );

        getCache().resetFieldIndexes();
        resetLegacyIndexes();

        for ( int i = 0; i < fieldCount(); i++ ) {

            fieldAt( i ).prepare();
        }

        rowAreaGetter().initItems();
        columnAreaGetter().initItems();
    }

    public boolean isDataOnRows() {
        return activeArea() == rowAreaGetter();
    }

    public int getDataPosition() {
        return dataPosition();
    }

    // the format id is flagged with 0x1000; -1 when no automatic format applies
    public int getAutoFormatId() {
        // A non-classic format 5 with automatic formatting on gives 5 | 0x1000, which is 4101.
        return isAutoFormat() && !formatStateGetter().isClassic() ? formatStateGetter().getFormatId() | 0x1000 : -1;
    }

    public boolean applyNumberFormats() {
        return isFirstFlag();
    }

    public boolean applyBorderFormats() {
        return isDstBook();
    }

    public boolean applyFontFormats() {
        return isUseDefaultFormat();
    }

    public boolean applyPatternFormats() {
        return isDstSheet();
    }

    public boolean applyAlignmentFormats() {
        return isDrawingFlag();
    }

    public boolean applyWidthHeightFormats() {
        return isFieldFlag();
    }

    public String getDataCaption() {
        return dataField().getName().toString();
    }

    public String getGrandTotalCaption() {
        return null;
    }

    public String getErrorCaption() {
        CharBuffer buffer = getErrorCaptionBuffer();
        return buffer != null ? buffer.toString() : null;
    }

    public boolean useErrorCaption() {
        return isRow2Flag();
    }

    public boolean useMissingCaption() {
        return isRulesFlag();
    }

    public String getPageStyle() {
        CharBuffer buffer = getPageStyleBuffer();
        return buffer != null ? buffer.toString() : null;
    }

    public String getPivotRangeStyle() {
        CharBuffer buffer = getPivotRangeStyleBuffer();
        return buffer != null ? buffer.toString() : null;
    }

    public String getVacatedStyle() {
        CharBuffer buffer = getVacatedStyleBuffer();
        return buffer != null ? buffer.toString() : null;
    }

    public String getTag() {
        CharBuffer buffer = getTagBuffer();
        return buffer != null ? buffer.toString() : null;
    }

    int getCacheRefreshVersion() {
        return getCache().getRefreshedVersion();
    }

    public boolean showItems() {
        return isFormulaFlag();
    }

    /**
     * The page area and the item filters count hidden page items as shown when this is set.
     */
    public boolean isShowAll() {
        return showItems();
    }

    public boolean isShowAllItems() {
        return showItems();
    }

    public boolean wantShowMultipleLabel() {
        return true;
    }

    public boolean showDataDropDown() {
        return true;
    }

    public boolean showDrill() {
        return showDrill;
    }

    public boolean printDrill() {
        return false;
    }

    public boolean showMemberPropertyTips() {
        return false;
    }

    public boolean showDataTips() {
        return showDataTips;
    }

    public boolean isDrillingEnabled() {
        return isPositionFlag();
    }

    public boolean areFieldPropertiesEnabled() {
        return true;
    }

    public boolean useAutoFormatting() {
        return isAutoFormat();
    }

    public boolean pageOverThenDown() {
        return isNameSourceFlag();
    }

    public boolean subtotalHiddenItems() {
        return isSelectionFlag();
    }

    public boolean wantRowGrandTotals() {
        return isWantRowGrand();
    }

    public boolean wantColumnGrandTotals() {
        return isWantColGrand();
    }

    public boolean wantFieldPrintTitles() {
        return formatStateGetter().wantFieldPrintTitles();
    }

    public boolean wantItemPrintTitles() {
        return formatStateGetter().wantItemPrintTitles();
    }

    public boolean wantMergedItems() {
        return isRow1Flag();
    }

    public boolean showDropZones() {
        return true;
    }

    public int getCreatedVersion() {
        return getCache().getCreatedVersion();
    }

    public int getIndentLevel() {
        return 0;
    }

    public boolean showEmptyRow() {
        return false;
    }

    public boolean showEmptyColumn() {
        return false;
    }

    public boolean showHeaders() {
        return showHeaders;
    }

    public boolean wantCompact() {
        return false;
    }

    public boolean wantOutline() {
        return false;
    }

    public boolean wantOutlineData() {
        return false;
    }

    public boolean wantCompactData() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }

    public boolean wantInGridDropZones() {
        return wantInGridDropZones;
    }

    public boolean wantImmersiveUI() {
        return true;
    }

    public boolean allowMultipleFieldFilters() {
        return true;
    }

    public int getChartFormat() {
        return 0;
    }

    public String getRowHeaderCaption() {
        return null;
    }

    public String getColumnHeaderCaption() {
        return null;
    }

    public boolean isFieldListSortAscending() {
        return false;
    }

    public boolean allowCustomSorting() {
        return true;
    }

    public TArea getLocation() {
        return getBounds();
    }

    public int getRowPageCount() {
        return getRowPageCountValue();
    }

    public int getColumnPageCount() {
        return getColumnPageCountValue();
    }

    /**
     * Most operations here take the book lock and release it in finally; changes run inside an
     * UndoScope that is committed and then closed.
     */
    public class API implements PivotRangeSource {

        public final void getLock() {

            getPivotRangeImpl().acquireLock();
        }

        public final void releaseLock() {

            getPivotRangeImpl().releaseLock();
        }

        /**
         * Callers must hold the lock. The field's API object is fetched after commit and before
         * close.
         */
        private PivotFieldApi addFieldInternal( String name, String formula, LocaleInfo which )
                throws CellException {

            getPivotRangeImpl().checkPivotRange();
            UndoScope scope = UndoScope.open( PivotRangeImpl.this.getPivotCacheSet(), PivotRangeImpl.this.getBook() );

            FieldItems item = PivotRangeImpl.this.addFormulaField( new CharBuffer(name), new CharBuffer(formula), which );

            scope.commit();
            PivotFieldApi field = item.getFieldAPI();
            scope.close();

            return field;
        }
        public PivotFieldApi addCalculatedField( String name, String formula )
                throws CellException {

            PivotFieldApi field = null;

            getLock();

            try {
                // The non-local variant passes locale info 536870912; the local one uses the
                // default locale info.
                field = addFieldInternal( name, formula, PivotRangeImpl.this.getCellGroup().getBasicLocaleInfo( 536870912 ) );

            } finally {

                releaseLock();
            }

            return field;
        }
        public PivotFieldApi addCalculatedFieldLocal( String name, String formula )
                throws CellException {

            PivotFieldApi field = null;

            getLock();

            try {
                field = addFieldInternal( name, formula, PivotRangeImpl.this.getCellGroup().getBasicLocaleInfo() );

            } finally {

                releaseLock();
            }

            return field;
        }
        public void checkCanAddCalculatedField() throws PivotRangeException {

            getPivotRangeImpl().checkPivotRange();
        }
        public void checkIsValidPivotRange() throws PivotRangeException {

            getPivotRangeImpl().checkPivotRange();
        }
        public void deleteCalculatedField( String name )
                throws CellException {

            getLock();
            try {

                getPivotRangeImpl().checkPivotRange();
                FieldItems item = PivotRangeImpl.this.findFieldByName( name );

                if ( ( item == null ) || !item.isFormulaField() ) {

                    throw new PivotException( PivotException.eGeneric );
                }

                UndoScope scope = UndoScope.open( PivotRangeImpl.this.getPivotCacheSet(), PivotRangeImpl.this.getBook() );

                PivotRangeImpl.this.nameBuffer.init( name );

                PivotRangeImpl.this.removeFieldByName( PivotRangeImpl.this.nameBuffer );

                scope.commit();
                scope.close();

            } finally {

                releaseLock();
            }

        }
        public AreaAPI getArea( PivotRangeSource.EArea area ) {
            return getPivotRangeImpl().getArea( area.getValue() ).getAPI();
        }
        public Book getBook() {
            return getPivotRangeImpl().getBook();
        }
        public com.mirafen.ss.SelectionRange getBounds() {

            return new com.mirafen.ss.LockResult( PivotRangeImpl.this.getSheet(), PivotRangeImpl.this.getBounds() ).getRangeAPI();
        }
        public int getCalculatedFieldCount() {

            return getPivotRangeImpl().countCalculatedFields();
        }
        public PivotFieldApi getCalculatedField( int index ) {

            // The index is checked against the calculated fields only, so it counts within them,
            // not within all fields.
            if ( ( index < 0 ) ||
                    ( index >= getCalculatedFieldCount() ) ) {

                throw new IndexOutOfBoundsException();
            }

            return getPivotRangeImpl().findCalculatedField( index ).getFieldAPI();
        }
        public int getFieldCount() {
            return getPivotRangeImpl().fieldCount();
        }

        public PivotFieldApi getDataField() {

            return getPivotRangeImpl().dataField().getFieldAPI();
        }
        public PivotFieldApi getField( int index ) {

            if ( ( index < 0 ) ||
                    ( index >= getFieldCount() ) ) {

                throw new IndexOutOfBoundsException();
            }

            return getPivotRangeImpl().fieldAt( index ).getFieldAPI();
        }
        public PivotFieldApi getField( String name ) {

            PivotFieldApi field = null;
            FieldItems item = PivotRangeImpl.this.findFieldByName( name );

            if ( item != null ) {

                field = item.getFieldAPI();
            }

            return field;
        }
        public String getName() {

            return getPivotRangeImpl().getName().toString();
        }
        public final PivotRangeImpl getPivotRangeImpl() {

            return PivotRangeImpl.this;
        }
        public boolean isDrillDownEnabled() {
            return getPivotRangeImpl().isPositionFlag();
        }

        public void refresh() throws CellException {
            getLock();

            try {

                UndoScope scope = UndoScope.open( PivotRangeImpl.this.getPivotCacheSet(), PivotRangeImpl.this.getBook() );

                PivotRangeImpl.this.refreshData();

                scope.commit();
                scope.close();

            } finally {

                releaseLock();
            }
        }
        public String getFormula( int index )
                throws PivotException {

            getLock();

            try {

                if ( ( index < 0 ) ||
                        ( index >= getFormulaCount() ) ) {

                    throw new PivotException( PivotException.eGeneric );
                }

                return PivotRangeImpl.this.formulaTextOf( index, PivotRangeImpl.this.getCellGroup().getBasicLocaleInfo( 536870912 ) ).toString();

            } finally {

                releaseLock();
            }

        }

        /**
         * Unlike getFormula this takes no lock and checks no bounds.
         */
        public String getFormulaLocal( int index ) {
            return PivotRangeImpl.this.formulaTextOf( index, PivotRangeImpl.this.getCellGroup().getBasicLocaleInfo() ).toString();
        }

        public int getFormulaCount() {

            return PivotRangeImpl.this.getCache().getCalcNameCount();
        }
        public String getFormulaName( int number ) {

            getLock();

            try {

                return PivotRangeImpl.this.formulaName( number ).toString();

            } finally {

                releaseLock();
            }

        }
        public void deleteFormula( int index, boolean attachUndo )
                throws CellException {

            getLock();
            try {

                getPivotRangeImpl().checkPivotRange();

                FormulaItemParser source = PivotRangeImpl.this.exchangeNameSource( null );

                // With attachUndo false the scope opens without the cache set.
                UndoScope scope = UndoScope.open(
                        attachUndo ? PivotRangeImpl.this.getPivotCacheSet() : null,
                        PivotRangeImpl.this.getBook() );

                PivotRangeImpl.this.getCache().refreshCalcName( index, source );

                scope.commit();
                scope.close();

                PivotRangeImpl.this.releaseNameSource( source );

            } finally {

                releaseLock();
            }

        }
        public void deleteFormula( int index )
                throws CellException {

            deleteFormula( index, true );
        }
        public void moveFormula( int from, int to, boolean attachUndo )
                throws CellException {

            getLock();

            try {

                getPivotRangeImpl().checkPivotRange();

                if ( ( from < 0 ) || ( from >= getFormulaCount() ) ) {

                    throw new PivotException( PivotException.eGeneric );
                }

                if ( ( to < 0 ) || ( to >= getFormulaCount() ) ) {

                    throw new PivotException( PivotException.eGeneric );
                }

                // A move to the same index returns before any scope is opened.
                if ( from == to ) {

                    return;
                }

                UndoScope scope = UndoScope.open(
                        attachUndo ? PivotRangeImpl.this.getPivotCacheSet() : null,
                        PivotRangeImpl.this.getBook() );

                PivotRangeImpl.this.getCache().setCalcNameIndex( from, to );
                scope.commit();
                scope.close();

            } finally {

                releaseLock();
            }

        }
        public void moveFormula( int from, int to )
                throws CellException {

            moveFormula( from, to, true );
        }
        public Sheet listFormulas()
                throws CellException {

            getLock();
            try {

                return getPivotRangeImpl().listFormulas();

            } finally {
                releaseLock();
            }

        }
        public PivotRangeSource.EAutoFormat getAutoFormat() {

            PivotRangeSource.EAutoFormat answer;

            // Ids 1 to 10 are report formats, 11 to 20 table formats, 21 none; any other id is the
            // classic format.
            switch ( getPivotRangeImpl().formatStateGetter().getFormatId() ) {

                case 1:
                    answer = PivotRangeSource.EAutoFormat.eReport1;
                    break;

                case 2:
                    answer = PivotRangeSource.EAutoFormat.eReport2;
                    break;

                case 3:
                    answer = PivotRangeSource.EAutoFormat.eReport3;
                    break;

                case 4:
                    answer = PivotRangeSource.EAutoFormat.eReport4;
                    break;

                case 5:
                    answer = PivotRangeSource.EAutoFormat.eReport5;
                    break;

                case 6:
                    answer = PivotRangeSource.EAutoFormat.eReport6;
                    break;

                case 7:
                    answer = PivotRangeSource.EAutoFormat.eReport7;
                    break;

                case 8:
                    answer = PivotRangeSource.EAutoFormat.eReport8;
                    break;

                case 9:
                    answer = PivotRangeSource.EAutoFormat.eReport9;
                    break;

                case 10:
                    answer = PivotRangeSource.EAutoFormat.eReport10;
                    break;

                case 11:
                    answer = PivotRangeSource.EAutoFormat.eTable1;
                    break;

                case 12:
                    answer = PivotRangeSource.EAutoFormat.eTable2;
                    break;

                case 13:
                    answer = PivotRangeSource.EAutoFormat.eTable3;
                    break;

                case 14:
                    answer = PivotRangeSource.EAutoFormat.eTable4;
                    break;

                case 15:
                    answer = PivotRangeSource.EAutoFormat.eTable5;
                    break;

                case 16:
                    answer = PivotRangeSource.EAutoFormat.eTable6;
                    break;

                case 17:
                    answer = PivotRangeSource.EAutoFormat.eTable7;
                    break;

                case 18:
                    answer = PivotRangeSource.EAutoFormat.eTable8;
                    break;

                case 19:
                    answer = PivotRangeSource.EAutoFormat.eTable9;
                    break;

                case 20:
                    answer = PivotRangeSource.EAutoFormat.eTable10;
                    break;

                case 21:
                    answer = PivotRangeSource.EAutoFormat.eNone;
                    break;

                default:
                    answer = PivotRangeSource.EAutoFormat.eClassic;
                    break;
            }

            return answer;
        }
        public void setAutoFormat( PivotRangeSource.EAutoFormat value ) throws CellException {

            getLock();
            try {

                // The scope opens on the range itself, not on the cache set.
                UndoScope scope = UndoScope.open( getPivotRangeImpl(), PivotRangeImpl.this.getBook() );

                getPivotRangeImpl().setAutoFormat( value.getValue() );

                scope.commit();
                scope.close();

            } finally {

                releaseLock();
            }

        }
        public PivotRangeSource applyDefinition( Definition val )
                throws CellException {

            getLock();
            try {

                // The scope opens without a cache set and commits with the range the definition
                // produced; that range's API is returned.
                UndoScope scope = UndoScope.open( null, PivotRangeImpl.this.getBook() );
                PivotRangeImpl pr = getPivotRangeImpl().attachDefinition(
                        (PivotDefinition)val );

                scope.commitWith( pr );

                PivotRangeSource v = pr.getAPI();
                scope.close();

                return v;

            } finally {

                releaseLock();
            }

        }
        public Definition getDefinition() {

            return getPivotRangeImpl().createDefinition();
        }

        protected API() {}
    }

    /**
     * Keeps a typed view of the backing array so getCacheValue needs no cast; setObjects refreshes
     * it whenever the base class replaces the array.
     */
    protected static class CacheRecord extends Array {

        private CacheValue[] cacheValues;

        @Override
        public StrategyCopyable newInstance( StrategyCopyContext fi ) {
            return new CacheRecord();
        }

        @Override
        protected void setObjects( Object[] val ) {
            super.setObjects( val );
            cacheValues = (CacheValue[])val;
        }

        protected CacheValue getCacheValue( int idx ) {
            return cacheValues[ idx ];
        }

        protected CacheRecord() {
            super( CacheValue.class );
        }
    }
    public class Anchor extends AreaAnchor {

        private boolean updating = false;

        @Override
        public com.mirafen.util.CopyableNode newInstance( com.mirafen.util.UndoContext ci ) {

            CopyInfo info = (CopyInfo)ci;

            PivotRangeImpl val = (PivotRangeImpl) (
                    PivotRangeImpl.this.clone( info ) );

            val.getSheet().addPivotRange( val );

            return val.anchor;
        }

        @Override
        public boolean copiesWithCells( short type ) {
            return type == 7;
        }

        @Override
        public boolean diesWithCells( short type ) {
            // Never dies while the range clears its own cells; otherwise dies when bit 4 of the
            // type is set.
            return !PivotRangeImpl.this.busy &&
                    (type & 4) != 0;
        }

        @Override
        public void checkPartialChange( CellAnchor.Params t )
                throws PivotTableException {

            // Type 0 passes only when what is 4; type 2 passes when what is 1; other type 2
            // changes and type 1 pass only while busy; other types pass.
            switch ( t.getType() ) {

                case 0:

                    if ( t.getWhat() != 4 ) {

                        throw new PivotTableException( PivotTableException.ePartialChange );
                    }

                    break;

                case 2:

                    if ( t.getWhat() == 1 ) {

                        break;
                    }

                    // falls through
                case 1:

                    if ( !PivotRangeImpl.this.busy ) {

                        throw new PivotTableException( PivotTableException.ePartialChange );
                    }

                    break;

                default:
                    break;
            }

        }

        @Override
        public void checkShear( CellAnchor.Params t )
                throws PivotTableException {

            throw new PivotTableException( PivotTableException.ePartialChange );
        }

        public PivotRangeImpl getPivotRange() {

            return PivotRangeImpl.this;
        }

        @Override
        protected void onAnchorInserted() {

            if ( PivotRangeImpl.this.invalidRange ) {

                return;
            }

            updating = true;

            int rowPages = PivotRangeImpl.this.getRowPageCountValue();
            TArea bounds = PivotRangeImpl.this.scratchArea;
            bounds.copy( PivotRangeImpl.this.getBounds() );
            bounds.add( getRow1() +
                    (rowPages != 0 ? rowPages + 1 : 0) -
                    bounds.getRow1(),
                    getCol1() - bounds.getCol1() );

            PivotRangeImpl.this.setBounds( bounds );

            // A layout is requested for the new position.
            PivotRangeImpl.this.addPending( 2 );

            updating = false;
        }
        @Override
        protected void onAnchorDeleted() {

            PivotRangeImpl.this.die( false );
        }
        @Override
        public void offset( int row, int col ) {

            // The bounds, body anchor and page areas move together with the anchor.
            super.offset( row, col );

            PivotRangeImpl.this.bounds.add( row, col );
            PivotRangeImpl.this.bodyAnchor.offset( row, col );

            PivotRangeImpl.this.bodyAreaGetter().offsetPages( row, col );
        }
        @Override
        public CellAnchor getClonedAnchor( com.mirafen.util.ComputeContext info ) {

            CopyInfo ci = (CopyInfo)info;
            PivotRangeImpl val = (PivotRangeImpl) (
                    PivotRangeImpl.this.getDstCopy( info ) );

            return val.anchor;
        }
        @Override
        public void deleteAnchor( Sheet aSheet,
                boolean notify ) {

            PivotRangeImpl.this.bodyAnchor.deleteAnchor( aSheet, notify );
            super.deleteAnchor( aSheet, notify );
        }
        @Override
        public void insertAnchor( Sheet aSheet,
                boolean notify ) {

            super.insertAnchor( aSheet, notify );
            PivotRangeImpl.this.bodyAnchor.insertAnchor( aSheet, notify );
        }
        protected Anchor( Sheet sheet ) {
            // Starts at the range's bounds; updateSelection re-initializes it after each layout.
            super( sheet,

                    PivotRangeImpl.this.bounds.getRow1(),
                    PivotRangeImpl.this.bounds.getCol1(),
                    PivotRangeImpl.this.bounds.getRow2(),
                    PivotRangeImpl.this.bounds.getCol2(),

                    ePivotRange,
                    62 );
        }
    }

    protected class BodyAnchor extends SheetAnchor {

        public PivotRangeImpl getPivotRange() {

            return PivotRangeImpl.this;
        }
        @Override
        public CellAnchor getClonedAnchor( com.mirafen.util.ComputeContext info ) {

            PivotRangeImpl val = (PivotRangeImpl) (
                    PivotRangeImpl.this.getDstCopy( info ) );

            return val.bodyAnchor;
        }
        @Override
        public void checkLocked( int aRow1, int aCol1, int aRow2, int aCol2, boolean deleting )
                throws PivotTableException {

            // Only inserts or deletes of a single row or column that start inside the body are
            // checked. Deleting there is refused, and so is inserting where any axis or the data
            // area reports locked cells.
            if ( aRow1 == aRow2 || aCol1 == aCol2 ) {

                if ( PivotRangeImpl.this.bodyAnchor.contains( aRow1, aCol1 ) ) {

                    if ( deleting ||

                                PivotRangeImpl.this.rowAreaGetter().checkLocked( aRow1, aCol1, aRow2, aCol2 ) ||

                                PivotRangeImpl.this.columnAreaGetter().checkLocked( aRow1, aCol1, aRow2, aCol2 ) ||

                                PivotRangeImpl.this.dataFieldAreaGetter().checkLocked( aRow1, aCol1, aRow2, aCol2 ) ) {

                        throw new PivotTableException( PivotTableException.eCannotChangeThisPart );
                    }

                }

            }

        }

        @Override
        public boolean diesWithCells( short type ) {
            return !PivotRangeImpl.this.busy && super.diesWithCells( type );
        }

        @Override
        public boolean onEntry( int row, int column,
                EntryInfo entry, boolean commit )
                throws CellException {

            // An entry typed into an area marks a full rebuild and returns that area's answer;
            // entries outside every area return false.
            if ( PivotRangeImpl.this.bodyAnchor.contains( row, column ) ) {
                PivotArea area = PivotRangeImpl.this.findAreaAt( row, column );

                if ( area != null ) {

                    PivotRangeImpl.this.markAllPending();

                    return area.onEntry( row, column, entry );
                }

            }

            return false;
        }
        @Override
        public void checkShear( CellAnchor.Params t )
                throws PivotTableException {

            throw new PivotTableException( PivotTableException.ePartialChange );
        }
        protected BodyAnchor( Sheet sheet ) {
            // Starts at the range's bounds; updateSelection later narrows it to the row, column
            // and data selection.
            super( sheet,

                    PivotRangeImpl.this.bounds.getRow1(),
                    PivotRangeImpl.this.bounds.getCol1(),
                    PivotRangeImpl.this.bounds.getRow2(),
                    PivotRangeImpl.this.bounds.getCol2(),

                    ePivotRangeBody,
                    255 );
        }
    }
}
