package app.chart;

import chart.LabelTextStyle;
import chart.SeriesOwner;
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
    private final Series series;
    private ChartLabel label;
    private LabelTextStyle style;
    private ChartLine leaderLines;

    public ChartSelection(Series series)
    {
        this.series = series;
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
            label = new ChartLabel(series.getChart());
        return label;
    }

    public LabelTextStyle getStyleImpl()
    {
        if (style == null)
        {
            style = new LabelTextStyle(this);
            style.init();
        }
        return style;
    }

    /** The lines from the labels to their points, hidden until shown. */
    public ChartLine getLeaderLines()
    {
        if (leaderLines == null)
            leaderLines = new ChartLine(series.getChart(), false);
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
        return series.getType();
    }

    @Override
    public PlotGroup getPlotGroup()
    {
        return series.getPlotGroup();
    }

    @Override
    public Series getSeries()
    {
        return series;
    }

    @Override
    public chart.ChartModel getChartModel()
    {
        return (chart.ChartModel) series.getChart();
    }

    @Override
    public boolean isTextHidden()
    {
        // Without a style of its own, a point follows its series; the series' labels show nothing until set.
        return style != null ? style.m_sType == 0 : series.m_dataLabel == this || series.m_dataLabel.isTextHidden();
    }

    @Override
    public FormatOutput valueToBuffer(CellValue value)
    {
        ChartModel chart = series.getChart();
        ChartLabel format = label != null ? label : series.m_dataLabel.label;
        return chart.formatValue(value, format != null ? format.m_valueFormat : null, chart.createBuffer());
    }

    @Override
    public void clearStyle()
    {
        if (series.m_dataLabel != this)
            style = null;
    }

    @Override
    public void invalidateLabel()
    {
        series.update(false);
    }
}
