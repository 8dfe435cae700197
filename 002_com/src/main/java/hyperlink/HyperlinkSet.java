package hyperlink;

import com.mirafen.ss.Sheet;

import java.util.ArrayList;

/**
 * The hyperlinks of a sheet whose cells meet a range, in the order the sheet holds them.
 */
public class HyperlinkSet implements HyperlinkList
{
    private final ArrayList<HyperlinkImpl> links = new ArrayList<HyperlinkImpl>();

    protected HyperlinkSet()
    {
    }

    /**
     * The links that meet the range, or null when none does.
     */
    public static HyperlinkSet getHyperlinks(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        HyperlinkSet set = new HyperlinkSet();
        int count = sheet.getHyperlinkCount();
        for (int i = 0; i < count; i++)
        {
            HyperlinkImpl link = sheet.getHyperlink(i);
            if (link.intersectsArea(row1, col1, row2, col2))
            {
                set.links.add(link);
            }
        }
        return set.links.isEmpty() ? null : set;
    }

    public int getHyperlinkCount()
    {
        return links.size();
    }

    public HyperlinkImpl getHyperlink(int index)
    {
        return links.get(index);
    }
}
