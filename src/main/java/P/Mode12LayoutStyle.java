package P;

import pivot.PivotSettings;

/**
 * Layout mode 12 of a pivot range. Table 2 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode12LayoutStyle extends DefaultLayoutStyle
{
    public Mode12LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.white, EBackgroundColor.darkBlue, EBorderStyle.thin, EBorderColor.darkBlue, true);
    }
}
