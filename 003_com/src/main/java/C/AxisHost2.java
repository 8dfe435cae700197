package C;

// SKELETON-H9
public class AxisHost2
{
}
