package app.chart;

import com.mirafen.paint.RectRegion;

/**
 * The data labels of one series as the chart selects them (selection type 10). The chart's
 * series container keeps one and points it at the series whose labels are selected.
 */
public class DataLabelsSelection implements chart.Selectable
{
    private PointLabelGroup seriesInfo;

    public DataLabelsSelection()
    {
    }

    void setSeriesInfo(PointLabelGroup seriesInfo)
    {
        this.seriesInfo = seriesInfo;
    }

    PointLabelGroup getSeriesInfo()
    {
        return seriesInfo;
    }

    public short getSelectedType()
    {
        return 10;
    }

    /** The label settings of the series. */
    public Object getSelectedItem()
    {
        return seriesInfo.m_series.getDataLabel();
    }

    /** "Series s Data Labels", from the chart resources. */
    public String getSelectedTip()
    {
        return seriesInfo.m_painter.formatRscString(1073741829, seriesInfo.m_series.getName());
    }

    /** Deleting the selected labels hides them. */
    public void delete()
    {
        seriesInfo.m_series.getDataLabel().delete();
    }

    public boolean isSelectionPaintable()
    {
        return seriesInfo.getSize() > 0;
    }

    /** The handles of every shown label of the series. */
    public void getSelectionRgn(RectRegion region)
    {
        for (int i = 0; i < seriesInfo.getSize(); i++)
        {
            PointLabelInfo label = seriesInfo.getPointLabelInfo(i);
            if (label.hasText())
                SelectionInfo.addRectMidRegion(region, label);
        }
    }

    /** The series index; the labels of all points, so no point index. */
    public void getAPISelectionParams(int[] params)
    {
        params[0] = seriesInfo.m_series.getIndex();
    }
}
