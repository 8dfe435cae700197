package app.filter;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter engine of a sheet: a database range (header row first), a criteria range and an
 * extract range. A query, made of the criteria range or of one or two criteria on one column,
 * picks the matching data rows; they come to {@link #done}, where this engine copies the header
 * and the rows to the extract range. A criterion is a value with an optional leading comparison
 * ("=", "<>", "<", "<=", ">", ">="); text compares without regard to case, "*" and "?" are
 * wildcards and "~" escapes them; text without a comparison matches the cells that begin with it.
 */
public class FilterEngine
{
    private static final Pattern AREA = Pattern.compile(
            "(?:.*!)?\\$?([A-Za-z]{1,3})\\$?(\\d+)(?::\\$?([A-Za-z]{1,3})\\$?(\\d+))?");
    private static final String[] OPERATORS = { "<=", ">=", "<>", "<", ">", "=" };

    /** One filter query. */
    public static class Query
    {
        boolean function;
        boolean unique;
        boolean fixedValues;
        CellValue value1;
        CellValue value2;
        int column;
        boolean join;
    }

    private final boolean copyToExtract;

    protected Sheet dbSheet;
    protected TArea database;
    private Sheet criteriaSheet;
    private TArea criteria;
    private Sheet extractSheet;
    private TArea extractArea;

    public FilterEngine(boolean copyToExtract)
    {
        this.copyToExtract = copyToExtract;
    }

    public void setDatabase(Sheet sheet, String range)
    {
        dbSheet = sheet;
        database = parseArea(range);
    }

    public void setCriteria(Sheet sheet, String range)
    {
        criteriaSheet = sheet;
        criteria = parseArea(range);
    }

    public void setExtract(Sheet sheet, String range)
    {
        extractSheet = sheet;
        extractArea = parseArea(range);
    }

    /** Reads an area in A1 form ("B2:D10", "$B$2", "Sheet1!A1:C4"); null when it is none. */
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
     * A query on the criteria range.
     * @param function whether the criteria are those of a database function
     * @param unique whether a record equal to an earlier match is left out
     */
    public Query getFilterInfo(boolean function, boolean unique)
    {
        Query q = new Query();
        q.function = function;
        q.unique = unique;
        return q;
    }

    /**
     * One or two criteria on one sheet column of the database.
     * @param join true when both must hold, false when either does
     */
    public Query getFilterInfo(CellValue value1, CellValue value2, int column, boolean join)
    {
        Query q = new Query();
        q.fixedValues = true;
        q.value1 = value1;
        q.value2 = value2;
        q.column = column;
        q.join = join;
        return q;
    }

    /** Runs the query: the matching data rows go to {@link #done}. */
    public void extract(Query q) throws CellException
    {
        if (database == null || dbSheet == null) {
            return;
        }
        List<Integer> rows = new ArrayList<>();
        Set<String> seen = q.unique ? new HashSet<>() : null;
        for (int row = database.getRow1() + 1; row <= database.getRow2(); row++) {
            if (!matches(q, row)) {
                continue;
            }
            if (seen != null && !seen.add(recordKey(row))) {
                continue;
            }
            rows.add(row);
        }
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i);
        }
        done(result.length, result);
    }

    private String recordKey(int row)
    {
        StringBuilder key = new StringBuilder();
        for (int col = database.getCol1(); col <= database.getCol2(); col++) {
            key.append(text(cell(dbSheet, row, col)).toLowerCase(Locale.ROOT)).append('\u0000');
        }
        return key.toString();
    }

    private boolean matches(Query q, int row)
    {
        if (q.fixedValues) {
            CellValue cell = cell(dbSheet, row, q.column);
            boolean blank1 = isBlank(q.value1);
            boolean blank2 = isBlank(q.value2);
            if (blank1 && blank2) {
                return true;
            }
            if (blank2) {
                return meets(cell, q.value1);
            }
            if (blank1) {
                return meets(cell, q.value2);
            }
            return q.join ? meets(cell, q.value1) && meets(cell, q.value2)
                    : meets(cell, q.value1) || meets(cell, q.value2);
        }
        if (criteria == null || criteriaSheet == null || criteria.getRow2() <= criteria.getRow1()) {
            return true;
        }
        // one criteria row: all its criteria hold; the rows: any of them holds
        for (int crow = criteria.getRow1() + 1; crow <= criteria.getRow2(); crow++) {
            boolean all = true;
            for (int ccol = criteria.getCol1(); all && ccol <= criteria.getCol2(); ccol++) {
                CellValue criterion = cell(criteriaSheet, crow, ccol);
                if (isBlank(criterion)) {
                    continue;
                }
                int dbCol = headerColumn(text(cell(criteriaSheet, criteria.getRow1(), ccol)));
                all = dbCol >= 0 && meets(cell(dbSheet, row, dbCol), criterion);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private int headerColumn(String name)
    {
        for (int col = database.getCol1(); col <= database.getCol2(); col++) {
            if (text(cell(dbSheet, database.getRow1(), col)).equalsIgnoreCase(name)) {
                return col;
            }
        }
        return -1;
    }

    /** Whether the cell meets the criterion. */
    static boolean meets(CellValue cell, CellValue criterion)
    {
        if (!criterion.isText()) {
            if (criterion.isNumber()) {
                return cell != null && cell.isNumber() && cell.m_nNumber == criterion.m_nNumber;
            }
            return cell != null && !cell.isEmpty() && text(cell).equalsIgnoreCase(text(criterion));
        }
        String c = text(criterion);
        String op = "";
        for (String o : OPERATORS) {
            if (c.startsWith(o)) {
                op = o;
                c = c.substring(o.length());
                break;
            }
        }
        boolean blankCell = cell == null || cell.isEmpty() || (cell.isText() && text(cell).isEmpty());
        if (c.isEmpty()) {
            // "=" alone: blank cells; "<>" alone: cells that hold something
            return op.equals("<>") ? !blankCell : op.equals("=") && blankCell;
        }
        Double number = toNumber(c);
        int cmp;
        if (number != null) {
            if (cell == null || !cell.isNumber()) {
                return op.equals("<>");
            }
            cmp = Double.compare(cell.m_nNumber, number);
        } else {
            if (blankCell || cell.isNumber()) {
                return op.equals("<>");
            }
            String value = text(cell);
            if (op.isEmpty() || op.equals("=") || op.equals("<>")) {
                boolean eq = wildcard(c, !op.isEmpty()).matcher(value).matches();
                return op.equals("<>") ? !eq : eq;
            }
            cmp = value.compareToIgnoreCase(c);
        }
        switch (op) {
            case "<":  return cmp < 0;
            case "<=": return cmp <= 0;
            case ">":  return cmp > 0;
            case ">=": return cmp >= 0;
            case "<>": return cmp != 0;
            default:   return cmp == 0;
        }
    }

    /** The pattern of a text criterion; without a comparison it matches the beginning only. */
    private static Pattern wildcard(String criterion, boolean whole)
    {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < criterion.length(); i++) {
            char ch = criterion.charAt(i);
            if (ch == '~' && i + 1 < criterion.length()) {
                re.append(Pattern.quote(String.valueOf(criterion.charAt(++i))));
            } else if (ch == '*') {
                re.append(".*");
            } else if (ch == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        if (!whole) {
            re.append(".*");
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private static Double toNumber(String text)
    {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static CellValue cell(Sheet sheet, int row, int col)
    {
        return sheet.getCell(row, col);
    }

    private static boolean isBlank(CellValue value)
    {
        return value == null || value.isEmpty() || (value.isText() && text(value).isEmpty());
    }

    private static String text(CellValue value)
    {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.isText()) {
            return value.m_text == null ? "" : value.m_text.toString();
        }
        CharBuffer out = new CharBuffer();
        value.getText(out);
        return out.toString();
    }

    /** Whether the last query left rows out; an engine that copies rows hides none. */
    public boolean dataWasExtracted()
    {
        return false;
    }

    /** Copies the header and the matching rows, one under the other, to the extract range. */
    protected void done(int count, int[] rows) throws CellException
    {
        if (!copyToExtract || extractArea == null || extractSheet == null) {
            return;
        }
        int width = database.getCol2() - database.getCol1();
        int row = extractArea.getRow1();
        int col = extractArea.getCol1();
        extractSheet.copyRange(new TArea(database.getRow1(), database.getCol1(), database.getRow1(), database.getCol2()),
                dbSheet, new TArea(row, col, row, col + width), extractSheet, (short) 0, false, (short) 7, false);
        for (int i = 0; i < count; i++) {
            row++;
            extractSheet.copyRange(new TArea(rows[i], database.getCol1(), rows[i], database.getCol2()),
                    dbSheet, new TArea(row, col, row, col + width), extractSheet, (short) 0, false, (short) 7, false);
        }
    }
}
