package chart3d;

// SKELETON-H9
public class Layout3D
{
}
