package app.chart;

import chart.Axis;
import chart.DataSource;
import com.mirafen.CellException;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.ValueFormat;
import opc.PackageRelationship;

import java.util.ArrayList;

/**
 * The model of a chart as the file reader and writer and the chart views see it: its plot (axes,
 * groups, series), its title, its chart type, the listeners of the chart and of its views, and
 * the parts of a chart file that are kept as they were read (alternate content, pivot source and
 * formats, data table text, user shapes).
 * chart.ChartModel, the chart shape's model, extends it and gives it its data source.
 */
public abstract class ChartModel implements com.mirafen.mvc.Model, com.mirafen.drawing.DrawingClient
{
    public Plot m_plot;
    /** The text format of the whole chart: the root that the other labels follow. */
    public ChartLabel m_label;
    /** The text format of the legend. */
    public ChartLabel m_legend;
    private int flags;
    /** The size of the chart in twips, as its layout last found it. */
    public final com.mirafen.paint.LZ m_twipsCoordinates = new com.mirafen.paint.LZ();
    private TextLabel title;
    private short chartType = -1;
    private final ArrayList chartListeners = new ArrayList();
    private final ArrayList viewListeners = new ArrayList();
    private ChartView chartView;
    private String alternateContent;
    private String pivotSourceText;
    private pivot.PivotRangeSource pivotSource;
    private String pivotFmtsText;
    private String dTableText;
    private PackageRelationship userShapeRel;
    private final ArrayList userShapesPic = new ArrayList();
    /** The page setup of the chart, as a chart sheet prints it. */
    private final com.mirafen.ss.PrintInfo printInfo = new com.mirafen.ss.PrintInfo();

    public ChartModel()
    {
        m_label = new ChartLabel(this);
        m_legend = new ChartLabel(this);
        m_plot = new Plot(this);
    }

    /** A buffer to format a value of the chart into. */
    public FormatOutput createBuffer()
    {
        return new FormatOutput();
    }

    /** Formats the value into the buffer with that format, or as the value shows itself when the format is null. */
    public FormatOutput formatValue(CellValue value, ValueFormat format, FormatOutput buffer)
    {
        if (value == null)
            return buffer;
        CellGroup group = getGroup();
        if (format != null)
            format.format(group, value, buffer);
        else
            value.getFormattedText(buffer, group);
        return buffer;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public com.mirafen.paint.LZ getTwipsCoordinates()
    {
        return m_twipsCoordinates;
    }

    /** Set by the chart's layout: the size it drew the chart at, in twips. */
    public void setTwipsDimensions(int width, int height)
    {
        m_twipsCoordinates.setSize(width, height);
    }

    /** The text format of the whole chart. */
    public ChartLabel getLabel()
    {
        return m_label;
    }

    public Plot getPlot()
    {
        return m_plot;
    }

    /** The page setup of the chart: margins, print size (2 fit keeping the shape, 3 fill the page), centering. */
    public com.mirafen.ss.PrintInfo getPrintInfo()
    {
        return printInfo;
    }

    /** The data the series read their points from; the chart shape's model gives it. */
    public abstract DataSource getDataSource();

    /** Brings the chart's data up to date: 1 when a shown series has a point, 0 when there is nothing to draw. */
    public abstract short validateData();

    /** Whether the chart has axes (pies and doughnuts have none). */
    public abstract boolean usesAxes();

    /** Whether the series have bubble sizes as a third range of values. */
    public abstract boolean usesSizeValues();

    /** The holder of the chart: the chart shape, or the host that ChartApi made. */
    public abstract chart.ChartHolder getModelSource();

    /** A string of the chart resources (the default titles), in the UI language of the chart's group. */
    public String getRscString(int id)
    {
        return chart.ChartResources.getResources(getGroup()).getString(id);
    }

    /** Readies the chart for writing to a file: its data are brought up to date. */
    public void prepareForFile()
    {
        DataSource source = getDataSource();
        if (source != null)
            source.validateData();
    }

    /** The palette that the chart's color indexes refer to (the workbook's). */
    public abstract Palette getPalette();

    /** Whether shapes are drawn over the chart; the chart shape's model keeps that drawing. */
    public abstract boolean hasDrawing();

    /** The drawing of the shapes over the chart, made on first use. */
    public abstract com.mirafen.drawing.ShapeDrawing getDrawingImpl();

    /** The drawing of the shapes over the chart, as the chart's views take it. */
    public com.mirafen.drawing.ShapeDrawing getDrawing()
    {
        return getDrawingImpl();
    }

    /**
     * The chart's view changed size by these factors: the shapes over the chart, anchored in
     * fractions of the chart, keep their size on the screen (their width and height are divided
     * by the factors, their top-left corner stays).
     */
    public void fixupDrawingScale(double scaleX, double scaleY)
    {
        if (!hasDrawing() || scaleX <= 0 || scaleY <= 0)
            return;
        com.mirafen.drawing.ShapeDrawing drawing = getDrawingImpl();
        for (int i = 0; i < drawing.getShapeCount(); i++)
        {
            com.mirafen.drawing.ShapeImpl shape = drawing.getShape(i);
            if (!(shape.getClientAnchorReadOnly() instanceof chart.ChartAnchor))
                continue;
            chart.ChartAnchor anchor = (chart.ChartAnchor) shape.getClientAnchorReadOnly();
            if (!anchor.isModelCoordinates())
                continue;
            anchor.right = anchor.left + (int) Math.round((anchor.right - anchor.left) / scaleX);
            anchor.bottom = anchor.top + (int) Math.round((anchor.bottom - anchor.top) / scaleY);
            shape.invalidate();
        }
    }

    /** The group whose lock guards the chart (the workbook's, or the one ChartApi was given). */
    public abstract CellGroup getGroup();

    /** Takes the chart's lock; each getLock is paired with a releaseLock. */
    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    public TextLabel getTitle()
    {
        if (title == null)
            title = createTextLabel();
        return title;
    }

    /**
     * A new title label of this chart, such as an axis title: like a new legend or data label,
     * it starts with no fill and no border.
     */
    public TextLabel createTextLabel()
    {
        TextLabel label = new TextLabel(this);
        label.init(false, false);
        return label;
    }

    /**
     * The chart's title and its axes' titles take their text from the data (its title value
     * and each axis' title value): run when the data are brought up to date, as the titles
     * show nothing until their value is loaded.
     */
    public void loadTitleValues()
    {
        if (getDataSource() == null)
            return;
        getTitle().loadTitleValue();
        for (int i = 0; i < m_plot.getAxesCount(); i++)
        {
            chart.Axes axes = m_plot.getAxesImpl(i);
            if (axes == null)
                continue;
            chart.Axis[] dimensions = { axes.getXAxisImpl(), axes.getYAxisImpl(), axes.getZAxisImpl() };
            for (chart.Axis axis : dimensions)
            {
                if (axis != null && axis.getTitle() != null)
                    axis.getTitle().loadAxisTitleValue(axis.getType(), axis.getIndex());
            }
        }
    }

    /** A new label that follows the plot's label, such as the tick labels of an axis. */
    public ChartLabel createPlotLabel()
    {
        return new LabelPosition(this, (short) 0);
    }

    public short getChartType()
    {
        return chartType;
    }

    /**
     * Sets the chart type (5 a combination of groups); with notify, the chart listeners hear of
     * it; with rebuild, the plot groups take the type (but for a combination, whose groups keep
     * theirs) and build their data again, and the X axes take the default scale of the type.
     */
    public void setChartType(short type, boolean notify, boolean rebuild)
    {
        chartType = type;
        if (rebuild)
        {
            for (int i = 0; i < m_plot.getAxesCount(); i++)
            {
                if (m_plot.getAxesImpl(i) != null)
                    m_plot.getAxesImpl(i).getXAxisImpl().createDefaultScale();
            }
            com.mirafen.util.Array groups = m_plot.getPlotGroups(false);
            for (int i = 0; i < groups.getSize(); i++)
            {
                if (type != 5)
                    ((PlotGroup) groups.getObject(i)).setType(type);
                ((PlotGroup) groups.getObject(i)).invalidate(true);
            }
        }
        if (notify)
        {
            for (int i = 0; i < getChartListenerCount(); i++)
                getChartListener(i).chartChanged(null);
        }
    }

    /** The category axis of the primary (0) or secondary (1) axes. */
    public Axis getXAxis(int axesIndex)
    {
        return m_plot.getAxesImpl(axesIndex).getXAxisImpl();
    }

    /** The axis of that dimension (0 X, 1 Y, 2 Z) of the primary (0) or secondary (1) axes. */
    public Axis getAxisAPI(short type, int axesIndex) throws CellException
    {
        chart.Axes axes = axesIndex >= 0 && axesIndex < 2 ? m_plot.getAxesImpl(axesIndex) : null;
        if (axes == null)
            throw new CellException("No such axes: " + axesIndex);
        switch (type)
        {
            case 0:
                return axes.getXAxisImpl();
            case 1:
                return axes.getYAxisImpl();
            case 2:
                return axes.getZAxisImpl();
            default:
                throw new CellException("No such axis: " + type);
        }
    }

    public void addChartListener(ChartListener listener)
    {
        if (!chartListeners.contains(listener))
            chartListeners.add(listener);
    }

    public void removeChartListener(ChartListener listener)
    {
        chartListeners.remove(listener);
    }

    public int getChartListenerCount()
    {
        return chartListeners.size();
    }

    public ChartListener getChartListener(int index)
    {
        return (ChartListener) chartListeners.get(index);
    }

    public void addViewListener(ChartViewListener listener)
    {
        if (!viewListeners.contains(listener))
            viewListeners.add(listener);
    }

    public void removeViewListener(ChartViewListener listener)
    {
        viewListeners.remove(listener);
    }

    public int getViewListenerCount()
    {
        return viewListeners.size();
    }

    public ChartViewListener getViewListener(int index)
    {
        return (ChartViewListener) viewListeners.get(index);
    }

    public void setChartView(ChartView view)
    {
        chartView = view;
    }

    public String getAlternateContent()
    {
        return alternateContent;
    }

    public void setAlternateContent(String xml)
    {
        alternateContent = xml;
    }

    public String getPivotSourceText()
    {
        return pivotSourceText;
    }

    public void setPivotSourceText(String xml)
    {
        pivotSourceText = xml;
    }

    /** The pivot table a pivot chart shows; null for a chart on cells. */
    public pivot.PivotRangeSource getPivotSource()
    {
        return pivotSource;
    }

    /** Ties the chart to the pivot table it shows (a pivot chart made on a pivot table). */
    public void setPivotSource(pivot.PivotRangeSource source)
    {
        pivotSource = source;
    }

    public String getPivotFmtsText()
    {
        return pivotFmtsText;
    }

    public void setPivotFmtsText(String xml)
    {
        pivotFmtsText = xml;
    }

    public String getDTableTextText()
    {
        return dTableText;
    }

    public void setDTableTextText(String xml)
    {
        dTableText = xml;
    }

    public PackageRelationship getUserShapeRel()
    {
        return userShapeRel;
    }

    public void setUserShapeRel(PackageRelationship rel)
    {
        userShapeRel = rel;
    }

    /** The relationships of the pictures of the chart's user shapes. */
    public ArrayList getUserShapesPic()
    {
        return userShapesPic;
    }

    // The drawing client of the shapes drawn over the chart. Their anchors are chart.ChartAnchors:
    // edges in 1/4000ths of the chart, so they follow the chart's size; pixels and EMUs are
    // measured on the chart's size in twips as its layout last found it.

    /** The chart shape that holds the chart, when a sheet holds it (charts that ChartApi makes have none). */
    private com.mirafen.spreadsheet.ChartShape getChartShape()
    {
        chart.ChartHolder holder = getModelSource();
        return holder instanceof com.mirafen.spreadsheet.ChartShape ? (com.mirafen.spreadsheet.ChartShape) holder : null;
    }

    /** Shapes may always be added to a chart. */
    public void checkAllowNewShapes() throws com.mirafen.util.ShapeException
    {
    }

    /** The shapes over a chart may always be selected. */
    public void checkAllowSelection(com.mirafen.drawing.ShapeImpl shape, short pass) throws com.mirafen.util.ShapeException
    {
    }

    /** The shapes over a chart may always be changed. */
    public void checkAllowChanges(com.mirafen.drawing.ShapeImpl shape) throws com.mirafen.util.ShapeException
    {
    }

    public com.mirafen.drawing.ShapeDrawing createDrawing(com.mirafen.drawing.DrawingGroup group)
    {
        return new com.mirafen.drawing.ShapeDrawing(this, group);
    }

    /** A drawing a reader reads; it starts without the free pictures. */
    public com.mirafen.drawing.ShapeDrawing createDrawing(com.mirafen.drawing.DrawingGroup group, int type, com.mirafen.util.ShapeData reader)
    {
        return new com.mirafen.drawing.ShapeDrawing(this, group, type, (com.mirafen.util.DibGroup) null);
    }

    private long chartWidthEMUs()
    {
        return Math.max(1, (long) m_twipsCoordinates.width * 635L);
    }

    private long chartHeightEMUs()
    {
        return Math.max(1, (long) m_twipsCoordinates.height * 635L);
    }

    /** The anchor of a rectangle given in EMUs from the chart's corner. */
    public com.mirafen.drawing.ShapeRegion getClientAnchor(long x1, long y1, long x2, long y2)
    {
        chart.ChartAnchor anchor = new chart.ChartAnchor();
        setRectEMUs(anchor, new com.mirafen.paint.LongRect(x1, y1, x2, y2));
        return anchor;
    }

    /** The anchor of an API anchor, whose edges are fractions of the chart. */
    public com.mirafen.drawing.ShapeRegion getClientAnchor(com.mirafen.drawing.ShapeRegion dst, com.mirafen.drawing.ShapeAnchor anchor)
    {
        chart.ChartAnchor result = dst != null ? (chart.ChartAnchor) dst : new chart.ChartAnchor();
        result.left = (int) Math.round(anchor.getLeft() * 4000);
        result.top = (int) Math.round(anchor.getTop() * 4000);
        result.right = (int) Math.round(anchor.getRight() * 4000);
        result.bottom = (int) Math.round(anchor.getBottom() * 4000);
        return result;
    }

    /** The API anchor of a shape: its edges as fractions of the chart. */
    public com.mirafen.drawing.ShapeAnchor getShapeAnchor(com.mirafen.drawing.ShapeRegion region)
    {
        final chart.ChartAnchor anchor = (chart.ChartAnchor) region;
        return new com.mirafen.drawing.ShapeAnchor()
        {
            public double getLeft()
            {
                return anchor.left / 4000.0;
            }

            public double getTop()
            {
                return anchor.top / 4000.0;
            }

            public double getRight()
            {
                return anchor.right / 4000.0;
            }

            public double getBottom()
            {
                return anchor.bottom / 4000.0;
            }
        };
    }

    public void getRectEMUs(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongRect out)
    {
        chart.ChartAnchor anchor = (chart.ChartAnchor) region;
        out.left = anchor.left * chartWidthEMUs() / 4000;
        out.top = anchor.top * chartHeightEMUs() / 4000;
        out.right = anchor.right * chartWidthEMUs() / 4000;
        out.bottom = anchor.bottom * chartHeightEMUs() / 4000;
    }

    /** Pixels at 96 to the inch: 9525 EMUs each. */
    public void getRectPixels(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongRect out)
    {
        getRectEMUs(region, out);
        out.left /= 9525;
        out.top /= 9525;
        out.right /= 9525;
        out.bottom /= 9525;
    }

    public void getSizeEMUs(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongSize out)
    {
        com.mirafen.paint.LongRect rect = new com.mirafen.paint.LongRect();
        getRectEMUs(region, rect);
        out.cx = rect.getWidth();
        out.cy = rect.getHeight();
    }

    public void getSizePixels(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongSize out)
    {
        com.mirafen.paint.LongRect rect = new com.mirafen.paint.LongRect();
        getRectPixels(region, rect);
        out.cx = rect.getWidth();
        out.cy = rect.getHeight();
    }

    public void setRectEMUs(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongRect rect)
    {
        chart.ChartAnchor anchor = (chart.ChartAnchor) region;
        anchor.left = (int) (rect.left * 4000 / chartWidthEMUs());
        anchor.top = (int) (rect.top * 4000 / chartHeightEMUs());
        anchor.right = (int) (rect.right * 4000 / chartWidthEMUs());
        anchor.bottom = (int) (rect.bottom * 4000 / chartHeightEMUs());
    }

    public void setRectPixels(com.mirafen.drawing.ShapeRegion region, com.mirafen.paint.LongRect rect)
    {
        setRectEMUs(region, new com.mirafen.paint.LongRect(rect.left * 9525, rect.top * 9525, rect.right * 9525, rect.bottom * 9525));
    }

    /** Left and top are kept; right and bottom follow the new size. */
    public void setSizeEMUs(com.mirafen.drawing.ShapeRegion region, long cx, long cy)
    {
        com.mirafen.paint.LongRect rect = new com.mirafen.paint.LongRect();
        getRectEMUs(region, rect);
        rect.right = rect.left + cx;
        rect.bottom = rect.top + cy;
        setRectEMUs(region, rect);
    }

    public void setSizePixels(com.mirafen.drawing.ShapeRegion region, long cx, long cy)
    {
        setSizeEMUs(region, cx * 9525, cy * 9525);
    }

    // The chart shape keeps the table of the shapes over the chart and their ids.

    public void initNewShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.initNewShape(shape);
    }

    public void onAddShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onAddShape(shape);
    }

    public void onDeleteShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onDeleteShape(shape);
    }

    public void onGroupShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onGroupShape(shape);
    }

    public void onPlacingShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onPlacingShape(shape);
    }

    public void onPlacedShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onPlacedShape(shape);
    }

    public void onUngroupShape(com.mirafen.drawing.ShapeImpl shape)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            owner.onUngroupShape(shape);
    }

    /** A change of the shapes is a change of the chart. */
    public void setModified()
    {
        getModelSource().modified();
    }

    /** A textbox of a shape over the chart, in the book of the chart's sheet. */
    public com.mirafen.ss.ClientTextbox createClientTextbox()
    {
        com.mirafen.ss.ClientTextbox textbox = new com.mirafen.ss.ClientTextbox();
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        if (owner != null)
            textbox.setBook(owner.m_sheet.m_book);
        return textbox;
    }

    /** The format of a shape over the chart, as the chart's sheet makes it. */
    public com.mirafen.drawing.ShapeFormat createShapeFormat(com.mirafen.drawing.DrawingGroup group)
    {
        com.mirafen.spreadsheet.ChartShape owner = getChartShape();
        return new com.mirafen.spreadsheet.ShapeFormatImpl(owner != null ? owner.m_sheet : null, group);
    }
}
