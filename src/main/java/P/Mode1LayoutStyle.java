package P;

import pivot.PivotSettings;

/**
 * Layout mode 1 of a pivot range. Report 1 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode1LayoutStyle extends DefaultLayoutStyle
{
    public Mode1LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.automatic, EBackgroundColor.automatic, EBorderStyle.thin, EBorderColor.automatic, false);
    }
}
