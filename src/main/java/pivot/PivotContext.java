package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.Selection;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedFormatBase;

/**
 * What is selected in a pivot range, kept as rules rather than cells, so the selection follows
 * the range when it is laid out again. The sheet areas of the rules are worked out on demand.
 */
public class PivotContext extends SharedFormatBase
{
    private final Selection selection;
    private PivotRangeImpl pivotRange;
    private final ArrayItems rules = new ArrayItems();
    private boolean controlling;
    private boolean wholeRange;
    private boolean wholeItems;
    private boolean ssRangeValid;
    private PivotRangeRuleHelper ruleHelper;

    public PivotContext(Selection selection)
    {
        this.selection = selection;
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new PivotContext(selection);
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        PivotContext src = (PivotContext) source;
        pivotRange = src.pivotRange != null ? (PivotRangeImpl) src.pivotRange.getDstCopy(context) : null;
        rules.clear();
        for (int i = 0; i < src.getRuleCount(); i++)
            rules.add((PivotRule) src.getRule(i).getDstCopy(context));
        controlling = src.controlling;
        wholeRange = src.wholeRange;
        wholeItems = src.wholeItems;
        ssRangeValid = false;
    }

    public PivotRangeImpl getPivotRange()
    {
        return pivotRange;
    }

    public void setPivotRange(PivotRangeImpl pivotRange)
    {
        if (this.pivotRange != pivotRange)
        {
            this.pivotRange = pivotRange;
            invalidateSSRange();
        }
    }

    public int getRuleCount()
    {
        return rules.getCount();
    }

    public PivotRule getRule(int index)
    {
        return rules.get(index);
    }

    public void clearRulesAndAdd(PivotRule rule)
    {
        rules.clear();
        rules.add(rule);
        invalidateSSRange();
    }

    public boolean isControlling()
    {
        return controlling;
    }

    public void setControlling(boolean controlling)
    {
        this.controlling = controlling;
    }

    /**
     * wholeRange: the selection is the pivot range or a part of it as a whole; wholeItems: every
     * cell of the selected items, not only their labels.
     */
    public void setSelectionFlags(boolean wholeRange, boolean wholeItems)
    {
        this.wholeRange = wholeRange;
        this.wholeItems = wholeItems;
    }

    public boolean isWholeRange()
    {
        return wholeRange;
    }

    public boolean isWholeItems()
    {
        return wholeItems;
    }

    /**
     * The sheet selection follows the rules at once while this context controls it.
     */
    public void invalidateSSRange()
    {
        ssRangeValid = false;
        if (controlling && pivotRange != null)
            getSSRange();
    }

    /**
     * Drops the selection when its range is gone or its rules name deleted fields.
     */
    public void validate()
    {
        if (pivotRange != null && pivotRange.getSheet().getPivotRangeImpl(pivotRange.getName()) != pivotRange)
            invalidate();
        for (int i = getRuleCount(); --i >= 0;)
        {
            if (getRule(i).isExtraFieldDeleted())
            {
                invalidate();
                break;
            }
        }
    }

    /**
     * Forgets the pivot selection: no range, no rules, the sheet selection is left as it is.
     */
    public void invalidate()
    {
        pivotRange = null;
        rules.clear();
        controlling = false;
        wholeRange = false;
        wholeItems = false;
        invalidateSSRange();
    }

    protected PivotRangeRuleHelper getRuleHelper()
    {
        if (ruleHelper == null)
            ruleHelper = new PivotRangeRuleHelper();
        ruleHelper.reset();
        return ruleHelper;
    }

    /**
     * Lays the areas of the rules onto the sheet selection.
     */
    public void updateSSRange()
    {
        PivotRangeRuleHelper helper = getRuleHelper();
        selection.clearAreas();
        selection.getExtraRange().clear();
        for (int i = 0; i < getRuleCount(); i++)
            helper.addRuleAreas(getRule(i), selection, selection.getExtraRange());
        selection.checkHooks();
        helper.finish();
    }

    /**
     * The sheet areas the rules cover, worked out again when the rules or the range changed.
     */
    public LockResult getSSRange()
    {
        if (!ssRangeValid)
        {
            updateSSRange();
            ssRangeValid = true;
        }
        return selection;
    }

    protected Selection getSelection()
    {
        return selection;
    }
}
