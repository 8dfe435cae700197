package P;

import pivot.PivotSettings;

/**
 * Layout mode 13 of a pivot range. Table 3 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode13LayoutStyle extends DefaultLayoutStyle
{
    public Mode13LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.automatic, EBackgroundColor.lightGray, EBorderStyle.medium, EBorderColor.darkGray, true);
    }
}
