package P;

import pivot.PivotSettings;

/**
 * Layout mode 11 of a pivot range. Table 1 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode11LayoutStyle extends DefaultLayoutStyle
{
    public Mode11LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.automatic, EBackgroundColor.automatic, EBorderStyle.thin, EBorderColor.automatic, true);
    }
}
