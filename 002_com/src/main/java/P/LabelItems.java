package P;

import pivot.ArrayItems;
import pivot.AxisFields;
import pivot.PivotRangeImpl;
import pivot.PivotRule;
import pivot.PivotSettings;

/**
 * The label rules of a row area: one title rule for each field position of the area and, when the
 * range shows row labels, one for the area's empty label cell.
 */
public class LabelItems extends ArrayItems
{
    public LabelItems(PivotSettings settings, AxisFields rowArea, boolean needsRowLabels)
    {
        PivotRangeImpl range = settings.getPivotRange();
        for (int i = 0; i < rowArea.getFieldCount(); i++)
            addRule(PivotRule.createPositionalFieldTitleRule(range, rowArea.getType(), i));
        if (needsRowLabels)
            addRule(PivotRule.createEmptyAreaRule(range, rowArea.getType()));
    }
}
