package app.chart;

/**
 * A piece of user interface kept in step with a chart view (a toolbar or a format panel): the
 * view asks it to refresh itself when the chart or its selection changed.
 */
public interface UIHelper
{
    void invalidate();
}
