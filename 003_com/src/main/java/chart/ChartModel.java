package chart;

import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.util.LockableGroup;

/**
 * The model of a chart shape (or of a chart made through ChartApi): the chart model that the file
 * reader and writer and the views use (app.chart.ChartModel), whose series read their points from
 * the shape's data source, or from the model source that ChartApi attaches.
 */
public class ChartModel extends app.chart.ChartModel
{
    private final ChartShape owner;
    private ChartHost4 modelSource;

    public ChartModel(ChartShape owner)
    {
        this.owner = owner;
    }

    public ChartModel()
    {
        this(null);
    }

    void setModelSource(ChartHost4 source)
    {
        modelSource = source;
    }

    @Override
    protected LockableGroup getGroup()
    {
        if (owner != null)
            return owner.getGroup();
        return modelSource.getGroup();
    }

    @Override
    public DataSource getDataSource()
    {
        if (owner != null)
            return owner.getDataSource();
        return modelSource == null ? null : modelSource.getDataSource();
    }
}
