package com.mirafen.paint;

/**
 * The borders of a format as palette indexes: for the top, left, bottom and right edges and the
 * diagonal, a line style (0 for none) and a color index, and which diagonals are drawn.
 */
public class BorderData {

	public int m_nTopStyle;
	public int m_nTopColor;
	public int m_nLeftStyle;
	public int m_nLeftColor;
	public int m_nBottomStyle;
	public int m_nBottomColor;
	public int m_nRightStyle;
	public int m_nRightColor;
	public int m_nDiagonalStyle;
	public int m_nDiagonalColor;
	public boolean m_bDiagonalUp;
	public boolean m_bDiagonalDown;

	/**
	 * Sets the styles and colors of the four sides and the diagonal, and which diagonals are
	 * drawn.
	 */
	public void set(short leftStyle, short topStyle, short rightStyle, short bottomStyle, short diagonalStyle,
			int leftColor, int topColor, int rightColor, int bottomColor, int diagonalColor,
			boolean diagonalUp, boolean diagonalDown) {
		m_nLeftStyle = leftStyle;
		m_nTopStyle = topStyle;
		m_nRightStyle = rightStyle;
		m_nBottomStyle = bottomStyle;
		m_nDiagonalStyle = diagonalStyle;
		m_nLeftColor = leftColor;
		m_nTopColor = topColor;
		m_nRightColor = rightColor;
		m_nBottomColor = bottomColor;
		m_nDiagonalColor = diagonalColor;
		m_bDiagonalUp = diagonalUp;
		m_bDiagonalDown = diagonalDown;
	}

	public void copy(BorderData other) {
		m_nTopStyle = other.m_nTopStyle;
		m_nTopColor = other.m_nTopColor;
		m_nLeftStyle = other.m_nLeftStyle;
		m_nLeftColor = other.m_nLeftColor;
		m_nBottomStyle = other.m_nBottomStyle;
		m_nBottomColor = other.m_nBottomColor;
		m_nRightStyle = other.m_nRightStyle;
		m_nRightColor = other.m_nRightColor;
		m_nDiagonalStyle = other.m_nDiagonalStyle;
		m_nDiagonalColor = other.m_nDiagonalColor;
		m_bDiagonalUp = other.m_bDiagonalUp;
		m_bDiagonalDown = other.m_bDiagonalDown;
	}

	public boolean equals(Object o) {
		if (!(o instanceof BorderData)) {
			return false;
		}
		BorderData b = (BorderData) o;
		return m_nTopStyle == b.m_nTopStyle && m_nTopColor == b.m_nTopColor
				&& m_nLeftStyle == b.m_nLeftStyle && m_nLeftColor == b.m_nLeftColor
				&& m_nBottomStyle == b.m_nBottomStyle && m_nBottomColor == b.m_nBottomColor
				&& m_nRightStyle == b.m_nRightStyle && m_nRightColor == b.m_nRightColor
				&& m_nDiagonalStyle == b.m_nDiagonalStyle && m_nDiagonalColor == b.m_nDiagonalColor
				&& m_bDiagonalUp == b.m_bDiagonalUp && m_bDiagonalDown == b.m_bDiagonalDown;
	}

	public int hashCode() {
		return ((m_nTopStyle * 31 + m_nLeftStyle) * 31 + m_nBottomStyle) * 31 + m_nRightStyle;
	}
}
