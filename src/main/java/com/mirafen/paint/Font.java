package com.mirafen.paint;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A font of the workbook: face name, height in twips (twentieths of a point), style flags and
 * color. The group, when there is one, gives the locale that the local sans serif and the height
 * adjustment follow. A book keeps its fonts in a shared table, which drops the fonts that no
 * format marks used (setUsed) when it is compacted.
 */
public class Font extends ArrayUtil implements Cloneable {

	/** The face that the platform maps to the sans serif font of the user's locale. */
	public static final String LOCAL_SANS_SERIF = "SansSerif";

	public String m_name = LOCAL_SANS_SERIF;
	public int m_nHeight = 200;
	public boolean m_bBold;
	public boolean m_bItalic;
	public boolean m_bUnderline;
	public int m_iUnderline;
	public boolean m_bStrikeout;
	public boolean m_bOutline;
	public boolean m_bShadow;
	public boolean m_bSubscript;
	public boolean m_bSuperscript;
	public int m_iCharSet;
	public int m_iFamily;
	public String m_scheme;
	/** Set on fonts of the book's table that no cell may take. */
	public boolean m_bNeverEverUse;
	public ColorRef m_color = new ColorRef(0);

	public Font() {
	}

	/** The default font of the group's locale; a null group gives the plain default. */
	public Font(CellGroup group) {
		m_nHeight = adjustHeight(m_nHeight, group != null ? group.getUILocale() : 0);
	}

	/** The default font of the adapter's locale; an adapter not joined to a group yet gives the plain default. */
	public Font(ViewAdapter adapter) {
		m_nHeight = adjustHeight(m_nHeight, adapter != null && adapter.getGroup() != null ? adapter.getUILocale() : 0);
	}

	public Font(Font other) {
		copy(other);
	}

	public Font(String name, int height, boolean bold, boolean italic) {
		setFont(height, name, bold, italic);
	}

	public Font(CellGroup group, String name, int height, boolean bold, boolean italic) {
		setFont(height, name, bold, italic);
	}

	/** A font of the locale's sans serif face; without a group or adapter, the default locale's. */
	public static Font getLocalSansSerif(CellGroup group, int height, boolean bold, boolean italic) {
		return new Font(LOCAL_SANS_SERIF, adjustHeight(height, group != null ? group.getUILocale() : 0), bold, italic);
	}

	public static Font getLocalSansSerif(ViewAdapter adapter, int height, boolean bold, boolean italic) {
		return new Font(LOCAL_SANS_SERIF, adjustHeight(height, adapter != null ? adapter.getUILocale() : 0), bold, italic);
	}

	public static int adjustHeight(int height, CellGroup group) {
		return adjustHeight(height, group.getUILocale());
	}

	/**
	 * The height of a user interface font for the locale: the ideographs of Chinese, Japanese and
	 * Korean need at least 9 points to stay legible, so smaller heights are raised to 180 twips.
	 */
	public static int adjustHeight(int height, int locale) {
		switch (locale & 0x3ff) {
		case 0x04: // Chinese
		case 0x11: // Japanese
		case 0x12: // Korean
			return Math.max(height, 180);
		default:
			return height;
		}
	}

	public void setFont(int height, String name, boolean bold, boolean italic) {
		m_nHeight = height;
		m_name = name;
		m_bBold = bold;
		m_bItalic = italic;
	}

	/** Sets every attribute but the color; height in twips. */
	public void setFont(int height, boolean bold, boolean italic, boolean underline, boolean strikeout,
			boolean outline, boolean shadow, int charSet, String name, int family) {
		setFont(height, name, bold, italic);
		m_bUnderline = underline;
		m_bStrikeout = strikeout;
		m_bOutline = outline;
		m_bShadow = shadow;
		m_iCharSet = charSet;
		m_iFamily = family;
	}

	public void copy(Font other) {
		m_name = other.m_name;
		m_nHeight = other.m_nHeight;
		m_bBold = other.m_bBold;
		m_bItalic = other.m_bItalic;
		m_bUnderline = other.m_bUnderline;
		m_iUnderline = other.m_iUnderline;
		m_bStrikeout = other.m_bStrikeout;
		m_bOutline = other.m_bOutline;
		m_bShadow = other.m_bShadow;
		m_bSubscript = other.m_bSubscript;
		m_bSuperscript = other.m_bSuperscript;
		m_iCharSet = other.m_iCharSet;
		m_iFamily = other.m_iFamily;
		m_scheme = other.m_scheme;
		m_color = other.m_color == null ? null : new ColorRef(other.m_color);
	}

	public Font clone(ComputeContext context) {
		return new Font(this);
	}

	public Copyable newInstance(ComputeContext context) {
		return new Font();
	}

	public void copy(CopySource source, ComputeContext context) {
		copy((Font) source);
	}

	/**
	 * Marks this font used in its book's font table, so that compacting the table keeps it.
	 */
	public void setUsed() {
		setUsedIndexFlag();
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void setFontName(String name) {
		m_name = name;
	}

	/** The height in twips. */
	public int getHeight() {
		return m_nHeight;
	}

	/** Sets the height in twips. */
	public void setSize(int height) {
		m_nHeight = height;
	}

	public boolean getBold() {
		return m_bBold;
	}

	public void setBold(boolean bold) {
		m_bBold = bold;
	}

	public boolean getItalic() {
		return m_bItalic;
	}

	public void setItalic(boolean italic) {
		m_bItalic = italic;
	}

	public boolean getUnderline() {
		return m_bUnderline;
	}

	public void setUnderline(boolean underline) {
		m_bUnderline = underline;
	}

	public boolean getStrikeout() {
		return m_bStrikeout;
	}

	public void setStrikeout(boolean strikeout) {
		m_bStrikeout = strikeout;
	}

	public int getCharSet() {
		return m_iCharSet;
	}

	public void setCharSet(int charSet) {
		m_iCharSet = charSet;
	}

	public ColorRef getColor() {
		return m_color;
	}

	public void setColor(ColorRef color) {
		m_color = color;
	}

	/** 0 when the other font looks the same as this one, 1 when it differs. */
	public int compare(Font other) {
		return equals(other) ? 0 : 1;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Font)) {
			return false;
		}
		Font f = (Font) o;
		return m_nHeight == f.m_nHeight && m_bBold == f.m_bBold && m_bItalic == f.m_bItalic
				&& m_bUnderline == f.m_bUnderline && m_iUnderline == f.m_iUnderline
				&& m_bStrikeout == f.m_bStrikeout && m_bOutline == f.m_bOutline && m_bShadow == f.m_bShadow
				&& m_bSubscript == f.m_bSubscript && m_bSuperscript == f.m_bSuperscript
				&& m_iCharSet == f.m_iCharSet && m_iFamily == f.m_iFamily
				&& (m_name == null ? f.m_name == null : m_name.equalsIgnoreCase(f.m_name))
				&& (m_scheme == null ? f.m_scheme == null : m_scheme.equals(f.m_scheme))
				&& (m_color == null ? f.m_color == null : m_color.equals(f.m_color));
	}

	public int hashCode() {
		int h = m_name == null ? 0 : m_name.toLowerCase().hashCode();
		h = h * 31 + m_nHeight;
		h = h * 31 + (m_bBold ? 1 : 0) + (m_bItalic ? 2 : 0) + (m_bUnderline ? 4 : 0) + (m_bStrikeout ? 8 : 0);
		return h * 31 + (m_color == null ? 0 : m_color.hashCode());
	}

	public String toString() {
		return m_name + " " + m_nHeight / 20.0 + "pt" + (m_bBold ? " bold" : "") + (m_bItalic ? " italic" : "");
	}
}
