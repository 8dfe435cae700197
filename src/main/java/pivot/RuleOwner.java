package pivot;

import com.mirafen.ss.LockResult;

/**
 * A selection in a pivot range kept as rules: the pivot range's areas hand it the rules for a
 * range of cells (PivotRangeImpl.getRules), and a PivotLineIterator walks the lines of its pivot
 * range that its cells cover.
 */
public interface RuleOwner
{
    void addRule(PivotRule rule);

    PivotRangeImpl getPivotRange();

    LockResult getSSRange();
}
