package com.mirafen.ss;

import stream.DataSink;
import stream.DataSource;
import stream.InputStreamSource;
import stream.MemoryStream;
import stream.ObjectOutputSink;
import stream.OutputStreamSink;
import stream.RandomAccessStream;
import stream.ResourceLocator;
import stream.TextInput;
import stream.TextReader;

import app.filter.Database;
import ole.CompoundDocument;
import pivot.PivotCache;
import pivot.PivotCacheSet;
import pivot.PivotEventSource;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ClientStore;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.UndoEdit;
import com.mirafen.drawing.UndoableObject;
import com.mirafen.mvc.Model;
import com.mirafen.mvc.ModelBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.paint.ScreenPreferences;
import com.mirafen.paint.TextLayout;
import com.mirafen.util.Array;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ChainedException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CompareContext;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyStrategy;
import com.mirafen.util.Copyable;
import com.mirafen.util.DateTime;
import com.mirafen.util.ExtendedLocaleInfo;
import com.mirafen.util.GroupObject;
import com.mirafen.util.IndexedArray;
import com.mirafen.util.LazyObject;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.Messages;
import com.mirafen.util.Outer;
import com.mirafen.util.ShapeException;
import com.mirafen.util.SheetSpec;
import com.mirafen.util.Sorter;
import com.mirafen.util.SpreadsheetException;
import com.mirafen.util.StringParser;
import com.mirafen.util.TextConverter;
import com.mirafen.util.UrlConnection;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.WeightTableBase;
import com.mirafen.util.WrappedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The Book class represents an Excel workbook: its sheets, formats, fonts,
 * defined names and the views on them.
 */

public class Book extends ModelBase implements Model, ChartAccess, Runnable {

    public static final int kMaxDefinedNameLength = 255;

    public static final String REPORT_EVENT_HANDLER_FACTORY_NAME = "report";

    public static final String DATA_SET_EVENT_HANDLER_FACTORY_NAME = "data_set";

    /*
     * Index codes given to the built-in value formats, in the order
     * of the locale's value format list.
     */
    static final short[] VALUE_FORMAT_INDEX_CODES = {0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2, 258, 514, 770, 5, 261, 7, 6,
            262, 3, 259, 515, 771, 4, 260, 516, 772, 1028};

    // style bits of the five default fonts, passed to Font.setFont
    static final byte[] DEFAULT_FONT_STYLES = {
            0,
            2,
            1,
            3,
            2,
    };

    /**
     * Listeners live in slots 0 to bookListenerCount-1. The array starts with two slots and
     * addBookListener doubles it when full; slots past the count are never read.
     */
    FormulaContext[] bookListeners;
    int bookListenerCount;
    /**
     * Given to the headless view info and to each view info that the copy strategy creates. Its
     * validationFailed returns 0 whatever result it is handed, so those view infos always answer a
     * failed validation with 0.
     */
    private final FormulaContext validationListener;
    /**
     * Placed in viewInfos by the BookViewInfoArray constructor. createBookViewInfo copies its
     * settings into each new view info, and copy(Book) spreads it to the other views.
     */
    public final BookViewInfo headlessViewInfo;
    /**
     * Becomes true once a copyEx runs with an undo-save context and is never cleared in this
     * class. While set, purgeUnused keeps every view info and visitAllFormulas neither compacts
     * nor sorts the defined names.
     */
    private boolean undoSaveCopy;
    public RelatedBooks m_relatedBooks;
    public BookManager m_cache;
    public CellGroup group;
    /**
     * Set by forceRecalc. notifyStartRecalc saves it in savedForceRecalc; an interrupted recalc
     * restores the saved value, a finished one clears both.
     */
    public boolean m_bForceRecalc;
    boolean savedForceRecalc;
    /**
     * Fixed at construction. When true, invalidateRecalc, invalidateOrder and invalidateSupBooks
     * do nothing, notifyModified leaves the clipboard alone, and newSheet passes the flag on to
     * every sheet.
     */
    public final boolean m_bNeverRecalc;
    /**
     * Set by beginInit and cleared by finishInit; checkRecalc does nothing while it is set.
     */
    boolean initializing;
    /** Set between beginLoad and endLoad. */
    private boolean loading;
    /**
     * Raised by every modified call; setModifiedCount narrows its long argument to int.
     */
    int modifiedCount;
    /**
     * Raised once per added listener and by transactStart on each backup. releaseReference makes
     * the book quit its group when the count falls to zero.
     */
    short referenceCount;
    /**
     * Results of the last read or write. readImpl and the DataSink write replace it with a
     * FileSaveOptions built from the previous one, and init resets it to a fresh one.
     */
    FileSaveOptions readResults;
    AutoFiller autoFiller;
    boolean spareFlag;
    /**
     * Next value handed out by nextAppendIndex, starting at 0 and rising by one per call.
     */
    private int appendIndex;
    /**
     * Adapter through which drawings reach this book; getUndoable also returns it as the book's
     * undoable object.
     */
    private final GroupClientImpl groupClient;
    /**
     * Passed to every write context. The book makes its own CalculatedItem when the constructor is
     * given null.
     */
    private final CalculatedItem document;
    private final BookViewInfoArray viewInfos;
    private Palette palette;
    public final IndexedArray m_fonts;
    public final IndexedArray m_valFormats;
    public final IndexedArray m_validationRules;
    public CellFormatArray m_formats;
    public final DefinedNameList definedNames;
    private Sheet.Array sheetList;
    public ResourceLocator workingFile;
    /**
     * The header/footer drawing group, the drawing group and the pivot cache set are each created
     * on the first getObject call, so hasHFGroup, hasDrawingGroup and hasPivotGroup can ask
     * without creating one.
     */
    private final LazyObject hfGroup;
    private final LazyObject drawingGroup;
    private final LazyObject pivotGroup;
    /**
     * Cache sheets, kept apart from sheetList, so they never appear in the sheet count or sheet
     * indices.
     */
    final IndexedArray cacheSheets;
    boolean protectedFlag;
    /**
     * Bits that isProhibited tests, but only while protectedFlag is set. init sets just the top
     * bit, the bit that the sheet insert and delete commands pass to checkProhibited.
     */
    int protectionFlags;
    /**
     * Hash of the protection password, or 0 when there is none. setProtection compares a new
     * password's hash against it.
     */
    short protectionPasswordHash;
    String bookName;
    String codeName;
    ResourceLocator excelTemplate;
    public double m_nMaxChange;
    public boolean autoRecalc;
    public boolean m_bPrecisionAsDisplayed;
    boolean needsSaveRecalc;
    public boolean m_bIteration;
    boolean inited;
    boolean colWidthInTwips;
    public int m_nMaxIterations;
    boolean firstExtraFlag;
    boolean secondExtraFlag;
    boolean thirdExtraFlag;
    boolean fourthExtraFlag;
    boolean fifthExtraFlag;
    boolean sixthExtraFlag;
    boolean seventhExtraFlag;
    boolean eighthExtraFlag;
    boolean ninthExtraFlag;
    /**
     * Newest backup on a stack built by transactStart; each backup links to the next older one
     * through its own transactionBackup field.
     */
    Book transactionBackup;
    /**
     * Holders registered through addFormulaHolder; the vector is made on the first registration.
     */
    Vector formulaHolders;
    /** The drawing hosts registered through addDrawingGroupClient. */
    private Vector<com.mirafen.spreadsheet.DrawingGroupClient> drawingGroupClients;
    /**
     * Width of the '0' glyph in the default font, -1 until convertColWidth measures it. Once
     * measured it is reused for every later conversion.
     */
    int zeroCharWidth;
    private String hyperlinkBase;
    private short stateCode;
    /**
     * While above zero, notifyModified leaves the manager's clipboard alone and isNotifySuspended
     * reports true. insertSheetsEx raises it around its view resets.
     */
    int recalcSuspendCount;
    public Map customMsgs = new HashMap<>();
    public int dropdownBKColor = -1;
    public int dropdownFontSize = -1;
    public boolean dropdownSorted = true;
    public String dropdownFontName = null;
    private WorkbookReader.ZipArchiveItem macroZipItem;
    public WorkbookReader.ZipArchiveItem vbaProject_bin;
    public String connections_xml;
    public String xmlMaps_xml;
    private String themeContent;
    private String connectionTarget;
    public char CSVSeparator = '\0';
    private ArrayList preserveRelTargets;
    private FileVersion fileVersion;
    private CalcPr calcPr;
    public boolean m_bHadVbaModuleDeleted;
    public boolean m_bInlineCellTextMode = false;
    public boolean m_bIgnoreEmptyCellInParsing = false;
    private ArrayList tableNames;

    /**
     * Calculation properties with their defaults; getCalcPr makes one on first request and returns
     * the same object afterwards.
     */
    public class CalcPr {
        public int calcId = 114210;
        public boolean iterate = false;
        public int iterateCount = 100;
        public double iterateDelta = 0.001;
        public boolean concurrentCalc = true;
        public boolean calcOnSave = true;
    }

    /**
     * File version fields held as strings; getFileVersion makes one with these defaults on first
     * request unless setFileVersion has supplied another.
     */
    public class FileVersion {
        public String BuildVersion = "4506";
        public String CodeName;
        public String LastEdited = "4";
        public String LowestEdited = "4";
    }

    /**
     * Copies a book's view infos into the view infos of the copy: each destination takes the
     * settings of its source, a missing one being made for the copy's book first.
     */
    private class ViewInfoCopyStrategy extends com.mirafen.util.ObjectArray.StrategyImpl {
        /**
         * Each copied array gets a new strategy bound to the same outer book.
         */
        @Override
        public com.mirafen.util.ObjectArray.Strategy getInstanceCopy() {
            return new ViewInfoCopyStrategy();
        }

        @Override
        public void deepCopy(Object[] src, Object[] dst, int count, com.mirafen.util.ObjectArray srcArray, int dstSize,
                com.mirafen.util.UndoContext context) {
            // Only the first count slots are visited. A null source slot nulls the destination, so
            // the copy holds no view the source lacks.
            for (int i = 0; i < count; i++) {
                BookViewInfo source = (BookViewInfo) src[i];
                if (source == null) {
                    dst[i] = null;
                    continue;
                }
                // An existing destination view info is reused and overwritten; a missing one is
                // made for Book.this with the validation listener and given the slot's index
                // before its settings are copied.
                BookViewInfo target = (BookViewInfo) dst[i];
                if (target == null) {
                    target = new BookViewInfo(Book.this, validationListener);
                    target.setIndex(i);
                    dst[i] = target;
                }
                target.copy(source, context);
            }
        }
    }

    /**
     * Array of view infos whose null slots are free for reuse; addInfo keeps each info's index
     * equal to its slot.
     */
    private class BookViewInfoArray extends Array {

        /**
         * Releases and nulls every view info that reports itself unused, scanning from the last
         * slot. In an undo-save copy nothing is purged.
         */
        void purgeUnused() {
            if (!undoSaveCopy) {
                for (int k = getSize(); --k >= 0; ) {
                    BookViewInfo info = getInfo(k);
                    if (info != null && !info.isUsed()) {
                        info.release();
                        setObject(k, null);
                    }
                }

            }
        }

        @Override
        public int add(Object obj) {
            // Plain add is refused so every entry goes through addInfo, which keeps the info's
            // index in step with its slot.
            throw new UnsupportedOperationException();
        }

        /**
         * Purges unused infos first, then reuses the highest null slot or appends. With slots [A,
         * null, B], the scan from the end skips B and places the new info at slot 1.
         */
        BookViewInfo addInfo(BookViewInfo info) {
            purgeUnused();
            for (int k = getSize(); --k >= 0; ) {
                if (getInfo(k) == null) {
                    setObject(k, info);
                    info.setIndex(k);
                    return info;
                }
            }

            int index = super.add(info);
            info.setIndex(index);
            return info;
        }

        @Override
        protected void setObjects(Object objects[]) {
            // Keeps a typed reference to the backing array each time the base class replaces it,
            // so getInfo can index it without casts.
            super.setObjects(objects);
            infos = (BookViewInfo[]) objects;
        }

        BookViewInfo getInfo(int k) {
            // An index at or past the size yields null rather than failing.
            return k < getSize() ? infos[k] : null;
        }

        /**
         * Runs inside the Book constructor, which must assign headlessViewInfo before building
         * this array, since it is initialized and added here.
         */
        BookViewInfoArray() {
            super(BookViewInfo.class, new ViewInfoCopyStrategy());
            headlessViewInfo.init();
            addInfo(headlessViewInfo);
        }

        private BookViewInfo infos[];
    }

    /**
     * Drawing-side face of the book: drawing groups call back through it for the drawing group,
     * cell group, palette, clipboard copies and undo clients, and fromDrawingGroupClient casts it
     * back to reach the book.
     */
    private class GroupClientImpl extends Outer.InnerAdapter implements ClientStore, UndoableObject {

        @Override
        protected Object fromOuter(Object obj) {
            // Finds the adapter of a given outer book, which is that book's groupClient field.
            return ((Book) obj).groupClient;
        }

        public UndoableObject getUndoableObject() {
            return this;
        }

        Book getBook() {
            return Book.this;
        }

        public DrawingGroup getDrawingGroup() {
            return Book.this.getDrawingGroupImpl();
        }

        public CellGroup getGroup() {
            return Book.this.getGroup();
        }

        public Palette getPalette() {
            return Book.this.getPalette();
        }

        public ClientStore makeDrawingClipboardInstance(ShapeDrawing drawing, ComputeContext context) {
            return Book.this.makeDrawingClipboardInstance(drawing, context);
        }

        public UndoClient getUndoClient(UndoEdit edit) {
            return Book.this.getUndoClient(edit);
        }

        @Override
        public void dispose() {
            // Disposing the client disposes the whole book.
            Book.this.dispose();
        }

        private GroupClientImpl() {
            super();
        }
    }

    public Book() {
        this(null, false);
    }

    public Book(CellGroup group) {
        this(group, false);
    }

    /**
     * Public books are built with a null document, so each makes its own CalculatedItem.
     */
    public Book(CellGroup group, boolean neverRecalc) {
        this(null, group, neverRecalc);
    }

    Book(CalculatedItem document, CellGroup group, boolean neverRecalc) {
        // Two listener slots to start; addBookListener grows the array.
        bookListeners = new FormulaContext[2];
        validationListener = new FormulaContext.Adapter() {
            @Override
            public short validationFailed(Sheet sheet, int row, int col, short result, CharBuffer message, CharBuffer title) {
                return 0;
            }
        };
        // Built before viewInfos, whose constructor initializes and adds this headless view info.
        headlessViewInfo = new BookViewInfo(this, validationListener);
        undoSaveCopy = false;
        spareFlag = false;
        appendIndex = 0;
        groupClient = new GroupClientImpl();
        viewInfos = new BookViewInfoArray();
        m_fonts = new IndexedArray(Font.class, 255);
        m_valFormats = new IndexedArray(ValueFormat.class, 511);
        m_validationRules = new IndexedArray(ValidationRule.class, 4094);
        definedNames = new DefinedNameList(16383);
        sheetList = new Sheet.Array();
        workingFile = null;
        // Each lazy group notifies listeners with invalidate(0x4000) when it is first made; the
        // pivot group is a PivotCacheSet over this book, the other two are DrawingGroups on
        // groupClient.
        drawingGroup = new LazyObject() {

            @Override
            protected GroupObject createObject() {
                DrawingGroup created = new DrawingGroup(Book.this.groupClient);
                Book.this.invalidate(0x4000);
                return created;
            }

        };
        hfGroup = new LazyObject() {

            @Override
            protected GroupObject createObject() {
                DrawingGroup created = new DrawingGroup(Book.this.groupClient);
                Book.this.invalidate(0x4000);
                return created;
            }

        };
        pivotGroup = new LazyObject() {

            @Override
            protected GroupObject createObject() {
                PivotCacheSet created = new PivotCacheSet(Book.this);
                Book.this.invalidate(0x4000);
                return created;
            }

        };
        cacheSheets = new IndexedArray(Sheet.CacheSheet.class);
        zeroCharWidth = -1;
        hyperlinkBase = null;
        stateCode = 1;
        recalcSuspendCount = 0;
        LocaleUtils.setDefaultLocaleInfoFactory();

        // Set before any sheet exists, so every sheet made through newSheet gets the same
        // never-recalc flag.
        m_bNeverRecalc = neverRecalc;

        bookName = "Workbook";

        // The cell format array and the read results both refer back to this book, so they are
        // made only once the book's other tables exist.
        m_formats = new CellFormatArray(this);
        readResults = new FileSaveOptions(this);
        // The book joins its group here, before the next line reaches the calc engine through
        // m_cache.
        joinGroup(group);
        m_relatedBooks = getCalcEngine().getRelatedBooks(this);
        // A given document is used as is; otherwise the book makes its own.
        this.document = document != null ? document : new CalculatedItem(this);
    }

    @Override
    protected Copyable newInstanceEx(ComputeContext context) {
        // An undo-save copy is made with neverRecalc set, so it never asks the engine to recalc or
        // invalidate; other copies recalc normally.
        return new Book(group, context.isUndoSave());
    }

    /** The hint of the copy under way that the book's views are copied with. */
    int copyHint;

    /**
     * Stores the hint for the copy under way; nothing in this class reads it back.
     */
    public void setCopyHint(int hint) {
        copyHint = hint;
    }

    public CalculatedItem getDocument() {
        return document;
    }

    public void checkRecalc() {
        // A manual check: it runs even with auto recalc off, but still not while initializing or
        // loading.
        checkRecalc(false);
    }

    public void recalcAllNow() {
        // Marks the whole book for recalculation and invalidates the calc order before the check,
        // so the check recomputes everything rather than just dirty cells.
        forceRecalc();
        checkRecalc();
    }

    public void copyAll(Book book)
            throws CellException {
        // Same as copy: the source is compacted and its headless view info is copied and spread to
        // this book's views.
        copy(book);
    }

    public Database createDatabase() {
        return getCalcEngine().createDatabase();
    }

    public void deleteDefinedName(String name)
            throws CellException {
        // A 'Sheet!Name' form looks up the sheet-level name; a name that isn't found raises error
        // 33.
        int index = findDefinedNameIndex(name);
        if (index == -1)
            throwSXException((short) 33);
        deleteDefinedName(index);
    }

    public void deleteSheets(int first, int count)
            throws CellException {
        int start = first;
        int end = first + count - 1;
        // Rejects a start below 0, an end past sheet 0x3fff or the last sheet, a count below 1,
        // and any deletion that would leave no sheet. With 3 sheets, first 1 and count 2 pass (end
        // 2), while count 3 fails because 3 - 3 < 1.
        if (start < 0 || end > 0x3fff || end >= getSheetCount() || count < 1 || getSheetCount() - count < 1)
            throwBadArgument();
        // Check that not all visible sheets will be deleted
        boolean visibleLeft = false;
        // Looks for a visible sheet (hidden state 0) before the range and stops at the first; the
        // next loop looks after the range only if none was found there.
        for (int i = 0; i < first && !(visibleLeft = sheetList.get(i).getHiddenState() == 0); i++);
        int i = first + count;
        for (; i < getSheetCount() && !visibleLeft; i++)
            visibleLeft = sheetList.get(i).getHiddenState() == 0;

        // Every remaining sheet would be hidden, which error 55 refuses.
        if (!visibleLeft)
            throw new CellException((short) 55);

        // Pivot ranges on the sheets being removed are killed, last first, before any sheet leaves
        // the list.
        for (int j = start; j <= end; j++) {
            Sheet sheet = sheetList.get(j);
            int pivotRangeCount = sheet.getPivotRangeCount();
            while (--pivotRangeCount >= 0)
                sheet.getPivotRangeImpl(pivotRangeCount).die(true);
        }

        // Each sheet's drawing is deleted before the sheet leaves the list.
        for (int j = start; j <= end; j++)
            sheetList.get(j).deleteDrawing();

        CalcEngine calcEngine = getCalcEngine();
        // The engine is checked before the list changes, while the old sheet indices still hold.
        calcEngine.checkEverything();
        sheetList.delete(first, count);
        super.shrink();
        int nameIndex = getDefinedNameCount();
        // Names are walked from the end, so deleting one does not shift those not yet visited. A
        // name scoped to a removed sheet is deleted, with the engine fixing references to it, when
        // findDefinedName(name, null) finds a name of that text; otherwise it stays with its
        // formula cleared and no sheet.
        while (--nameIndex >= 0) {
            DefinedName definedName = getDefinedName(nameIndex);
            Sheet nameSheet = definedName.m_sheet;
            if (nameSheet != null && find(nameSheet) < 0)
                if (findDefinedName(definedName.getName(), null) != null) {
                    definedNames.delete(nameIndex, 1);
                    getCalcEngine().fixupRefsTo(definedName);
                } else {
                    definedName.clearFormula();
                    definedName.m_sheet = null;
                }
        }

        // View infos are refreshed first, then the engine shifts references by -count, listeners
        // hear of the change with flag 256, and garbage collection is scheduled.
        updateViewInfos();
        calcEngine.fixupSheets(this, start, end, -count);
        sheetsChanged(256);
        scheduleGarbageCollection();
    }

    private void deleteSheetArray(Sheet toDelete[])
            throws CopyPasteException {
        // Sorting by sheet index lets the deletes below run from the highest index down, so each
        // later delete still finds its sheet at the index it reports.
        Sorter.sort(toDelete, Helpers.getSheetIndexComparator());
        // Counts the visible sheets that would remain: first all visible sheets, then minus each
        // visible sheet in the delete list; if none remain, nothing is deleted.
        int visibleCount = getSheetCount();
        for (int j = getSheetCount(); --j >= 0; ) {
            Sheet sheet = getSheetImpl(j);
            if (sheet.getHiddenState() != 0)
                visibleCount--;
        }

        for (int l = toDelete.length; --l >= 0; ) {
            Sheet sheet = toDelete[l];
            if (sheet.getHiddenState() == 0)
                visibleCount--;
        }

        if (visibleCount <= 0)
            throw new CopyPasteException(CopyPasteException.eCannotDeleteLastSheet);
        try {
            // One deleteSheets call per sheet, from the highest index down; a failure part-way
            // leaves the earlier deletions done.
            for (int i = toDelete.length; --i >= 0; ) {
                Sheet sheet = toDelete[i];
                deleteSheets(sheet.getSheetNumber(), 1);
            }

        }
        catch (CellException e) {
            // CellException is rethrown unchecked inside a WrappedException, since this method
            // declares only CopyPasteException.
            throw new WrappedException(e);
        }
    }

    public void deleteSheet(WorkbookView view)
            throws CopyPasteException, CellException, ShapeException {
        // The view must belong to this book, and a protected book whose flags include the top bit
        // refuses the deletion before any sheet is touched.
        BookViewInfo info = BookViewInfo.fromAPI(view);
        if (info.getBook() != this)
            throwBadArgument();
        checkProhibited(0x80000000);
        // The array is sized from the view's selected count and filled in sheet order from each
        // sheet view's selected flag.
        Sheet selected[] = new Sheet[info.getSelectedSheetCount()];
        int k = 0;
        for (int j = 0; j < getSheetCount(); j++)
            if (info.getSheetView(j).isSelected())
                selected[k++] = getSheetImpl(j);

        deleteSheetArray(selected);
    }

    public void deleteSheet(SelectionRange range)
            throws CopyPasteException, CellException, ShapeException {
        // The range must cover at least one sheet, and its first sheet must belong to this book.
        LockResult result = LockResult.fromAPI(range);
        if (result.getSheetCount() == 0 || result.getSheet(0).m_book != this)
            throwBadArgument();
        checkProhibited(0x80000000);
        deleteSheetArray(result.getSheets());
    }

    public void moveSheet(int index, SelectionRange range)
            throws CellException {
        LockResult result = LockResult.fromAPI(range);
        if (result.getSheetCount() == 0 || result.getSheet(0).m_book != this)
            throwBadArgument();
        Sheet toMove[] = new Sheet[result.getSheetCount()];
        for (int k = 0; k < result.getSheetCount(); k++)
            toMove[k] = result.getSheet(k);

        // Sorted by sheet index, as moveSheetArray needs for its target adjustment.
        Sorter.sort(toMove, Helpers.getSheetIndexComparator());
        moveSheetArray(index, toMove);
    }

    public void moveSheet(int index, WorkbookView view)
            throws CellException {
        BookViewInfo info = BookViewInfo.fromAPI(view);
        if (info.getBook() != this)
            throwBadArgument();
        int selectedCount = info.getSelectedSheetCount();
        // With no sheet selected the call does nothing; the array is built in sheet order, which
        // moveSheetArray relies on.
        if (selectedCount > 0) {
            Sheet toMove[] = new Sheet[selectedCount];
            int l = 0;
            for (int k = 0; k < getSheetCount(); k++)
                if (info.isSheetSelected(k))
                    toMove[l++] = sheetList.get(k);

            moveSheetArray(index, toMove);
        }
    }

    private void moveSheetArray(int index, Sheet toMove[])
            throws CellException {
        // The index may range from 0 to 0x3fff; beyond the sheet count it is clamped to the end.
        if (index < 0 || index > 0x3fff)
            throwBadArgument();
        // The target is lowered once for each moving sheet that sits before it, since those sheets
        // leave gaps ahead of the insertion point. With 5 sheets, moving sheets 1 and 3 to index 4
        // gives limit 4; both are below it, so the target becomes 2. The scan stops at the first
        // moving sheet not below the limit, so toMove must be sorted.
        int target = Math.min(index, getSheetCount());
        int limit = target;
        for (int l = 0; l < toMove.length && toMove[l].getSheetNumber() < limit; l++)
            target--;

        // Entry i holds the new index of the sheet now at i. Moving sheets get theirs with the top
        // bit set, so a zero entry means not yet placed even when a sheet moves to index 0.
        int newIndices[] = new int[getSheetCount()];
        int next = target;
        // Moving sheets take consecutive indices from the target: in the example, sheets 1 and 3
        // get 2 and 3 with the top bit set.
        for (int j = 0; j < toMove.length; j++)
            newIndices[toMove[j].getSheetNumber()] = next++ | 0x80000000;

        // The other sheets fill the remaining indices in order, jumping over the block the moving
        // sheets take. In the example sheet 0 gets 0, sheet 2 gets 1, and sheet 4 finds other
        // equal to the target, so it jumps to 4; the new order is old 0, 2, 1, 3, 4.
        int other = 0;
        for (int l = 0; l < getSheetCount(); l++) {
            Sheet sheet = sheetList.get(l);
            if (newIndices[sheet.getSheetNumber()] == 0) {
                if (other == target)
                    other += toMove.length;
                newIndices[sheet.getSheetNumber()] = other++;
            }
        }

        remapSheets(newIndices);
    }

    /**
     * Compares each new index, top bit masked off, with its old one. Only when some sheet really
     * moves does the remap run, once, with the same check, refresh, fixup and notify order as a
     * delete, using flag 768; a no-op move changes nothing.
     */
    private void remapSheets(int newIndices[]) {
        for (int k = 0; k < newIndices.length; k++)
            if ((newIndices[k] & 0x7fffffff) != k) {
                CalcEngine calcEngine = getCalcEngine();
                calcEngine.checkEverything();
                sheetList.remapIndices(newIndices);
                super.shrink();
                updateViewInfos();
                calcEngine.fixupSheets(this, newIndices);
                sheetsChanged(768);
                scheduleGarbageCollection();
                break;
            }

    }

    public Book findBook(String name) {
        // Looks the name up among the books that the group's manager holds.
        return m_cache.findBook(name);
    }

    public void forceRecalc() {
        m_bForceRecalc = true;
        // Besides the flag, the calc order is invalidated so the next recalc rebuilds it.
        invalidateOrder();
    }

    public void gc(boolean compactTables, boolean collectEngine) {
        // Requires the caller to hold the group's lock; without it the call fails with
        // ConcurrentModificationException before anything is compacted.
        if (!getGroup().hasLock())
            throw new ConcurrentModificationException();
        if (compactTables)
            compact();
        // Engine garbage collection runs only when asked and when the manager has an engine.
        if (collectEngine && m_cache.calcEngine != null)
            m_cache.calcEngine.gc();
    }

    public AutoFiller getAutoFiller() {
        // Created on first use. Running out of memory propagates; any other failure is swallowed,
        // null is returned, and the next call tries again.
        if (autoFiller == null)
            try {
                autoFiller = new AutoFiller(this);
            }
            catch (OutOfMemoryError error) {
                throw error;
            }
            catch (Throwable e) {
            }
        return autoFiller;
    }

    public BookViewInfo getHeadlessBookViewInfo() {
        return headlessViewInfo;
    }

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2, int sheet1, int sheet2)
            throws CellException {
        // The group lock is held while the format object reads the range and is released even when
        // construction fails.
        getLock();
        try {
            return new CellFormat(this, row1, col1, row2, col2, sheet1, sheet2);
        }
        finally {
            releaseLock();
        }
    }


    /**
     * Returns the unit of measurment for column widths.
     * 0 = characters, 1 = twips.
     */
    public short getColWidthUnits() {
        return isColWidthInTwips() ? (short) 1 : (short) 0;
    }

    public String getDefinedName(String name, int formulaID, int type)
            throws CellException {
        // formulaID and type are passed on as the row and column that the returned formula text is
        // made relative to.
        return getDefinedNameFormula(name, formulaID, type, getGroup().getBasicLocaleInfo(
                536870912));
    }

    public DrawingGroup getDrawingGroup() {
        return getDrawingGroupImpl();
    }

    public final DrawingGroup getDrawingGroupImpl() {
        // The first call creates the group and notifies listeners; later calls return the same
        // object.
        return (DrawingGroup) drawingGroup.getObject();
    }

    public final DrawingGroup getHFGroupImpl() {
        return (DrawingGroup) hfGroup.getObject();
    }

    public PivotEventSource getPivotGroup() {
        // Creates the pivot group if it does not exist yet; getPivotCacheCount, by contrast,
        // answers 0 without creating one.
        return getPivotGroupImpl().getAPI();
    }

    public final PivotCacheSet getPivotGroupImpl() {
        return (PivotCacheSet) pivotGroup.getObject();
    }

    public String getGroupName() {
        return getGroup().getName();
    }

    public int getIterationMax() {
        return m_nMaxIterations;
    }

    public double getIterationMaxChange() {
        return m_nMaxChange;
    }

    public long getModifiedCount() {
        return modifiedCount;
    }

    public void setModifiedCount(long count) {
        // The long argument is narrowed to int, so values beyond the int range wrap.
        modifiedCount = (int) count;
    }

    public String getName() {
        return bookName;
    }

    public String getCodeName() {
        return codeName;
    }

    public ResourceLocator getExcelTemplate(boolean create) {
        // Only computed when no template is set and create is true; the result is returned but not
        // stored in excelTemplate, so each such call computes it again.
        if (excelTemplate == null && create)
            try {
                // Builds a candidate from the working file's relative path with '.xls' appended,
                // resolved against the working file itself.
                ResourceLocator relative = workingFile.relativize(workingFile);
                ResourceLocator template = ResourceLocator.getARL(relative.getRelativePath() + ".xls");
                ResourceLocator resolved = workingFile.resolve(template);
                File file = resolved.getFile();
                // If the candidate file is missing, the last eight characters of its path are
                // replaced by '.xls'; for example 'x/tplABCD.xls' becomes 'x/tpl.xls', which is
                // used if it exists.
                if (file != null &&
                        file.getPath().endsWith(".xls") &&
                        !file.exists()) {
                    String path = file.getPath();
                    String shortPath = path.substring(0, path.length() - 8) + ".xls";
                    File shortFile = new File(shortPath);
                    if (shortFile.exists())
                        resolved = ResourceLocator.getARL(shortFile);
                }
                return resolved;
            }
            catch (Exception e) {
                return null;
            }
        return excelTemplate;
    }

    public Palette getPalette() {
        if (palette == null) {
            // Asks each listener in order for a palette and keeps the first non-null one, falling
            // back to a plain Palette. Default colors are set only when the palette is first
            // obtained here.
            for (int k = 0; k < bookListenerCount; k++)
                if ((palette = bookListeners[k].createPalette()) != null)
                    break;

            if (palette == null)
                palette = new Palette();
            palette.setDefaultRGBs();
        }
        return palette;
    }

    public FileSaveOptions getReadResults() {
        return readResults;
    }

    private Region toRegion(FormulaResult result)
            throws CellException {
        Region region = new Region();
        // Error 7 unless the result is a region on a sheet of this book; a region on another
        // book's sheet is refused too.
        if (!result.getRegion(region) || region.m_sheet == null || region.m_sheet.getBook() != this)
            throwSXException((short) 7);
        return region;
    }

    public Region getRegion(String formula, int sheet, int row, int col, LocaleInfo locale)
            throws CellException {
        // sheet is an index into this book's sheet list, and row and col give the cell the formula
        // is evaluated at.
        FormulaResult result = m_cache.getCalcEngine().evaluate(formula, sheetList.get(sheet), row, col, false, locale);
        return toRegion(result);
    }

    public Region getRegion(Formula formula, int sheet, int row, int col)
            throws CellException {
        FormulaResult result = m_cache.getCalcEngine().evaluate(formula, sheetList.get(sheet), row, col, false);
        return toRegion(result);
    }

    public Sheet getSheet(int k) {
        // An index at or past the end gives null, as does a book with no sheet list.
        return sheetList != null && k < sheetList.getSize() ? sheetList.get(k) : null;
    }

    public Sheet getSheetImpl(int k) {
        return sheetList.get(k);
    }

    public int getSheetCount() {
        return sheetList != null ? sheetList.getSize() : 0;
    }

    /**
     * Returns a sheet object that has the sheet name.
     * Returns null if not found.
     */
    public Sheet getSheet(String name) {
        Sheet sheet = null;
        // Matches with String.equals, so case must agree, unlike findSheet, which asks each sheet
        // through isName.
        for (int k = 0; k < sheetList.getSize() && sheet == null; k++)
            if (sheetList.get(k).getName().equals(name))
                sheet = sheetList.get(k);

        return sheet;
    }

    public int getVersion() {
        return 0;
    }

    public String getVersionString() {
        return getGroup().getApplicationName();
    }


    public ResourceLocator getWorkingFile() {
        return workingFile;
    }

    public void setWorkingFile(ResourceLocator file) {
        workingFile = file;
    }

    public boolean hasDrawingGroup() {
        return drawingGroup.hasObject();
    }

    public boolean hasHFGroup() {
        return hfGroup.hasObject();
    }

    public boolean hasPivotGroup() {
        return pivotGroup.hasObject();
    }

    public void initBook() {
        init(true);
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public boolean isIterationEnabled() {
        return m_bIteration;
    }

    public boolean isPrecisionAsDisplayed() {
        return m_bPrecisionAsDisplayed;
    }

    public short read(byte data[])
            throws CellException {
        // A fresh ReadOptions means default read settings; only the detected file type is
        // returned.
        return read(data, new ReadOptions()).getFileType();
    }

    /**
     * Reads a workbook or text file from a byte array. The format
     * of the data is detected while reading.
     */
    public FileSaveOptions read(byte data[], ReadOptions options)
            throws CellException {
        // Every exception from the read, whatever its type, becomes CellException 12 carrying the
        // original as its cause.
        MemoryStream source = new MemoryStream(data);
        try {
            FileSaveOptions results = readImpl(source, null, null, options.getReadSettings());
            source.release();
            return results;
        }
        catch (Exception exception) {
            throw new CellException((short) 12, exception.getMessage(), exception);
        }
    }

    public short read(InputStream inputstream)
            throws IOException, CellException {
        return read(inputstream, new ReadOptions()).getFileType();
    }

    public short read(InputStream inputstream, short codePage)
            throws IOException, CellException {
        // The code page is masked to 16 bits, so a negative short is taken as its unsigned value:
        // -1 becomes 65535.
        InputStreamSource source = new InputStreamSource(inputstream);
        short fileType = readX(source, null, null, new ReadSettings().setCodePage(codePage & 0xffff)).getFileType();
        // Releasing the stream wrapper may fail; that failure is ignored since the read has
        // already finished.
        try {
            source.release();
        }
        catch (Exception e) {
        }
        return fileType;
    }

    public FileSaveOptions read(InputStream inputstream, ReadOptions options)
            throws IOException, CellException {
        // The stream is wrapped in a locator, and the read uses the locator's own Java stream
        // while passing the locator on as the working file.
        ResourceLocator locator = ResourceLocator.getARL(inputstream);
        return read(locator.getJavaInputStream(), locator, options);
    }

    public FileSaveOptions read(InputStream inputstream, ResourceLocator locator, ReadOptions options)
            throws IOException, CellException {
        InputStreamSource source = new InputStreamSource(inputstream);
        FileSaveOptions results = readX(source, null, locator, options.getReadSettings());
        try {
            source.release();
        }
        catch (Exception e) {
        }
        return results;
    }

    public short read(String path)
            throws IOException, CellException {
        return read(path, new ReadOptions()).getFileType();
    }

    /**
     * Reads a workbook or text file from a file name. The format
     * of the file is detected while reading.
     */
    public FileSaveOptions read(String path, ReadOptions options)
            throws IOException, CellException {
        // The workbook is opened for random access, while a side file named by getCacheFile is
        // opened as an extra buffered stream only if it exists.
        File file = new File(path);
        RandomAccessStream source = RandomAccessStream.create(file, "r");

        File cacheFile = getCacheFile(path);
        BufferedInputStream cacheStream = null;
        if (cacheFile.exists())
            cacheStream = new BufferedInputStream(new FileInputStream(cacheFile));
        // If readX throws, the source is released in the finally block; on success it stays open
        // until after the write check below. The cache stream is closed either way.
        boolean done = false;
        try {
            readX(source, cacheStream, ResourceLocator.getARL(new File(file.getAbsolutePath())), options.getReadSettings());
            done = true;
        }
        finally {
            if (!done)
                try {
                    source.release();
                }
                catch (Exception e) {
                }
            if (cacheStream != null)
                cacheStream.close();
        }

        // hasSavePassword reports whether the file is not writable by this process.
        readResults.hasSavePassword = !file.canWrite();
        FileSaveOptions results = readResults;
        try {
            source.release();
        }
        catch (Exception e) {
        }
        return results;
    }

    public short readFromBlob(byte blob[])
            throws IOException, CellException {
        return read(blob);
    }

    public FileSaveOptions readFromBlob(byte blob[], ReadOptions options)
            throws IOException, CellException {
        return read(blob, options);
    }

    public void recalc()
            throws CellException {
        try {
            // Invalidating first makes the engine recompute the book rather than find it already
            // up to date; with no engine nothing runs, and an interrupt ends the recalc silently.
            invalidateRecalc();
            if (m_cache.calcEngine != null) {
                if (m_relatedBooks != null)
                    m_relatedBooks.setLookAtStableCells();
                m_cache.calcEngine.recalc(this, false, true);
            }
        }
        catch (InterruptedException ex) {
        }
    }

    public void setAutoRecalc(boolean enabled) {
        // Counts as a modification and repaints with what 0; the automatic check that follows does
        // work only when enabled is true.
        modified(true);
        autoRecalc = enabled;
        checkRecalc(true);
    }

    public void setDefinedName(String name, String formulaStr, int formulaID,
                               int formulaType, boolean parameter, boolean stripped, short op)
            throws CellException {
        // With no scope, formulaID and formulaType land in the row and column offset slots the
        // formula is parsed relative to, and parameter, stripped and op are packed into the flag
        // word with text false.
        setDefinedName(null, null, formulaID, formulaType, name, formulaStr,
                getGroup().getBasicLocaleInfo(536870912), parameter, stripped,
                op, false);
    }

    public void setDefinedName(String name, String formulaStr, Sheet sheet, int formulaID, int formulaType, boolean parameter, boolean stripped, short op)
            throws CellException {
        // sheet is the sheet the formula is parsed against; the name's scope stays null unless
        // name carries a 'Sheet!' prefix.
        setDefinedName(null, sheet, formulaID, formulaType, name, formulaStr,
                getGroup().getBasicLocaleInfo(536870912), parameter, stripped, op, false);
    }

    public void setDefinedName(String name, String formulaStr, int formulaID, int formulaType) throws CellException {
        // Goes through the overload that carries over an existing name's parameter, stripped and
        // type flags.
        setDefinedName((Sheet) null, (Sheet) null, formulaID, formulaType, name, formulaStr, getGroup().getBasicLocaleInfo(536870912));
    }

    public void setDefinedName(String name, String formulaStr, int formulaID, int formulaType, short op) throws CellException {
        // op becomes the whole flag word: its low four bits give the data type, 0x100 stripped,
        // 0x200 parameter, 0x400 hidden and 0x1000 virtual.
        setDefinedName((Sheet) null, (Sheet) null, formulaID, formulaType, name, formulaStr, getGroup().getBasicLocaleInfo(536870912), op);
    }

    public void setDefinedName(String name, String formulaStr, Sheet sheet, int formulaID, int formulaType) throws CellException {
        setDefinedName((Sheet) null, sheet, formulaID, formulaType, name, formulaStr, getGroup().getBasicLocaleInfo(536870912));
    }

    public void setDefinedName(String name, String formulaStr, Sheet sheet, int formulaID, int formulaType, short op) throws CellException {
        setDefinedName((Sheet) null, sheet, formulaID, formulaType, name, formulaStr, getGroup().getBasicLocaleInfo(536870912), op);
    }

    public void setGroupName(String name)
            throws CellException {
        getGroup().setName(name, this);
    }

    public void setIterationEnabled(boolean enabled) {
        // Only flips the flag; the engine reads it on the next recalc that the invalidation
        // triggers.
        m_bIteration = enabled;
        invalidateRecalc();
    }

    public void setIterationMax(int max) {
        // Zero and negative counts are stored as 0.
        m_nMaxIterations = max > 0 ? max : 0;
        invalidateRecalc();
    }

    public void setIterationMaxChange(double maxChange) {
        // Zero, negative and NaN changes are stored as 0.0, since the comparison with 0.0 fails
        // for each of them.
        m_nMaxChange = maxChange > 0.0D ? maxChange : 0.0D;
        invalidateRecalc();
    }

    public void setNumSheets(int count)
            throws CellException {
        // Trims sheets from the end or appends at the end; an equal count does nothing. Trimming
        // goes through deleteSheets' checks, so a count below 1 is refused.
        if (count < getSheetCount()) {
            deleteSheets(count, getSheetCount() - count);
        } else if (count > getSheetCount())
            insertSheets(getSheetCount(), count - getSheetCount());
    }

    public void setPrecisionAsDisplayed(boolean enabled) {
        // Turning it on rounds every stored non-formula number to its displayed precision through
        // its value format; turning it off only clears the flag and restores no digits.
        if (m_bPrecisionAsDisplayed == enabled)
            return;
        m_bPrecisionAsDisplayed = enabled;
        if (enabled) {
            CellIterator iterator = new CellIterator(this);
            if (iterator.getFirst())
                do
                    if (!iterator.m_cell.isFormula() && iterator.m_cell.isNumber())
                        iterator.m_cell.getFormat().getValueFormat().setPrecisionAsDisplayed(getGroup(), iterator.m_cell);
                while (iterator.getNext());
        }
        invalidateRecalc();
        // Repaints with what 128 after the recalc is invalidated.
        invalidate(128);
    }

    boolean isSameCodeName(String name) {
        // Compared through the group, ignoring case.
        return getGroup().equalsIgnoreCase(codeName, name);
    }

    public void setName(String filename) {
        updateName(filename, true);
    }

    public void setCodeName(String name)
            throws CellException {
        // With no sheet given, checkCodeName skips the test against the book's own code name.
        checkCodeName(name, null);
        codeName = name;
    }


    public void checkCodeName(String name, Sheet sheet)
            throws CellException {
        // A null name fails before any parsing.
        if (name == null)
            throw new NameException(NameException.eInvalidCodeName);

        // The parser gives the weight of the first character; the rest are looked up one by one in
        // the same weight table.
        StringParser parser = getGroup().getStringParser(name);
        WeightTableBase weights = parser.m_wt;

        // First character must be a letter
        if (!isCodeNameStart(weights, parser.getNextWeight()))
            throw new NameException(NameException.eInvalidCodeName);

        // The rest must be letters, digits or '_'
        for (int i = 1; i < name.length(); i++) {
            short weight = weights.getParseWeight(name.charAt(i));

            if (!isCodeNamePart(weights, weight))
                throw new NameException(NameException.eInvalidCodeName);
        }

        // A sheet's code name may not equal the book's own code name, compared ignoring case.
        if (sheet != null && isSameCodeName(name))
            throw new DuplicateNameErrors(DuplicateNameErrors.eDuplicateCodeName);

        // Nor may it match any other sheet that has a code name, as Sheet.checkSheetName judges
        // the match.
        for (int j = getSheetCount(); --j >= 0; ) {
            Sheet other = getSheetImpl(j);
            if (other != sheet &&
                    other.getCodeName() != null &&
                    (other.checkSheetName(name)))
                throw new DuplicateNameErrors(DuplicateNameErrors.eDuplicateCodeName);
        }

    }

    private static boolean isCodeNameStart(WeightTableBase weights, short weight) {
        return weights.isLetter(weight);
    }

    private static boolean isCodeNamePart(WeightTableBase weights, short weight) {
        // Letters and digits pass, as does the single weight 95.
        return weights.isLetterOrDigit(weight) || weight == 95;
    }

    public void setExcelTemplate(ResourceLocator template) {
        excelTemplate = template;
    }

    public void setHeadlessBookViewInfo(BookViewInfo info) {
        // modified(false) counts a change without repainting.
        headlessViewInfo.copy(info);
        modified(false);
    }

    public byte[] write(Sheet sheet, short type)
            throws CellException {
        return write(sheet, new EncryptionSettings(type));
    }

    public byte[] write(Sheet sheet, EncryptionSettings settings)
            throws CellException {
        // A manual recalc check runs first, so the bytes reflect current values even with auto
        // recalc off.
        checkRecalc(false);
        MemoryStream target = new MemoryStream();
        try {
            // Any failure while writing becomes CellException 19 with the original as cause.
            write(sheet, target, settings.getFileFormat(), settings.getWriteContext(document));
            byte data[] = target.toByteArray();
            target.release();
            return data;
        }
        catch (Exception exception) {
            throw new CellException((short) 19, exception);
        }
    }

    public boolean write(Sheet sheet, OutputStream outputstream, short type)
            throws IOException, CellException {
        return write(sheet, outputstream, new EncryptionSettings(type));
    }

    public boolean write(Sheet sheet, OutputStream outputstream, short type, short codePage)
            throws IOException, CellException {
        // The file type goes through FileFormat.findByCode, and the code page is masked to 16 bits
        // as in read.
        EncryptionSettings settings = new EncryptionSettings().setCodePage(codePage & 0xffff);
        OutputStreamSink sink = new OutputStreamSink(outputstream);
        try {
            boolean written = writeX(sheet, sink, FileFormat.findByCode(type), settings.getWriteContext(document));
            sink.release();
            return written;
        }
        catch (Exception exception) {
            throw new CellException((short) 19, exception);
        }
    }

    public boolean write(Sheet sheet, OutputStream outputstream, FileFormat format, WriteContext context)
            throws IOException, CellException {
        OutputStreamSink sink = new OutputStreamSink(outputstream);
        // Any failure, IOException and CellException included, becomes CellException 19 with the
        // original as cause.
        try {
            boolean written = writeX(sheet, sink, format, context);
            sink.release();
            return written;
        }
        catch (Exception exception) {
            throw new CellException((short) 19, exception);
        } finally {
            sink.release();
        }
    }

    public boolean write(Sheet sheet, OutputStream outputstream, EncryptionSettings settings)
            throws IOException, CellException {
        return write(sheet, outputstream, settings.getFileFormat(), settings.getWriteContext(document));
    }

    public boolean write(Sheet sheet, String path, short type)
            throws IOException, CellException {
        return write(sheet, path, new EncryptionSettings(type));
    }

    private static File getCacheFile(String path) {
        // Replaces the extension with 'cache': 'book.xls' gives 'book.cache'. With no dot, or the
        // last dot before the last backslash, 'cache' is appended to the whole path, so
        // 'C:\\a.b\\book' gives 'C:\\a.b\\bookcache'. Only backslashes are checked here.
        int dot = path.lastIndexOf('.');
        if (path.lastIndexOf('\\') > dot || dot < 0)
            dot = path.length() - 1;
        return new File(path.substring(0, dot + 1) + "cache");
    }

    File getTempFile(File file)
            throws IOException {
        // A file with no parent directory is refused with the same message as a failed search.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null)
            throw new IOException(Messages.getResources(getGroup()).formatString(1073741853, file.toString()));
        String tempName = file.getName() + ".$$$";
        File tempFile;
        int i = 0;
        // Tries 'name.$$$', then adds one '$' per clash: 'a.xls.$$$', 'a.xls.$$$$' and so on.
        // After five taken names it gives up with an IOException.
        do {
            tempFile = new File(parent, tempName);
            if (!tempFile.exists())
                break;
            if (++i >= 5)
                throw new IOException(Messages.getResources(getGroup()).formatString(1073741853, file.toString()));
            tempName += '$';
        } while (true);
        return tempFile;
    }

    public boolean write(Sheet sheet, String path, EncryptionSettings settings)
            throws IOException, CellException {
        File file = new File(path);
        // The temporary file sits beside the target; an existing target that cannot be written is
        // refused before anything is written.
        File tempFile = getTempFile(file);
        if (file.exists() && !file.canWrite())
            throw new IOException(Messages.getResources(getGroup()).formatString(1073741853, file.toString()));
        boolean succeeded = false;
        RandomAccessStream target = RandomAccessStream.create(tempFile, "rw");
        boolean written = false;
        // On failure the stack trace is printed, the temporary file is deleted and error 19
        // follows, so the original file is left untouched.
        try {
            written = writeX(sheet, target, settings.getFileFormat(), settings.getWriteContext(document));
            succeeded = true;
            target.release();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            target.release();
        }
        if (!succeeded) {
            tempFile.delete();
            throw new CellException((short) 19);
        }
        // Fails with error 19 when an existing target cannot be deleted or the rename fails; the
        // temporary file is removed only when both files still exist.
        if (!(!file.exists() || file.delete()) || !tempFile.renameTo(file)) {
            if (file.exists() && tempFile.exists())
                try {
                    tempFile.delete();
                }
                catch (Throwable e) {
                }
            throw new CellException((short) 19);
        }
        return written;
    }

    public byte[] writeToBlob()
            throws CellException {
        // A null sheet with default settings; the sheet matters only to the text formats.
        return write(null, new EncryptionSettings());
    }

    public byte[] writeToBlob(Sheet sheet, EncryptionSettings settings)
            throws CellException {
        return write(sheet, settings);
    }

    public static Book fromDrawingGroupClient(ClientStore client) {
        // Works only for clients this class made; any other ClientStore fails the cast.
        return ((GroupClientImpl) client).getBook();
    }


    public void init(boolean newBook) {
        // Clears everything and restores defaults with one sheet; a new book then gets its default
        // fonts, formats and rules. Listeners hear bookInited in both cases.
        clear();
        init();
        if (newBook) {
            onNewBook();
            notifyBookInited();
        }
        fireBookInited();
    }

    String getDefinedNameFormula(String name, int row, int col, LocaleInfo locale)
            throws CellException {
        DefinedName definedName = findDefinedName(name);
        // Error 6 when no such name exists; 'Sheet!Name' finds a sheet-level name.
        if (definedName == null)
            throwSXException((short) 6);
        return definedName.getFormula(this, row, col, locale);
    }

    /**
     * Returns the print area of the specified sheet in the passed in locale.
     */
    public String getPrintArea(Sheet sheet, LocaleInfo locale) {
        return getBuiltinNameFormula(sheet, (short) 6, locale);
    }

    /**
     * Sets the print area of the specified sheet in the passed in locale.
     */
    public void setPrintArea(Sheet sheet, String area, LocaleInfo locale)
            throws CellException {
        // The sheet is both the scope and the parse sheet, with offsets 0, so the area belongs to
        // that sheet alone.
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtinNameOf(6), area, locale);
    }

    /**
     * Returns the title rows/cols of the specified sheet in the passed in locale.
     */
    public String getPrintTitles(Sheet sheet, LocaleInfo locale) {
        return getBuiltinNameFormula(sheet, (short) 7, locale);
    }

    /**
     * Sets the title rows/cols of the specified sheet in the passed in locale.
     */
    public void setPrintTitles(Sheet sheet, String titles, LocaleInfo locale)
            throws CellException {
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtinNameOf(7), titles, locale);
    }

    private String getBuiltinNameFormula(Sheet sheet, short builtin, LocaleInfo locale) {
        // Prefers the sheet's own built-in name when it has a formula; with no name at all the
        // answer is an empty string.
        DefinedName definedName = findBestDefinedName(DefinedName.builtinNameOf(builtin), sheet);
        return definedName != null ? definedName.getFormula(this, 0, 0, locale) : "";
    }

    public void setDefaultFont(String name, int size) {
        setDefaultFont(name, size, 0);
    }

    public void setDefaultFont(String name, int size, int charSet) {
        // Font 0 is changed in place; every built-in format that onNewBook creates starts with it,
        // so they all change. Shapes are recalculated and the book repainted with what 144.
        Font font = getFont(0);
        font.setFontName(name);
        font.setSize((short) size);
        font.setCharSet(charSet);
        recalcShapes();
        invalidate(144);
    }

    public CalcEngine getCalcEngine() {
        return m_cache.getCalcEngine();
    }

    public boolean setCalcEngine(CalcEngine calcEngine) {
        // Replaces the engine for every book of this manager; the call never fails.
        m_cache.calcEngine = calcEngine;
        return true;
    }

    public final CopyInfo getNullCopyInfo() {
        return m_cache.getNullCopyInfo();
    }

    public void run() {
    }

    @Override
    public void setGroup(CellGroup newGroup) {
        // The book leaves its old manager only when the group actually changes. For a non-null
        // group it then fetches that group's manager and adds itself.
        if (newGroup != group && m_cache != null)
            m_cache.removeBook(this);
        m_cache = null;
        group = newGroup;
        super.setGroup(newGroup);
        if (newGroup != null) {
            m_cache = BookManager.getInstance(newGroup);
            m_cache.addBook(this);
        }
    }

    public void update(boolean interruptible)
            throws InterruptedException {
        // Does nothing before the book is inited. With auto recalc on, the engine checks first;
        // each listener then updates, with an interrupt check before each one when interruptible.
        if (!isInited())
            return;
        if (autoRecalc && m_cache.calcEngine != null)
            m_cache.calcEngine.checkRecalc(this, interruptible, true);
        for (int k = 0; k < bookListenerCount; k++) {
            if (interruptible)
                group.checkForInterrupt();
            bookListeners[k].bookUpdate(interruptible);
        }

    }

    void releaseReference() {
        // The last release makes the book quit its group.
        if (--referenceCount == 0)
            quitGroup();
    }

    /**
     * Resets the book settings to those of a new book.
     */
    public void init() {
        // Marks the book uninited first, which schedules an engine GC if it was inited.
        markUninited();

        readResults = new FileSaveOptions(this);

        colWidthInTwips = false;
        autoRecalc = true;
        needsSaveRecalc = true;

        m_bIteration = false;
        m_nMaxIterations = 100;
        m_nMaxChange = 0.001D;

        protectedFlag = false;
        // Only the top bit is set; it matters only once protection is turned on.
        protectionFlags = 0x80000000;
        protectionPasswordHash = 0;

        codeName = "ThisWorkbook";

        excelTemplate = null;

        if (palette != null)
            palette.setDefaultRGBs();

        headlessViewInfo.init();
        // Appends one sheet; after clear, as init(boolean) does, the book has exactly one, but
        // called alone it adds a sheet to those already there.
        appendSheet(false);
        updateViewInfos();
        notifyBookInited();
    }

    void sheetsChanged(int flags) {
        // Renumbers each sheet's sheetIndex to its list position before listeners hear of the
        // change with what 4, so listeners see the new numbering.
        for (int j = 0; j < getSheetCount(); j++)
            sheetList.get(j).sheetIndex = j;

        notifyWholeBook(4, flags);
        invalidateOrder();
        modified(false);
    }

    @Override
    public void clear() {
        markUninited();
        m_formats.clear();
        m_valFormats.clear();
        m_validationRules.clear();
        cacheSheets.clear();

        m_fonts.clear();

        definedNames.clear();
        if (palette != null)
            palette.clear();
        headlessViewInfo.clear();
        drawingGroup.clear();
        hfGroup.clear();
        pivotGroup.clear();
        // Drops every pending transaction backup, newest first, releasing each one's reference.
        for (; transactionBackup != null; transactDelete());
        sheetList.clear();
        super.clear();
        // what -1 sets every bit, so every row is marked dirty as well.
        invalidate(-1);
    }

    void clearSheets() {
        for (java.util.Iterator iterator = sheetList.iterator(); iterator.hasNext(); ) {
            Sheet sheet = (Sheet) iterator.next();
            sheet.clearRows();
        }

        sheetList.clear();
    }

    public void onNewBook() {
        ExtendedLocaleInfo localeInfo = group.getExtendedLocaleInfo();
        markUninited();

        // Five default fonts. An unnamed one gets the UI locale's sans-serif font with 220 as its
        // first argument and bits 2 and 1 of DEFAULT_FONT_STYLES as its two style flags; slot 4 is
        // marked never to be used, as addFont's placeholder expects.
        m_fonts.growSize(5);
        for (int k = 0; k < 5; k++) {
            Font font = makeFont(k);
            if (font.getName() == null)
                font.setFont(220, LocaleUtils.getDocFontSansSerif(getGroup().getUILocale()), (DEFAULT_FONT_STYLES[k] & 2) != 0, (DEFAULT_FONT_STYLES[k] & 1) != 0);
            if (k == 4)
                font.m_bNeverEverUse = true;
        }

        int formatCount = localeInfo.m_valueFormats.length;
        m_valFormats.growSize(formatCount);
        CharBuffer buffer = new CharBuffer();
        // For each locale format l, the index code comes from VALUE_FORMAT_INDEX_CODES (0 past its
        // 27 entries, so l 2 gets 257) and the hidden and currency flags from the locale.
        for (int l = 0; l < formatCount; l++) {
            buffer.init(localeInfo.m_valueFormats[l]);
            ValueFormat existing = getValueFormat(l);
            short indexCode = l < VALUE_FORMAT_INDEX_CODES.length ? VALUE_FORMAT_INDEX_CODES[l] : 0;
            boolean hidden = localeInfo.m_valueFormatHidden[l];
            ValueFormat format;
            // An existing format of type 9 is reused and updated in place; anything else gets a
            // new format parsed from the locale text.
            if (existing == null || existing.getType() != 9) {
                format = new ValueFormat(indexCode, hidden);
            } else {
                format = existing;
                existing.m_nIndexCode = indexCode;
                format.m_bHidden = hidden;
            }
            format.m_bAssumeCurrencyType = localeInfo.m_valueFormatIsCurrency[l];
            format.parse(group, buffer, null, group.getBasicLocaleInfo(0x60000000));
            // When a different existing format held slot l and differs, the new one takes the slot
            // and the old one moves to the end of the table, where it is kept.
            if (existing != format)
                if (existing != null) {
                    if (!existing.equals(format)) {
                        m_valFormats.setObject(l, format);
                        m_valFormats.add(existing);
                    }
                } else {
                    m_valFormats.setObject(l, format);
                }
        }

        // One default validation rule, which every built-in format refers to.
        if (getValidationRuleCount() < 1) {
            m_validationRules.growSize(1);
            m_validationRules.setObject(0, new ValidationRule());
        }

        // 21 built-in formats; only empty slots are filled, so formats already read in stay.
        m_formats.growSize(21);
        for (int i = 0; i < 21; i++)
            if (m_formats.getFormat(i) == null) {
                SharedCellFormat cellFormat = new SharedCellFormat();
                cellFormat.initialize(getDefaultFont(), getDefaultValueFormat(), getDefaultValidationRule(), true, false, true, false, 4095, null, (short) 0, 0, false, (short) 2, (short) 0, false, (short) 0, i <= 15, i >= 16, true, true, true, true, 0, 0, 1, false);
                switch (i) {

                    // Format 15 takes format 0 as parent and then falls through, so like format 0
                    // it turns off its locked and hidden, pattern, border, alignment and number
                    // format use flags.
                    case 15:
                        cellFormat.boolFlag = false;
                        cellFormat.parentFormat = m_formats.getFormat(0);

                    case 0:
                        cellFormat.m_bUseLockedAndHidden = false;
                        cellFormat.m_bUsePattern = false;
                        cellFormat.m_bUseBorder = false;
                        cellFormat.m_bUseAlignmentAndWrap = false;
                        cellFormat.m_bUseFormat = false;
                        break;

                    // Formats 16 to 20 take the value formats at slots 43, 41, 44, 42 and 9;
                    // formats 1 to 4 take fonts 1 and 2.
                    case 17:
                        cellFormat.setValueFormat(getValueFormat(41));
                        break;

                    case 20:
                        cellFormat.setValueFormat(getValueFormat(9));
                        break;

                    case 19:
                        cellFormat.setValueFormat(getValueFormat(42));
                        break;

                    case 18:
                        cellFormat.setValueFormat(getValueFormat(44));
                        break;

                    case 1:
                    case 2:
                        cellFormat.setFont(getFont(1));
                        break;

                    case 3:
                    case 4:
                        cellFormat.setFont(getFont(2));
                        break;

                    case 16:
                        cellFormat.setValueFormat(getValueFormat(43));
                        break;

                    default:
                        break;
                }

                m_formats.setFormat(i, cellFormat);
            }
        // Makes sure at least one sheet exists, then gives every sheet its default formats and
        // normalized row and column info.
        if (getSheetCount() < 1)
            appendSheet(false);
        for (int j = 0; j < getSheetCount(); j++) {
            Sheet sheet = sheetList.get(j);
            sheet.ensureDefaultFormats();
            sheet.m_rowInfo.normalize();
            sheet.m_colInfo.normalize();
        }

        updateViewInfos();
        finishInit();
        // Filter controls are attached only after finishInit marks the book inited, for the sheets
        // and then the cache sheets.
        for (int j = 0; j < getSheetCount(); j++) {
            Sheet sheet = sheetList.get(j);
            if (sheet.hasDataFilter())
                sheet.getDataFilter().attachFilterControls();
        }

        for (int j = 0; j < getCacheSheetCount(); j++) {
            Sheet sheet = ((Sheet.CacheSheet) cacheSheets.getObject(j)).getSheet();
            if (sheet.hasDataFilter())
                sheet.getDataFilter().attachFilterControls();
        }

    }

    private void appendSheet(boolean resetFlag) {
        // The new sheet's index is the current count, so it lands at the end of the list.
        Sheet sheet = newSheet(getSheetCount());
        sheet.resetView(resetFlag);
        sheetList.add(sheet);
        invalidateSupBooks();
    }

    public SharedCellFormat newFormat(SharedCellFormat format) {
        // The table builds the new entry from the given format.
        return (SharedCellFormat) m_formats.makeNew(format);
    }

    public Font newFont(Font font) {
        return (Font) m_fonts.makeNew(font);
    }

    public ValueFormat newValueFormat(ValueFormat format) {
        return (ValueFormat) m_valFormats.makeNew(format);
    }

    public String formatRCNr(int row, int col) {
        return formatRCNr(row, col, false, false);
    }

    public String formatRCNr(int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        CharBuffer buffer = new CharBuffer(8);
        Helpers.formatRCNr(row, col, rowAbsolute, colAbsolute, buffer);
        return buffer.toString();
    }

    public void addBookListener(FormulaContext listener) {
        // Doubles the array when full; every added listener also takes a reference on the book.
        if (bookListenerCount == bookListeners.length) {
            FormulaContext grown[] = new FormulaContext[bookListeners.length * 2];
            System.arraycopy(bookListeners, 0, grown, 0, bookListenerCount);
            bookListeners = grown;
        }
        bookListeners[bookListenerCount++] = listener;
        addReference();
    }

    public void removeBookListener(FormulaContext listener) {
        // Clears the manager's bookListener if it is this one. Every occurrence is removed while
        // the rest keep their order, and one reference is released per removed slot: [A, B, A]
        // less A leaves [B] and two releases.
        if (m_cache.bookListener == listener)
            m_cache.bookListener = null;
        int k = 0;
        for (int l = 0; l < bookListenerCount; l++)
            if (bookListeners[l] != listener)
                bookListeners[k++] = bookListeners[l];

        while (bookListenerCount > k) {
            bookListenerCount--;
            releaseReference();
        }
    }

    public int getBookListenerCount() {
        return bookListenerCount;
    }

    public FormulaContext getBookListener(int k) {
        return bookListeners[k];
    }

    void fireBookInited() {
        for (int k = 0; k < bookListenerCount; k++)
            bookListeners[k].bookInited();

    }

    public short notifyValidationFailed(Sheet sheet, int row, int col, short result, CharBuffer message, CharBuffer title) {
        // Chains the result through the listeners in order, each seeing the previous answer;
        // before init the incoming result comes back unchanged.
        if (isInited())
            for (int i = 0; i < bookListenerCount; i++)
                result = bookListeners[i].validationFailed(sheet, row, col, result, message, title);

        return result;
    }

    public void notifyModified(int what, int flags, int sheet) {
        // The whole sheet: rows 0 to 0xfffff and columns 0 to 0x3fff.
        notifyModified(what, flags, sheet, 0, 0, sheet, 0xfffff, 0x3fff);
    }

    public void notifyModified(int what, int flags, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
        // Ignored before init. Unless notifications are suspended or the book never recalcs, the
        // manager's clipboard operation is cancelled first.
        if (!isInited())
            return;
        if (recalcSuspendCount == 0 && !m_bNeverRecalc)
            m_cache.clipboard.cancel();
        for (int i = 0; i < bookListenerCount; i++)
            bookListeners[i].modified(what, flags, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);

    }

    public void notifyObjectValueChanged(GRObject object) {
        if (!isInited())
            return;
        for (int k = 0; k < bookListenerCount; k++)
            bookListeners[k].objectValueChanged(object);

    }

    public void notifyStartRecalc() {
        if (!isInited())
            return;
        // Saved so notifyEndRecalc can put the flag back if this recalc is interrupted.
        savedForceRecalc = m_bForceRecalc;
        for (int k = 0; k < bookListenerCount; k++)
            bookListeners[k].startRecalc();

    }

    public boolean notifyStartRichModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2, int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2) {
        // Every listener is called; the result is true if any of them returned true.
        boolean handled = false;
        if (isInited())
            for (int i = 0; i < bookListenerCount; i++) {
                boolean result = bookListeners[i].richStartModified(action, sheet, row1, col1, row2, col2, targetSheet, targetRow1, targetCol1, targetRow2, targetCol2);
                if (result)
                    handled = result;
            }

        return handled;
    }

    public void notifyEndRichModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2, int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2) {
        if (isInited())
            for (int i = 0; i < bookListenerCount; i++)
                bookListeners[i].richEndModified(action, sheet, row1, col1, row2, col2, targetSheet, targetRow1, targetCol1, targetRow2, targetCol2);

    }

    public void notifyEndRecalc(boolean interrupted, boolean recalcFormats) {
        if (!isInited())
            return;
        // An interrupted recalc restores the force flag; a finished one clears it and recalculates
        // shapes. Conditional formats and data filters are updated in both cases.
        if (interrupted) {
            m_bForceRecalc = savedForceRecalc;
        } else {
            savedForceRecalc = false;
            m_bForceRecalc = false;
            recalcShapes();
        }
        for (int k = getSheetCount(); --k >= 0; ) {
            Sheet sheet = sheetList.get(k);
            for (int j = sheet.getConditionalFormatInfoCount(); --j >= 0; )
                sheet.updateConditionalRows(sheet.getConditionalFormatInfo(j), recalcFormats);

            if (sheet.hasDataFilter())
                sheet.getDataFilter().recalc();
        }

        for (int l = 0; l < bookListenerCount; l++)
            bookListeners[l].endRecalc(interrupted);

    }

    void markAllRowsDirty() {
        for (int k = 0; k < getSheetCount(); k++)
            sheetList.get(k).markDirtyRows(0, 0xfffff);

    }

    void notifyChanged(int what, int flags, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
        // what bit 0x80 marks every row dirty; bits 2 and 8 add 0x40 and 0x80 to flags. what 0x82
        // marks the rows dirty and adds 0x40.
        if ((what & 0x80) != 0)
            markAllRowsDirty();
        if ((what & 2) != 0)
            flags |= 0x40;
        if ((what & 8) != 0)
            flags |= 0x80;
        notifyModified(what, flags, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    /** Tells the book's views to draw it again, with no rows marked dirty. */
    public void refresh() {
        invalidate(0);
    }

    public void invalidate(int what) {
        // Flags 63 over the whole book.
        notifyChanged(what, 63, 0, 0, 0, 0x3fff, 0xfffff, 0x3fff);
    }

    void notifyWholeBook(int what, int flags) {
        notifyChanged(what, flags, 0, 0, 0, 0x3fff, 0xfffff, 0x3fff);
    }

    void notifyBookInited() {
        // what -1 sets bit 0x80 too, so every row is marked dirty.
        notifyWholeBook(-1, 255);
    }

    public void modified(boolean invalidate) {
        modified(invalidate, 0);
    }

    public void modified(boolean invalidate, int what) {
        // Counts the change; only with invalidate does it repaint.
        modifiedCount++;
        if (invalidate)
            invalidate(what);
    }

    public String getRealName() {
        StringParser parser = group.getStringParser(bookName);
        // The parser is moved past the last '/' or '\\' in bookName.
        skipToFileName(parser);
        group.release(parser);
        return parser.toString();
    }

    void updateName(String name, boolean invalidate) {
        // A null-safe inequality test: nothing happens unless the name really changes, and with
        // invalidate the external book references are invalidated too.
        if ((bookName == null) != (name == null) || (name != null && !name.equals(bookName))) {
            if (invalidate)
                invalidateSupBooks();
            bookName = name;
        }
    }

    /**
     * False for a book that never recalculates, such as an undo copy.
     */
    public boolean isRecalcAllowed() {
        return !m_bNeverRecalc;
    }

    static boolean isPathSeparator(char c) {
        return c == '/' || c == '\\';
    }

    /**
     * Ends the book: it leaves its group and drops its contents.
     */
    public void dispose() {
        quitGroup();
        destroy();
    }

    // moves the parser start past the last path separator
    static void skipToFileName(StringParser parser) {
        // Scans back from the end and stops at m_nNext, so a name with no separator keeps its
        // start; 'a/b\\c.xls' moves the start to the 'c'.
        int l = parser.m_nLength;
        for (; l > parser.m_nNext && !isPathSeparator(parser.getChar(l - 1)); l--);
        parser.m_nNext = l;
    }

    public static boolean matchBookNames(StringParser first, StringParser second, boolean withPath) {
        boolean matches = false;
        // Empty names never match. Both parsers skip to their file names; with withPath, when the
        // second had a folder part and the first had any, both are compared whole. Only the second
        // parser's start is restored.
        if (first.m_nLength != 0 && second.m_nLength != 0) {
            int start = second.m_nNext;
            skipToFileName(first);
            skipToFileName(second);
            if (withPath &&
                    second.m_nNext > start && first.m_nNext > 0) {
                second.m_nNext = start;
                first.m_nNext = 0;
            }
            matches = second.equalsSafeIgnoreCase(first);
            second.m_nNext = start;
        }
        return matches;
    }

    public boolean matchesBookName(StringParser parser, boolean withPath) {
        boolean matches = false;
        // An empty book name never matches. The caller's parser start is restored afterwards, and
        // the name parser goes back to the group.
        if (bookName.length() != 0) {
            int start = parser.m_nNext;
            StringParser nameParser = group.getStringParser(bookName);
            skipToFileName(parser);
            skipToFileName(nameParser);
            if (withPath &&
                    parser.m_nNext > start && nameParser.m_nNext > 0) {
                parser.m_nNext = start;
                nameParser.m_nNext = 0;
            }
            matches = parser.equalsSafeIgnoreCase(nameParser);
            group.release(nameParser);
            parser.m_nNext = start;
        }
        return matches;
    }

    public int find(Sheet sheet) {
        return sheetList.find(sheet);
    }

    public Sheet findSheet(String name) {
        for (int k = 0; k < getSheetCount(); k++) {
            Sheet sheet = sheetList.get(k);
            // Asks each sheet through isName, unlike getSheet(String), which matches exactly.
            if (sheet != null && sheet.isName(name))
                return sheet;
        }

        return null;
    }

    public Sheet findSheetByCodeName(String name) {
        for (int k = 0; k < getSheetCount(); k++) {
            Sheet sheet = sheetList.get(k);
            // Asks each sheet through checkSheetName and returns the first that answers true.
            if (sheet != null && (sheet.checkSheetName(name)))
                return sheet;
        }

        return null;
    }

    public static void formatColNr(int col, CharBuffer buffer) {
        Helpers.formatColNr(col, buffer);
    }

    public void checkRecalc(boolean automatic) {
        // An automatic check runs only with auto recalc on. No check runs between beginInit and
        // finishInit, nor while the book is loaded, and any failure is ignored.
        if ((!automatic || autoRecalc) && m_cache.calcEngine != null && !initializing && !loading)
            try {
                m_cache.calcEngine.checkRecalc(this, false, automatic);
            }
            catch (Throwable e) {
            }
    }

    // A sheet level name wins over a book level one when it has a formula
    public DefinedName findBestDefinedName(String name, Sheet sheet) {
        // With book-level and sheet-level 'Tax' both present and the sheet one lacking a formula,
        // the book-level one is returned.
        DefinedName best = null;
        int k = findDefinedNameIndex(name, null);
        if (k >= 0) {
            best = getDefinedName(k);
        }
        if (sheet != null) {
            k = findDefinedNameIndex(name, sheet);
            if (k >= 0) {
                DefinedName sheetName = getDefinedName(k);
                if (best == null || sheetName.m_formula != null)
                    best = sheetName;
            }
        }
        return best;
    }

    public DefinedName findDefinedName(String name) {
        int k = findDefinedNameIndex(name);

        return k == -1 ? null : getDefinedName(k);
    }

    public int findDefinedNameIndex(String name) {
        // 'Sheet1!Rate' finds 'Rate' scoped to Sheet1. If no sheet has the prefix's name, the
        // whole text, '!' included, is searched with no sheet; a '!' at position 0 is never a
        // prefix.
        int k = name.indexOf('!');
        Sheet sheet = null;
        if (k > 0) {
            sheet = findSheet(name.substring(0, k));
            if (sheet != null)
                name = name.substring(k + 1);
        }
        return findDefinedNameIndex(name, sheet);
    }

    public DefinedName findDefinedNameDirect(String name, Sheet sheet) {
        for (int k = 0; k < definedNames.getSize(); k++) {
            DefinedName definedName = (DefinedName) definedNames.getObject(k);
            if (definedName.matchesNameDirect(name, sheet))
                return definedName;
        }
        return null;
    }

    public DefinedName findDefinedName(String name, Sheet sheet) {
        int k = findDefinedNameIndex(name, sheet);

        return k == -1 ? null : getDefinedName(k);
    }

    public int findDefinedNameIndex(String name, Sheet sheet) {
        // Linear scan; the first name that matches wins, and -1 means none.
        for (int k = 0; k < definedNames.getSize(); k++) {
            DefinedName definedName = (DefinedName) definedNames.getObject(k);
            if (definedName.matchesName(name, sheet))
                return k;
        }
        return -1;
    }

    void recalcShapes() {
        // Each shape's cached data on every sheet with a drawing is recalculated.
        for (int k = getSheetCount(); --k >= 0; ) {
            Sheet sheet = sheetList.get(k);
            if (sheet.hasDrawing()) {
                ShapeDrawing drawing = sheet.getDrawingImpl();
                for (int i = 0; i < drawing.getShapeCount(); i++)
                    drawing.getShapeImpl(i).m_cd.recalc();

            }
        }

    }

    private void addReference() {
        referenceCount++;
    }

    public void invalidateRecalc() {
        // Skipped for never-recalc books and when the manager has no engine, as is
        // invalidateOrder.
        if (!m_bNeverRecalc && m_cache.calcEngine != null)
            m_cache.calcEngine.invalidateRecalc(this);
    }

    public void invalidateOrder() {
        if (!m_bNeverRecalc && m_cache.calcEngine != null)
            m_cache.calcEngine.invalidateOrder(this);
    }

    public void invalidateSupBooks() {
        if (!m_bNeverRecalc)
            m_cache.invalidateSupBooks();
    }

    public boolean isNeedsRecalc() {
        return m_cache.calcEngine != null && m_cache.calcEngine.isNeedsRecalc(this);
    }

    public int getDefinedNameCount() {
        return definedNames.getSize();
    }

    public DefinedName getDefinedName(int k) {
        return (DefinedName) definedNames.getObject(k);
    }

    public DefinedName makeDefinedName(int k) {
        // The list grows to k+1 and slot k is filled only when empty, so repeated calls return the
        // same object.
        DefinedName definedName = getDefinedName(k);
        if (definedName == null) {
            definedNames.growSize(k + 1);
            definedNames.setObject(k, definedName = new DefinedName(this));
        }
        return definedName;
    }

    public ValueFormat makeValueFormat(int k, int m_nIndexCode, boolean m_bHidden) {
        ValueFormat format = getValueFormat(k);
        if (format == null) {
            m_valFormats.growSize(k + 1);
            m_valFormats.setObject(k, format = new ValueFormat(m_nIndexCode, m_bHidden));
        } else if (format.getType() == 9) {
            format.m_nIndexCode = m_nIndexCode;
            format.m_bHidden = m_bHidden;
        }
        return format;
    }

    public ValidationRule makeValidationRule(int k) {
        ValidationRule rule = getValidationRule(k);
        if (rule == null) {
            m_validationRules.growSize(k + 1);
            m_validationRules.setObject(k, rule = new ValidationRule());
        }
        return rule;
    }

    public Sheet.CacheSheet makeCacheSheet() {
        Sheet.CacheSheet sheet = Sheet.createCacheSheet(this);
        cacheSheets.add(sheet);
        return sheet;
    }

    public void initCacheSheets(int count) {
        // Grows the table to count and fills only slots from the old size on; a count below the
        // size changes nothing.
        int l = cacheSheets.getSize();
        for (cacheSheets.growSize(count); l < count; l++)
            cacheSheets.setObject(l, Sheet.createCacheSheet(this));

    }

    public Sheet.CacheSheet getCacheSheet(int k) {
        return (Sheet.CacheSheet) cacheSheets.getObject(k);
    }

    public int getCacheSheetCount() {
        return cacheSheets.getSize();
    }

    public Font makeFont(int k) {
        Font font = getFont(k);
        if (font == null) {
            m_fonts.growSize(k + 1);
            m_fonts.setObject(k, font = new Font(getGroup()));
        }
        return font;
    }

    public int getFontCount() {
        return m_fonts.getSize();
    }

    public IndexedArray getFontIndexArray() {
        return m_fonts;
    }

    public Font getFont(int k) {
        return (Font) m_fonts.getObject(k);
    }

    // font index 4 is never used, so a placeholder fills it
    void addFont(Font font)
            throws CellException {
        // With exactly four fonts, a null is added first so the new font lands in slot 5 and slot
        // 4 stays empty.
        if (m_fonts.getSize() == 4) {
            m_fonts.add(null);
        }
        m_fonts.add(font);
    }

    public int getValueFormatCount() {
        return m_valFormats.getSize();
    }

    public int getValidationRuleCount() {
        return m_validationRules.getSize();
    }

    public ValueFormat getValueFormat(int k) {
        return (ValueFormat) m_valFormats.getObject(k);
    }

    public int findValueFormat(ValueFormat format) {
        return m_valFormats.find(format);
    }

    public String[] getValueFormats(int type, LocaleInfo locale) {
        Array array = new Array(CharBuffer.class);
        int count = getValueFormatCount();
        // Collects the formats that are not hidden and have the given type, or all types when type
        // is 0, as text in the locale, in table order.
        for (int i = 0; i < count; i++) {
            ValueFormat format = getValueFormat(i);
            if (!format.isHidden() && (type == 0 || type == format.getType())) {
                CharBuffer buffer = new CharBuffer();
                format.unparse(getGroup(), locale, buffer);
                array.add(buffer);
            }
        }

        count = array.getSize();
        String formats[] = new String[count];
        for (int j = 0; j < count; j++)
            formats[j] = array.getObject(j).toString();

        return formats;
    }

    public String[] getValueFormats(int type, int lcid) {
        return getValueFormats(type, LocaleUtils.getBasicLocaleInfo(getGroup(), lcid));
    }

    public ValidationRule getValidationRule(int k) {
        return (ValidationRule) m_validationRules.getObject(k);
    }

    public final int getFormatCount() {
        return m_formats.getSize();
    }

    public final SharedCellFormat getFormat(int k) {
        return m_formats.getFormat(k);
    }

    public final SharedCellFormat safeGetFormat(int k) {
        // Returns the default format when slot k holds none.
        return m_formats.getFormatOrDefault(k);
    }


    void beginInit() {
        initializing = true;
    }

    /**
     * Marks the book as being loaded by a reader: no recalculation runs while its cells and
     * formulas come in.
     */
    public void beginLoad() {
        loading = true;
    }

    /**
     * Ends the load and recalculates the whole book once.
     */
    public void endLoad() {
        loading = false;
        recalcAllNow();
    }

    void finishInit() {
        // Clears initializing, marks the book inited and lets the engine check whether a GC is
        // due; an interrupt is ignored.
        initializing = false;
        inited = true;
        if (m_cache.calcEngine != null)
            try {
                m_cache.calcEngine.checkGC(false);
            }
            catch (InterruptedException e) {
            }
    }

    void markUninited() {
        // An engine GC is scheduled only on the change from inited to uninited.
        if (inited && m_cache.calcEngine != null)
            m_cache.calcEngine.scheduleGC();
        inited = false;
    }

    public boolean isInited() {
        return inited;
    }

    public short readURL(String url)
            throws MalformedURLException, IOException, CellException {
        return readURL(new URL(url), new ReadOptions()).getFileType();
    }

    public FileSaveOptions readURL(String url, ReadOptions options)
            throws MalformedURLException, IOException, CellException {
        return readURL(new URL(url), options);
    }

    public short readURL(String host, int port, String file)
            throws MalformedURLException, IOException, CellException {
        // Builds an http URL from host, port and file.
        return readURL(new URL("http", host, port, file), new ReadOptions()).getFileType();
    }

    public FileSaveOptions readURL(String host, int port, String file, ReadOptions options)
            throws MalformedURLException, IOException, CellException {
        return readURL(new URL("http", host, port, file), options);
    }

    public FileSaveOptions readURL(URL url, ReadOptions options)
            throws IOException, CellException {
        // Reads straight from the URL's stream.
        return read(url.openStream(), options);
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
    }

    @Override
    public String toString() {
        return getName();
    }

    protected Sheet newSheet(int i) {
        return new Sheet(this, i, m_bNeverRecalc);
    }

    static FileSaveOptions finishCompoundRead(CompoundReader reader)
            throws Exception {
        try {
            FileFormat format = reader.getFileFormat();
            Book book = reader.book;
            // The file type comes from the reader's detected format.
            book.readResults.fileType = format.getFormatCode();
            String text = reader.parser.getText();
            Properties properties = reader.parser.getProperties();
            // If the parser found text, properties are ignored; properties alone mark the result
            // read-only.
            boolean found = text != null || properties != null;
            if (found) {
                if (text != null)
                    properties = null;
                if (properties != null) {
                    book.readResults.readOnly = true;
                }
            }
            // Listeners hear bookInited only after the read has filled in the results.
            book.notifyBookInited();
            return book.readResults;
        }
        catch (Exception exception) {
            // When the parser logged a recoverable failure, its root cause is thrown instead,
            // unwrapping ChainedException links while they have a cause. A cause that is neither
            // Error nor Exception is wrapped in UndeclaredThrowableException.
            if (reader.parser.getRecoverableFileException() != null) {
                Throwable cause;
                for (cause = reader.parser.getRecoverableFileException().getCause();
                     cause instanceof ChainedException && cause.getCause() != null; cause = cause.getCause());

                if (cause instanceof Error)
                    throw (Error) cause;
                if (cause instanceof Exception)
                    throw (Exception) cause;
                else
                    throw new UndeclaredThrowableException(cause);
            } else {
                throw exception;
            }
        }
    }

    public FileSaveOptions read(DataSource source, InputStream inputstream, ResourceLocator locator)
            throws Exception {
        return readImpl(source, inputstream, locator, new ReadSettings());
    }

    FileSaveOptions readImpl(DataSource source, InputStream inputstream, ResourceLocator locator, ReadSettings settings)
            throws Exception {
        // The results are replaced before any data is read, and the locator becomes the working
        // file even if the read later fails.
        FileSaveOptions previous = readResults;
        readResults = new FileSaveOptions(previous, true);
        workingFile = locator;

        // the first 6 bytes tell the file format
        boolean ownsSource = false;
        // Only the first six bytes are read into this buffer.
        byte signature[] = new byte[256];
        boolean binary = false;
        int readCount[] = {0};

        // Fewer than six bytes skip the compound test and go to the text path.
        readCount[0] = source.read(signature, 0, 6);
        if (readCount[0] == 6) {
            CompoundReader reader = null;
            // A compound document needs seeking, so a non-seekable source is replaced by a
            // MemoryStream that replays the bytes already read and then the rest. The caller's
            // source is never released here.
            if (CompoundDocument.isCompoundDoc(signature, 6)) {
                if (!source.isSeekable()) {
                    DataSource buffered = new MemoryStream(signature, readCount[0], source);
                    if (ownsSource) {
                        source.release();
                    }

                    source = buffered;
                    ownsSource = true;
                }
                source.seek(0L);
                reader = new CompoundReader(this, source, settings);
            }
            if (reader != null) {
                // Reader release and owned-source release follow a successful finish only.
                FileSaveOptions results = finishCompoundRead(reader);
                reader.release();
                if (ownsSource)
                    source.release();
                return results;
            }
        }

        boolean isUnicodeBk = true;
        if (signature[0] == -1 && signature[1] == -2) { // UTF-16 little-endian byte order mark
            ReadSettings unicodeSettings = new ReadSettings();
            readResults.codePage = 1200;
            settings = unicodeSettings.setCodePage(1200);
        } else if (signature[0] == -2 && signature[1] == -1) { // UTF-16 big-endian byte order mark
            ReadSettings unicodeSettings = new ReadSettings();
            readResults.codePage = 1201;
            settings = unicodeSettings.setCodePage(1201);
        } else {
            // Other data is scanned: any control character other than tab, newline or carriage
            // return marks it as binary, refused with error 12. A zero byte is one such case.
            isUnicodeBk = false;
            for (int k = 0; k < readCount[0]; k++) {
                char ch = (char) (signature[k] & 0xff);
                if (ch < ' ') {
                    switch (ch) {

                        case '\t':
                        case '\n':
                        case '\r':
                            break;

                        default:
                            binary = true;
                            break;
                    }
                }
            }
        }
        if (binary)
            throwSXException((short) 12);
        // A seekable source is rewound; a non-seekable one is wrapped again so the sniffed bytes
        // are read again, unless the read reported end of data.
        if (source.isSeekable())
            source.seek(0L);
        else if (readCount[0] >= 0) {
            DataSource buffered = new MemoryStream(signature, readCount[0], source);
            if (ownsSource)
                source.release();
            source = buffered;
            ownsSource = true;
        }
        // init(true) rebuilds the book and replaces readResults, so the text read's results are
        // saved around it.
        TextReader textReader = new TextReader();
        FileSaveOptions textResults = readResults;
        init(true);
        readResults = textResults;

        textReader.set(source, (short) settings.getCodePage());
        // The text lands on the first sheet, starting at row 0, column 0.
        sheetList.get(0).readText(new RangeRef(0, 0), (TextInput) textReader, false, true);
        textReader.release();
        // File type 15 for text with a UTF-16 byte order mark, 3 for other text.
        readResults.fileType = isUnicodeBk ? (short) 15 : (short) 3;
        FileSaveOptions result = readResults;
        if (ownsSource) {
            source.release();
        }
        return result;
    }

    public FileSaveOptions readX(DataSource source, InputStream inputstream, ResourceLocator locator, ReadSettings settings)
            throws IOException, CellException {
        // IOException, CellException, errors and runtime exceptions pass through; any other
        // checked exception becomes an IOException with the original as cause.
        try {
            return readImpl(source, inputstream, locator, settings);
        }
        catch (IOException ioexception) {
            throw ioexception;
        }
        catch (CellException cellexception) {
            throw cellexception;
        }
        catch (Error error) {
            throw error;
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            IOException wrapped = new IOException(exception.getMessage());
            wrapped.initCause(exception);
            throw wrapped;
        }
    }

    public boolean write(Sheet sheet, DataSink sink, FileFormat format, WriteContext context) throws Exception {
        // Only these four formats are accepted; any other one fails with error 45.
        if (
                format != FileFormat.EXCEL_97_WORKBOOK &&
                        format != FileFormat.TABBED_TEXT &&
                        format != FileFormat.TABBED_TEXT_VALUES_ONLY &&
                        format != FileFormat.UNICODE_TEXT_VALUES_ONLY)
            throw new CellException((short) 45);
        // An open password needs a format that supports protection, or error 65 follows.
        if (context.getProtection().getOpenPassword() != null && context.getProtection().getOpenPassword().length() > 0 &&
                !format.supportsPasswordProtection()) {
            throw new CellException((short) 65);
        }
        // A modify password needs such a format too, and strong encryption is refused with error
        // 45 when the group's format locale, masked with 0x3ff800, equals 430080.
        if (context.getProtection().getModifyPassword() != null && context.getProtection().getModifyPassword().length() > 0) {
            if (!format.supportsPasswordProtection())
                throw new CellException((short) 45);

            if (context.getProtection().getDocumentEncryption().isStrongEncryption() &&
                    (getGroup().getFormatLocale() & 0x3ff800) == 430080)
                throw new CellException((short) 45);
        }

        // readResults is replaced by a copy that carries the file type being written.
        FileSaveOptions previous = readResults;
        readResults = new FileSaveOptions(previous, true);
        readResults.fileType = format.getFormatCode();
        boolean result = false;

        // A recalc check runs before writing when auto recalc is on or a save recalc is needed.
        if (isAutoRecalc() || needsSaveRecalc)
            checkRecalc(false);

        // Only the Excel path sets the result, from the book writer; the text paths leave it
        // false.
        if (format.isExcelSpreadsheet()) {
            BookWriter writer = BookWriter.create(this, sink, context);
            result = writer.write();
            writer.close();
        } else if (format == FileFormat.TABBED_TEXT || format == FileFormat.TABBED_TEXT_VALUES_ONLY) {
            // The whole sheet is written, rows 0 to 0xfffff and columns 0 to 0x3fff, values only
            // for TABBED_TEXT_VALUES_ONLY.
            sheet.writeTabbedText(0, 0, 0xfffff, 0x3fff, format == FileFormat.TABBED_TEXT_VALUES_ONLY, sink, null, (short) context.getCodePage());
        } else if (format == FileFormat.UNICODE_TEXT_VALUES_ONLY) {
            // Code page 0 means 1200; only 1200 and 1201 are accepted, any other fails with error
            // 2.
            int codePage = context.getCodePage() != 0 ? context.getCodePage() : 1200;
            if (codePage != 1200 && codePage != 1201)
                throw new CellException((short) 2);

            sheet.writeTabbedText(0, 0, 0xfffff, 0x3fff, format == FileFormat.UNICODE_TEXT_VALUES_ONLY, sink, null, (short) codePage);
        }
        // The sink is flushed whichever path ran.
        sink.flush();

        return result;
    }

    public boolean writeX(Sheet sheet, DataSink sink, FileFormat format, WriteContext context) throws IOException, CellException {
        // Same exception mapping as readX: checked exceptions other than IOException and
        // CellException become an IOException with the original as cause.
        try {
            return write(sheet, sink, format, context);
        }
        catch (IOException ioexception) {
            throw ioexception;
        }
        catch (CellException cellexception) {
            throw cellexception;
        }
        catch (Error error) {
            throw error;
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            IOException wrapped = new IOException(exception.getMessage());
            wrapped.initCause(exception);
            throw wrapped;
        }
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int ioffset, int joffset, String name, String formula, LocaleInfo locale)
            throws CellException {
        setDefinedName(scope, sheet, ioffset, joffset, name, formula, locale, false);
    }

    public void setDefinedName(Sheet scope, Formula formula, String name, boolean force, boolean text)
            throws CellException {
        // text sets bit 1024 (0x400), which setDefinedNameImpl stores as the hidden flag.
        setDefinedNameImpl(scope, formula, name, text ? 1024 : 0, force);
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int ioffset, int joffset, String name, String formula, LocaleInfo locale, boolean force)
            throws CellException {
        // Keeps an existing name's parameter flags: if it is a parameter, its stripped flag and
        // data type carry over. A stripped parameter of type 3 gives 0x200 | 0x100 | 3 = 0x303.
        boolean parameter = false;
        boolean strippedParam = false;
        short type = 0;
        DefinedName existing = findDefinedName(name, scope);
        if (existing != null) {
            parameter = existing.isParameter();
            if (parameter) {
                strippedParam = existing.isStripped();
                type = existing.getType();
            }
        }
        setDefinedName(scope, sheet, ioffset, joffset, name, formula, locale,
                (short) ((short) ((parameter ? 512 : 0) | (strippedParam ? 256 : 0)) | 0xf & type), force);
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int ioffset, int joffset, String name, String formula, LocaleInfo locale, short flags)
            throws CellException {
        setDefinedName(scope, sheet, ioffset, joffset, name, formula, locale, flags, false);
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int ioffset, int joffset, String name, String formula, LocaleInfo locale, boolean parameter, boolean stripped, short type, boolean text)
            throws CellException {
        // parameter sets 0x200, stripped 0x100, text 0x400, and the low four bits of type give the
        // data type.
        setDefinedName(scope, sheet, ioffset, joffset, name, formula, locale,
                (short) ((short) ((short) ((parameter ? 512 : 0) | (stripped ? 256 : 0)) | (text ? 1024 : 0)) | 0xf & type), false);
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int ioffset, int joffset, String name, String formula, LocaleInfo locale, short flags, boolean force)
            throws CellException {
        // The low four bits give the parameter data type.
        short dataType = (short) (flags & 0xf);

        // parameter values are converted to the form of their data type first
        if ((flags & 0x200) != 0) {
            if (formula != null) {
                StringParser parser = null;
                // Types 3 and 5: surrounding quotes are dropped, the text must parse fully as a
                // number with the locale's separators, and it is rewritten in canonical form with
                // the locale's decimal separator. Bad text gives error 73.
                if (dataType == 3 || dataType == 5) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    parser = group.getStringParser(value);
                    if (!parser.clipDouble(locale.m_ctThousandsSeparator, locale.m_ctDecimalSeparator) ||
                            !parser.atEnd())
                        throwSXException((short) 73);
                    CharBuffer buffer = new CharBuffer();
                    group.append(parser.m_nDouble, buffer, locale.m_ctDecimalSeparator);
                    formula = buffer.toString();
                }
                // Type 2: after dropping quotes the text must parse fully as an integer and is
                // rewritten as Integer.toString of it; bad text gives error 73.
                if (dataType == 2) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);

                    parser = group.getStringParser(value);
                    if (!parser.clipInt() ||
                            !parser.atEnd())
                        throwSXException((short) 73);
                    formula = Integer.toString(parser.m_nInt);
                }
                // Type 4: date or time text, or failing that a plain number that is a valid date,
                // stored as its serial number with the locale's decimal separator. Anything else
                // gives error 73.
                if (dataType == 4) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);

                    parser = group.getStringParser(value);
                    DateTime dateTime = new DateTime();
                    if (!dateTime.stringToDateTime(group, parser, null, group.getExtendedLocaleInfo(locale.m_lcidFormat, locale.m_lcidUI))) {
                        StringParser numberParser = group.getStringParser(formula);
                        if (!numberParser.clipDouble(locale.m_ctThousandsSeparator, locale.m_ctDecimalSeparator) ||
                                !numberParser.atEnd() || !DateTime.isValidDate(numberParser.m_nDouble))
                            throwSXException((short) 73);
                        dateTime.m_nNumber = numberParser.m_nDouble;
                        group.release(numberParser);
                    } else if (!dateTime.dateTimeToNumber())
                        throwSXException((short) 73);
                    CharBuffer buffer = new CharBuffer();
                    group.append(dateTime.m_nNumber, buffer, locale.m_ctDecimalSeparator);
                    formula = buffer.toString();
                }
                if (dataType == 1) {
                    // text is always quoted
                    if (!formula.startsWith("\"") ||
                            !formula.endsWith("\""))
                        formula = "\"" + formula + "\"";
                } else if (dataType == 7) {
                    // Type 7: '0' or 'false', in any case and with or without quotes, gives '0';
                    // any other text gives '1'.
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);

                    formula = !value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("false") ? "1" : "0";
                } else if (dataType != 2 && dataType != 3 && dataType != 4 && dataType != 5) {
                    throwSXException((short) 72);
                }

                if (parser != null)
                    group.release(parser);
            } else
                formula = null;
        }

        // A null formula stays null, and setDefinedNameImpl then clears the name's formula.
        Formula parsed = null;
        if (formula != null) {
            // The formula is parsed against sheet at the given offsets with the caller's locale.
            parsed = m_cache.getCalcEngine().parse(formula, this, sheet, ioffset, joffset, 1085440, null, locale);
        }
        setDefinedNameImpl(scope, parsed, name, flags, force);
    }

    private void setDefinedNameImpl(Sheet scope, Formula formula, String name, int flags, boolean force)
            throws CellException {
        boolean deleteName = false;
        // With no scope given, a prefix naming an existing sheet sets the scope and is stripped
        // from the name; a prefix at position 0 is ignored.
        if (scope == null) {
            StringParser parser = group.getStringParser();
            parser.init(name);
            int bang = parser.findChar((short) 33);
            group.release(parser);
            if (bang > 0) {
                scope = findSheet(name.substring(0, bang));
                if (scope != null)
                    name = name.substring(bang + 1);
            }
        }
        DefinedName definedName = findDefinedName(name, scope);
        Formula oldFormula = null;
        // A new name must pass isValidName unless force is set, or error 31 follows; it is added
        // to the list with the scope as its sheet.
        if (definedName == null) {
            if (!force && !DefinedName.isValidName(group, name)) {
                throwSXException((short) 31);
            } else {
                definedName = new DefinedName(this);
                definedName.assignName(name, true);
                definedName.m_sheet = scope;
                definedNames.add(definedName);
            }
        } else {
            oldFormula = definedName.m_formula;
        }
        if (formula == null) {
            definedName.m_formula = null;
        } else {
            definedName.setFormula(formula);
        }
        // a new sheet level name replaces the references to a book level stub
        if (scope != null) {
            // This happens only when the sheet-level name is new or had no formula, and a
            // book-level name of that text exists.
            int bookIndex = findDefinedNameIndex(definedName.getName(), null);
            if (bookIndex >= 0 && oldFormula == null)
                getCalcEngine().fixupRefsTo(getDefinedName(bookIndex));
        }
        // Each call overwrites all five flags from the flag word: 0x200 parameter, 0x100 stripped,
        // low four bits type, 0x1000 virtual, 0x400 hidden.
        definedName.parameter = (flags & 0x200) != 0;
        definedName.stripped = (flags & 0x100) != 0;
        definedName.type = (short) (flags & 0xf);
        definedName.virtualName = (flags & 0x1000) != 0;
        definedName.hidden = (flags & 0x400) != 0;
        if (deleteName)
            deleteDefinedName(name);
        invalidateSupBooks();
        invalidateOrder();
        // Garbage collection is scheduled only when an old formula was replaced by a different
        // one.
        if (oldFormula != null && oldFormula != definedName.m_formula)
            scheduleGarbageCollection();
        modified(true);
    }

    public void scheduleGarbageCollection() {
        m_cache.scheduleGC();
    }

    /**
     * Normalizes the row and column info of every sheet, then
     * shrinks and compacts the book.
     */
    public void compactAndShrink() {
        // Normalizes row and column info first, so the shrink and compaction that follow work on
        // normalized tables.
        for (int k = 0; k < getSheetCount(); k++) {
            Sheet sheet = sheetList.get(k);
            sheet.m_rowInfo.normalize();
            sheet.m_colInfo.normalize();
        }

        shrink();
        gc(true, true);
    }

    /**
     * Clears the marks that a format scan leaves on the book's formats.
     */
    public void clearFormatMarks() {
        // Clears marks from the last format to the first.
        for (int k = getFormatCount(); --k >= 0; )
            getFormat(k).clearMarks();
    }

    void applyFormatsBegin() {
        for (int k = getFormatCount(); --k >= 0; )
            getFormat(k).beginApply();

    }

    void applyFormatsEnd() {
        for (int k = getFormatCount(); --k >= 0; )
            getFormat(k).endApply();

    }

    /**
     * Registers a drawing host of this book, whose shape formulas visitAllFormulas visits with
     * the formula holders.
     */
    public void addDrawingGroupClient(com.mirafen.spreadsheet.DrawingGroupClient client) {
        if (drawingGroupClients == null)
            drawingGroupClients = new Vector<>();
        drawingGroupClients.addElement(client);
    }

    public void removeDrawingGroupClient(com.mirafen.spreadsheet.DrawingGroupClient client) {
        if (drawingGroupClients != null)
            drawingGroupClients.removeElement(client);
    }

    /**
     * Registers a holder of formulas outside the sheets, such as an undo edit's copy of the book,
     * whose formulas visitAllFormulas visits with the book's own.
     */
    public void addFormulaHolder(com.mirafen.spreadsheet.FormulaVisitor holder) {
        if (formulaHolders == null)
            formulaHolders = new Vector<>();
        formulaHolders.addElement(holder);
    }

    public void removeFormulaHolder(com.mirafen.spreadsheet.FormulaVisitor holder) {
        // Removes the holder from the vector that addFormulaHolder made.
        formulaHolders.removeElement(holder);
    }

    public void visitAllFormulas(boolean markUsed, boolean update, Sheet sheet, boolean allSheets, boolean includeHolders, boolean force, short mode)
            throws InterruptedException {
        if (allSheets) {
            // Before a full sweep, names with neither a formula nor a parameter role are flagged
            // unused and the rest flagged used.
            if (markUsed) {
                for (int k = 0; k < getDefinedNameCount(); k++) {
                    DefinedName definedName = getDefinedName(k);
                    if (definedName.getFormula() == null && !definedName.isParameter())
                        definedName.setUnusedIndexFlag();
                    else
                        definedName.setUsedIndexFlag();
                }

            }
            // Cache sheets and then sheets are visited from the end; when not all sheets are
            // wanted, only the given sheet is visited, and none if it is null.
            for (int i = cacheSheets.getSize(); --i >= 0; )
                getCacheSheet(i).getSheet().applyCalcState(markUsed, update, force, mode);

            for (int l = getSheetCount(); --l >= 0; )
                sheetList.get(l).applyCalcState(markUsed, update, force, mode);

        } else if (sheet != null)
            sheet.applyCalcState(markUsed, update, force, mode);
        if (hasPivotGroup())
            getPivotGroupImpl().visitAllFormulas(markUsed, update, includeHolders, force, mode);
        // Holders and drawing clients are visited only when includeHolders is set.
        if (includeHolders && formulaHolders != null) {
            for (int j = formulaHolders.size(); --j >= 0; ) {
                com.mirafen.spreadsheet.FormulaVisitor holder = (com.mirafen.spreadsheet.FormulaVisitor) formulaHolders.elementAt(j);
                holder.visitAllFormulas(markUsed, update, force, mode);
            }
        }
        if (includeHolders && drawingGroupClients != null) {
            for (int j = drawingGroupClients.size(); --j >= 0; )
                drawingGroupClients.elementAt(j).visitAllFormulas(markUsed, update, force, mode);
        }
        // Only with no single sheet given are the formulas of names and validation rules marked
        // used.
        if (sheet == null && markUsed) {
            for (int k = getDefinedNameCount(); --k >= 0; ) {
                Formula formula = getDefinedName(k).getFormula();
                if (formula != null)
                    formula.setUsed();
            }

            for (int k = getValidationRuleCount(); --k >= 0; ) {
                Formula formula = getValidationRule(k).m_formula;
                if (formula != null)
                    formula.setUsed();
            }

        }
        // Outside an undo-save copy, a full sweep compacts the name list, and mode 1 sorts it with
        // the group's collation; the new-index mapping is reset in every case.
        if (!undoSaveCopy) {
            if (allSheets)
                definedNames.compact(0);
            if (mode == 1)
                definedNames.sort(new CompareContext(group));
        }
        definedNames.setNewIndexToIdentity();
    }

    /**
     * Drops unused entries from the cache sheet, format, font and
     * validation rule tables.
     */
    void compact() {
        // Unused view infos go first. The reserved counts 21 and 5 match the built-in formats and
        // fonts that onNewBook makes.
        viewInfos.purgeUnused();
        cacheSheets.prepareNewIndex(0);
        m_formats.prepareNewIndex(21);
        m_fonts.prepareNewIndex(5);
        m_validationRules.prepareNewIndex(0);
        if (hasPivotGroup())
            getPivotGroupImpl().prepareForCompact();
        // Every sheet counts as used; a cache sheet counts only when its own used flag is set.
        for (int k = getSheetCount(); --k >= 0; )
            sheetList.get(k).setUsed();

        for (int l = cacheSheets.getSize(); --l >= 0; ) {
            Sheet.CacheSheet cacheSheet = getCacheSheet(l);
            if (cacheSheet.isUsedIndexFlag())
                cacheSheet.getSheet().setUsed();
        }

        // A used format marks its parents used in turn, stopping at the first parent that is not
        // flagged unused.
        for (int i = 0; i < getFormatCount(); i++) {
            SharedCellFormat format = getFormat(i);
            if (format.isUsedIndexFlag()) {
                while ((format = format.parentFormat) != null && format.isUnusedIndexFlag())
                    format.setUsed();
            }
        }

        // Formats are compacted before fonts and rules are marked, so only the fonts and rules of
        // surviving formats are kept.
        cacheSheets.compact(0);
        if (m_formats.needsCompacting(21))
            m_formats.compact(21);
        for (int j = 0; j < getFormatCount(); j++) {
            SharedCellFormat format = getFormat(j);
            format.getFont().setUsed();
            format.getValidationRule().setUsed();
        }

        if (m_fonts.needsCompacting(5))
            m_fonts.compact(5);
        m_validationRules.compact(0);
        if (hasPivotGroup())
            getPivotGroupImpl().compact();
    }

    public void propagateViewInfo(BookViewInfo info) {
        // A CopyInfo maps between books when the info belongs to another book. Every other view
        // info of this book takes info's settings, then each sheet applies its own view from info.
        Book book = info.getBook();
        CopyInfo copyInfo = book != this ? new CopyInfo(this, book) : new CopyInfo();
        for (int k = viewInfos.getSize(); --k >= 0; ) {
            BookViewInfo other = viewInfos.getInfo(k);
            if (other != null && other != info) {
                copyInfo.beginIteration();
                other.copy(info, copyInfo);
                copyInfo.endIteration();
            }
        }

        for (int l = getSheetCount(); --l >= 0; )
            getSheetImpl(l).applyViewInfo(info.getSheetView(l), copyInfo);

    }

    @Override
    protected void copyEx(CopySource source, ComputeContext context, CopyStrategy strategy) {
        // A strategy that only makes a new instance copies nothing here.
        if (strategy.isNewInstance())
            return;
        // A null subset means the whole book, and the drawing subset copies the palette and
        // drawing groups. View infos, sheets and the working file are copied in every case.
        boolean wholeBook = context.getSubset() == null;
        boolean drawings = wholeBook || context.getSubset() == DrawingGroup.COPY_SUBSET;
        // Once set by an undo-save context, the flag stays set.
        undoSaveCopy |= context.isUndoSave();
        Book book = (Book) source;
        if (!(context instanceof CopyInfo))
            context = new CopyInfo(context);
        ((CopyInfo) context).setBooks(this, book);
        CopyStrategy.CopyMethod method = strategy.peculiar();
        if (wholeBook) {
            method.copy(book.m_relatedBooks, m_relatedBooks, context);
            method.copy(book.m_cache, m_cache, context);
            method.copy(book.group, group, context);
            method.copy(book.autoFiller, autoFiller, context);
            method.copy(book.groupClient, groupClient, context);
        }
        strategy.identity(context).copy(book.viewInfos, viewInfos, context);
        CopyStrategy.CopyMethod fullMethod = strategy.full();
        // In an undo-save copy the source palette is cloned into this book; otherwise its contents
        // go into this book's palette, which getPalette makes first if needed.
        if (drawings || wholeBook)
            if (context.isUndoSave())
                palette = (Palette) fullMethod.clone(book.getPalette(), palette, context);
            else
                fullMethod.copy(book.getPalette(), getPalette(), context);
        if (wholeBook) {
            fullMethod.copy(book.m_fonts, m_fonts, context);
            fullMethod.copy(book.m_valFormats, m_valFormats, context);
            fullMethod.copy(book.m_validationRules, m_validationRules, context);
            fullMethod.copy(book.m_formats, m_formats, context);
            fullMethod.copy(book.definedNames, definedNames, context);
        }
        if (drawings) {
            fullMethod.copy(book.drawingGroup, drawingGroup, context);
            fullMethod.copy(book.hfGroup, hfGroup, context);
        }
        if (wholeBook)
            fullMethod.copy(book.pivotGroup, pivotGroup, context);
        fullMethod.copy(book.sheetList, sheetList, context);
        workingFile = (ResourceLocator) fullMethod.assign(book.workingFile, workingFile, context);
        if (wholeBook) {
            fullMethod.copy(book.cacheSheets, cacheSheets, context);
            protectedFlag = fullMethod.assign(book.protectedFlag, protectedFlag, context);
            protectionFlags = fullMethod.assign(book.protectionFlags, protectionFlags, context);
            bookName = (String) fullMethod.assign(book.bookName, bookName, context);
            codeName = (String) fullMethod.assign(book.codeName, codeName, context);
            excelTemplate = (ResourceLocator) fullMethod.assign(book.excelTemplate, excelTemplate, context);
            m_nMaxChange = fullMethod.assign(book.m_nMaxChange, m_nMaxChange, context);
            autoRecalc = fullMethod.assign(book.autoRecalc, autoRecalc, context);
            m_bPrecisionAsDisplayed = fullMethod.assign(book.m_bPrecisionAsDisplayed, m_bPrecisionAsDisplayed, context);
            needsSaveRecalc = fullMethod.assign(book.needsSaveRecalc, needsSaveRecalc, context);
            m_bIteration = fullMethod.assign(book.m_bIteration, m_bIteration, context);
            inited = fullMethod.assign(book.inited, inited, context);
            colWidthInTwips = fullMethod.assign(book.colWidthInTwips, colWidthInTwips, context);
            m_nMaxIterations = fullMethod.assign(book.m_nMaxIterations, m_nMaxIterations, context);
            firstExtraFlag = fullMethod.assign(book.firstExtraFlag, firstExtraFlag, context);
            secondExtraFlag = fullMethod.assign(book.secondExtraFlag, secondExtraFlag, context);
            thirdExtraFlag = fullMethod.assign(book.thirdExtraFlag, thirdExtraFlag, context);
            fourthExtraFlag = fullMethod.assign(book.fourthExtraFlag, fourthExtraFlag, context);
            fifthExtraFlag = fullMethod.assign(book.fifthExtraFlag, fifthExtraFlag, context);
            sixthExtraFlag = fullMethod.assign(book.sixthExtraFlag, sixthExtraFlag, context);
            seventhExtraFlag = fullMethod.assign(book.seventhExtraFlag, seventhExtraFlag, context);
            eighthExtraFlag = fullMethod.assign(book.eighthExtraFlag, eighthExtraFlag, context);
            ninthExtraFlag = fullMethod.assign(book.ninthExtraFlag, ninthExtraFlag, context);
        }
        super.copyEx(source, context, strategy);
        strategy.borrowed();
        // Only a real copy makes listeners hear bookInited and invalidates the external book
        // references.
        if (strategy.isCopy()) {
            notifyBookInited();
            invalidateSupBooks();
        }
    }

    public ClientStore makeDrawingClipboardInstance(ShapeDrawing drawing, ComputeContext context) {
        // A new one-sheet book in the drawing's group takes a copy of the drawing from the
        // client's sheet; its groupClient is the clipboard's store.
        Book book = new Book(drawing.m_dgg.getGroup());
        book.initBook();
        book.sheetList.get(0).copyDrawing(Sheet.fromDrawingClient(drawing.getClient()), context);
        return book.groupClient;
    }

    public UndoClient getUndoClient(UndoEdit edit) {
        return new UndoClient(edit);
    }

    public void copy(Book book)
            throws CellException {
        // The source is compacted first and so changes; the whole book is then copied, and the
        // headless view info is copied and spread to the other views.
        book.compact();
        CopyInfo copyInfo = new CopyInfo();
        copyInfo.setCopyEntireBook();
        copy(book, copyInfo);
        headlessViewInfo.copy(book.headlessViewInfo);
        propagateViewInfo(headlessViewInfo);
    }

    public void deleteDefinedName(int k)
            throws CellException {
        // The entry stays in the list: its parameter flags are cleared and, if it has a formula,
        // the formula is cleared too. A sheet-level name also has its references fixed by the
        // engine.
        DefinedName definedName = getDefinedName(k);
        definedName.parameter = false;
        definedName.outputParameter = false;
        if (definedName.m_formula != null) {
            definedName.clearFormula();
            invalidateSupBooks();
            invalidateOrder();
            modified(true);
            if (definedName.m_sheet != null)
                getCalcEngine().fixupRefsTo(definedName);
            scheduleGarbageCollection();
        }
    }

    public void insertSheets(int index, int count)
            throws CellException {
        insertSheetsEx(index, count);
    }

    public void insertSheetsEx(int index, int count)
            throws FormulaParseException {
        int start = index;
        int end = index + count - 1;
        // The index may equal the count to append; a book may hold at most 0x8000 sheets, and a
        // bad range raises FormulaParseException.
        if (start < 0 || start > getSheetCount() || count < 1 || end > 0x7fff || getSheetCount() + count > 0x8000)
            throw new FormulaParseException(SpreadsheetException.eGeneric);
        CalcEngine calcEngine = getCalcEngine();
        // The engine is checked before the list changes. Null slots are inserted first, then each
        // is filled with a new sheet made for its index.
        calcEngine.checkSupBooks();
        sheetList.insert(index, count);
        for (int j = start; j <= end; j++) {
            Sheet sheet = newSheet(j);
            sheetList.setObject(j, sheet);
        }

        // Raising the suspend count keeps notifyModified from cancelling the clipboard while the
        // new sheets' views are reset.
        incrementCheckRecalc();
        for (int j = start; j <= end; j++)
            getSheet(j).resetView(true);

        updateViewInfos();
        calcEngine.fixupSheets(this, start, end, count);
        sheetsChanged(512);
        // The reset selects a sheet at index 0; inserted beside other sheets, a new sheet starts
        // unselected, so the views keep the sheets they had selected.
        if (getSheetCount() > count)
            for (int j = start; j <= end; j++) {
                // Each new sheet's headless view and every view info leave it unselected.
                getSheet(j).getHeadlessSheetViewInfo().setCloneState(false, false);
                for (int k = viewInfos.getSize(); --k >= 0; )
                    if (viewInfos.getInfo(k) != null)
                        viewInfos.getInfo(k).setSheetSelected(j, false, false);
            }
        decrementCheckRecalc();
    }

    public void insertSheet(WorkbookView view)
            throws CopyPasteException, CellException, ShapeException {
        // Inserts as many sheets as are selected before the active sheet; that index stays active
        // and now holds the first new sheet. The selection must be adjacent.
        BookViewInfo info = BookViewInfo.fromAPI(view);
        if (info.getBook() != this)
            throwBadArgument();
        checkProhibited(0x80000000);
        if (!info.isSelectionAdjacent())
            throw new CopyPasteException(CopyPasteException.eSheetsMustBeAdjacent);
        try {
            int activeIndex = info.getActiveSheetIndex();
            insertSheetsEx(activeIndex, info.getSelectedSheetCount());
            info.setActiveSheet(activeIndex);
        }
        catch (FormulaParseException e) {
            throw new WrappedException(e);
        }
    }

    public void copySheet(int index, WorkbookView view)
            throws CellException {
        BookViewInfo info = BookViewInfo.fromAPI(view);
        if (info.getBook() != this)
            throwBadArgument();
        if (index < 0 || index > 0x7fff)
            throwBadArgument();
        // An index past the end is clamped, so the copies land at the end.
        int start = Math.min(index, getSheetCount());
        Sheet selected[] = new Sheet[info.countSelectedSheets()];
        int l = 0;
        for (int i = 0; i < getSheetCount(); i++)
            if (info.isSheetSelected(i))
                selected[l++] = getSheetImpl(i);

        Sheet activeSheet = info.getActiveSheet();
        // Copies go in sheet order at start, start+1 and so on. Each copy is selected, the active
        // sheet's copy becomes active, and the original is deselected at its index after the
        // insert.
        for (int j = 0; j < selected.length; j++) {
            Sheet sheet = selected[j];
            int target = start + j;
            copySheetImpl(target, sheet, false);
            info.setSheetSelected(target, true);
            if (sheet == activeSheet)
                info.setActiveSheet(target);
            info.setSheetSelected(sheet.sheetIndex, false, false);
        }

        getCalcEngine().checkSupBooks();
        // copies maps each original's index to its copy, so the engine can point formulas in the
        // copies at the other copies.
        Sheet copies[] = new Sheet[getSheetCount()];
        for (int j = 0; j < selected.length; j++)
            copies[selected[j].getSheetNumber()] = getSheetImpl(start + j);

        getCalcEngine().fixupCopySheets(this, this, copies);
    }

    public void copySheet(int index, SelectionRange range)
            throws CellException {
        LockResult result = LockResult.fromAPI(range);
        if (index < 0 || index > 0x7fff || result.getSheetCount() == 0)
            throwBadArgument();
        // The sheets may belong to another book; they are copied in index order, and the map is
        // sized by the source book's sheet count.
        int start = Math.min(index, getSheetCount());
        Sheet toCopy[] = new Sheet[result.getSheetCount()];
        for (int l = 0; l < result.getSheetCount(); l++)
            toCopy[l] = result.getSheet(l);

        Sorter.sort(toCopy, Helpers.getSheetIndexComparator());
        for (int i = 0; i < toCopy.length; i++)
            copySheetImpl(start + i, toCopy[i], false);
        getCalcEngine().checkSupBooks();
        Sheet copies[] = new Sheet[toCopy[0].m_book.getSheetCount()];
        for (int j = 0; j < toCopy.length; j++)
            copies[toCopy[j].getSheetNumber()] = getSheetImpl(start + j);

        getCalcEngine().fixupCopySheets(toCopy[0].m_book, this, copies);
    }

    public Sheet copySheet(int index, Sheet sheet)
            throws FormulaParseException {
        return copySheetImpl(index, sheet, true);
    }

    public Sheet copySheet(int index, Sheet sheet, boolean copyAll)
            throws FormulaParseException {
        return copySheetImpl(index, sheet, copyAll);
    }

    private Sheet copySheetImpl(int index, Sheet source, boolean copyAll)
            throws FormulaParseException {
        String name = source.getName();
        // A taken name gets a free name in the form 'Name (n)'.
        if (findSheet(name) != null) {
            // find a free name of the form "Name (n)"
            String separator = " (";
            String base = name;
            int number = 2;
            // A name ending in '(n)' with n in canonical form continues from n+1 and keeps whether
            // a space came before '('. 'Data (2)' tries 'Data (3)', while 'Data(07)' decodes to 7,
            // fails the canonical test and tries 'Data(07) (2)'.
            if (name.charAt(name.length() - 1) == ')') {
                int open = name.lastIndexOf('(');
                if (open > 0) {
                    String digits = name.substring(open + 1, name.length() - 1);
                    try {
                        int value = Integer.decode(digits);
                        if (Integer.toString(value).equals(digits)) {
                            if (open > 1 && name.charAt(open - 1) == ' ')
                                base = name.substring(0, open - 1);
                            else {
                                base = name.substring(0, open);
                                separator = "(";
                            }
                            number = value + 1;
                        }
                    }
                    catch (Throwable e) {
                    }
                }
            }
            // Names must stay under 32 characters: a candidate too long trims one character off
            // the base and retries with the same number, while a taken candidate moves on to the
            // next number.
            search:
            while (true) {
                String suffix = Integer.toString(number++);
                while (true) {
                    name = base + separator + suffix + ')';
                    if (name.length() < 32) {
                        if (findSheet(name) == null)
                            break search;
                        break;
                    }
                    base = base.substring(0, base.length() - 1);
                }
            }
        }
        insertSheetsEx(index, 1);
        Sheet copy = sheetList.get(index);
        try {
            copy.setName(name);
        }
        catch (Exception e) {
            throw new WrappedException(e);
        }
        // The copy takes its name first, then the contents; with copyAll false the copy is left to
        // Sheet.copyAll's narrower mode.
        copy.copyAll(source, copyAll);
        // The copy starts unselected in every view info.
        for (int i = 0; i < viewInfos.getSize(); i++)
            if (viewInfos.getInfo(i) != null)
                viewInfos.getInfo(i).setSheetSelected(index, false, false);

        return copy;
    }

    public boolean isColWidthInTwips() {
        return colWidthInTwips;
    }

    public void setColWidthInTwips(boolean inTwips) {
        // A call with the current unit changes nothing.
        if (inTwips == colWidthInTwips)
            return;
        colWidthInTwips = inTwips;
        // Each sheet's overall, default and per-run column widths are converted to the new unit
        // through a HeaderSizer built for that sheet's headless view.
        for (int k = 0; k < getSheetCount(); k++) {
            Sheet sheet = sheetList.get(k);
            SheetViewInfo viewInfo = sheet.getHeadlessSheetViewInfo();
            com.mirafen.spreadsheet.HeaderSizer cache = new com.mirafen.spreadsheet.HeaderSizer(3, sheet, viewInfo, viewInfo, false, getTextLayout());
            sheet.m_colInfo.width = (short) cache.convertColWidth(sheet.m_colInfo.width, inTwips);
            sheet.m_colInfo.defaultWidth = (short) cache.convertColWidth(sheet.m_colInfo.defaultWidth, inTwips);
            sheet.m_colInfo.defaultSize = cache.convertColWidth(sheet.m_colInfo.defaultSize, inTwips);
            for (RowColInfo info = sheet.m_colInfo.next; info != null; info = info.next)
                info.width = cache.convertColWidth(info.width, inTwips);

        }

        invalidate(128);
    }

    public void setPaletteEntry(int index, int red, int green, int blue) {
        getPalette().setRGB(index, red, green, blue);
        // Repaints with what 656 after the color changes.
        invalidate(656);
    }

    @Override
    public void shrink() {
        // Each sheet is shrunk first, then the book's own tables.
        for (int k = 0; k < getSheetCount(); k++)
            sheetList.get(k).shrink();

        definedNames.shrink();
        cacheSheets.shrink();
        m_fonts.shrink();
        m_valFormats.shrink();
        m_validationRules.shrink();
        m_formats.shrink();
        super.shrink();
    }

    public void write(Sheet sheet, ObjectOutputStream objectoutputstream, short type)
            throws IOException, CellException {
        try {
            // Any failure becomes CellException 19 with the original as cause.
            EncryptionSettings settings = new EncryptionSettings(type);
            ObjectOutputSink sink = new ObjectOutputSink(objectoutputstream);
            writeX(sheet, sink, settings.getFileFormat(), settings.getWriteContext(document));
            sink.release();
        }
        catch (Exception exception) {
            throw new CellException((short) 19, exception);
        }
    }

    public void write(Sheet sheet, ObjectOutputStream objectoutputstream, EncryptionSettings settings)
            throws IOException, CellException {
        try {
            ObjectOutputSink sink = new ObjectOutputSink(objectoutputstream);
            writeX(sheet, sink, settings.getFileFormat(), settings.getWriteContext(document));
            sink.release();
        }
        catch (Exception exception) {
            throw new CellException((short) 19, exception);
        }
    }

    public boolean writeURL(Sheet sheet, URL url, EncryptionSettings settings)
            throws IOException, CellException {
        UrlConnection connection = new UrlConnection(url);
        return writeToConnection(sheet, connection, settings);
    }

    private boolean writeToConnection(Sheet sheet, UrlConnection connection, EncryptionSettings settings)
            throws IOException, CellException {
        try {
            // Writes, then reads the server's reply before returning; the connection is closed in
            // every case.
            boolean written = write(sheet, connection.getOutputStream(), settings);
            connection.readResultString();
            return written;
        }
        finally {
            connection.disconnect();
        }
    }

    public void transactCommit()
            throws CellException {
        // Keeps the current contents and drops the newest backup; with no transaction open, error
        // 20 follows.
        if (transactionBackup != null) {
            transactDelete();
        } else {
            throwSXException((short) 20);
        }
    }

    public void transactDelete() {
        // Pops the newest backup, relinks the stack to the older one and releases the backup's
        // reference. A backup must exist; transactCommit and transactRollback check that first.
        Book backup = transactionBackup;
        transactionBackup = backup.transactionBackup;
        backup.transactionBackup = null;
        backup.releaseReference();
    }

    public void transactRollback()
            throws CellException {
        if (transactionBackup == null) {
            throwSXException((short) 20);
        }
        // Copies the newest backup's contents back into this book, then pops it.
        copy(transactionBackup);
        transactDelete();
    }

    public void transactStart()
            throws CellException {
        // Makes a never-recalc copy of the book as it is now and holds a reference to it, so it
        // stays in its group. Nested calls stack backups, and each commit or rollback pops one.
        Book backup = new Book(group, true);
        backup.init();
        backup.copy(this);
        backup.addReference();
        backup.transactionBackup = transactionBackup;
        transactionBackup = backup;
    }

    boolean isSupported() {
        return true;
    }

    public TextLayout getTextLayout() {
        TextLayout layout = null;
        // The first listener that returns a layout wins; with no listener the result is null.
        for (int k = 0; k < bookListenerCount; k++)
            if ((layout = bookListeners[k].createTextLayout()) != null)
                break;

        return layout;
    }

    public SharedCellFormat getDefaultFormat() {
        // Each default getter reads slot 0 of its table, as onNewBook fills it.
        return m_formats.getDefaultFormat();
    }

    public Font getDefaultFont() {
        return getFont(0);
    }

    public ValueFormat getDefaultValueFormat() {
        return getValueFormat(0);
    }

    public ValidationRule getDefaultValidationRule() {
        return getValidationRule(0);
    }

    /**
     * Throw exception if any sheets are out of range.
     */
    public void checkSheets(int first, int last)
            throws CellException {
        if (first < 0 || last >= getSheetCount() || first > last) {
            throwBadArgument();
        }
    }

    protected Sheet makeSheet(int sheet, SheetSpec info) {
        // Appends sheets until the index exists: asking for sheet 3 in a one-sheet book appends
        // three.
        while (getSheetCount() <= sheet)
            appendSheet(false);

        return sheetList.get(sheet);
    }

    public int convertColWidth(int width, boolean inTwips) {
        // The width of '0' is measured once with the default font and cached; with no text layout
        // it is estimated as the font height times 0.035, rounded.
        if (zeroCharWidth == -1) {
            Font font = getDefaultFont();
            TextLayout layout = getTextLayout();
            if (layout != null) {
                layout.setFont(font, getGroup(), 100);
                zeroCharWidth = layout.width('0');
                layout.releaseFont();
            } else {
                zeroCharWidth = (int) ((double) font.getHeight() * 0.035D + 0.5D);
            }
        }
        // With zeroCharWidth 7 and a vertical resolution of 96, a width of 2560 converts to twips
        // as 7/256 divided by 96/1440, times 2560, about 1050; without inTwips the factor is
        // inverted.
        return inTwips ? (int) ((((double) zeroCharWidth / 256D) / ((double) getScreenResolutionY2() / 1440D)) * (double) width + 0.5D) : (int) (((double) getScreenResolutionY2() / 1440D) / ((double) zeroCharWidth / 256D) * (double) width + 0.5D);
    }

    /**
     * The collation weight table of the book's group, as its string parsers use it.
     */
    public WeightTableBase getWeightTable() {
        return getGroup() != null ? getGroup().getWeightTable() : WeightTableBase.getWeightTable(null);
    }

    /**
     * The screen's dots per inch across, from the group's screen preferences.
     */
    public int getHorizontalDpi() {
        return getScreenResolutionX2();
    }

    public int getVerticalDpi() {
        return getScreenResolutionY2();
    }

    int getScreenResolutionX2() {
        return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionX();
    }

    int getScreenResolutionY2() {
        return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionY();
    }

    public void setHyperlinkBase(String base) {
        // An empty string is stored as null, so the getter returns null for both.
        hyperlinkBase = base == null || base.length() <= 0 ? null : base;
    }

    public String getHyperlinkBase() {
        return hyperlinkBase;
    }

    public void incrementCheckRecalc() {
        recalcSuspendCount++;
    }

    public void decrementCheckRecalc() {
        recalcSuspendCount--;
    }

    /**
     * True while the suspend count is raised, as while insertSheetsEx sets up new sheets.
     */
    public boolean isNotifySuspended() {
        return recalcSuspendCount > 0;
    }

    public boolean contains(Sheet sheet) {
        // Compares by identity, not by name.
        for (int k = getSheetCount(); --k >= 0; )
            if (sheetList.get(k) == sheet)
                return true;

        return false;
    }

    public boolean contains(DefinedName definedName) {
        for (int k = getDefinedNameCount(); --k >= 0; )
            if (definedNames.getObject(k) == definedName)
                return true;

        return false;
    }

    public void setProtection(boolean useProtection, String passWord, int flags)
            throws CellException, FormulaParseException {
        short pwdHash = 0;
        // The password is converted to the group's code page before hashing; an empty or null
        // password hashes as 0.
        if (passWord != null && passWord.length() > 0) {
            TextConverter codepage = LocaleUtils.getTextConverter(getGroup());
            CharBuffer buffer = new CharBuffer(passWord);
            byte data[] = new byte[passWord.length() * 2];
            pwdHash = PasswordCrypto.encryptPassword(data, codepage.fromUnicode(data, buffer, 0, buffer.m_nLength), false);
        }
        // While protected with a password, the given password must hash the same, or error 64
        // follows, whether protection is being turned on or off.
        if (protectedFlag && protectionPasswordHash != 0 && protectionPasswordHash != pwdHash)
            throw new CellException((short) 64, "Invalid password.");

        protectedFlag = useProtection;
        if (protectedFlag) {
            // Protection flags may not use the low 20 bits (0xfffff).
            if ((flags & 0xfffff) != 0)
                throw new FormulaParseException(SpreadsheetException.eGeneric);
            protectionFlags = flags;
        }
        // The hash is kept only while protected; turning protection off clears it.
        protectionPasswordHash = protectedFlag ? pwdHash : 0;
        modified(true);
        invalidate(0x20000);
    }

    public int suspendProtection() {
        // Packs the state into an int: low 16 bits the hash, top bit protected. A protected book
        // with hash 0x1234 gives 0x80001234, and protection is off until resumeProtection gets
        // that value back.
        int flags = protectionPasswordHash & 0xffff;
        if (protectedFlag)
            flags |= 0x80000000;
        protectedFlag = false;
        protectionPasswordHash = 0;
        return flags;
    }

    public void resumeProtection(long flagsPwdHash) {
        protectionPasswordHash = (short) (int) (flagsPwdHash & 65535L);
        // An int from suspendProtection sign-extends when widened to long, but the test looks at
        // every bit above the low 31, so 0x80001234 still restores protection.
        protectedFlag = (flagsPwdHash & ~0x7fffffffL) != 0L;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public boolean isPasswordProtected() {
        return protectedFlag && protectionPasswordHash != 0;
    }

    public int getProtectionFlags() {
        return protectionFlags;
    }

    public boolean isProhibited(int flags) {
        // Flags count only while the book is protected; an unprotected book prohibits nothing.
        int activeFlags = 0;
        if (protectedFlag)
            activeFlags |= getProtectionFlags();

        return (activeFlags & flags) != 0;
    }

    public void checkProhibited(int flags) throws ShapeException {
        if (isProhibited(flags))
            throw new ShapeException(ShapeException.eBookIsProtected);
    }

    boolean isTabbedText() {
        return undoSaveCopy;
    }

    public BookViewInfo createBookViewInfo(FormulaContext listener) {
        // A new info takes the headless settings and then the highest free slot, after unused
        // infos are purged.
        BookViewInfo info = new BookViewInfo(this, listener);
        if (headlessViewInfo != null)
            info.copy(headlessViewInfo);
        return viewInfos.addInfo(info);
    }

    public int getBookViewInfoCount() {
        return viewInfos.getSize();
    }

    public BookViewInfo getBookViewInfo(int k) {
        return viewInfos.getInfo(k);
    }

    SheetViewInfo getSheetViewInfo(BookViewInfo info, int k) {
        return getSheetImpl(k).getSheetViewInfo(info);
    }

    public void updateViewInfos() {
        // Refreshes every view info that is present, from the last slot to the first.
        for (int k = viewInfos.getSize(); --k >= 0; ) {
            BookViewInfo info = viewInfos.getInfo(k);
            if (info != null)
                info.refresh();
        }

    }

    int nextAppendIndex() {
        return appendIndex++;
    }

    UndoableObject getUndoable() {
        return groupClient;
    }

    public PivotCache makePivotCache() {
        return getPivotGroupImpl().addCache();
    }

    public PivotCache getPivotCache(int k) {
        return getPivotGroupImpl().getRWPivotCache(k);
    }

    public void removePivotCache(PivotCache cache) {
        getPivotGroupImpl().remove(cache);
    }

    public int getPivotCacheCount() {
        // Answers 0 without creating the pivot group.
        return hasPivotGroup() ? getPivotGroupImpl().getCacheCount() : 0;
    }

    public void setMacroZipItem(WorkbookReader.ZipArchiveItem zipitem) {
        macroZipItem = zipitem;
    }

    public WorkbookReader.ZipArchiveItem getMacroZipItem() {
        return macroZipItem;
    }

    public void setThemeContent(String newThemeContent) {
        themeContent = newThemeContent;
    }

    public String getThemeContent() {
        return themeContent;
    }

    public void setConnectionTarget(String newConnectionTarget) {
        connectionTarget = newConnectionTarget;
    }

    public String getConnectionTarget() {
        return connectionTarget;
    }

    public ArrayList getPreserveRelTarget() {
        if (preserveRelTargets == null) {
            preserveRelTargets = new ArrayList<>();
        }
        return preserveRelTargets;
    }

    public FileVersion getFileVersion() {
        // Made with its defaults on first request unless setFileVersion supplied one.
        if (fileVersion == null) {
            fileVersion = new FileVersion();
            return fileVersion;
        } else {
            return fileVersion;
        }
    }

    public void setFileVersion(FileVersion version) {
        fileVersion = version;
    }

    public CalcPr getCalcPr() {
        // Made with its defaults on first request; later calls return the same object.
        if (calcPr == null) {
            calcPr = new CalcPr();
            return calcPr;
        } else {
            return calcPr;
        }
    }

    public ArrayList getTableNamesList() {
        if (tableNames == null) {
            tableNames = new ArrayList<>();
        }
        return tableNames;
    }
}
