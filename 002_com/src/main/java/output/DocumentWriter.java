package output;

/**
 * A writer of a whole document to its target: write writes it, close lets the target go.
 */
public interface DocumentWriter
{
    boolean write() throws Exception;

    void close() throws Exception;
}
