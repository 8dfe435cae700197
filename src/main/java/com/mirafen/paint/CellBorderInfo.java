package com.mirafen.paint;

/**
 * The borders of a cell as the painters read them: for the top, left, bottom and right edges and
 * the diagonal, a line style (0 for none) and a color, and which diagonals are drawn.
 */
public class CellBorderInfo {

	public int m_nTopStyle;
	public ColorRef m_nTopColor = new ColorRef(0);
	public int m_nLeftStyle;
	public ColorRef m_nLeftColor = new ColorRef(0);
	public int m_nBottomStyle;
	public ColorRef m_nBottomColor = new ColorRef(0);
	public int m_nRightStyle;
	public ColorRef m_nRightColor = new ColorRef(0);
	public int m_nDiagonalStyle;
	public ColorRef m_nDiagonalColor = new ColorRef(0);
	public boolean m_bDiagonalUp;
	public boolean m_bDiagonalDown;
}
