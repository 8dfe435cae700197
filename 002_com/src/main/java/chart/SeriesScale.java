package chart;

/** The scale of a series (depth) axis: one item a series. */
public class SeriesScale extends TickLabelScale
{
    SeriesScale(short type)
    {
        super(type);
    }
}
