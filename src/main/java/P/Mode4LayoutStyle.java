package P;

import pivot.PivotSettings;

/**
 * Layout mode 4 of a pivot range. Report 4 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode4LayoutStyle extends DefaultLayoutStyle
{
    public Mode4LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.automatic, EBackgroundColor.lightGray, EBorderStyle.thin, EBorderColor.gray, false);
    }
}
