/*
 * Holds a partial cell format in which each property is paired with a boolean flag saying whether
 * it was set, so that only set properties are passed on. getCellFormat turns it into a CellFormat
 * for the book of the owning sheet. A value is applied only when its own flag is true and, for
 * most groups, when a section flag such as fontDefined or alignDefined is also true. Copying
 * happens in two steps: newInstance picks the target sheet, then copy transfers the fields through
 * setCustomFormat. Apart from the italic and bold setters and clearOrientation, the value setters
 * leave the flags unchanged, so callers set both.
 */
package com.mirafen.ss;

import com.mirafen.paint.BorderData;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.FontStyle;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.ValueFormat;
import java.util.Objects;

/**
 * Overrides the newInstance, copy and equals(CopySource) hooks of ArrayUtil, which lets instances
 * take part in copying driven by a ComputeContext.
 */
public class CustomCellFormat extends ArrayUtil {

    /**
     * The owning sheet, fixed at construction. getBook, and through it getCellFormat, reach the
     * book and palette from here. Being transient, it is skipped by Java serialization.
     */
    private final transient Sheet sheet;
    /**
     * Final and created once per instance, so setCustomFormat copies border values into it instead
     * of replacing it, and callers of getBorder edit this same object.
     */
    private final BorderData border = new BorderData();

    /**
     * When true, getCellFormat marks the result as a pivot range button. When false, that setting
     * of the new format is left as it starts.
     */
    private boolean pivotRangeButton;
    /**
     * Section flag for alignment: getCellFormat looks at the horizontal, vertical, wrap, rotation,
     * reading order and indent flags only when this is true.
     */
    private boolean alignDefined;
    private boolean hAlignDefined;
    private boolean vAlignDefined;
    private boolean wrapDefined;
    private boolean rotateDefined;
    private boolean readingOrderDefined;
    private boolean justifyDefined;
    private boolean indentDefined;
    private boolean shrinkToFitDefined;

    /**
     * Each value counts only when its matching flag is set. getCellFormat narrows the int values
     * to short, so values outside -32768..32767 wrap around.
     */
    private int hAlignment; //short
    private int vAlignment; //short
    private boolean wrap;   //boolean
    private int rotation;  //short
    private int readingOrder;
    private int indent;
    private boolean shrinkToFit; //boolean

    /**
     * Only valueFormatDefined decides whether getCellFormat passes valueFormat on.
     */
    private boolean valueFormatDefined;
    private boolean customValueFormat;
    private ValueFormat valueFormat;

    // font section
    private boolean fontDefined;
    private boolean fontStyleDefined;
    private boolean fontItalicDefined;
    private boolean fontItalic;
    private boolean fontBoldDefined;
    private boolean fontBold;
    private boolean fontStrikeoutDefined;
    private boolean fontStrikeout;
    private boolean fontUnderlineDefined;
    private boolean fontSizeDefined;
    /**
     * Size in twips, twenty per point; see setFontSizePoints for the conversion from points.
     */
    private int fontSizeTwips;
    private short fontUnderline; //short
    private boolean fontColorDefined;
    /**
     * Each instance starts with its own ColorRef(0). setFontColor and setCustomFormat replace the
     * reference rather than copying the object, so two formats can end up sharing one ColorRef.
     */
    private ColorRef fontColor = new ColorRef(0);

    // border section
    private boolean borderDefined;
    private boolean topBorderDefined;
    private boolean leftBorderDefined;
    private boolean bottomBorderDefined;
    private boolean rightBorderDefined;

    // pattern section
    private boolean patternDefined;
    private boolean fillPatternDefined;
    private boolean patternFGDefined;
    private boolean patternBGDefined;

    /**
     * Stored as a byte and widened to short when getCellFormat applies it.
     */
    private byte fillPattern;   //byte
    /**
     * Like fontColor, these defaults are per instance, but the setters and setCustomFormat assign
     * references, so the colors may be shared between formats.
     */
    private ColorRef fgColor = new ColorRef(0);
    private ColorRef bgColor = new ColorRef(0);

    // protection section
    private boolean protectDefined;
    /**
     * locked and hidden reach the CellFormat only when protectDefined and their own defined flag
     * are both true.
     */
    private boolean locked;
    private boolean lockedDefined;
    private boolean hidden;
    private boolean hiddenDefined;

    /**
     * The sheet is stored as given with no null check, but getBook and getCellFormat dereference
     * it.
     */
    public CustomCellFormat(Sheet sheet) {

        this.sheet = sheet;
    }

    /**
     * Creates an empty format for the copy target. When the context reports a copy between sheets,
     * it binds to the destination sheet, so a later getCellFormat uses that sheet's book and
     * palette; otherwise it keeps this sheet. ctx must be a CopyInfo, or the cast throws
     * ClassCastException. Fields stay at their defaults until copy fills them.
     */
    @Override
    public Copyable newInstance(ComputeContext ctx) {

        CopyInfo ci = (CopyInfo) ctx;
        return new CustomCellFormat(
                ci.isCopyBetweenSheets() ? ci.getDstSheet() : sheet);
    }

    /**
     * Second step after newInstance. cs must be a CustomCellFormat, or the cast throws. All state
     * except the sheet is taken over through setCustomFormat.
     */
    @Override
    public void copy(CopySource cs, ComputeContext ctx) {

        setCustomFormat((CustomCellFormat) cs);
    }

    /**
     * Overwrites this format's flags and values with those of other, section by section; other
     * must be non-null. Primitives are copied by value. fontColor, fgColor, bgColor and
     * valueFormat are reference assignments, so both formats then point to the same objects. The
     * sheet stays this format's own because the field is final.
     */
    public void setCustomFormat(CustomCellFormat other) {

        this.fontDefined = other.fontDefined;
        this.fontStyleDefined = other.fontStyleDefined;
        this.fontItalicDefined = other.fontItalicDefined;
        this.fontItalic = other.fontItalic;
        this.fontBoldDefined = other.fontBoldDefined;
        this.fontBold = other.fontBold;
        this.fontStrikeoutDefined = other.fontStrikeoutDefined;
        this.fontStrikeout = other.fontStrikeout;
        this.fontUnderlineDefined = other.fontUnderlineDefined;
        this.fontUnderline = other.fontUnderline;
        this.fontSizeDefined = other.fontSizeDefined;
        this.fontSizeTwips = other.fontSizeTwips;
        this.fontColorDefined = other.fontColorDefined;
        this.fontColor = other.fontColor;
        this.borderDefined = other.borderDefined;
        this.topBorderDefined = other.topBorderDefined;
        this.leftBorderDefined = other.leftBorderDefined;
        this.bottomBorderDefined = other.bottomBorderDefined;
        this.rightBorderDefined = other.rightBorderDefined;
        // border is final, so its contents are taken over through BorderData.copy instead of
        // reassigning the field.
        this.border.copy(other.border);
        this.patternDefined = other.patternDefined;
        this.fillPatternDefined = other.fillPatternDefined;
        this.patternFGDefined = other.patternFGDefined;
        this.patternBGDefined = other.patternBGDefined;
        this.fillPattern = other.fillPattern;
        this.fgColor = other.fgColor;
        this.bgColor = other.bgColor;
        this.rotateDefined = other.rotateDefined;
        this.rotation = other.rotation;
        this.readingOrderDefined = other.readingOrderDefined;
        this.readingOrder = other.readingOrder;
        this.wrapDefined = other.wrapDefined;
        this.wrap = other.wrap;
        this.alignDefined = other.alignDefined;
        this.hAlignDefined = other.hAlignDefined;
        this.hAlignment = other.hAlignment;
        this.vAlignDefined = other.vAlignDefined;
        this.vAlignment = other.vAlignment;
        this.indentDefined = other.indentDefined;
        this.indent = other.indent;
        this.shrinkToFitDefined = other.shrinkToFitDefined;
        this.shrinkToFit = other.shrinkToFit;
        this.valueFormatDefined = other.valueFormatDefined;
        this.customValueFormat = other.customValueFormat;
        this.valueFormat = other.valueFormat;
        this.protectDefined = other.protectDefined;
        this.locked = other.locked;
        this.lockedDefined = other.lockedDefined;
        this.hidden = other.hidden;
        this.hiddenDefined = other.hiddenDefined;
        this.pivotRangeButton = other.pivotRangeButton;
    }

    /**
     * Compares only the font, border and pattern state: flags and values directly, colors through
     * Objects.equals (which tolerates null) and the border through BorderData.equals. Alignment,
     * value format, protection and pivot button fields are not compared, so two formats differing
     * only in those compare equal. Returns false for anything that is not a CustomCellFormat, null
     * included.
     */
    @Override
    public boolean equals(CopySource cs) {

        if (!(cs instanceof CustomCellFormat)) {
            return false;
        }
        CustomCellFormat ccf = (CustomCellFormat) cs;
        return this.fontDefined == ccf.fontDefined
                && this.fontStyleDefined == ccf.fontStyleDefined
                && this.fontItalicDefined == ccf.fontItalicDefined
                && this.fontItalic == ccf.fontItalic
                && this.fontBoldDefined == ccf.fontBoldDefined
                && this.fontBold == ccf.fontBold
                && this.fontStrikeoutDefined == ccf.fontStrikeoutDefined
                && this.fontStrikeout == ccf.fontStrikeout
                && this.fontUnderlineDefined == ccf.fontUnderlineDefined
                && this.fontUnderline == ccf.fontUnderline
                && this.fontSizeDefined == ccf.fontSizeDefined
                && this.fontSizeTwips == ccf.fontSizeTwips
                && this.fontColorDefined == ccf.fontColorDefined
                && Objects.equals(this.fontColor, ccf.fontColor)
                && this.borderDefined == ccf.borderDefined
                && this.topBorderDefined == ccf.topBorderDefined
                && this.leftBorderDefined == ccf.leftBorderDefined
                && this.bottomBorderDefined == ccf.bottomBorderDefined
                && this.rightBorderDefined == ccf.rightBorderDefined
                && this.border.equals(ccf.border)
                && this.patternDefined == ccf.patternDefined
                && this.fillPatternDefined == ccf.fillPatternDefined
                && this.patternFGDefined == ccf.patternFGDefined
                && this.patternBGDefined == ccf.patternBGDefined
                && this.fillPattern == ccf.fillPattern
                && Objects.equals(this.fgColor, ccf.fgColor)
                && Objects.equals(this.bgColor, ccf.bgColor);
    }

    /**
     * Returns the live BorderData, not a copy. Edits made through it are what getCellFormat reads
     * for border styles and colors.
     */
    public BorderData getBorder() {
        return border;
    }

    public com.mirafen.ss.Sheet getSheet() {
        return sheet;
    }

    /**
     * Follows the sheet to its book through m_book, so it throws NullPointerException when the
     * format was built with a null sheet.
     */
    public com.mirafen.ss.Book getBook() {
        return getSheet().m_book;
    }

    public boolean isPivotRangeButton() {
        return pivotRangeButton;
    }

    /**
     * Only a true value has any effect in getCellFormat.
     */
    public void setIsPivotRangeButton(boolean pivotRangeButton) {
        this.pivotRangeButton = pivotRangeButton;
    }

    public void setIsAlignDefined(boolean alignDefined) {
        this.alignDefined = alignDefined;
    }

    public boolean isAlignDefined() {
        return alignDefined;
    }

    public void setIsHAlignDefined(boolean alignDefined) {
        this.hAlignDefined = alignDefined;
    }

    public boolean isHAlignDefined() {
        return hAlignDefined;
    }

    public void setIsVAlignDefined(boolean alignDefined) {
        this.vAlignDefined = alignDefined;
    }

    public boolean isVAlignDefined() {
        return vAlignDefined;
    }

    public void setIsWrapDefined(boolean alignDefined) {
        this.wrapDefined = alignDefined;
    }

    public boolean isWrapDefined() {
        return wrapDefined;
    }

    public void setIsRotateDefined(boolean alignDefined) {
        this.rotateDefined = alignDefined;
    }

    public boolean isRotateDefined() {
        return rotateDefined;
    }

    public void setIsReadingOrderDefined(boolean alignDefined) {
        this.readingOrderDefined = alignDefined;
    }

    public void setIsJustifyDefined(boolean alignDefined) {
        this.justifyDefined = alignDefined;
    }

    public boolean isJustifyDefined() {
        return justifyDefined;
    }

    public void setIsIndentDefined(boolean alignDefined) {
        this.indentDefined = alignDefined;
    }

    public boolean isIndentDefined() {
        return indentDefined;
    }

    public void setIsShrinkToFitDefined(boolean alignDefined) {
        this.shrinkToFitDefined = alignDefined;
    }

    public boolean isShrinkToFitDefined() {
        return shrinkToFitDefined;
    }

    /**
     * Kept as an int here and cast to short when applied.
     */
    public void setHAlignment(int hAlignment) {
        this.hAlignment = hAlignment;
    }

    public int getHAlignment() {
        return hAlignment;
    }

    public void setVAlignment(int vAlignment) {
        this.vAlignment = vAlignment;
    }

    public int getVAlignment() {
        return vAlignment;
    }

    public void setIsWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean isWrap() {
        return wrap;
    }

    /**
     * Kept as an int; clearOrientation writes the eOrientationNone value here.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setReadingOrder(int readingOrder) {
        this.readingOrder = readingOrder;
    }

    public int getReadingOrder() {
        return readingOrder;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getIndent() {
        return indent;
    }

    public void setIsShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public void setIsValueFormatDefined(boolean valueFormatDefined) {
        this.valueFormatDefined = valueFormatDefined;
    }

    public boolean isValueFormatDefined() {
        return valueFormatDefined;
    }

    public void setIsCustomValueFormat(boolean customValueFormat) {
        this.customValueFormat = customValueFormat;
    }

    public boolean isCustomValueFormat() {
        return customValueFormat;
    }

    /**
     * Stores the reference as given, null included. getCellFormat passes whatever is stored once
     * valueFormatDefined is true.
     */
    public void setValueFormat(ValueFormat valueFormat) {
        this.valueFormat = valueFormat;
    }

    public ValueFormat getValueFormat() {
        return valueFormat;
    }

    /**
     * Section flag: without it, none of the font settings reach the CellFormat, whatever their own
     * flags say.
     */
    public void setIsFontDefined(boolean fontDefined) {
        this.fontDefined = fontDefined;
    }

    public boolean isFontDefined() {
        return fontDefined;
    }

    public void setIsFontStyleDefined(boolean fontStyleDefined) {
        this.fontStyleDefined = fontStyleDefined;
    }

    public boolean isFontStyleDefined() {
        return fontStyleDefined;
    }

    public void setIsFontItalicDefined(boolean fontItalicDefined) {
        this.fontItalicDefined = fontItalicDefined;
    }

    public boolean isFontItalicDefined() {
        return fontItalicDefined;
    }

    /**
     * Also sets fontItalicDefined, which the strikeout setter does not do for its flag. The italic
     * still reaches the CellFormat only when fontDefined and fontStyleDefined are set too.
     */
    public void setIsFontItalic(boolean fontItalic) {
        this.fontItalic = fontItalic;
        setIsFontItalicDefined(true);
    }

    public boolean isFontItalic() {
        return fontItalic;
    }

    public void setIsFontBoldDefined(boolean fontBoldDefined) {
        this.fontBoldDefined = fontBoldDefined;
    }

    public boolean isFontBoldDefined() {
        return fontBoldDefined;
    }

    /**
     * Also sets fontBoldDefined. It is still applied only under fontDefined and fontStyleDefined.
     */
    public void setIsFontBold(boolean fontBold) {
        this.fontBold = fontBold;
        setIsFontBoldDefined(true);
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public void setIsFontStrikeoutDefined(boolean fontStrikeoutDefined) {
        this.fontStrikeoutDefined = fontStrikeoutDefined;
    }

    public boolean isFontStrikeoutDefined() {
        return fontStrikeoutDefined;
    }

    /**
     * Leaves fontStrikeoutDefined unchanged. setIsFontStrikeoutDefined(true) and
     * setIsFontDefined(true) are also needed for the value to be applied.
     */
    public void setIsFontStrikeout(boolean fontStrikeout) {
        this.fontStrikeout = fontStrikeout;
    }

    public boolean isFontStrikeout() {
        return fontStrikeout;
    }

    public void setIsFontUnderlineDefined(boolean fontUnderlineDefined) {
        this.fontUnderlineDefined = fontUnderlineDefined;
    }

    public boolean isFontUnderlineDefined() {
        return fontUnderlineDefined;
    }

    public void setIsFontSizeDefined(boolean fontSizeDefined) {
        this.fontSizeDefined = fontSizeDefined;
    }

    public boolean isFontSizeDefined() {
        return fontSizeDefined;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setFontSizeTwips(int fontSizeTwips) {
        this.fontSizeTwips = fontSizeTwips;
    }

    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    /**
     * Converts points to twips at 20 per point and rounds by adding 0.5 before the int cast. For
     * example, 10.53 points gives 210.6 + 0.5 = 211.1, stored as 211. The cast truncates toward
     * zero, so -1.0 gives -20 + 0.5 = -19.5, stored as -19.
     */
    public void setFontSizePoints(double fontSizePoints) {
        this.setFontSizeTwips((int) (fontSizePoints * 20 + .5));
    }

    /**
     * Any non-zero code later counts simply as underline on, because getCellFormat passes
     * getFontUnderline() != 0.
     */
    public void setFontUnderline(short fontUnderline) {
        this.fontUnderline = fontUnderline;
    }

    public short getFontUnderline() {
        return fontUnderline;
    }

    public void setIsFontColorDefined(boolean fontColorDefined) {
        this.fontColorDefined = fontColorDefined;
    }

    public boolean isFontColorDefined() {
        return fontColorDefined;
    }

    /**
     * Stores the reference, not a copy.
     */
    public void setFontColor(ColorRef fontColor) {
        this.fontColor = fontColor;
    }

    public ColorRef getFontColor() {
        return fontColor;
    }

    /**
     * Section flag: the four side flags are looked at only when this is true.
     */
    public void setIsBorderDefined(boolean borderDefined) {
        this.borderDefined = borderDefined;
    }

    public boolean isBorderDefined() {
        return borderDefined;
    }

    public void setIsTopBorderDefined(boolean topBorderDefined) {
        this.topBorderDefined = topBorderDefined;
    }

    public boolean isTopBorderDefined() {
        return topBorderDefined;
    }

    public void setIsLeftBorderDefined(boolean leftBorderDefined) {
        this.leftBorderDefined = leftBorderDefined;
    }

    public boolean isLeftBorderDefined() {
        return leftBorderDefined;
    }

    public void setIsBottomBorderDefined(boolean bottomBorderDefined) {
        this.bottomBorderDefined = bottomBorderDefined;
    }

    public boolean isBottomBorderDefined() {
        return bottomBorderDefined;
    }

    public void setIsRightBorderDefined(boolean rightBorderDefined) {
        this.rightBorderDefined = rightBorderDefined;
    }

    public boolean isRightBorderDefined() {
        return rightBorderDefined;
    }

    /**
     * Copied by setCustomFormat and compared by equals. getCellFormat decides fill pattern and
     * pattern colors from the three specific flags only.
     */
    public void setIsPatternDefined(boolean patternDefined) {
        this.patternDefined = patternDefined;
    }

    public boolean isPatternDefined() {
        return patternDefined;
    }

    public void setIsFillPatternDefined(boolean fillPatternDefined) {
        this.fillPatternDefined = fillPatternDefined;
    }

    public boolean isFillPatternDefined() {
        return fillPatternDefined;
    }

    public void setIsPatternFGDefined(boolean patternFGDefined) {
        this.patternFGDefined = patternFGDefined;
    }

    public boolean isPatternFGDefined() {
        return patternFGDefined;
    }

    public void setIsPatternBGDefined(boolean patternBGDefined) {
        this.patternBGDefined = patternBGDefined;
    }

    public boolean isPatternBGDefined() {
        return patternBGDefined;
    }

    public void setFillPattern(byte fillPattern) {
        this.fillPattern = fillPattern;
    }

    public byte getFillPattern() {
        return fillPattern;
    }

    public void setFGColor(ColorRef fgColor) {
        this.fgColor = fgColor;
    }

    public ColorRef getFGColor() {
        return fgColor;
    }

    public void setBGColor(ColorRef bgColor) {
        this.bgColor = bgColor;
    }

    public ColorRef getBGColor() {
        return bgColor;
    }

    /**
     * Section flag for locked and hidden in getCellFormat.
     */
    public void setIsProtectDefined(boolean protectDefined) {
        this.protectDefined = protectDefined;
    }

    public boolean isProtectDefined() {
        return protectDefined;
    }

    /**
     * Does not set lockedDefined; the same holds for setIsHidden and hiddenDefined.
     */
    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setIsHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setIsLockedDefined(boolean lockedDefined) {
        this.lockedDefined = lockedDefined;
    }

    public boolean isLockedDefined() {
        return lockedDefined;
    }

    public void setIsHiddenDefined(boolean hiddenDefined) {
        this.hiddenDefined = hiddenDefined;
    }

    public boolean isHiddenDefined() {
        return hiddenDefined;
    }

    /**
     * Builds a fresh CellFormat for the sheet's book from the defined parts of this format. Font
     * values need fontDefined plus their own flag, and italic and bold also need fontStyleDefined.
     * Alignment values need alignDefined, border sides need borderDefined and protection needs
     * protectDefined. Value format, fill pattern and pattern colors need only their own flag.
     * Undefined parts stay as the new CellFormat starts. getBook runs before the try block, so a
     * failure there reaches the caller. Anything thrown later, Errors included, is swallowed.
     */
    public CellFormat getCellFormat() {

        com.mirafen.ss.Book book = getBook();
        CellFormat cf = new CellFormat(book);

        try {

            // Set on the new format before any property below is applied.
            cf.setUndefinedAlwaysAllowed(true);

            // Fetched once. Each border color value stored in BorderData is passed through
            // palette.getRGB before it is set.
            Palette palette = book.getPalette();

            // value format
            if (isValueFormatDefined()) {
                cf.setValueFormat(getValueFormat());
            }

            if (isFontDefined()) {

                FontStyle ff = cf.getFontFormat();

                if (isFontSizeDefined()) {
                    ff.setSizeTwips(getFontSizeTwips());
                }
                // Italic and bold sit under an extra check. With fontDefined and fontItalicDefined
                // true but fontStyleDefined false, italic is not applied.
                if (isFontStyleDefined()) {
                    if (isFontItalicDefined()) {
                        ff.setItalic(isFontItalic());
                    }
                    if (isFontBoldDefined()) {
                        ff.setBold(isFontBold());
                    }
                }
                if (isFontStrikeoutDefined()) {
                    cf.setFontStrikeout(isFontStrikeout());
                }
                if (isFontUnderlineDefined()) {
                    // Underline codes collapse to on or off: 0 gives false, and any other code,
                    // such as 2, gives true.
                    cf.setFontUnderline(getFontUnderline() != 0);
                }
                if (isFontColorDefined()) {
                    ff.setColor(getFontColor());
                }
            }

            if (isAlignDefined()) {

                // align() is the format's cell alignment, an AlignmentFormat with the cell codes.
                com.mirafen.paint.AlignmentFormat ca = (com.mirafen.paint.AlignmentFormat) cf.align();

                if (isHAlignDefined()) {
                    ca.setHorizontalAlignment((short) getHAlignment());
                }
                if (isVAlignDefined()) {
                    ca.setVerticalAlignment((short) getVAlignment());
                }
                if (isWrapDefined()) {
                    ca.setWordWrap(isWrap());
                }
                if (isRotateDefined()) {
                    ca.setRotation((short) getRotation());
                }
                // Reads the field directly, since there is no isReadingOrderDefined getter. The
                // value goes to cf itself, not to ca.
                if (readingOrderDefined) {
                    cf.setReadingOrder((short) getReadingOrder());
                }
                // Indent is written through another cf.align() call instead of through ca.
                if (isIndentDefined()) {
                    cf.align().setIndent(getIndent());
                }
            }

            // Sides are independent: with top defined and left not, only the top style and color
            // are written. A side's style and color share one flag.
            if (isBorderDefined()) {

                BorderData bd = getBorder();

                // Both values come from fields of the live BorderData; the int style is narrowed
                // to short.
                if (isTopBorderDefined()) {
                    cf.getBorderFormat()
                            .setStyle(BorderSettings.eBorderTop,
                            (short) bd.m_nTopStyle);
                    cf.getBorderFormat()
                            .setColor(BorderSettings.eBorderTop,
                            palette.getRGB(bd.m_nTopColor));
                }
                if (isLeftBorderDefined()) {
                    cf.getBorderFormat()
                            .setStyle(BorderSettings.eBorderLeft,
                            (short) bd.m_nLeftStyle);
                    cf.getBorderFormat()
                            .setColor(BorderSettings.eBorderLeft,
                            palette.getRGB(bd.m_nLeftColor));
                }
                if (isBottomBorderDefined()) {
                    cf.getBorderFormat()
                            .setStyle(BorderSettings.eBorderBottom,
                            (short) bd.m_nBottomStyle);
                    cf.getBorderFormat()
                            .setColor(BorderSettings.eBorderBottom,
                            palette.getRGB(bd.m_nBottomColor));
                }
                if (isRightBorderDefined()) {
                    cf.getBorderFormat()
                            .setStyle(BorderSettings.eBorderRight,
                            (short) bd.m_nRightStyle);
                    cf.getBorderFormat()
                            .setColor(BorderSettings.eBorderRight,
                            palette.getRGB(bd.m_nRightColor));
                }
            }

            // Checked on its own flag without patternDefined, so fillPatternDefined true with
            // patternDefined false still sets the pattern.
            if (isFillPatternDefined()) {
                cf.setPattern((short) getFillPattern());
            }
            // The same ColorRef is handed to both setPatternFGIndex and setFG; the background
            // below works the same way.
            if (isPatternFGDefined()) {
                cf.setPatternFGIndex(getFGColor());
                cf.setFG(getFGColor());
            }
            if (isPatternBGDefined()) {
                cf.setPatternBGIndex(getBGColor());
                cf.setBG(getBGColor());
            }

            // locked and hidden are independent, so defining only one leaves the other as the new
            // format starts.
            if (isProtectDefined()) {

                com.mirafen.ss.ShapeProtection cp = cf.protection();

                if (isLockedDefined()) {
                    cp.setLocked(isLocked());
                }
                if (isHiddenDefined()) {
                    cp.setHidden(isHidden());
                }
            }

            // Only true is written, so a false flag never clears a pivot button setting.
            if (isPivotRangeButton()) {
                cf.setPivotRangeButton(true);
            }
        } catch (Throwable t) {
            // failures are ignored; the format is returned as far as it was filled in
        }

        // Returned even when the try block stopped early, so callers may get a format with only
        // the steps before the failure applied.
        return cf;
    }

    /**
     * Marks alignment and rotation as defined and stores the eOrientationNone value. The next
     * getCellFormat then writes that rotation explicitly instead of leaving rotation unset. The
     * other alignment flags are left as they are.
     */
    public void clearOrientation() {

        setIsAlignDefined(true);
        setIsRotateDefined(true);
        setRotation(com.mirafen.ss.CellFormatting.eOrientationNone.getValue());
    }

    /**
     * Delegates to the ArrayUtil toString unchanged; no format fields are added here.
     */
    @Override
    public String toString() {

        return super.toString();
    }
}
