package P;

import pivot.PivotSettings;

/**
 * Layout mode 7 of a pivot range. Report 7 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode7LayoutStyle extends DefaultLayoutStyle
{
    public Mode7LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.automatic, EBackgroundColor.iceBlue, EBorderStyle.dotted, EBorderColor.blueGray, false);
    }
}
