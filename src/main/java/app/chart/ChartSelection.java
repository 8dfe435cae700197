package app.chart;

import chart.LabelTextStyle;
import chart.SeriesOwner;
import com.mirafen.CellException;
import com.mirafen.util.CellValue;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.ValueFormat;

/**
 * The data labels of a series or of one of its points: what they show and where (the text style:
 * show-type bits, position, separator, own text), their text format (a ChartLabel) and their
 * leader lines. The style and the format are made when first set, so a point without them
 * follows its series.
 */
public class ChartSelection implements SeriesOwner
{
    private final ChartModel chart;
    /** The series the labels belong to; none for a chart's scratch settings. */
    private final Series series;
    private ChartLabel label;
    private LabelTextStyle style;
    private ChartLine leaderLines;

    public ChartSelection(Series series)
    {
        this.chart = series.getChart();
        this.series = series;
    }

    /** Label settings of the chart that belong to no series, such as those a painter fills in. */
    public ChartSelection(ChartModel chart)
    {
        this.chart = chart;
        this.series = null;
    }

    /** Back to no settings of its own. */
    public void init()
    {
        label = null;
        style = null;
        if (leaderLines != null)
            leaderLines.setVisible(false);
    }

    /** Whether the labels have a text format of their own. */
    public boolean hasLabel()
    {
        return label != null;
    }

    /** Whether the labels have a text style of their own. */
    public boolean hasStyle()
    {
        return style != null;
    }

    public ChartLabel getLabelImpl()
    {
        if (label == null)
        {
            // a new data label starts from a label's own defaults with no fill and no border,
            // as the legend's does (LegendLayout.resetToDefaults)
            label = new ChartLabel(chart);
            label.init(false, false);
        }
        return label;
    }

    public LabelTextStyle getStyleImpl()
    {
        if (style == null)
        {
            ChartSelection parent = seriesLabels();
            style = new LabelTextStyle(this);
            if (parent != null)
                style.init(parent.getStyle());
            else
                style.init();
        }
        return style;
    }

    /** The lines from the labels to their points, hidden until shown. */
    public ChartLine getLeaderLines()
    {
        if (leaderLines == null)
            leaderLines = new ChartLine(chart, false);
        return leaderLines;
    }

    /** Hides the labels: they show nothing and have no leader lines. */
    public void delete()
    {
        getStyleImpl().setType((short) 0);
        getLeaderLines().setVisible(false);
        invalidateLabel();
    }

    public void setPosition(short position)
    {
        getStyleImpl().m_sPosition = position;
    }

    public void setSeparator(String separator)
    {
        getStyleImpl().m_separator = separator;
    }

    /** Adds parts to show (bits of the style's type: 1 value, 2 percent, 4 category, 8 series name, 16 bubble size). */
    public void addShowType(short bits)
    {
        LabelTextStyle s = getStyleImpl();
        s.setType((short) (s.m_sType | bits));
    }

    public void setValueFormat(ValueFormat format)
    {
        getLabelImpl().setValueFormat(format);
    }

    public void setValueFormatLinked(boolean linked)
    {
        getLabelImpl().setValueFormatLinked(linked);
    }

    @Override
    public short getSeriesType()
    {
        return series != null ? series.getType() : chart.getChartType();
    }

    @Override
    public PlotGroup getPlotGroup()
    {
        return series != null ? series.getPlotGroup() : chart.getPlot().getPrimaryPlotGroup();
    }

    @Override
    public Series getSeries()
    {
        return series;
    }

    @Override
    public chart.ChartModel getChartModel()
    {
        return (chart.ChartModel) chart;
    }

    @Override
    public boolean isTextHidden()
    {
        // Without a style of its own, a point follows its series; the series' labels show nothing until set.
        if (style != null)
            return style.m_sType == 0;
        return series == null || series.m_dataLabel == this || series.m_dataLabel.isTextHidden();
    }

    @Override
    public FormatOutput valueToBuffer(CellValue value)
    {
        ChartLabel format = label != null || series == null ? label : series.m_dataLabel.label;
        return chart.formatValue(value, format != null ? format.m_valueFormat : null, chart.createBuffer());
    }

    @Override
    public void clearStyle()
    {
        if (series != null && series.m_dataLabel != this)
            style = null;
    }

    @Override
    public void invalidateLabel()
    {
        PlotGroup group = getPlotGroup();
        if (group != null)
            group.invalidate(false);
    }

    /** The labels of the series when these are the labels of one of its points; null else. */
    private ChartSelection seriesLabels()
    {
        return series != null && series.m_dataLabel != this ? series.m_dataLabel : null;
    }

    @Override
    public ElementFormat getFormat()
    {
        ChartSelection parent = seriesLabels();
        return (label == null && parent != null ? parent.getLabelImpl() : getLabelImpl()).getFormat();
    }

    @Override
    public void setFormat(ElementFormat format) throws CellException
    {
        getLabelImpl().setFormat(format);
        invalidateLabel();
    }

    @Override
    public LabelTextStyle getStyle()
    {
        ChartSelection parent = seriesLabels();
        return style == null && parent != null ? parent.getStyle() : getStyleImpl();
    }

    @Override
    public LabelTextStyle createStyle()
    {
        if (style == null)
        {
            ChartSelection parent = seriesLabels();
            style = new LabelTextStyle(this);
            if (parent != null)
                style.init(parent.getStyle());
            else
                style.init();
        }
        return style;
    }
}
