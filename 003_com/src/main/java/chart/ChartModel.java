package chart;

import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellValue;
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
    /** The value of the point whose data label is being laid out or drawn. */
    private CellValue dataLabelValue;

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
    public ChartHolder getModelSource()
    {
        return owner != null ? owner : modelSource;
    }

    @Override
    public Palette getPalette()
    {
        if (owner != null)
            return owner.getPalette();
        return modelSource.getPalette();
    }

    @Override
    public DataSource getDataSource()
    {
        if (owner != null)
            return owner.getDataSource();
        return modelSource == null ? null : modelSource.getDataSource();
    }

    /** Whether the chart has axes: all types but pie (6), doughnut (7) and pie of pie (10). */
    public boolean usesAxes()
    {
        short type = getChartType();
        return type != 6 && type != 7 && type != 10;
    }

    /** Whether the series have a third range of values, the bubble sizes (type 9). */
    public boolean usesSizeValues()
    {
        return getChartType() == 9;
    }

    /** The value of the point whose data label is being laid out or drawn. */
    public CellValue getDataLabelValue()
    {
        return dataLabelValue;
    }

    /** Set by the label layout before it asks a label for its text. */
    public void setDataLabelValue(CellValue value)
    {
        dataLabelValue = value;
    }
}
