package com.mirafen.ss;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * A set of cell areas on one sheet, such as a multiple selection, the cells of a hyperlink or the
 * cells that a conditional format covers. The areas may overlap until coalesce joins them.
 * Subclasses decide what object stands for each area through createNewArea and removeArea.
 */
public class Region implements CopyableNode, Copyable, AreaSet
{
    /**
     * Whether add joins the new area with the areas already held.
     */
    public enum Coalesce
    {
        YES, NO
    }

    private final TArea.Array areas = new TArea.Array();

    /**
     * The sheet that the areas lie on, when the region was made for one.
     */
    public Sheet m_sheet;

    public Region()
    {
    }

    public Region(TAreaConst area)
    {
        add(area);
    }

    /**
     * A region holding new areas with the bounds of the areas of other.
     */
    public Region(Region other)
    {
        for (int i = 0; i < other.getAreaCount(); i++)
        {
            add(other.getAreaConst(i));
        }
    }

    /**
     * The object that stands for one area of this region.
     */
    protected TArea createNewArea()
    {
        return new TArea();
    }

    /**
     * Drops one area object of this region.
     */
    protected void removeArea(TArea area)
    {
        areas.remove(area);
    }

    public int getAreaCount()
    {
        return areas.getSize();
    }

    public TArea getArea(int index)
    {
        return areas.get(index);
    }

    public TAreaConst getAreaConst(int index)
    {
        return areas.get(index);
    }

    public TArea.Array getAreas()
    {
        return areas;
    }

    public TArea add(int row1, int col1, int row2, int col2)
    {
        TArea area = createNewArea();
        area.set(row1, col1, row2, col2);
        areas.add(area);
        return area;
    }

    public TArea add(int row1, int col1, int row2, int col2, Coalesce coalesce)
    {
        TArea area = add(row1, col1, row2, col2);
        if (coalesce == Coalesce.YES)
        {
            coalesce();
        }
        return area;
    }

    public TArea add(TAreaConst area)
    {
        return add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /**
     * Adds each area of the other region.
     */
    public void add(Region other)
    {
        for (int i = 0; i < other.getAreaCount(); i++)
            add(other.getAreaConst(i));
    }

    /**
     * Adds the area object itself, not a new area with its bounds.
     */
    public void addDirect(TArea area)
    {
        areas.add(area);
    }

    /**
     * Replaces every area with the one given.
     */
    public TArea set(int row1, int col1, int row2, int col2)
    {
        clear();
        return add(row1, col1, row2, col2);
    }

    public void clear()
    {
        for (int i = areas.getSize(); --i >= 0; )
        {
            removeArea(areas.get(i));
        }
    }

    public void shrink()
    {
        areas.shrink();
    }

    /**
     * Cuts the area out of the region: each area that it meets is replaced by the pieces of it
     * that lie outside.
     */
    public void subtract(TAreaConst cut)
    {
        subtract(cut, false);
    }

    /**
     * With exactOnly, only the areas equal to cut are taken out; the others stay whole.
     */
    public void subtract(TAreaConst cut, boolean exactOnly)
    {
        for (int i = areas.getSize(); --i >= 0; )
        {
            TArea area = areas.get(i);
            if (exactOnly)
            {
                if (area.equals(cut.getRow1(), cut.getCol1(), cut.getRow2(), cut.getCol2()))
                {
                    removeArea(area);
                }
            }
            else if (area.intersects(cut))
            {
                TArea[] pieces = area.subtract(new TArea(cut.getRow1(), cut.getCol1(), cut.getRow2(), cut.getCol2()));
                removeArea(area);
                for (TArea piece : pieces)
                {
                    add(piece);
                }
            }
        }
    }

    public void subtract(int row1, int col1, int row2, int col2)
    {
        subtract(new TArea(row1, col1, row2, col2));
    }

    /**
     * Joins areas until no two can be joined: an area inside another is dropped, and two areas
     * that line up on one axis and touch or overlap on the other become their bounding area.
     */
    public void coalesce()
    {
        boolean changed = true;
        while (changed)
        {
            changed = false;
            for (int i = 0; i < areas.getSize() && !changed; i++)
            {
                for (int j = 0; j < areas.getSize() && !changed; j++)
                {
                    if (i == j)
                    {
                        continue;
                    }
                    TArea a = areas.get(i);
                    TArea b = areas.get(j);
                    if (a.contains(b))
                    {
                        removeArea(b);
                        changed = true;
                    }
                    else if (canJoin(a, b))
                    {
                        int row1 = Math.min(a.getRow1(), b.getRow1());
                        int col1 = Math.min(a.getCol1(), b.getCol1());
                        int row2 = Math.max(a.getRow2(), b.getRow2());
                        int col2 = Math.max(a.getCol2(), b.getCol2());
                        removeArea(b);
                        removeArea(a);
                        add(row1, col1, row2, col2);
                        changed = true;
                    }
                }
            }
        }
    }

    private static boolean canJoin(TAreaConst a, TAreaConst b)
    {
        boolean sameCols = a.getCol1() == b.getCol1() && a.getCol2() == b.getCol2();
        boolean sameRows = a.getRow1() == b.getRow1() && a.getRow2() == b.getRow2();
        return (sameCols && a.getRow1() <= b.getRow2() + 1 && b.getRow1() <= a.getRow2() + 1)
               || (sameRows && a.getCol1() <= b.getCol2() + 1 && b.getCol1() <= a.getCol2() + 1);
    }

    /**
     * True when this very area object belongs to the region.
     */
    public boolean hasArea(TArea area)
    {
        return areas.find(area) >= 0;
    }

    public boolean hasEqualArea(TAreaConst area)
    {
        for (int i = 0; i < areas.getSize(); i++)
        {
            if (areas.get(i).equals(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The smallest area holding every area of the region, or null when the region is empty.
     */
    public TAreaConst getBounds()
    {
        int n = areas.getSize();
        if (n == 0)
        {
            return null;
        }
        TArea bounds = new TArea(areas.get(0));
        for (int i = 1; i < n; i++)
        {
            bounds.union(areas.get(i));
        }
        return bounds;
    }

    public boolean intersects(int row1, int col1, int row2, int col2)
    {
        for (int i = 0; i < areas.getSize(); i++)
        {
            if (areas.get(i).intersects(row1, col1, row2, col2))
            {
                return true;
            }
        }
        return false;
    }

    public boolean intersects(TAreaConst area)
    {
        return intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    public boolean contains(int row, int col)
    {
        for (int i = 0; i < areas.getSize(); i++)
        {
            if (areas.get(i).contains(row, col))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the areas together cover every cell of the area given.
     */
    public boolean contains(TAreaConst area)
    {
        Region rest = new Region(area);
        for (int i = 0; i < areas.getSize() && rest.getAreaCount() > 0; i++)
        {
            rest.subtract(areas.get(i));
        }
        return rest.getAreaCount() == 0;
    }

    public CopyableNode newInstance(UndoContext undoContext)
    {
        return new Region();
    }

    /**
     * Takes over the areas of another region, each made through createNewArea.
     */
    public void copy(ArrayValue source, UndoContext undoContext)
    {
        Region other = (Region) source;
        clear();
        for (int i = 0; i < other.getAreaCount(); i++)
        {
            add(other.getAreaConst(i));
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < areas.getSize(); i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(areas.get(i));
        }
        return sb.toString();
    }
}
