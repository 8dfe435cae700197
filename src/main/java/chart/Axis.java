package chart;

import app.chart.ChartLine;
import app.chart.ElementFormat;
import app.chart.ChartLabel;
import app.chart.ChartModel;
import app.chart.FormattedChartItem;
import app.chart.TextLabel;
import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.Errors;
import com.mirafen.util.UndoContext;

/**
 * One axis of a set of axes: dimension 0 is the category (X) axis, 1 the value (Y) axis, 2 the
 * series (Z) axis. It holds its scale (whose kind can change), its line, grid lines, tick marks,
 * tick labels and title.
 */
public class Axis extends CopyableBase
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

        Tick copy()
        {
            Tick tick = new Tick(defaultStyle);
            tick.style = style;
            tick.labelPosition = labelPosition;
            return tick;
        }
    }

    /** The set of axes (the primary or the secondary one) that the axis belongs to. */
    protected Axes axisGroup;
    private int type;
    /** The scale; its kind changes with setScaleType. */
    public AxisScale m_scale;
    private ChartLine line;
    private ChartLine majorGrid;
    private ChartLine minorGrid;
    private Tick majorTick = new Tick(TICK_OUT);
    private Tick minorTick = new Tick(TICK_NONE);
    /** The title of the axis. */
    public TextLabel m_title;
    private ChartLabel labels;
    private boolean visible = true;
    private Boolean axisAuto;
    private Boolean noMultiLvlLbl;

    public Axis(Axes axes, int type)
    {
        this.axisGroup = axes;
        this.type = type;
        initParts();
    }

    /** An axis of the dimension its class gives (getType). */
    protected Axis(Axes owner)
    {
        this.axisGroup = owner;
        this.type = getType();
        initParts();
    }

    /** Leaves the fields unset; copyFrom() fills them. */
    protected Axis(Axis other, UndoContext context)
    {
        super(other, context);
    }

    private void initParts()
    {
        ChartModel chart = axisGroup.getChart();
        line = new ChartLine(chart, true);
        majorGrid = new ChartLine(chart, type == 1);
        minorGrid = new ChartLine(chart, false);
        m_title = chart.createTextLabel();
        resetDefaults();
    }

    public CopyableNode duplicate(UndoContext context)
    {
        return new Axis(this, context);
    }

    public void copyFrom(ArrayValue value, UndoContext context)
    {
        Axis other = (Axis) value;
        type = other.type;
        m_scale = (AxisScale) ChartLimits.clone(other.m_scale, context);
        line = (ChartLine) CopyUtil.clone(other.line, context);
        majorGrid = (ChartLine) CopyUtil.clone(other.majorGrid, context);
        minorGrid = (ChartLine) CopyUtil.clone(other.minorGrid, context);
        majorTick = other.majorTick.copy();
        minorTick = other.minorTick.copy();
        m_title = (TextLabel) CopyUtil.clone(other.m_title, context);
        labels = (ChartLabel) CopyUtil.clone(other.labels, context);
        visible = other.visible;
        axisAuto = other.axisAuto;
        noMultiLvlLbl = other.noMultiLvlLbl;
        super.copyFrom(value, context);
        axisGroup = (Axes) ChartLimits.getDstCopy(other.axisGroup, context);
    }

    /** Back to a shown axis with the default scale of its dimension. */
    void resetDefaults()
    {
        visible = true;
        createDefaultScale();
    }

    /**
     * The scale of the axis's dimension, unless it has one of that kind: the X axis of a scatter
     * (8) or bubble (9) chart is a value axis, which places the points by their X values; the X
     * axis of another chart keeps a date scale.
     */
    public void createDefaultScale()
    {
        short chartType = getChart().getChartType();
        boolean xValues = type == 0 && (chartType == 8 || chartType == 9);
        short kind = type == 1 || xValues ? AxisScale.VALUE : type == 2 ? AxisScale.SERIES : AxisScale.CATEGORY;
        if (m_scale != null && kind == AxisScale.CATEGORY && m_scale.getType() == AxisScale.DATE)
            return;
        if (m_scale == null || m_scale.getType() != kind)
            m_scale = AxisScale.create(kind, this);
    }

    /**
     * The axis changed: with rebuild, the groups drawn against it build their plot data again;
     * the chart listeners hear of the change.
     */
    void refresh(boolean rebuild)
    {
        if (rebuild)
        {
            for (int i = 0; i < axisGroup.getPlotGroupCount(); i++)
                axisGroup.getPlotGroup(i).invalidate(true);
        }
        ChartModel chart = getChart();
        for (int i = 0; i < chart.getChartListenerCount(); i++)
            chart.getChartListener(i).axisChanged(null);
    }

    public ChartModel getChart()
    {
        return axisGroup.getChart();
    }

    public Axes getAxes()
    {
        return axisGroup;
    }

    /** The plot the axis is drawn in (its isVertical() tells whether the values stand upright). */
    public app.chart.Plot getAxisElement()
    {
        return axisGroup.getChart().getPlot();
    }

    /**
     * Whether crossing between the categories is the axis's own setting: not while columns or
     * bars (chart groups 0, 4) stand on the axes, which always sit between the ticks.
     */
    public boolean usesCrossBetween()
    {
        for (int i = 0; i < axisGroup.getPlotGroupCount(); i++)
        {
            short type = axisGroup.getPlotGroup(i).getType();
            if (type == 0 || type == 4)
                return false;
        }
        return true;
    }

    /** The set of axes the axis belongs to: 0 primary, 1 secondary. */
    public int getIndex()
    {
        return axisGroup.getIndex();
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
        for (int i = 0; i < axisGroup.getPlotGroupCount(); i++)
        {
            if (axisGroup.getPlotGroup(i).getType() == 4)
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
        AxisScale newScale = AxisScale.create(scaleType, this);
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
            labels = axisGroup.getChart().createPlotLabel();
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

    /** Whether an axis of another Y axis of a stacked plot may lie next to this one: yes, unless a value axis says no. */
    public boolean isShowAdjacentForLayout()
    {
        return true;
    }

    /** The share of the plot's length the axis takes in the layout: 1, unless a value axis has its own ratio. */
    public int getLengthRatioForLayout()
    {
        return 1;
    }

    /** Only a value axis has a length ratio; any other refuses the call. */
    public int getLengthRatio() throws CellException
    {
        Errors.throwInvalidSelection();
        return 0;
    }

    public void setLengthRatio(int ratio) throws CellException
    {
        Errors.throwInvalidSelection();
    }
}
