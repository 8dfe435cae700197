package chart;

/**
 * The scale of a category axis: one item a category; the value axis crosses it between two
 * categories or in the middle of one.
 */
public class CategoryScale extends SeriesScale
{
    private boolean crossBetween = true;

    CategoryScale()
    {
        super(CATEGORY);
    }

    public boolean isCrossBetween()
    {
        return crossBetween;
    }

    public void setCrossBetween(boolean between)
    {
        crossBetween = between;
    }
}
