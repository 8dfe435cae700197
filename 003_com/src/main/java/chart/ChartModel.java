package chart;

import com.mirafen.drawing.ShapeDrawing;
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
    /** The drawing of the shapes laid over the chart; made on first use. */
    private ShapeDrawing drawing;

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

    /**
     * Readies a new chart: its primary axes, and with defaults no flags and the default size,
     * which the layout replaces once it has drawn the chart.
     */
    public void init(boolean defaults)
    {
        if (m_plot.getAxesImpl(0) == null)
            m_plot.setAxes(m_plot.createAxesImpl(0), 0);
        if (defaults)
        {
            setFlags(0);
            setTwipsDimensionsDefault();
        }
    }

    /** Forgets the size the layout found, so that the chart takes its default size again. */
    public void setTwipsDimensionsDefault()
    {
        m_twipsCoordinates.clear();
    }

    @Override
    public boolean hasDrawing()
    {
        return drawing != null;
    }

    /** The drawing over the chart, made in the drawing group of the chart shape. */
    @Override
    public ShapeDrawing getDrawingImpl()
    {
        if (drawing == null)
            drawing = new ShapeDrawing(owner.m_dg.getClient(), owner.m_dg.m_dgg);
        return drawing;
    }

    /** Whether the category axis is a value axis, as in scatter and bubble charts. */
    public boolean isXValueScale()
    {
        return usesAxes() && m_plot.getAxesImpl(0) != null && getXAxis(0).getScale() instanceof ValueScale;
    }

    /** The data changed: every chart group builds its plot data again. */
    public void invalidateData()
    {
        com.mirafen.util.Array groups = m_plot.getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); i++)
            ((app.chart.PlotGroup) groups.getObject(i)).invalidate(true);
    }

    /** Puts the fonts of the shapes over the chart into the book's font table. */
    public void setFontsAsUsed()
    {
        if (drawing == null)
            return;
        for (int i = 0; i < drawing.getShapeCount(); i++)
            drawing.getShape(i).setFontsAsUsed();
    }
}
