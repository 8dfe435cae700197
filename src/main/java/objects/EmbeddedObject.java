package objects;

/**
 * An object embedded in a sheet and anchored to its cells (a shape, chart or control), the
 * element type of the sheet's list of anchors to check.
 */
public interface EmbeddedObject
{
}
