package chart;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * Where a shape drawn on a chart stands: its edges in 1/4000 units of the chart's inner size,
 * measured from the inner area's corner.
 */
public class ChartAnchor implements ShapeRegion
{
    public int left;
    public int top;
    public int right;
    public int bottom;
    private boolean modelCoordinates = true;

    public ChartAnchor()
    {
    }

    /** Whether the edges are in chart units rather than device units. */
    public boolean isModelCoordinates()
    {
        return modelCoordinates;
    }

    public void union(ShapeRegion region)
    {
        ChartAnchor other = (ChartAnchor) region;
        left = Math.min(left, other.left);
        top = Math.min(top, other.top);
        right = Math.max(right, other.right);
        bottom = Math.max(bottom, other.bottom);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new ChartAnchor();
    }

    public void copy(CopySource source, ComputeContext context)
    {
        ChartAnchor other = (ChartAnchor) source;
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        modelCoordinates = other.modelCoordinates;
    }
}
