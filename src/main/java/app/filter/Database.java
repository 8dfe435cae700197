package app.filter;

import app.formula.CriteriaExtractor;

import com.mirafen.CellException;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.TArea;
import com.mirafen.util.DS;
import com.mirafen.util.StringComparison;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter engine of a sheet: a database range, a criteria range and an extract range. A query
 * made from them (or from the fixed values of an autofilter column) is run by the criteria
 * extractor, and the matching rows come back to {@link #done}; this engine copies the header and
 * those rows to the extract range. It also keeps the string comparators that the text criteria
 * of a query use.
 */
public class Database implements ExtractOutput
{
    private static final Pattern AREA = Pattern.compile(
            "(?:.*!)?\\$?([A-Za-z]{1,3})\\$?(\\d+)(?::\\$?([A-Za-z]{1,3})\\$?(\\d+))?");

    /** Whether done copies the matching rows to the extract range. */
    private final boolean copyToExtract;

    private final Region database = new Region();
    private final Region criteria = new Region();
    private final Region extractRange = new Region();

    private Extractor extractor;
    private StringComparison[] comparators;
    private int numComparatorsUsed;

    public Database(boolean copyToExtract)
    {
        this.copyToExtract = copyToExtract;
    }

    // ---------------------------------------------------------------- ranges

    public void setDatabase(Sheet sheet, String range)
    {
        setRegion(database, sheet, range);
    }

    public void setCriteria(Sheet sheet, String range)
    {
        setRegion(criteria, sheet, range);
    }

    public void setExtract(Sheet sheet, String range)
    {
        setRegion(extractRange, sheet, range);
    }

    protected Region getDatabase()
    {
        return database;
    }

    private static void setRegion(Region region, Sheet sheet, String range)
    {
        region.clear();
        region.m_sheet = sheet;
        TArea area = parseArea(range);
        if (area != null) {
            region.add(area);
        }
    }

    /**
     * Reads an area written in A1 form ("B2:D10", "$B$2", "Sheet1!A1:C4"); null when the text is
     * empty or not an area.
     */
    static TArea parseArea(String range)
    {
        if (range == null) {
            return null;
        }
        Matcher m = AREA.matcher(range.trim());
        if (!m.matches()) {
            return null;
        }
        int col1 = columnIndex(m.group(1));
        int row1 = Integer.parseInt(m.group(2)) - 1;
        int col2 = m.group(3) == null ? col1 : columnIndex(m.group(3));
        int row2 = m.group(4) == null ? row1 : Integer.parseInt(m.group(4)) - 1;
        return new TArea(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
    }

    private static int columnIndex(String letters)
    {
        int col = 0;
        for (int i = 0; i < letters.length(); i++) {
            col = col * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return col - 1;
    }

    /**
     * The sheet column of the database header that equals the text (case ignored), or -1.
     */
    public static int match(CharSequence text, Sheet sheet, TArea area)
    {
        if (text == null) {
            return -1;
        }
        for (int col = area.getCol1(); col <= area.getCol2(); col++) {
            SheetCell head = sheet.getCell(area.getRow1(), col);
            if (head != null && head.isText() && head.m_text != null && head.m_text.equalsIgnoreCase(text)) {
                return col;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- queries

    /**
     * A query on the criteria range.
     * @param function whether the criteria are those of a database function
     * @param unique whether a record equal to an earlier match is left out
     */
    public ExtractQuery getFilterInfo(boolean function, boolean unique)
    {
        ExtractQuery q = newQuery();
        q.setFunction(function);
        q.setUniqueRecords(unique);
        return q;
    }

    /**
     * A query of one or two values on one column of the database.
     * @param join true when both values must hold, false when either does
     */
    public ExtractQuery getFilterInfo(DS value1, DS value2, int column, boolean join)
    {
        ExtractQuery q = newQuery();
        q.setFixedValues(value1, value2, column, join);
        // the given values stand for a criteria range on the database's own sheet
        if (q.getCriteriaRegion().m_sheet == null) {
            q.getCriteriaRegion().m_sheet = database.m_sheet;
        }
        return q;
    }

    private ExtractQuery newQuery()
    {
        ExtractQuery q = new ExtractQuery(this);
        copyRegion(database, q.getDBRegion());
        copyRegion(criteria, q.getCriteriaRegion());
        copyRegion(extractRange, q.getExtractRegion());
        return q;
    }

    private static void copyRegion(Region src, Region dst)
    {
        dst.clear();
        dst.m_sheet = src.m_sheet;
        for (int i = 0; i < src.getAreaCount(); i++) {
            dst.add(new TArea(src.getArea(i)));
        }
    }

    /** Runs the query; the matching rows come back to {@link #done}. */
    public void extract(ExtractQuery query) throws CellException
    {
        if (query.getDBRegion().getAreaCount() == 0) {
            return;
        }
        if (extractor == null) {
            extractor = new CriteriaExtractor();
        }
        extractor.extract(this, query);
    }

    /** Whether the last query left rows out; an engine that copies rows hides none. */
    public boolean dataWasExtracted()
    {
        return false;
    }

    /**
     * Copies the database header and the matching rows, one under the other, to the extract
     * range.
     */
    public void done(int count, int[] rows) throws CellException
    {
        if (!copyToExtract || extractRange.getAreaCount() == 0 || database.getAreaCount() == 0) {
            return;
        }
        Sheet src = database.m_sheet;
        Sheet dst = extractRange.m_sheet;
        TArea db = database.getArea(0);
        TArea out = extractRange.getArea(0);
        int width = db.getCol2() - db.getCol1();
        int row = out.getRow1();
        dst.copyRange(new TArea(db.getRow1(), db.getCol1(), db.getRow1(), db.getCol2()), src,
                new TArea(row, out.getCol1(), row, out.getCol1() + width), dst, (short) 0, false, (short) 7, false);
        for (int i = 0; i < count; i++) {
            row++;
            dst.copyRange(new TArea(rows[i], db.getCol1(), rows[i], db.getCol2()), src,
                    new TArea(row, out.getCol1(), row, out.getCol1() + width), dst, (short) 0, false, (short) 7, false);
        }
    }

    // ---------------------------------------------------------------- comparators

    public int getNumComparators()
    {
        return comparators == null ? 0 : comparators.length;
    }

    public int getNumComparatorsUsed()
    {
        return numComparatorsUsed;
    }

    public void setNumComparatorsUsed(int count)
    {
        this.numComparatorsUsed = count;
    }

    public StringComparison[] getComparators()
    {
        return comparators;
    }

    public void setComparators(StringComparison[] comparators)
    {
        this.comparators = comparators;
    }

    public StringComparison getComparator(int index)
    {
        return comparators[index];
    }
}
