package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;

/**
 * Brackets one change made through the pivot API. When the change is committed, the pivot ranges
 * it touched lay themselves out again, so the sheet shows the change before the lock is given
 * back; closing ends the scope. A scope may be committed before or after it is closed (the
 * selection's pivot control closes first).
 */
public class UndoScope
{
    /**
     * What lays itself out again when a scope is committed: a pivot range, or the book's set of
     * pivot caches with all its ranges.
     */
    public interface Validator
    {
        void validate() throws CellException;
    }

    private Validator target;
    private final Book book;
    private boolean open = true;

    protected UndoScope(Validator target, Book book)
    {
        this.target = target;
        this.book = book;
    }

    /**
     * The target may be null: the scope then only brackets the change.
     */
    public static UndoScope open(Validator target, Book book)
    {
        return new UndoScope(target, book);
    }

    public Book getBook()
    {
        return book;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void commit() throws CellException
    {
        if (target != null)
            target.validate();
    }

    /**
     * Commits on another target, such as the range a definition was applied to.
     */
    public void commitWith(Validator other) throws CellException
    {
        target = other;
        commit();
    }

    public void close()
    {
        open = false;
    }
}
