/*
 * Holds one cell format: font, value format, validation rule, alignment, border, fill pattern and
 * colors, protection flags, and six use flags that mark which groups the format sets. compare and
 * sharedCopy let formats be matched and copied, either within one book or between books. Between
 * books, sharedCopy maps shared objects, the hyperlink and parent formats, and palette colors into
 * the destination book. mergeFrom overlays only the groups whose use flags are set. The alignment
 * and indent setters keep those two values consistent, and transient marks and flags serve format
 * scans and format changes.
 */
package com.mirafen.ss;

import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.SharedFormatBase;

public class SharedCellFormat extends SharedFormatBase
{
	
	@Override
	public Copyable sharedNewInstance(ComputeContext cc) {
		// Gives a format whose border is allocated and whose two colors have index 0; every other
		// field keeps its Java default.
		return new SharedCellFormat();
	}

	/**
	 * The parent matches when this format is its own parent or is the destination copy of the
	 * other format's parent. Between books, colors are compared by RGB: this format's index is
	 * looked up in the destination palette and the other's in the source palette, so index 5 and
	 * index 12 match if both give the same RGB. sharedFlags and sharedIndex take no part in the
	 * comparison.
	 */
	@Override
	public int compare(CopySource oth, ComputeContext obj) {
		// Returns 0 when the formats match and 1 otherwise, never a negative value, so it acts as
		// an equality test and not an ordering. A null obj counts as a copy within one book.
		CopyInfo ci = (CopyInfo) obj;
		// initialize
		SharedCellFormat oth_ = (SharedCellFormat) oth;
		// Between books, font, value format, rule and hyperlink format are matched with equals.
		// Within one book they must be the very same objects, and copyKey must match too.
		boolean b_disample = ci != null && ci.isCopyBetweenBooks();
		// True when both hyperlink formats are null or are equal. Outside a copy between books it
		// is false, but then the identity branch is taken and it is not read.
		boolean b_pointToSameHyperlinks = b_disample &&
				((m_hyperlinkFollowedFormat == null && oth_.m_hyperlinkFollowedFormat == null) ||
				(m_hyperlinkFollowedFormat != null && oth_.m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat.equals(oth_.m_hyperlinkFollowedFormat)));
		// exec 
		return ((b_disample
				? m_font.equals(oth_.m_font) &&
					b_pointToSameHyperlinks &&
					m_valueFormat.equals(oth_.m_valueFormat) &&
					validationRule.equals(oth_.validationRule)
				: m_font == oth_.m_font &&
					m_hyperlinkFollowedFormat == oth_.m_hyperlinkFollowedFormat &&
					m_valueFormat == oth_.m_valueFormat &&
					validationRule == oth_.validationRule && copyKey == oth_.copyKey) &&
			m_bLocked == oth_.m_bLocked &&
			m_bHidden == oth_.m_bHidden &&
			m_bShrinkToFit == oth_.m_bShrinkToFit && boolFlag == oth_.boolFlag &&
			keepFlag == oth_.keepFlag && (parentFormat == this || parentFormat == Helpers.getDstCopy(oth_.parentFormat, obj)) &&
			m_bWrap == oth_.m_bWrap && m_isPivotRangeButton == oth_.m_isPivotRangeButton && horizontalAlignment == oth_.horizontalAlignment &&
			indent == oth_.indent && m_eVAlignment == oth_.m_eVAlignment &&
			m_eOrientation == oth_.m_eOrientation && m_eReadingOrder == oth_.m_eReadingOrder &&
			m_bMergeCells == oth_.m_bMergeCells && m_bUseFormat == oth_.m_bUseFormat &&
			m_bUseFont == oth_.m_bUseFont && m_bUseAlignmentAndWrap == oth_.m_bUseAlignmentAndWrap &&
			m_bUseBorder == oth_.m_bUseBorder && m_bUsePattern == oth_.m_bUsePattern &&
			m_bUseLockedAndHidden == oth_.m_bUseLockedAndHidden && m_nFillPattern == oth_.m_nFillPattern &&
			(b_disample
				? ci.getDstBook().getPalette().getRGB(m_nFGColor.getIndex()) == ci.getSrcBook().getPalette().getRGB(oth_.m_nFGColor.getIndex()) &&
					ci.getDstBook().getPalette().getRGB(m_nBGColor.getIndex()) == ci.getSrcBook().getPalette().getRGB(oth_.m_nBGColor.getIndex())
				: m_nFGColor.equals(oth_.m_nFGColor) && m_nBGColor.equals(oth_.m_nBGColor)) &&
			m_border.equals(oth_.m_border) && gradientStyle == oth_.gradientStyle && gradientVar == oth_.gradientVar) ? 0 : 1;
	}

	/**
	 * Copies every field from oth. Between books the parent is replaced by its destination copy, so
	 * it points into the target rather than the source; within one book it stays the same format.
	 */
	@Override
	public void sharedCopy(CopySource oth, ComputeContext obj) {
		// initialize
		SharedCellFormat oldFormat = (SharedCellFormat) oth;
		// obj must be a CopyInfo that is not null, because isCopyBetweenBooks is called on it
		// below without a check.
		CopyInfo ci = (CopyInfo) obj;
		// copy
		// regular
		m_font = oldFormat.m_font;
		// The hyperlink format, like the parent further down, is swapped for its destination copy
		// only between books; a null stays null.
		m_hyperlinkFollowedFormat = oldFormat.m_hyperlinkFollowedFormat != null && ci.isCopyBetweenBooks() ? (SharedCellFormat) oldFormat.m_hyperlinkFollowedFormat.getDstCopy(obj) : oldFormat.m_hyperlinkFollowedFormat;
		m_valueFormat = oldFormat.m_valueFormat;
		validationRule = oldFormat.validationRule;
		copyKey = oldFormat.copyKey;
		m_nFillPattern = oldFormat.m_nFillPattern;
		gradientStyle = oldFormat.gradientStyle;
		gradientVar = oldFormat.gradientVar;
		// deep
		m_nFGColor = oldFormat.m_nFGColor.clone();
		// Colors go through clone(), unlike the font, value format and rule references above,
		// which stay shared until they are remapped.
		m_nBGColor = oldFormat.m_nBGColor.clone();
		// shallow
		horizontalAlignment = oldFormat.horizontalAlignment;
		indent = oldFormat.indent;
		m_eVAlignment = oldFormat.m_eVAlignment;
		m_eOrientation = oldFormat.m_eOrientation;
		m_eReadingOrder = oldFormat.m_eReadingOrder;
		m_bMergeCells = oldFormat.m_bMergeCells;
		// The border is copied into this format's own CellBorder rather than shared, which is why
		// the constructor allocates one.
		m_border.copy(oldFormat.m_border);
		sharedFlags = oldFormat.sharedFlags;
		m_bLocked = oldFormat.m_bLocked;
		m_bHidden = oldFormat.m_bHidden;
		m_bShrinkToFit = oldFormat.m_bShrinkToFit;
		boolFlag = oldFormat.boolFlag;
		keepFlag = oldFormat.keepFlag;
		sharedIndex = oldFormat.sharedIndex;
		//
		parentFormat = oldFormat.parentFormat != null && ci.isCopyBetweenBooks() ? (SharedCellFormat) oldFormat.parentFormat.getDstCopy(obj) : oldFormat.parentFormat;
		//
		m_bWrap = oldFormat.m_bWrap;
		m_isPivotRangeButton = oldFormat.m_isPivotRangeButton;
		m_bUseFormat = oldFormat.m_bUseFormat;
		m_bUseFont = oldFormat.m_bUseFont;
		m_bUseAlignmentAndWrap = oldFormat.m_bUseAlignmentAndWrap;
		m_bUseBorder = oldFormat.m_bUseBorder;
		m_bUsePattern = oldFormat.m_bUsePattern;
		m_bUseLockedAndHidden = oldFormat.m_bUseLockedAndHidden;
		// copying between books: map shared objects and colors into the destination book
		if (ci.isCopyBetweenBooks()) {
			// Each shared object is looked up through the destination book's table with getCopy,
			// given the source table, so the result belongs to the destination book.
			m_font = (Font) ci.getDstBook().m_fonts.getCopy(ci.getSrcBook().m_fonts,
					m_font, ci);
			m_valueFormat = (ValueFormat) ci.getDstBook().m_valFormats.getCopy(
					ci.getSrcBook().m_valFormats, m_valueFormat, ci);
			validationRule = (ValidationRule) ci.getDstBook().m_validationRules
					.getCopy(ci.getSrcBook().m_validationRules, validationRule, ci);
			Palette pa = ci.getDstBook().getPalette();
			Palette pb = ci.getSrcBook().getPalette();
			// A color keeps its index when both palettes hold the same RGB there. Otherwise the
			// destination palette's entry nearest to the source RGB is taken and cast to byte. For
			// example, if source index 10 gives an RGB that destination index 10 lacks,
			// getNearestPaletteIndex picks another index.
			int val = pb.getRGB(m_nFGColor.getIndex());
			if (pa.getRGB(m_nFGColor.getIndex()) != val)
				m_nFGColor = new ColorRef((byte) pa.getNearestPaletteIndex(val, 1));
			val = pb.getRGB(m_nBGColor.getIndex());
			if (pa.getRGB(m_nBGColor.getIndex()) != val)
				m_nBGColor = new ColorRef((byte) pa.getNearestPaletteIndex(val, 0));
		}

		// Both caches are reset so that nothing cached before the copy survives it.
		cachedFormat = null;
		cachedCopy = null;
	}
	
	/**
	 * setIndexFlag and the methods near it read and write usedIndexFlag directly, while
	 * setUsedIndexFlag goes through the base class.
	 */
	public boolean usedIndexFlag;
	public boolean formatFlag;
	//
	short sharedFlags;
	short sharedIndex;
	//
	short copyKey;
	//
	public byte m_nFillPattern;
	/**
	 * Both colors start at index 0, so compare and sharedCopy, which read them without null
	 * checks, always find a value.
	 */
	public ColorRef m_nFGColor = new com.mirafen.paint.ColorRef(0); // Foreground color
	public ColorRef m_nBGColor = new com.mirafen.paint.ColorRef(0); // Background color



	/**
	 * Private so that the setters below can keep it consistent with indent.
	 */
	private short horizontalAlignment;
	private int indent;


	public short m_eVAlignment;
	public short m_eOrientation;
	public short m_eReadingOrder;
	public boolean m_bMergeCells;

	/**
	 * Allocated by the constructor and never replaced here; initialize, sharedCopy and mergeFrom
	 * write into it with set and copy.
	 */
	public com.mirafen.paint.CellBorder m_border;

	public boolean/*bit*/ m_bLocked;
	public boolean/*bit*/ m_bHidden;
	public boolean/*bit*/ m_bShrinkToFit;
	// flags
	boolean boolFlag;
	private boolean keepFlag;
	// --------------------
	public boolean m_bWrap; // Wrap text
	public boolean m_isPivotRangeButton;
	public boolean/*bit*/ m_bUseFormat;
	public boolean/*bit*/ m_bUseFont;
	public boolean/*bit*/ m_bUseAlignmentAndWrap; // Alignment: horizontal, vertical, wrap, orientation
	public boolean/*bit*/ m_bUseBorder;
	public boolean/*bit*/ m_bUsePattern; // color, pattern
	public boolean/*bit*/ m_bUseLockedAndHidden;
	public Font m_font;

	public int gradientStyle, gradientVar;
	/**
	 * May point to this format itself, a case that setUsedIndexFlag skips.
	 */
	public SharedCellFormat m_hyperlinkFollowedFormat;


	
	public boolean isUseLockedAndHidden()
	{
		return m_bUseLockedAndHidden;
	}
	public ValueFormat m_valueFormat;
	transient ValidationRule validationRule;
	/**
	 * compare checks it against the destination copy of the other format's parent, and sharedCopy
	 * remaps it in the same way.
	 */
	SharedCellFormat parentFormat;

	/**
	 * Cleared by sharedCopy. It is transient, so Java serialization does not keep it.
	 */
	transient SharedCellFormat cachedFormat;

	transient SharedCellFormat cachedCopy;

	/**
	 * Marks of a format scan (spreadsheet.CellFormat): the format was compared already, for a
	 * cell or as a row's format; Book.clearFormatMarks clears them before a scan.
	 */
	private transient boolean checked;
	private transient boolean rowChecked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked() {
		checked = true;
	}

	public boolean isRowChecked() {
		return rowChecked;
	}

	public void setRowChecked() {
		rowChecked = true;
	}

	/**
	 * Resets both scan marks. It is package-private, so only code in this package can start a new
	 * scan with it.
	 */
	void clearMarks() {
		checked = false;
		rowChecked = false;
	}

	public byte[] m_extData = null;

	public boolean m_bExtXF = false;

	public boolean IsFirstSymbolApostrophe = false;

	// BEGIN WRAPPERS AROUND PUBLIC FIELDS
	public ValueFormat getValueFormat()
	{
		return m_valueFormat;
	}
	public Font getFont()
	{
		return m_font;
	}
	public boolean isLocked()
	{
		return m_bLocked;
	}
	public boolean isWrap()
	{
		return m_bWrap;
	}
	public short getOrientation()
	{
		return m_eOrientation;
	}
	// END WRAPPERS AROUND PUBLIC FIELDS
	
	public short getHorizontalAlignment()
	{
		return horizontalAlignment;
	}
	
	public int getIndent()
	{
		return indent;
	}
	
	/**
	 * Also marks the hyperlink-followed format as used, but skips it when it is this format so the
	 * call doesn't recurse on itself.
	 */
	@Override
	public void setUsedIndexFlag() {
		super.setUsedIndexFlag();

		if (m_hyperlinkFollowedFormat != null
				&& m_hyperlinkFollowedFormat != this)
			m_hyperlinkFollowedFormat.setUsedIndexFlag();
	}

	/**
	 * Whether a format change has recorded this format's result index since beginApply.
	 */
	public boolean isLegacyNewIndexDefined() {
		// getLegacyNewIndex comes from the base class, and any negative value counts as undefined.
		return getLegacyNewIndex() >= 0;
	}

	/**
	 * Forgets the result index of the last format change, before a new one (FormatApplier).
	 */
	public void beginApply() {
		setUninitializedIndexFlag();
	}

	/**
	 * Resets in the same way as beginApply, so the index recorded during a change doesn't outlast
	 * it.
	 */
	public void endApply() {
		setUninitializedIndexFlag();
	}

	public SharedCellFormat() {
		// The border exists from construction because initialize, sharedCopy and mergeFrom write
		// into it rather than replace it.
		m_border = new com.mirafen.paint.CellBorder();
	}

	/**
	 * Sets fields from the arguments and resets others: the hyperlink format to null, copyKey to 0
	 * and the border to all zeros. sharedIndex is cast to short and both colors to byte, so
	 * out-of-range values wrap; a color of 300 becomes 44. m_bShrinkToFit, the gradient fields and
	 * sharedFlags keep their earlier values.
	 */
	public void initialize(Font font, // Font used by format
			ValueFormat valFormat, // ValueFormat used by format
			ValidationRule validationRule, boolean locked, // write protected?
			boolean hidden, // is formula hidden?
			boolean boolFlag,
			boolean keepFlag,
			int sharedIndex,
			SharedCellFormat parent,
			short horizontalAlignment,
			int indent,
			boolean wrap, // Wrap text
			short verticalAlignment, short orientation, boolean mergeCells,
			short readingOrder,
			boolean used3, boolean used4, boolean used5, boolean used6,
			boolean used7, boolean used8,
			// pattern and colors
			int nFillPattern, int fgColor, int bgColor, boolean/*bit*/ m_isPivotRangeButton) {

		m_font = font;

		m_hyperlinkFollowedFormat = null;

		m_valueFormat = valFormat;
		this.validationRule = validationRule;
		copyKey = 0;

		this.m_bLocked = locked;
		this.m_bHidden = hidden;

		this.boolFlag = boolFlag;
		this.keepFlag = keepFlag;

		this.sharedIndex = (short) sharedIndex;
		this.parentFormat = parent;

		this.horizontalAlignment = horizontalAlignment;
		this.indent = indent;
		this.m_bWrap = wrap;
		this.m_isPivotRangeButton = m_isPivotRangeButton;
		this.m_eVAlignment = verticalAlignment;
		this.m_eOrientation = orientation;
		this.m_bMergeCells = mergeCells;
		this.m_eReadingOrder = readingOrder;
		

		this.m_bUseFormat = used3;
		this.m_bUseFont = used4;
		this.m_bUseAlignmentAndWrap = used5;
		this.m_bUseBorder = used6;
		this.m_bUsePattern = used7;
		this.m_bUseLockedAndHidden = used8;

		m_nFillPattern = (byte) nFillPattern;
		m_nFGColor = new ColorRef((byte) fgColor);
		m_nBGColor = new ColorRef((byte) bgColor);

		m_border.set(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);

	}

	/**
	 * Alignment 0 on rotated text is turned into a value that depends on the orientation: 91 gives
	 * 2, a negative orientation gives 3 and any other non-zero one gives 1. For example, alignment
	 * 0 with orientation 45 returns 1, and a stored non-zero alignment is returned unchanged.
	 */
	short getEffectiveHorizontalAlignment() {
		short alignment = horizontalAlignment;
		// general alignment of rotated text depends on the orientation
		if (alignment == 0 && this.m_eOrientation != 0) {
			if (this.m_eOrientation == 91) {
				alignment = 2;

			} else if (this.m_eOrientation < 0) {
				alignment = 3;

			} else {
				alignment = 1;
			}
		}
		return alignment;
	}

	/**
	 * True only for unrotated text whose alignment is 6 or at most 2, which includes 0, 1, 2 and
	 * any negative value.
	 */
	boolean isGeneralOrLeftAligned() {
		return (this.m_eOrientation == 0)
				&& ((this.horizontalAlignment <= 2) || (this.horizontalAlignment == 6));

	}

	/**
	 * True only for unwrapped, unrotated text with alignment 2, 3 or 6, so alignment 0 never
	 * qualifies.
	 */
	boolean canOverflowToNeighbors() {
		return !this.m_bWrap
				&& (this.m_eOrientation == 0)
				&& ((this.horizontalAlignment == 2)
						|| (this.horizontalAlignment == 3)
						|| (this.horizontalAlignment == 6));
	}

	/**
	 * For each group whose use flag is set in baseFormat, copies that group and turns the same
	 * flag on here. Groups that baseFormat doesn't use keep this format's values, and no flag is
	 * ever cleared. Unlike sharedCopy, the colors are taken by reference, and shrink-to-fit
	 * travels with the alignment group.
	 */
	public void mergeFrom(SharedCellFormat baseFormat) {
		if (baseFormat.m_bUseFormat) {
			this.m_bUseFormat = true;
			this.m_valueFormat = baseFormat.m_valueFormat;
			this.validationRule = baseFormat.validationRule;
			this.copyKey = baseFormat.copyKey;
		}

		if (baseFormat.m_bUseFont) {
			this.m_bUseFont = true;
			this.m_font = baseFormat.m_font;
		}

		if (baseFormat.m_bUseAlignmentAndWrap) {
			this.m_bUseAlignmentAndWrap = true;
			this.m_bWrap = baseFormat.m_bWrap;
			this.horizontalAlignment = baseFormat.horizontalAlignment;
			this.indent = baseFormat.indent;
			this.m_eVAlignment = baseFormat.m_eVAlignment;
			this.m_eOrientation = baseFormat.m_eOrientation;
			this.m_bMergeCells = baseFormat.m_bMergeCells;
			this.m_eReadingOrder = baseFormat.m_eReadingOrder;
			this.m_bShrinkToFit = baseFormat.m_bShrinkToFit;
		}

		if (baseFormat.m_bUseBorder) {
			this.m_bUseBorder = true;
			this.m_border.copy(baseFormat.m_border);
		}

		if (baseFormat.m_bUsePattern) {
			this.m_bUsePattern = true;
			this.m_nFillPattern = baseFormat.m_nFillPattern;
			this.m_nFGColor = baseFormat.m_nFGColor;
			this.m_nBGColor = baseFormat.m_nBGColor;
		}

		if (baseFormat.m_bUseLockedAndHidden) {
			this.m_bUseLockedAndHidden = true;
			this.m_bLocked = baseFormat.m_bLocked;
			this.m_bHidden = baseFormat.m_bHidden;
		}
	}

	public void setFont(Font font) {
		this.m_font = font;
	}

	/**
	 * Any alignment other than 1 or 3 resets indent to 0; for example, setting 7 after
	 * setIndent(2) leaves indent at 0.
	 */
	public void setHorizontalAlignment(short horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;

		if (this.horizontalAlignment != 1
				&& this.horizontalAlignment != 3)
			this.indent = 0;
	}

	/**
	 * A non-zero indent forces alignment 1 unless the alignment is already 1, 3 or 7, and an
	 * indent of 0 leaves the alignment alone. Alignment 7 keeps its indent here although
	 * setHorizontalAlignment(7) would clear it, so the order of the two calls matters.
	 */
	public void setIndent(int indent) {
		this.indent = indent;

		if (this.indent != 0) {
			if (this.horizontalAlignment != 1
					&& this.horizontalAlignment != 3
					&& this.horizontalAlignment != 7)
				this.horizontalAlignment = 1;
		}
	}

	void assignValueFormat(ValueFormat f) {
		this.m_valueFormat = f;
	}
	
	public void setValidationRule(ValidationRule rule)
	{
		this.validationRule = rule;
	}

	/**
	 * The pattern is cast to byte, and both ColorRef objects are stored by reference, not cloned.
	 */
	public void setPattern(int nfillpattern, ColorRef nfgColor, ColorRef nbgColor) {
		m_nFillPattern = (byte) nfillpattern;
		this.m_nFGColor = nfgColor;
		this.m_nBGColor = nbgColor;
	}
	

	public void setValueFormat(ValueFormat valFormat)
	{
		this.m_valueFormat = valFormat;
	}
	
	

	public ValidationRule getValidationRule() {
		return this.validationRule;
	}

	void clearIndexFlag() {
		this.usedIndexFlag = false;
	}

	final boolean isUsedIndexFlagSet() {
		return this.usedIndexFlag;
	}

	void setIndexFlag() {
		this.usedIndexFlag = true;
	}
	
	void clearFormatFlag() {
		this.formatFlag = false;
	}

	final boolean isFormatFlagSet() {
		return this.formatFlag;
	}

	void setFormatFlag() {
		this.formatFlag = true;
	}

	public boolean isKeepFlag() {
		return this.keepFlag;
	}

	void setKeepFlag(boolean value) {
		this.keepFlag = value;
	}
}
