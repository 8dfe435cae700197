package com.mirafen.ss;

import C.BI;
import C.II_2;

import com.mirafen.CellException;
import com.mirafen.drawing.QB;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.X_2;
import com.mirafen.paint.DC;
import com.mirafen.paint.Font;
import com.mirafen.paint.KZ;
import com.mirafen.paint.Palette;
import com.mirafen.util.Array;
import com.mirafen.util.JI;
import com.mirafen.util.PC;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ZC;

/**
 * Chart shape bound to a sheet. Its data comes from a WF source, which is either a range source or
 * a pivot graph source. Shapes drawn inside the chart are tracked by id in m_shapes.
 */
public class YF extends FS
    implements C.XC
{	
    BI chartModel;
    II_2 chart;
    
    private int style = 0;
    
    boolean plotVisibleValuesOnly;
    boolean sizeWithWindow;
    WF dataSource;
    int lastShapeId;
    public Array m_shapes;

    /**
     * Every public constructor ends in copy(). A new chart therefore always starts with a range
     * data source, visible-values-only plotting on and window sizing off.
     */
    public YF(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.BZ chartShape)
    {
        super(sheet, chartShape, (short)5);
        chart = new II_2(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }
    
    public YF(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.A_2 embeddedChartShape)
    {
        super(sheet, embeddedChartShape, (short)5);
        chart = new II_2(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }

    public YF(com.mirafen.ss.Sheet sheet, com.mirafen.drawing.VI.Stub stub)
    {
        super(sheet, stub, (short)5);
        chart = new II_2(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);
        copy();
    }

    /**
     * The copy constructor does not call copy(), so dataSource stays null until sharedCopy clones
     * it from the source. Shape ids restart at 0 in the copy.
     */
    protected YF(YF chartShape, JI copyInfo)
    {
        super(chartShape, copyInfo);
        chart = new II_2(this);
        lastShapeId = 0;
        m_shapes = new Array(ShapeImpl.class);		
    }

    protected com.mirafen.util.EB sharedNewInstance(JI copyInfo)
    {
        return new YF(this, copyInfo);
    }

    /**
     * The chart built in the constructor is kept and filled in place rather than replaced, because
     * it was created with this shape as its owner. The data source clone uses copy info tied to
     * the source's drawing container. Shape id tracking is not carried over.
     */
    protected void sharedCopy(com.mirafen.util.W_2 obj, JI copyInfo)
    {
        super.sharedCopy(obj, copyInfo);
        YF src = (YF)obj;
        BD initCopyInfo = BD.getCopyInfo(copyInfo, src.m_dg);
        dataSource = (WF)Helpers.clone(src.dataSource, initCopyInfo);
        chart.copy(src.chart, initCopyInfo);
        plotVisibleValuesOnly = src.plotVisibleValuesOnly;
        sizeWithWindow = src.sizeWithWindow;
    }		
		
    public void addSeries()
        throws KD, PC
    {
        getRangeDataChecked().addSeries();
    }
    
    /**
     * This goes straight to the data source. Unlike the series and formula methods, it therefore
     * also works for a pivot graph source.
     */
    public String getAxisTitle(short axis, int nSeries)
        throws XS
    {
        return dataSource.getAxisTitle(axis, nSeries);
    }
    
    public String getCategoryFormula()
        throws KD, PC
    {
        return getRangeDataChecked().getCategoryFormula();		
    }
    
    public String getCategoryFormulaLocal()
        throws KD, PC
    {
        return getRangeDataChecked().getCategoryFormulaLocal();		
    }
    
    public II_2 getChart()
    {
        return chart;
    }
    
    /**
     * The model is built on first use and cached, so later calls return the same model.
     */
    public BI getChartModel()
    {
        if(chartModel == null)
            chartModel = new BI(chart, null);
        return chartModel;
    }
    
    public short getChartType()
    {
        return getChartModel().getChartType();
    }
    
    public com.mirafen.drawing.II_2 getInnerDrawing()
    {
        return chart.getDrawingImpl();
    }
    
    public String getLinkRange()
    {
        String s = null;
        DJ rangeData = getRangeData();
        if(rangeData != null)
            s = rangeData.I(false);
        return s;
    }
    
    public String getLinkRangeLocal()
    {
        String s = null;
        DJ rangeData = getRangeData();
        if(rangeData != null)
            s = rangeData.I(true);
        return s;
    }
    
    public String getSeriesName(int nSeries)
        throws KD, XS
    {
        return getRangeDataChecked().getSeriesName(nSeries);
    }
    
    public String getSeriesNameLocal(int nSeries)
        throws KD, XS
    {
        return getRangeDataChecked().getSeriesNameLocal(nSeries);
    }
    
    public String getTitle()
    {
        return dataSource.getTitle();
    }
    
    public String getSeriesXValueFormula(int nSeries)
        throws KD, XS, PC
    {
        return getRangeDataChecked().getSeriesXValueFormula(nSeries);
    }
    
    public String getSeriesXValueFormulaLocal(int nSeries)
        throws KD, XS, PC
    {
        return getRangeDataChecked().getSeriesXValueFormulaLocal(nSeries);
    }
    
    public String getSeriesYValueFormula(int nSeries)
        throws KD, XS
    {
        return getRangeDataChecked().getSeriesYValueFormula(nSeries);
    }
    
    public String getSeriesYValueFormulaLocal(int nSeries)
        throws KD, XS
    {
        return getRangeDataChecked().getSeriesYValueFormulaLocal(nSeries);
    }
    
    public String getSeriesSizeValueFormula(int nSeries)
        throws KD, XS, PC
    {
        return getRangeDataChecked().getSeriesSizeValueFormula(nSeries);
    }
    
    public String getSeriesSizeValueFormulaLocal(int nSeries)
        throws KD, XS, PC
    {
        return getRangeDataChecked().getSeriesSizeValueFormulaLocal(nSeries);
    }
    
    public boolean hasInnerDrawing()
    {
        return chart.hasDrawing();
    }
    
    public boolean isSeriesInRows()
    {
        boolean result = false;
        DJ rangeData = getRangeData();
        if(rangeData != null)
            result = rangeData.isSeriesInRows();
        return result;
    }
    
    public void removeSeries(int nSeries)
        throws KD, XS, PC
    {
        getRangeDataChecked().removeSeries(nSeries);		
    }
    
    public void setAxisTitle(short axis, int nSeries, String title)
        throws XS, PC
    {
        dataSource.setAxisTitle(axis, nSeries, title);
    }
    
    public void setCategoryFormula(String newCategorFormulas)
        throws KD, XS, PC
    {
        getRangeDataChecked().setCategoryFormula(newCategorFormulas);		
    }
    
    public void setCategoryFormulaLocal(String string)
        throws KD, XS, PC
    {
        getRangeDataChecked().setCategoryFormulaLocal(string);		
    }
    
    public void setChartType(short chartType)
        throws XS, CellException
    {
        getChartModel().setChartType(chartType);
    }
    
    public void setLinkRange(String range, boolean b)
        throws KD, XS
    {
        getRangeDataChecked().setLinkRange(range, b);		
    }
    
    public void setLinkRangeLocal(String string, boolean b)
        throws KD, XS
    {
        getRangeDataChecked().setLinkRangeLocal(string, b);		
    }
    
    public void setSeriesName(int nSeries, String newSeriesName)
        throws KD, XS
    {
        getRangeDataChecked().setSeriesName(nSeries, newSeriesName);		
    }
    
    public void setSeriesNameLocal(int nSeries, String string)
        throws KD, XS
    {
        getRangeDataChecked().setSeriesNameLocal(nSeries, string);		
    }
    
    public void setTitle(String title)
        throws XS
    {
        dataSource.setTitle(title);		
    }
    
    public void setSeriesXValueFormula(int nSeries, String newSeriesXFormula)
        throws KD, XS, PC
    {
        getRangeDataChecked().setSeriesXValueFormula(nSeries, newSeriesXFormula);
    }
    
    public void setSeriesXValueFormulaLocal(int nSeries, String string)
        throws KD, XS, PC
    {
        getRangeDataChecked().setSeriesXValueFormulaLocal(nSeries, string);
    }
    
    public void setSeriesYValueFormula(int nSeries, String newSeriesYFormula)
        throws KD, XS
    {
        getRangeDataChecked().setSeriesYValueFormula(nSeries, newSeriesYFormula);		
    }
    
    public void setSeriesYValueFormulaLocal(int nSeries, String string)
        throws KD, XS
    {
        getRangeDataChecked().setSeriesYValueFormulaLocal(nSeries, string);		
    }
    
    public void setSeriesSizeValueFormula(int nSeries, String newSeriesSizeFormula)
        throws KD, XS, PC
    {
        getRangeDataChecked().setSeriesSizeValueFormula(nSeries, newSeriesSizeFormula);
    }
    
    public void setSeriesSizeValueFormulaLocal(int nSeries, String string)
        throws KD, XS, PC
    {
        getRangeDataChecked().setSeriesSizeValueFormulaLocal(nSeries, string);
    }
    
    /**
     * A fresh drawing object is made for each call, sized to the given width and height and to the
     * context's scale.
     */
    public void draw(DC dc, int nameWidth, int height)
    {
        C.DB IDrawing = new C.DB(chart);
        IDrawing.setSize(nameWidth, height);
        IDrawing.setScale(dc.getScale());
        IDrawing.draw(dc);
    }
    
    /**
     * Returns the chart behind a public API wrapper.
     */
    public static YF fromFcChart(API APIChart)
    {
        return APIChart.getFcChartImpl();
    }
    
    public PZ getFormula(int nType)
    {
        return dataSource.Z(nType);
    }
    
    public QZ getFormulaContainer(int nType)
    {
        return dataSource.C(nType);
    }
    
    public int getFormulaCount()
    {
        return dataSource.D();
    }
    
    public com.mirafen.mvc.W_2 getModel()
    {
        return chart;
    }
    
    /**
     * Returns null for a range source.
     */
    public IJ getPivotData()
    {
        if(isPivotGraph())
            return (IJ)dataSource;
        else
            return null;
    }
    
    public DJ getRangeData()
    {
        if(isRangeData())
            return (DJ)dataSource;
        else
            return null;
    }
    
    /**
     * This is the gate for all series, category and link range calls. With a pivot graph source
     * they throw KD with eInvalidObject instead of returning null.
     */
    public DJ getRangeDataChecked()
        throws KD
    {
        if(!isRangeData())
            throw new KD(KD.eInvalidObject);
        else
            return getRangeData();
    }
    
    public KZ getTwipsCoordinates()
    {
        return chart.getTwipsCoordinates();
    }
    
    /**
     * Puts a chart sheet back to default twips dimensions with window sizing off. Unlike
     * setSizeWithWindow, it neither re-initialises the sheet nor notifies the book.
     */
    public void initChartSheet()
    {
        getChart().setTwipsDimensionsDefault();
        sizeWithWindow = false;
    }
    
    /**
     * Type 0 is the range source. isPivotGraph is the plain negation, so any other type counts as
     * a pivot graph. This needs a non-null dataSource, which the copy constructor leaves unset
     * until sharedCopy runs.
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
        dataSource.I(selection);
    }
    
    public void recalc()
    {
        dataSource.recalc();
    }
    
    void J()
    {
        dataSource.S();
    }
    
    /**
     * A CellException from the data source is dropped, so a caller cannot tell whether the
     * defaults were applied.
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
     * The name comes from a resource format string filled in with this shape's number.
     */
    protected String getDefaultName()
    {
        return R.I_2.getResources(getGroup()).formatString(1073741827, Integer.toString(getShapeNbr()));
    }
    
    public Object getChartModelLink()
    {
        return getAPI();
    }
    
    public C.UI getDataSource()
    {
        return dataSource.C();
    }
    
    public Font getDefaultFont()
    {
        return m_sheet.m_book.getDefaultFont();
    }
    
    public ValueFormat getDefaultValueFormat()
    {
        return m_sheet.m_book.getDefaultValueFormat();
    }
    
    public X_2 getDrawingGroupImpl()
    {
        return m_sheet.m_book.getDrawingGroupImpl();
    }
    
    public ZC getGroup()
    {
        return m_sheet.m_book.getGroup();
    }
    
    public Palette getPalette()
    {
        return m_sheet.m_book.getPalette();
    }
    
    public IJ getPivotGraphSource()
    {
        return getPivotData();
    }

    public QK getUndoClient(QB client)
    {
        return m_sheet.m_book.getUndoClient(client);
    }
    
    public int getValueFormatCount()
    {
        return m_sheet.m_book.getValueFormatCount();
    }
    
    public String[] getValueFormats(int nType, com.mirafen.util.A_2 nLanguage)
    {
        return m_sheet.m_book.getValueFormats(nType, nLanguage);
    }
    
    /**
     * The pre-increment means the first id handed out is 1. Each new shape then gets one more than
     * the highest id seen so far.
     */
    public void initNewShape(ShapeImpl shape)
    {
        RC pObj = new RC(shape);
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
     * A chart on a worksheet is always resizable. A chart sheet is resizable only when it sizes
     * with the window.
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
    
    public void modified()
    {
        m_dg.setModified();
    }
    
    /**
     * The array grows to id + 1 so the slot for this id exists. lastShapeId is raised when a shape
     * arrives with a larger id, so later new shapes do not collide. For example, with lastShapeId
     * 3, adding id 7 makes the next new shape get 8.
     */
    public void onAddShape(ShapeImpl shape)
    {
        RC pObj = shape.m_cd;
        m_shapes.growSize(pObj.m_nID + 1);
        m_shapes.setObject(pObj.m_nID, shape);
        if(pObj.m_nID > lastShapeId)
            lastShapeId = pObj.m_nID;
    }
    
    /**
     * Only the slot is cleared. The array size and lastShapeId stay as they are, so initNewShape
     * never hands out a deleted id again.
     */
    public void onDeleteShape(ShapeImpl shape)
    {
        RC pObj = shape.m_cd;
        m_shapes.setObject(pObj.m_nID, null);
    }
    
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
     * must be a WF, otherwise the cast throws.
     */
    public void setDataSource(C.UI dataSource)
    {
        if(this.dataSource != dataSource)
        {
            this.dataSource = (WF)dataSource;
            chart.invalidateData();
        }
    }
    
    /**
     * The data source is refreshed through S() only on an actual change; J() makes the same call.
     */
    public void setPlotVisibleValuesOnly(boolean plotVisibleValuesOnly)
    {
        if(this.plotVisibleValuesOnly != plotVisibleValuesOnly)
        {
            this.plotVisibleValuesOnly = plotVisibleValuesOnly;
            dataSource.S();
        }
    }
    
    /**
     * This has no effect unless the owning sheet is a chart sheet and the value actually changes.
     * Turning sizing off resets the chart to default twips dimensions before the sheet is
     * re-initialised. The book is then notified of the change.
     */
    public void setSizeWithWindow(boolean sizeWithWindow)
    {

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
    
    protected ShapeImpl.API createAPI()
    {
        return new API();
    }
    
    // type 1 is a pivot graph source, anything else a range source
    private WF createDataSource(short dataSourceType)
    {
        switch(dataSourceType)
        {
        case 1:
            return new IJ(this);
        }
        return new DJ(this);
    }
    
    /**
     * Sets the defaults for a newly created chart: a range source, a freshly initialised chart,
     * visible-values-only plotting on and window sizing off.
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
     * Public facade over the chart. Calls that read or change series, titles, formulas or the link
     * range hold the shape lock for their whole duration. They release it in finally, so the lock
     * is freed on exceptions too. getChartModel, getChartType, isSeriesInRows and getSheet do not
     * lock.
     */
    public class API extends ShapeImpl.API
    {
        
        public void addSeries()
            throws PC
        {
            getLock();
            try
            {
                YF.this.addSeries();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getAxisTitle(short axis, int nSeries)
            throws XS
        {
            getLock();
            try
            {
                return YF.this.getAxisTitle(axis, nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getCategoryFormula()
            throws KD, PC
        {
            getLock();
            try
            {
                return YF.this.getCategoryFormula();
            }
            finally
            {
                releaseLock();
            }
        }

        public BI getChartModel()
        {
            return YF.this.getChartModel();
        }

        public short getChartType()
        {
            return YF.this.getChartType();
        }

        public YF getFcChartImpl()
        {
            return YF.this;
        }

        public String getLinkRange()
        {
            getLock();
            try
            {
                return YF.this.getLinkRange();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesName(int nSeries)
            throws KD, XS
        {
            getLock();
            try
            {
                return YF.this.getSeriesName(nSeries);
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
                return YF.this.getTitle();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesXValueFormula(int nSeries)
            throws KD, XS, PC
        {
            getLock();
            try
            {
                return YF.this.getSeriesXValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesYValueFormula(int nSeries)
            throws KD, XS
        {
            getLock();
            try
            {
                return YF.this.getSeriesYValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSeriesSizeValueFormula(int nSeries)
            throws KD, XS, PC
        {
            getLock();
            try
            {
                return YF.this.getSeriesSizeValueFormula(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isSeriesInRows()
        {
            return YF.this.isSeriesInRows();
        }

        public void removeSeries(int nSeries)
            throws XS, PC
        {
            getLock();
            try
            {
                YF.this.removeSeries(nSeries);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAxisTitle(short axis, int nSeries, String title)
            throws XS, PC
        {
            getLock();
            try
            {
                YF.this.setAxisTitle(axis, nSeries, title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCategoryFormula(String newCategorFormulas)
            throws XS, PC
        {
            getLock();
            try
            {
                YF.this.setCategoryFormula(newCategorFormulas);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setLinkRange(String range, boolean b)
            throws KD, XS
        {
            getLock();
            try
            {
                YF.this.setLinkRange(range, b);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesName(int nSeries, String newSeriesName)
            throws KD, XS
        {
            getLock();
            try
            {
                YF.this.setSeriesName(nSeries, newSeriesName);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setTitle(String title)
            throws XS
        {
            getLock();
            try
            {
                YF.this.setTitle(title);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesXValueFormula(int nSeries, String newSeriesXFormula)
            throws XS, PC
        {
            getLock();
            try
            {
                YF.this.setSeriesXValueFormula(nSeries, newSeriesXFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesYValueFormula(int nSeries, String newSeriesYFormula)
            throws KD, XS
        {
            getLock();
            try
            {
                YF.this.setSeriesYValueFormula(nSeries, newSeriesYFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSeriesSizeValueFormula(int nSeries, String newSeriesSizeFormula)
            throws XS, PC
        {
            getLock();
            try
            {
                YF.this.setSeriesSizeValueFormula(nSeries, newSeriesSizeFormula);
            }
            finally
            {
                releaseLock();
            }
        }

        public Sheet getSheet()
        {
            return YF.this.getSheet();
        }

        /**
         * Builds copy info for the two sheets and pairs the source and target drawing containers.
         * It then copies the source chart into the chart behind this wrapper.
         */
        public void copy(API sourceShape)
            throws CellException
        {
            Sheet sourceSheet = sourceShape.getSheet();
            ShapeImpl fcChart = sourceShape.getFcChartImpl();
            YF fcChartImpl = getFcChartImpl();
            BD initCopyInfo = new BD(YF.this.m_sheet, sourceSheet);
            com.mirafen.drawing.EZ.initCopyInfo(initCopyInfo, fcChart.m_dg, fcChartImpl.m_dg);
            fcChartImpl.copy(fcChart, initCopyInfo);
        }

        public API()
        {
            super();
        }
    }

}
