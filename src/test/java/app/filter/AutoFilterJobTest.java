/*
 * Drives autofilters over a five-row fruit table below a header row. filteredTable fills the sheet
 * and autofilters the locked area. Each test sets criteria through the per-column Filter objects
 * and checks which data rows shownRows reports as visible. In the assertions row 1 is the first
 * data row, since the header sits in row 0.
 */
package app.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.Filter;
import com.mirafen.ss.Book;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import filter.AutoFilterRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The autofilter job, as a user starts it on a selected range and picks from a column's list.
 */
class AutoFilterJobTest
{
    /**
     * Parallel arrays: sheet row i+1 holds FRUIT[i] and COUNT[i]. Apple fills two rows, 1 and 4,
     * so an item choice must show both.
     */
    private static final String[] FRUIT = { "apple", "pear", "plum", "apple", "fig" };
    private static final double[] COUNT = { 5, 12, 3, 8, 20 };

    /**
     * Writes the headers in row 0 and the data in rows 1 to 5 of columns A and B, then autofilters
     * rows 0 to 5, columns 0 to 1, which gives one Filter per column.
     */
    private static AutoFilterRange filteredTable(Sheet sheet) throws Exception
    {
        sheet.setEntry(0, 0, "Fruit");
        sheet.setEntry(0, 1, "Count");
        for (int i = 0; i < FRUIT.length; i++) {
            sheet.setEntry(i + 1, 0, FRUIT[i]);
            sheet.setNumber(i + 1, 1, COUNT[i]);
        }
        return new LockResult(sheet, new TArea(0, 0, FRUIT.length, 1)).getRangeAPI().autoFilter();
    }

    /** The data rows (1-based under the header) that are not hidden. */
    private static List<Integer> shownRows(Sheet sheet)
    {
        List<Integer> shown = new ArrayList<Integer>();
        for (int row = 1; row <= FRUIT.length; row++) {
            if (!sheet.isRowHidden(row))
                shown.add(row);
        }
        return shown;
    }

    @Test
    void choosingItemsOrCriteriaHidesTheOtherRowsAndClearingShowsThem() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        AutoFilterRange autoFilter = filteredTable(sheet);
        assertEquals(2, autoFilter.getNumFilters());

        // the drop-down lists each item of the column once
        Filter fruit = autoFilter.getFilter(0);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < fruit.getNumUniqueValues(); i++)
            items.add(fruit.getUniqueValue(i));
        assertTrue(items.containsAll(List.of("apple", "pear", "plum", "fig")));
        // Apple fills two rows yet adds only one item, so the non-empty items number 4; any empty
        // item is left out of the count.
        assertEquals(4, items.stream().filter(s -> !s.isEmpty()).count());

        // Choosing apple leaves rows 1 and 4, the two apple rows.
        fruit.setFilter("apple", true);
        assertEquals(List.of(1, 4), shownRows(sheet));

        fruit.showAll();
        assertEquals(List.of(1, 2, 3, 4, 5), shownRows(sheet));
        assertFalse(sheet.getDataFilter().isHidingData());

        // a wildcard comparison
        fruit.setFilter(Filter.Operator.Equal, "p*", Filter.Operator.None, "", true);
        // p* matches pear in row 2 and plum in row 3, not apple or fig.
        assertEquals(List.of(2, 3), shownRows(sheet));
        fruit.showAll();

        // a custom comparison on numbers, then the top two
        Filter count = autoFilter.getFilter(1);
        // Counts above 6 are 12, 8 and 20, in rows 2, 4 and 5; the top two then keep only 20 and
        // 12, rows 5 and 2.
        count.setFilter(Filter.Operator.GreaterThan, 6, Filter.Operator.None, 0, true);
        assertEquals(List.of(2, 4, 5), shownRows(sheet));
        count.setTopTen(true, 2, false);
        assertEquals(List.of(2, 5), shownRows(sheet));

        count.showAll();
        assertEquals(List.of(1, 2, 3, 4, 5), shownRows(sheet));
    }

    /** Sorting by a column of a filter that starts at column C orders the shown rows, in their columns. */
    @Test
    void sortingByAColumnOrdersTheShownRowsAndLeavesTheHiddenOnes() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 2, "Fruit");
        sheet.setEntry(0, 3, "Count");
        for (int i = 0; i < FRUIT.length; i++) {
            sheet.setEntry(i + 1, 2, FRUIT[i]);
            sheet.setNumber(i + 1, 3, COUNT[i]);
        }
        AutoFilterRange autoFilter = new LockResult(sheet, new TArea(0, 2, FRUIT.length, 3)).getRangeAPI().autoFilter();
        // Hides the pear row, row 2, before sorting.
        autoFilter.getFilter(0).setFilter(Filter.Operator.NotEqual, "pear", Filter.Operator.None, "", true);

        autoFilter.getFilter(1).sort(true);
        List<String> rows = new ArrayList<String>();
        for (int row = 1; row <= FRUIT.length; row++)
            rows.add(sheet.getText(row, 2) + " " + sheet.getText(row, 3));
        // The shown rows come out by rising count (plum 3, apple 5, apple 8, fig 20) around the
        // hidden pear row, which stays in row 2; each fruit keeps its count, and column A stays
        // empty.
        assertEquals(List.of("plum 3", "pear 12", "apple 5", "apple 8", "fig 20"), rows);
        assertTrue(sheet.isRowHidden(2));
        assertEquals("", sheet.getText(1, 0));
    }

    /** With a comparison on one column, another column's list offers the items of the rows left. */
    @Test
    void aColumnsListOffersTheItemsThatTheOtherColumnsCriteriaLeave() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        AutoFilterRange autoFilter = filteredTable(sheet);
        // Counts above 6 leave pear, apple and fig, so the fruit list offers just those three,
        // sorted, and not plum.
        autoFilter.getFilter(1).setFilter(Filter.Operator.GreaterThan, 6, Filter.Operator.None, 0, true);

        Filter fruit = autoFilter.getFilter(0);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < fruit.getNumUniqueValues(); i++)
            items.add(fruit.getUniqueValue(i));
        assertEquals(List.of("apple", "fig", "pear"), items);
        // Index 0 is apple, the first item; with the count criterion still on, only row 4 (apple,
        // 8) shows, and row 1 (apple, 5) stays hidden.
        fruit.setShowItems(new int[] { 0 });
        assertEquals(List.of(4), shownRows(sheet));
    }
}
