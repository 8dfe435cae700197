package chart;

/**
 * A handle of a chart selection that can be dragged.
 */
public interface SelectionDragHandle
{
}
