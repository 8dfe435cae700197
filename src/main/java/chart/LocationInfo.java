package chart;

import com.mirafen.paint.CellPoint;

/**
 * Where a chart element such as a title or label stands: placed automatically, or moved by an
 * offset from its automatic place; and sized automatically or not.
 */
public class LocationInfo
{
    private final CellPoint offset = new CellPoint();
    private boolean autoLocation = true;
    private boolean autoSize = true;

    /** The offset from the automatic place; the point is the location's own. */
    public CellPoint getOffset()
    {
        return offset;
    }

    public void setOffset(int x, int y)
    {
        offset.x = x;
        offset.y = y;
    }

    public boolean isAutoLocation()
    {
        return autoLocation;
    }

    public void setAutoLocation(boolean autoLocation)
    {
        this.autoLocation = autoLocation;
    }

    public boolean isAutoSize()
    {
        return autoSize;
    }

    public void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }
}
