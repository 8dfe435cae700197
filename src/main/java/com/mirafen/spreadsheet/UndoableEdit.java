/*
 * Snapshot-based undo for a book. The constructor copies the whole book into a private Book and,
 * when built with a view, also saves the view state. Every undo or redo calls swap, which
 * exchanges the live book with that snapshot, so one operation serves both directions. The edit
 * registers as a formula holder so that visitAllFormulas reaches the snapshot's formulas. die
 * unregisters it and releases the snapshot. The static factories turn an int resource id into a
 * name and create the concrete edit kinds.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.CalcUndoableEdit;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SheetUndoEdit;
import com.mirafen.ss.UiResources;

public abstract class UndoableEdit 
implements com.mirafen.mvc.UndoableEdit, FormulaVisitor
{	
  /** can be null. */
  SSView view;
  
  Book book;
  
  /**
   * Selected range captured at construction and passed as undo info to every copy. It stays null
   * with the Book-only constructor.
   */
  LockResult selection;
  /**
   * Returned as the presentation name.
   */
  String cleanupAfterSwapError;
  /**
   * The snapshot. Each swap replaces it with the state it has just captured from the live book.
   */
  Book copy;
  /**
   * Optional calc edit that subclasses set. When present it is stepped, rolled back, visited and
   * disposed together with the snapshot.
   */
  SavepointEdit calc;
  /**
   * Secondary edit that runs alongside this one in undo and redo.
   */
  private com.mirafen.mvc.UndoableEdit die;
  private boolean disposed;
  /**
   * Saved view state, exchanged on each swap only when a view exists.
   */
  Object copyBook;
  
  protected UndoableEdit(SSView view2, String cleanupAfterSwapError2) {
    view = view2;
    cleanupAfterSwapError = cleanupAfterSwapError2;
    // Despite the field note, this constructor needs a non-null view.
    book = view2.getBook();
    
    selection = view2.getSelectedRange(null);
    
    book.addFormulaHolder(this);

    copy = new Book(book.getGroup(), true);
    copyBook(copy, book, false);
    
    copyBook = view2.saveViewState(book.getNullCopyInfo());
  }
  
  protected UndoableEdit(Book BK) {
    book = BK;
    
    book.addFormulaHolder(this);

    copy = new Book(book.getGroup(), true);
    copyBook(copy, book, false);
  }
  
  /**
   * Undo copies into the live book use one copy type and all other copies use another. Subclasses
   * can override this.
   */
  protected short getCopyType(boolean undo) {
    return undo ? (short) 16385 : (short) -32767;
  }
  
  protected void copyBook(Book dest, Book source, boolean undo) {
    CopyContext sheetDst = new CopyContext();
    sheetDst.setUndoInfo(selection);
    sheetDst.setCopyType(getCopyType(undo));
    dest.copy(source, sheetDst);
  }

  /**
   * The order matters. The live state is copied into copy2 before the old snapshot overwrites the
   * book, and the old snapshot is quit only after it has been copied in. Calling swap twice
   * therefore brings the book back to where it started.
   */
  protected void swap() {
    try
    {
      if (calc != null) calc.saveStep();
  
      Object copyBook2 = null;
      if (view != null) copyBook2 = view.saveViewState(book.getNullCopyInfo());
      
      //  copy the state
      Book copy2 = new Book(book.getGroup(), true);
      copyBook(copy2, book, false);

      // restore the state
      if (calc != null) calc.rollbackStep();
      copyBook(book, copy, true);

      // dispose the buffer
      copy.quitGroup();
      copy = copy2;
      
      // Restores the view state saved at the previous swap and keeps the one just captured for the
      // next swap.
      if (copyBook2 != null) {
        view.restoreViewState(copyBook, book.getNullCopyInfo());
        copyBook = copyBook2;
      }
    }
    catch (RuntimeException re)
    {
      // The calc edit is cleaned up and the same exception is then rethrown unchanged.
      if (calc != null) calc.cleanupAfterSwapError();
      throw re;
    }
    catch (Error er)
    {
      if (calc != null) calc.cleanupAfterSwapError();
      throw er;
    }
  }

  /**
   * The disposed flag makes repeated calls do nothing.
   */
  public void die()
  {
    if (!disposed)
    {
      disposed = true;
      
      if (calc != null) calc.die();
      
      book.removeFormulaHolder(this);
      
      copy.quitGroup();
    }
  }
  
  public String getPresentationName()
  {
    return cleanupAfterSwapError;
  }

  /**
   * Redo runs the secondary edit before the swap, and undo runs it after, so the two unwind in
   * mirror order. Exceptions are passed on to the caller, but the lock is always released.
   */
  public void redo()
  {
  	try {
  		book.getLock();
  		if (die != null)
  			die.redo();
  		swap();
  	}
  	catch (Exception e) {
  		// Every Exception, runtime ones included, comes out wrapped in a new RuntimeException.
  		// Errors pass through unwrapped.
  		throw new RuntimeException(e);
  	}
  	finally {
  		book.releaseLock();
  	}
  }

  public void undo()
  {
  	try {
  		book.getLock();
  		swap();
  		if (die != null)
  			die.undo();
  	}
  	catch (Exception e) {
  		throw new RuntimeException(e);
  	}
  	finally {
  		book.releaseLock();
  	}
  }

  /**
   * Replaces any earlier secondary edit. Null removes it.
   */
  public void setSecondaryUndo(com.mirafen.mvc.UndoableEdit die)
  {
    this.die = die;
  }

  public com.mirafen.mvc.UndoableEdit getSecondaryUndo()
  {
    return die;
  }

  /**
   * Visits the snapshot's formulas first, then the calc edit's formulas if there is one.
   */
  public void visitAllFormulas(boolean substFormula, boolean keepFormat, boolean isSubtotal, short eVisit)
      throws InterruptedException {
    copy.visitAllFormulas(substFormula, keepFormat, null, true, false, isSubtotal, eVisit);
    if (calc != null)
      calc.visitAllFormulas(substFormula, keepFormat, isSubtotal, eVisit);
  }

	public static com.mirafen.ss.UndoableEdit getGlobalEdit(Book book) 
	{
		return new UndoableGlobalEdit(book);
	}

	public static com.mirafen.ss.UndoableEdit getGlobalEdit(SSView view, int name) 
	{
		// The int overloads look up the name as a string resource of the view's group, then call
		// the String overload.
		return getGlobalEdit(view, UiResources.getResources(view.getGroup()).getString(name));
	}

	public static com.mirafen.ss.UndoableEdit getGlobalEdit(SSView view, String name) 
	{
		return new UndoableGlobalEdit(view, name);
	}
	
	public static com.mirafen.ss.UndoableEdit getRegionEdit(SSView view, int name) 
	{
		return getRegionEdit(view, UiResources.getResources(view.getGroup()).getString(name));
	}
	
	public static com.mirafen.ss.UndoableEdit getRegionEdit(SSView view, String name) 
	{
		return new ClipboardUndoableEdit(view, name);
	}

	public static com.mirafen.ss.UndoableEdit getSheetEdit(SSView view, int name) 
	{
		return getSheetEdit(view, UiResources.getResources(view.getGroup()).getString(name));
	}

	public static com.mirafen.ss.UndoableEdit getSheetEdit(SSView view, String name) 
	{
		return new SheetUndoEdit(view, name);
	}

	
	public static com.mirafen.ss.UndoableEdit getNonCellEdit(SSView view, int name, boolean code) 
	{
		return getNonCellEdit(view, UiResources.getResources(view.getGroup()).getString(name), code);		
	}
	
	public static com.mirafen.ss.UndoableEdit getNonCellEdit(SSView view, String name, boolean code) 
	{
		return new CalcUndoableEdit(view, name, code);
	}
	
}
