package chart;

import com.mirafen.drawing.DrawingGroup;
import com.mirafen.paint.Palette;
import com.mirafen.spreadsheet.ChartSeriesModel;
import com.mirafen.util.CellGroup;

/**
 * An object that holds a chart: the chart's model source (the chart shape on a sheet, or the
 * host that ChartApi makes), which gives it its data, palette, drawing group and lock, and hears
 * that it was modified.
 */
public interface ChartHolder
{
    ChartModel getChart();

    DataSource getDataSource();

    Palette getPalette();

    DrawingGroup getDrawingGroupImpl();

    CellGroup getGroup();

    void modified();

    /** Whether the chart plots only the values of visible cells. */
    boolean isPlotVisibleValuesOnly();

    void setPlotVisibleValuesOnly(boolean visibleOnly);

    /** Whether the chart shows the data of a pivot table. */
    boolean isPivotGraph();

    /** The pivot data of a pivot chart; null for a chart of a range. */
    ChartSeriesModel getPivotGraphSource();
}
