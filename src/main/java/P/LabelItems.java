package P;

import pivot.ArrayItems;
import pivot.AxisFields;
import pivot.PivotAreaFormat;
import pivot.PivotRangeImpl;
import pivot.PivotRule;
import pivot.PivotSettings;

/**
 * The label rules of a row area: one title rule for each field position of the area, whose cells
 * show the pivot range button, and, when the range shows row labels, one for the area's empty
 * label cell, which shows none.
 */
public class LabelItems extends ArrayItems
{
    public LabelItems(PivotSettings settings, AxisFields rowArea, boolean needsRowLabels)
    {
        PivotRangeImpl range = settings.getPivotRange();
        for (int i = 0; i < rowArea.getFieldCount(); i++)
            addRule(withButton(PivotRule.createPositionalFieldTitleRule(range, rowArea.getType(), i), range, true));
        if (needsRowLabels)
            addRule(withButton(PivotRule.createEmptyAreaRule(range, rowArea.getType()), range, false));
    }

    /**
     * Gives the rule the format that shows or hides the pivot range button in its cells.
     */
    static PivotRule withButton(PivotRule rule, PivotRangeImpl range, boolean visible)
    {
        PivotAreaFormat format = new PivotAreaFormat(range);
        format.setIsPivotRangeButton(visible);
        rule.setData(format);
        return rule;
    }
}
