package app.formula;

/**
 * The sheets a 3-D reference names: the span from firstSheet to lastSheet of the book that
 * supBook stands for. A negative index marks a sheet that no longer exists.
 */
public class ExternSheet
{
    public SupBook supBook;
    public short firstSheet;
    public short lastSheet;

    public ExternSheet(SupBook supBook, short firstSheet, short lastSheet)
    {
        this.supBook = supBook;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    public boolean equals(ExternSheet other)
    {
        return other != null && other.supBook == supBook && other.firstSheet == firstSheet
                && other.lastSheet == lastSheet;
    }
}
