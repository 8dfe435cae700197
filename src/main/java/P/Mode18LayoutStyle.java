package P;

import pivot.PivotSettings;

/**
 * Layout mode 18 of a pivot range. Table 8 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode18LayoutStyle extends DefaultLayoutStyle
{
    public Mode18LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.darkGreen, EBackgroundColor.gold, EBorderStyle.thin, EBorderColor.oliveGreen, true);
    }
}
