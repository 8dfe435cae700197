package P;

import pivot.PivotSettings;

/**
 * Layout mode 21 of a pivot range. The layout without an automatic format (mode 21): no indenting, no blank lines and no formats laid down.
 */
public class Mode21LayoutStyle extends DefaultLayoutStyle
{
    public Mode21LayoutStyle(PivotSettings settings)
    {
        super(settings, false, false, EBlankLines.none);
    }
}
