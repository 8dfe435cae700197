package chart3d;

// SKELETON-H9
public class NoAxes3DLayout
{
}
