package P;

import pivot.ArrayItems;
import pivot.PivotRangeImpl;
import pivot.PivotRule;
import pivot.PivotSettings;

/**
 * The rules of a range laid out without labels: the top left corner and the data area, whose
 * cells show no pivot range button.
 */
public class SimpleItems extends ArrayItems
{
    public SimpleItems(PivotSettings settings)
    {
        PivotRangeImpl range = settings.getPivotRange();
        addRule(LabelItems.withButton(PivotRule.createTopLeftRule(range, false), range, false));
        addRule(LabelItems.withButton(PivotRule.createDataAreaRule(range, false), range, false));
    }
}
