package pivot;

import com.mirafen.CellException;

import com.mirafen.ss.CustomCellFormat;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The format a layout style lays on a part of a pivot range: a partial cell format on the range's
 * sheet, with the inside borders that an area format carries besides the outer sides.
 */
public class PivotAreaFormat extends CustomCellFormat implements PivotRule.Data
{
    private final PivotRangeImpl pivotRange;

    private boolean horizontalInsideBorderDefined;
    private boolean verticalInsideBorderDefined;
    private short horizontalInsideBorderStyle;
    private short verticalInsideBorderStyle;
    private short horizontalInsideBorderColor;
    private short verticalInsideBorderColor;
    /**
     * Whether the format applies formatting (a file's format record carries it), rather than
     * clearing it.
     */
    private boolean custom;

    public PivotAreaFormat(PivotRangeImpl pivotRange)
    {
        super(pivotRange.getSheet());
        this.pivotRange = pivotRange;
    }

    public PivotRangeImpl getPivotRange()
    {
        return pivotRange;
    }

    public void setFlag(boolean custom)
    {
        this.custom = custom;
    }

    public boolean isCustom()
    {
        return custom;
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new PivotAreaFormat((PivotRangeImpl) pivotRange.getDstCopy(context));
    }

    public void copy(CopySource source, ComputeContext context)
    {
        super.copy(source, context);
        PivotAreaFormat other = (PivotAreaFormat) source;
        horizontalInsideBorderDefined = other.horizontalInsideBorderDefined;
        verticalInsideBorderDefined = other.verticalInsideBorderDefined;
        horizontalInsideBorderStyle = other.horizontalInsideBorderStyle;
        verticalInsideBorderStyle = other.verticalInsideBorderStyle;
        horizontalInsideBorderColor = other.horizontalInsideBorderColor;
        verticalInsideBorderColor = other.verticalInsideBorderColor;
        custom = other.custom;
    }

    public boolean isHorizontalInsideBorderDefined()
    {
        return horizontalInsideBorderDefined;
    }

    public void setIsHorizontalInsideBorderDefined(boolean defined)
    {
        horizontalInsideBorderDefined = defined;
    }

    public boolean isVerticalInsideBorderDefined()
    {
        return verticalInsideBorderDefined;
    }

    public void setIsVerticalInsideBorderDefined(boolean defined)
    {
        verticalInsideBorderDefined = defined;
    }

    public short getHorizontalInsideBorderStyle()
    {
        return horizontalInsideBorderStyle;
    }

    public void setHorizontalInsideBorderStyle(int style)
    {
        horizontalInsideBorderStyle = (short) style;
    }

    public short getVerticalInsideBorderStyle()
    {
        return verticalInsideBorderStyle;
    }

    public void setVerticalInsideBorderStyle(int style)
    {
        verticalInsideBorderStyle = (short) style;
    }

    public short getHorizontalInsideBorderColor()
    {
        return horizontalInsideBorderColor;
    }

    public void setHorizontalInsideBorderColor(int color)
    {
        horizontalInsideBorderColor = (short) color;
    }

    public short getVerticalInsideBorderColor()
    {
        return verticalInsideBorderColor;
    }

    public void setVerticalInsideBorderColor(int color)
    {
        verticalInsideBorderColor = (short) color;
    }

    /**
     * Lays the format on the cells of a rule: the properties this format defines replace those
     * of the cells, the others stay.
     */
    public void apply(com.mirafen.ss.LockResult cells) throws CellException
    {
        cells.getRangeAPI().setCellFormat(getCellFormat());
    }

    /**
     * Keeps the number format of this format when the book drops formats nothing uses.
     */
    public void markUsed()
    {
        if (getValueFormat() != null)
            getValueFormat().setUsed();
    }
}
