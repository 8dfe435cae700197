package chart;

// SKELETON-H9
public interface DropTargetPicker
{
}
