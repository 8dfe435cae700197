package P;

import pivot.PivotSettings;

/**
 * Layout mode 17 of a pivot range. Table 7 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode17LayoutStyle extends DefaultLayoutStyle
{
    public Mode17LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.white, EBackgroundColor.darkTeal, EBorderStyle.thick, EBorderColor.darkTeal, true);
    }
}
