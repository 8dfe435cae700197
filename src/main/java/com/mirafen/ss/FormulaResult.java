package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The value a formula evaluates to: a number, text, logical or error as a cell value, and, when
 * the formula ends in a reference, the sheet and area it refers to.
 */
public class FormulaResult extends DS implements com.mirafen.spreadsheet.RangeValue
{
	private boolean reference;
	private Sheet sheet;
	private int row1;
	private int col1;
	private int row2;
	private int col2;
	/** The areas of a union of references on one sheet, which as a value is #VALUE!; else null. */
	private Region union;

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
		union = other.union != null ? other.getRegion() : null;
	}

	/**
	 * Makes the result a reference to the area on the sheet.
	 */
	public void setReference(Sheet sheet, int row1, int col1, int row2, int col2)
	{
		this.reference = true;
		this.union = null;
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
		union = null;
	}

	/** Joins the area of the sheet to this reference, or union, as one more area of a union. */
	public void addToUnion(Sheet sheet, int row1, int col1, int row2, int col2)
	{
		Region areas = union != null ? union : getRegion();
		areas.add(row1, col1, row2, col2);
		clearReference();
		setError((short) 3);
		union = areas;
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
		if (union != null)
		{
			region.clear();
			region.m_sheet = union.m_sheet;
			region.add(union);
			return true;
		}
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

	// ---- RangeValue: what a chart's data reads of a formula's result

	public int getRowCount()
	{
		return reference ? row2 - row1 + 1 : 1;
	}

	public int getColCount()
	{
		return reference ? col2 - col1 + 1 : 1;
	}

	/**
	 * Element row, col of the result: a referenced cell's value, or the value itself.
	 */
	private CellValue element(int row, int col)
	{
		if (!reference)
			return this;
		CellValue value = new CellValue();
		if (sheet != null)
			sheet.getValue(row1 + row, col1 + col, value);
		return value;
	}

	/**
	 * The first element's value; a plain value gives itself.
	 */
	public void getValue(CellValue v)
	{
		v.copy(element(0, 0));
	}

	/**
	 * The number of points of a chart series over the result: every element.
	 */
	public int getDataPointCount(boolean arrayHorizontal, boolean fullRange)
	{
		return getRowCount() * getColCount();
	}

	/**
	 * Point n, counted along the rows when arrayHorizontal is set, else down the columns.
	 */
	public CellValue getDataPoint(int nPoint, boolean arrayHorizontal, boolean fullRange)
	{
		int rows = getRowCount(), cols = getColCount();
		return arrayHorizontal ? element(nPoint / cols, nPoint % cols) : element(nPoint % rows, nPoint / rows);
	}

	/**
	 * A point is hidden when its row or column is hidden on the sheet.
	 */
	public boolean isDataPointVisible(int nPoint)
	{
		if (!reference || sheet == null)
			return true;
		int rows = getRowCount();
		return sheet.getRowHeight(row1 + nPoint % rows) > 0 && sheet.getColWidth(col1 + nPoint / rows) > 0;
	}

	/**
	 * Whether the result spans several rows and several columns, as category labels in levels.
	 */
	public boolean isMultipleLevels(boolean fullRange)
	{
		return getRowCount() > 1 && getColCount() > 1;
	}

	/**
	 * Adds to arrays the points of level nLevel: its row when arrayHorizontal is set, else its
	 * column.
	 */
	public void getMultiLevelDataPoints(Array arrays, int nLevel, boolean arrayHorizontal, boolean fullRange)
	{
		int count = arrayHorizontal ? getColCount() : getRowCount();
		for (int i = 0; i < count; i++)
		{
			CellValue point = new CellValue();
			point.copy(arrayHorizontal ? element(nLevel, i) : element(i, nLevel));
			arrays.add(point);
		}
	}

	/**
	 * Writes text into the one cell the result refers to.
	 */
	public void putDataPoint(CharBuffer b) throws CellException
	{
		checkCell().setText(row1, col1, b.toString());
	}

	public void putDataPoint(double f) throws CellException
	{
		checkCell().setNumber(row1, col1, f);
	}

	private Sheet checkCell() throws CellException
	{
		if (!isCell() || sheet == null)
			throw new CellException((short) 7);
		return sheet;
	}

	public boolean getArea(TArea area)
	{
		if (!reference)
			return false;
		area.set(row1, col1, row2, col2);
		return true;
	}

	/**
	 * The elements as an array of values.
	 */
	public com.mirafen.util.ValueArray getROArray()
	{
		int rows = getRowCount(), cols = getColCount();
		com.mirafen.util.ValueArray array = new com.mirafen.util.ValueArray(rows, cols);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				array.getValue(r, c).copy(element(r, c));
		return array;
	}

	public com.mirafen.util.ValueArray getEitherArray()
	{
		return getROArray();
	}

	public double getNumber()
	{
		return reference ? element(0, 0).getNumber() : super.getNumber();
	}

	public void getText(CharBuffer b)
	{
		if (reference)
			element(0, 0).getText(b);
		else
			super.getText(b);
	}

	public boolean isROArray()
	{
		return false;
	}

	public boolean isRWArray()
	{
		return false;
	}

	public boolean isEitherArray()
	{
		return false;
	}

	public void setCell(Sheet sheet, int row, int col)
	{
		setReference(sheet, row, col, row, col);
	}

	public void setValue(CharBuffer b)
	{
		setValue((CharSequence) b);
	}

	public void setValue(int i)
	{
		setValue((double) i);
	}

	public void setText(String text)
	{
		setText((CharSequence) text);
	}

	public void copy(com.mirafen.spreadsheet.RangeValue source)
	{
		copy((FormulaResult) source);
	}
}
