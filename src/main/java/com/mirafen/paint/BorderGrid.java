package com.mirafen.paint;

/**
 * The cell borders of the visible part of a sheet, gathered while the cells are painted and drawn
 * after them, so that fills never cover a border. Vertical lines lie on column edges and are kept
 * per row in the X arrays, [row][column edge]; horizontal lines lie on row edges and are kept per
 * column in the Y arrays, [row edge][column]. A style is a cell border style: 0 none, 1 thin,
 * 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double, 7 hair, 8 medium dashed, 9 dash-dot,
 * 10 medium dash-dot, 11 dash-dot-dot, 12 medium dash-dot-dot, 13 slanted dash-dot; -1 is the
 * default gridline, which fills and merged cells may clear.
 */
public class BorderGrid {

	/** Twips in one device pixel at 96 dots per inch: the weights of medium and thick lines. */
	private static final int PIXEL_TWIPS = 15;

	public byte[][] m_borderStylesX = new byte[0][];
	public byte[][] m_borderColorsX = new byte[0][];
	public byte[][] m_borderStylesY = new byte[0][];
	public byte[][] m_borderColorsY = new byte[0][];
	/** The device position of each column edge and each row edge. */
	private int[] edgesX = new int[0];
	private int[] edgesY = new int[0];

	/** Makes room for the given numbers of column edges and row edges; all lines start as none. */
	public void allocBorders(int columns, int rows) {
		if (m_borderStylesX.length < rows || (rows > 0 && m_borderStylesX[0].length < columns)) {
			m_borderStylesX = new byte[rows][columns];
			m_borderColorsX = new byte[rows][columns];
			m_borderStylesY = new byte[rows][columns];
			m_borderColorsY = new byte[rows][columns];
			edgesX = new int[columns];
			edgesY = new int[rows];
		} else {
			for (int r = 0; r < m_borderStylesX.length; r++) {
				java.util.Arrays.fill(m_borderStylesX[r], (byte) 0);
				java.util.Arrays.fill(m_borderStylesY[r], (byte) 0);
			}
		}
	}

	/** Places column edge col at device x and gives it the style and color on rows row1 to row2. */
	public void initY(int col, int row1, int row2, int x, short style, int color) {
		edgesX[col] = x;
		for (int r = row1; r <= row2; r++) {
			m_borderStylesX[r][col] = (byte) style;
			m_borderColorsX[r][col] = (byte) color;
		}
	}

	/** Places row edge row at device y and gives it the style and color on columns col1 to col2. */
	public void initX(int row, int col1, int col2, int y, short style, int color) {
		edgesY[row] = y;
		for (int c = col1; c <= col2; c++) {
			m_borderStylesY[row][c] = (byte) style;
			m_borderColorsY[row][c] = (byte) color;
		}
	}

	/** The vertical line at column edge col on the row. */
	public void setX(int col, int row, int style, ColorRef color) {
		m_borderStylesX[row][col] = (byte) style;
		m_borderColorsX[row][col] = (byte) color.getIndex();
	}

	/** The horizontal line at row edge row on the column. */
	public void setY(int col, int row, int style, ColorRef color) {
		m_borderStylesY[row][col] = (byte) style;
		m_borderColorsY[row][col] = (byte) color.getIndex();
	}

	/** Removes the default gridline at column edge col on the row; a border stays. */
	public void clearDefaultX(int col, int row) {
		if (m_borderStylesX[row][col] < 0) {
			m_borderStylesX[row][col] = 0;
		}
	}

	/** Removes the default gridline at row edge row on the column; a border stays. */
	public void clearDefaultY(int col, int row) {
		if (m_borderStylesY[row][col] < 0) {
			m_borderStylesY[row][col] = 0;
		}
	}

	/** Records the borders of the cell at the column and row that it has. */
	public void set(int col, int row, CellBorderInfo border) {
		if (border.m_nLeftStyle != 0) {
			setX(col, row, border.m_nLeftStyle, border.m_nLeftColor);
		}
		if (border.m_nRightStyle != 0) {
			setX(col + 1, row, border.m_nRightStyle, border.m_nRightColor);
		}
		if (border.m_nTopStyle != 0) {
			setY(col, row, border.m_nTopStyle, border.m_nTopColor);
		}
		if (border.m_nBottomStyle != 0) {
			setY(col, row + 1, border.m_nBottomStyle, border.m_nBottomColor);
		}
	}

	/**
	 * Draws the lines of columns col1 to col2 and rows row1 to row2, the last column edge and row
	 * edge included; palette is the palette of the sheet the colors index.
	 */
	public void paint(DeviceContextBase dc, Palette palette, int col1, int row1, int col2, int row2) {
		for (int r = row1; r < row2 && r + 1 < edgesY.length; r++) {
			for (int c = col1; c <= col2 && c < edgesX.length; c++) {
				int style = m_borderStylesX[r][c];
				if (style != 0) {
					drawLine(dc, style, m_borderColorsX[r][c], edgesX[c], edgesY[r], edgesX[c], edgesY[r + 1], true);
				}
			}
		}
		for (int r = row1; r <= row2 && r < edgesY.length; r++) {
			for (int c = col1; c < col2 && c + 1 < edgesX.length; c++) {
				int style = m_borderStylesY[r][c];
				if (style != 0) {
					drawLine(dc, style, m_borderColorsY[r][c], edgesX[c], edgesY[r], edgesX[c + 1], edgesY[r], false);
				}
			}
		}
	}

	static void drawLine(DeviceContextBase dc, int style, int color, int x1, int y1, int x2, int y2, boolean vertical) {
		if (style == 6) {
			// double: two thin lines one pixel either side of the edge
			dc.setPen(1, 0, color);
			int dx = vertical ? 1 : 0;
			int dy = vertical ? 0 : 1;
			dc.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
			dc.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
			return;
		}
		dc.setPen(penStyle(style), penWeight(style), color);
		dc.drawLine(x1, y1, x2, y2);
	}

	/** The pen style of a border style: 1 solid, 2 dashed, 3 dotted, 4 dash-dot, 5 dash-dot-dot. */
	private static int penStyle(int style) {
		switch (style) {
		case 3:
		case 8:
			return 2;
		case 4:
		case 7:
			return 3;
		case 9:
		case 10:
		case 13:
			return 4;
		case 11:
		case 12:
			return 5;
		default:
			return 1;
		}
	}

	/** The pen weight in twips: one pixel for thin lines, two for medium ones, three for thick. */
	private static int penWeight(int style) {
		switch (style) {
		case 2:
		case 8:
		case 10:
		case 12:
		case 13:
			return 2 * PIXEL_TWIPS;
		case 5:
			return 3 * PIXEL_TWIPS;
		default:
			return 0;
		}
	}
}
