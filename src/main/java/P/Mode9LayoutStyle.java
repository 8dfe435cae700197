package P;

import pivot.PivotSettings;

/**
 * Layout mode 9 of a pivot range. Report 9 format: items indented under their outer item, subtotals on top and a blank line after each outer item.
 */
public class Mode9LayoutStyle extends DefaultLayoutStyle
{
    public Mode9LayoutStyle(PivotSettings settings)
    {
        super(settings, true, true, EBlankLines.all);
        layDown(EFontColor.indigo, EBackgroundColor.gold, EBorderStyle.dashed, EBorderColor.brown, false);
    }
}
