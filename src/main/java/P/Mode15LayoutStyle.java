package P;

import pivot.PivotSettings;

/**
 * Layout mode 15 of a pivot range. Table 5 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode15LayoutStyle extends DefaultLayoutStyle
{
    public Mode15LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.white, EBackgroundColor.darkRed, EBorderStyle.thin, EBorderColor.darkRed, true);
    }
}
