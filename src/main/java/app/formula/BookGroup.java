package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.RelatedBooks;

/**
 * The recalculation state of a book for this engine. While useEvalState is set, as during a
 * recalculation, criteria formulas are evaluated on evalState instead of through the engine.
 */
public class BookGroup extends RelatedBooks
{
    public EvalState evalState;
    public boolean useEvalState;

    public BookGroup(Book book)
    {
        super(book);
    }
}
