package com.mirafen;

import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontFormat;
import com.mirafen.paint.FontStyleSpec;
import com.mirafen.paint.PaintAlignment;
import com.mirafen.spreadsheet.CellFormatSpec;
import com.mirafen.spreadsheet.UnderlineStyles;

/**
 * The format of cells as the users of a View see it: fonts, alignment, pattern and protection. It
 * wraps the format of the workbook, which View.getCellFormat fills and View.setCellFormat applies;
 * only the properties set through it are applied.
 */
public class CellFormat {

	private final com.mirafen.ss.CellFormat format;

	public CellFormat(com.mirafen.ss.CellFormat format) {
		this.format = format;
	}

	/** The format of the workbook that this one wraps. */
	public com.mirafen.ss.CellFormat getFormat() {
		return format;
	}

	private FontFormat font() {
		return format.getFontFormat();
	}

	public boolean isLocked() {
		return format.isLocked();
	}

	public void setLocked(boolean locked) {
		format.setLocked(locked);
	}

	public boolean isProtectionLocked() {
		return format.isLocked();
	}

	public boolean isProtectionHidden() {
		return format.isHidden();
	}

	public void setProtection(boolean locked, boolean hidden) {
		format.setLocked(locked);
		format.setHidden(hidden);
	}

	/** A font with the font settings that this format defines, as a run of rich text takes it. */
	public Font getFont() {
		Font result = new Font();
		font().get(result);
		return result;
	}

	public boolean isFontBold() {
		return font().isBold();
	}

	public void setFontBold(boolean bold) {
		font().setBold(bold);
	}

	public boolean isFontItalic() {
		return font().isItalic();
	}

	public void setFontItalic(boolean italic) {
		font().setItalic(italic);
	}

	public boolean isFontStrikeout() {
		return font().isStrikethrough();
	}

	public void setFontStrikeout(boolean strikeout) {
		font().setStrikethrough(strikeout);
	}

	public String getFontName() {
		return font().getName();
	}

	public void setFontName(String name) {
		font().setName(name);
	}

	public double getFontSizeInPoints() {
		return font().getSizePoints();
	}

	public void setFontSizeInPoints(double points) throws CellException {
		font().setSizePoints(points);
	}

	/** The underline style: 0 none, 1 single, 2 double, 33 single and 34 double accounting. */
	public int getFontUnderline() {
		return font().getUnderline().getValue();
	}

	public void setFontUnderline(short style) {
		FontStyleSpec.EUnderline underline;
		switch (style) {
		case 1:
			underline = FontStyleSpec.eUnderlineSingle;
			break;
		case 2:
			underline = FontStyleSpec.eUnderlineDouble;
			break;
		case 33:
			underline = UnderlineStyles.eUnderlineSingleAccounting;
			break;
		case 34:
			underline = UnderlineStyles.eUnderlineDoubleAccounting;
			break;
		default:
			underline = FontStyleSpec.eUnderlineNone;
			break;
		}
		font().setUnderline(underline);
	}

	/** The font color as a color value: a palette index, or an RGB value with its alpha byte set. */
	public int getFontColor() {
		return font().getColor().toColorValue();
	}

	/** Sets the font color to the RGB value. */
	public void setFontColor(int rgb) {
		font().setColor(new ColorRef(rgb, false));
	}

	/**
	 * The horizontal alignment: 0 general, 1 left, 2 center, 3 right, 4 fill, 5 justify, 6 center
	 * across cells, 7 distributed.
	 */
	public short getHorizontalAlignment() {
		return format.align().getHorizontalAlignment().getValue();
	}

	public void setHorizontalAlignment(short alignment) {
		PaintAlignment.EHorizontal[] all = { CellFormatSpec.eHorizontalGeneral, PaintAlignment.eHorizontalLeft,
				PaintAlignment.eHorizontalCenter, PaintAlignment.eHorizontalRight, CellFormatSpec.eHorizontalFill,
				PaintAlignment.eHorizontalJustify, CellFormatSpec.eHorizontalCenterAcrossCells,
				PaintAlignment.eHorizontalDistributed };
		for (PaintAlignment.EHorizontal h : all) {
			if (h.getValue() == alignment) {
				format.align().setHorizontalAlignment(h);
				return;
			}
		}
		throw new IllegalArgumentException("horizontal alignment " + alignment);
	}

	/** The vertical alignment: 0 top, 1 center, 2 bottom, 3 justify, 4 distributed. */
	public short getVerticalAlignment() {
		return format.align().getVerticalAlignment().getValue();
	}

	public void setVerticalAlignment(short alignment) {
		PaintAlignment.EVertical[] all = { PaintAlignment.eVerticalTop, PaintAlignment.eVerticalCenter,
				PaintAlignment.eVerticalBottom, PaintAlignment.eVerticalJustify, PaintAlignment.eVerticalDistributed };
		for (PaintAlignment.EVertical v : all) {
			if (v.getValue() == alignment) {
				format.align().setVerticalAlignment(v);
				return;
			}
		}
		throw new IllegalArgumentException("vertical alignment " + alignment);
	}

	/** Sets the fill pattern, 0 for none and 1 for solid. */
	public void setPattern(short pattern) {
		format.setPattern(pattern);
	}

	/** The number format's text, such as 0.00% or General. */
	public String getValueFormat() {
		return format.getValueFormat();
	}

	public void setValueFormat(String valueFormat) throws CellException {
		format.setValueFormat(valueFormat);
	}

	public boolean isWordWrap() {
		return format.isWordWrap();
	}

	public void setWordWrap(boolean wordWrap) {
		format.setWordWrap(wordWrap);
	}

	/** The fill's foreground color as an RGB value. */
	public int getPatternFG() {
		return format.getPatternFG();
	}

	public void setPatternFG(int rgb) {
		format.setPatternFG(rgb);
	}
}
