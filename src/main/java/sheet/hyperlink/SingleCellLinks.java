package sheet.hyperlink;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The hyperlinks of a sheet whose cells meet a range. Made by getSingleCellLinks, it holds the
 * links of a range that each cover one cell, keyed by that cell, so that a sort that moves the
 * cells can move their links along with them.
 */
public class SingleCellLinks implements hyperlink.HyperlinkList
{
    private final ArrayList<Hyperlink> links = new ArrayList<Hyperlink>();
    private final IdentityHashMap<Object, Hyperlink> byCell = new IdentityHashMap<Object, Hyperlink>();

    private SingleCellLinks()
    {
    }

    /**
     * The links that meet the range, or null when none does.
     */
    public static SingleCellLinks getHyperlinks(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        SingleCellLinks set = new SingleCellLinks();
        int count = sheet.getHyperlinkCount();
        for (int i = 0; i < count; i++)
        {
            Hyperlink link = sheet.getHyperlink(i);
            if (link.intersectsArea(row1, col1, row2, col2))
            {
                set.links.add(link);
            }
        }
        return set.links.isEmpty() ? null : set;
    }

    /**
     * The links of the area that cover one cell and stand on a cell, or null when there is none.
     */
    public static SingleCellLinks getSingleCellLinks(Sheet sheet, TAreaConst area)
    {
        SingleCellLinks set = getHyperlinks(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        if (set == null)
        {
            return null;
        }
        for (Hyperlink link : set.links)
        {
            TAreaConst bounds = link.getBounds();
            if (bounds != null && bounds.isSingleCell() && area.contains(bounds.getRow1(), bounds.getCol1()))
            {
                Object cell = sheet.getCell(bounds.getRow1(), bounds.getCol1());
                if (cell != null)
                {
                    set.byCell.put(cell, link);
                }
            }
        }
        return set.byCell.isEmpty() ? null : set;
    }

    public int getHyperlinkCount()
    {
        return links.size();
    }

    public Hyperlink getHyperlink(int index)
    {
        return links.get(index);
    }

    /**
     * Puts the link that stood on the cell onto the cell's new place.
     */
    public void moveLinkWithCell(Object cell, int row, int col)
    {
        Hyperlink link = cell != null ? byCell.remove(cell) : null;
        if (link != null)
        {
            link.replaceBounds(new TArea(row, col, row, col));
        }
    }
}
