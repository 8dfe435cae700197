package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.UndoContext;

/**
 * The chart label of the chart package: the text format of a chart part (app.chart.ChartLabel)
 * held by a chart.ChartModel.
 */
public class ChartLabel extends app.chart.ChartLabel
{
    /** The chart that holds the label. */
    ChartModel chartModel;

    public ChartLabel(ChartModel model)
    {
        super(model);
        chartModel = model;
    }

    /** Leaves the fields unset; assign() fills them. */
    protected ChartLabel(ChartLabel copy, UndoContext context)
    {
        super(copy, context);
    }

    /** Takes the format of another label, the chart mapped to its copy. */
    public void assign(ArrayValue value, UndoContext context)
    {
        sharedCopy(value, context);
        chartModel = (ChartModel) CopyUtil.getDstCopy(((ChartLabel) value).chartModel, context);
    }

    /** The chart that holds the label. */
    public ChartModel getOwner()
    {
        return chartModel;
    }
}
