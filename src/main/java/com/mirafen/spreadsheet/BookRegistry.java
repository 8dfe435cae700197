/*
 * Keeps the open books of one CellGroup in a list and finds, adds and removes them; forGroup
 * returns the registry that the instances holder supplies for a group. A nested Clipboard records
 * a cut or copy area on a sheet. It then schedules itself on the group's thread pool, where it
 * flips its state under the group lock and redraws the affected rows. Removing a book cancels a
 * clipboard that points into that book. getCalcEngine loads the first engine class it can and
 * falls back to the registry itself, whose CalcEngine methods mostly return null, do nothing or
 * throw. The check, invalidate and GC methods pass their calls on only to a separately loaded
 * engine.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.Array;
import com.mirafen.util.ArrayLiteral;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.FormulaContext;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ServiceBase;
import com.mirafen.util.StringParser;
import com.mirafen.util.ThreadLocalValue;
import com.mirafen.util.UndoContext;
import com.mirafen.util.UnsupportedFeature;

import com.mirafen.ss.AreaProvider;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.FormulaWriter;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.NameSource;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
/**
 * Registry of the open books in one CellGroup. It also serves as a do-nothing CalcEngine when
 * no other engine class can be loaded.
 */
public class BookRegistry extends ServiceBase implements CalcEngine
{
	/**
	 * Group this registry serves; it also supplies the string parsers, the lock and the thread
	 * pool used below.
	 */
	CellGroup group;
	
	/**
	 * Open books in insertion order; lookups compare entries by identity, and addBook does not
	 * check for duplicates.
	 */
	Array			books;
	com.mirafen.ss.FormulaContext	bookListener;

	/**
	 * One clipboard per registry; removeBook cancels it when its sheet belongs to the book being
	 * removed.
	 */
	Clipboard clipboard = new Clipboard();
	
	/**
	 * Its initialValue override builds a new registry bound to the group it is asked for, and
	 * forGroup casts what it returns.
	 */
	private static ThreadLocalValue instances = new ThreadLocalValue()
	{
		@Override
		protected Object initialValue(CellGroup group)
		{
			return new BookRegistry(group);
		}
	};

	private BookRegistry(CellGroup group)
	{
		this.group = group;
		books = new Array(Book.class);
	}

	/**
	 * Neither source hook is supported by the registry, so any call fails at once.
	 */
	protected CopyableNode createSource(UndoContext context)
	{
		throw new UnsupportedOperationException();
	}
	
	protected void fillSource(ArrayValue value, UndoContext context)
	{
		throw new UnsupportedOperationException();
	}

	static BookRegistry forGroup(CellGroup group)
	{
		return (BookRegistry)instances.get(group);
	}
	
	/**
	 * mode is 0 when idle, 1 after copy and 2 after cut. state is -1 once cancelled; otherwise it
	 * is 0 or 1, and each run that gets the group lock flips it. start, run and the body of cancel
	 * change the fields while holding this clipboard's monitor.
	 */
	final class Clipboard implements Runnable
	{
		private short		mode = 0;
		private Sheet		sheet;
		private SSView		view;
		private TArea		area = new TArea();
		private int			state = 0;
		private boolean		paused = false;
		private boolean		queued = false;

		public short getMode()
		{
			return mode;
		}
		
		public Book getBook()
		{
			// Null before the first cut or copy and after cancel has cleared the sheet.
			return (sheet != null) ? sheet.m_book : null;
		}

		public Sheet getSheet()
		{
			return sheet;
		}

		/**
		 * The bounds come from the area last set by start; cancel does not reset it, so these
		 * getters still report the old area after cancelling.
		 */
		public int getRow1()
		{
			return area.getRow1();
		}

		public int getCol1()
		{
			return area.getCol1();
		}

		public int getRow2()
		{
			return area.getRow2();
		}

		public int getCol2()
		{
			return area.getCol2();
		}

		public int getNrRows()
		{
			return area.getNrRows();
		}

		public int getNrCols()
		{
			return area.getNrCols();
		}

		public int getState()
		{
			return state;
		}

		protected SSView getView()
		{
			return view;
		}

		protected void setView(SSView view)
		{
			this.view = view;
		}

		public void cut(Sheet sheet, int row1, int col1, int row2, int col2)
		{
			// Mode 2 marks a cut; copy goes through the same start path with mode 1.
			start((short) 2, sheet, row1, col1, row2, col2);
		}

		public void copy(Sheet sheet, int row1, int col1, int row2, int col2)
		{
			start((short) 1, sheet, row1, col1, row2, col2);
		}

		public void cancel()
		{
			// A second cancel after state is already negative changes nothing; a fresh clipboard
			// with state 0 still runs the body, but with mode 0 it skips endClipboard.
			if (state >= 0)
			{
				synchronized (this)
				{
					if (mode != 0)
					{
						// Book listeners are told of the end only when a cut or copy was active.
						endClipboard();
					}

					mode = 0;
					state = -1;
					// The redraw must come before sheet is cleared, because refreshSheet needs the
					// sheet to find the rows to repaint.
					refreshSheet();
					sheet = null;

					// Wakes a thread waiting on this clipboard's monitor while a run is still
					// scheduled.
					if (queued)
					{
						notify();
					}
				}
			}
		}

		private void start(short mode, Sheet sheet, int row1, int col1,
			int row2, int col2)
		{
			synchronized (this)
			{
				// An active cut or copy is cancelled first, so its rows are redrawn and its
				// listeners told before the new area replaces it; the monitor is reentrant, so
				// cancel can lock it again here.
				if (state >= 0)
				{
					cancel();
				}

				this.mode = mode;
				this.sheet = sheet;
				area.set(row1, col1, row2, col2);
				// Resetting state to 0 after cancel set it to -1 is what lets run act again.
				state = 0;

				// Only one run is scheduled at a time; queued stays true until that run starts.
				if (!queued)
				{
					paused = false;
					queued = true;

					// useThreadPool is called on the group before getThreadPool and invokeLater
					// hand this clipboard to the pool.
					BookRegistry.this.getGroup().useThreadPool();
					BookRegistry.this.getGroup().getThreadPool().invokeLater(this);
				}

				notify();

				// The rows of the new area are repainted at once, without waiting for a run.
				refreshSheet();
			}
		}

		public void run()
		{
			Clipboard clipboard = this;

			synchronized (clipboard)
			{
				// Each run toggles at most once; clearing queued lets the next start schedule another.
				queued = false;

				// Does nothing unless the clipboard is active and the group lock is free.
				if (state < 0 || paused || !group.canGetLock())
				{
					return;
				}

				// XOR with 1 turns 0 into 1 and 1 into 0. Example: after copy, state is 0 and the
				// first run that gets the lock makes it 1. A cancel in between sets -1, so run
				// returns above without a change.
				state ^= 1;
				refreshSheet();
				// Pairs with the successful canGetLock check and happens after the repaint, while
				// this run still holds the clipboard's monitor.
				group.releaseLock();
			}
		}

		private void refreshSheet()
		{
			// Redraws the rows covered by the clipboard area.
			if (sheet != null)
			{
				// The increment and decrement bracket the row update and must stay paired on the
				// book.
				sheet.m_book.incrementCheckRecalc();

				// Only the row span of the area, row1 to row2, is passed to updateRows.
				TArea area = this.area;
				sheet.updateRows(area.getRow1(), area.getRow2(), false, false,
					false);

				sheet.m_book.decrementCheckRecalc();
			}
		}

		private void endClipboard()
		{
			Book book = getBook();

			// Listeners are reached only for a book that reports itself inited; the listener count
			// is read again on each pass.
			if (book != null && book.isInited())
			{
				for (int i = 0; i < book.getBookListenerCount(); i++)
				{
					book.getBookListener(i).endClipboard();
				}
			}
		}
	}

	/**
	 * Borrows a parser from the group for the name and hands it back through group.release once
	 * the search returns.
	 */
	public Book findBook(String name)
	{
		StringParser stringParser = group.getStringParser(name);
		Book book = findBook(stringParser);
		group.release(stringParser);
		return book;
	}

	public boolean contains(Book book)
	{
		// Scans from the last book down and compares by identity, so an equal but distinct Book
		// object is not found.
		for (int i = books.getSize(); i-- > 0;)
		{
			if (book == getBook(i))
			{
				return true;
			}
		}

		return false;
	}

	public Book findBook(StringParser title)
	{
		// Makes two passes over all books, first with max true and then with max false. A book
		// that matches only in the second pass is returned only if no book matched in the first.
		// Books with m_bNeverRecalc set are skipped in both passes.
		for (boolean max = true;; max = false)
		{
			for (int i = 0, count = books.getSize(); i < count; i++)
			{
				Book book = getBook(i);

				if (!book.m_bNeverRecalc && book.matchesBookName(title, max))
				{
					return book;
				}
			}

			if (!max)
				break;
		}

		return null;
	}

	public Book getBook(int nIndex)
	{
		return (Book)books.getObject(nIndex);
	}

	void addBook(Book book)
	{
		books.add(book);
	}

	public int getBookCount()
	{
		return books.getSize();
	}

	public com.mirafen.ss.FormulaContext getCurrentBookListener()
	{
		return bookListener;
	}

	void removeBook(Book book)
	{
		// The clipboard is cancelled while the book is still in the list, so its rows are redrawn
		// and its listeners told first.
		if (clipboard.getBook() == book)
		{
			clipboard.cancel();
		}

		// Only the first identical entry is deleted; if the book is not in the list, the list is
		// left unchanged.
		for (int i = 0; i < books.getSize(); i++)
		{
			if (book == getBook(i))
			{
				books.delete(i, 1);
				break;
			}
		}

		// Both calls reach an engine only if getCalcEngine has already loaded a separate one.
		invalidateSupBooks();

		scheduleGC();
	}

	public final CalcEngine getCalcEngine()
	{
		// Fast path once this registry has an engine; the rest runs under the class lock, which
		// all registries share.
		if (calcEngine != null)
			return calcEngine;

		synchronized (getClass())
		{
			// engineClass is static, so the class search happens once for all registries. Each
			// candidate is tried in order, and any failure to load one is ignored.
			if (engineClass == null)
			{
				for (int i = 0; i < candidateNames.length; i++)
				{
					try
					{
						engineClass = getMapperClass(candidateNames[i]);
						break;
					}
					catch (Throwable t)
					{
					}
				}
				
				// When no candidate loads, the registry's own class is stored, so later calls skip
				// the search and use the fallback.
				if(engineClass == null)
				{
					engineClass = this.getClass();
				}
			}

			// A separate engine is built per registry. If construction throws, calcEngine stays
			// null and the fallback below applies; if init throws, the constructed engine is kept.
			if (engineClass != getClass())
			{
				try
				{
					calcEngine = (CalcEngine)engineClass.newInstance();
					calcEngine.init(this, group);
				} catch (Throwable t) {}
			}
			
			// From here on calcEngine is never null for this registry.
			if (calcEngine == null)
			{
				calcEngine = this;
			}
		}

		return calcEngine;
	}

	static String[] candidateNames = { "Z.I", "I.H" };
	
	static Class engineClass;

	/**
	 * Null until the first getCalcEngine call, and equal to this when the registry acts as its own
	 * engine.
	 */
	CalcEngine calcEngine;
	
	CopyContext copyInfo;

	/**
	 * As fallback engine, the GC, recalc and invoke-later hooks do nothing.
	 */
	public void checkGC(boolean matched)
	{
	}

	public void checkRecalc(Book book, boolean recheck, boolean clearDep)
		throws InterruptedException
	{
	}

	public void checkSupBooks()
	{
		// The call is passed on only to a separately loaded engine; before getCalcEngine runs, or
		// after it fell back to this registry, the call is dropped.
		if (calcEngine != null && calcEngine != this)
			calcEngine.checkSupBooks();
	}

	public void checkSharedFields()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.checkSharedFields();
	}

	public void checkEverything()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.checkEverything();
	}

	public void checkInvokeLater(Book book)
	{
	}

	public RangeValue evaluate(CompiledFormula formula, Sheet sheet, int row,
		int col, boolean clear)
	{
		// As fallback engine nothing is evaluated, and every evaluate overload returns null.
		return null;
	}

	public RangeValue evaluate(CompiledFormula formula, Sheet sheet, int row,
		int col, boolean fallback, boolean lax)
	{
		return null;
	}

	public RangeValue evaluate(String formula, Sheet sheet, int row, int col,
		boolean fallback, FormulaContext context)
	{
		return null;
	}

	public RangeValue evaluate(CompiledFormula formula, Sheet sheet,
		ReferenceSource source)
	{
		return null;
	}

	public void fixup(Book book, int sheet, int row1, int col1, int row2,
		int col2, int delta, Book b, int otherSheet, int r1, int c1, int r2,
		int c2, int opcode, int flags)
	{
	}

	public void fixupRefsTo(DefinedName name)
	{
	}

	public void fixupSheets(Book book, int[] sheetIndexes)
	{
	}

	public void fixupSheets(Book book, int offset, int delta, int opcode)
	{
	}

	public void fixupCopySheets(Book book, Book book2, Sheet[] sheets)
	{
	}

	public void gc()
	{
	}

	public Cell.Factory getCellFactory()
	{
		// A new factory on each call.
		return new Cell.Factory();
	}

	public Cell getFormulaCell(Sheet sheet, CellFormatSettings format, int row,
		int col, CompiledFormula formula)
	{
		// Row, column and formula are ignored: the cell is built from the sheet and format only,
		// and the formula is not passed to it.
		return new Cell(sheet, format);
	}

	public String getFunctionName(int fnNo, short func)
	{
		return null;
	}

	public FormulaReader getReader(Book book, short size, boolean clear)
	{
		return null;
	}

	public BookChangeTracker getRelatedBooks(Book book)
	{
		// The tracker is built from the book alone; no engine is consulted.
		return new BookChangeTracker(book);
	}

	public RangeValue getValue()
	{
		return null;
	}

	public FormulaWriter getWriter(Book book, short size, boolean clear)
	{
		return null;
	}

	public void init(BookRegistry registry, CellGroup group)
	{
	}

	public void invalidateOrder(Book book)
	{
	}

	public void invalidateRecalc(Book book)
	{
	}

	public void invalidateSupBooks()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.invalidateSupBooks();
	}

	public boolean isNeedsRecalc(Book book)
	{
		return false;
	}

	public CompiledFormula numberToFormula(double value) throws ChartException
	{
		// Without an engine, the number, value, array and region conversions and every parse
		// overload throw ChartException with eBadFormula; the area, name and range conversions
		// throw UnsupportedFeature instead.
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula areaToFormula(TArea area)
	{
		throw new UnsupportedFeature();
	}

	public CompiledFormula areaToFormula(Sheet sheet, Book book, TArea area)
	{
		throw new UnsupportedFeature();
	}

	public CompiledFormula nameToFormula(DefinedName name)
	{
		throw new UnsupportedFeature();
	}

	public CompiledFormula nameToFormula(Book book, Book referenceBook,
		DefinedName name)
	{
		throw new UnsupportedFeature();
	}

	public CompiledFormula rangeToFormula(Book book, LockResult range)
	{
		throw new UnsupportedFeature();
	}

	public CompiledFormula regionToFormula(AreaProvider regionSpec)
		throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula regionToFormula(Sheet sheet, Book book,
		AreaProvider regionSpec) throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula valueToFormula(CellValue value)
		throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula arrayToFormula(ArrayLiteral literal)
		throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula parse(String str, Book book, Sheet sheet, int row,
		int col, int limit, short[] compiled, FormulaContext context)
			throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula parse(StringParser str, Book book, Sheet sheet,
		int row, int col, int limit, short[] compiled, FormulaContext context)
			throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula parse(CharBuffer buffer, Book book, Sheet sheet,
		int row, int col, int limit, short[] compiled, FormulaContext context)
			throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public CompiledFormula parse(CharBuffer buffer, Book book, ReferenceSource source,
			short[] compiled, FormulaContext context) throws ChartException
	{
		throw new ChartException(ChartException.eBadFormula);
	}

	public void recalc(Book book, boolean minimum, boolean nothrow)
		throws InterruptedException
	{
	}

	public void recalc(Sheet sheet, int row, int col)
	{
	}

	public void release(RangeValue value)
	{
	}

	public void release(Cell cell)
	{
	}

	public void release(FormulaReader reader)
	{
	}

	public void release(FormulaWriter stream)
	{
	}

	public void scheduleGC()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.scheduleGC();
	}

	public CharBuffer unparse(boolean notation, CompiledFormula b, Book book,
		Sheet sheet, int row, int col, FormulaContext context)
	{
		// Every unparse overload returns null here instead of text.
		return null;
	}

	public CharBuffer unparse(CompiledFormula b, Book book, Sheet sheet,
		int row, int col, FormulaContext context)
	{
		return null;
	}

	public CharBuffer unparse(CompiledFormula f0, Book book, Sheet sheet,
		int row, int col, FormulaContext context, int someCode)
	{
		return null;
	}

	public CharBuffer unparse(CompiledFormula f1, Book book, Sheet sheet,
		int row, int col, FormulaContext context, int someCode,
		ParsedFormulaElement parsed)
	{
		return null;
	}

	public CharBuffer unparse(CompiledFormula f1, Book book,
			ReferenceSource source, FormulaContext context)
	{
		return null;
	}

	public void invalidateSharedFields()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.invalidateSharedFields();
	}

	public void invalidateSharedGroupings()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.invalidateSharedGroupings();
	}

	public void invalidateSharedVirtualNames()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.invalidateSharedVirtualNames();
	}

	public void invalidateAllDataExtensions()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.invalidateAllDataExtensions();
	}

	public void setEverythingToUnused()
	{
		if (calcEngine != null && calcEngine != this)
			calcEngine.setEverythingToUnused();
	}

	/**
	 * Each source is returned as given, so the old fields, groupings and virtual names stay in
	 * use.
	 */
	public NameSource makeNewFieldSource(NameSource oldFields)
	{
		return oldFields;
	}

	public NameSource makeNewGroupingSource(NameSource oldGroupings)
	{
		return oldGroupings;
	}

	public NameSource makeNewVirtualNameSource(NameSource oldVirtualNames)
	{
		return oldVirtualNames;
	}

	public GroupingResolver[] getUsedVirtualReferences()
	{
		return null;
	}

	public void beginResolveDataExtensions(
		GroupingResolver.BuilderListener listenerIn,
		NameSource fieldSource,
		NameSource groupingSource,
		NameSource virtualNameSource)
	{
	}

	public void endResolveDataExtensions()
	{
	}
	
	/**
	 * The begin and end calls keep no state, so both status checks always report false.
	 */
	public boolean isResolvingDataExtensions()
	{
		return false;
	}

	public void beginDataExtensionFixup(
		NameSource newFields,
		NameSource newGroupings,
		NameSource newVirtualNames)
	{
	}

	public void endDataExtensionFixup()
	{
	}

	public boolean isFixingUpDataExtensions()
	{
		return false;
	}

	public com.mirafen.ss.SheetReference getConsolidationRange(Sheet sheet, CompiledFormula formula,
		boolean showPageProperties, boolean showRowAndColumnHeadings)
	{
		// Both consolidation lookups throw UnsupportedFeature on the fallback.
		throw new UnsupportedFeature();
	}

	public com.mirafen.ss.SheetReference getConsolidationRange(Book book, String storageType,
		TArea area)
	{
		throw new UnsupportedFeature();
	}

	/**
	 * Without a separate engine, both name-character checks return false for any character.
	 */
	public final boolean isValidNameFirstChar(CollationBase collationBase, short c)
	{
		if (calcEngine != null && calcEngine != this)
			return calcEngine.isValidNameFirstChar(collationBase, c);
		else
			return false;
	}

	public final boolean isValidNameChar(CollationBase collationBase, short c)
	{
		if (calcEngine != null && calcEngine != this)
			return calcEngine.isValidNameChar(collationBase, c);
		else
			return false;
	}

	public SavepointEdit getUndoableBookEdit(Book book)
	{
		return null;
	}

	public SavepointEdit getUndoableSheetEdit(Book book, LockResult area)
	{
		return null;
	}

	public app.filter.Database createDatabase()
	{
		return null;
	}

	public data.FilterProducer createFilterProducer()
	{
		return null;
	}

	/**
	 * Returns the group.
	 * @return CellGroup
	 */
	public CellGroup getGroup()
	{
		return group;
	}

	/**
	 * A CopyContext of no copy between books, made anew on reuse: the copies that an earlier
	 * caller recorded must not be handed to the next.
	 */
	public final CopyContext getNullCopyInfo()
	{
		// Either branch stores a fresh CopyContext, so consecutive calls return different objects
		// and the field keeps only the latest one.
		if (copyInfo == null)
		{
			copyInfo = new CopyContext();
		}
		else
		{
			copyInfo = new CopyContext();
		}

		return copyInfo;
	}
}
