package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PlotGroup;
import app.chart.PointInfo;
import app.chart.RWLineBase;
import app.chart.Series;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.ChartPolygon;

/**
 * A pie of pie or bar of pie (chart type 10): the points that the group's split options put in
 * the second plot (DataPoint.split) are drawn there, a second pie or a stacked bar to the right
 * of the first pie, and the first pie shows one "other" slice, the series' dummy point, for
 * them. The label of the "other" slice is the extra label series.
 */
public class PieSeriesInfo extends CircularSeriesInfo
{
    private final PointLabelSeries extraSeries;
    private final PointInfo otherPoint = new PointInfo();
    /** The "other" slice of the first pie; null when no point is split off. */
    private ChartPolygon otherSlice;
    /** The circle (or bar) of the second plot: centre, and half its height. */
    private int secondX, secondY, secondRadius;

    public PieSeriesInfo(ChartObject painter)
    {
        super(painter);
        extraSeries = new PointLabelSeries(painter, this);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 10;
    }

    public PointLabelSeries getExtraSeriesInfo()
    {
        return extraSeries;
    }

    /** Places the second plot: its centre and radius (for a bar, half its height). */
    void setSecondCircle(int centerX, int centerY, int radius)
    {
        secondX = centerX;
        secondY = centerY;
        secondRadius = radius;
    }

    @Override
    public void init(Series series)
    {
        super.init(series);
        otherPoint.setup(this, series.getDummyPoint());
        extraSeries.setPoints(new PointInfo[] { otherPoint });
    }

    private boolean isSplit(int layoutIndex)
    {
        return getDataPoint(layoutIndex).split;
    }

    /**
     * The first pie: the points that stay, then the "other" slice for the split ones. The second
     * plot: the split points, as a pie or as a bar stacked from the bottom.
     */
    @Override
    public void layout(DeviceContextBase dc)
    {
        int size = getSize();
        slices = new ChartPolygon[size];
        double splitTotal = 0, mainTotal = 0;
        for (int i = 0; i < size; i++)
        {
            if (isSplit(i))
                splitTotal += getSliceValue(i);
            else
                mainTotal += getSliceValue(i);
        }
        double total = mainTotal + splitTotal;
        double angle = getFirstSliceAngle();
        int radius = pie.m_majorAxis;
        for (int i = 0; i < size; i++)
        {
            if (isSplit(i))
                continue;
            double sweep = total > 0 ? getSliceValue(i) * 360 / total : 0;
            slices[i] = makeSlice(pie.m_centerX, pie.m_centerY, radius, 0, angle, sweep);
            layoutLabel(dc, i, pie.m_centerX, pie.m_centerY, radius, angle, sweep);
            angle += sweep;
        }
        otherSlice = null;
        if (splitTotal > 0 && total > 0)
        {
            double sweep = splitTotal * 360 / total;
            otherSlice = makeSlice(pie.m_centerX, pie.m_centerY, radius, 0, angle, sweep);
            double middle = Math.toRadians(angle + sweep / 2);
            extraSeries.getPointLabelInfo(0).layoutAt(dc, pie.m_centerX + (int) Math.round(Math.sin(middle) * radius * 0.65),
                    pie.m_centerY - (int) Math.round(Math.cos(middle) * radius * 0.65), 0);
        }
        PlotGroup group = m_series.getPlotGroup();
        boolean bar = group != null && group.isBOPPOPTypeBar();
        double secondAngle = 0;
        int barTop = secondY + secondRadius;
        int barWidth = secondRadius / 2;
        for (int i = 0; i < size; i++)
        {
            if (!isSplit(i))
                continue;
            double share = splitTotal > 0 ? getSliceValue(i) / splitTotal : 0;
            if (bar)
            {
                int height = (int) Math.round(share * 2 * secondRadius);
                ChartPolygon box = new ChartPolygon();
                box.addPoint(secondX - barWidth, barTop - height);
                box.addPoint(secondX + barWidth, barTop - height);
                box.addPoint(secondX + barWidth, barTop);
                box.addPoint(secondX - barWidth, barTop);
                slices[i] = box;
                getPointLabelInfo(i).layoutAt(dc, secondX, barTop - height / 2, 0);
                barTop -= height;
            }
            else
            {
                double sweep = share * 360;
                slices[i] = makeSlice(secondX, secondY, secondRadius, 0, secondAngle, sweep);
                layoutLabel(dc, i, secondX, secondY, secondRadius, secondAngle, sweep);
                secondAngle += sweep;
            }
        }
    }

    private void layoutLabel(DeviceContextBase dc, int layoutIndex, int cx, int cy, int radius, double start, double sweep)
    {
        double middle = Math.toRadians(start + sweep / 2);
        getPointLabelInfo(layoutIndex).layoutAt(dc, cx + (int) Math.round(Math.sin(middle) * radius * 0.65),
                cy - (int) Math.round(Math.cos(middle) * radius * 0.65), 0);
    }

    /** The slices, then the "other" slice in the dummy point's format. */
    @Override
    public void draw(DeviceContextBase dc)
    {
        super.draw(dc);
        if (otherSlice == null)
            return;
        DataPoint other = m_series.getDummyPoint();
        BackDrop backDrop = other.getBackDropImpl();
        dc.setFill(backDrop.getFill().getBrush(ChartLimits.getSeriesAutoPaletteIndex(getSize(), false)));
        dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
        dc.polygon(otherSlice.xpoints, otherSlice.ypoints, otherSlice.npoints);
    }

    /** A hit on the "other" slice selects it as a point, as the slices are. */
    @Override
    protected void checkBodySelection(app.chart.SelectionInfo selectionInfo)
    {
        if (otherSlice != null && otherSlice.contains(selectionInfo.m_x, selectionInfo.m_y))
        {
            compareGUISelection(selectionInfo, otherPoint);
            return;
        }
        super.checkBodySelection(selectionInfo);
    }
}
