package chart;

/**
 * A chart element that can be selected.
 */
public interface Selectable
{
}
