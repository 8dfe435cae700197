package P;

import pivot.PivotSettings;

/**
 * Layout mode 20 of a pivot range. Table 10 format: one column a field, subtotals below their items, framed in its border.
 */
public class Mode20LayoutStyle extends DefaultLayoutStyle
{
    public Mode20LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
        layDown(EFontColor.white, EBackgroundColor.darkGray, EBorderStyle.doubleThick, EBorderColor.black, true);
    }
}
