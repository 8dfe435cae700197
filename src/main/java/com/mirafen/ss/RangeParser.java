package com.mirafen.ss;

import com.mirafen.util.StringParser;

/**
 * Reads an A1-style range at a parser's cursor: A1, $A$1, A1:B2, whole columns A:C and whole
 * rows 1:3. It keeps which parts of the range were written without $, so relative.
 */
public class RangeParser
{
	private boolean row1Relative;
	private boolean col1Relative;
	private boolean row2Relative;
	private boolean col2Relative;
	/** Whether the text last read by cvtArea was two corners, not one cell. */
	private boolean twoCorners;

	/**
	 * Reads a range at the cursor into area and moves past it. With allowCell set a single cell
	 * is a range of one cell. When no range is there, false is returned and the cursor stays.
	 */
	public boolean cvtArea(StringParser sp, TArea area, boolean allowCell)
	{
		int start = sp.m_nNext;
		int[] first = part(sp);
		if (first == null)
			return fail(sp, start);
		int[] second = null;
		if (sp.m_nNext < sp.m_nLength && sp.m_chars[sp.m_nNext] == ':')
		{
			sp.m_nNext++;
			second = part(sp);
			if (second == null || (first[0] < 0) != (second[0] < 0) || (first[1] < 0) != (second[1] < 0))
				return fail(sp, start);
		}
		else if (!allowCell || first[0] < 0 || first[1] < 0)
			return fail(sp, start);
		twoCorners = second != null;
		if (second == null)
			second = first;
		// A part without a column is a whole row and one without a row a whole column.
		int row1 = first[1] < 0 ? 0 : first[1], row2 = second[1] < 0 ? 0xFFFFF : second[1];
		int col1 = first[0] < 0 ? 0 : first[0], col2 = second[0] < 0 ? 0x3FFF : second[0];
		area.set(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
		col1Relative = (col1 > col2 ? second : first)[2] != 0;
		row1Relative = (row1 > row2 ? second : first)[3] != 0;
		col2Relative = (col1 > col2 ? first : second)[2] != 0;
		row2Relative = (row1 > row2 ? first : second)[3] != 0;
		return true;
	}

	private static boolean fail(StringParser sp, int start)
	{
		sp.m_nNext = start;
		return false;
	}

	/**
	 * Reads a column, a row or both at the cursor: column (-1 when none), row (-1 when none) and
	 * 1 for a relative column and row. Null when neither is there.
	 */
	private static int[] part(StringParser sp)
	{
		int pos = sp.m_nNext;
		boolean absCol = pos < sp.m_nLength && sp.m_chars[pos] == '$';
		if (absCol)
			pos++;
		int col = 0, letters = 0;
		while (pos < sp.m_nLength && letters < 3 && Character.isLetter(sp.m_chars[pos]) && sp.m_chars[pos] < 128)
		{
			col = col * 26 + (Character.toUpperCase(sp.m_chars[pos++]) - 'A' + 1);
			letters++;
		}
		boolean absRow;
		// With no letters after it, the sign is the row's: $1:$3
		if (letters == 0 && absCol)
		{
			absCol = false;
			absRow = true;
		}
		else
		{
			absRow = pos < sp.m_nLength && sp.m_chars[pos] == '$';
			if (absRow)
				pos++;
		}
		int row = 0, digits = 0;
		while (pos < sp.m_nLength && digits < 7 && Character.isDigit(sp.m_chars[pos]))
		{
			row = row * 10 + (sp.m_chars[pos++] - '0');
			digits++;
		}
		if ((letters == 0 && digits == 0) || (digits == 0 && absRow) || (digits > 0 && row == 0)
				|| col > 0x4000 || row > 0x100000)
			return null;
		// A name such as A1B or TAX2024 is no reference.
		if (pos < sp.m_nLength && (Character.isLetterOrDigit(sp.m_chars[pos]) || sp.m_chars[pos] == '_'))
			return null;
		sp.m_nNext = pos;
		return new int[] {letters == 0 ? -1 : col - 1, digits == 0 ? -1 : row - 1, absCol ? 0 : 1, absRow ? 0 : 1};
	}

	public boolean isArea()
	{
		return twoCorners;
	}

	public boolean isRow1Relative()
	{
		return row1Relative;
	}

	public boolean isCol1Relative()
	{
		return col1Relative;
	}

	public boolean isRow2Relative()
	{
		return row2Relative;
	}

	public boolean isCol2Relative()
	{
		return col2Relative;
	}
}
