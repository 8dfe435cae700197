/*
 * Removes border sides from a cell's format when the cells just outside an area disagree on those
 * sides. For the current row and column, while applying, it reads the temporary formats one row
 * above and below the area, or one column left and right. It compares each side's style and color
 * between the two and zeroes each differing side on the target's border.
 */
package com.mirafen.ss;

import com.mirafen.paint.CellBorder;

/**
 * A format transformer which updates grid border formatting.
 *  
 */
public class NeighborBorderFormat extends FormatApplier
{
	boolean byRow;
	
	/**
	 * With byRow set, borders are compared across the rows around the area; otherwise across the
	 * columns.
	 */
	public NeighborBorderFormat (Sheet sheet, TArea area, boolean byRow)
	{
		super (sheet, area);
		m_bCheckEveryFormat = true;
		m_bFill = false;
		this.byRow = byRow;
	}

	@Override
	public void dontChangeFormat (SharedCellFormat toFormat)
	{
		toFormat.m_bUseBorder = true;
	}

	@Override
	public void changeFormat (SharedCellFormat toFormat)
	{
		// Only formats that already use borders are touched, and only while applying.
		if (toFormat.m_bUseBorder && applying) {
			int r, c;
			r = row; c = col;
			SharedCellFormat cf[] = new SharedCellFormat[2];
			if (byRow) {
				// With area rows 3 to 5, the neighbours read are rows 2 and 6 in the current
				// column.
				r = area.getRow1()-1;
				cf[0] = sheet.getTmpFormat (sheet.getCell (r, c), r, c, 1);
				r = area.getRow2()+1;
				cf[1] = sheet.getTmpFormat (sheet.getCell (r, c), r, c, 2);
			} else {
				c = area.getCol1()-1;
				cf[0] = sheet.getTmpFormat (sheet.getCell (r, c), r, c, 1);
				c = area.getCol2()+1;
				cf[1] = sheet.getTmpFormat (sheet.getCell (r, c), r, c, 2);
			}
			CellBorder borders[] = new CellBorder[2];
			borders[0] = cf[0].m_border;
			borders[1] = cf[1].m_border;
			CellBorder tb = borders[1];
			CellBorder fb = borders[0];
			CellBorder tbo = toFormat.m_border;
			// Any difference in style or color clears that side. A matching side keeps the
			// target's own value rather than the neighbours' value.
			if (tb.m_nTopStyle != fb.m_nTopStyle || !tb.m_nTopColor.Equal(fb.m_nTopColor)) {
				tbo.m_nTopStyle = 0;
				tbo.m_nTopColor = new com.mirafen.paint.ColorRef (0);
			}
			if (tb.m_nLeftStyle != fb.m_nLeftStyle || !tb.m_nLeftColor.Equal(fb.m_nLeftColor)) {
				tbo.m_nLeftStyle = 0;
				tbo.m_nLeftColor = new com.mirafen.paint.ColorRef (0);
			}
			if (tb.m_nBottomStyle != fb.m_nBottomStyle || !tb.m_nBottomColor.Equal(fb.m_nBottomColor)) {
				tbo.m_nBottomStyle = 0;
				tbo.m_nBottomColor = new com.mirafen.paint.ColorRef (0);
			}
			if (tb.m_nRightStyle != fb.m_nRightStyle || !tb.m_nRightColor.Equal(fb.m_nRightColor)) {
				tbo.m_nRightStyle = 0;
				tbo.m_nRightColor = new com.mirafen.paint.ColorRef (0);
			}
			// Once every side has style 0 and color 0, the format stops overriding borders.
			if ((tbo.m_nTopStyle | tbo.m_nTopColor.getIndex() | 
					tbo.m_nLeftStyle | tbo.m_nLeftColor.getIndex() | 
					tbo.m_nBottomStyle | tbo.m_nBottomColor.getIndex() | 
					tbo.m_nRightStyle | tbo.m_nRightColor.getIndex()) == 0)
				toFormat.m_bUseBorder = false;
		}
	}
}
