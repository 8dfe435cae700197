package chart;

import app.chart.ChartLine;
import app.chart.ElementFormat;
import app.chart.ChartLabel;
import app.chart.ChartModel;
import app.chart.FormattedChartItem;
import app.chart.TextLabel;
import com.mirafen.CellException;
import com.mirafen.util.Errors;

/**
 * One axis of a set of axes: dimension 0 is the category (X) axis, 1 the value (Y) axis, 2 the
 * series (Z) axis. It holds its scale (whose kind can change), its line, grid lines, tick marks,
 * tick labels and title.
 */
public class Axis
{
    /** Tick mark styles: cross, inside, none, outside. */
    public static final short TICK_CROSS = 0;
    public static final short TICK_IN = 1;
    public static final short TICK_NONE = 2;
    public static final short TICK_OUT = 3;

    /** The tick marks of one kind (major or minor) and, on the major ones, the label position. */
    public static class Tick
    {
        private final short defaultStyle;
        private short style;
        private short labelPosition = 3;

        Tick(short defaultStyle)
        {
            this.defaultStyle = defaultStyle;
            style = defaultStyle;
        }

        public short getStyle()
        {
            return style;
        }

        public boolean isDefaultStyle()
        {
            return style == defaultStyle;
        }

        /** 0 none, 1 low, 2 high, 3 next to the axis. */
        public short getLabelPosition()
        {
            return labelPosition;
        }
    }

    private final Axes axes;
    private final int type;
    /** The scale; its kind changes with setScaleType. */
    public AxisScale m_scale;
    private final ChartLine line;
    private final ChartLine majorGrid;
    private final ChartLine minorGrid;
    private final Tick majorTick = new Tick(TICK_OUT);
    private final Tick minorTick = new Tick(TICK_NONE);
    /** The title of the axis. */
    public final TextLabel m_title;
    private ChartLabel labels;
    private boolean visible = true;
    private Boolean axisAuto;
    private Boolean noMultiLvlLbl;
    /** The length of the axis in the plot, relative to the other axes (1 to 100). */
    private int lengthRatio = 1;

    public Axis(Axes axes, int type)
    {
        this.axes = axes;
        this.type = type;
        ChartModel chart = axes.getChart();
        m_scale = AxisScale.create(type == 1 ? AxisScale.VALUE : type == 2 ? AxisScale.SERIES : AxisScale.CATEGORY);
        line = new ChartLine(chart, true);
        majorGrid = new ChartLine(chart, type == 1);
        minorGrid = new ChartLine(chart, false);
        m_title = chart.createTextLabel();
    }

    public Axes getAxes()
    {
        return axes;
    }

    /** The dimension: 0 X, 1 Y, 2 Z. */
    public short getType()
    {
        return (short) type;
    }

    /** The Y axis stands upright unless a group on these axes is a horizontal bar chart (type 4), which lays it down and stands the X axis up. */
    public boolean isVertical()
    {
        boolean horizontalBars = false;
        for (int i = 0; i < axes.getPlotGroupCount(); i++)
        {
            if (axes.getPlotGroup(i).getType() == 4)
                horizontalBars = true;
        }
        if (type == 1)
            return !horizontalBars;
        return type == 0 && horizontalBars;
    }

    public AxisScale getScale()
    {
        return m_scale;
    }

    /** Changes the kind of the scale (0 category, 1 value, 2 date, 3 series), keeping its direction and crossing. */
    public void setScaleType(short scaleType)
    {
        if (m_scale.getType() == scaleType)
            return;
        AxisScale newScale = AxisScale.create(scaleType);
        newScale.copyCrossing(m_scale);
        m_scale = newScale;
    }

    public boolean isCategoryScale()
    {
        return m_scale instanceof CategoryScale;
    }

    public boolean isValueScale()
    {
        return m_scale instanceof ValueScale;
    }

    public boolean isTimeScale()
    {
        return m_scale instanceof TimeScale;
    }

    /** A scale of discrete items: a series scale, or a category scale, which is one. */
    public boolean isSeriesScale()
    {
        return m_scale instanceof SeriesScale;
    }

    public CategoryScale getCategoryScale()
    {
        return (CategoryScale) m_scale;
    }

    public CategoryScale getCategoryScaleImpl()
    {
        return getCategoryScale();
    }

    /** The scale of discrete items: a series scale, or a category scale, which is one. */
    public SeriesScale getSeriesScale()
    {
        return (SeriesScale) m_scale;
    }

    public ValueScale getValueScale()
    {
        return (ValueScale) m_scale;
    }

    public ValueScale getValueScaleImpl()
    {
        return getValueScale();
    }

    public TimeScale getTimeScale()
    {
        return (TimeScale) m_scale;
    }

    public TimeScale getTimeScaleImpl()
    {
        return getTimeScale();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** The line of the axis. */
    public FormattedChartItem.RWLineImpl getRWLine()
    {
        return line.getRWLine();
    }

    public ChartLine getLine()
    {
        return line;
    }

    public ChartLine getMajorGrid()
    {
        return majorGrid;
    }

    public ChartLine getMinorGrid()
    {
        return minorGrid;
    }

    public Tick getMajorTick()
    {
        return majorTick;
    }

    public Tick getMinorTick()
    {
        return minorTick;
    }

    public void setMajorTickStyle(short style)
    {
        majorTick.style = style;
    }

    public void setMinorTickStyle(short style)
    {
        minorTick.style = style;
    }

    public void setTickLabelPosition(short position)
    {
        majorTick.labelPosition = position;
    }

    public TextLabel getTitle()
    {
        return m_title;
    }

    /** The tick labels: their font, fill and number format. */
    public ChartLabel getLabels()
    {
        if (labels == null)
            labels = axes.getChart().createPlotLabel();
        return labels;
    }

    /** Whether category labels are taken as dates automatically; null when the file did not say. */
    public Boolean getAxisAuto()
    {
        return axisAuto;
    }

    public void setAxisAuto(boolean auto)
    {
        axisAuto = Boolean.valueOf(auto);
    }

    /** Whether multi-level category labels are flattened; null when the file did not say. */
    public Boolean getNoMultiLvlLbl()
    {
        return noMultiLvlLbl;
    }

    public void setNoMultiLvlLbl(boolean noMultiLevel)
    {
        noMultiLvlLbl = Boolean.valueOf(noMultiLevel);
    }

    /** The format of the axis line. */
    public ElementFormat getFormat()
    {
        return line.getFormat();
    }

    public void setFormat(ElementFormat format) throws CellException
    {
        line.setFormat(format);
    }

    public int getLengthRatio()
    {
        return lengthRatio;
    }

    /** A bad argument outside the limits of ChartLimits. */
    public void setLengthRatio(int ratio) throws CellException
    {
        if (!ChartLimits.checkAxisLengthRatio(ratio))
            Errors.throwBadArgument();
        lengthRatio = ratio;
    }
}
