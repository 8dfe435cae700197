package P;

import pivot.PivotSettings;

/**
 * Layout mode 16 of a pivot range. Table 6 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode16LayoutStyle extends DefaultLayoutStyle
{
    public Mode16LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.automatic, EBackgroundColor.ivory, EBorderStyle.dotted, EBorderColor.brown, true);
    }
}
