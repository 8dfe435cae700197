package chart;

import app.chart.PlotGroup;
import app.chart.Series;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;

/**
 * Draws each value as a horizontal step band between its Y value (top) and its extra value
 * (bottom).
 */
class BandPlot extends ColumnSeriesInfo {
    BandPlot(ChartObject painter) {
        super(painter);
    }

    public boolean checkType(Series series) {
        return series.getType() == 3;
    }

    /**
     * Each value with the bottom of its band as the extra value: the values of the group's series
     * before it at that point when the group is stacked, else 0 (the band stands on the axis).
     * On a category axis the x value is the point's division (0 for the first category).
     */
    public PlotValues getPlotValues() {
        PlotValues points = super.getPlotValues();
        PlotValues values = new PlotValues(3);
        PlotGroup group = m_series.getPlotGroup();
        boolean stacked = group != null && group.doStack();
        boolean xValueScale = ((ChartModel) getChart()).isXValueScale();
        for (int i = 0; i < points.getSize(); i++) {
            PlotValue point = points.getValue(i);
            double base = stacked ? getStackBase(group, getDataPoint(i).getIndex(), point.getYValue()) : 0;
            values.add(xValueScale ? point.getXValue() : point.getXValue() - 1, base + point.getYValue());
            values.getValue(i).setExtraValue(base);
        }
        return values;
    }

    /** The sum of the values of the group's shown series before this one at that point, of the value's sign. */
    private double getStackBase(PlotGroup group, int modelIndex, double value) {
        double base = 0;
        for (int k = 0; k < group.getSeriesCount(); k++) {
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

    public Polygon getImageMapPolygon(int index) {
        Bounds bounds = m_painter.getGlobalRectangle();
        // Points index*2 and index*2+1 are the upper edge of value index, written at the front of
        // the polygon by layout.
        int x1 = polygon.xpoints[index * 2];
        int x2 = polygon.xpoints[index * 2 + 1];
        int y = polygon.ypoints[index * 2];
        bounds.setBounds(Math.min(x1, x2), y, Math.abs(x2 - x1), 0);
        // The edge has zero height, so the hit area is grown by m_iY72 above and below. The
        // borrowed rectangle is released only after the polygon is built from it.
        bounds.grow(0, m_painter.m_iY72);
        Polygon imageMapPolygon = bounds.createPolygon();
        m_painter.releaseGlobalRectangle();
        return imageMapPolygon;
    }

    public void layout(DeviceContextBase dc) {
        AxisElement xAxis = getXAxis();
        AxisElement yAxis = getYAxis();
        PlotValues plotValues = getPlotValues();
        // Each edge gets two points per value. For example, 2 values give pointCount 4 and
        // backIndex 6, so value 0 fills points 0,1 and 6,7, and value 1 fills 2,3 and 4,5.
        int pointCount = 2 * getSize();
        int valueIndex = 0;
        int backIndex = (pointCount - 1) * 2;
        int lastX = 0;
        int topY = 0;
        int bottomY = 0;
        boolean xValueScale = ((ChartModel) getChart()).isXValueScale();
        // the upper edge fills the polygon from the front, the lower edge from the back
        for (int pointIndex = 0; pointIndex < pointCount; ++pointIndex) {
            PlotValue plotValue = plotValues.getValue(valueIndex);
            double xValue = plotValue.getXValue();
            int leftX;
            int rightX;
            if (xValueScale) {
                // Steps are contiguous: only the first one starts at its own position, and later
                // ones start at the previous step's right edge.
                leftX = valueIndex == 0 ? xAxis.getPointOfDivision(0.0D) : lastX;
                rightX = xAxis.getPointOfValue(xValue, false);
            } else {
                leftX = valueIndex == 0 ? xAxis.getPointOfDivision(xValue) : lastX;
                rightX = xAxis.getPointOfDivision(xValue + 1.0D);
            }
            int centerX = (leftX + rightX) * 50 / 100;

            topY = yAxis.getPointOfValue(plotValue.getYValue(), false);
            bottomY = yAxis.getPointOfValue(plotValue.getExtraValue(), false);
            int centerY = (topY + bottomY) * 50 / 100;
            this.polygon.xpoints[pointIndex] = leftX;
            this.polygon.xpoints[(backIndex + 1)] = leftX;
            this.polygon.xpoints[(pointIndex + 1)] = rightX;
            this.polygon.xpoints[backIndex] = rightX;
            this.polygon.ypoints[pointIndex] = topY;
            this.polygon.ypoints[(pointIndex + 1)] = topY;
            this.polygon.ypoints[(backIndex + 1)] = bottomY;
            this.polygon.ypoints[backIndex] = bottomY;
            getPointLabelInfo(valueIndex).layoutCentered(dc, centerX, centerY);
            lastX = rightX;
            ++valueIndex;
            backIndex -= 2;
            // This is the second increment per value, because each value writes two front points.
            ++pointIndex;
        }
    }

    short getStyle() {
        return 4;
    }
}
