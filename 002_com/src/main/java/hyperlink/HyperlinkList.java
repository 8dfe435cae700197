package hyperlink;

/**
 * The hyperlinks found in a range of cells.
 */
public interface HyperlinkList
{
    int getHyperlinkCount();

    HyperlinkImpl getHyperlink(int index);
}
