package output;

/**
 * Where a DocumentWriter writes a document to: the data sink of a save.
 */
public interface OutputTarget
{
}
