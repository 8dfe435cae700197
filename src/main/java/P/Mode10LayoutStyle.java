package P;

import pivot.PivotSettings;

/**
 * Layout mode 10 of a pivot range. Report 10 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode10LayoutStyle extends DefaultLayoutStyle
{
    public Mode10LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.white, EBackgroundColor.darkGreen, EBorderStyle.doubleThick, EBorderColor.oliveGreen, false);
    }
}
