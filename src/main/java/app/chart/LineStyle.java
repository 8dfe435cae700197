package app.chart;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The line of a chart item: automatic, none, or a pattern with a color (a palette index, 0 for
 * the default) and a weight (0 for the default).
 */
public class LineStyle implements Copyable
{
    /** Line patterns. */
    private static final short ePatternSolid = 0;
    private static final short ePatternNone = 5;

    private boolean auto;
    private short pattern;
    private int color;
    private int weight;
    /** Whether the line (the border of a box) casts a shadow. */
    private boolean shadow;

    public LineStyle()
    {
        resetTo(true);
    }

    /** Whether there is no line. */
    public boolean isNull()
    {
        return !auto && pattern == ePatternNone;
    }

    public void setAuto()
    {
        auto = true;
        pattern = ePatternSolid;
    }

    public void setNone()
    {
        auto = false;
        pattern = ePatternNone;
    }

    /** Back to the default line: automatic, or none. */
    public void resetTo(boolean automatic)
    {
        color = 0;
        weight = 0;
        if (automatic)
            setAuto();
        else
            setNone();
    }

    public void init(LineStyle src)
    {
        auto = src.auto;
        pattern = src.pattern;
        color = src.color;
        weight = src.weight;
        shadow = src.shadow;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public short getPattern()
    {
        return pattern;
    }

    /** A set pattern makes the line no longer automatic. */
    public void setPattern(short pattern)
    {
        auto = false;
        this.pattern = pattern;
    }

    public int getWeight()
    {
        return weight;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    public boolean isShadow()
    {
        return shadow;
    }

    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new LineStyle();
    }

    public void copy(CopySource source, ComputeContext context)
    {
        init((LineStyle) source);
    }
}
