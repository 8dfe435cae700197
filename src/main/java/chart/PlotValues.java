package chart;

import java.util.ArrayList;

/**
 * The points of a drawn line: a list of plot values, each holding a y value, an x value and,
 * with three values a point, an extra value.
 */
public class PlotValues
{
    private final int valuesPerPoint;
    private final ArrayList<PlotValue> points = new ArrayList<PlotValue>();
    private int size;

    public PlotValues(int valuesPerPoint)
    {
        this.valuesPerPoint = valuesPerPoint;
    }

    public int getSize()
    {
        return size;
    }

    public PlotValue getValue(int index)
    {
        if (index >= size)
            throw new IndexOutOfBoundsException(Integer.toString(index));
        return points.get(index);
    }

    /**
     * Sets the number of points.
     * @param keep whether the points already made are kept for reuse
     * @param create whether every point up to the new size is made at once
     */
    public void setSize(int newSize, boolean keep, boolean create)
    {
        if (!keep)
            points.clear();
        if (create)
            while (points.size() < newSize)
                points.add(new PlotValue(valuesPerPoint));
        size = Math.min(newSize, points.size());
        if (!create && newSize > size)
            size = newSize;
        while (points.size() < size)
            points.add(new PlotValue(valuesPerPoint));
    }

    /** Appends a point. */
    public void add(double x, double y)
    {
        PlotValue value;
        if (size < points.size())
            value = points.get(size);
        else {
            value = new PlotValue(valuesPerPoint);
            points.add(value);
        }
        value.setXValue(x);
        value.setYValue(y);
        size++;
    }
}
