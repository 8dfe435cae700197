package P;

import pivot.PivotAreaFormat;
import pivot.PivotRule;
import pivot.PivotSettings;
import pivot.PivotStyle;

/**
 * The classic layout of a pivot range (layout mode 0 and any mode without a style of its own):
 * field titles and column headers in bold, grand totals in bold under a thin line. The numbered
 * layouts build on it, each laying down its own formats.
 */
public class DefaultLayoutStyle extends PivotStyle
{
    public DefaultLayoutStyle(PivotSettings settings)
    {
        super(settings);
        layDown(EFontColor.automatic, EBackgroundColor.automatic, EBorderStyle.thin, EBorderColor.automatic, false);
    }

    protected DefaultLayoutStyle(PivotSettings settings, boolean indented, boolean topSubtotals, PivotStyle.EBlankLines blankLines)
    {
        super(settings, indented, topSubtotals, blankLines);
    }

    /**
     * Adds the rules of this style, each carrying its format: the field titles and headers in
     * titleColor on titleBackground, the grand totals bold under a totalBorder line, and, when
     * framed, a border of that line round the whole range.
     */
    protected final void layDown(EFontColor titleColor, EBackgroundColor titleBackground, EBorderStyle totalBorder,
            EBorderColor borderColor, boolean framed)
    {
        PivotAreaFormat title = createBoldAlignedFormat(EFontSize.none, titleColor, titleBackground, EHorzAlign.none);
        addFormat(PivotRule.createTopLeftRule(getPivotRange(), false), title);

        PivotAreaFormat header = createBoldAlignedFormat(EFontSize.none, titleColor, titleBackground, EHorzAlign.none);
        addFormat(PivotRule.createBlankColumnHeaderRule(getPivotRange(), false), header);

        PivotAreaFormat rowTotal = createBoldDefaultFormat();
        applyTopBorder(rowTotal, totalBorder, borderColor);
        PivotRule rowGrand = PivotRule.createLineItemRule(getPivotRange());
        rowGrand.setRowGrandTotal(true);
        addFormat(rowGrand, rowTotal);

        PivotAreaFormat columnTotal = createBoldDefaultFormat();
        applyLeftBorder(columnTotal, totalBorder, borderColor);
        PivotRule columnGrand = PivotRule.createLineItemRule(getPivotRange());
        columnGrand.setColumnGrandTotal(true);
        addFormat(columnGrand, columnTotal);

        if (framed)
        {
            PivotAreaFormat frame = createPlainDefaultFormat();
            applyTopBorder(frame, totalBorder, borderColor);
            applyLeftBorder(frame, totalBorder, borderColor);
            applyBottomBorder(frame, totalBorder, borderColor);
            applyRightBorder(frame, totalBorder, borderColor);
            addFormat(PivotRule.createPivotRangeRule(getPivotRange()), frame);
        }
    }

    protected final void addFormat(PivotRule rule, PivotAreaFormat format)
    {
        rule.setData(format);
        addRule(rule);
    }
}
