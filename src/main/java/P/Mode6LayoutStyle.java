package P;

import pivot.PivotSettings;

/**
 * Layout mode 6 of a pivot range. Report 6 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode6LayoutStyle extends DefaultLayoutStyle
{
    public Mode6LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.white, EBackgroundColor.darkTeal, EBorderStyle.medium, EBorderColor.darkTeal, false);
    }
}
