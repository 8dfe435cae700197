package ole;

/** Marks a reader that loads a book from a compound document and releases it when done. */
public interface BookFinishListener
{
}
