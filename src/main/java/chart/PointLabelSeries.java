package chart;

import app.chart.PointInfo;
import app.chart.PointLabelGroup;
import app.chart.PointLabelInfo;
import app.chart.SelectionInfo;
import com.mirafen.util.ObjectArray;

/**
 * Labels that a series info shows besides those of its laid-out points, such as the label of
 * the "other" slice of a pie of pie: each is laid out and drawn by the series info that holds it.
 */
public class PointLabelSeries
{
    private final ChartObject painter;
    private final PointLabelGroup seriesInfo;
    private final ObjectArray labels = new ObjectArray(PointLabelInfo.class);

    public PointLabelSeries(ChartObject painter, PointLabelGroup seriesInfo)
    {
        this.painter = painter;
        this.seriesInfo = seriesInfo;
    }

    /** Holds the labels of these points; labels already made are kept. */
    void setPoints(PointInfo[] points)
    {
        int old = labels.getSize();
        labels.setSize(points.length, true);
        for (int i = 0; i < points.length; i++)
        {
            if (i >= old || labels.getObject(i) == null)
                labels.setObject(i, new PointLabelInfo(painter, seriesInfo));
            PointLabelInfo label = getPointLabelInfo(i);
            label.setPoint(points[i]);
            points[i].labelInfo = label;
        }
    }

    public int getSize()
    {
        return labels.getSize();
    }

    public PointLabelInfo getPointLabelInfo(int index)
    {
        return (PointLabelInfo) labels.getObject(index);
    }

    /** Whether a label of the series shows. */
    public boolean isPaintable()
    {
        for (int i = 0; i < getSize(); i++)
        {
            if (getPointLabelInfo(i).hasText())
                return true;
        }
        return false;
    }

    /** A hit on one of the labels selects it. */
    public void checkSelection(SelectionInfo selectionInfo)
    {
        for (int i = 0; i < getSize(); i++)
        {
            PointLabelInfo label = getPointLabelInfo(i);
            if (label.hasText() && label.contains(selectionInfo.m_x, selectionInfo.m_y))
            {
                selectionInfo.setNewSelectable(label);
                return;
            }
        }
    }
}
