package app.chart;

/**
 * Told when the selection or the view of a chart view changes.
 */
public interface ChartViewListener
{
    void selectionChanged(ViewEvent event);

    void viewChanged(ViewEvent event);
}
