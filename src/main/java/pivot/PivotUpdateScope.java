package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;

/**
 * The scope of a change made through a field or item: begun on the range (or, for changes to the
 * shared cache, on the book's pivot caches), applied once the change is made and then ended.
 */
public class PivotUpdateScope extends UndoScope
{
    public interface Validator extends UndoScope.Validator
    {
    }

    protected PivotUpdateScope(UndoScope.Validator target, Book book)
    {
        super(target, book);
    }

    public static PivotUpdateScope begin(UndoScope.Validator target, Book book)
    {
        return new PivotUpdateScope(target, book);
    }

    public void apply() throws CellException
    {
        commit();
    }

    public void end()
    {
        close();
    }
}
