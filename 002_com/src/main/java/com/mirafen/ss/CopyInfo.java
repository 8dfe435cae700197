/*
 * Holds the state of one copy between books or sheets: whether the whole book is copied, whether a
 * name is local, whether the copy came from a drawing client, and an undo lock region. getCopyInfo
 * reuses a context that already is a CopyInfo, or wraps a plain context in a new one whose copy
 * type it derives from the context's undo flags. isUndoRegion and isUndoNonCell read that copy
 * type with its top two bits masked off.
 */
package com.mirafen.ss;

import com.mirafen.util.ComputeContext;

/**
 * The implementation of the copy information.
 */

public class CopyInfo extends CopyBase

{
	private boolean localName;

	private boolean fromDrawingClient;
	private boolean copyEntireBook;
	private boolean useClient = true;

	private LockResult undoRegion;
	
    public CopyInfo()
	{
		this((ComputeContext) null);
	}

	protected CopyInfo(ComputeContext rhs)
	{
		super(rhs);
		// Only this context-only constructor marks the copy as coming from a drawing client; the
		// book and sheet constructors leave the flag false.
		fromDrawingClient = true;
	}

	public CopyInfo(Book src, Book dst)
	{
		super(src, dst);
	}

	public CopyInfo(Sheet src, Sheet dst)
	{
		super(src, dst);
	}

	public boolean isCopyBetweenCalcEngines()
	{
		// The calc engines are compared by reference, so two books that share one engine count as
		// a copy within one engine.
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
		// Masking with 0x3fff drops the two top bits that getCopyInfo sets for undo-save (-32768)
		// and rollback (16384), so those types mask to 0 and match neither 2 nor 3.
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
		// Returns the value just stored, which is always the argument.
		return this.localName;
	}

	public LockResult getUndoRegion()
	{
        return this.undoRegion;
	}
	

    public static CopyInfo getCopyInfo(ComputeContext cc, com.mirafen.drawing.ShapeDrawing clientDrawing) 
    {
        if (cc instanceof CopyInfo)
        {
            // An existing CopyInfo comes back unchanged, so its sheets, type and flags are kept.
            return (CopyInfo) cc;
        } 
        else
        {
            CopyInfo info = new CopyInfo(cc);
            
            // Sheets are set only for a non-null drawing whose destination copy has a different
            // client; the cast requires that copy to be a FormControlDrawing.
            if (clientDrawing != null && clientDrawing.getClient() != ((FormControlDrawing)clientDrawing.getDstCopy(cc)).getClient())
            {
                info.setSheets(Sheet.fromDrawingClient(((FormControlDrawing)clientDrawing.getDstCopy(cc)).getClient()), Sheet.fromDrawingClient(clientDrawing.getClient()));
            }
       
            // Undo-save takes priority over rollback: save gives -32768, rollback alone gives
            // 16384, neither gives 0.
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
        final Book dstBook = getDstBook();
        
        // Returns false when the destination book or its calc engine is null.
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
