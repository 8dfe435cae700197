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
        // The page fields stand above the range's bounds.
        TArea bounds = new TArea(range.getBounds());
        if (range.bodyAreaGetter().getSelectionArea().getRow1() >= 0)
            bounds.union(range.bodyAreaGetter().getSelectionArea());
        for (int row = bounds.getRow1(); row <= bounds.getRow2(); row++)
        {
            int start = -1;
            for (int col = bounds.getCol1(); col <= bounds.getCol2() + 1; col++)
            {
                boolean applies = col <= bounds.getCol2() && appliesAt(rule, range, row, col);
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
     * Whether the rule takes in a cell of its range. A rule on the range takes in every cell, the
     * page fields' too. A rule on lines, within the range's bounds, is asked with the line of the
     * cell on each axis (-1 off the lines): a data cell has both, a label one; a field title rule
     * takes the cell of its field's name; a grand total rule keeps to the grand total line of its
     * axis, and a rule without headers to the data cells.
     */
    private static boolean appliesAt(PivotRule rule, PivotRangeImpl range, int row, int col)
    {
        if (rule.getType() == 3)
            return rule.appliesTo(range, -1, -1);
        if (rule.getType() == 5)
        {
            PivotFieldBase field = rule.getExtraField() instanceof PivotFieldBase ? (PivotFieldBase) rule.getExtraField() : null;
            return field != null && field.getArea2() != null && field.getArea2().isFieldTitleAt(field, row, col);
        }
        if ((rule.getType() != 1 && rule.getType() != 2) || !range.getBounds().contains(row, col))
            return false;
        AxisFields rows = range.rowAreaGetter();
        AxisFields cols = range.columnAreaGetter();
        int r = rows.getItemIndexAt(row, col);
        int c = cols.getItemIndexAt(row, col);
        if (r < 0 && c < 0)
            return false;
        if ((r < 0 || c < 0) && rule.isNoHeader())
            return false;
        if (rule.isNoData())
            return (r < 0) != (c < 0) && rule.getType() == 1 && labelApplies(rule, range, r >= 0 ? rows : cols, row, col, r, c);
        if (rule.isRowGrandTotal() && (r < 0 || rows.getLine(r).getType() != 13))
            return false;
        if (rule.isColumnGrandTotal() && (c < 0 || cols.getLine(c).getType() != 13))
            return false;
        return rule.appliesTo(range, r, c);
    }

    /**
     * Whether a rule on labels takes in a label cell: the cell shows an item of one of the rule's
     * fields (a filter without items takes every item of its field), and the rule's other
     * filters hold the items that the cell's line has on their fields.
     */
    private static boolean labelApplies(PivotRule rule, PivotRangeImpl range, AxisFields axis, int row, int col, int r, int c)
    {
        PivotFieldBase shown = axis.getFieldAt(row, col);
        boolean own = false;
        for (int i = 0; i < rule.getFilterCount(); i++)
        {
            PivotFilter filter = rule.getFilter(i);
            if (filter instanceof ItemFilter && ((ItemFilter) filter).resolveField(range) == shown)
            {
                if (axis.getItemAt(shown, r >= 0 ? r : c) == null)
                    return false;
                own = true;
                if (((ItemFilter) filter).getItemCount() == 0)
                    continue;
            }
            if (!filter.appliesToLineItems(range, r, c))
                return false;
        }
        return own;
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
