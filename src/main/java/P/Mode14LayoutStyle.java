package P;

import pivot.PivotSettings;

/**
 * Layout mode 14 of a pivot range. Table 4 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode14LayoutStyle extends DefaultLayoutStyle
{
    public Mode14LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.darkBlue, EBackgroundColor.iceBlue, EBorderStyle.thin, EBorderColor.blueGray, true);
    }
}
