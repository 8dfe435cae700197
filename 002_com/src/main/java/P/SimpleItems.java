package P;

import pivot.ArrayItems;
import pivot.PivotRangeImpl;
import pivot.PivotRule;
import pivot.PivotSettings;

/**
 * The rules of a range laid out without labels: the top left corner and the data area.
 */
public class SimpleItems extends ArrayItems
{
    public SimpleItems(PivotSettings settings)
    {
        PivotRangeImpl range = settings.getPivotRange();
        addRule(PivotRule.createTopLeftRule(range, false));
        addRule(PivotRule.createDataAreaRule(range, false));
    }
}
