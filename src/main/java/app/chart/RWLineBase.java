package app.chart;

import com.mirafen.drawing.ShapeFormat;
import com.mirafen.paint.Fill;
import com.mirafen.paint.Pen;

/**
 * The shape format of a chart item, as the file reader and writer see it: its fill (a
 * FillFormat, or none for a line item) and its line (a LineStyle), read and changed through the
 * drawing's fill and pen.
 */
public class RWLineBase implements ShapeFormat
{
    private final ChartModel chart;
    private final FillFormat fill;
    private final LineStyle line;

    public RWLineBase(ChartModel chart, FillFormat fill, LineStyle line)
    {
        this.chart = chart;
        this.fill = fill;
        this.line = line;
    }

    public ChartModel getChart()
    {
        return chart;
    }

    public boolean isFillUsed()
    {
        return fill != null;
    }

    public boolean isLineUsed()
    {
        return line != null;
    }

    public Fill getFill()
    {
        return fill != null ? fill.getRWFill() : null;
    }

    /** A pen over the line: what is set on it is set on the line. */
    public Pen getPen()
    {
        return line != null ? new LinePen(line) : null;
    }

    /** True while the fill is automatic and the line automatic with the default color and weight. */
    public boolean isDefaultFormat()
    {
        boolean fillDefault = fill == null || fill.isAuto();
        boolean lineDefault = line == null || (line.isAuto() && line.getColor() == 0 && line.getWeight() == 0);
        return fillDefault && lineDefault;
    }

    /** Back to the automatic fill and line that a newly read item starts with. */
    public void setExcel2007ShapePropertiesDefaults()
    {
        setAuto();
    }

    /** The shadow is kept with the line, so that it outlives this wrapper. */
    public boolean isShadow()
    {
        return line != null && line.isShadow();
    }

    public void setShadow(boolean shadow)
    {
        if (line != null)
            line.setShadow(shadow);
    }

    public void setAuto()
    {
        if (fill != null)
            fill.setAuto();
        if (line != null)
            line.resetTo(true);
    }

    /**
     * The pen of a chart line: pen style 1 (solid) and up are the line patterns from 0, the null
     * style is no line.
     */
    public static class LinePen extends Pen
    {
        private final LineStyle line;

        public LinePen(LineStyle line)
        {
            super(line.isNull() ? NULL_STYLE : line.getPattern() + 1, line.getColor(), line.getWeight(), line.isAuto());
            this.line = line;
        }

        @Override
        public void setStyle(int style)
        {
            super.setStyle(style);
            if (style == NULL_STYLE)
                line.setNone();
            else
                line.setPattern((short) (style - 1));
        }

        @Override
        public void setWeight(int weight)
        {
            super.setWeight(weight);
            line.setWeight(weight);
        }

        @Override
        public void setWidthEMUs(int emus)
        {
            super.setWidthEMUs(emus);
            line.setWeight(getWeight());
        }

        @Override
        public void setColor(int color)
        {
            super.setColor(color);
            line.setColor(color);
        }

        @Override
        public void setColor(com.mirafen.paint.ColorRef colorRef)
        {
            super.setColor(colorRef);
            line.setColor(getColor());
        }

        @Override
        public void setAuto(boolean auto)
        {
            super.setAuto(auto);
            if (auto)
                line.setAuto();
        }
    }
}
