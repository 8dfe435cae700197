package pivot;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;

/**
 * An ordered list of pivot rules: the calculated item formulas of a cache, the format rules of a
 * range and the rules a layout style lays down. The position of a rule is its legacy index.
 */
public class ArrayItems extends PivotRule.Array
{
    public ArrayItems()
    {
    }

    public com.mirafen.util.StrategyCopyable newInstance(com.mirafen.util.StrategyCopyContext context)
    {
        return new ArrayItems();
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        copy(source, context);
    }

    public int getCount()
    {
        return getSize();
    }

    public PivotRule get(int index)
    {
        return super.get(index);
    }

    public void add(PivotRule rule)
    {
        super.add(rule);
    }

    public PivotRule getRule(int index)
    {
        return get(index);
    }

    /**
     * A rule equal to one already held replaces it; any other rule is appended.
     */
    public void addRule(PivotRule rule)
    {
        for (int i = 0; i < getCount(); i++)
        {
            if (get(i).equalsRule(rule))
            {
                setObject(i, rule);
                rule.setLegacyIndex(i);
                return;
            }
        }
        rule.setLegacyIndex(getCount());
        add(rule);
    }

    public void removeRule(PivotRule rule)
    {
        int index = find(rule);
        if (index >= 0)
        {
            delete(index, 1);
            updateIndexes();
        }
    }

    /**
     * Moves the rule found at from to the position to.
     */
    public void setIndex(int to, int from)
    {
        if (from < 0 || from >= getCount() || to < 0 || to >= getCount())
            throw new IndexOutOfBoundsException();
        if (from != to)
        {
            move(from, to, 1);
            updateIndexes();
        }
    }

    public void updateIndexes()
    {
        for (int i = 0; i < getCount(); i++)
            get(i).setLegacyIndex(i);
    }

    public void prepareRefresh()
    {
        for (int i = 0; i < getCount(); i++)
            get(i).refreshFilters();
    }

    public void reset()
    {
        clear();
    }

    /**
     * Finds, for the filters of a data rule, the last rule of this list whose filters all match
     * filters of that rule: of several formulas for the same cell, the last one wins.
     */
    public class LastRelevantEvaluator
    {
        private final PivotRangeImpl pivot;

        public LastRelevantEvaluator(PivotRangeImpl pivot)
        {
            this.pivot = pivot;
        }

        public PivotRangeImpl getPivotRange()
        {
            return pivot;
        }

        public PivotRule evaluate(PivotRule rule)
        {
            for (int i = getCount(); --i >= 0;)
            {
                PivotRule candidate = get(i);
                if (!candidate.isExtraFieldDeleted() && covers(candidate, rule))
                    return candidate;
            }
            return null;
        }

        private boolean covers(PivotRule candidate, PivotRule rule)
        {
            for (int i = 0; i < candidate.getFilterCount(); i++)
            {
                int j = 0;
                while (j < rule.getFilterCount() && !candidate.getFilter(i).matches(rule.getFilter(j)))
                    j++;
                if (j == rule.getFilterCount())
                    return false;
            }
            return true;
        }
    }
}
