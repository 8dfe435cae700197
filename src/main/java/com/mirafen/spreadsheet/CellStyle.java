/*
 * Holds one cell style as pairs of attribute values and "defined" flags, grouped into value
 * format, font, alignment, border, fill pattern and protection, where a group flag and
 * per-attribute flags together decide what is applied. setCustomFormat copies values and flags
 * from another style, and equals compares them, with fill colors matched by palette index through
 * sameColor. getCellFormat turns the defined attributes into a CellFormat for the owning sheet's
 * book, holding the book lock while it resolves palette indexes to RGB values. The style is bound
 * to a sheet at construction, and newInstance picks the destination sheet when a copy crosses
 * sheets.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.BorderFormat;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.ShapeProtection;
import com.mirafen.ss.Sheet;

import com.mirafen.paint.AlignmentFormat;
import com.mirafen.paint.CellBorder;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.FontAttributes;
import com.mirafen.paint.IndexedColor;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ValueFormat;

public class CellStyle extends ObjectBase
{
	/**
	 * Delegates to setCustomFormat; the source must be a CellStyle or the cast throws
	 * ClassCastException, and the context is not consulted.
	 */
	public void copy(ArrayValue elSrc, UndoContext context)
	{
		setCustomFormat((CellStyle)elSrc);
	}

	/**
	 * Colors are assigned by reference, so both styles then share the same ColorRef objects.
	 * The border is copied into this style's own CellBorder.
	 */
	public void setCustomFormat(CellStyle csSrc)
	{
		// Flags and scalar values are copied field by field, so afterwards this style reports the
		// same defined state as csSrc; m_pivotRangeButton and m_sheet keep their own values.
		m_fontDefined = csSrc.m_fontDefined;
		m_fontStyleDefined = csSrc.m_fontStyleDefined;
		m_fontItalicDefined = csSrc.m_fontItalicDefined;
		m_fontItalic = csSrc.m_fontItalic;
		m_fontBoldDefined = csSrc.m_fontBoldDefined;
		m_fontBold = csSrc.m_fontBold;
		m_fontStrikeoutDefined = csSrc.m_fontStrikeoutDefined;
		m_fontStrikeout = csSrc.m_fontStrikeout;
		m_fontUnderlineDefined = csSrc.m_fontUnderlineDefined;
		m_fontUnderline = csSrc.m_fontUnderline;
		m_fontColorDefined = csSrc.m_fontColorDefined;
		m_fontColor = csSrc.m_fontColor;
		m_fontSizeDefined = csSrc.m_fontSizeDefined;
		m_fontSizeTwips = csSrc.m_fontSizeTwips;

		m_borderDefined = csSrc.m_borderDefined;
		m_topBorderDefined = csSrc.m_topBorderDefined;
		m_leftBorderDefined = csSrc.m_leftBorderDefined;
		m_bottomBorderDefined = csSrc.m_bottomBorderDefined;
		m_rightBorderDefined = csSrc.m_rightBorderDefined;
		// m_Border is final, so the source border is copied into the existing object instead of
		// the reference being replaced.
		m_Border.copy(csSrc.m_Border);

		m_patternDefined = csSrc.m_patternDefined;
		m_fillPatternDefined = csSrc.m_fillPatternDefined;
		m_patternFGDefined = csSrc.m_patternFGDefined;
		m_patternBGDefined = csSrc.m_patternBGDefined;
		m_fillPattern = csSrc.m_fillPattern;
		m_fgColor = csSrc.m_fgColor;
		m_bgColor = csSrc.m_bgColor;

		m_wrapDefined = csSrc.m_wrapDefined;
		m_wrap = csSrc.m_wrap;

		m_alignDefined = csSrc.m_alignDefined;
		m_hAlignDefined = csSrc.m_hAlignDefined;
		m_hAlignment = csSrc.m_hAlignment;
		m_vAlignDefined = csSrc.m_vAlignDefined;
		m_vAlignment = csSrc.m_vAlignment;
		m_rotateDefined = csSrc.m_rotateDefined;
		m_rotation = csSrc.m_rotation;
		m_justifyDefined = csSrc.m_justifyDefined;
		m_indentDefined = csSrc.m_indentDefined;
		m_indent = csSrc.m_indent;
		m_shrinkToFitDefined = csSrc.m_shrinkToFitDefined;
		m_shrinkToFit = csSrc.m_shrinkToFit;

		m_valueFormatDefined = csSrc.m_valueFormatDefined;
		m_customValueFormat = csSrc.m_customValueFormat;
		// The ValueFormat reference is shared with csSrc in the same way as the colors.
		m_valueFormat = csSrc.m_valueFormat;

		m_protectDefined = csSrc.m_protectDefined;
		m_lockedDefined = csSrc.m_lockedDefined;
		m_hiddenDefined = csSrc.m_hiddenDefined;
		m_locked = csSrc.m_locked;
		m_hidden = csSrc.m_hidden;
	}

	/**
	 * This takes an ArrayValue, so it overloads Object.equals(Object) rather than overriding it;
	 * null or any non-CellStyle returns false because instanceof is false for both.
	 */
	public boolean equals(ArrayValue elOther)
	{
		if (!(elOther instanceof CellStyle))
			return false;
		CellStyle csOther = (CellStyle)elOther;

		// Scalars compare with ==, the border through CellBorder.equals and the fill colors
		// through sameColor, while m_fontColor is a plain int palette index; the value format
		// fields and the pivot range button flag take no part, so styles that differ only there
		// compare equal.
		return m_fontDefined == csOther.m_fontDefined &&
			m_fontStyleDefined == csOther.m_fontStyleDefined &&
			m_fontItalicDefined == csOther.m_fontItalicDefined &&
			m_fontItalic == csOther.m_fontItalic &&
			m_fontBoldDefined == csOther.m_fontBoldDefined &&
			m_fontBold == csOther.m_fontBold &&
			m_fontStrikeoutDefined == csOther.m_fontStrikeoutDefined &&
			m_fontStrikeout == csOther.m_fontStrikeout &&
			m_fontUnderlineDefined == csOther.m_fontUnderlineDefined &&
			m_fontUnderline == csOther.m_fontUnderline &&
			m_fontColorDefined == csOther.m_fontColorDefined &&
			m_fontColor == csOther.m_fontColor &&
			m_fontSizeDefined == csOther.m_fontSizeDefined &&
			m_fontSizeTwips == csOther.m_fontSizeTwips &&

			m_borderDefined == csOther.m_borderDefined &&
			m_topBorderDefined == csOther.m_topBorderDefined &&
			m_leftBorderDefined == csOther.m_leftBorderDefined &&
			m_bottomBorderDefined == csOther.m_bottomBorderDefined &&
			m_rightBorderDefined == csOther.m_rightBorderDefined &&
			m_Border.equals(csOther.m_Border) &&

			m_patternDefined == csOther.m_patternDefined &&
			m_fillPatternDefined == csOther.m_fillPatternDefined &&
			m_patternFGDefined == csOther.m_patternFGDefined &&
			m_patternBGDefined == csOther.m_patternBGDefined &&
			m_fillPattern == csOther.m_fillPattern &&
			sameColor(m_fgColor, csOther.m_fgColor) &&
			sameColor(m_bgColor, csOther.m_bgColor) &&

			m_wrapDefined == csOther.m_wrapDefined &&
			m_wrap == csOther.m_wrap &&

			m_alignDefined == csOther.m_alignDefined &&
			m_hAlignDefined == csOther.m_hAlignDefined &&
			m_hAlignment == csOther.m_hAlignment &&
			m_vAlignDefined == csOther.m_vAlignDefined &&
			m_vAlignment == csOther.m_vAlignment &&
			m_rotateDefined == csOther.m_rotateDefined &&
			m_rotation == csOther.m_rotation &&
			m_justifyDefined == csOther.m_justifyDefined &&
			m_indentDefined == csOther.m_indentDefined &&
			m_indent == csOther.m_indent &&
			m_shrinkToFitDefined == csOther.m_shrinkToFitDefined &&
			m_shrinkToFit == csOther.m_shrinkToFit &&

			m_protectDefined == csOther.m_protectDefined &&
			m_lockedDefined == csOther.m_lockedDefined &&
			m_hiddenDefined == csOther.m_hiddenDefined &&
			m_locked == csOther.m_locked &&
			m_hidden == csOther.m_hidden;
	}

	/**
	 * Two colors match when they are the same object, including both null, or when both are
	 * non-null with the same palette index, so two distinct ColorRef objects with index 3 match;
	 * one null and one non-null never match.
	 */
	private static boolean sameColor(ColorRef a, ColorRef b)
	{
		return a == b || (a != null && b != null && a.getIndex() == b.getIndex());
	}

	/**
	 * Owned by this style and never replaced; getBorder hands out this live object, so callers
	 * edit the style's border in place, and getCellFormat reads side styles and color indexes from
	 * it.
	 */
	private final CellBorder m_Border = new CellBorder();

	public CellBorder getBorder()
	{
		return m_Border;
	}

	/**
	 * transient keeps the sheet out of Java serialization; it is fixed at construction, and
	 * getBook reaches the book through it.
	 */
	private final transient Sheet m_sheet;

	public Sheet getSheet()
	{
		return m_sheet;
	}

	public Book getBook()
	{
		// Reads the sheet's m_book field directly, so a style built with a null sheet throws
		// NullPointerException here and in getCellFormat.
		return getSheet().m_book;
	}

	public CellStyle(Sheet sheet)
	{
		super();
		m_sheet = sheet;
	}

	/**
	 * Creates an empty style for the same sheet, or for the destination sheet when copying between
	 * sheets; no attributes are copied here. The context must be a CopyContext or the cast throws.
	 */
	public CopyableNode newInstance(UndoContext context)
	{
		CopyContext copyContext = (CopyContext)context;
		return new CellStyle(copyContext.isCopyBetweenSheets() ?
			copyContext.getDstSheet() : m_sheet);
	}

	/**
	 * When true, getCellFormat marks the resulting CellFormat as a pivot range button.
	 */
	private boolean m_pivotRangeButton;

	public boolean isPivotRangeButton()
	{
		return m_pivotRangeButton;
	}

	public void setIsPivotRangeButton(boolean b)
	{
		m_pivotRangeButton = b;
	}

	// indicates which set of attributes is defined
	private boolean m_alignDefined;
	// indicates which individual attributes are defined
	private boolean m_hAlignDefined;
	private boolean m_vAlignDefined;
	private boolean m_wrapDefined;
	private boolean m_rotateDefined;
	private boolean m_justifyDefined;
	private boolean m_indentDefined;
	private boolean m_shrinkToFitDefined;

	// actual attribute values
	private int m_hAlignment;
	/**
	 * Alignment, rotation and indent are held as ints; getCellFormat narrows alignment and
	 * rotation to short when passing them on.
	 */
	private int m_vAlignment;
	private boolean m_wrap;
	private int m_rotation;
	private int m_indent;
	private boolean m_shrinkToFit;

	/**
	 * m_valueFormatDefined alone decides whether getCellFormat passes m_valueFormat on; within
	 * this class m_customValueFormat is only stored, copied and returned.
	 */
	private boolean m_valueFormatDefined;
	private boolean m_customValueFormat;
	private ValueFormat	m_valueFormat;

	// indicates which set of attributes is defined
	private boolean m_fontDefined;
	// indicates whether font attributes from this group are applied
	private boolean m_fontStyleDefined;
	// indicates which individual attributes in this group are defined
	private boolean m_fontItalicDefined;
	private boolean m_fontBoldDefined;
	private boolean m_fontStrikeoutDefined;
	private boolean m_fontUnderlineDefined;
	private boolean m_fontSizeDefined;
	private boolean m_fontColorDefined;
	// actual attribute values
	private boolean m_fontItalic;
	private boolean m_fontBold;
	private boolean m_fontStrikeout;
	/**
	 * Only zero versus nonzero matters to getCellFormat, which turns it into an on or off
	 * underline.
	 */
	private short m_fontUnderline;
	/**
	 * Font size in twips, 20 per point; setFontSizePoints converts into this unit.
	 */
	private int m_fontSizeTwips;
	/**
	 * Palette index, not an RGB value; getCellFormat looks the RGB up in the book's palette and
	 * keeps the index alongside it.
	 */
	private int m_fontColor;

	/**
	 * Group flag for borders: getCellFormat writes a side only when this flag and that side's flag
	 * are both set; side styles and colors live in m_Border.
	 */
	private boolean m_borderDefined;
	private boolean m_topBorderDefined;
	private boolean m_leftBorderDefined;
	private boolean m_bottomBorderDefined;
	private boolean m_rightBorderDefined;

	/**
	 * Group flag for fill: the pattern, foreground and background are each applied only when this
	 * flag and their own flag are true.
	 */
	private boolean	m_patternDefined;
	private boolean	m_fillPatternDefined;
	private boolean m_patternFGDefined;
	private boolean m_patternBGDefined;

	private byte	m_fillPattern;
	/**
	 * Both start as palette index 0, so a new style has non-null colors for the getIndex calls in
	 * getCellFormat.
	 */
	private ColorRef	m_fgColor = new IndexedColor(0);
	private ColorRef	m_bgColor = new IndexedColor(0);

	// indicates if "protect" is defined
	private boolean m_protectDefined;
	// individual attribute definitions
	private boolean m_lockedDefined;
	private boolean m_hiddenDefined;
	// individual attributes
	private boolean m_locked;
	private boolean m_hidden;

	public void setIsAlignDefined(boolean value)
	{
		m_alignDefined = value;
	}

	public boolean isAlignDefined()
	{
		return m_alignDefined;
	}

	public void setIsHAlignDefined(boolean value)
	{
		m_hAlignDefined = value;
	}

	public boolean isHAlignDefined()
	{
		return m_hAlignDefined;
	}

	public void setIsVAlignDefined(boolean value)
	{
		m_vAlignDefined = value;
	}

	public boolean isVAlignDefined()
	{
		return m_vAlignDefined;
	}

	public void setIsWrapDefined(boolean value)
	{
		m_wrapDefined = value;
	}

	public boolean isWrapDefined()
	{
		return m_wrapDefined;
	}

	public void setIsRotateDefined(boolean value)
	{
		m_rotateDefined = value;
	}

	public boolean isRotateDefined()
	{
		return m_rotateDefined;
	}

	public void setIsJustifyDefined(boolean value)
	{
		m_justifyDefined = value;
	}

	public boolean isJustifyDefined()
	{
		return m_justifyDefined;
	}

	public void setIsIndentDefined(boolean value)
	{
		m_indentDefined = value;
	}

	public boolean isIndentDefined()
	{
		return m_indentDefined;
	}

	public void setIsShrinkToFitDefined(boolean value)
	{
		m_shrinkToFitDefined = value;
	}

	public boolean isShrinkToFitDefined()
	{
		return m_shrinkToFitDefined;
	}

	public void setHAlignment(int value)
	{
		m_hAlignment = value;
	}

	public int getHAlignment()
	{
		return m_hAlignment;
	}

	public void setVAlignment(int value)
	{
		m_vAlignment = value;
	}

	public int getVAlignment()
	{
		return m_vAlignment;
	}

	public void setIsWrap(boolean value)
	{
		m_wrap = value;
	}

	public boolean isWrap()
	{
		return m_wrap;
	}

	public void setRotation(int value)
	{
		m_rotation = value;
	}

	public int getRotation()
	{
		return m_rotation;
	}

	public void setIndent(int value)
	{
		m_indent = value;
	}

	public int getIndent()
	{
		return m_indent;
	}

	public void setIsShrinkToFit(boolean value)
	{
		m_shrinkToFit = value;
	}

	public boolean isShrinkToFit()
	{
		return m_shrinkToFit;
	}

	public void setIsValueFormatDefined(boolean value)
	{
		m_valueFormatDefined = value;
	}

	public boolean isValueFormatDefined()
	{
		return m_valueFormatDefined;
	}

	public void setIsCustomValueFormat(boolean value)
	{
		m_customValueFormat = value;
	}

	public boolean isCustomValueFormat()
	{
		return m_customValueFormat;
	}

	public void setValueFormat(ValueFormat valueFormat)
	{
		m_valueFormat = valueFormat;
	}

	public ValueFormat getValueFormat()
	{
		return m_valueFormat;
	}

	public void setIsFontDefined(boolean value)
	{
		m_fontDefined = value;
	}

	public boolean isFontDefined()
	{
		return m_fontDefined;
	}

	public void setIsFontStyleDefined(boolean value)
	{
		m_fontStyleDefined = value;
	}

	public boolean isFontStyleDefined()
	{
		return m_fontStyleDefined;
	}

	public void setIsFontItalicDefined(boolean value)
	{
		m_fontItalicDefined = value;
	}

	public boolean isFontItalicDefined()
	{
		return m_fontItalicDefined;
	}

	/**
	 * Also marks italic as defined, so one call is enough for getCellFormat to apply it, provided
	 * the font and font-style group flags are set too.
	 */
	public void setIsFontItalic(boolean value)
	{
		m_fontItalic = value;
		setIsFontItalicDefined(true);
	}

	public boolean isFontItalic()
	{
		return m_fontItalic;
	}

	public void setIsFontBoldDefined(boolean value)
	{
		m_fontBoldDefined = value;
	}

	public boolean isFontBoldDefined()
	{
		return m_fontBoldDefined;
	}

	/**
	 * Like setIsFontItalic, this sets the bold defined flag as a side effect.
	 */
	public void setIsFontBold(boolean value)
	{
		m_fontBold = value;
		setIsFontBoldDefined(true);
	}

	public boolean isFontBold()
	{
		return m_fontBold;
	}

	public void setIsFontStrikeoutDefined(boolean value)
	{
		m_fontStrikeoutDefined = value;
	}

	public boolean isFontStrikeoutDefined()
	{
		return m_fontStrikeoutDefined;
	}

	/**
	 * Unlike italic and bold, this leaves m_fontStrikeoutDefined unchanged;
	 * setIsFontStrikeoutDefined(true) is also needed for getCellFormat to apply it.
	 */
	public void setIsFontStrikeout(boolean value)
	{
		m_fontStrikeout = value;
	}

	public boolean isFontStrikeout()
	{
		return m_fontStrikeout;
	}

	public void setIsFontUnderlineDefined(boolean value)
	{
		m_fontUnderlineDefined = value;
	}

	public boolean isFontUnderlineDefined()
	{
		return m_fontUnderlineDefined;
	}

	public void setIsFontSizeDefined(boolean value)
	{
		m_fontSizeDefined = value;
	}

	public boolean isFontSizeDefined()
	{
		return m_fontSizeDefined;
	}

	public void setFontSizeTwips(int value)
	{
		m_fontSizeTwips = value;
	}

	public int getFontSizeTwips()
	{
		return m_fontSizeTwips;
	}

	/**
	 * Converts at 20 twips per point and adds 0.5 before the int cast to round: 10.5 pt gives 210
	 * + 0.5 and stores 210, and 10.53 pt gives 210.6 + 0.5 = 211.1 and stores 211. The cast
	 * truncates toward zero, so this rounding only holds for non-negative sizes.
	 */
	public void setFontSizePoints(double dbPoints)
	{
		setFontSizeTwips((int)(20 * dbPoints + 0.5));
	}

	public void setFontUnderline(short value)
	{
		m_fontUnderline = value;
	}

	public short getFontUnderline()
	{
		return m_fontUnderline;
	}

	public void setIsFontColorDefined(boolean value)
	{
		m_fontColorDefined = value;
	}

	public boolean isFontColorDefined()
	{
		return m_fontColorDefined;
	}

	public void setFontColor(int value)
	{
		m_fontColor = value;
	}

	public int getFontColor()
	{
		return m_fontColor;
	}

	public void setIsBorderDefined(boolean value)
	{
		m_borderDefined = value;
	}

	public boolean isBorderDefined()
	{
		return m_borderDefined;
	}

	public void setIsTopBorderDefined(boolean value)
	{
		m_topBorderDefined = value;
	}

	public boolean isTopBorderDefined()
	{
		return m_topBorderDefined;
	}

	public void setIsLeftBorderDefined(boolean value)
	{
		m_leftBorderDefined = value;
	}

	public boolean isLeftBorderDefined()
	{
		return m_leftBorderDefined;
	}

	public void setIsBottomBorderDefined(boolean value)
	{
		m_bottomBorderDefined = value;
	}

	public boolean isBottomBorderDefined()
	{
		return m_bottomBorderDefined;
	}

	public void setIsRightBorderDefined(boolean value)
	{
		m_rightBorderDefined = value;
	}

	public boolean isRightBorderDefined()
	{
		return m_rightBorderDefined;
	}

	public void setIsPatternDefined(boolean value)
	{
		m_patternDefined = value;
	}

	public boolean isPatternDefined()
	{
		return m_patternDefined;
	}

	public void setIsFillPatternDefined(boolean value)
	{
		m_fillPatternDefined = value;
	}

	public boolean isFillPatternDefined()
	{
		return m_fillPatternDefined;
	}

	public void setIsPatternFGDefined(boolean value)
	{
		m_patternFGDefined = value;
	}

	public boolean isPatternFGDefined()
	{
		return m_patternFGDefined;
	}

	public void setIsPatternBGDefined(boolean value)
	{
		m_patternBGDefined = value;
	}

	public boolean isPatternBGDefined()
	{
		return m_patternBGDefined;
	}

	public void setFillPattern(byte value)
	{
		m_fillPattern = value;
	}

	public byte getFillPattern()
	{
		return m_fillPattern;
	}

	/**
	 * Stored by reference; getCellFormat reads its palette index, so it must not be null while the
	 * pattern and foreground flags are set.
	 */
	public void setFGColor(ColorRef value)
	{
		m_fgColor = value;
	}

	public ColorRef getFGColor()
	{
		return m_fgColor;
	}

	public void setBGColor(ColorRef value)
	{
		m_bgColor = value;
	}

	public ColorRef getBGColor()
	{
		return m_bgColor;
	}

	public void setIsProtectDefined(boolean value)
	{
		m_protectDefined = value;
	}

	public boolean isProtectDefined()
	{
		return m_protectDefined;
	}

	public void setIsLocked(boolean value)
	{
		m_locked = value;
	}

	public boolean isLocked()
	{
		return m_locked;
	}

	public void setIsHidden(boolean value)
	{
		m_hidden = value;
	}

	public boolean isHidden()
	{
		return m_hidden;
	}

	public void setIsLockedDefined(boolean value)
	{
		m_lockedDefined = value;
	}

	public boolean isLockedDefined()
	{
		return m_lockedDefined;
	}

	public void setIsHiddenDefined(boolean value)
	{
		m_hiddenDefined = value;
	}

	public boolean isHiddenDefined()
	{
		return m_hiddenDefined;
	}

	/**
	 * Builds a fresh CellFormat for the book and copies into it only those attributes whose group
	 * flag and own flag are set, leaving the rest undefined. The book lock is taken before the
	 * build and released after it; any Throwable inside the try stops the build at that point, and
	 * the partly filled format is still returned.
	 */
	public CellFormat getCellFormat()
	{
		Book book = getBook();
		book.getLock();
		CellFormat cfResult = new CellFormat(book);
		try 
		{
			cfResult.setUndefinedAlwaysAllowed(true);

			// Value Format
			Palette cmap = book.getPalette();

			if (isValueFormatDefined())
				cfResult.setValueFormat(getValueFormat());

			// Font
			if (isFontDefined())
			{
				FontAttributes fmtFont = cfResult.getFontFormat();

				if (isFontSizeDefined())
					fmtFont.setSizeTwips(getFontSizeTwips());

				// Italic and bold need the font-style group flag in addition to their own flags,
				// while size, strikeout, underline and color need only the font flag and their
				// own.
				if (isFontStyleDefined())
				{
					if (isFontItalicDefined())
						fmtFont.setItalic(isFontItalic());
					if (isFontBoldDefined())
						fmtFont.setBold(isFontBold());
				}
				if (isFontStrikeoutDefined())
					cfResult.setFontStrikeout(isFontStrikeout());
				if (isFontUnderlineDefined())
					cfResult.setFontUnderline(getFontUnderline() != 0);
				// The stored index is resolved through the book's palette: for index 10 the result
				// is a ColorRef built from the palette's RGB for entry 10, together with the index
				// 10.
				if (isFontColorDefined())
					fmtFont.setColor(new ColorRef(cmap.getRGB(getFontColor()), getFontColor()));
			}

			// Alignment
			if (isAlignDefined())
			{
				// align() is cast to AlignmentFormat to reach its setters; the indent, justify and
				// shrink-to-fit flags are not read in this block.
				AlignmentFormat fmtAlign = (AlignmentFormat)cfResult.align();

				if (isHAlignDefined())
					fmtAlign.setHorizontalAlignment((short)getHAlignment());
				if (isVAlignDefined())
					fmtAlign.setVerticalAlignment((short)getVAlignment());
				if (isWrapDefined())
					fmtAlign.setWordWrap(isWrap());
				if (isRotateDefined())
					fmtAlign.setRotation((short)getRotation());
			}

			// Border
			if (isBorderDefined())
			{
				CellBorder b = getBorder();

				// Each defined side writes its style, narrowed to short, and the RGB that the
				// palette holds for that side's color index; a side whose flag is false keeps the
				// CellFormat default.
				if (isTopBorderDefined())
				{
					cfResult.getBorderFormat().setStyle(BorderFormat.eBorderTop, (short)b.m_nTopStyle);
					cfResult.getBorderFormat().setColor(BorderFormat.eBorderTop, cmap.getRGB(b.m_nTopColor.getIndex()));
				}
				if (isLeftBorderDefined())
				{
					cfResult.getBorderFormat().setStyle(BorderFormat.eBorderLeft, (short)b.m_nLeftStyle);
					cfResult.getBorderFormat().setColor(BorderFormat.eBorderLeft, cmap.getRGB(b.m_nLeftColor.getIndex()));
				}
				if (isBottomBorderDefined())
				{
					cfResult.getBorderFormat().setStyle(BorderFormat.eBorderBottom, (short)b.m_nBottomStyle);
					cfResult.getBorderFormat().setColor(BorderFormat.eBorderBottom, cmap.getRGB(b.m_nBottomColor.getIndex()));
				}
				if (isRightBorderDefined())
				{
					cfResult.getBorderFormat().setStyle(BorderFormat.eBorderRight, (short)b.m_nRightStyle);
					cfResult.getBorderFormat().setColor(BorderFormat.eBorderRight, cmap.getRGB(b.m_nRightColor.getIndex()));
				}
			}

			// Patterns
			if (isPatternDefined() && isFillPatternDefined())
				cfResult.setPattern((short)getFillPattern());
			// The RGB from the palette and the ColorRef itself are both passed on.
			if (isPatternDefined() && isPatternFGDefined())
			{
				cfResult.setPatternFG(cmap.getRGB(getFGColor().getIndex()));
				cfResult.setFG(getFGColor());
			}
			if (isPatternDefined() && isPatternBGDefined())
			{
				cfResult.setPatternBG(cmap.getRGB(getBGColor().getIndex()));
				cfResult.setBG(getBGColor());
			}

			// Protection
			if (isProtectDefined())
			{
				// Locked and hidden are each applied only when their own flag is set as well as
				// the protect group flag.
				ShapeProtection fmtProtect = cfResult.protection();

				if (isLockedDefined())
					fmtProtect.setLocked(isLocked());
				if (isHiddenDefined())
					fmtProtect.setHidden(isHidden());
			}

			if(isPivotRangeButton())
			{
				cfResult.setPivotRangeButton(true);
			}
		}
		catch (Throwable e)
		{
			// any failure leaves the format as built so far
		}
		// This is reached both after normal completion and after any caught Throwable, so the lock
		// is released on every path out of the try block.
		book.releaseLock();
		return cfResult;
	}

	/**
	 * Marks alignment and rotation as defined and sets rotation to the no-orientation value, so
	 * getCellFormat writes that rotation explicitly instead of leaving it undefined.
	 */
	public void clearOrientation()
	{
		setIsAlignDefined(true);
		setIsRotateDefined(true);
		setRotation(com.mirafen.ss.CellFormatting.eOrientationNone.getValue());
	}

	/**
	 * Adds nothing to ObjectBase's string form.
	 */
	public String toString()
	{
		return super.toString();
	}
}
