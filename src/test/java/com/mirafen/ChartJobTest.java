package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chart.DataSource;
import com.mirafen.spreadsheet.ChartException;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.UndoableEdit;

import org.junit.jupiter.api.Test;

/**
 * The chart job: a chart added to a sheet over a range, its series read from the range's columns,
 * its data following the cells, and the data range changed as the data range dialog does.
 */
class ChartJobTest
{
    @Test
    void chartReadsItsSeriesFromARangeAndFollowsTheCells() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 1, "Apples");
        sheet.setEntry(0, 2, "Pears");
        String[] quarters = { "Q1", "Q2", "Q3" };
        for (int i = 0; i < quarters.length; i++) {
            sheet.setEntry(i + 1, 0, quarters[i]);
            sheet.setNumber(i + 1, 1, 10 * (i + 1));
            sheet.setNumber(i + 1, 2, 5 * (i + 1));
        }
        GRChart chart = (GRChart) sheet.addGRObject(GRObject.eChart, 4, 1, 10, 15);
        chart.setLinkRange("A1:C4", false);
        assertEquals("Sheet1!$A$1:$C$4", chart.getLinkRange());

        ChartShape shape = chart.getFcChart();
        assertEquals("Sheet1!$B$1", shape.getSeriesName(0));
        assertEquals("Sheet1!$C$2:$C$4", shape.getSeriesYValueFormula(1));
        assertEquals("Sheet1!$A$2:$A$4", shape.getCategoryFormula());

        DataSource data = shape.getDataSource();
        assertEquals(2, data.getSeriesCount());
        assertEquals(3, data.getDataPointCount(0));
        assertEquals("Apples", data.getSeriesNameValue(0).toString());
        assertEquals(30, data.getDataPointValue(0, 2, 0).getNumber());
        assertEquals(10, data.getDataPointValue(1, 1, 0).getNumber());

        // the data range dialog's calls: a range without a header row names its series, and a
        // series added by hand takes its formulas; removing one keeps the others
        chart.setLinkRange("B2:C4", false);
        assertEquals("Sheet1!$B$2:$C$4", chart.getLinkRange());
        assertEquals("Series1", data.getSeriesNameValue(0).toString());
        chart.setLinkRange("A1:B4", false);
        assertEquals(1, data.getSeriesCount());
        shape.addSeries();
        shape.setSeriesYValueFormula(1, "Sheet1!$C$2:$C$4");
        shape.setSeriesName(1, "Sheet1!$C$1");
        data.validateData();
        assertEquals("Pears", data.getSeriesNameValue(1).toString());
        assertEquals(15, data.getDataPointValue(1, 2, 0).getNumber());
        shape.removeSeries(0);
        data.validateData();
        assertEquals("Pears", data.getSeriesNameValue(0).toString());
        chart.setLinkRange("A1:C4", false);

        // the plot gets a series a column; a changed cell shows in the point
        sheet.setNumber(2, 1, 99);
        book.recalc();
        assertEquals(1, shape.getChart().validateData());
        assertEquals(2, shape.getChart().getPlot().getSeriesCount());
        assertEquals(99, shape.getChart().getPlot().getSeries(0).getDataPoint(1).getYValue());
    }

    /** A data range of two areas, the categories and the values, gives one series over those categories. */
    @Test
    void chartOverTwoAreasTakesTheFirstAsCategories() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 0, "Region");
        sheet.setEntry(0, 2, "Qty");
        for (int i = 1; i < 4; i++) {
            sheet.setEntry(i, 0, "R" + i);
            sheet.setNumber(i, 2, 10 * i);
        }
        GRChart chart = (GRChart) sheet.addGRObject(GRObject.eChart, 4, 1, 10, 15);
        chart.setLinkRange("Sheet1!$A$1:$A$4,Sheet1!$C$1:$C$4", false);

        ChartShape shape = chart.getFcChart();
        DataSource data = shape.getDataSource();
        assertEquals(1, data.getSeriesCount());
        assertEquals("Qty", data.getSeriesNameValue(0).toString());
        assertEquals("Sheet1!$A$2:$A$4", shape.getCategoryFormula());
        assertEquals(30, data.getDataPointValue(0, 2, 0).getNumber());
    }

    /**
     * A category range that does not parse clears the categories; a wrong series index, the
     * removal of the only series, a read of missing X values or Y values that do not parse are
     * refused and leave the book unlocked.
     */
    @Test
    void aBadCategoryRangeClearsAndABadSeriesIndexLeavesTheBookFree() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        for (int i = 1; i < 4; i++) {
            sheet.setEntry(i, 0, "Q" + i);
            sheet.setNumber(i, 1, i);
        }
        GRChart chart = (GRChart) sheet.addGRObject(GRObject.eChart, 4, 1, 10, 15);
        chart.setLinkRange("A1:B4", false);
        ChartShape shape = chart.getFcChart();
        shape.setCategoryFormula("Sheet1!$A$2:");
        assertNull(shape.getCategoryFormula());
        assertThrows(ChartException.class, () -> shape.removeSeries(5));
        assertThrows(com.mirafen.util.InvalidOperationException.class, () -> shape.removeSeries(0));
        assertEquals("Sheet1!$B$2:$B$4", shape.getSeriesYValueFormula(0));
        // a chart without X values has none to read, and Y values that do not parse are refused
        assertThrows(com.mirafen.util.InvalidOperationException.class, () -> shape.getSeriesXValueFormula(0));
        assertThrows(ChartException.class, () -> shape.setSeriesYValueFormula(0, "Sheet1!$B$2:"));
        Thread other = new Thread(() -> { book.getGroup().getLock(); book.getGroup().releaseLock(); });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    /** The chart location dialog's call: a chart moved to a new chart sheet stands there with its series. */
    @Test
    void chartMovedToANewChartSheetKeepsItsSeries() throws Exception
    {
        View view = new View((Book) null, null);
        new com.mirafen.designer.DesignerPanel(view, false, null); // the designer keeps the view's undo
        view.setTextAsValue(0, 1, "Apples");
        for (int i = 1; i <= 3; i++)
            view.setNumber(i, 1, 10 * i);
        view.addChart(4, 1, 10, 15);
        GRChart chart = (GRChart) view.getFirstObject();
        chart.setLinkRange("B1:B4", false);
        view.getBookModel().setChartLocation(chart.getFcChart(), 0, true, "Chart1");

        assertEquals(2, view.getNumSheets());
        assertEquals("Chart1", view.getSheetName(view.getSheet()));
        Sheet chartSheet = view.getBookModel().getBook().getSheet(view.getSheet());
        assertTrue(chartSheet.isChartSheet());
        ChartShape moved = chartSheet.getChartSheetFcChartImpl();
        assertEquals(1, moved.getDataSource().getSeriesCount());
        assertEquals("Apples", moved.getDataSource().getSeriesNameValue(0).toString());
        assertEquals(0, view.getBookModel().getBook().getSheet(1).getDrawingImpl().getShapeCount());
    }

    /** Rows inserted inside and above its range: the chart's series read the moved cells. */
    @Test
    void chartSeriesFollowRowsInsertedIntoAndAboveTheirRange() throws Exception
    {
        View view = new View((Book) null, null);
        view.setTextAsValue(0, 1, "Apples");
        for (int i = 1; i <= 3; i++)
            view.setNumber(i, 1, 10 * i);
        view.addChart(6, 1, 12, 16);
        GRChart chart = (GRChart) view.getFirstObject();
        chart.setLinkRange("B1:B4", false);
        ChartShape shape = chart.getFcChart();

        view.insertRange(2, 0, 2, 16383, (short) 3);
        view.insertRange(0, 0, 0, 16383, (short) 3);
        view.setNumber(3, 1, 15);
        view.recalc();
        assertEquals("Sheet1!$B$2", shape.getSeriesName(0));
        assertEquals("Sheet1!$B$3:$B$6", shape.getSeriesYValueFormula(0));
        DataSource data = shape.getDataSource();
        data.validateData();
        assertEquals(4, data.getDataPointCount(0));
        assertEquals(15, data.getDataPointValue(0, 1, 0).getNumber());
        assertEquals(30, data.getDataPointValue(0, 3, 0).getNumber());
    }

    @Test
    void undoOfARowInsertBringsBackTheChartSeries() throws Exception
    {
        Book book = new Book();
        book.initBook();
        SpreadsheetModel model = new SpreadsheetModel(book);
        book.getSheet(0).setEntry(0, 1, "Apples");
        for (int i = 1; i <= 3; i++)
            model.setNumber(i, 1, 10 * i);
        GRChart chart = (GRChart) book.getSheet(0).addGRObject(GRObject.eChart, 6, 1, 12, 16);
        chart.setLinkRange("B1:B4", false);
        UndoableEdit insert = UndoableEdit.getSheetEdit(model.getSSView(), "Insert");
        model.setSelection(2, 0, 2, 16383);
        model.editInsert((short) 3);
        assertEquals("Sheet1!$B$2:$B$5", chart.getFcChart().getSeriesYValueFormula(0));
        insert.undo();
        assertEquals("Sheet1!$B$2:$B$4", chart.getFcChart().getSeriesYValueFormula(0));
    }
    /**
     * The data of a pivot graph: the category axis title set through the chart's API is the one
     * the axis shows, and the undo of a row insert keeps the chart's titles.
     */
    @Test
    void pivotGraphDataShowsItsCategoryTitleAndKeepsItsTitlesThroughAnUndo() throws Exception
    {
        Book book = new Book();
        book.initBook();
        SpreadsheetModel model = new SpreadsheetModel(book);
        GRChart chart = (GRChart) book.getSheet(0).addGRObject(GRObject.eChart, 6, 1, 12, 16);
        ChartShape shape = chart.getFcChart();
        com.mirafen.spreadsheet.ChartSeriesModel data = new com.mirafen.spreadsheet.ChartSeriesModel(shape);
        shape.setDataSource(data);
        data.setTitle("Sales");
        data.setAxisTitle((short) 0, 0, "Quarter");
        assertEquals("Quarter", data.getAxisTitleValue((short) 0, 0).toString());

        UndoableEdit insert = UndoableEdit.getSheetEdit(model.getSSView(), "Insert");
        model.setSelection(2, 0, 2, 16383);
        model.editInsert((short) 3);
        insert.undo();
        com.mirafen.spreadsheet.ChartDataBase after = (com.mirafen.spreadsheet.ChartDataBase) chart.getFcChart().getDataSource();
        assertEquals("Sales", after.getTitle());
        assertEquals("Quarter", after.getAxisTitle((short) 0, 0));
    }
}
