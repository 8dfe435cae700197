package app.formula;

/**
 * A sheet of a book that formulas refer to, by name and by its index when the book was read.
 */
public class SupSheet
{
    public final String name;
    private final int legacyNewIndex;

    public SupSheet(String name, int legacyNewIndex)
    {
        this.name = name;
        this.legacyNewIndex = legacyNewIndex;
    }

    public int getLegacyNewIndex()
    {
        return legacyNewIndex;
    }
}
