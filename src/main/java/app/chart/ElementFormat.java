package app.chart;

import com.mirafen.CellException;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Palette;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.util.MissingImageMapException;

/**
 * The format of a chart element as the format API hands it out and takes it back: its line (and
 * the marker format's palette). A color set through it may be an RGB value; values2Indexes turns
 * such colors into indexes of the chart's palette before the format is applied to the element.
 */
public class ElementFormat implements PaletteProvider
{
    private final ChartModel chart;
    /** The line part of the format. */
    public final Line line = new Line();
    /** The font part of the format, for an element that shows text (a label); null for the others. */
    public com.mirafen.paint.Font font;
    /** For a label's format, whether its value format follows the data source's; null leaves the label's as it is. */
    public Boolean valueFormatLinked;

    public ElementFormat(ChartModel chart)
    {
        this.chart = chart;
    }

    public ChartModel getChart()
    {
        return chart;
    }

    /** The label's value format follows the data source's, or no longer (a percent label's). */
    public void setValueFormatLinkedToDataSource(boolean linked)
    {
        valueFormatLinked = linked;
    }

    public Palette getPalette()
    {
        return chart.getPalette();
    }

    /** The element format has no keyed properties of its own (its values are its parts): none is valid. */
    public void validateProperty(EProperty property) throws CellException
    {
        throw new MissingImageMapException();
    }

    /** Turns the RGB colors of the format into palette indexes. */
    public void values2Indexes() throws CellException
    {
        if (!line.color.isIndexOnly())
            line.color.setIndex(getPalette().asPaletteIndex(line.color.getRGB(), 1));
    }

    /** The line of an element format: a copy of the element's line whose color may be set as RGB. */
    public static class Line
    {
        private final LineStyle style = new LineStyle();
        private ColorRef color = new ColorRef(0);

        public LineStyle getStyle()
        {
            return style;
        }

        public ColorRef getColor()
        {
            return color;
        }

        public void setColor(ColorRef color)
        {
            this.color = new ColorRef(color);
        }

        /** For an automatic line, the palette color and the weight it is drawn with. */
        public void setAutoFormat(int colorIndex, int weight)
        {
            if (style.isAuto())
            {
                color = new ColorRef(colorIndex);
                style.setColor(colorIndex);
                style.setWeight(weight);
            }
        }

        /** Takes the element's line. */
        public void copyFrom(LineStyle src)
        {
            style.init(src);
            color = new ColorRef(src.getColor());
        }

        /** Applies the line (its color as a palette index) to the element's line. */
        public void copyTo(LineStyle dst)
        {
            dst.init(style);
            dst.setColor(color.getIndex() >= 0 ? color.getIndex() : style.getColor());
        }
    }
}
