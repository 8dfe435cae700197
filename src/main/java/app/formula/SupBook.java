package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.util.CellGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A book that formulas refer to: the open book when there is one, else only its name, with the
 * sheets and external names the formulas use.
 */
public class SupBook
{
    public Book book;
    public String name;
    /** Cleared by setEverythingToUnused, set again when a formula asks for the book. */
    public boolean used = true;
    /** Sheet index by sheet name, upper case. */
    public final SheetMap sheetMap = new SheetMap();
    public final List<ErrorName> externNames = new ArrayList<>();
    private final List<SupSheet> sheets = new ArrayList<>();

    public SupBook(Book book, String name)
    {
        this.book = book;
        this.name = name;
    }

    /**
     * Adds a sheet by name and returns its index; a sheet already there keeps its index.
     */
    public int addSheet(String sheetName)
    {
        Integer index = sheetMap.get(sheetName.toUpperCase());
        if (index != null)
            return index;
        sheets.add(new SupSheet(sheetName, sheets.size()));
        sheetMap.put(sheetName.toUpperCase(), sheets.size() - 1);
        return sheets.size() - 1;
    }

    /**
     * Keeps a name the book's formulas use that the book does not define, for the sheet of the
     * index (-1 for the whole book).
     */
    public ErrorName addExternName(CellGroup group, String externName, int sheetIndex)
    {
        for (ErrorName known : externNames)
            if (known.name.equalsIgnoreCase(externName) && known.sheetIndex == sheetIndex)
                return known;
        ErrorName added = new ErrorName(null);
        added.name = externName;
        added.sheetIndex = sheetIndex;
        externNames.add(added);
        return added;
    }

    /**
     * The sheet of the index: of the open book its sheet, else the one the formulas added.
     */
    /**
     * The entry as a file reader fills it.
     */
    public I.ExternalBooks.RWExternalBook getRWExternalBook()
    {
        return new I.ExternalBooks.RWExternalBook(this);
    }

    public SupSheet getSupSheet(int index)
    {
        return book != null ? new SupSheet(book.getSheetImpl(index).getName(), index) : sheets.get(index);
    }

    public int getSupSheetCount()
    {
        return book != null ? book.getSheetCount() : sheets.size();
    }

    /**
     * The sheet indexes by upper-case name.
     */
    public final class SheetMap extends HashMap<String, Integer>
    {
        /**
         * Maps each sheet of the book to its own index, as the sheets stand now.
         */
        public void setNewIndexToIdentity()
        {
            clear();
            for (int i = 0; i < getSupSheetCount(); i++)
                put(getSupSheet(i).name.toUpperCase(), i);
        }
    }
}
