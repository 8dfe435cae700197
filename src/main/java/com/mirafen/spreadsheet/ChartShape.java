/*
 * Places a chart on a sheet as a drawing object and acts as the chart model's host. Chart
 * operations are delegated to a data source of one of two kinds: range data or a series model.
 * Calls that only make sense for range data go through getRangeDataChecked, which rejects pivot
 * charts. Book-wide resources such as fonts, value formats, the palette and the drawing group are
 * fetched through the owning sheet's book. Shape lifecycle callbacks keep an array of inner shapes
 * indexed by ID. Outside callers use the nested API class, which holds the shape lock around each
 * delegated call.
 */
package com.mirafen.spreadsheet;

import chart.ChartApi;
import chart.ChartHolder;
import chart.ChartModel;
import chart.DataSource;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.DrawingUtil;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.Model;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.ss.Selection;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.util.Array;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatType;
import com.mirafen.util.CellGroup;
import com.mirafen.util.InvalidOperationException;
import com.mirafen.util.ModelException;
import com.mirafen.util.ValueFormat;

/**
 * The holder methods below mostly forward to m_sheet.m_book, so the shape must be attached to a
 * sheet with a book before they are called.
 */
public class ChartShape extends SheetDrawingObject implements ChartHolder
{
    /**
     * Changed only by setSizeWithWindow on a chart sheet or reset by initChartSheet; isResizable
     * reads it.
     */
    protected boolean sizeWithWindow;
    /** The chart style number of the chart file (c:style); 0 when none was given. */
    protected int style;
    /**
     * Starts true in initChart, and each real change triggers a refresh of the data source.
     */
    protected boolean plotVisibleValuesOnly;
    /**
     * A getType() value of 0 makes isRangeData true; any other value makes the chart a pivot graph
     * for every range or pivot check in this class.
     */
    protected ChartDataBase dataSource;
    /**
     * Created lazily by getChartModel and reused afterwards.
     */
    protected ChartApi chartModel;
    /**
     * Built with this shape as its holder as soon as the object exists; initChart or sharedCopy
     * then fills it.
     */
    protected ChartModel chart = new ChartModel(this);
    /**
     * Last inner-shape ID handed out or seen. It never decreases: initNewShape pre-increments it
     * and onAddShape raises it.
     */
    int addSeries = 0;
    /**
     * Inner shapes indexed by their wrapper's ID. A deleted shape leaves a null slot, so the
     * indices of other shapes stay stable.
     */
    public Array m_shapes = new Array(ShapeImpl.class);
    /**
     * Supplies the lock-wrapping API class declared below as this shape's handle.
     */
    protected ShapeImpl.API createAPI()
    {
        return new API();
    }

    public ChartShape(Sheet sheet, ShapeRegion anchor)
    {
        super(sheet, anchor,(short)5);
        // Only the public constructors run initChart. The copy constructor leaves the data source
        // and flags for copyFrom to set.
        initChart();
    }

    /** A chart placed in a group of the sheet's drawing, as a chart moved to another sheet is. */
    public ChartShape(Sheet sheet, com.mirafen.drawing.GroupShapeImpl group)
    {
        super(sheet, group, (short)5);
        initChart();
    }

    public ChartShape(Sheet sheet, com.mirafen.drawing.ShapeBase.Stub stub)
    {
        super(sheet, stub ,(short)5);
        initChart();
    }

    /**
     * Leaves dataSource null and the flags at their Java defaults, so any delegating method called
     * before sharedCopy throws NullPointerException.
     */
    protected ChartShape(ChartShape chartShape, ComputeContext undoInfo)
    {
        super(chartShape, undoInfo);
    }

    /**
     * Returns a copy-constructed but empty shape; sharedCopy then fills in its chart state.
     */
    protected Copyable sharedNewInstance(ComputeContext undoInfo)
    {
        return new ChartShape(this, undoInfo);
    }

    /**
     * Values flow from the argument into this object despite the parameter name. The superclass
     * state is copied first, and a copy context is looked up for the source's drawing group. The
     * data source then comes from Helpers.clone and the chart copies from the source chart. The
     * two flags and the style are assigned directly.
     */
    protected void sharedCopy(CopySource dst, ComputeContext undoInfo)
    {
        super.sharedCopy(dst, undoInfo);
        ChartShape r = (ChartShape)dst;
        com.mirafen.ss.CopyInfo copyInfo = CopyContext.getCopyContext(undoInfo, r.m_dg);
        dataSource = (ChartDataBase)Helpers.clone(r.dataSource, copyInfo);
        chart.copy(r.chart, copyInfo);
        plotVisibleValuesOnly = r.plotVisibleValuesOnly;
        sizeWithWindow = r.sizeWithWindow;
        style = r.style;
    }

    /**
     * Type 1 gives a series model; every other value, including the 0 that initChart passes, gives
     * range data.
     */
    private ChartDataBase createDataSource(short type)
    {
        return type == 1 ? new ChartSeriesModel(this)
                        : new ChartRangeData(this);
    }

    /**
     * A new chart starts as a range-data chart with visible-values-only plotting on and window
     * sizing off.
     */
    private void initChart()
    {
        dataSource = createDataSource((short)0);
        chart.init(true);
        plotVisibleValuesOnly = true;
        sizeWithWindow = false;
    }

    /**
     * Range-only operation: a pivot chart gets EditException from getRangeDataChecked before
     * anything changes.
     */
    public void addSeries() throws EditException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().addSeries();
    }

    /**
     * Axis titles are served by either kind of data source, so this call skips the range-data
     * check.
     */
    public String getAxisTitle(short axis, int index) throws ChartException
    {
        return dataSource.getAxisTitle(axis, index);
    }

    public String getCategoryFormula() throws EditException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getCategoryFormula();
    }

    public String getCategoryFormulaLocal() throws EditException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getCategoryFormulaLocal();
    }

    public ChartModel getChart()
    {
        return chart;
    }

    /**
     * The first call wraps the chart in a ChartApi, and later calls return that same object.
     */
    public ChartApi getChartModel()
    {
        if (chartModel == null)
            chartModel = new ChartApi(chart, null);
        return chartModel;
    }

    public short getChartType()
    {
        return getChartModel().getChartType();
    }

    public ShapeDrawing getInnerDrawing()
    {
        return chart.getDrawingImpl();
    }

    /**
     * Returns null rather than throwing for a pivot chart. false selects the non-local formula
     * text, and getLinkRangeLocal asks for it with true.
     */
    public String getLinkRange()
    {
        ChartRangeData chartRange = getRangeData();
        return chartRange != null ? chartRange.buildFormulaText(false) : null;
    }

    public String getLinkRangeLocal()
    {
        ChartRangeData chartRange = getRangeData();
        return chartRange != null ? chartRange.buildFormulaText(true) : null;
    }

    public String getSeriesName(int index) throws EditException, ChartException
    {
        return getRangeDataChecked().getSeriesName(index);
    }

    public String getSeriesNameLocal(int index) throws EditException,
                    ChartException
    {
        return getRangeDataChecked().getSeriesNameLocal(index);
    }

    /**
     * Like axis titles, the chart title works for both kinds of data source.
     */
    public String getTitle()
    {
        return dataSource.getTitle();
    }

    public String getSeriesXValueFormula(int index) throws EditException,
                    ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesXValueFormula(index);
    }

    public String getSeriesXValueFormulaLocal(int index) throws EditException,
                    ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesXValueFormulaLocal(index);
    }

    public String getSeriesYValueFormula(int index) throws EditException,
                    ChartException
    {
        return getRangeDataChecked().getSeriesYValueFormula(index);
    }

    public String getSeriesYValueFormulaLocal(int index) throws EditException,
                    ChartException
    {
        return getRangeDataChecked().getSeriesYValueFormulaLocal(index);
    }

    public String getSeriesSizeValueFormula(int index) throws EditException,
                    ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesSizeValueFormula(index);
    }

    public String getSeriesSizeValueFormulaLocal(int index)
                    throws EditException, ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesSizeValueFormulaLocal(index);
    }

    public boolean hasInnerDrawing()
    {
        return chart.hasDrawing();
    }

    /**
     * A pivot chart reports false instead of failing.
     */
    public boolean isSeriesInRows()
    {
        ChartRangeData chartRange = getRangeData();
        return chartRange != null ? chartRange.isSeriesInRows() : false;
    }

    public void removeSeries(int index) throws EditException, ChartException,
                    ModelException, InvalidOperationException
    {
        getRangeDataChecked().removeSeries(index);
    }

    public void setAxisTitle(short axis, int index, String title)
                    throws ChartException, ModelException
    {
        dataSource.setAxisTitle(axis, index, title);
    }

    public void setCategoryFormula(String range) throws EditException,
                    ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setCategoryFormula(range);
    }

    public void setCategoryFormulaLocal(String range) throws EditException,
                    ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setCategoryFormulaLocal(range);
    }

    /**
     * Goes through getChartModel, so the first call here also creates the ChartApi.
     */
    public void setChartType(short chartType) throws ChartException,
                    CellException
    {
        getChartModel().setChartType(chartType);
    }

    public void setLinkRange(String range, boolean isLinkRange)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setLinkRange(range, isLinkRange);
    }

    public void setLinkRangeLocal(String range, boolean isLinkRange)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setLinkRangeLocal(range, isLinkRange);
    }

    public void setSeriesName(int index, String seriesName)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesName(index, seriesName);
    }

    public void setSeriesNameLocal(int index, String seriesName)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesNameLocal(index, seriesName);
    }

    public void setTitle(String title) throws ChartException
    {
        dataSource.setTitle(title);
    }

    public void setSeriesXValueFormula(int index, String range)
                    throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesXValueFormula(index, range);
    }

    public void setSeriesXValueFormulaLocal(int index, String range)
                    throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesXValueFormulaLocal(index, range);
    }

    public void setSeriesYValueFormula(int index, String range)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesYValueFormula(index, range);
    }

    public void setSeriesYValueFormulaLocal(int index, String range)
                    throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesYValueFormulaLocal(index, range);
    }

    public void setSeriesSizeValueFormula(int index, String range)
                    throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesSizeValueFormula(index, range);
    }

    public void setSeriesSizeValueFormulaLocal(int index, String range)
                    throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesSizeValueFormulaLocal(index, range);
    }

    /**
     * Unwraps an API handle back to the shape it belongs to.
     */
    public static ChartShape fromFcChart(API fcChart)
    {
        return fcChart.getFcChartImpl();
    }

    /**
     * Formula lookup, count and container are delegated for both kinds of data source, so pivot
     * charts expose their formulas too.
     */
    public Formula getFormula(int index)
    {
        return dataSource.getFormula(index);
    }

    public FormulaContainer getFormulaContainer(int index)
    {
        return dataSource.getFormulaContainer(index);
    }

    public int getFormulaCount()
    {
        return dataSource.getFormulaCount();
    }

    /**
     * Formats a resource string with this shape's number as text; shape 3, for example, is passed
     * in as "3".
     */
    protected String getDefaultName()
    {
        com.mirafen.ss.UiResources resources = com.mirafen.ss.UiResources.getResources(m_sheet.m_book.getGroup());
        return resources.formatString(1073741827, Integer.toString(getShapeNbr()));

    }

    public Model getModel()
    {
        return chart;
    }

    /**
     * Casts only when the source is not range data: a pivot chart gets its series model and a
     * range chart gets null.
     */
    public ChartSeriesModel getPivotData()
    {
        return isPivotGraph() ? (ChartSeriesModel)dataSource : null;
    }

    public ChartRangeData getRangeData()
    {
        return isRangeData() ? (ChartRangeData)dataSource : null;
    }

    /**
     * Gate for every range-only method. It throws EditException with eInvalidObject for a pivot
     * chart instead of returning null, so callers need no null check.
     */
    public ChartRangeData getRangeDataChecked() throws EditException
    {
        if (!isRangeData())
            throw new EditException(EditException.eInvalidObject);
        return getRangeData();
    }

    public com.mirafen.paint.Bounds getTwipsCoordinates()
    {
        return chart.getTwipsCoordinates();
    }

    /**
     * The single test that decides between range and pivot behaviour throughout this class.
     */
    public boolean isRangeData()
    {
        return dataSource.getType() == 0;
    }

    public int getStyle()
    {
        return style;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    /**
     * Returns the same field as isSizeWithWindow.
     */
    public boolean isSizeWith()
    {
        return sizeWithWindow;
    }

    public boolean isXValueScale()
    {
        return chart.isXValueScale();
    }

    public boolean usesSizeValues()
    {
        return chart.usesSizeValues();
    }

    public void parseSelection(Selection selection)
    {
        dataSource.parseSelection(selection);
    }

    public void recalc()
    {
        dataSource.recalc();
    }

    void refreshData()
    {
        dataSource.refresh();
    }

    /**
     * Any CellException from the data source is swallowed, so callers get no signal that setting
     * the defaults failed.
     */
    public void setDefaults()
    {
        try
        {
            dataSource.setDefaults();
        }
        catch (CellException ignore)
        {}
    }

    /**
     * Gives the chart model this shape's API handle rather than the shape itself.
     */
    public Object getChartModelLink()
    {
        return getAPI();
    }

    public DataSource getDataSource()
    {
        return dataSource.getDataSource();
    }

    /**
     * Each resource callback from here on reaches the book through m_sheet.
     */
    public Font getDefaultFont()
    {
        return m_sheet.m_book.getDefaultFont();
    }

    public ValueFormat getDefaultValueFormat()
    {
        return m_sheet.m_book.getDefaultValueFormat();
    }

    public DrawingGroup getDrawingGroupImpl()
    {
        return m_sheet.m_book.getDrawingGroupImpl();
    }

    public CellGroup getGroup()
    {
        return m_sheet.m_book.getGroup();
    }

    public Palette getPalette()
    {
        return m_sheet.m_book.getPalette();
    }

    public ChartSeriesModel getPivotGraphSource()
    {
        return getPivotData();
    }

    /** The client that registers the drawing host with the chart's book (its constructor does). */
    public DrawingGroupClient getUndoClient(DrawingGroup group)
    {
        // Nothing is cached, so each call constructs and registers one more client with the book
        // until die is called on it.
        return new DrawingGroupClient(group);
    }

    public int getValueFormatCount()
    {
        return m_sheet.m_book.getValueFormatCount();
    }

    public String[] getValueFormats(int index, FormatType type)
    {
        return m_sheet.m_book.getValueFormats(index, type);
    }

    /**
     * Assigns the next ID by pre-incrementing the counter, so a counter of 4 gives ID 5 and IDs
     * issued here are at least 1. The wrapper is stored as m_cd so that onAddShape and
     * onDeleteShape can read the ID back.
     */
    public void initNewShape(ShapeImpl shape)
    {
        ShapeWrapper so = new ShapeWrapper(shape);
        so.m_nID = ++addSeries;
        shape.m_cd = so;
    }

    public boolean isChartSheet()
    {
        return m_sheet.isChartSheet();
    }

    public boolean isDrawingClient()
    {
        return true;
    }

    public boolean isPlotVisibleValuesOnly()
    {
        return plotVisibleValuesOnly;
    }

    public boolean isPivotGraph()
    {
        return !isRangeData();
    }

    /**
     * True on an ordinary sheet; on a chart sheet, true only while the chart sizes with the
     * window.
     */
    public boolean isResizable()
    {
        return !isChartSheet() || isSizeWithWindow();
    }

    public boolean isSizeWithWindow()
    {
        return sizeWithWindow;
    }

    public com.mirafen.paint.Font makeFont(com.mirafen.paint.Font font)
    {
        return m_sheet.m_book.newFont(font);
    }

    public ValueFormat makeValueFormat(ValueFormat sstValueFormat)
    {
        return m_sheet.m_book.newValueFormat(sstValueFormat);
    }

    /**
     * Marks the shape's drawing group as modified, not the chart model.
     */
    public void modified()
    {
        m_dg.setModified();
    }

    /**
     * Reads the ID from the wrapper set by initNewShape or carried in with the shape; a shape
     * without a wrapper throws here.
     */
    public void onAddShape(ShapeImpl shape)
    {
        ShapeWrapper so = shape.m_cd;
        // Grows the array to ID+1 first so that slot ID exists; ID 7, for example, needs size 8.
        m_shapes.growSize(so.m_nID+1);
        m_shapes.setObject(so.m_nID, shape);
        // Keeps the counter at least as high as any added ID. A shape arriving with ID 9 while the
        // counter is 5 makes the next new ID 10.
        if(so.m_nID>addSeries)
            addSeries= so.m_nID;
    }

    public void onDeleteShape(ShapeImpl shape)
    {
        ShapeWrapper so = shape.m_cd;
        // Clears the slot without shrinking the array or lowering the counter, so that ID is not
        // handed out again.
        m_shapes.setObject(so.m_nID, null);
    }

    /**
     * Grouping, placing and ungrouping events need no bookkeeping in this host.
     */
    public void onGroupShape(ShapeImpl s)
    {
    }

    public void onPlacingShape(ShapeImpl s)
    {
    }

    public void onPlacedShape(ShapeImpl s)
    {
    }

    public void onUngroupShape(ShapeImpl s)
    {
    }

    /**
     * Compares by reference, so passing the current source does nothing. Any other source is cast
     * to ChartDataBase, and the chart drops its data so it reads the new source.
     */
    public void setDataSource(DataSource data)
    {
        if (dataSource != data)
        {
            dataSource = (ChartDataBase)data;
            chart.invalidateData();
        }
    }

    public void setFontsAsUsed()
    {
        chart.setFontsAsUsed();
    }

    /**
     * Refreshes the data source only on an actual change of the flag.
     */
    public void setPlotVisibleValuesOnly(boolean plotVisibleValuesOnly)
    {
        if (this.plotVisibleValuesOnly != plotVisibleValuesOnly)
        {
            this.plotVisibleValuesOnly = plotVisibleValuesOnly;
            dataSource.refresh();
        }
    }

    /**
     * Ignored unless the chart is on a chart sheet and the value actually changes.
     */
    public void setSizeWithWindow(boolean sizeWithWindow)
    {
        if (isChartSheet() && this.sizeWithWindow != sizeWithWindow)
        {
            this.sizeWithWindow = sizeWithWindow;
            // Turning sizing off first restores the default twips dimensions; the sheet is then
            // re-initialised and the book notified.
            if (!sizeWithWindow)
                chart.setTwipsDimensionsDefault();
            m_sheet.initChartSheet();
            m_sheet.m_book.notifyModified(8, 128, m_sheet.getSheetNumber(),
                            1073741824, 32768, m_sheet.getSheetNumber(), -2, -2);
        }
    }

    /**
     * Puts a chart that moves onto a chart sheet back to default twips dimensions with window
     * sizing off. Unlike setSizeWithWindow, it neither re-initialises the sheet nor notifies the
     * book.
     */
    public void initChartSheet()
    {
        chart.setTwipsDimensionsDefault();
        sizeWithWindow = false;
    }

    /**
     * Handle for outside callers: each wrapped call takes the shape lock with getLock and releases
     * it after delegating to the enclosing shape. Methods that can throw release the lock in a
     * finally block.
     */
    public class API extends ShapeImpl.API
    {
        public void addSeries() throws ModelException, EditException, InvalidOperationException
        {
            getLock();
            try
            {
                ChartShape.this.addSeries();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getAxisTitle(short axis, int index) throws ChartException
        {
            getLock();
            try
            {
                return ChartShape.this.getAxisTitle(axis, index);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getCategoryFormula() throws EditException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return ChartShape.this.getCategoryFormula();
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Returns the cached ChartApi, creating it while the lock is held on first use.
         */
        public ChartApi getChartModel()
        {
            getLock();
            ChartApi ret = ChartShape.this.getChartModel();
            releaseLock();
            return ret;
        }

        public short getChartType()
        {
            getLock();
            short ret = ChartShape.this.getChartType();
            releaseLock();
            return ret;
        }

        /**
         * Takes no lock because it only returns the enclosing shape.
         */
        public ChartShape getFcChartImpl()
        {
            return ChartShape.this;
        }

        public String getLinkRange()
        {
            getLock();
            String ret = ChartShape.this.getLinkRange();
            releaseLock();
            return ret;
        }

        public String getSeriesName(int index) throws EditException,
                        ChartException
        {
            getLock();
            try
            {
                return ChartShape.this.getSeriesName(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getTitle()
        {
            getLock();
            String ret = ChartShape.this.getTitle();
            releaseLock();
            return ret;
        }

        public String getSeriesXValueFormula(int index) throws EditException,
                        ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return ChartShape.this.getSeriesXValueFormula(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesYValueFormula(int index) throws EditException,
                        ChartException
        {
            getLock();
            try
            {
                return ChartShape.this.getSeriesYValueFormula(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesSizeValueFormula(int index)
                        throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return ChartShape.this.getSeriesSizeValueFormula(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isSeriesInRows()
        {
            getLock();
            boolean ret = ChartShape.this.isSeriesInRows();
            releaseLock();
            return ret;
        }

        public void removeSeries(int index) throws ChartException, ModelException, EditException, InvalidOperationException
        {
            getLock();
            try
            {
                ChartShape.this.removeSeries(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAxisTitle(short axis, int index, String title)
                        throws ChartException, ModelException
        {
            getLock();
            try
            {
                ChartShape.this.setAxisTitle(axis, index, title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCategoryFormula(String range) throws ChartException, ModelException, EditException, InvalidOperationException
        {
            getLock();
            try
            {
                ChartShape.this.setCategoryFormula(range);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setChartType(short chartType) throws CellException
        {
            getLock();
            try
            {
                ChartShape.this.setChartType(chartType);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setLinkRange(String range, boolean isLinkRange)
                        throws EditException, ChartException
        {
            getLock();
            try
            {
                ChartShape.this.setLinkRange(range, isLinkRange);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesName(int index, String seriesName)
                        throws EditException, ChartException
        {
            getLock();
            try
            {
                ChartShape.this.setSeriesName(index, seriesName);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setTitle(String title) throws ChartException
        {
            getLock();
            try
            {
                ChartShape.this.setTitle(title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesXValueFormula(int index, String range)
                        throws ChartException, ModelException, EditException, InvalidOperationException
        {
            getLock();
            try
            {
                ChartShape.this.setSeriesXValueFormula(index, range);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesYValueFormula(int index, String range)
                        throws EditException, ChartException
        {
            getLock();
            try
            {
                ChartShape.this.setSeriesYValueFormula(index, range);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesSizeValueFormula(int index, String range)
                        throws ChartException, ModelException, EditException, InvalidOperationException
        {
            getLock();
            try
            {
                ChartShape.this.setSeriesSizeValueFormula(index, range);
            }
            finally
            {
                releaseLock();
            }
        }

        public Sheet getSheet()
        {
            getLock();
            Sheet ret = ChartShape.this.getSheet();
            releaseLock();
            return ret;
        }

        /**
         * Locks this shape and then the destination, and releases them in reverse order. The copy
         * context runs from this shape's sheet to the destination's sheet, and initCopyInfo ties
         * in both drawing groups before copy is called.
         */
        public void copy(ChartShape.API destinationShape) throws CellException
        {
            getLock();
            try
            {
                destinationShape.getLock();
                try
                {
                    Sheet dstSheet = destinationShape.getSheet();
                    ShapeImpl dstShapeImpl = destinationShape.getFcChartImpl();
                    ChartShape srcShapeImpl = getFcChartImpl();
                    CopyContext copyInfo = new CopyContext(ChartShape.this.m_sheet, dstSheet);
                    DrawingUtil.initCopyInfo(copyInfo, dstShapeImpl.m_dg, srcShapeImpl.m_dg);
                    srcShapeImpl.copy(dstShapeImpl, copyInfo);
                }
                finally
                {
                    destinationShape.releaseLock();
                }
            }
            finally
            {
                releaseLock();
            }
        }


    }
}
