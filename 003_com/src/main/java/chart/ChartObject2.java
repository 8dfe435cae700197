package chart;

// SKELETON-H9
public class ChartObject2
{
}
