package app.chart;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.RectRegion;

/**
 * A part of a chart as its painter (chart.ChartObject) lays it out and draws it: the chart area
 * itself, the plot with its series (ChartSeriesContainer). Its rectangle is where the part was
 * laid out, in the painter's pixels; its place in the model is its LocationModel, in fractions of
 * the chart; its fill and border come from its BackDrop. The chart listeners are told which part
 * changed. A part is selected as a whole (chart.Selectable).
 */
public abstract class ChartElement extends com.mirafen.paint.LZ implements chart.Selectable
{
    /** The painter that lays out and draws this part. */
    protected chart.ChartObject m_painter;

    public ChartElement(chart.ChartObject painter)
    {
        m_painter = painter;
    }

    /** The fill and border of the part; null when it has none. */
    protected abstract BackDrop getBackDrop();

    /** The text format of the part; null when it shows no text. */
    protected abstract ChartLabel getLabel();

    /** Where the model places the part; null when the part has no place of its own. */
    protected abstract LocationModel getModelLocation();

    /**
     * Draws the contents of the part, between its background and its border; a part whose
     * contents are other parts (the chart area) has none of its own.
     */
    protected void paintSelf(DeviceContextBase dc)
    {
    }

    public abstract short getSelectedType();

    public abstract Object getSelectedItem();

    public abstract String getSelectedTip();

    /** Deletes what the selection of the part stands for. */
    public abstract void delete();

    /** Whether the selection handles of the part are drawn. */
    public boolean isSelectionPaintable()
    {
        return true;
    }

    /**
     * The handles of the selected part: its corners and the middles of its edges.
     */
    public void getSelectionRgn(RectRegion region)
    {
        SelectionInfo.addRectRegion(region, this);
    }

    /**
     * The indexes (point, series) that the API selection of the part carries; a part that is not
     * one of several has none, and the -1 that the caller put in stay.
     */
    public void getAPISelectionParams(int[] params)
    {
    }

    /** Moves the left edge by d, keeping the right edge. */
    public void moveX(int d)
    {
        x += d;
        width -= d;
    }

    /** Moves the top edge by d, keeping the bottom edge. */
    public void moveY(int d)
    {
        y += d;
        height -= d;
    }

    /** Everything of the part must be laid out and drawn again: the painter lays out the whole chart. */
    public void invalidateAll()
    {
        if (m_painter != null)
            m_painter.invalidateAll();
    }

    /** Whether the chart lays the part out again after the user dragged it. */
    public boolean doInvalidateAfterOnScreenDrag()
    {
        return false;
    }

    /** Whether the part paints a background (its BackDrop). */
    protected boolean hasBackground()
    {
        return getBackDrop() != null;
    }

    /** The rectangle the part paints: its own. */
    protected Bounds fillPaintRect(Bounds rcPaint)
    {
        rcPaint.setBounds(x, y, width, height);
        return rcPaint;
    }

    /** Adds to the plot's paint rectangle what the part paints. */
    public void add2PlotPaintRect(Bounds rcPaint)
    {
        rcPaint.add(this);
    }

    /** The part is placed automatically, or where its location says. */
    protected void setAutoLayout(boolean autoLayout)
    {
        LocationModel location = getModelLocation();
        if (location != null)
        {
            location.setAutoLocation(autoLayout);
            location.setAutoSize(autoLayout);
        }
    }

    /** Applies an automatic or a manual layout, as the user chose it. */
    protected void applyAutoLayout(boolean autoLayout)
    {
        setAutoLayout(autoLayout);
    }

    /**
     * Writes the place where the part now stands back into its model location, in fractions of
     * the painter's rectangle. Its callers run it after an automatic layout: the location stays
     * automatic (the next layout places the part anew), as ChartBase.view2Model leaves it.
     */
    public void view2Model()
    {
        LocationModel location = getModelLocation();
        if (location == null || m_painter == null || m_painter.width <= 0 || m_painter.height <= 0)
            return;
        location.x = (x - m_painter.x) / (double) m_painter.width;
        location.y = (y - m_painter.y) / (double) m_painter.height;
        location.width = width / (double) m_painter.width;
        location.height = height / (double) m_painter.height;
    }

    /**
     * Places the part where its model location says (fractions of the painter's rectangle), when
     * it is not placed automatically.
     */
    public void model2View()
    {
        LocationModel location = getModelLocation();
        if (location == null || m_painter == null || location.isAutoLocation())
            return;
        x = m_painter.x + (int) Math.round(location.x * m_painter.width);
        y = m_painter.y + (int) Math.round(location.y * m_painter.height);
        if (!location.isAutoSize())
        {
            width = (int) Math.round(location.width * m_painter.width);
            height = (int) Math.round(location.height * m_painter.height);
        }
    }

    /** Fills the rectangle of the part with the fill of its BackDrop. */
    protected void paintBackground(DeviceContextBase dc, chart.ChartObject painter)
    {
        if (!hasBackground())
            return;
        FillFormat fill = getBackDrop().getFill();
        if (fill == null || fill.isNone())
            return;
        dc.setFill(fill.getBrush());
        dc.fillRect(x, y, width, height);
    }

    /** Draws the border of the part, the line of its BackDrop, over what the part painted. */
    protected void paintOverlay(DeviceContextBase dc, chart.ChartObject painter)
    {
        if (!hasBackground())
            return;
        LineStyle line = getBackDrop().getLineStyle();
        if (line == null || line.isNull())
            return;
        dc.setPen(new RWLineBase.LinePen(line));
        dc.frameRect(x, y, width, height);
    }
}
