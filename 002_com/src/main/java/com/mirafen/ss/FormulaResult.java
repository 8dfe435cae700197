package com.mirafen.ss;

import com.mirafen.RangeRef;
import com.mirafen.util.DS;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The value a formula evaluates to: a number, text, logical or error as a cell value, and, when
 * the formula ends in a reference, the sheet and area it refers to.
 */
public class FormulaResult extends DS
{
	private boolean reference;
	private Sheet sheet;
	private int row1;
	private int col1;
	private int row2;
	private int col2;

	@Override
	public Copyable newInstance(ComputeContext context)
	{
		return new FormulaResult();
	}

	@Override
	public void copy(CopySource src, ComputeContext context)
	{
		copy((FormulaResult) src);
	}

	public void copy(FormulaResult other)
	{
		super.copy(other);
		reference = other.reference;
		sheet = other.sheet;
		row1 = other.row1;
		col1 = other.col1;
		row2 = other.row2;
		col2 = other.col2;
	}

	/**
	 * Makes the result a reference to the area on the sheet.
	 */
	public void setReference(Sheet sheet, int row1, int col1, int row2, int col2)
	{
		this.reference = true;
		this.sheet = sheet;
		this.row1 = Math.min(row1, row2);
		this.col1 = Math.min(col1, col2);
		this.row2 = Math.max(row1, row2);
		this.col2 = Math.max(col1, col2);
	}

	public void clearReference()
	{
		reference = false;
		sheet = null;
	}

	public boolean isReference()
	{
		return reference;
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public int getRow1()
	{
		return row1;
	}

	public int getCol1()
	{
		return col1;
	}

	public int getRow2()
	{
		return row2;
	}

	public int getCol2()
	{
		return col2;
	}

	/**
	 * Whether the value is a logical or number that counts as true.
	 */
	public boolean isTrue()
	{
		return (isLogical() || isNumber()) && getLogical();
	}

	public boolean isCell()
	{
		return reference && row1 == row2 && col1 == col2;
	}

	public boolean isArea()
	{
		return reference && !isCell();
	}

	public boolean isRegion()
	{
		return reference;
	}

	/**
	 * The referenced area and its sheet as a region, or null when the result is no reference.
	 */
	public Region getRegion()
	{
		Region region = new Region();
		return getRegion(region) ? region : null;
	}

	/**
	 * Sets region to the referenced area and its sheet; false when the result is no reference.
	 */
	public boolean getRegion(Region region)
	{
		if (!reference)
			return false;
		region.clear();
		region.m_sheet = sheet;
		region.add(new TArea(row1, col1, row2, col2));
		return true;
	}

	/**
	 * Sets range to the referenced sheet and area; false when the result is no reference.
	 */
	public boolean getRange(LockResult range)
	{
		if (!reference)
			return false;
		range.clearSheets();
		range.clearAreas();
		if (sheet != null)
			range.add(sheet);
		range.add(row1, col1, row2, col2);
		return true;
	}

	/**
	 * The referenced range, or null when the result is no reference.
	 */
	public RangeRef getRangeRef()
	{
		return reference ? new RangeRef(row1, col1, row2, col2, sheet) : null;
	}
}
