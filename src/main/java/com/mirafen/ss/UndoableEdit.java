package com.mirafen.ss;

/**
 * Snapshot edit: the constructor copies the whole book into copy, and undo and redo both swap the
 * live book with that copy. The calc engine may add an edit of its own (calc), which is swapped
 * together with the book.
 * <p>
 * The class that com.mirafen.spreadsheet holds as UndoableEdit, here on SSView and
 * com.mirafen.ss.Book.
 */
public class UndoableEdit implements com.mirafen.mvc.UndoableEdit
{
    /** can be null. */
    SSView view;

    protected Book book;

    /** The selected range when the edit was made; the copies restore it. */
    LockResult sheet;
    String name;
    Book copy;
    /** The calc engine's own edit, swapped with the book; can be null. */
    protected UndoableEdit calc;
    private com.mirafen.mvc.UndoableEdit die;
    private boolean disposed;
    Object viewState;

    /**
     * view must not be null here. The Book constructor leaves view null, so that form never saves
     * or restores view state.
     */
    protected UndoableEdit(SSView view, String name)
    {
        this.view = view;
        this.name = name;
        book = view.m_book;

        sheet = view.getSelectedRange(null);

        copy = new Book(book.getGroup(), true);
        copyBook(copy, book, false);

        viewState = view.saveViewState(book.getNullCopyInfo());
    }

    protected UndoableEdit(Book book)
    {
        this.book = book;

        copy = new Book(book.getGroup(), true);
        copyBook(copy, book, false);
    }

    /**
     * Selects a different copy type for restoring (undo true) than for taking a snapshot.
     */
    protected short getCopyType(boolean undo)
    {
        return undo ? (short) 16385 : (short) -32767;
    }

    protected void copyBook(Book dest, Book source, boolean undo)
    {
        CopyInfo info = new CopyInfo();
        info.setUndoInfo(sheet);
        info.setCopyType(getCopyType(undo));
        dest.copy(source, info);
    }

    /**
     * Snapshots the current state, restores the saved copy, then keeps the new snapshot as copy.
     * Each call therefore reverses the previous one.
     */
    protected void swap()
    {
        Object viewState2 = null;
        if (view != null)
        {
            viewState2 = view.saveViewState(book.getNullCopyInfo());
        }

        // copy the state
        Book copy2 = new Book(book.getGroup(), true);
        copyBook(copy2, book, false);

        // restore the state
        copyBook(book, copy, true);

        // dispose the buffer
        copy.quitGroup();
        copy = copy2;

        if (viewState2 != null)
        {
            view.restoreViewState(viewState, book.getNullCopyInfo());
            viewState = viewState2;
        }
    }

    /**
     * Guarded by disposed, so repeated calls release the copy only once.
     */
    public void die()
    {
        if (!disposed)
        {
            disposed = true;

            if (calc != null)
            {
                calc.die();
            }

            copy.quitGroup();
        }
    }

    public String getPresentationName()
    {
        return name;
    }

    /**
     * Redo runs the secondary edit before the swap, and undo runs it after, so the two unwind in
     * mirror order. Exceptions are passed on to the caller, but the lock is always released.
     */
    public void redo()
    {
        try
        {
            book.getLock();
            if (die != null)
            {
                die.redo();
            }
            if (calc != null)
            {
                calc.redo();
            }
            swap();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            book.releaseLock();
        }
    }

    public void undo()
    {
        try
        {
            book.getLock();
            swap();
            if (calc != null)
            {
                calc.undo();
            }
            if (die != null)
            {
                die.undo();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            book.releaseLock();
        }
    }

    public void setSecondaryUndo(com.mirafen.mvc.UndoableEdit die)
    {
        this.die = die;
    }

    public com.mirafen.mvc.UndoableEdit getSecondaryUndo()
    {
        return die;
    }

    /**
     * A global edit also holds the calc engine's edit of the whole book.
     */
    public static UndoableEdit getGlobalEdit(SSView view, String name)
    {
        UndoableEdit edit = new UndoableEdit(view, name);
        edit.calc = edit.book.getCalcEngine().getUndoableBookEdit(edit.book);
        return edit;
    }

    public static UndoableEdit getRegionEdit(SSView view, String name)
    {
        return new UndoableSheetEdit(view, name);
    }

    public static UndoableEdit getSheetEdit(SSView view, String name)
    {
        return new SheetUndoEdit(view, name);
    }

    /**
     * The int forms take the edit's name from the UI strings of the view's group.
     */
    public static UndoableEdit getGlobalEdit(SSView view, int name)
    {
        return getGlobalEdit(view, UiResources.getResources(view.getGroup()).getString(name));
    }

    public static UndoableEdit getRegionEdit(SSView view, int name)
    {
        return getRegionEdit(view, UiResources.getResources(view.getGroup()).getString(name));
    }

    public static UndoableEdit getSheetEdit(SSView view, int name)
    {
        return getSheetEdit(view, UiResources.getResources(view.getGroup()).getString(name));
    }

    public static UndoableEdit getNonCellEdit(SSView view, int name, boolean hasBook)
    {
        return getNonCellEdit(view, UiResources.getResources(view.getGroup()).getString(name), hasBook);
    }

    /**
     * An edit of something other than cells; with hasBook it also holds the calc engine's edit of
     * the book.
     */
    public static UndoableEdit getNonCellEdit(SSView view, String name, boolean hasBook)
    {
        return new CalcUndoableEdit(view, name, hasBook);
    }
}
