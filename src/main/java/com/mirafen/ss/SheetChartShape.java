/*
 * Connects a chart model to a sheet and its book: the chart is created with this shape as owner,
 * and the font, format, palette and drawing-group holder methods answer from the book. Each public
 * constructor calls copy() to install a fresh range data source and default flags, while the copy
 * constructor leaves the source to sharedCopy. Series, category and link-range calls pass through
 * getRangeDataChecked, whereas titles and formulas go straight to whichever source is set. Inner
 * shapes get ids from initNewShape and are indexed by id in onAddShape. The nested API class
 * exposes the same operations, most of them bracketed by the shape lock.
 */
package com.mirafen.ss;

import chart.ChartApi;
import chart.ChartModel;
import chart.ChartObject;

import com.mirafen.CellException;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.spreadsheet.ChartDataBase;
import com.mirafen.spreadsheet.ChartException;
import com.mirafen.spreadsheet.ChartRangeData;
import com.mirafen.spreadsheet.ChartSeriesModel;
import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.spreadsheet.DrawingGroupClient;
import com.mirafen.spreadsheet.EditException;
import com.mirafen.util.Array;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatType;
import com.mirafen.util.InvalidOperationException;
import com.mirafen.util.ModelException;
import com.mirafen.util.ValueFormat;

/**
 * Chart shape bound to a sheet. Its data comes from a ChartDataBase source, which is either a range
 * source or a pivot graph source. Shapes drawn inside the chart are tracked by id in m_shapes. The
 * chart, its data source and its flags are the fields of the chart shape it extends.
 */
public class SheetChartShape extends com.mirafen.spreadsheet.ChartShape
    implements chart.ChartHolder
{	
    /**
     * Highest inner-shape id handed out by initNewShape or seen by onAddShape; it starts at 0, so
     * the first new shape gets id 1.
     */
    int lastShapeId;

    /**
     * Creates the chart with this shape as owner and an empty id table. copy() then installs a
     * type 0 range source, initialises the chart, and sets plotVisibleValuesOnly true and
     * sizeWithWindow false. The other two public constructors do the same for an embedded group
     * shape or a stub.
     */
    public SheetChartShape(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.ShapeRegion chartShape)
    {
        super(sheet, chartShape);
        chart = new ChartModel(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }
    
    public SheetChartShape(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.GroupShapeImpl embeddedChartShape)
    {
        super(sheet, embeddedChartShape);
        chart = new ChartModel(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }

    public SheetChartShape(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.ShapeBase.Stub stub)
    {
        super(sheet, stub);
        chart = new ChartModel(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }

    /**
     * Creates its own chart and empty id table but does not call copy(), so no fresh range source
     * is made here; the source shape's data source and chart arrive through sharedCopy.
     */
    protected SheetChartShape(SheetChartShape chartShape, ComputeContext copyInfo)
    {
        super(chartShape, copyInfo);
        chart = new ChartModel(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);		
    }

    /**
     * Builds the new instance through the copy constructor, so a copy made this way is a
     * SheetChartShape and not a plain chart shape.
     */
    protected Copyable sharedNewInstance(ComputeContext copyInfo)
    {
        return new SheetChartShape(this, copyInfo);
    }

    /**
     * The chart built in the constructor is kept and filled in place rather than replaced, because
     * it was created with this shape as its owner. The chart shape's copy clones the data source
     * with copy info tied to the source's drawing container and copies the chart and the flags.
     * Shape id tracking is not carried over.
     */
    protected void sharedCopy(CopySource obj, ComputeContext copyInfo)
    {
        super.sharedCopy(obj, copyInfo);
    }		
		
    /**
     * Like every series, category and link-range edit below, this fails with EditException for a
     * pivot graph source before anything changes.
     */
    public void addSeries()
        throws EditException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().addSeries();
    }
    
    /**
     * Titles, formulas, recalc and refresh go straight to dataSource, so unlike the series calls
     * they work with both range and pivot sources.
     */
    public String getAxisTitle(short axis, int nSeries)
        throws ChartException
    {
        return dataSource.getAxisTitle(axis, nSeries);
    }
    
    public String getCategoryFormula()
        throws EditException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getCategoryFormula();		
    }
    
    public String getCategoryFormulaLocal()
        throws EditException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getCategoryFormulaLocal();		
    }
    
    public ChartModel getChart()
    {
        return chart;
    }
    
    /**
     * Creates the ChartApi wrapper on first use and caches it in chartModel; getChartType,
     * setChartType and the nested API all reuse that one object.
     */
    public ChartApi getChartModel()
    {
        if(chartModel == null)
            chartModel = new ChartApi(chart, null);
        return chartModel;
    }
    
    public short getChartType()
    {
        return getChartModel().getChartType();
    }
    
    public com.mirafen.drawing.ShapeDrawing getInnerDrawing()
    {
        return chart.getDrawingImpl();
    }
    
    /**
     * Returns null for a pivot graph source rather than throwing; otherwise returns the range's
     * formula text, the non-local form here and the local form in getLinkRangeLocal.
     */
    public String getLinkRange()
    {
        String s = null;
        ChartRangeData rangeData = getRangeData();
        if(rangeData != null)
            s = rangeData.buildFormulaText(false);
        return s;
    }
    
    public String getLinkRangeLocal()
    {
        String s = null;
        ChartRangeData rangeData = getRangeData();
        if(rangeData != null)
            s = rangeData.buildFormulaText(true);
        return s;
    }
    
    public String getSeriesName(int nSeries)
        throws EditException, ChartException
    {
        return getRangeDataChecked().getSeriesName(nSeries);
    }
    
    public String getSeriesNameLocal(int nSeries)
        throws EditException, ChartException
    {
        return getRangeDataChecked().getSeriesNameLocal(nSeries);
    }
    
    public String getTitle()
    {
        return dataSource.getTitle();
    }
    
    public String getSeriesXValueFormula(int nSeries)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesXValueFormula(nSeries);
    }
    
    public String getSeriesXValueFormulaLocal(int nSeries)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesXValueFormulaLocal(nSeries);
    }
    
    public String getSeriesYValueFormula(int nSeries)
        throws EditException, ChartException
    {
        return getRangeDataChecked().getSeriesYValueFormula(nSeries);
    }
    
    public String getSeriesYValueFormulaLocal(int nSeries)
        throws EditException, ChartException
    {
        return getRangeDataChecked().getSeriesYValueFormulaLocal(nSeries);
    }
    
    public String getSeriesSizeValueFormula(int nSeries)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesSizeValueFormula(nSeries);
    }
    
    public String getSeriesSizeValueFormulaLocal(int nSeries)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        return getRangeDataChecked().getSeriesSizeValueFormulaLocal(nSeries);
    }
    
    public boolean hasInnerDrawing()
    {
        return chart.hasDrawing();
    }
    
    /**
     * Reports false for a pivot graph source, since only a range source has this setting.
     */
    public boolean isSeriesInRows()
    {
        boolean result = false;
        ChartRangeData rangeData = getRangeData();
        if(rangeData != null)
            result = rangeData.isSeriesInRows();
        return result;
    }
    
    public void removeSeries(int nSeries)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().removeSeries(nSeries);		
    }
    
    public void setAxisTitle(short axis, int nSeries, String title)
        throws ChartException, ModelException
    {
        dataSource.setAxisTitle(axis, nSeries, title);
    }
    
    public void setCategoryFormula(String newCategorFormulas)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setCategoryFormula(newCategorFormulas);		
    }
    
    public void setCategoryFormulaLocal(String string)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setCategoryFormulaLocal(string);		
    }
    
    public void setChartType(short chartType)
        throws ChartException, CellException
    {
        getChartModel().setChartType(chartType);
    }
    
    public void setLinkRange(String range, boolean b)
        throws EditException, ChartException
    {
        getRangeDataChecked().setLinkRange(range, b);		
    }
    
    public void setLinkRangeLocal(String string, boolean b)
        throws EditException, ChartException
    {
        getRangeDataChecked().setLinkRangeLocal(string, b);		
    }
    
    public void setSeriesName(int nSeries, String newSeriesName)
        throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesName(nSeries, newSeriesName);		
    }
    
    public void setSeriesNameLocal(int nSeries, String string)
        throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesNameLocal(nSeries, string);		
    }
    
    public void setTitle(String title)
        throws ChartException
    {
        dataSource.setTitle(title);		
    }
    
    public void setSeriesXValueFormula(int nSeries, String newSeriesXFormula)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesXValueFormula(nSeries, newSeriesXFormula);
    }
    
    public void setSeriesXValueFormulaLocal(int nSeries, String string)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesXValueFormulaLocal(nSeries, string);
    }
    
    public void setSeriesYValueFormula(int nSeries, String newSeriesYFormula)
        throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesYValueFormula(nSeries, newSeriesYFormula);		
    }
    
    public void setSeriesYValueFormulaLocal(int nSeries, String string)
        throws EditException, ChartException
    {
        getRangeDataChecked().setSeriesYValueFormulaLocal(nSeries, string);		
    }
    
    public void setSeriesSizeValueFormula(int nSeries, String newSeriesSizeFormula)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesSizeValueFormula(nSeries, newSeriesSizeFormula);
    }
    
    public void setSeriesSizeValueFormulaLocal(int nSeries, String string)
        throws EditException, ChartException, ModelException, InvalidOperationException
    {
        getRangeDataChecked().setSeriesSizeValueFormulaLocal(nSeries, string);
    }
    
    /**
     * Builds a new ChartObject on every call, sizes it to nameWidth by height and applies the
     * device context's scale before drawing; nothing of it is kept afterwards.
     */
    public void draw(DeviceContextBase dc, int nameWidth, int height)
    {
        ChartObject IDrawing = new ChartObject(chart, null);
        IDrawing.setSize(nameWidth, height);
        IDrawing.setScale(dc.getScale());
        IDrawing.draw(dc);
    }
    
    /**
     * Unwraps an API handle back to the shape that created it.
     */
    public static SheetChartShape fromFcChart(API APIChart)
    {
        return APIChart.getFcChartImpl();
    }
    
    public Formula getFormula(int nType)
    {
        return dataSource.getFormula(nType);
    }
    
    public FormulaContainer getFormulaContainer(int nType)
    {
        return dataSource.getFormulaContainer(nType);
    }
    
    public int getFormulaCount()
    {
        return dataSource.getFormulaCount();
    }
    
    public com.mirafen.mvc.Model getModel()
    {
        return chart;
    }
    
    /**
     * Returns the source cast to the pivot type only when the type test says pivot; getRangeData
     * does the reverse, so exactly one of the two is non-null.
     */
    public ChartSeriesModel getPivotData()
    {
        if(isPivotGraph())
            return (ChartSeriesModel)dataSource;
        else
            return null;
    }
    
    public ChartRangeData getRangeData()
    {
        if(isRangeData())
            return (ChartRangeData)dataSource;
        else
            return null;
    }
    
    /**
     * This is the gate for all series, category and link range calls. With a pivot graph source
     * they throw EditException with eInvalidObject instead of returning null.
     */
    public ChartRangeData getRangeDataChecked()
        throws EditException
    {
        if(!isRangeData())
            throw new EditException(EditException.eInvalidObject);
        else
            return getRangeData();
    }
    
    public Bounds getTwipsCoordinates()
    {
        return chart.getTwipsCoordinates();
    }
    
    /**
     * Restores default twips dimensions and turns size-with-window off; unlike setSizeWithWindow,
     * it neither checks for a chart sheet nor notifies the book.
     */
    public void initChartSheet()
    {
        getChart().setTwipsDimensionsDefault();
        sizeWithWindow = false;
    }
    
    /**
     * Type 0 means a range source; createDataSource builds a pivot source only for 1 and a range
     * source for every other value.
     */
    public boolean isRangeData()
    {
        return dataSource.getType() == 0;
    }
    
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
    
    /**
     * Refreshes the data source whatever the current flags are.
     */
    void J()
    {
        dataSource.refresh();
    }
    
    /**
     * A CellException from the source's defaults is dropped, so callers never see a failure here.
     */
    public void setDefaults()
    {
        try
        {
            dataSource.setDefaults();
        }
        catch(CellException e) { }
    }
    
    /**
     * Formats a resource string of the book's group, with the shape number as its argument.
     */
    protected String getDefaultName()
    {
        return UiResources.getResources(getGroup()).formatString(1073741827, Integer.toString(getShapeNbr()));
    }
    
    /**
     * The chart model's link back to this shape is the shape's API object.
     */
    public Object getChartModelLink()
    {
        return getAPI();
    }
    
    public chart.DataSource getDataSource()
    {
        return dataSource.getDataSource();
    }
    
    /**
     * This and the similar getters below answer the chart's holder requests from the owning book,
     * so the chart shares the book's fonts, value formats, palette and drawing group.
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

    /**
     * Wraps the given drawing group in a new client on each call; nothing is cached.
     */
    public DrawingGroupClient getUndoClient(DrawingGroup client)
    {
        return new DrawingGroupClient(client);
    }
    
    public int getValueFormatCount()
    {
        return m_sheet.m_book.getValueFormatCount();
    }
    
    public String[] getValueFormats(int nType, FormatType nLanguage)
    {
        return m_sheet.m_book.getValueFormats(nType, nLanguage);
    }
    
    /**
     * Pre-increments lastShapeId, so ids start at 1 and each new shape gets one more than the
     * highest id so far. The wrapper is stored on the shape, where onAddShape and onDeleteShape
     * read the id back.
     */
    public void initNewShape(ShapeImpl shape)
    {
        ShapeWrapper pObj = new ShapeWrapper(shape);
        pObj.m_nID = ++lastShapeId;
        shape.m_cd = pObj;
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
     * On an ordinary sheet a chart is always resizable; on a chart sheet, only when it sizes with
     * the window.
     */
    public boolean isResizable()
    {
        return !isChartSheet() || isSizeWithWindow();
    }
    
    public boolean isSizeWithWindow()
    {
        return sizeWithWindow;
    }
    
    public Font makeFont(Font font)
    {
        return m_sheet.m_book.newFont(font);
    }
    
    public ValueFormat makeValueFormat(ValueFormat oldFormat)
    {
        return m_sheet.m_book.newValueFormat(oldFormat);
    }
    
    /**
     * Marks the drawing container that holds this shape as modified.
     */
    public void modified()
    {
        m_dg.setModified();
    }
    
    /**
     * The shape must already carry its wrapper in m_cd. Grows m_shapes to id + 1 and stores the
     * shape at index id. A larger id than any so far, such as 7 while lastShapeId is 3, raises
     * lastShapeId to 7, so the next new shape gets 8.
     */
    public void onAddShape(ShapeImpl shape)
    {
        ShapeWrapper pObj = shape.m_cd;
        m_shapes.growSize(pObj.m_nID + 1);
        m_shapes.setObject(pObj.m_nID, shape);
        if(pObj.m_nID > lastShapeId)
            lastShapeId = pObj.m_nID;
    }
    
    /**
     * Only clears the slot: the table keeps its size and lastShapeId is not lowered, so
     * initNewShape never hands a deleted id out again.
     */
    public void onDeleteShape(ShapeImpl shape)
    {
        ShapeWrapper pObj = shape.m_cd;
        m_shapes.setObject(pObj.m_nID, null);
    }
    
    /**
     * Grouping, placing and ungrouping leave the id table untouched.
     */
    public void onGroupShape(ShapeImpl shape)
    {
    }
    
    public void onPlacingShape(ShapeImpl shape1)
    {
    }
    
    public void onPlacedShape(ShapeImpl shape)
    {
    }
    
    public void onUngroupShape(ShapeImpl shape)
    {
    }
    
    /**
     * The chart's data is invalidated only when a different source object is set. The argument
     * must be a ChartDataBase, otherwise the cast throws.
     */
    public void setDataSource(chart.DataSource dataSource)
    {
        if(this.dataSource != dataSource)
        {
            this.dataSource = (ChartDataBase)dataSource;
            chart.invalidateData();
        }
    }
    
    /**
     * The data source is refreshed only on an actual change; J() makes the same call.
     */
    public void setPlotVisibleValuesOnly(boolean plotVisibleValuesOnly)
    {
        if(this.plotVisibleValuesOnly != plotVisibleValuesOnly)
        {
            this.plotVisibleValuesOnly = plotVisibleValuesOnly;
            dataSource.refresh();
        }
    }
    
    public void setSizeWithWindow(boolean sizeWithWindow)
    {

        // Ignored on ordinary sheets and when the value does not change. Turning it off restores
        // default twips dimensions; in both directions the chart sheet is reinitialised and the
        // book is notified.
        if(isChartSheet() && (this.sizeWithWindow != sizeWithWindow))
        {
            this.sizeWithWindow = sizeWithWindow;
            if(!sizeWithWindow)
                chart.setTwipsDimensionsDefault();
            m_sheet.initChartSheet();
            m_sheet.m_book.notifyModified(8, 0x80, m_sheet.getSheetNumber(), 0x100000, 0x4000, m_sheet.getSheetNumber(), -2, -2);
        }
    }
    
    public void setFontsAsUsed()
    {
        chart.setFontsAsUsed();
    }
    
    /**
     * The API is an inner instance, so every method on it acts on this enclosing shape.
     */
    protected ShapeImpl.API createAPI()
    {
        return new API();
    }
    
    // type 1 is a pivot graph source, anything else a range source
    private ChartDataBase createDataSource(short dataSourceType)
    {
        switch(dataSourceType)
        {
        case 1:
            return new ChartSeriesModel(this);
        }
        return new ChartRangeData(this);
    }
    
    /**
     * Gives each public constructor the same starting state; it replaces any data source already
     * set, so calling it later would discard the current one.
     */
    private void copy()
    {
        dataSource = createDataSource((short)0);
        chart.init(true);
        plotVisibleValuesOnly = true;
        sizeWithWindow = false;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getStyle()
    {
        return style;
    }

    /**
     * Methods that read or change titles, formulas, series or the link range take the shape lock
     * first and release it in finally, so an exception still frees the lock. getChartModel,
     * getChartType, isSeriesInRows, getFcChartImpl, getSheet and copy run without it.
     */
    public class API extends ShapeImpl.API
    {
        
        public void addSeries()
            throws EditException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.addSeries();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getAxisTitle(short axis, int nSeries)
            throws ChartException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getAxisTitle(axis, nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getCategoryFormula()
            throws EditException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getCategoryFormula();
            }
            finally
            {
                releaseLock();
            }
        }

        public ChartApi getChartModel()
        {
            return SheetChartShape.this.getChartModel();
        }

        public short getChartType()
        {
            return SheetChartShape.this.getChartType();
        }

        public SheetChartShape getFcChartImpl()
        {
            return SheetChartShape.this;
        }

        public String getLinkRange()
        {
            getLock();
            try
            {
                return SheetChartShape.this.getLinkRange();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesName(int nSeries)
            throws EditException, ChartException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getSeriesName(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getTitle()
        {
            getLock();
            try
            {
                return SheetChartShape.this.getTitle();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesXValueFormula(int nSeries)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getSeriesXValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesYValueFormula(int nSeries)
            throws EditException, ChartException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getSeriesYValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesSizeValueFormula(int nSeries)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                return SheetChartShape.this.getSeriesSizeValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isSeriesInRows()
        {
            return SheetChartShape.this.isSeriesInRows();
        }

        public void removeSeries(int nSeries)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.removeSeries(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAxisTitle(short axis, int nSeries, String title)
            throws ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.setAxisTitle(axis, nSeries, title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCategoryFormula(String newCategorFormulas)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.setCategoryFormula(newCategorFormulas);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setLinkRange(String range, boolean b)
            throws EditException, ChartException
        {
            getLock();
            try
            {
                SheetChartShape.this.setLinkRange(range, b);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesName(int nSeries, String newSeriesName)
            throws EditException, ChartException
        {
            getLock();
            try
            {
                SheetChartShape.this.setSeriesName(nSeries, newSeriesName);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setTitle(String title)
            throws ChartException
        {
            getLock();
            try
            {
                SheetChartShape.this.setTitle(title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesXValueFormula(int nSeries, String newSeriesXFormula)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.setSeriesXValueFormula(nSeries, newSeriesXFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesYValueFormula(int nSeries, String newSeriesYFormula)
            throws EditException, ChartException
        {
            getLock();
            try
            {
                SheetChartShape.this.setSeriesYValueFormula(nSeries, newSeriesYFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesSizeValueFormula(int nSeries, String newSeriesSizeFormula)
            throws EditException, ChartException, ModelException, InvalidOperationException
        {
            getLock();
            try
            {
                SheetChartShape.this.setSeriesSizeValueFormula(nSeries, newSeriesSizeFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public Sheet getSheet()
        {
            return SheetChartShape.this.getSheet();
        }

        /**
         * Builds copy info for this shape's sheet and the source's sheet, lets the drawing utility
         * prepare it from both drawing containers, then copies the source chart into this shape.
         */
        public void copy(API sourceShape)
            throws CellException
        {
            Sheet sourceSheet = sourceShape.getSheet();
            ShapeImpl fcChart = sourceShape.getFcChartImpl();
            SheetChartShape fcChartImpl = getFcChartImpl();
            CopyContext initCopyInfo = new CopyContext(SheetChartShape.this.m_sheet, sourceSheet);
            com.mirafen.drawing.DrawingUtil.initCopyInfo(initCopyInfo, fcChart.m_dg, fcChartImpl.m_dg);
            fcChartImpl.copy(fcChart, initCopyInfo);
        }

        public API()
        {
            super();
        }
    }

}
