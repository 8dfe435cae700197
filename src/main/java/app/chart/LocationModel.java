package app.chart;

/**
 * Where a chart element stands: automatic, or placed by its edge (x, y) or by an offset from its
 * automatic place, and sized automatically or by its width and height. Values are fractions of
 * the chart. The inner flag places the plot area by its inside rather than by its frame.
 */
public class LocationModel
{
    public double x;
    public double y;
    public double width;
    public double height;
    private double xOffset;
    private double yOffset;
    private boolean usesOffset;
    private boolean inner;
    private boolean autoLocation = true;
    private boolean autoSize = true;

    /** Back to an automatic place and size. */
    public void init(boolean inner)
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        xOffset = 0;
        yOffset = 0;
        usesOffset = false;
        this.inner = inner;
        autoLocation = true;
        autoSize = true;
    }

    public void setAutoLocation(boolean autoLocation)
    {
        this.autoLocation = autoLocation;
    }

    /** Automatic place and size, or both as set. */
    public void setAuto(boolean auto)
    {
        autoLocation = auto;
        autoSize = auto;
    }

    public void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    public boolean isAutoLocation()
    {
        return autoLocation;
    }

    public boolean isAutoSize()
    {
        return autoSize;
    }

    /** The place and size in 1/4000ths of the chart, as a manual layout uses them. */
    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x / 4000.0;
        this.y = y / 4000.0;
        this.width = width / 4000.0;
        this.height = height / 4000.0;
    }

    /** Placed and sized by hand (its bounds), or automatically. */
    public void setManual(boolean manual)
    {
        autoLocation = !manual;
        autoSize = !manual;
    }

    /** The offset from the automatic place, in 1/4000ths of the chart's inner size. */
    public com.mirafen.paint.CellPoint getOffset()
    {
        return new com.mirafen.paint.CellPoint((int) Math.round(xOffset * 4000), (int) Math.round(yOffset * 4000));
    }

    /** Sets the offset from the automatic place, in 1/4000ths of the inner size; 0, 0 clears it. */
    public void setOffset(int x, int y)
    {
        xOffset = x / 4000.0;
        yOffset = y / 4000.0;
        usesOffset = x != 0 || y != 0;
    }

    public RWLocation getRWLocation()
    {
        return new RWLocation();
    }

    /** Reads and writes the location as a layout of a chart file does. */
    public class RWLocation
    {
        public boolean isAutoLocation()
        {
            return autoLocation;
        }

        public boolean isAutoSize()
        {
            return autoSize;
        }

        public boolean usesOffset()
        {
            return usesOffset;
        }

        public boolean isInner()
        {
            return inner;
        }

        public void setInner(boolean value)
        {
            inner = value;
        }

        public double getX()
        {
            return x;
        }

        public void setX(double value)
        {
            x = value;
            usesOffset = false;
            autoLocation = false;
        }

        public double getY()
        {
            return y;
        }

        public void setY(double value)
        {
            y = value;
            usesOffset = false;
            autoLocation = false;
        }

        public double getXOffset()
        {
            return xOffset;
        }

        public void setXOffset(double value)
        {
            xOffset = value;
            usesOffset = true;
            autoLocation = false;
        }

        public double getYOffset()
        {
            return yOffset;
        }

        public void setYOffset(double value)
        {
            yOffset = value;
            usesOffset = true;
            autoLocation = false;
        }

        public double getWidth()
        {
            return width;
        }

        public void setWidth(double value)
        {
            width = value;
            autoSize = false;
        }

        public double getHeight()
        {
            return height;
        }

        public void setHeight(double value)
        {
            height = value;
            autoSize = false;
        }

        /** Sets the width from the right edge; the left edge is set first. */
        public void setRight(double right)
        {
            setWidth(right - x);
        }

        /** Sets the height from the bottom edge; the top edge is set first. */
        public void setBottom(double bottom)
        {
            setHeight(bottom - y);
        }
    }
}
