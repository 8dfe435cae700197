package app.chart;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.ObjectArray;

/**
 * A set of line segments of a chart drawn with one line format and selected as a whole, such as
 * the leader lines from moved data labels to their points (PolylineSegments). The segments are
 * kept in an array of the segment class; the format item (a FormattedChartItem of the model)
 * gives their line and whether they show.
 */
public abstract class SegmentSeries implements chart.Selectable
{
    /** The segments, of the class given to the constructor. */
    protected ObjectArray segments;

    /** Whether the selection shows handles at the middle of the segments. */
    protected boolean showMidHandles;

    /** Whether the selection shows handles at the ends of the segments. */
    protected boolean showCornerHandles;

    private final chart.ChartObject m_painter;
    private final int tipResourceId;
    private final short selectionType;
    private FormattedChartItem format;

    /**
     * @param tipResourceId the chart resource of the selection's tip text
     * @param selectionType the selection type the segments are selected as
     */
    public SegmentSeries(chart.ChartObject painter, Class segmentClass, int tipResourceId, short selectionType,
            boolean showMidHandles, boolean showCornerHandles)
    {
        m_painter = painter;
        segments = new ObjectArray(segmentClass);
        this.tipResourceId = tipResourceId;
        this.selectionType = selectionType;
        this.showMidHandles = showMidHandles;
        this.showCornerHandles = showCornerHandles;
    }

    /** Draws the segments, or with no device context hit-tests them for the selection. */
    abstract void draw(DeviceContextBase dc, SelectionInfo selectionInfo);

    /** Sizes the segment array. */
    abstract void setSegmentCount(int size);

    public abstract void getSelectionRgn(RectRegion region);

    /** Takes the model item whose line the segments are drawn with. */
    void loadLabelPolylines(FormattedChartItem format)
    {
        this.format = format;
    }

    int getSegmentCount()
    {
        return segments.getSize();
    }

    /** No segments, until they are loaded again. */
    void clear()
    {
        segments.setSize(0, true);
    }

    /** Whether the segments show: their format's line is not none. */
    boolean isVisible()
    {
        return format != null && format.isVisible();
    }

    /** Selects the pen of the segments' line into the device context. */
    void selectPen(DeviceContextBase dc)
    {
        dc.setPen(new RWLineBase.LinePen(format.getLineStyle()));
    }

    /** What a selection of the segments selects. */
    chart.Selectable getSelectable()
    {
        return this;
    }

    /** In API mode: the segments become the candidate when they are the requested selection. */
    void selectInChart(SelectionInfo selectionInfo)
    {
        selectionInfo.checkAPISelection(getSelectable());
    }

    void checkSelectionAPI(SelectionInfo selectionInfo)
    {
        if (isVisible())
            selectInChart(selectionInfo);
    }

    public short getSelectedType()
    {
        return selectionType;
    }

    public Object getSelectedItem()
    {
        return format;
    }

    public String getSelectedTip()
    {
        return m_painter.getRscString(tipResourceId);
    }

    /** Deleting the selected segments hides them. */
    public void delete()
    {
        if (format != null)
            format.delete();
    }

    public boolean isSelectionPaintable()
    {
        return isVisible();
    }

    /** The segments are one selection: it carries no indexes. */
    public void getAPISelectionParams(int[] params)
    {
    }
}
