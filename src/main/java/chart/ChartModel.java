package chart;

import app.chart.DataPoint;
import app.chart.ElementFormat;
import app.chart.Plot;
import app.chart.Series;
import app.chart.TextLabel;
import com.mirafen.CellException;
import com.mirafen.drawing.ClientStore;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.UndoableObject;
import com.mirafen.spreadsheet.ChartSeriesModel;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.ss.PrintInfo;
import com.mirafen.paint.Palette;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Errors;
import com.mirafen.util.ExtendedLocaleInfo;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ValueFormat;

/**
 * The model of a chart shape (or of a chart made through ChartApi): the chart model that the file
 * reader and writer and the views use (app.chart.ChartModel), whose series read their points from
 * the shape's data source, or from the model source that ChartApi attaches.
 */
public class ChartModel extends app.chart.ChartModel implements ClientStore
{
    private final ChartShape owner;
    private DefaultChartHolder modelSource;
    /** The value of the point whose data label is being laid out or drawn. */
    private CellValue dataLabelValue;
    /** The drawing of the shapes laid over the chart; made on first use. */
    private ShapeDrawing drawing;
    /** Whether the text of the chart may be drawn smaller when it doesn't fit its box. */
    private boolean allowFontScale = true;
    /** Whether the user may select the parts of the chart. */
    private boolean allowSelections = true;
    /** Whether the chart is drawn antialiased. */
    private boolean antialiasing = true;
    /** The page setup of the chart when it is printed on its own. */
    private final PrintInfo printInfo = new PrintInfo();
    /** The optional behaviours of the chart's layout. */
    public final ExtendedFeatures m_xFeatures = new ExtendedFeatures();
    /** The scratch matrices that the trend lines of the chart fit their curves in. */
    private Matrix[] trendLineMatrices;
    /** A scratch array of the chart's layout, such as a trend line's sorted points. */
    private Array tempArray;

    public ChartModel(ChartShape owner)
    {
        this.owner = owner;
        // The labels of this chart are the chart package's: the root label, and the legend, whose
        // text format is its layout.
        m_label = new ChartLabel(this);
        m_legend = new LegendLayout(this);
        // A chart prints landscape unless told otherwise: the chart files write only a portrait
        // orientation and read a missing one as the default.
        printInfo.setLandscape(true);
    }

    public ChartModel()
    {
        this(null);
    }

    void setModelSource(DefaultChartHolder source)
    {
        modelSource = source;
    }

    @Override
    public CellGroup getGroup()
    {
        if (owner != null)
            return owner.getGroup();
        return modelSource.getGroup();
    }

    @Override
    public ChartHolder getModelSource()
    {
        return owner != null ? owner : modelSource;
    }

    @Override
    public Palette getPalette()
    {
        if (owner != null)
            return owner.getPalette();
        return modelSource.getPalette();
    }

    @Override
    public DataSource getDataSource()
    {
        if (owner != null)
            return owner.getDataSource();
        return modelSource == null ? null : modelSource.getDataSource();
    }

    /** Whether the chart has axes: all types but pie (6), doughnut (7) and pie of pie (10). */
    public boolean usesAxes()
    {
        short type = getChartType();
        return type != 6 && type != 7 && type != 10;
    }

    /** Whether the axes are polar, as in radar charts (11) and filled radar charts (12). */
    public boolean usesAxesPolar()
    {
        short type = getChartType();
        return type == 11 || type == 12;
    }

    /** Whether the chart's category axis has a kind of scale (category, value, date): its axes are cartesian. */
    public boolean usesScaleType()
    {
        return usesAxes() && !usesAxesPolar();
    }

    /** Whether a 3-D view of the chart may use perspective: all but bar charts (4), which keep right-angle axes. */
    public boolean uses3DPerspective()
    {
        return getChartType() != 4;
    }

    /** Whether a 3-D view may scale the plot's height automatically: the charts with axes. */
    public boolean uses3DAutoScaling()
    {
        return usesAxes();
    }

    /** Whether a 3-D view may cluster the series side by side: column (0) and bar (4) charts. */
    public boolean uses3DClustering()
    {
        short type = getChartType();
        return type == 0 || type == 4;
    }

    /** Whether the series have a third range of values, the bubble sizes (type 9). */
    public boolean usesSizeValues()
    {
        return getChartType() == 9;
    }

    /** The value of the point whose data label is being laid out or drawn. */
    public CellValue getDataLabelValue()
    {
        return dataLabelValue;
    }

    /** Set by the label layout before it asks a label for its text. */
    public void setDataLabelValue(CellValue value)
    {
        dataLabelValue = value;
    }

    /**
     * Readies a new chart: its primary axes, and with defaults no flags, the default size (which
     * the layout replaces once it has drawn the chart), the chart area's automatic fill and border
     * and the legend's default layout.
     */
    public void init(boolean defaults)
    {
        if (m_plot.getAxesImpl(0) == null)
            m_plot.setAxes(m_plot.createAxesImpl(0), 0);
        if (defaults)
        {
            setFlags(0);
            setTwipsDimensionsDefault();
            getLabel().init(true, true);
            getLegend().resetToDefaults();
        }
    }

    /**
     * Forgets the size the layout found: the chart takes its default size again, the page of its
     * page setup within the margins, as a chart sheet prints it.
     */
    public void setTwipsDimensionsDefault()
    {
        boolean landscape = printInfo.isLandscape();
        int width = landscape ? printInfo.getHeight() : printInfo.getWidth();
        int height = landscape ? printInfo.getWidth() : printInfo.getHeight();
        m_twipsCoordinates.setBounds(0, 0, width - (int) ((printInfo.getLeftMargin() + printInfo.getRightMargin()) * 1440),
                height - (int) ((printInfo.getTopMargin() + printInfo.getBottomMargin()) * 1440));
    }

    @Override
    public boolean hasDrawing()
    {
        return drawing != null;
    }

    /** The drawing over the chart, made in the drawing group of the chart shape, or of the model source. */
    @Override
    public ShapeDrawing getDrawingImpl()
    {
        if (drawing == null)
            drawing = owner != null ? new ShapeDrawing(owner.m_dg.getClient(), owner.m_dg.m_dgg)
                    : new ShapeDrawing(this, getDrawingGroup());
        return drawing;
    }

    /** Whether the category axis is a value axis, as in scatter and bubble charts. */
    public boolean isXValueScale()
    {
        return usesAxes() && m_plot.getAxesImpl(0) != null && getXAxis(0).getScale() instanceof ValueScale;
    }

    /** The data changed: every chart group builds its plot data again. */
    public void invalidateData()
    {
        com.mirafen.util.Array groups = m_plot.getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); i++)
            ((app.chart.PlotGroup) groups.getObject(i)).invalidate(true);
    }

    /** Puts the fonts of the shapes over the chart into the book's font table. */
    public void setFontsAsUsed()
    {
        if (drawing == null)
            return;
        for (int i = 0; i < drawing.getShapeCount(); i++)
            drawing.getShape(i).setFontsAsUsed();
    }

    /**
     * The value format of that text in the group's locale, with the index of the built-in format
     * that has the same text (such as 0 for "General"); null when the text is no valid format.
     */
    public static ValueFormat findValueFormat(String text, CellGroup group)
    {
        ExtendedLocaleInfo info = group.getExtendedLocaleInfo();
        ValueFormat format = new ValueFormat();
        for (int i = 0; i < info.m_valueFormats.length; i++)
        {
            if (text.equals(info.m_valueFormats[i]))
            {
                format = new ValueFormat(i, info.m_valueFormatHidden[i]);
                break;
            }
        }
        if (!format.parse(group, new CharBuffer(text), null, info))
            return null;
        return format;
    }

    /** The text format of the whole chart: the root that the other labels follow. */
    @Override
    public ChartLabel getLabel()
    {
        return (ChartLabel) m_label;
    }

    /** A new, empty format of an element of this chart, as the format API hands it out. */
    public ElementFormat createFormat()
    {
        return new ElementFormat(this);
    }

    /** The format of the chart area, which its label holds. */
    public ElementFormat getFormat()
    {
        return m_label.getFormat();
    }

    public void setFormat(ElementFormat format) throws CellException
    {
        m_label.setFormat(format);
    }

    public boolean isAntialiasing()
    {
        return antialiasing;
    }

    public void setAllowFontScale(boolean enable)
    {
        allowFontScale = enable;
    }

    /** Whether the text of the chart may be drawn smaller when it doesn't fit its box. */
    public boolean isAllowFontScale()
    {
        return allowFontScale;
    }

    public void setAllowSelections(boolean allow)
    {
        allowSelections = allow;
    }

    /** Whether the user may select the parts of the chart. */
    public boolean isAllowSelections()
    {
        return allowSelections;
    }

    /** The chart title, as the API hands it out. */
    public TextLabel getTitleAPI()
    {
        return getTitle();
    }

    /** The plot: its groups, series and axes. */
    public Plot getPlotAPI()
    {
        return m_plot;
    }

    /** The legend, which lays itself out. */
    public LegendLayout getLegend()
    {
        return (LegendLayout) m_legend;
    }

    public LegendLayout getLegendAPI()
    {
        return getLegend();
    }

    /** The series at that position of the plot; a bad argument when there is none. */
    public Series getSeriesAPI(int index) throws CellException
    {
        if (index < 0 || index >= m_plot.getSeriesCount())
            Errors.throwBadArgument();
        return m_plot.getSeries(index);
    }

    /** The point at that index of the series at that position. */
    public DataPoint getDataPointAPI(int seriesIndex, int pointIndex) throws CellException
    {
        Series series = getSeriesAPI(seriesIndex);
        if (pointIndex < 0 || pointIndex >= series.getDataPointCount())
            Errors.throwBadArgument();
        return series.getDataPoint(pointIndex);
    }


    // The chart as the client of its drawing group, when the group is the chart's own (a chart
    // made through ChartApi); a chart shape's drawings are in its book's group.

    /** A chart has no undo of its own: its holder has no undo client. */
    public UndoableObject getUndoableObject()
    {
        return null;
    }

    public DrawingGroup getDrawingGroup()
    {
        return getModelSource().getDrawingGroupImpl();
    }

    /** The client of a drawing put on the clipboard: a new chart with the fixed defaults of ChartApi's. */
    public ClientStore makeDrawingClipboardInstance(ShapeDrawing drawing, ComputeContext context)
    {
        ChartModel chart = new ChartModel();
        chart.setModelSource(new DefaultChartHolder(chart, getGroup()));
        return chart;
    }

    /** Drops the drawing over the chart. */
    public void dispose()
    {
        drawing = null;
    }

    /** The most points a series may have; more values in the data are not plotted. */
    public int getMaxDataPointCountAllowed()
    {
        return 32000;
    }

    /** The number of categories shown: the most points any series of the data has, within the limit. */
    public int getCategoryDisplayValueCount()
    {
        DataSource source = getDataSource();
        int count = 0;
        if (source != null)
        {
            for (int i = source.getSeriesCount(); i-- > 0;)
                count = Math.max(count, source.getDataPointCount(i));
        }
        return Math.min(count, getMaxDataPointCountAllowed());
    }

    /** The name of a series that has none in the data: "Series" and its number from 1. */
    public CharBuffer getDefaultSeriesName(int series)
    {
        return new CharBuffer("Series" + (series + 1));
    }

    /** The page setup of the chart, when it is printed on its own. */
    public PrintInfo getPrintInfo()
    {
        return printInfo;
    }

    /**
     * Brings the data of the chart up to date with its source (series and titles), and tells whether there is
     * something to plot: 1 when a shown series has a point, 0 when there is no data.
     */
    public short validateData()
    {
        DataSource source = getDataSource();
        if (source == null)
            return 0;
        source.validateData();
        addMissingSeries(source);
        loadTitleValues();
        Array series = m_plot.getPlottableSeries(false);
        for (int i = 0; i < series.getSize(); i++)
        {
            if (((Series) series.getObject(i)).getPointCount() > 0)
                return 1;
        }
        return 0;
    }

    /** With rebuild, the legend makes its entries again: their keys follow the series' new type. */
    @Override
    public void setChartType(short type, boolean notify, boolean rebuild)
    {
        if (rebuild)
            getLegend().invalidate();
        super.setChartType(type, notify, rebuild);
    }

    /** Readies the chart for writing: its data brought up to date, the plot with a series for each of the data's. */
    @Override
    public void prepareForFile()
    {
        validateData();
    }

    /**
     * The plot has a series for each series of the data: a chart of a range gets its series from
     * the range, so the ones missing are made, drawn as the chart's type on the primary axes, and
     * those past the data's last (its range made smaller) are dropped.
     */
    private void addMissingSeries(DataSource source)
    {
        int count = source.getSeriesCount();
        while (count > 0 && m_plot.getSeriesCount() > count)
            m_plot.removeSeriesFromID(m_plot.getSeriesCount() - 1);
        if (m_plot.getSeriesCount() >= count)
            return;
        if (m_plot.getAxesImpl(0) == null)
            m_plot.setAxes(m_plot.createAxesImpl(0), 0);
        short type = getChartType();
        Series series;
        while (m_plot.getSeriesCount() < count)
        {
            series = m_plot.createSeries();
            series.setType(series.checkType(type) ? type : (short) 0);
        }
    }

    /** Whether the chart shows the data of a pivot table. */
    public boolean isPivotGraph()
    {
        return getModelSource().isPivotGraph();
    }

    /** The pivot data of a pivot chart; null for a chart of a range. */
    public ChartSeriesModel getPivotGraph()
    {
        return getModelSource().getPivotGraphSource();
    }

    /**
     * A part of the chart changed (the flags tell which parts to lay out and draw again): the
     * chart listeners, its views among them, hear that the chart changed.
     */
    public void markDirty(int flags)
    {
        for (int i = 0; i < getChartListenerCount(); i++)
            getChartListener(i).chartChanged(null);
    }

    /** The chart's scratch array, emptied; its contents last until the next caller takes it. */
    public Array getTempArray()
    {
        if (tempArray == null)
            tempArray = new Array(Object.class);
        tempArray.clear();
        return tempArray;
    }

    /** The text of a chart resource with its arguments put in. */
    public String formatString(int resourceId, String arg1, String arg2)
    {
        return ChartResources.getResources(getGroup()).formatString(resourceId, arg1, arg2);
    }

    /** The text of a chart resource whose first argument is the text of another resource. */
    public String formatStringWithId(int resourceId, int argumentId, String arg2)
    {
        ChartResources resources = ChartResources.getResources(getGroup());
        return resources.formatString(resourceId, resources.getString(argumentId), arg2);
    }

    /** Whether the parts of the chart are placed automatically: the plot area is not placed by hand. */
    public boolean isAutoLayout()
    {
        app.chart.LocationModel location = m_plot.getLocation();
        return location == null || location.getRWLocation().isAutoLocation();
    }

    /** Whether a pivot chart shows the buttons of its pivot fields. */
    public boolean isPivotFieldsDisplayed()
    {
        ChartSeriesModel pivot = getPivotGraph();
        return pivot != null && !pivot.isHideFieldButtons();
    }

    /**
     * Whether the chart lies on a sheet shown right to left: its horizontal axes then run from
     * the right.
     */
    public boolean isReversedOrder()
    {
        com.mirafen.ss.Sheet sheet = owner == null ? null : owner.getSheet();
        return sheet != null && sheet.getHeadlessSheetViewInfo().isRightToLeft();
    }

    /** The legend's default places are mirrored (placements 3 and 4 swap) on a right-to-left sheet. */
    public boolean usesAlternateLegendPlacement()
    {
        return isReversedOrder();
    }

    /** Whether a part dragged on the chart is drawn where it moves (else as an inverted outline). */
    public boolean isOnScreenPainting()
    {
        return m_xFeatures.isOnScreenPainting();
    }

    public ExtendedFeatures getExtendedFeatures()
    {
        return m_xFeatures;
    }

    /**
     * Readies a new chart as the chart wizard leaves it: the wizard's flags must lie within the
     * limits of ChartLimits (a bad argument otherwise); the chart gets its primary axes and the
     * default size, a column chart (type 0) when it has no type yet, and a shown legend.
     */
    public void chartWizard(int flags) throws CellException
    {
        if (!ChartLimits.checkChartWizard(flags))
            Errors.throwBadArgument();
        init(true);
        if (getChartType() == -1)
            setChartType((short) 0, false, false);
        getLegend().setVisible(true);
    }

    /**
     * Takes the settings of another chart, as a copied chart shape does: its type, its size as
     * laid out, the text formats of the chart, legend and title, the legend's place, and the page
     * setup. The context maps the other chart to this one, so the copied formats belong to it.
     * The plot is built again from the copied data.
     */
    public void copy(ChartModel src, ComputeContext context)
    {
        CopyUtil.setDstCopy(this, src, context);
        setChartType(src.getChartType(), false, false);
        setFlags(src.getFlags());
        m_twipsCoordinates.setBounds(src.m_twipsCoordinates);
        getLabel().sharedCopy(src.getLabel(), context);
        LegendLayout legend = getLegend();
        LegendLayout srcLegend = src.getLegend();
        legend.sharedCopy(srcLegend, context);
        legend.setVisible(srcLegend.isVisible());
        legend.setPlacement(srcLegend.getPlacement());
        legend.bOverLay = srcLegend.bOverLay;
        getTitle().sharedCopy(src.getTitle(), context);
        printInfo.copy(src.printInfo, context);
        allowFontScale = src.allowFontScale;
        allowSelections = src.allowSelections;
        antialiasing = src.antialiasing;
    }

    /**
     * The four scratch matrices that the trend lines of the chart fit their curves in (samples,
     * x powers, sums, solution); a trend line uses them only while it computes.
     */
    public Matrix[] getTrendLineMatrices()
    {
        if (trendLineMatrices == null)
        {
            trendLineMatrices = new Matrix[4];
            for (int i = 0; i < trendLineMatrices.length; i++)
                trendLineMatrices[i] = new Matrix();
        }
        return trendLineMatrices;
    }
}
