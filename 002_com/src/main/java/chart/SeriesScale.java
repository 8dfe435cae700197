package chart;

// SKELETON-H9
public class SeriesScale
{
}
