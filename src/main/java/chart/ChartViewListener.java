package chart;

/**
 * Told when the selection or the view of a chart changes.
 */
public interface ChartViewListener
{
    void selectionChanged(ChartSourceEvent event);

    void viewChanged(ChartSourceEvent event);
}
