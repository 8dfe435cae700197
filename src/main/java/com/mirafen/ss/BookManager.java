/*
 * Keeps one manager per cell group, which holds that group's open books, finds them by name, and
 * creates the group's calc engine on first use. The engine is a FormulaEngine, or a ParserContext
 * if constructing that throws. Many of the manager's own CalcEngine methods forward to that engine
 * once it exists. The nested Clipboard tracks one cut or copy area on a sheet. It runs a loop on
 * the group's thread pool that keeps redrawing the marked rows, and it stops when the operation is
 * cancelled or the view reports a change. removeBook ties the two together: it cancels the
 * clipboard if it marks the removed book, then tells the engine to invalidate supporting books and
 * schedule a collection.
 */
package com.mirafen.ss;

import calc.FormulaEngine;
import app.filter.Database;
import data.FilterProducer;
import app.formula.ParserContext;
import app.formula.SupBook;
import app.sheet.ui.ClipboardManager;

import com.mirafen.util.Array;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.GroupLocal;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NotImplementedException;
import com.mirafen.util.SharedCopyable;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueArray;
import com.mirafen.util.WeightTableBase;

/**
 * Implements CalcEngine itself. The forwarding methods check that calcEngine is set and is not
 * this manager, so a manager whose engine is itself never calls back into itself.
 */
public class BookManager extends SharedCopyable implements CalcEngine
{
    /**
     * Holds one pending cut or copy. mode, state and sheet are written only inside
     * synchronized(this), and run waits on this same monitor, so cut, copy and cancel wake the
     * loop through notify.
     */
    public final class Clipboard implements Runnable {
        /**
         * Set to 0 when nothing is marked, 1 after copy and 2 after cut. The loop in run keeps
         * going only while mode is positive.
         */
        private short mode = 0;

        private Sheet sheet;

        private SSView view;

        /**
         * Reused for every operation and overwritten in place by area.set, so the getters always
         * describe the latest marked rectangle.
         */
        private TArea area = new TArea();

        /**
         * Set to 0 when an operation starts and to -1 by cancel. run flips it between 0 and 1 on
         * each tick. While it is negative, the loop waits with no timeout.
         */
        private int state = 0;

        /**
         * Cleared each time a new loop is scheduled. run leaves its loop and skips ticks when it
         * is true.
         */
        private boolean stopped = false;

        /**
         * True from the moment run is handed to the thread pool until run's finally block. It
         * keeps startOperation from scheduling a second loop.
         */
        private boolean running = false;

        public short getMode() {
            return mode;
        }

        /**
         * Returns null when no operation is pending, because cancel clears sheet.
         */
        public Book getBook() {
            return sheet != null ? sheet.m_book : null;
        }

        public Sheet getSheet() {
            return sheet;
        }

        public int getRow1() {
            return area.getRow1();
        }

        public int getCol1() {
            return area.getCol1();
        }

        public int getRow2() {
            return area.getRow2();
        }

        public int getCol2() {
            return area.getCol2();
        }

        public int getNrRows() {
            return area.getNrRows();
        }

        public int getNrCols() {
            return area.getNrCols();
        }

        public int getState() {
            return state;
        }

        protected SSView getView() {
            return view;
        }

        protected void setView(SSView view) {
            this.view = view;
        }

        public void cut(Sheet sheet, int row1, int col1, int row2, int col2) {
            startOperation((short) 2, sheet, row1, col1, row2, col2);
        }

        public void copy(Sheet sheet, int row1, int col1, int row2, int col2) {
            startOperation((short) 1, sheet, row1, col1, row2, col2);
        }

        /**
         * The state check outside the lock is a quick exit when already cancelled (state is -1).
         * Example after copy: listeners are told, mode becomes 0, state becomes -1, the marked
         * rows are redrawn, sheet is cleared and the loop is woken.
         */
        public void cancel() {
            if (state >= 0)
                synchronized (this) {

                    // Book listeners are told only when an operation was actually active.
                    if (mode != 0)
                        endBookClipboards();

                    mode = 0;
                    state = -1;

                    // Must run before sheet is nulled. endClipboard does nothing without a sheet,
                    // and the old marking would then stay drawn.
                    endClipboard();

                    sheet = null;

                    // Wakes run so that it sees mode 0 and leaves its loop.
                    if (running)
                        this.notify();
                }
        }

        /**
         * Java monitors are reentrant, so calling cancel while holding this lock is fine. Any
         * earlier operation is cancelled before the new sheet and area are recorded.
         */
        private void startOperation(short newMode, Sheet newSheet,
                int row1, int col1, int row2, int col2) {
            synchronized (this) {

                if (state >= 0)
                    cancel();

                mode = newMode;
                sheet = newSheet;
                area.set(row1, col1, row2, col2);

                state = 0;

                // When no loop is running, a new one is queued on the group's thread pool. When
                // one is already running, the notify below wakes it instead, since after a cancel
                // it may be waiting with no timeout.
                if (!running) {
                    stopped = false;
                    running = true;
                    getGroup().useThreadPool();
                    getGroup().getThreadPool().invokeLater(this);
                }

                this.notify();

                // Draws the new marking at once, without waiting for the first tick.
                endClipboard();
            }
        }        

        // Toggles the state and redraws the marked rows every 225 ms until the operation ends.
        public void run() {
            // wait releases this monitor, so cut, copy and cancel can run between ticks. count
            // counts only the ticks that got the group lock.
            synchronized (this) {
                int count = 0;

                try {
                    while (!stopped && mode > 0) {

                        // Repeats the wait while the operation is cancelled (state negative) but a
                        // mode is still set. It leaves once mode drops to 0 or state is
                        // non-negative again.
                        do {
                            if (!(state < 0))
                                super.wait(225L);
                            else
                                super.wait();
                        }
                        while (state < 0 && mode > 0);

                        // If the group lock is not free, the tick is skipped: state is not flipped
                        // and count does not grow.
                        if (!stopped && getGroup().canGetLock()) {
                            try {
                                state ^= 1;
                                endClipboard();

                                count++;

                                // The view is checked only on ticks 3, 6, 9 and so on, roughly
                                // every 675 ms at the 225 ms wait.
                                if (count % 3 == 0)
                                    if (viewChanged()) {
                                        // Setting mode to 0 first makes cancel skip
                                        // endBookClipboards, and it also ends the outer loop after
                                        // this tick.
                                        mode = 0;
                                        cancel();
                                    }

                            } finally {
                                // Matches the successful canGetLock above. It sits in finally so
                                // an exception from redrawing cannot leave the group locked.
                                getGroup().releaseLock();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                } finally {
                    // An interrupt ends the loop silently. Clearing running here lets the next cut
                    // or copy schedule a fresh loop.
                    running = false;
                }
            }
        }

        /**
         * The view's adapter (a ViewAdapter) must have a clipboard adapter that is a
         * ClipboardManager, or the casts throw ClassCastException. With no view, nothing counts as
         * a change.
         */
        private boolean viewChanged() {
            if (view != null)
                return ((ClipboardManager)
                    view.getAdapter().
                        getClipboardAdapter()).isChanged();
            return false;
        }

        /**
         * Redraws rows row1 through row2 of the marked sheet. The redraw is bracketed by the
         * book's increment and decrement of its recalc check.
         */
        private void endClipboard() {
            if (sheet != null) {
                sheet.m_book.incrementCheckRecalc();
                TArea a = this.area;
                sheet.updateRows(a.getRow1(), a.getRow2(), false, false, false);
                sheet.m_book.decrementCheckRecalc();
            }
        }

        /**
         * Only books that report isInited have their listeners told. The first bookListenerCount
         * entries of bookListeners are each called in index order.
         */
        private void endBookClipboards() {
            Book book = getBook();
            if (book != null && book.isInited())
                for (int t = 0; t < book.bookListenerCount; t++)
                    book.bookListeners[t].endClipboard();
        }
    }

    /**
     * The group this manager serves. It supplies string parsers, the thread pool and the lock used
     * by Clipboard.
     */
    CellGroup group;

    /**
     * The open books, held as Book objects and compared by identity in contains, findBook and
     * removeBook.
     */
    Array books;

    /**
     * Returned unchanged by getCurrentBookListener.
     */
    FormulaContext bookListener;

    /**
     * The most recent CopyInfo created by getNullCopyInfo.
     */
    CopyInfo copyInfo;    

    public Clipboard clipboard = new Clipboard();

    /**
     * initialValue builds a manager for a group the first time that group is looked up through
     * instances. getInstance reads it back.
     */
    private static GroupLocal instances = new GroupLocal() {
        @Override
        protected Object initialValue(final CellGroup group) {
                return new BookManager(group);
        }
    };

    /**
     * volatile so that the unlocked read in getCalcEngine sees an engine only after init has
     * finished, since assignment comes after init.
     */
    volatile CalcEngine calcEngine;

    private BookManager(final CellGroup group) {
        this.group = group;
        this.books = new Array(Book.class);
    }

    /**
     * A manager is not created through the copy mechanism, and it copies only onto itself (the
     * books of one manager share it): both hooks throw otherwise.
     */
    @Override
    protected Copyable sharedNewInstance(final ComputeContext g) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(final CopySource source, final ComputeContext g) {
        if (source == this) {
            // the books of one manager share it: copying it onto itself keeps it
            super.sharedCopy(source, g);
            return;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * After the base copy, this manager's engine is handed the source's engine. Calling
     * getCalcEngine on the source may create that engine. The cast requires the source to be a
     * BookManager.
     */
    @Override
    protected void copyFrom(final CopyableBase oSource, final ComputeContext g, final boolean bExcept) {
        super.copyFrom(oSource, g, bExcept);

        if (this.calcEngine != null)
            this.calcEngine.setDstCopy(((BookManager)oSource).getCalcEngine(), g);
    }

    static BookManager getInstance(final CellGroup group) {
        return (BookManager) BookManager.instances.get(group);
    }

    /**
     * Borrows a parser from the group, then gives it back after the search. findBook(StringParser)
     * does the matching.
     */
    public Book findBook(final String name) {
        final StringParser parser = group.getStringParser(name);
        final Book book = findBook(parser);
        group.release(parser);

        return book;
    }

    /**
     * Scans from the last book down to index 0 and compares by identity, so an equal but distinct
     * Book is not found.
     */
    public boolean contains(final Book book) {
        int count = this.books.getSize();

        while (count-- > 0)
            if (book == getBook(count))
                return true;

        return false;
    }

    /**
     * Returns the first match in book order, or null. Books with m_bNeverRecalc set are never
     * returned. The loop runs iPrevPri as 1 and then 0, so matchesBookName gets true on the first
     * pass and false on the second.
     */
    public Book findBook(final StringParser parser) {
        final int count = this.books.getSize();

        // Two passes: first with the flag set, then without it.
        for (int iPrevPri = 2; iPrevPri-- > 0;)
            for (int t = 0; t < count; t++) {
                final Book book = getBook(t);

                if (book.m_bNeverRecalc)
                    continue;

                if (book.matchesBookName(parser, iPrevPri > 0) )
                    return book;
            }

        return null;
    }

    public Book getBook(final int index) {
        return (Book) this.books.getObject(index);
    }

    /**
     * Appends without a duplicate check. A book added twice is listed twice, and removeBook takes
     * out only the first copy.
     */
    void addBook(final Book book) {
        this.books.add(book);
    }

    public int getBookCount() {
        return this.books.getSize();
    }

    public FormulaContext getCurrentBookListener() {
        return this.bookListener;
    }

    /**
     * The clipboard is cancelled first so its loop stops redrawing rows of the book being removed.
     * Only the first entry identical to book is deleted. The engine is then told to invalidate
     * supporting books and schedule a collection.
     */
    void removeBook(final Book book) {
        if (this.clipboard.getBook() == book)
            this.clipboard.cancel();

        for (int t = 0; t < this.books.getSize(); t++)
            if (book == getBook(t)) {
                this.books.delete(t, 1);
                break;
            }

        invalidateSupBooks();

        scheduleGC();
    }

    /**
     * Double-checked creation. The lock is the class object, so engine creation is serialized
     * across all groups' managers. Catching Throwable also covers errors thrown while constructing
     * FormulaEngine, and a ParserContext is used instead. init runs before the engine is
     * published.
     */
    public final CalcEngine getCalcEngine() {
        if(this.calcEngine != null)
            return this.calcEngine;
        
        synchronized(getClass()) {
            if(this.calcEngine == null) {
                CalcEngine engine;
                try {
                    engine = new FormulaEngine();
                } catch(final Throwable tr) {
                    engine = new ParserContext();
                }
                engine.init(this, this.group);
                this.calcEngine = engine;
            }
        }
        
        return this.calcEngine;
        
    }

    public void checkGC(final boolean excessPermGen) {
    }
    
    /**
     * Forwards only when an engine exists and is not this manager; otherwise it does nothing. The
     * same check guards the other forwarding methods below.
     */
    public void checkSupBooks() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.checkSupBooks();
    }
    public void checkSharedFields() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.checkSharedFields();
    }
    public void checkEverything() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.checkEverything();
    }

    public void checkRecalc(final Book book, final boolean bStart, final boolean bDirty) throws InterruptedException {
    }

    public void checkInvokeLater(final Book book) {
    }
    
    public FormulaResult evaluate(final Formula formula, final Sheet sheet,
        final int iExternalRow, final int iExternalCol, final boolean global) {
        return null;
    }

    public FormulaResult evaluate(final Formula formula, final Sheet sheet,
        final int iExternalRow, final int iExternalCol, final boolean global, final boolean recalc) {
        return null;
    }

    public FormulaResult evaluate(final String formula, final Sheet sheet, final int iExternalRow,
        final int iExternalCol, final boolean global, final LocaleInfo locale) {
        return null;
    }

    public FormulaResult evaluate(final Formula formula, final Sheet sheet, final FormulaContext fc) {
        return null;
    }

    public FormulaResult evaluate(final Formula formula, final Sheet sheet, final IndexTokenSource tokenIndex) {
        return null;
    }

    public void fixup(final Book book, final int row1, final int col1, final int row2, final int col2, final int rowOffset,
        final int colOffset, final Book fromBook, final int newRow1, final int newCol1, final int newRow2,
        final int newCol2, final int rowInsert, final int colInsert, final int cascadedChanges) {
    }

    public void fixupRefsTo(final DefinedName name) {
    }

    public void fixupSheets(final Book book, final int[] newSheetIndexes) {
    }

    public void fixupSheets(final Book book, final int offset, final int index, final int count) {
    }

    public void fixupCopySheets(final Book dstBook, final Book srcBook, final Sheet[] srcSheets) {
    }

    public void gc() {
    }

    /**
     * Each call creates a new factory.
     */
    public SheetCell.Factory getCellFactory() {
        return new SheetCell.Factory();
    }

    /**
     * Returns a plain SheetCell for the sheet and format. The row, column and formula are not
     * used.
     */
    public SheetCell getFormulaCell(final Sheet sheet, final SharedCellFormat format, final int row, final int col,
                final Formula formula) {
        return new SheetCell(sheet, format);
    }

    public String getFunctionName(final int index, final short pageName) {
        return null;
    }

    /** The array constant formula of the engine that getCalcEngine makes. */
    public Formula arrayToFormula(final com.mirafen.util.ConstantArray array) {
        return getCalcEngine().arrayToFormula(array);
    }

    public Extractor getReader(final Book book, final short readerType, final boolean refChanged) {
        return null;
    }

    /**
     * Each call wraps the given book in a new RelatedBooks.
     */
    public RelatedBooks getRelatedBooks(final Book book) {
        return new RelatedBooks(book);
    }

    public FormulaResult getValue() {
        return null;
    }

    public FormulaWriter getWriter(final Book book, final short writerType, final boolean refChanged) {
        return null;
    }

    public void init(final BookManager manager, final CellGroup group) {
    }

    public void invalidateOrder(final Book book) {
    }

    public void invalidateRecalc(final Book book) {
    }

    /**
     * Called from removeBook after a book is taken out of the list. Without an engine this is a
     * no-op.
     */
    public void invalidateSupBooks() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.invalidateSupBooks();
    }

    public boolean isNeedsRecalc(final Book book) {
        return false;
    }

    public Formula numberToFormula(final double value) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    public Formula areaToFormula(final TArea area) {
        throw new NotImplementedException();
    }
    public Formula areaToFormula(final Sheet sheet, final Book book, final TArea area) {
        throw new NotImplementedException();
    }

    public Formula nameToFormula(final DefinedName name) {
        throw new NotImplementedException();
    }
    public Formula nameToFormula(final Book sourceBook, final Book currentBook, final DefinedName name) {
        throw new NotImplementedException();
    }

    public Formula rangeToFormula(final Book book, final LockResult area) {
        throw new NotImplementedException();
    }

    public Formula regionToFormula(final AreaProvider settings) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }
    public Formula regionToFormula(final Sheet sheet, final Book book, final AreaProvider settings) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    public Formula valueToFormula(final CellValue value) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    public Formula arrayToFormula(final ValueArray array) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    public Formula parse(final String text, final Book book, final Sheet sheet, final int getSheetRow,
        final int getSheetColumn, final int formulaFlags, final short[] tableIndex,
                final LocaleInfo locale) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }
    public Formula parse(final StringParser parser, final Book book, final Sheet sheet,
        final int getSheetRow, final int getSheetColumn, final int formulaFlags, final short[] tableIndex,
                final LocaleInfo locale) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }
    public Formula parse(final StringParser parser, final TableReferenceResolver resolver, final Book book, final Sheet sheet,
        final int getSheetRow, final int getSheetColumn, final int formulaFlags, final short[] tableIndex,
                final LocaleInfo locale) throws FormulaParseException {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }    
    public Formula parse(final CharBuffer buffer, final Book book, final Sheet sheet,
        final int getSheetRow, final int getSheetColumn, final int formulaFlags,
        final short[] tableIndex, final LocaleInfo locale) throws FormulaParseException {
                throw new FormulaParseException(FormulaParseException.eBadFormula);
    }
    public Formula parse(final CharBuffer formulaBuffer, final Book book, final FormulaContext editContext,
        final short[] referenceNameIndex, final LocaleInfo locale)
                throws FormulaParseException {
                throw new FormulaParseException(FormulaParseException.eBadFormula);
    }
    
    public void recalc(final Book book, final boolean needsDependees, final boolean forceNoReset) throws InterruptedException {}

    public void recalc(final Sheet sheet, final int row, final int col) {
    }

    public void release(final FormulaResult value) {
    }

    public void release(final SheetCell cell) {
    }

    public void release(final Extractor reader) {
    }

    public void release(final FormulaWriter writer) {
    }

    /**
     * Called last in removeBook. It does nothing until an engine has been created.
     */
    public void scheduleGC() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.scheduleGC();
    }

    public CharBuffer unparse(final boolean resolve, final Formula formula, final Book book, final Sheet sheet,
        final int row, final int column, final LocaleInfo locale) {
        return null;
    }

    public CharBuffer unparse(final Formula formula, final Book book, final Sheet sheet, final int row, final int column,
        final LocaleInfo locale) {
        return null;
    }

    public CharBuffer unparse(final Formula formula, final Book book, final Sheet sheet, final int row, final int column,
        final LocaleInfo locale, final int parseSettings) {
        return null;
    }

    public CharBuffer unparse(final Formula formula, final Book book, final Sheet sheet, final int row,
        final int column, final LocaleInfo locale, final int parseSettings, final FormulaToken range) {
        return null;
    }

    public CharBuffer unparse(final Formula formula, final Book book, final FormulaContext fc, final LocaleInfo locale) {
        return null;
    }

    public Formula parse(final CharBuffer formulaBuffer, final Book book, final IndexTokenSource tokenIndex,
        final short[] referenceNameIndex, final LocaleInfo locale)
                throws FormulaParseException {
                throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    public CharBuffer unparse(final Formula formula, final Book book, final IndexTokenSource tokenIndex, final LocaleInfo locale) {
        return null;
    }
    public void invalidateSharedFields() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.invalidateSharedFields();
    }
    public void invalidateSharedGroupings() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.invalidateSharedGroupings();
    }
    public void invalidateSharedVirtualNames() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.invalidateSharedVirtualNames();
    }
    public void invalidateAllDataExtensions() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.invalidateAllDataExtensions();
    }
    public void setEverythingToUnused() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.setEverythingToUnused();
    }

    /**
     * Each of these three returns the given source unchanged.
     */
    public NameSource makeNewFieldSource(final NameSource nrSource) {
        return nrSource;
    }
    public NameSource makeNewGroupingSource(final NameSource nrSource) {
        return nrSource;
    }
    public NameSource makeNewVirtualNameSource(final NameSource nrSource) {
        return nrSource;
    }
    
    public NameResolver[] getUsedVirtualReferences() {
        return null;
    }
    
    /**
     * The begin and end calls are forwarded separately, so an engine created between them sees
     * only the end call.
     */
    public void beginResolveDataExtensions(final NameResolver.BuilderListener nrListener, final NameSource backingDbSource, final NameSource metaDbSource,
            final NameSource defaultDbSource) {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.beginResolveDataExtensions(nrListener, backingDbSource, metaDbSource, defaultDbSource);
    }
    public void endResolveDataExtensions() {
        if(this.calcEngine != null && this.calcEngine != this)
            this.calcEngine.endResolveDataExtensions();
    }
    public boolean isResolvingDataExtensions() {
        return false;
    }

    public void beginDataExtensionFixup(final NameSource backingDbSource, final NameSource metaDbSource, final NameSource defaultDbSource) {        
    }    
    public void endDataExtensionFixup() {
    }
    public boolean isFixingUpDataExtensions() {
        return false;
    }

    public SheetReference getConsolidationRange(final Sheet sheet, final Formula formula, final boolean sumFunctions, final boolean averageFunctions) {
        throw new NotImplementedException();
    }
    public SheetReference getConsolidationRange(final Book book, final String sheet, final TArea range) {
        throw new NotImplementedException();
    }
    
    /**
     * Unlike arrayToFormula, this does not create the engine. Until something calls getCalcEngine,
     * every character is rejected as a name start.
     */
    public final boolean isValidNameFirstChar(final WeightTableBase wt, final short iChar) {
        if(this.calcEngine != null)
            return this.calcEngine.isValidNameFirstChar(wt, iChar);
        return false;
    }
    /**
     * As above, every character is rejected until an engine exists.
     */
    public final boolean isValidNameChar(final WeightTableBase wt, final short iChar) {
        if(this.calcEngine != null)
            return this.calcEngine.isValidNameChar(wt, iChar);
        return false;
    }
    public UndoableEdit getUndoableBookEdit(final Book book) {
        return null;
    }
    public UndoableEdit getUndoableSheetEdit(final Book book, final LockResult area) {
        return null;
    }
    public Database createDatabase() {
        return null;
    }
    public FilterProducer createFilterProducer() {
        return null;
    }
    /**
     * The same group that was passed to the constructor. Clipboard uses it for the lock and the
     * thread pool.
     */
    public CellGroup getGroup() {
        return this.group;
    }
    /**
     * A copy info of no copy between books, made anew on each call: CopyInfo.reset clears only
     * the cell pair, and copies recorded by an earlier user must not be handed to the next.
     */
    public final CopyInfo getNullCopyInfo() {
        this.copyInfo = new CopyInfo();
        return this.copyInfo;
    }

    public SupBook makeExternalBook() {
        return null;
    }
    public SupBook addExternalBook(SupBook ourBooks, Book book) {
        return null;
    }
}
