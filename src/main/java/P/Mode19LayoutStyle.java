package P;

import pivot.PivotSettings;

/**
 * Layout mode 19 of a pivot range. Table 9 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode19LayoutStyle extends DefaultLayoutStyle
{
    public Mode19LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.white, EBackgroundColor.indigo, EBorderStyle.medium, EBorderColor.indigo, true);
    }
}
