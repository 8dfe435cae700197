/*
 * Exercises the pivot table jobs end to end on a small sheet: each test builds a source range with
 * sourceSheet, places a pivot with pivot or by the same steps by hand, changes fields, items,
 * groupings or the source, then reads the cells the pivot wrote back through the sheet. Every
 * change is followed by validate or a refresh before any cell is read. Expected numbers come from
 * five records: East Pen 10, West Pen 20, East Ink 5, West Ink 7, East Pen 3. Grouping,
 * calculated-field and calculated-item tests also check which bad inputs throw.
 */
package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ss.Book;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetViewInfo;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import org.junit.jupiter.api.Test;

/**
 * The pivot table jobs, on a pivot built from a range of a sheet: Region, Item and Amount in A1:C6,
 * the pivot at F1 with Region on the rows, Item on the columns and the sum of Amount as data.
 */
class PivotJobsTest
{
    /**
     * Copies the cell into a fresh CellValue and returns its number; the tests also use it on
     * cells they expect to hold sums, counts or formula results.
     */
    private static double number(Sheet sheet, int row, int col)
    {
        CellValue value = new CellValue();
        sheet.getValue(row, col, value);
        return value.getNumber();
    }

    /**
     * Writes a header row and five records into columns A to C of the first sheet of a new book,
     * so the source range is rows 0 to 5 and columns 0 to 2.
     */
    private static Sheet sourceSheet() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        String[][] rows = { { "Region", "Item" }, { "East", "Pen" }, { "West", "Pen" }, { "East", "Ink" }, { "West", "Ink" }, { "East", "Pen" } };
        // Holds only the five record amounts, so row r takes amounts[r - 1] and the header row
        // gets the text Amount instead.
        double[] amounts = { 10, 20, 5, 7, 3 };
        sheet.setText(0, 2, "Amount");
        for (int r = 0; r < rows.length; r++)
        {
            sheet.setText(r, 0, rows[r][0]);
            sheet.setText(r, 1, rows[r][1]);
            if (r > 0)
                sheet.setNumber(r, 2, amounts[r - 1]);
        }
        return sheet;
    }

    /**
     * Places the pivot with its corner at row 0, column 5, over A1:C6. It refreshes once before
     * any field is placed, then puts Region on the rows, Item on the columns and Amount as the
     * only data field. It validates so that the sheet holds the laid-out cells when the caller
     * reads them.
     */
    private static PivotRangeImpl pivot(Sheet sheet) throws Exception
    {
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.columnAreaGetter().addField(null, pivot.fieldAt(1), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 0, true);
        pivot.validate();
        return pivot;
    }

    /**
     * Traces the sums: East is Ink 5 and Pen 10 + 3 = 13, total 18; West is 7 and 20, total 27;
     * the grand total is 45. Ink's label comes before Pen's.
     */
    @Test
    void pivotOnASheetRangeShowsItsFieldsItemsAndTotals() throws Exception
    {
        Sheet sheet = sourceSheet();
        assertEquals("", pivot(sheet).getDataCaption());
        assertEquals("Item", sheet.getText(0, 6));
        assertEquals("Region", sheet.getText(1, 5));
        assertEquals("Ink", sheet.getText(1, 6));
        assertEquals("Pen", sheet.getText(1, 7));
        assertEquals("East", sheet.getText(2, 5));
        assertEquals(5, number(sheet, 2, 6));
        assertEquals(13, number(sheet, 2, 7));
        assertEquals(18, number(sheet, 2, 8));
        assertEquals(27, number(sheet, 3, 8));
        assertEquals(45, number(sheet, 4, 8));
        // the classic layout sets the grand totals in bold, and only them
        assertFalse(new CellFormat(sheet, 2, 6, 2, 6).isFontBold());
        assertTrue(new CellFormat(sheet, 2, 8, 2, 8).isFontBold());
        assertTrue(new CellFormat(sheet, 4, 6, 4, 6).isFontBold());
    }

    /**
     * With Item inside Region on the rows, East takes rows 2 and 3 with its subtotal 18 on row 4,
     * West starts on row 5 with its subtotal 27 on row 7, and the grand total 45 is on row 8.
     */
    @Test
    void twoFieldsOnTheRowsGetASubtotalLineForEachOuterItem() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(1), 1);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 0, true);
        pivot.validate();
        assertEquals("Pen", sheet.getText(3, 6));
        assertEquals(18, number(sheet, 4, 7));
        // its label takes no field name
        assertEquals("", sheet.getText(4, 5));
        assertEquals("West", sheet.getText(5, 5));
        assertEquals(27, number(sheet, 7, 7));
        assertEquals(45, number(sheet, 8, 7));
    }

    /**
     * Turns off the automatic subtotal of Region and asks for a count and a max instead, so each
     * region gets two subtotal lines. East has three records (10, 5, 3): count 3, max 10. West has
     * two (20, 7): count 2, max 20. The grand total stays the sum, 45.
     */
    @Test
    void eachCustomSubtotalOfAFieldTakesItsOwnFunction() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // Item moves from the columns into the rows after Region, so the subtotals become lines
        // under each region.
        pivot.columnAreaGetter().moveField(pivot.rowAreaGetter(), pivot.fieldAt(1), 1);
        PivotFieldApi region = pivot.getAPI().getField("Region");
        FieldSettingsData settings = (FieldSettingsData) region.getFieldSettings();
        settings.setAutomaticSubtotal(false);
        settings.setSubtotal(FieldSettings.EFunctionType.eCount, true);
        settings.setSubtotal(FieldSettings.EFunctionType.eMax, true);
        region.setFieldSettings(settings);
        pivot.validate();
        assertEquals(3, number(sheet, 4, 7));
        assertEquals(10, number(sheet, 5, 7));
        assertEquals(2, number(sheet, 8, 7));
        assertEquals(20, number(sheet, 9, 7));
        assertEquals(45, number(sheet, 10, 7));
    }

    /**
     * A second Amount data field with another subtotal type goes beside the first under each
     * column item. In East's row, Pen shows 13 and then 2, and the total shows 18 and then 3. The
     * second values match the number of East Pen records and of East records.
     */
    @Test
    void twoDataFieldsOnTheColumnsStandSideBySideUnderEachItem() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 1, true).setSubtotalType((short) 1);
        // Placing the data field itself on the columns after Item is what puts the two data fields
        // side by side under each item.
        pivot.columnAreaGetter().addField(null, pivot.dataField(), 1);
        pivot.validate();
        assertEquals("Pen", sheet.getText(1, 8));
        assertEquals(13, number(sheet, 3, 8));
        assertEquals(2, number(sheet, 3, 9));
        assertEquals(18, number(sheet, 3, 10));
        assertEquals(3, number(sheet, 3, 11));
    }

    /**
     * Runs four changes in turn on one pivot. Each one needs a refresh or a validate before its
     * cells are read.
     */
    @Test
    void refreshingMovingHidingAndSortingFollowTheSource() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // East Pen goes from 10 to 100, so after the refresh East's total is 100 + 5 + 3 = 108.
        sheet.setNumber(1, 2, 100);
        pivot.getAPI().refresh();
        pivot.validate();
        assertEquals(108, number(sheet, 2, 8));

        // With West hidden, the grand total line moves up to row 3 and equals East's 108.
        pivot.getAPI().getField("Region").getItem("West").setVisibility(false);
        pivot.validate();
        assertEquals(108, number(sheet, 3, 8));

        pivot.getAPI().getField("Region").getItem("West").setVisibility(true);
        // Changing the sort type alone is not enough here: the field is reset and the pivot
        // refreshed before West is read as the first row item.
        pivot.fieldAt(0).setSortType((short) 2);
        pivot.fieldAt(0).reset(true, true);
        pivot.refresh();
        pivot.validate();
        assertEquals("West", sheet.getText(2, 5));

        // Moves Item from the columns to the page area and filters on Ink. The page field's name
        // and item go to row 0, and the grand total is Ink's 5 + 7 = 12.
        pivot.columnAreaGetter().moveField(pivot.bodyAreaGetter(), pivot.fieldAt(1), 0);
        pivot.getAPI().getField("Item").setPage("Ink");
        pivot.validate();
        assertEquals("Item", sheet.getText(0, 5));
        assertEquals("Ink", sheet.getText(0, 6));
        assertEquals(12, number(sheet, 6, 6));
    }

    /**
     * Inserts rows across every column above the data, which moves the source and the pivot down
     * by two rows. A cell row is then inserted inside the moved source, in columns A to C. After
     * the refresh the new West Ink record of 100 is counted: West Ink 7 + 100 = 107 and the grand
     * total 45 + 100 = 145, while East's 18 is unchanged.
     */
    @Test
    void aRefreshAfterRowsAreInsertedAboveAndIntoTheSourceReadsItsMovedCells() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        SpreadsheetModel model = new SpreadsheetModel(sheet.getBook());
        model.insertRange(0, 0, 1, 16383, (short) 3);
        model.insertRange(4, 0, 4, 2, (short) 2);
        sheet.setText(4, 0, "West");
        sheet.setText(4, 1, "Ink");
        sheet.setNumber(4, 2, 100);
        pivot.getAPI().refresh();
        assertEquals("East", sheet.getText(4, 5));
        assertEquals(18, number(sheet, 4, 8));
        assertEquals(107, number(sheet, 5, 6));
        assertEquals(145, number(sheet, 6, 8));
    }

    @Test
    void aRefreshAfterASheetIsInsertedBeforeItsSourceAndTheSourceIsRenamedReadsItsCells() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // Inserts a sheet at index 0 and selects only it, so the row insertion lands on the new
        // sheet and leaves the source in place. The refresh must still find the source after its
        // index shifts and after it is renamed; the cache then reports the new name.
        SpreadsheetModel model = new SpreadsheetModel(sheet.getBook());
        model.insertSheets(0, 1);
        model.setSheet(0);
        model.setSheetSelected(1, false);
        model.insertRange(0, 0, 1, 16383, (short) 3);
        sheet.setName("Data");
        sheet.setNumber(1, 2, 100);
        pivot.getAPI().refresh();
        assertEquals("East", sheet.getText(2, 5));
        assertEquals(108, number(sheet, 2, 8));
        assertEquals("Data", pivot.getCache().getSheet());
    }

    /**
     * Moving East from position 0 to 1 puts West on the first item row and East on the next, with
     * no item dropped.
     */
    @Test
    void anItemMovedToALaterPositionKeepsTheOthers() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        pivot.getAPI().getField("Region").getItem("East").setPosition(1);
        pivot.validate();
        assertEquals("West", sheet.getText(2, 5));
        assertEquals("East", sheet.getText(3, 5));
    }

    /**
     * A refresh after a source edit keeps the page filter on Ink and West hidden. So only East is
     * listed, and its Ink value is the new 50 in place of 5.
     */
    @Test
    void aRefreshKeepsTheHiddenItemsAndThePageItem() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        pivot.columnAreaGetter().moveField(pivot.bodyAreaGetter(), pivot.fieldAt(1), 0);
        pivot.getAPI().getField("Item").setPage("Ink");
        pivot.getAPI().getField("Region").getItem("West").setVisibility(false);
        sheet.setNumber(3, 2, 50);
        pivot.getAPI().refresh();
        pivot.validate();
        assertEquals("Ink", sheet.getText(0, 6));
        assertEquals("East", sheet.getText(4, 5));
        assertEquals(50, number(sheet, 5, 6));
    }

    /**
     * Moving Item off the columns clears its caption at row 0, column 6. Calling die(true) clears
     * the Region caption the pivot had written.
     */
    @Test
    void theTitleOfAFieldMovedAwayOrOfARemovedPivotIsCleared() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        pivot.columnAreaGetter().moveField(pivot.rowAreaGetter(), pivot.fieldAt(1), 1);
        pivot.validate();
        assertEquals("", sheet.getText(0, 6));
        pivot.die(true);
        assertEquals("", sheet.getText(1, 5));
    }

    /**
     * Groups a date column and a number column of five records, with Day as the data field.
     * Amounts 1 to 5 in steps of 2 give the column items 0-1, 2-3 and 4-5. The asserted values are
     * record counts: March holds the first two days, so its total is 2; June holds one.
     */
    @Test
    void datesAndNumbersAreGrouped() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setText(0, 0, "Day");
        sheet.setText(0, 1, "Amount");
        double[] days = { 45000, 45010, 45040, 45045, 45100 };
        for (int i = 0; i < days.length; i++)
        {
            sheet.setNumber(i + 1, 0, days[i]);
            sheet.setNumber(i + 1, 1, i + 1);
        }
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 4), sheet, new TArea(0, 0, 5, 1)).applyTo(null);
        pivot.getAPI().refresh();
        // Sets the date grouping on the cache field before the fields are placed; the refresh that
        // follows rebuilds the items from it.
        pivot.getCache().getField2(0).setDateGrouping(GroupItem.DATE_TYPE_FLAGS[4], true, true, 0, 0, 1);
        pivot.getCache().getField2(1).setNumericGrouping(false, false, 0, 10, 2);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.columnAreaGetter().addField(null, pivot.fieldAt(1), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(0), 0, true);
        pivot.validate();
        assertEquals("Mar", sheet.getText(2, 4));
        assertEquals("Apr", sheet.getText(3, 4));
        assertEquals("Jun", sheet.getText(4, 4));
        assertEquals("0-1", sheet.getText(1, 5));
        assertEquals("4-5", sheet.getText(1, 7));
        assertEquals(2, number(sheet, 2, 8));
        assertEquals(1, number(sheet, 4, 8));
        // The grand total under 4-5 counts the amounts 4 and 5, the two records in that group.
        assertEquals(2, number(sheet, 5, 7));
        // no day of March has an amount of 4 or 5: the cell stays empty
        assertEquals("", sheet.getText(2, 7));
    }

    /**
     * Groups a date field by months and by quarters after it is already on the rows. Qtr1 then
     * comes first although the November day is the first record. Jan 4 + Feb 2 gives Qtr1 = 6. The
     * November amount is changed to 8 before the refresh, and Qtr4's 8 shows that the refresh
     * reread it.
     */
    @Test
    void aPlacedDateFieldGroupedByMonthsAndQuartersShowsThemInCalendarOrderThroughARefresh() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setText(0, 0, "Day");
        sheet.setText(0, 1, "Amount");
        // 30 Nov 2023, 10 Feb 2024, 20 Jan 2024
        double[] days = { 45260, 45332, 45311 };
        for (int i = 0; i < days.length; i++)
        {
            sheet.setNumber(i + 1, 0, days[i]);
            // The amounts 1, 2 and 4 are powers of two, so each sum tells which records went into
            // it.
            sheet.setNumber(i + 1, 1, 1 << i);
        }
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 4), sheet, new TArea(0, 0, 3, 1)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(1), 0, true);
        pivot.validate();
        pivot.getCache().getField2(0).setDateGrouping(GroupItem.DATE_TYPE_FLAGS[4] | GroupItem.DATE_TYPE_FLAGS[5], true, true, 0, 0, 1);
        sheet.setNumber(1, 1, 8);
        pivot.getAPI().refresh();
        pivot.validate();
        assertEquals("Qtr1", sheet.getText(2, 4));
        assertEquals("Jan", sheet.getText(2, 5));
        assertEquals("Feb", sheet.getText(3, 5));
        assertEquals(6, number(sheet, 4, 6));
        assertEquals("Qtr4", sheet.getText(5, 4));
        assertEquals(8, number(sheet, 5, 6));
    }

    /**
     * A final value below the initial value is refused, and so is an increment of zero. Neither
     * refused call leaves the field grouped.
     */
    @Test
    void aGroupingThatEndsBeforeItStartsOrHasNoStepIsRefused() throws Exception
    {
        PivotFieldApi amount = pivot(sourceSheet()).getAPI().getField("Amount");
        FieldGroupDefAPI def = amount.createFieldGroupDef();
        def.setInitialValue(50);
        def.setFinalValue(10);
        assertThrows(PivotTableException.class, () -> amount.applyFieldGroupDef(def));
        def.setFinalValue(60);
        def.setIncrement(0);
        assertThrows(PivotTableException.class, () -> amount.applyFieldGroupDef(def));
        assertFalse(amount.isGrouped());
    }

    /**
     * Bounds of a numeric grouping are given as text; a negative start is a number like any other.
     */
    @Test
    void aNegativeStartGivenAsTextGroupsTheNumbersFromIt() throws Exception
    {
        // With start -10 and step 10, the first item is 0-9, holding 5, 7 and 3. The third is
        // 20-29, holding 20; 10-19 holding 10 lies between them.
        PivotFieldApi amount = pivot(sourceSheet()).getAPI().getField("Amount");
        FieldGroupDefAPI def = amount.createFieldGroupDef();
        def.setInitialValue("-10");
        def.setIncrement("10");
        amount.applyFieldGroupDef(def);
        assertEquals("0-9", amount.getItem(0).getName());
        assertEquals("20-29", amount.getItem(2).getName());
    }

    /**
     * On a row field, the first selectField takes the two item label cells, East and West, as two
     * areas. Selecting the same field again takes only its name cell at row 1.
     */
    @Test
    void selectingAFieldSelectsItsItemLabelsThenItsName() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        Selection selection = new Selection(new SheetViewInfo(sheet, new BookViewInfo(sheet.getBook())));
        selection.getPivotRangeSelection().selectField(pivot.fieldAt(0));
        assertEquals(2, selection.getAreaCount());
        assertTrue(selection.contains(2, 5) && selection.contains(3, 5));
        selection.getPivotRangeSelection().selectField(pivot.fieldAt(0));
        assertEquals(1, selection.getAreaCount());
        assertTrue(selection.contains(1, 5));
        // a page field: its name at once
        pivot.columnAreaGetter().moveField(pivot.bodyAreaGetter(), pivot.fieldAt(1), 0);
        pivot.validate();
        selection.getPivotRangeSelection().selectField(pivot.fieldAt(1));
        assertEquals(1, selection.getAreaCount());
        assertTrue(selection.contains(0, 5));
    }

    /**
     * The cell at row 2, column 7 is East Pen's 13. Its detail sheet has a header row and then the
     * two records, 10 and 3, so row 3 is empty.
     */
    @Test
    void drillDownOnADataCellListsItsSourceRows() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        Sheet detail = pivot.getSheetAt(2, 7);
        assertEquals("Amount", detail.getText(0, 2));
        assertEquals(10 + 3, number(detail, 1, 2) + number(detail, 2, 2));
        assertEquals("", detail.getText(3, 0));
    }

    @Test
    void drillDownOnASubtotalListsTheRowsOfItsOuterItem() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // With Item on the rows after Region, the cell at row 4, column 7 is East's subtotal. Its
        // detail lists East's three records on rows 1 to 3 and nothing on row 4.
        pivot.columnAreaGetter().moveField(pivot.rowAreaGetter(), pivot.fieldAt(1), 1);
        pivot.validate();
        Sheet detail = pivot.getSheetAt(4, 7);
        assertEquals("East", detail.getText(3, 0));
        assertEquals("", detail.getText(4, 0));
    }

    @Test
    void drillDownOnATotalLeavesOutTheRowsOfHiddenItems() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // With West hidden, the cell at row 3, column 7 is Pen's grand total. Its detail holds
        // only the two East Pen records, not West's Pen row.
        pivot.getAPI().getField("Region").getItem("West").setVisibility(false);
        pivot.validate();
        Sheet detail = pivot.getSheetAt(3, 7);
        assertEquals("East", detail.getText(2, 0));
        assertEquals("", detail.getText(3, 0));
    }

    /**
     * A second pivot whose corner is at row 2, column 6 would overlap the first one's cells, so
     * its refresh throws. The first pivot's West Ink 7 stays, and it still refreshes: 100 + 5 + 3
     * = 108.
     */
    @Test
    void aPivotOverTheCellsOfAnotherIsRefused() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        assertThrows(PivotTableException.class,
                () -> new PivotDefinition(sheet, new CellPos(2, 6), sheet, new TArea(0, 0, 5, 2)).applyTo(null).getAPI().refresh());
        assertEquals(7, number(sheet, 3, 6));
        // the refused range is gone: the other still refreshes
        sheet.setNumber(1, 2, 100);
        pivot.getAPI().refresh();
        assertEquals(108, number(sheet, 2, 8));
    }

    /**
     * A source of one empty cell at row 40 is refused, and no pivot range remains on the sheet
     * afterwards. An empty name is refused when it is set on the settings, before any pivot is
     * applied.
     */
    @Test
    void aBadRangeOrNameIsRefused() throws Exception
    {
        Sheet sheet = sourceSheet();
        assertThrows(InvalidSourceException.class,
                () -> new PivotDefinition(sheet, new CellPos(0, 9), sheet, new TArea(40, 0, 40, 0)).applyTo(null).getAPI().refresh());
        assertEquals(0, sheet.getPivotRangeCount());
        assertThrows(PivotNameException.class,
                () -> new PivotDefinition(sheet, new CellPos(0, 9), sheet, new TArea(0, 0, 5, 2)).getSettings().setName(""));
    }

    /**
     * The formula is applied to each sum, not summed afterwards: East 18 * 2 + 1 = 37, West 27 * 2
     * + 1 = 55. The grand total is 45 * 2 + 1 = 91, not 37 + 55 = 92.
     */
    @Test
    void aCalculatedFieldComputesItsFormulaOverTheSumsOfTheFieldsItNames() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.getAPI().addCalculatedField("Double", "=Amount*2+1");
        pivot.validate();
        assertEquals("East", sheet.getText(2, 5));
        assertEquals(37, number(sheet, 2, 6));
        assertEquals(55, number(sheet, 3, 6));
        assertEquals(91, number(sheet, 4, 6));
    }

    @Test
    void aCalculatedFieldBesideAnotherDataFieldGetsLinesOfItsOwnWhereverTheDataFieldsStand() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // Adding Double beside Amount gives each region a line for each data field. East's Ink
        // line for Double reads 5 * 2 + 1 = 11.
        pivot.getAPI().addCalculatedField("Double", "=Amount*2+1");
        pivot.validate();
        assertEquals(11, number(sheet, 3, 7));
        // Item inside Region: East gets a subtotal line of each data field
        pivot.columnAreaGetter().moveField(pivot.rowAreaGetter(), pivot.fieldAt(1), 1);
        pivot.validate();
        // East's subtotal shows Amount 18 and then Double 18 * 2 + 1 = 37 on the next line.
        assertEquals(18, number(sheet, 5, 8));
        assertEquals(37, number(sheet, 6, 8));
        // the data fields outermost
        pivot.rowAreaGetter().moveField(pivot.rowAreaGetter(), pivot.dataField(), 0);
        pivot.validate();
        assertEquals(37, number(sheet, 9, 8));
    }

    /**
     * A formula that names a field the source lacks throws a PivotException. A name already held
     * by a source field throws DuplicateNameException.
     */
    @Test
    void aCalculatedFieldOnAnUnknownFieldOrUnderATakenNameIsRefused() throws Exception
    {
        PivotRangeImpl pivot = pivot(sourceSheet());
        assertThrows(PivotException.class, () -> pivot.getAPI().addCalculatedField("Double", "=Nope*2"));
        assertThrows(DuplicateNameException.class, () -> pivot.getAPI().addCalculatedField("Amount", "=Amount*2"));
    }

    /**
     * A calculated field may go to the data area but not to the rows. Region may no longer go to
     * the data area once dragging to data is turned off for it. The data field itself may still go
     * on the rows.
     */
    @Test
    void aFieldMayBeAddedOnlyToTheAreasItsRulesAllow() throws Exception
    {
        PivotRangeImpl pivot = pivot(sourceSheet());
        PivotRangeSource api = pivot.getAPI();
        AreaAPI rows = api.getArea(PivotRangeSource.EArea.eRow), data = api.getArea(PivotRangeSource.EArea.eData);
        PivotFieldApi calculated = api.addCalculatedField("Double", "=Amount*2+1");
        assertFalse(calculated.canAddToArea(rows));
        assertTrue(calculated.canAddToArea(data));
        pivot.fieldAt(0).setAllowDragToData(false);
        assertTrue(api.getField("Region").canAddToArea(rows));
        assertFalse(api.getField("Region").canAddToArea(data));
        assertTrue(pivot.dataField().getFieldAPI().canAddToArea(rows));
    }

    @Test
    void aLookupOfAnEmptyDataCellGivesAnEmptyValue() throws Exception
    {
        // Relabels the two East Pen records as West, so after the refresh the East and Pen pair
        // has no records. The lookup of that pair returns a value object that is empty rather than
        // null.
        PivotRangeImpl pivot = pivot(sourceSheet());
        // no record has East and Pen once Pen's East rows are gone from the source
        pivot.getSheet().setText(1, 0, "West");
        pivot.getSheet().setText(5, 0, "West");
        pivot.getAPI().refresh();
        pivot.validate();
        DS east = new DS(), pen = new DS();
        east.setText("East");
        pen.setText("Pen");
        DS value = pivot.lookupValue(2, new CharBuffer("Amount"), new CharBuffer[] { new CharBuffer("Region"), new CharBuffer("Item") }, new DS[] { east, pen });
        assertTrue(value != null && value.isEmpty());
    }

    @Test
    void aCalculatedItemComputesItsFormulaOverTheSumsOfTheItemsItNames() throws Exception
    {
        Sheet sheet = sourceSheet();
        PivotRangeImpl pivot = pivot(sheet);
        // The item formula adds the sums of the two named items for each column: Ink 5 + 7 = 12,
        // Pen 13 + 20 = 33, and the total 45.
        pivot.fieldAt(0).createCalculatedItem("Both", "=Region[East]+Region[West]", null);
        pivot.validate();
        // Searches down column 5 from the first item row for the new item's label, since the test
        // does not fix the position of Both.
        int row = 2;
        while (!"Both".equals(sheet.getText(row, 5)))
            row++;
        assertEquals(12, number(sheet, row, 6));
        assertEquals(33, number(sheet, row, 7));
        assertEquals(45, number(sheet, row, 8));
    }

    @Test
    void aCalculatedItemNamingAnUnknownItemIsRefused() throws Exception
    {
        // A formula naming an item the field lacks throws, and the field still has only its two
        // items.
        FieldItems region = pivot(sourceSheet()).fieldAt(0);
        assertThrows(PivotException.class, () -> region.createCalculatedItem("Both", "=Region[Nope]*2", null));
        assertEquals(2, region.getItemCount());
    }

    @Test
    void theValuesOfAFieldWithACalculatedItemAndNoParentAreComputed() throws Exception
    {
        PivotRangeImpl pivot = pivot(sourceSheet());
        FieldItems item = pivot.fieldAt(1);
        item.createCalculatedItem("Both", "=Item[Pen]+Item[Ink]", null);
        pivot.validate();
        double[] values = new double[1];
        // the first item, Pen, has three records
        pivot.computeValues(item, pivot.fieldAt(2).getCacheField(), 0, values);
        // Pen's three records are 10, 20 and 3; the value written is that count, not their sum of
        // 33.
        assertEquals(3, values[0]);
    }

    @Test
    void anEntryIntoTheLabelsOrDataCellsOfAPivotIsRefused() throws Exception
    {
        // After the pivot is laid out, writing a number into a data cell or text into an item
        // label throws. Both cells keep the values the pivot wrote.
        Sheet sheet = sourceSheet();
        pivot(sheet);
        assertThrows(PivotTableException.class, () -> sheet.setNumber(2, 6, 99));
        assertThrows(PivotTableException.class, () -> sheet.setText(2, 5, "North"));
        assertEquals(5, number(sheet, 2, 6));
        assertEquals("East", sheet.getText(2, 5));
    }

    @Test
    void theAlignmentAndTheWidthAndHeightFormatOptionsAreKeptApart() throws Exception
    {
        // Sets the two format options to opposite values and reads them back, so a change to one
        // must not carry over to the other.
        PivotRangeImpl pivot = pivot(sourceSheet());
        pivot.setApplyAlignmentFormats(false);
        pivot.setApplyWidthHeightFormats(true);
        assertFalse(pivot.applyAlignmentFormats());
        assertTrue(pivot.applyWidthHeightFormats());
    }
}
