package hyperlink;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;

import java.util.IdentityHashMap;

/**
 * The hyperlinks of a range that each cover one cell, keyed by that cell, so that a sort that
 * moves the cells can move their links along with them.
 */
public class CellLinks
{
    private final IdentityHashMap<SheetCell, HyperlinkImpl> links = new IdentityHashMap<SheetCell, HyperlinkImpl>();

    private CellLinks()
    {
    }

    /**
     * The single-cell links of the area that stand on a cell, or null when there is none.
     */
    public static CellLinks getSingleCellLinks(Sheet sheet, TAreaConst area)
    {
        HyperlinkSet set = HyperlinkSet.getHyperlinks(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        if (set == null)
        {
            return null;
        }
        CellLinks cellLinks = new CellLinks();
        for (int i = 0; i < set.getHyperlinkCount(); i++)
        {
            HyperlinkImpl link = set.getHyperlink(i);
            TAreaConst bounds = link.getBounds();
            if (bounds != null && bounds.isSingleCell() && area.contains(bounds.getRow1(), bounds.getCol1()))
            {
                SheetCell cell = sheet.getCell(bounds.getRow1(), bounds.getCol1());
                if (cell != null)
                {
                    cellLinks.links.put(cell, link);
                }
            }
        }
        return cellLinks.links.isEmpty() ? null : cellLinks;
    }

    /**
     * Puts the link that stood on the cell onto the cell's new place.
     */
    public void moveLinkWithCell(SheetCell cell, int row, int col)
    {
        HyperlinkImpl link = cell != null ? links.remove(cell) : null;
        if (link != null)
        {
            link.replaceBounds(new TArea(row, col, row, col));
        }
    }
}
