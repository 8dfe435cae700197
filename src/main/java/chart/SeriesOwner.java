package chart;

import app.chart.ElementFormat;
import app.chart.PlotGroup;
import app.chart.Series;
import com.mirafen.CellException;
import com.mirafen.util.CellValue;
import com.mirafen.util.FormatOutput;

/**
 * The data labels of a series or of one of its points, as the label text style sees them: the
 * series they belong to, its type and group, and how a value shows in them. app.chart.ChartSelection
 * is the class.
 */
public interface SeriesOwner
{
    short getSeriesType();

    PlotGroup getPlotGroup();

    Series getSeries();

    ChartModel getChartModel();

    /** True while the labels show nothing. */
    boolean isTextHidden();

    /** The value formatted as the labels show it. */
    FormatOutput valueToBuffer(CellValue value);

    /** Drops the own text style, which now matches the series'. */
    void clearStyle();

    /** The labels must be laid out again. */
    void invalidateLabel();

    /** The format of the labels' box, as the format API hands it out. */
    ElementFormat getFormat();

    void setFormat(ElementFormat format) throws CellException;

    /** Whether the labels have a label (text format and place) of their own. */
    boolean hasLabel();

    /** The labels' own label, made on first use. */
    app.chart.ChartLabel getLabelImpl();

    /** The text style of the labels: their own, or the series' when they have none. */
    LabelTextStyle getStyle();

    /** The labels' own text style, made from the series' when they have none yet. */
    LabelTextStyle createStyle();
}
