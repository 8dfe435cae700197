/*
 * Holds a cell format's borders in the fields of CellBorderInfo and sets, copies, compares and
 * draws them. set and copy give every edge its own ColorRef. equals compares styles, colors and
 * diagonal flags, and draw hands each edge's style and palette index to BorderGrid.drawLine.
 */
package com.mirafen.paint;

/**
 * The borders of a cell format, with the operations that set, copy and compare them.
 */
public class CellBorder extends CellBorderInfo {


	/** Sets each edge's style and color, the colors given as palette indexes. */
	public void set(int topStyle, int topColor, int leftStyle, int leftColor, int bottomStyle, int bottomColor,
			int rightStyle, int rightColor, int diagonalStyle, int diagonalColor, boolean diagonalUp,
			boolean diagonalDown) {
		m_nTopStyle = topStyle;
		// Each color becomes a new index-only ColorRef, so only the palette index is kept.
		m_nTopColor = new ColorRef(topColor);
		m_nLeftStyle = leftStyle;
		m_nLeftColor = new ColorRef(leftColor);
		m_nBottomStyle = bottomStyle;
		m_nBottomColor = new ColorRef(bottomColor);
		m_nRightStyle = rightStyle;
		m_nRightColor = new ColorRef(rightColor);
		m_nDiagonalStyle = diagonalStyle;
		m_nDiagonalColor = new ColorRef(diagonalColor);
		m_bDiagonalUp = diagonalUp;
		m_bDiagonalDown = diagonalDown;
	}

	/** Takes the borders of the other; the colors are copied, not shared. */
	public void copy(CellBorder other) {
		m_nTopStyle = other.m_nTopStyle;
		// Colors are rebuilt through the ColorRef copy constructor, so a later setIndex or setRGB
		// on one border's color leaves the other border unchanged.
		m_nTopColor = new ColorRef(other.m_nTopColor);
		m_nLeftStyle = other.m_nLeftStyle;
		m_nLeftColor = new ColorRef(other.m_nLeftColor);
		m_nBottomStyle = other.m_nBottomStyle;
		m_nBottomColor = new ColorRef(other.m_nBottomColor);
		m_nRightStyle = other.m_nRightStyle;
		m_nRightColor = new ColorRef(other.m_nRightColor);
		m_nDiagonalStyle = other.m_nDiagonalStyle;
		m_nDiagonalColor = new ColorRef(other.m_nDiagonalColor);
		m_bDiagonalUp = other.m_bDiagonalUp;
		m_bDiagonalDown = other.m_bDiagonalDown;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CellBorder)) {
			return false;
		}
		CellBorder b = (CellBorder) o;
		// ColorRef.equals decides the colors: index-only colors match by index, others by RGB and
		// index together.
		return m_nTopStyle == b.m_nTopStyle && m_nTopColor.equals(b.m_nTopColor)
				&& m_nLeftStyle == b.m_nLeftStyle && m_nLeftColor.equals(b.m_nLeftColor)
				&& m_nBottomStyle == b.m_nBottomStyle && m_nBottomColor.equals(b.m_nBottomColor)
				&& m_nRightStyle == b.m_nRightStyle && m_nRightColor.equals(b.m_nRightColor)
				&& m_nDiagonalStyle == b.m_nDiagonalStyle && m_nDiagonalColor.equals(b.m_nDiagonalColor)
				&& m_bDiagonalUp == b.m_bDiagonalUp && m_bDiagonalDown == b.m_bDiagonalDown;
	}

	public int hashCode() {
		// Only the four edge styles feed the hash, so borders that differ only in color or
		// diagonals collide, and equals tells them apart. For example, styles 1, 1, 0, 0 give ((1
		// × 31 + 1) × 31 + 0) × 31 + 0 = 30752.
		return ((m_nTopStyle * 31 + m_nLeftStyle) * 31 + m_nBottomStyle) * 31 + m_nRightStyle;
	}

	/**
	 * Draws the borders around the rectangle from left, top to right, bottom; withDiagonals draws
	 * the diagonals that are set, and withOuter the four edges.
	 */
	public void draw(DeviceContextBase dc, int left, int top, int right, int bottom, boolean withOuter, boolean withDiagonals) {
		// A style of 0 or less draws no line for that edge, and the last drawLine argument is true
		// only for the left and right edges.
		if (withOuter) {
			if (m_nTopStyle > 0) {
				BorderGrid.drawLine(dc, m_nTopStyle, m_nTopColor.getIndex(), left, top, right, top, false);
			}
			if (m_nBottomStyle > 0) {
				BorderGrid.drawLine(dc, m_nBottomStyle, m_nBottomColor.getIndex(), left, bottom, right, bottom, false);
			}
			if (m_nLeftStyle > 0) {
				BorderGrid.drawLine(dc, m_nLeftStyle, m_nLeftColor.getIndex(), left, top, left, bottom, true);
			}
			if (m_nRightStyle > 0) {
				BorderGrid.drawLine(dc, m_nRightStyle, m_nRightColor.getIndex(), right, top, right, bottom, true);
			}
		}
		if (withDiagonals && m_nDiagonalStyle > 0) {
			// The down diagonal runs from top left to bottom right and the up diagonal from bottom
			// left to top right, and both are drawn when both flags are set.
			if (m_bDiagonalDown) {
				BorderGrid.drawLine(dc, m_nDiagonalStyle, m_nDiagonalColor.getIndex(), left, top, right, bottom, false);
			}
			if (m_bDiagonalUp) {
				BorderGrid.drawLine(dc, m_nDiagonalStyle, m_nDiagonalColor.getIndex(), left, bottom, right, top, false);
			}
		}
	}
}
