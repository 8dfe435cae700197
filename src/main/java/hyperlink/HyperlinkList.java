package hyperlink;

/**
 * The hyperlinks found in a range of cells.
 */
public interface HyperlinkList
{
    int getHyperlinkCount();

    sheet.hyperlink.Hyperlink getHyperlink(int index);
}
