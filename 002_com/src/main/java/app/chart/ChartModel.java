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
public abstract class ChartModel implements com.mirafen.mvc.Model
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
            title = new TextLabel(this);
        return title;
    }

    /** A new title label of this chart, such as an axis title. */
    public TextLabel createTextLabel()
    {
        return new TextLabel(this);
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
     * it; with rebuild, the plot groups build their data again.
     */
    public void setChartType(short type, boolean notify, boolean rebuild)
    {
        chartType = type;
        if (rebuild)
        {
            com.mirafen.util.Array groups = m_plot.getPlotGroups(false);
            for (int i = 0; i < groups.getSize(); i++)
                ((PlotGroup) groups.getObject(i)).invalidate(true);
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
}
