package P;

import pivot.PivotSettings;

/**
 * Layout mode 5 of a pivot range. Report 5 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode5LayoutStyle extends DefaultLayoutStyle
{
    public Mode5LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.darkRed, EBackgroundColor.ivory, EBorderStyle.thin, EBorderColor.darkRed, false);
    }
}
