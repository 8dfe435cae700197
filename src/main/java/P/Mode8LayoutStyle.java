package P;

import pivot.PivotSettings;

/**
 * Layout mode 8 of a pivot range. Report 8 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode8LayoutStyle extends DefaultLayoutStyle
{
    public Mode8LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.white, EBackgroundColor.gray40, EBorderStyle.thin, EBorderColor.darkGray, false);
    }
}
