package app.chart;

import com.mirafen.paint.RectRegion;

/**
 * One laid-out point of a series as the chart selects it (selection type 11): the point of the
 * model, the series info that laid it out, and the label of the point.
 */
public class PointInfo implements chart.Selectable
{
    /** The series info that laid the point out. */
    PointLabelGroup seriesInfo;
    /** The point of the model. */
    DataPoint dataPoint;
    /** The label of the point. */
    public PointLabelInfo labelInfo;

    public PointInfo()
    {
    }

    /** Ties the point to the series info that lays it out; the label is the series info's for that point. */
    public void setup(PointLabelGroup seriesInfo, DataPoint dataPoint)
    {
        this.seriesInfo = seriesInfo;
        this.dataPoint = dataPoint;
        int layoutIndex = seriesInfo.getLayoutIndex(dataPoint.getIndex());
        labelInfo = layoutIndex >= 0 ? seriesInfo.getPointLabelInfo(layoutIndex) : null;
    }

    public DataPoint getDataPoint()
    {
        return dataPoint;
    }

    public short getSelectedType()
    {
        return 11;
    }

    public Object getSelectedItem()
    {
        return dataPoint;
    }

    /** "Series s Point n", from the chart resources. */
    public String getSelectedTip()
    {
        return seriesInfo.m_painter.formatRscString(1073741825, seriesInfo.m_series.getName(),
                String.valueOf(dataPoint.getIndex() + 1));
    }

    /** Deleting a selected point drops its own format. */
    public void delete()
    {
        dataPoint.clearFormat();
        dataPoint.getSeries().update(false);
    }

    public boolean isSelectionPaintable()
    {
        return seriesInfo.getLayoutIndex(dataPoint.getIndex()) >= 0;
    }

    public void getSelectionRgn(RectRegion region)
    {
        int layoutIndex = seriesInfo.getLayoutIndex(dataPoint.getIndex());
        if (layoutIndex >= 0)
            seriesInfo.getSelectionRgn4DataPoint(region, layoutIndex);
    }

    /** The series index, then the point index. */
    public void getAPISelectionParams(int[] params)
    {
        params[0] = dataPoint.getSeries().getIndex();
        params[1] = dataPoint.getIndex();
    }
}
