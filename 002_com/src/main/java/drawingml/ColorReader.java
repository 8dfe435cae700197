package drawingml;

// SKELETON-H9
public class ColorReader
{
}
