package app.formula;

import com.mirafen.ss.Sheet;
import com.mirafen.util.CellValue;

/**
 * One database record (a row's cells from col1 to col2) as the unique-records filter keeps it:
 * two records are equal when their cells are equal one by one, text without regard to case.
 */
class UniqueRecord implements Comparable<Object>
{
    private static final CellValue EMPTY = new CellValue();

    private final Sheet sheet;
    private final int row;
    private final int col1;
    private final int col2;

    UniqueRecord(Sheet sheet, int row, int col1, int col2)
    {
        this.sheet = sheet;
        this.row = row;
        this.col1 = col1;
        this.col2 = col2;
    }

    private CellValue cell(int offset)
    {
        CellValue cell = sheet.getCell(row, col1 + offset);
        return cell == null ? EMPTY : cell;
    }

    public int compareTo(Object o)
    {
        UniqueRecord other = (UniqueRecord) o;
        int width = Math.min(col2 - col1, other.col2 - other.col1);
        for (int i = 0; i <= width; i++) {
            int c = cell(i).compare(other.cell(i), null);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(col2 - col1, other.col2 - other.col1);
    }
}
