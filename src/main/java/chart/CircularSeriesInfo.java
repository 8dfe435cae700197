package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PlotGroup;
import app.chart.PointLabelGroup;
import app.chart.RWLineBase;
import app.chart.SelectionInfo;
import app.chart.Series;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;
import com.mirafen.paint.RectRegion;
import com.mirafen.paint.ChartPolygon;

/**
 * The layout of a series drawn round a centre: a pie, or a ring of a doughnut. Each laid-out
 * point is a slice whose sweep is its share of the series' total; the slices start at the chart
 * group's first-slice angle (clockwise from twelve o'clock), an exploded slice is moved out
 * along its middle by its explosion (a percentage of the radius). CombinedLayout gives the
 * circle (setCircle); a series it gives none is not drawn.
 */
public class CircularSeriesInfo extends PointLabelGroup
{
    /** The centre and radii of the circle the slices are laid out in. */
    final PieGeometry pie = new PieGeometry();
    /** The inner radius as a share of the outer one: 0 for a pie, the hole for a ring. */
    double innerRatio;
    /** Whether the layout gave this series a circle. */
    boolean placed;
    /** The slices, in laid-out point order. */
    ChartPolygon[] slices = new ChartPolygon[0];
    /** The centre each slice was drawn around, moved out by its explosion, in laid-out point order. */
    int[] sliceCentersX = new int[0], sliceCentersY = new int[0];

    public CircularSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    public PieGeometry getPieDelegate()
    {
        return pie;
    }

    /** Gives the series its circle; innerRatio 0 makes full slices. */
    void setCircle(int centerX, int centerY, int radius, double innerRatio)
    {
        pie.m_centerX = centerX;
        pie.m_centerY = centerY;
        pie.m_majorAxis = radius;
        pie.m_minorAxis = radius;
        this.innerRatio = innerRatio;
        placed = radius > 0;
    }

    /** The series is not drawn in this layout. */
    void clearCircle()
    {
        placed = false;
    }

    @Override
    public boolean isPaintable()
    {
        return placed && super.isPaintable();
    }

    /** The chart group's first-slice angle, in degrees clockwise from twelve o'clock. */
    double getFirstSliceAngle()
    {
        PlotGroup group = m_series.getPlotGroup();
        return group != null ? group.getStartAngle() : 0;
    }

    /** The value a slice stands for: its absolute value. */
    double getSliceValue(int layoutIndex)
    {
        return getDataPoint(layoutIndex).getYValueAbsolute();
    }

    /** The total the slices share; the series' by default. */
    double getSliceTotal()
    {
        double total = 0;
        for (int i = 0; i < getSize(); i++)
            total += getSliceValue(i);
        return total;
    }

    /** How far the slice is moved out, as a percentage of the radius: its own explosion, else the series'. */
    int getExplosion(int layoutIndex)
    {
        DataPoint point = getDataPoint(layoutIndex);
        return point.hasExplosion() ? point.getExplosion() : m_series.getExplosion();
    }

    /** Lays the slices out round the circle and puts each label on the middle of its slice. */
    @Override
    public void layout(DeviceContextBase dc)
    {
        int size = getSize();
        slices = new ChartPolygon[size];
        sliceCentersX = new int[size];
        sliceCentersY = new int[size];
        double total = getSliceTotal();
        double angle = getFirstSliceAngle();
        int radius = pie.m_majorAxis;
        for (int i = 0; i < size; i++)
        {
            double sweep = total > 0 ? getSliceValue(i) * 360 / total : 0;
            double middle = Math.toRadians(angle + sweep / 2);
            double shift = radius * getExplosion(i) / 100.0;
            int cx = pie.m_centerX + (int) Math.round(Math.sin(middle) * shift);
            int cy = pie.m_centerY - (int) Math.round(Math.cos(middle) * shift);
            sliceCentersX[i] = cx;
            sliceCentersY[i] = cy;
            slices[i] = makeSlice(cx, cy, radius, (int) Math.round(radius * innerRatio), angle, sweep);
            double labelRadius = innerRatio > 0 ? radius * (1 + innerRatio) / 2 : radius * 0.65;
            getPointLabelInfo(i).layoutAt(dc, cx + (int) Math.round(Math.sin(middle) * labelRadius),
                    cy - (int) Math.round(Math.cos(middle) * labelRadius), 0);
            angle += sweep;
        }
    }

    /** The outline of a slice: the outer arc, then the inner arc back (or the centre, but for a whole disc), in steps of at most 5 degrees. */
    static ChartPolygon makeSlice(int cx, int cy, int outer, int inner, double start, double sweep)
    {
        int steps = Math.max(1, (int) Math.ceil(sweep / 5));
        ChartPolygon slice = new ChartPolygon();
        for (int s = 0; s <= steps; s++)
        {
            double a = Math.toRadians(start + sweep * s / steps);
            slice.addPoint(cx + (int) Math.round(Math.sin(a) * outer), cy - (int) Math.round(Math.cos(a) * outer));
        }
        if (inner <= 0)
        {
            // a whole disc (a bubble, a pie of one slice) has no edges to the centre
            if (sweep < 360)
                slice.addPoint(cx, cy);
        }
        else
        {
            for (int s = steps; s >= 0; s--)
            {
                double a = Math.toRadians(start + sweep * s / steps);
                slice.addPoint(cx + (int) Math.round(Math.sin(a) * inner), cy - (int) Math.round(Math.cos(a) * inner));
            }
        }
        return slice;
    }

    /** Each slice in its point's fill and border; slices of a group that varies its colours each take their own automatic colour. */
    @Override
    public void draw(DeviceContextBase dc)
    {
        PlotGroup group = m_series.getPlotGroup();
        boolean vary = group == null || group.isVaryColors();
        for (int i = 0; i < slices.length; i++)
        {
            if (slices[i] == null || slices[i].npoints < 3)
                continue;
            DataPoint point = getDataPoint(i);
            BackDrop backDrop = point.getBackDropImpl();
            int autoColor = ChartLimits.getSeriesAutoPaletteIndex(vary ? point.getIndex() : m_series.getIndex(), false);
            dc.setFill(backDrop.getFill().getBrush(autoColor));
            dc.fillPolygon(slices[i].xpoints, slices[i].ypoints, slices[i].npoints);
        }
        // the borders after all the fills, each closed, so that a slice's fill does not cover
        // the edge it shares with the one before
        for (int i = 0; i < slices.length; i++)
        {
            if (slices[i] == null || slices[i].npoints < 3)
                continue;
            RWLineBase.LinePen pen = new RWLineBase.LinePen(getDataPoint(i).getBackDropImpl().getLineStyle());
            if (pen.isNull())
                continue;
            dc.setPen(pen);
            int n = slices[i].npoints;
            int[] xs = java.util.Arrays.copyOf(slices[i].xpoints, n + 1);
            int[] ys = java.util.Arrays.copyOf(slices[i].ypoints, n + 1);
            xs[n] = xs[0];
            ys[n] = ys[0];
            dc.polyLine(xs, ys, n + 1);
        }
    }

    /** A hit on a slice selects the series, or, when it is selected already, that point. */
    @Override
    protected void checkBodySelection(SelectionInfo selectionInfo)
    {
        for (int i = slices.length; i-- > 0; )
        {
            if (slices[i] != null && slices[i].contains(selectionInfo.m_x, selectionInfo.m_y))
            {
                compareGUISelection(selectionInfo, getPointInfo(i));
                return;
            }
        }
    }

    @Override
    public Polygon getImageMapPolygon(int layoutIndex)
    {
        return layoutIndex < slices.length ? slices[layoutIndex] : null;
    }

    /** The handles of a slice: its centre, the ends of its arc and its middle. */
    @Override
    public void getSelectionRgn4DataPoint(RectRegion region, int layoutIndex)
    {
        if (layoutIndex < slices.length && slices[layoutIndex] != null && slices[layoutIndex].npoints > 1)
        {
            ChartPolygon ordered = reorderForHandles(slices[layoutIndex]);
            if (innerRatio > 0)
            {
                ordered.xpoints[0] = sliceCentersX[layoutIndex];
                ordered.ypoints[0] = sliceCentersY[layoutIndex];
            }
            SelectionInfo.getSelRgn4PieSlice(region, ordered);
        }
    }

    /** The slice with its centre first, as the selection handles read it. */
    private ChartPolygon reorderForHandles(ChartPolygon slice)
    {
        ChartPolygon ordered = new ChartPolygon();
        ordered.addPoint(innerRatio > 0 ? pie.m_centerX : slice.xpoints[slice.npoints - 1],
                innerRatio > 0 ? pie.m_centerY : slice.ypoints[slice.npoints - 1]);
        int arcPoints = innerRatio > 0 ? slice.npoints / 2 : slice.npoints - 1;
        for (int i = 0; i < arcPoints; i++)
            ordered.addPoint(slice.xpoints[i], slice.ypoints[i]);
        return ordered;
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == (m_series != null ? m_series.getType() : series.getType());
    }
}
