package pivot;

/**
 * Marks what walks the lines of a pivot range: the range itself and its line iterators.
 */
public interface PivotIterator
{
}
