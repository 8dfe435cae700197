package com.mirafen.spreadsheet;

import app.chart.Plot;
import chart.ChartModel;
import chart.DataSource;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CellGroup;
import com.mirafen.util.UndoContext;

/**
 * The data of a chart shape, as its chart reads it: range data (ChartRangeData, type 0) whose
 * series are formulas over the sheet's cells, or the series of a pivot graph (ChartSeriesModel,
 * type 1). Reads and changes run under the lock of the book's group (beginUpdate/endUpdate); a
 * change tells the chart to build its plot data again (notifyChanged).
 */
public abstract class ChartDataBase extends CopyableBase implements DataSource
{
    /** The chart shape whose data this is. */
    public ChartShape m_fcChart;

    /** Set when the values must be computed again before the chart reads them (validateData). */
    boolean dataDirty;

    ChartDataBase(ChartShape chart)
    {
        m_fcChart = chart;
        dataDirty = true;
    }

    /** The copy of src in a copy of its chart shape: the shape is the one the context made for src's. */
    protected ChartDataBase(ChartDataBase src, UndoContext context)
    {
        super(src, context);
        m_fcChart = (ChartShape) Helpers.getDstCopy(src.m_fcChart, context);
        dataDirty = true;
    }

    /** 0 for range data, 1 for the series of a pivot graph. */
    public abstract short getType();

    public abstract String getTitle();

    public abstract void setTitle(String title) throws ChartException;

    public abstract String getAxisTitle(short axisType, int group) throws ChartException;

    public abstract void setAxisTitle(short axisType, int group, String title) throws ChartException;

    /** Gives a new chart its default type and formats. */
    public abstract void setDefaults() throws CellException;

    /** The sheet's values changed. */
    public abstract void recalc();

    /** The category labels: one array of values a level. */
    public abstract void getAxisScaleCategoryValues(Array values);

    /** A selection of cells that becomes the chart's data; data that do not come from cells keep theirs. */
    public void parseSelection(Selection selection)
    {
    }

    /** The values must be read again, as when the chart starts or stops plotting hidden cells. */
    public void refresh()
    {
        dataDirty = true;
        notifyChanged();
    }

    /** The formulas of the data, in order; data that do not come from cells have none. */
    public Formula getFormula(int index)
    {
        return null;
    }

    public FormulaContainer getFormulaContainer(int index)
    {
        return null;
    }

    public int getFormulaCount()
    {
        return 0;
    }

    /** The data as the chart reads them. */
    public DataSource getDataSource()
    {
        return this;
    }

    /**
     * The scale labels of an axis: the categories (0); the series names, for a series axis (2);
     * a value axis (1) has none of its own.
     */
    public Array getAxisScaleValues(short axisType, int firstScale, Array values)
    {
        switch (axisType)
        {
            case 0:
                getAxisScaleCategoryValues(values);
                break;
            case 2:
            {
                int count = getSeriesCount();
                setArrayOfArrays(values, CellValue.class, 1);
                Array row = (Array) values.getObject(0);
                row.setSize(count, true);
                for (int i = 0; i < count; i++)
                    row.setObject(i, getSeriesNameValue(i));
                break;
            }
            default:
                setArrayOfArrays(values, CellValue.class, 0);
                break;
        }
        return values;
    }

    public abstract CellValue getSeriesNameValue(int series);

    public boolean isDataSeriesVisible(int series)
    {
        return true;
    }

    /** The value of point index where a range gives none: its number, counted from 1. */
    CellValue getDataPoint(int index)
    {
        CellValue value = new CellValue();
        value.setValue(index + 1);
        return value;
    }

    /** Takes the lock of the book's group; each call is paired with endUpdate. */
    void beginUpdate()
    {
        getWorkbook().getLock();
    }

    void endUpdate()
    {
        getWorkbook().releaseLock();
    }

    /**
     * The data changed: its values are computed again before the chart next reads them (a
     * formula just set, a recalc of the book), the chart builds its plot data again, its views
     * lay it out and draw it again, and the drawing is modified.
     */
    void notifyChanged()
    {
        dataDirty = true;
        chart().invalidateData();
        chart().markDirty(0);
        m_fcChart.modified();
    }

    /** The group of the chart's book: its lock, its locale. */
    public CellGroup getWorkbook()
    {
        return m_fcChart.getGroup();
    }

    /** What the values of the data are formatted in (CellValue.getText): the book's group. */
    public Object getFormatContext()
    {
        return getWorkbook();
    }

    ChartModel chart()
    {
        return m_fcChart.getChart();
    }

    Plot plot()
    {
        return chart().getPlot();
    }

    Sheet sheet()
    {
        return m_fcChart.m_sheet;
    }

    /** The book that formulas of the data are parsed and computed in. */
    Book calcContext()
    {
        return sheet().m_book;
    }

    CalcEngine formulaEngine()
    {
        return calcContext().getCalcEngine();
    }

    /** Whether the series have X values: the category axis is a value axis. */
    boolean hasXValues()
    {
        return chart().isXValueScale();
    }

    /** Whether the series have bubble sizes. */
    boolean hasSizeValues()
    {
        return chart().usesSizeValues();
    }
}
