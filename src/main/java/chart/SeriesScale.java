package chart;

import com.mirafen.util.UndoContext;

/** The scale of a series (depth) axis: one item a series. */
public class SeriesScale extends TickLabelScale
{
    SeriesScale(short type)
    {
        super(type);
    }

    /** The series scale of that axis. */
    public SeriesScale(Axis axis)
    {
        super(SERIES, axis);
    }

    /** Leaves the fields unset; copy() fills them. */
    protected SeriesScale(SeriesScale other, UndoContext context)
    {
        super(other, context);
    }
}
