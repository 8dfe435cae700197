package P;

import pivot.PivotSettings;

/**
 * Layout mode 2 of a pivot range. Report 2 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode2LayoutStyle extends DefaultLayoutStyle
{
    public Mode2LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.darkBlue, EBackgroundColor.automatic, EBorderStyle.thin, EBorderColor.darkBlue, false);
    }
}
