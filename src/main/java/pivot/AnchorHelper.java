package pivot;

import com.mirafen.ss.Book;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.ValueFormat;

import java.util.HashMap;

/**
 * Hands out the cell formats a pivot range writes its cells with. A cell keeps the format it has
 * on the sheet, so formatting the user gave a pivot cell survives a new layout; a number cell
 * takes the value format of its field on top of it. Between begin and end, the formats made are
 * kept and shared by the cells that ask for the same one.
 */
public class AnchorHelper
{
    private final PivotRangeImpl range;
    private final HashMap<Object, SharedCellFormat> numberFormats = new HashMap<Object, SharedCellFormat>();
    private boolean active;
    private boolean fresh;

    public AnchorHelper(PivotRangeImpl range)
    {
        this.range = range;
    }

    /**
     * Starts a layout. A fresh layout ignores the formats the cells have and starts from the
     * formats of their rows and columns.
     */
    public void begin(boolean fresh)
    {
        this.fresh = fresh;
        active = true;
        numberFormats.clear();
    }

    public void end()
    {
        active = false;
        fresh = false;
        numberFormats.clear();
    }

    public SharedCellFormat getCellFormat(int row, int col)
    {
        Sheet sheet = range.getSheet();
        SheetCell cell = fresh ? null : sheet.getCell(row, col);
        return cell != null ? cell.getFormat() : sheet.getTmpFormat(row, col, 0);
    }

    /**
     * The format of the cell with valueFormat as its number format; a null valueFormat leaves the
     * cell's format as it is.
     */
    public SharedCellFormat getNumberCellFormat(int row, int col, ValueFormat valueFormat)
    {
        SharedCellFormat base = getCellFormat(row, col);
        if (valueFormat == null || base.getValueFormat() == valueFormat)
            return base;
        java.util.List<Object> key = java.util.Arrays.asList(base, valueFormat);
        SharedCellFormat format = active ? numberFormats.get(key) : null;
        if (format == null)
        {
            Book book = range.getBook();
            SharedCellFormat changed = (SharedCellFormat) base.sharedNewInstance(book.getNullCopyInfo());
            changed.sharedCopy(base, book.getNullCopyInfo());
            changed.setValueFormat(valueFormat);
            format = book.newFormat(changed);
            if (active)
                numberFormats.put(key, format);
        }
        return format;
    }
}
