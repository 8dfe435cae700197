package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PlotGroup;
import app.chart.RWLineBase;
import app.chart.SelectionInfo;
import app.chart.Series;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.ObjectArray;

/**
 * A column series (chart type 0) or bar series (type 4): one rectangle per value, from the
 * value axis' crossing to the value, in the point's slot of its category. The series of a
 * clustered group share the category, each its own slot, narrowed by the gap width and
 * overlapping by the overlap; a stacked group stacks them in one slot, each from the sum of the
 * series before it.
 */
public class LineSeriesInfo extends SeriesLayoutInfo
{
    /** The rectangle of each laid-out point. */
    private final ObjectArray rects = new ObjectArray(Bounds.class);

    public LineSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 0 || series.getType() == 4;
    }

    @Override
    public void init(Series series)
    {
        super.init(series);
        int old = rects.getSize();
        rects.setSize(getSize(), true);
        for (int i = old; i < getSize(); i++)
            rects.setObject(i, new Bounds());
    }

    /** Its points know whether their columns run the reverse way. */
    @Override
    protected app.chart.PointInfo createPointInfo()
    {
        return new ReversibleSeriesInfo();
    }

    /** Its labels are placed at the ends of their columns. */
    @Override
    protected app.chart.PointLabelInfo createLabelInfo()
    {
        return new DataLabel(m_painter, this);
    }

    Bounds getPointRect(int layoutIndex)
    {
        return (Bounds) rects.getObject(layoutIndex);
    }

    /** The sum of the values of the group's series before this one at that point (stacked groups). */
    private double getStackBase(PlotGroup group, int modelIndex, double value)
    {
        double base = 0;
        for (int k = 0; k < group.getSeriesCount(); k++)
        {
            Series other = group.getSeries(k);
            if (other == m_series)
                break;
            if (!other.m_bVisible || modelIndex >= other.getDataPointCount())
                continue;
            double v = other.getDataPointImpl(modelIndex).getYValue();
            if ((v >= 0) == (value >= 0))
                base += v;
        }
        return base;
    }

    /** The sum of the absolute values of the group's series at that point (percent groups). */
    private double getStackTotal(PlotGroup group, int modelIndex)
    {
        double total = 0;
        for (int k = 0; k < group.getSeriesCount(); k++)
        {
            Series other = group.getSeries(k);
            if (other.m_bVisible && modelIndex < other.getDataPointCount())
                total += other.getDataPointImpl(modelIndex).getYValueAbsolute();
        }
        return total;
    }

    @Override
    public void layout(DeviceContextBase dc)
    {
        AxisElement xAxis = getXAxis();
        AxisElement yAxis = getYAxis();
        PlotGroup group = m_series.getPlotGroup();
        boolean stacked = group != null && group.doStack();
        boolean percent = group != null && group.isPercent();
        boolean vertical = m_series.getType() != 4;
        int count = 1;
        int slot = 0;
        if (!stacked && group != null)
        {
            count = 0;
            for (int k = 0; k < group.getSeriesCount(); k++)
            {
                Series other = group.getSeries(k);
                if (other == m_series)
                    slot = count;
                if (other.m_bVisible)
                    count++;
            }
            count = Math.max(count, 1);
        }
        double gap = group != null ? group.getGapWidth() / 100.0 : 1.5;
        double overlap = group != null ? -group.getBarGapRatio() / 100.0 : 0;
        double step = 1 - overlap;
        for (int i = 0; i < getSize(); i++)
        {
            DataPoint point = getDataPoint(i);
            int category = (int) Math.round(point.getXValue());
            int start = xAxis.getPointOfDivision(category - 1);
            int end = xAxis.getPointOfDivision(category);
            double division = end - start;
            double width = division / (count * step + overlap + gap);
            double first = start + (division - width * (count * step + overlap)) / 2 + slot * width * step;
            double value = point.getYValue();
            double base = stacked ? getStackBase(group, point.getIndex(), value) : 0;
            if (percent)
            {
                double total = getStackTotal(group, point.getIndex());
                value = total != 0 ? value * 100 / total : 0;
                base = total != 0 ? base * 100 / total : 0;
            }
            int from = yAxis.getPointOfValue(base, false);
            int to = yAxis.getPointOfValue(base + value, false);
            int a = (int) Math.round(first);
            int b = (int) Math.round(first + width);
            Bounds r = getPointRect(i);
            if (vertical)
                r.setBounds(Math.min(a, b), Math.min(from, to), Math.abs(b - a), Math.abs(to - from));
            else
                r.setBounds(Math.min(from, to), Math.min(a, b), Math.abs(to - from), Math.abs(b - a));
            ((ReversibleSeriesInfo) getPointInfo(i)).m_bReverseLayout = value < 0;
            ((DataLabel) getPointLabelInfo(i)).layoutLabel(dc, r, vertical);
        }
    }

    /** Each rectangle in its point's fill and border. */
    @Override
    public void draw(DeviceContextBase dc)
    {
        PlotGroup group = m_series.getPlotGroup();
        boolean vary = group != null && group.isVaryColors() && group.getSeriesCount() == 1;
        for (int i = 0; i < getSize(); i++)
        {
            DataPoint point = getDataPoint(i);
            BackDrop backDrop = point.getBackDropImpl();
            int autoColor = ChartLimits.getSeriesAutoPaletteIndex(vary ? point.getIndex() : m_series.getIndex(), false);
            dc.setFill(backDrop.getFill().getBrush(autoColor));
            dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
            Bounds r = getPointRect(i);
            dc.rectangle(r.x, r.y, r.width, r.height);
        }
    }

    /** A hit on a column selects the series, or, when it is selected already, that point. */
    @Override
    protected void checkBodySelection(SelectionInfo selectionInfo)
    {
        for (int i = getSize(); i-- > 0; )
        {
            if (getPointRect(i).contains(selectionInfo.m_x, selectionInfo.m_y))
            {
                compareGUISelection(selectionInfo, getPointInfo(i));
                return;
            }
        }
    }

    @Override
    public Polygon getImageMapPolygon(int layoutIndex)
    {
        return getPointRect(layoutIndex).createPolygon();
    }

    @Override
    public void getSelectionRgn4DataPoint(RectRegion region, int layoutIndex)
    {
        SelectionInfo.addRectRegion(region, getPointRect(layoutIndex));
    }

    /** The handles of every column: the middle of each. */
    @Override
    public void getSelectionRgn(RectRegion region)
    {
        for (int i = 0; i < getSize(); i++)
            SelectionInfo.addRectMidRegion(region, getPointRect(i));
    }
}
