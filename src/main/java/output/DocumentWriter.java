package output;

/** Writes a document to its target. */
public interface DocumentWriter
{
    boolean write() throws Exception;

    void close() throws Exception;
}
