package pivot;

import com.mirafen.ss.Region;
import com.mirafen.ss.Selection;
import com.mirafen.ss.TArea;

/**
 * Works out which cells of its pivot range a rule applies to, as runs of cells along the rows,
 * and hands them to a selection or to the set of cells a format is applied to.
 */
public class PivotRangeRuleHelper
{
    private final java.util.ArrayList<TArea> areas = new java.util.ArrayList<TArea>();

    public PivotRangeRuleHelper()
    {
    }

    public void reset()
    {
        areas.clear();
    }

    /**
     * The runs found since the last reset.
     */
    public int getAreaCount()
    {
        return areas.size();
    }

    public TArea getArea(int index)
    {
        return areas.get(index);
    }

    /**
     * Finds the cells of the rule's range that the rule applies to. A rule on a cache applies to
     * no cells of its own.
     */
    protected void findAreas(PivotRule rule)
    {
        if (!(rule.getFieldContainer() instanceof PivotRangeImpl))
            return;
        PivotRangeImpl range = (PivotRangeImpl) rule.getFieldContainer();
        TArea bounds = range.getBounds();
        for (int row = bounds.getRow1(); row <= bounds.getRow2(); row++)
        {
            int start = -1;
            for (int col = bounds.getCol1(); col <= bounds.getCol2() + 1; col++)
            {
                boolean applies = col <= bounds.getCol2() && rule.appliesTo(range, row, col);
                if (applies && start < 0)
                    start = col;
                else if (!applies && start >= 0)
                {
                    areas.add(new TArea(row, start, row, col - 1));
                    start = -1;
                }
            }
        }
    }

    /**
     * Adds the cells of the rule to the cell set a format is applied to.
     */
    public void collect(PivotRule rule, com.mirafen.ss.LockResult target)
    {
        int first = areas.size();
        findAreas(rule);
        for (int i = first; i < areas.size(); i++)
            target.add(areas.get(i));
    }

    /**
     * Adds the cells of the rule to a selection. The extra region, which the caller has
     * cleared, keeps what the selection holds besides cells.
     */
    public void addRuleAreas(PivotRule rule, Selection selection, Region extra)
    {
        int first = areas.size();
        findAreas(rule);
        for (int i = first; i < areas.size(); i++)
            selection.addSelection(areas.get(i));
    }

    public void finish()
    {
        areas.clear();
    }
}
