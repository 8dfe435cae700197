package I;

import app.formula.SupBook;
import com.mirafen.util.CellGroup;

import java.util.List;

/**
 * The external books that the formula engine keeps, in the form that a file reader fills.
 */
public class ExternalBooks
{
    /**
     * An external book as a file lists it: its name, its sheets and its defined names, written
     * into the engine's entry for it.
     */
    public static class RWExternalBook
    {
        private final SupBook supBook;

        public RWExternalBook(SupBook supBook)
        {
            this.supBook = supBook;
        }

        public void setName(String name)
        {
            supBook.name = name;
        }

        public void addSheets(List<?> sheetNames)
        {
            for (Object sheetName : sheetNames)
                supBook.addSheet(sheetName.toString());
        }

        /**
         * Keeps the book's defined names, each for the whole book.
         */
        public void addNames(CellGroup group, List<?> names)
        {
            for (Object name : names)
                supBook.addExternName(group, name.toString(), -1);
        }

        public SupBook getSupBook()
        {
            return supBook;
        }
    }
}
