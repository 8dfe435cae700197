package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.StrategyCopyContext;

/**
 * The CopyInfo class contains information used when copying between books,
 * sheets or cells.
 */
public class CopyInfo extends com.mirafen.util.CopyRequest
{
	//---Instance fields---

	private Sheet dstSheet;
	private Sheet srcSheet;
	private Book srcBook;
	private Book m_book;
	private SheetCell srcCell;
	private SheetCell dstCell;
	private int bookFlag;
	private int sheetFlag = 1;
	private int cellFlag;
	private short copyType;
	private boolean localName;
	private boolean fromDrawingClient;
	private boolean copyEntireBook;
	private boolean useClient = true;
	private LockResult undoRegion;

	//---Constructors---

	public CopyInfo()
	{
		this(null);
	}

	public CopyInfo(StrategyCopyContext source)
	{
		super(source);
		bookFlag = 1;
		copyType = 0;

		if (source != null)
		{
			// Carries the undo mode over from the source, and save wins if both are set. Bit 15 is
			// the short's sign bit, so an undo-save copyType reads as -32768.
			if (source.isUndoSave()) copyType |= 1 << 15;
			else if (source.isUndoRollback()) copyType |= 1 << 14;
		}
	}

	/**
	 * A context that is not already a CopyInfo is wrapped here, and the copy is marked as coming
	 * from a drawing client.
	 */
	protected CopyInfo(ComputeContext rhs)
	{
		super(rhs, true);
		bookFlag = 1;
		fromDrawingClient = true;
	}

	public CopyInfo(Book book, Book srcBook)
	{
		this();

		init(book, srcBook);
	}

	public CopyInfo(Sheet dstSheet, Sheet sheet)
	{
		this();

		init(dstSheet, sheet);
	}

	//---Instance methods---

	public void copy(CopyInfo copyInfo)
	{
		// The cell fields and cellFlag are not copied.
		dstSheet = copyInfo.dstSheet;
		srcSheet = copyInfo.srcSheet;
		srcBook = copyInfo.srcBook;
		m_book = copyInfo.m_book;
		bookFlag = copyInfo.bookFlag;
		sheetFlag = copyInfo.sheetFlag;
		copyType = copyInfo.copyType;
	}

	/**
	 * Return true if copying between different workbooks.<br>
	 *
	 * @return If copying between different workbooks.
	 */
	public boolean isCopyBetweenBooks()
	{
		// Any copyType bit, including the undo bits, makes all three between-checks false.
		return copyType == 0 && bookFlag == 0;
	}

	/**
	 * Return true if copying between different sheets.<br>
	 *
	 * @return If copying between different sheets.
	 */
	public boolean isCopyBetweenSheets()
	{
		return copyType == 0 && sheetFlag == 0;
	}

	/**
	 * Return true if copying between different cells.<br>
	 *
	 * @return If copying between different cells.
	 */
	public boolean isCopyBetweenCells()
	{
		return copyType == 0 && cellFlag == 0;
	}

	/**
	 * Return true if the workbook is not known.
	 *
	 * @return If the workbook is not known.
	 */
	public final boolean isNullCopyInfo()
	{
		return m_book == null;
	}

	protected void init(Book dstBook, Book srcBook)
	{
		this.srcBook = srcBook;
		m_book = dstBook;
		sheetFlag = 0;
		// Each flag is 1 when source and destination are the same object and 0 when they differ.
		bookFlag = this.srcBook == m_book ? 1 : 0;

		// The source book is told about the destination only when the two books differ.
		if (srcBook != dstBook) srcBook.setDstCopy(dstBook, this);
	}

	protected void init(Sheet dstSheet, Sheet srcSheet)
	{
		init(dstSheet.m_book, srcSheet.m_book);
		this.srcSheet = srcSheet;
		this.dstSheet = dstSheet;

		// The book init above has set sheetFlag to 0, so a same-sheet copy restores it here.
		if (srcSheet == dstSheet) sheetFlag = 1;
		else srcSheet.setDstCopy(dstSheet, this);
	}

	protected void init(SheetCell dstCell, SheetCell srcCell)
	{
		init(dstCell.m_sheet, srcCell.m_sheet);
		this.srcCell = srcCell;
		this.dstCell = dstCell;
		cellFlag = srcCell != dstCell ? 0 : 1;
	}

	protected void reset()
	{
		dstCell = null;
		srcCell = null;
		cellFlag = 1;
	}

	protected short getCopyType()
	{
		return copyType;
	}

	public void setCopyType(short copyType)
	{
		this.copyType = copyType;
	}

	public boolean isUndoSave()
	{
		return (copyType & (1 << 15)) != 0;
	}

	public boolean isUndoRollback()
	{
		return (copyType & (1 << 14)) != 0;
	}

	public Sheet getDstSheet()
	{
		return dstSheet;
	}

	public Sheet getSrcSheet()
	{
		return srcSheet;
	}

	public Book getSrcBook()
	{
		return srcBook;
	}

	public Book getDstBook()
	{
		return m_book;
	}

	public void setBooks(Book dstBook, Book srcBook)
	{
		init(dstBook, srcBook);
	}

	/**
	 * Records dst as the copy of src, so that references to src are copied across to dst.
	 */
	public void mapSheet(Sheet src, Sheet dst)
	{
		setDstCopy(src, dst);
	}

	public void setSheets(Sheet dstSheet, Sheet srcSheet)
	{
		init(dstSheet, srcSheet);
	}

	/**
	 * Brackets the copy of one cell: beginCopy names the destination and source cells, endCopy
	 * forgets them again.
	 */
	public void beginCopy(SheetCell dstCell, SheetCell srcCell)
	{
		init(dstCell, srcCell);
	}

	public void endCopy()
	{
		reset();
	}

	public boolean isCopyBetweenCalcEngines()
	{
		// Calc engines are compared by reference.
		return this.isCopyBetweenBooks()
				&& getSrcBook().m_cache.calcEngine != getDstBook().m_cache.calcEngine;
	}

	public void setCopyEntireBook()
	{
		copyEntireBook = true;
	}

	public boolean isCopyEntireBook()
	{
		return copyEntireBook;
	}

	public void setUndoInfo(LockResult undo)
	{
		this.undoRegion = undo;
	}

	public boolean isUndoRegion()
	{
		// The 0x3fff mask drops the two top bits that getCopyInfo uses for undo save (-32768) and
		// rollback (16384), leaving the copy kind.
		return (getCopyType() & 0x3fff) == 2;
	}

	public boolean isUndoNonCell()
	{
		return (getCopyType() & 0x3fff) == 3;
	}

	public boolean isLocalName()
	{
		return localName;
	}

    /**
     * @exclude Set true if this is for local name
     * 
     */
	public boolean setIsLocalName(boolean localName)
	{
		this.localName = localName;
		return this.localName;
	}

	public LockResult getUndoRegion()
	{
        return this.undoRegion;
	}
	

    /**
     * Returns cc itself when it is already a CopyInfo, so its settings are kept.
     */
    public static CopyInfo getCopyInfo(ComputeContext cc, com.mirafen.drawing.ShapeDrawing clientDrawing) 
    {
        if (cc instanceof CopyInfo)
        {
            return (CopyInfo) cc;
        } 
        else
        {
            CopyInfo info = new CopyInfo(cc);
            
            // The sheets are set only when the destination copy of the drawing has a different
            // client than the source drawing.
            if (clientDrawing != null && clientDrawing.getClient() != ((FormControlDrawing)clientDrawing.getDstCopy(cc)).getClient())
            {
                info.setSheets(Sheet.fromDrawingClient(((FormControlDrawing)clientDrawing.getDstCopy(cc)).getClient()), Sheet.fromDrawingClient(clientDrawing.getClient()));
            }
       
            // Undo save wins over rollback; with neither set, the copy type is 0.
            info.setCopyType(cc.isUndoSave() ? (short) -32768 : (short) (cc.isUndoRollback()
                    ? 16384 : 0));
            return info;
        }
    }
    
    /**
     * Checks if the calc engine of the destination book is resolving 
     * data extensions.
     *   
     * @return true if we are resolving data extensions 
     */
    public boolean isResolvingDataExtensions()
    {
        // Gives false when there is no destination book or no calc engine.
        final Book dstBook = getDstBook();
        
        if (dstBook != null)
        {
            final CalcEngine calcEngine = dstBook.getCalcEngine();
            
            if (calcEngine != null)
            {
                return calcEngine.isResolvingDataExtensions();
            }
        }
        
        return false;
    }
}
