package P;

import pivot.PivotSettings;

/**
 * Layout mode 3 of a pivot range. Report 3 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode3LayoutStyle extends DefaultLayoutStyle
{
    public Mode3LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.white, EBackgroundColor.darkBlue, EBorderStyle.medium, EBorderColor.darkBlue, false);
    }
}
