/*
 * Holds cell-level style overrides in which each value is paired with a "defined" flag, and only
 * flagged values take effect. getCellFormat turns the defined values into a new CellFormat for the
 * sheet's book while holding the book's lock. For copying, newInstance first creates an empty
 * override bound to the right sheet, and copy or setCustomFormat then moves the flags and values
 * across from another override. Most setters change either a value or its flag, not both, so
 * callers usually set the two separately. Flags are also nested: a group flag such as alignDefined
 * or borderDefined must be set before its sub-flags have any effect.
 */
package com.mirafen.ss;

import com.mirafen.paint.Palette;
import com.mirafen.util.DeepCopyable;
import com.mirafen.util.FormatOverrideBase;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.CopyItem;

/**
 * Contains the cell-by-cell overrides to style formats.
 */
public class CellFormatOverride extends FormatOverrideBase {

    /**
     * Final and set only by the constructor. Being transient, it is skipped by default Java
     * serialization. getBook and getCellFormat go through it, so a null sheet makes both throw
     * NullPointerException.
     */
    private final transient Sheet sheet;

    /**
     * A new instance defines nothing: every flag starts false, and the three colors start as
     * StyleColor(0).
     */
    public CellFormatOverride(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * The context must be a com.mirafen.ss.CopyInfo, or the cast throws ClassCastException. When
     * copying between sheets, the new override is bound to the destination sheet, so its getBook,
     * palette and lock belong to the destination book. Otherwise it shares this sheet. The result
     * defines nothing until copy or setCustomFormat fills it.
     */
    public DeepCopyable newInstance(StrategyCopyContext context) {
        com.mirafen.ss.CopyInfo styleContext = (com.mirafen.ss.CopyInfo) context;
        Sheet sheet = styleContext.isCopyBetweenSheets() ? styleContext.getDstSheet() : this.sheet;
        return new CellFormatOverride(sheet);
    }

    /* (non-Javadoc)
     * @see com.mirafen.util.CopyItem#copy(com.mirafen.util.CopyItem, com.mirafen.util.StrategyCopyContext)
     */
    public void copy(CopyItem other, StrategyCopyContext context) {
        // Other must be a CellFormatOverride, or the cast throws ClassCastException. The context is not used.
        setCustomFormat((CellFormatOverride) other);

    }

    /**
     * Overwrites this object's flags and values with those of format, but keeps this object's own
     * sheet. A null format throws NullPointerException on the first read. The border is filled
     * through BorderData.copy on this object's own instance, and the field is not reassigned. The
     * colors and valueFormat are assigned by reference, so afterwards both overrides point at the
     * same StyleColor and ValueFormat objects, and mutating one of those objects is seen through
     * both.
     */
    public void setCustomFormat(CellFormatOverride format) {
        fontDefined = format.fontDefined;
        fontStyleDefined = format.fontStyleDefined;
        fontItalicDefined = format.fontItalicDefined;
        fontItalic = format.fontItalic;
        fontBoldDefined = format.fontBoldDefined;
        fontBold = format.fontBold;
        fontStrikeoutDefined = format.fontStrikeoutDefined;
        fontStrikeout = format.fontStrikeout;
        fontUnderlineDefined = format.fontUnderlineDefined;
        fontUnderline = format.fontUnderline;
        fontColorDefined = format.fontColorDefined;
        fontColor = format.fontColor;
        borderDefined = format.borderDefined;
        topBorderDefined = format.topBorderDefined;
        leftBorderDefined = format.leftBorderDefined;
        bottomBorderDefined = format.bottomBorderDefined;
        rightBorderDefined = format.rightBorderDefined;
        border.copy(format.border);
        patternDefined = format.patternDefined;
        fillPatternDefined = format.fillPatternDefined;
        patternFGDefined = format.patternFGDefined;
        patternBGDefined = format.patternBGDefined;
        fillPattern = format.fillPattern;
        fgColor = format.fgColor;
        bgColor = format.bgColor;
        rotateDefined = format.rotateDefined;
        rotation = format.rotation;
        readingOrderDefined = format.readingOrderDefined;
        readingOrder = format.readingOrder;
        wrapDefined = format.wrapDefined;
        wrap = format.wrap;
        alignDefined = format.alignDefined;
        hAlignDefined = format.hAlignDefined;
        hAlignment = format.hAlignment;
        vAlignDefined = format.vAlignDefined;
        vAlignment = format.vAlignment;
        valueFormatDefined = format.valueFormatDefined;
        customValueFormat = format.customValueFormat;
        valueFormat = format.valueFormat;
        indentDefined = format.indentDefined;
        indent = format.indent;
        shrinkToFitDefined = format.shrinkToFitDefined;
        shrinkToFit = format.shrinkToFit;
        fontSizeDefined = format.fontSizeDefined;
        fontSizeTwips = format.fontSizeTwips;
        protectDefined = format.protectDefined;
        lockedDefined = format.lockedDefined;
        locked = format.locked;
        hiddenDefined = format.hiddenDefined;
        hidden = format.hidden;
        pivotRangeButton = format.pivotRangeButton;
    }

    /**
     * Takes a CopyItem, so it overloads rather than overrides equals(Object), and calls made with
     * a static type of Object do not reach it directly. Only font, border and pattern fields are
     * compared. Two overrides that differ only in alignment, value format, font size, protection
     * or the pivot flag compare equal. Colors are compared with ==, so two distinct StyleColor
     * objects with equal contents make the result false. After setCustomFormat the references are
     * shared, so the two overrides compare true.
     */
    public boolean equals(CopyItem other) {
        // instanceof is false for null, so a null argument returns false without throwing.
        if (!(other instanceof CellFormatOverride)) {
            return false;
        }
        CellFormatOverride test = (CellFormatOverride) other;
        return fontDefined == test.fontDefined &&
                fontStyleDefined == test.fontStyleDefined &&
                fontItalicDefined == test.fontItalicDefined &&
                fontItalic == test.fontItalic &&
                fontBoldDefined == test.fontBoldDefined &&
                fontBold == test.fontBold &&
                fontStrikeoutDefined == test.fontStrikeoutDefined &&
                fontStrikeout == test.fontStrikeout &&
                fontUnderlineDefined == test.fontUnderlineDefined &&
                fontUnderline == test.fontUnderline &&
                fontColorDefined == test.fontColorDefined &&
                fontColor == test.fontColor &&
                borderDefined == test.borderDefined &&
                topBorderDefined == test.topBorderDefined &&
                leftBorderDefined == test.leftBorderDefined &&
                bottomBorderDefined == test.bottomBorderDefined &&
                rightBorderDefined == test.rightBorderDefined &&
                border.equals(test.border) &&
                patternDefined == test.patternDefined &&
                fillPatternDefined == test.fillPatternDefined &&
                patternFGDefined == test.patternFGDefined &&
                patternBGDefined == test.patternBGDefined &&
                fillPattern == test.fillPattern &&
                fgColor == test.fgColor &&
                bgColor == test.bgColor;
    }

    //---------------------------------------------------------
    private com.mirafen.paint.BorderData border = new com.mirafen.paint.BorderData();
    /**
     * Has no "defined" flag of its own. getCellFormat only writes it when it is true, so false
     * leaves the new CellFormat's default in place.
     */
    private boolean pivotRangeButton;
    //
    //---------------------------------------------------------
    // alignment:
    private boolean alignDefined;
    /**
     * These four sub-flags (horizontal, vertical, wrap and rotate) only take effect in
     * getCellFormat when alignDefined is also true. Setting one of them alone changes nothing in
     * the built CellFormat.
     */
    private boolean hAlignDefined;
    private boolean vAlignDefined;
    private boolean wrapDefined;
    private boolean rotateDefined;
    private boolean readingOrderDefined;
    private boolean justifyDefined;
    private boolean indentDefined;
    private boolean shrinkToFitDefined;
    // when defined...
    private int hAlignment;
    private int vAlignment;
    private boolean wrap;
    /**
     * Also narrowed to short when passed to the alignment format, with the same wrap-around for
     * large values.
     */
    private int rotation;
    private int readingOrder;
    private int indent;
    private boolean shrinkToFit;

    // format: 
    private boolean valueFormatDefined;
    private boolean customValueFormat;
    /**
     * Null until setValueFormat is called. getCellFormat passes it on whenever valueFormatDefined
     * is true, even if it is still null.
     */
    private ValueFormat valueFormat;

    //font:
    private boolean fontDefined;
    /**
     * Gates only italic and bold. Size, strikeout, underline and color are gated by fontDefined
     * and their own flags, so they apply even when this flag is false.
     */
    private boolean fontStyleDefined;
    // when defined...
    private boolean fontItalicDefined;
    /**
     * setIsFontItalic also sets fontItalicDefined, so setting the value is enough to make it take
     * effect once fontDefined and fontStyleDefined are set.
     */
    private boolean fontItalic;
    private boolean fontBoldDefined;
    private boolean fontBold;
    private boolean fontStrikeoutDefined;
    private boolean fontStrikeout;
    private boolean fontUnderlineDefined;
    // when defined...
    private boolean fontSizeDefined;
    // when defined...
    private int fontSizeTwips;
    private boolean fontColorDefined;
    /**
     * Kept as a short, but getCellFormat reduces it to a boolean: any nonzero value turns
     * underline on. So 1 and 2 produce the same CellFormat, and only 0 turns it off.
     */
    private short fontUnderline;
    /**
     * Starts as a non-null StyleColor, so getFontColor returns an object even if setFontColor was never
     * called.
     */
    private com.mirafen.paint.StyleColor fontColor = new com.mirafen.paint.StyleColor(0);

    //Border:
    private boolean borderDefined;
    // when defined...
    private boolean topBorderDefined;
    /**
     * Each side flag takes effect only together with borderDefined. A side whose flag is false
     * keeps the CellFormat default for both style and color.
     */
    private boolean leftBorderDefined;
    private boolean bottomBorderDefined;
    private boolean rightBorderDefined;

    //pattern:
    private boolean patternDefined;
    // when defined...
    private boolean fillPatternDefined;
    /**
     * Unlike the alignment, font and border groups, the fill pattern, foreground and background
     * flags are read in getCellFormat without checking patternDefined, so each one works on its
     * own.
     */
    private boolean patternFGDefined;
    private boolean patternBGDefined;
    // when Background, Foreground independently defined...
    private byte fillPattern;
    /**
     * Like fontColor, the pattern colors start as non-null StyleColor objects.
     */
    private com.mirafen.paint.StyleColor fgColor = new com.mirafen.paint.StyleColor(0);
    /**
     * Starts as StyleColor(0); a setter may replace it with null, which getCellFormat then passes
     * on unchanged when patternBGDefined is true.
     */
    private com.mirafen.paint.StyleColor bgColor = new com.mirafen.paint.StyleColor(0);

    //Protection:
    private boolean protectDefined;
    // when defined...
    private boolean locked;         // is the cell's style marked locked? hidden?
    private boolean hidden;
    /**
     * lockedDefined and hiddenDefined only matter in getCellFormat when protectDefined is also
     * true.
     */
    private boolean lockedDefined;
    private boolean hiddenDefined;


    /** Returns the border of this format. */
    public com.mirafen.paint.BorderData getBorder() {
        // Returns the live field rather than a copy, so changing the returned object changes this
        // override's border and what getCellFormat and equals see.
        return border;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public Book getBook() {
        // Reads the book through the sheet; this is the book whose lock and palette getCellFormat
        // uses.
        return getSheet().m_book;
    }

    /**
     * This indicates that these CellFormat properties correspond
     * to a pivot table range button.
     */
    public boolean isPivotRangeButton() {
        return pivotRangeButton;
    }

    public void setIsPivotRangeButton(boolean pivotRangeButton) {
        this.pivotRangeButton = pivotRangeButton;
    }

    public void setIsAlignDefined(boolean alignDefined) {
        this.alignDefined = alignDefined;
    }

    public boolean isAlignDefined() {
        return alignDefined;
    }

    public void setIsHAlignDefined(boolean hAlignDefined) {
        this.hAlignDefined = hAlignDefined;
    }

    public boolean isHAlignDefined() {
        return hAlignDefined;
    }

    public void setIsVAlignDefined(boolean vAlignDefined) {
        this.vAlignDefined = vAlignDefined;
    }

    public boolean isVAlignDefined() {
        return vAlignDefined;
    }

    public void setIsWrapDefined(boolean wrapDefined) {
        this.wrapDefined = wrapDefined;
    }

    public boolean isWrapDefined() {
        return wrapDefined;
    }

    public void setIsRotateDefined(boolean rotateDefined) {
        this.rotateDefined = rotateDefined;
    }

    public boolean isRotateDefined() {
        return rotateDefined;
    }

    public void setIsReadingOrderDefined(boolean readingOrderDefined) {
        this.readingOrderDefined = readingOrderDefined;
    }

    public void setIsJustifyDefined(boolean justifyDefined) {
        this.justifyDefined = justifyDefined;
    }

    public boolean isJustifyDefined() {
        return justifyDefined;
    }

    public void setIsIndentDefined(boolean indentDefined) {
        this.indentDefined = indentDefined;
    }

    public boolean isIndentDefined() {
        return indentDefined;
    }

    public void setIsShrinkToFitDefined(boolean shrinkToFitDefined) {
        this.shrinkToFitDefined = shrinkToFitDefined;
    }

    public boolean isShrinkToFitDefined() {
        return shrinkToFitDefined;
    }

    /** Sets the horizontal alignment constant
     * (Valid if isHAlignDefined() is true.) */
    public void setHAlignment(int hAlignment) {
        this.hAlignment = hAlignment;
    }

    /** Returns the horizontal alignment constant
     * (Valid if isHAlignDefined() is true.) */
    public int getHAlignment() {
        return hAlignment;
    }

    /** Sets the vertical alignment constant
     * (Valid if isVAlignDefined() is true.) */
    public void setVAlignment(int vAlignment) {
        this.vAlignment = vAlignment;
    }

    /** Returns the vertical alignment constant
     * (Valid if isVAlignDefined() is true.) */
    public int getVAlignment() {
        return vAlignment;
    }

    /** Sets whether or not to wrap text
     * (Valid if isWrapDefined() is true.) */
    public void setIsWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** Returns true if the cell wraps text in its display
     * (Valid if isWrapDefined() is true.) */
    public boolean isWrap() {
        return wrap;
    }

    /** Sets the rotation.
     * (Valid if isRotateDefined() is true.) */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Returns the rotation.
     * (Valid if isRotateDefined() is true.) */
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

    public void setIsCustomValueFormat(boolean customFormat) {
        this.customValueFormat = customFormat;
    }

    public boolean isCustomValueFormat() {
        return customValueFormat;
    }

    public void setValueFormat(ValueFormat valueFormat) {
        this.valueFormat = valueFormat;
    }

    public ValueFormat getValueFormat() {
        return valueFormat;
    }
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

    public void setIsFontItalic(boolean fontItalic) {
        this.fontItalic = fontItalic;
        // Unlike most value setters here, this one also marks the value as defined, so clearing
        // the value later still leaves the flag true.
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

    public void setIsFontBold(boolean fontBold) {
        this.fontBold = fontBold;
        // Marks bold as defined in the same way setIsFontItalic does. Strikeout, underline, size
        // and color setters do not do this.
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

    public void setIsFontStrikeout(boolean fontStrikeout) {
        // Does not touch fontStrikeoutDefined; setIsFontStrikeoutDefined(true) and
        // setIsFontDefined(true) are also needed for the value to reach getCellFormat.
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

    /** Sets the font size, in twips, of the font 
     * fontSize = 20*number of points  */
    public void setFontSizeTwips(int fontSize) {
        // Stores the value only; fontSizeDefined must be set separately for getCellFormat to apply
        // the size.
        this.fontSizeTwips = fontSize;
    }

    /** Gets the font size, in twips, of the font 
     * (Valid if isFontSizeDefined() is true.)
    <br>fontSize = 20*number of points  */
    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    public void setFontSizePoints(double fontSize) {
        // Rounds to the nearest twip by adding 0.5 before the int cast truncates. For example,
        // 10.53 points gives 210.6 + 0.5 = 211.1, which becomes 211. For negative sizes the
        // truncation moves toward zero: -1.03 gives -20.1, which becomes -20. Very large values
        // saturate at Integer.MAX_VALUE.
        setFontSizeTwips((int) ((fontSize * 20) + 0.5));
    }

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

    public void setFontColor(com.mirafen.paint.StyleColor fontColor) {
        // Replaces the initial StyleColor(0) reference, so after setFontColor(null) getFontColor
        // returns null. The object is stored as given and is not copied.
        this.fontColor = fontColor;
    }

    /** Gets the font color.
     * (Valid if isFontColorDefined() is true.) */
    public com.mirafen.paint.StyleColor getFontColor() {
        return fontColor;
    }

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

    /** Sets the pattern constant.
     * (Valid if isFillPatternDefined() is true.)   */
    public void setFillPattern(byte fillPattern) {
        // getCellFormat widens the byte to short, so negative bytes stay negative; for example, -1
        // is passed as -1.
        this.fillPattern = fillPattern;
    }

    /** Returns the pattern constant.
     * (Valid if isFillPatternDefined() is true.) */
    public byte getFillPattern() {
        return fillPattern;
    }

    /** Sets the foreground pattern color.
     * (Valid if isPatternFGDefined() is true.) */
    public void setFGColor(com.mirafen.paint.StyleColor fgColor) {
        this.fgColor = fgColor;
    }

    /** Returns the Foreground pattern color.
     * (Valid if isPatternFGDefined() is true.) */
    public com.mirafen.paint.StyleColor getFGColor() {
        return fgColor;
    }

    /** Sets the background pattern color.
     * (Valid if isPatternBGDefined() is true.) */
    public void setBGColor(com.mirafen.paint.StyleColor bgColor) {
        this.bgColor = bgColor;
    }

    public com.mirafen.paint.StyleColor getBGColor() {
        return bgColor;
    }

    public void setIsProtectDefined(boolean protectDefined) {
        this.protectDefined = protectDefined;
    }

    public boolean isProtectDefined() {
        return protectDefined;
    }

    /** Sets whether the cell's style is marked locked.
     * (Valid if isLockedDefined() is true.)  */
    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    /** Gets whether the cell's style is marked locked.
     * (Valid if isLockedDefined() is true.)  */
    public boolean isLocked() {
        return locked;
    }

    /** Sets whether the cell's style is marked hidden.
     * (Valid if isHiddenDefined() is true.)   */
    public void setIsHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Gets whether the cell's style is marked hidden.
     * (Valid if isHiddenDefined() is true.)   */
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

    /** returns the CellFormat that corresponds to this CellFormatOverride
    */
    public CellFormat getCellFormat() {
        // Builds a fresh CellFormat from the defined groups, in a fixed order: value format, font,
        // alignment, border, pattern, protection, then the pivot flag. Anything not defined keeps
        // the new CellFormat's default. The book lock is taken before the format is created and
        // released after the try block.
        final Book book = getBook();

        book.getLock();
        CellFormat cf = new CellFormat(book);
        try {
            cf.setUndefinedAlwaysAllowed(true);
            // The palette turns the border colors into RGB. Font and pattern colors are passed on
            // as StyleColor objects, which the font format takes as they are.
            final Palette p = book.getPalette();
            // Only defined groups are written; everything else is left at whatever the new
            // CellFormat starts with.
            if (isValueFormatDefined()) {
                cf.setValueFormat(getValueFormat());
            }
            if (isFontDefined()) {
                // Size, italic, bold and color go through the FontStyle object taken from cf,
                // while strikeout and underline are set on cf itself.
                final com.mirafen.paint.FontStyle font = cf.getFontFormat();
                if (isFontSizeDefined()) {
                    font.setSizeTwips(getFontSizeTwips());
                }
                if (isFontStyleDefined()) {
                    if (isFontItalicDefined()) {
                        font.setItalic(isFontItalic());
                    }
                    if (isFontBoldDefined()) {
                        font.setBold(isFontBold());
                    }
                }
                if (isFontStrikeoutDefined()) {
                    cf.setFontStrikeout(isFontStrikeout());
                }
                if (isFontUnderlineDefined()) {
                    // Example: an underline of 2 with its flag set calls setFontUnderline(true);
                    // an underline of 0 calls setFontUnderline(false).
                    cf.setFontUnderline(getFontUnderline() != 0);
                }
                if (isFontColorDefined()) {
                    font.setColor(getFontColor());
                }
            }
            if (isAlignDefined()) {
                // If this cast failed, the catch below would swallow the exception, so alignment
                // and every later step would be left unset.
                final com.mirafen.paint.AlignmentFormat align = (com.mirafen.paint.AlignmentFormat) cf.align();
                if (isHAlignDefined()) {
                    align.setHorizontalAlignment((short) getHAlignment());
                }
                if (isVAlignDefined()) {
                    align.setVerticalAlignment((short) getVAlignment());
                }
                if (isWrapDefined()) {
                    align.setWordWrap(isWrap());
                }
                if (isRotateDefined()) {
                    align.setRotation((short) getRotation());
                }
            }
            if (isBorderDefined()) {
                final com.mirafen.paint.BorderData border = getBorder();
                if (isTopBorderDefined()) {
                    // Each side writes its style, narrowed from int to short, and its color, which
                    // is converted from the border's color index to RGB through the book palette.
                    cf.getBorderFormat().setStyle(BorderSettings.eBorderTop, (short) border.m_nTopStyle);
                    cf.getBorderFormat().setColor(BorderSettings.eBorderTop, p.getRGB(border.m_nTopColor));
                }
                if (isLeftBorderDefined()) {
                    cf.getBorderFormat().setStyle(BorderSettings.eBorderLeft, (short) border.m_nLeftStyle);
                    cf.getBorderFormat().setColor(BorderSettings.eBorderLeft, p.getRGB(border.m_nLeftColor));
                }
                if (isBottomBorderDefined()) {
                    cf.getBorderFormat().setStyle(BorderSettings.eBorderBottom, (short) border.m_nBottomStyle);
                    cf.getBorderFormat().setColor(BorderSettings.eBorderBottom, p.getRGB(border.m_nBottomColor));
                }
                if (isRightBorderDefined()) {
                    cf.getBorderFormat().setStyle(BorderSettings.eBorderRight, (short) border.m_nRightStyle);
                    cf.getBorderFormat().setColor(BorderSettings.eBorderRight, p.getRGB(border.m_nRightColor));
                }
            }
            // Each of the three pattern settings is applied on its own flag; patternDefined is not
            // checked here.
            if (isFillPatternDefined()) {
                cf.setPattern((short) getFillPattern());
            }
            if (isPatternFGDefined()) {
                // The same foreground StyleColor object is passed to both setPatternFGIndex and
                // setFG, and the background below is handled the same way.
                cf.setPatternFGIndex(getFGColor());
                cf.setFG(getFGColor());
            }
            if (isPatternBGDefined()) {
                cf.setPatternBGIndex(getBGColor());
                cf.setBG(getBGColor());
            }
            if (isProtectDefined()) {
                // The locked and hidden settings go to the protection object taken from cf, each
                // only when protectDefined and its own flag are both true.
                final ShapeProtection protection = cf.protection();
                if (isLockedDefined()) {
                    protection.setLocked(isLocked());
                }
                if (isHiddenDefined()) {
                    protection.setHidden(isHidden());
                }
            }
            if (isPivotRangeButton()) {
                // Only a true value is written, so a false pivot flag leaves the CellFormat
                // default unchanged.
                cf.setPivotRangeButton(true);
            }

        } catch (Throwable e) {
            // ignored: the format built so far is returned
        }
        // Any Throwable from the steps above was swallowed, so execution always reaches this line.
        // The caller then gets the format built up to the failing step, with no sign that a step
        // was skipped.
        book.releaseLock();
        return cf;
    }

    public void clearOrientation() {
        // Sets the alignment group and rotate flags so that getCellFormat writes the
        // eOrientationNone rotation. The horizontal, vertical and wrap flags are left as they
        // were, so those settings are only written if they were already defined.
        setIsAlignDefined(true);
        setIsRotateDefined(true);
        setRotation(CellFormatting.eOrientationNone.getValue());
    }

    public String toString() {
        return super.toString();
    }
}
