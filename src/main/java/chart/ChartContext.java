package chart;

/**
 * Marks the classes that hold settings shared by the charts of a book.
 */
public interface ChartContext
{
}
