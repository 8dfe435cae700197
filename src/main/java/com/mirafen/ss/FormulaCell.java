package com.mirafen.ss;

import com.mirafen.util.CellValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A formula that a form control holds outside the cells, such as a list box's items range or
 * its linked cell. recalc evaluates it on the control's sheet and keeps the result.
 */
public class FormulaCell implements FormulaContainer, Copyable
{
	private final SheetDrawingObject shape;
	private Formula formula;
	private FormulaResult value;
	private int lastChangeCount = -1;

	public FormulaCell(SheetDrawingObject shape)
	{
		this.shape = shape;
	}

	public Copyable newInstance(ComputeContext context)
	{
		return new FormulaCell((SheetDrawingObject) Helpers.getDstCopy(shape, context));
	}

	public void copy(CopySource source, ComputeContext context)
	{
		FormulaCell src = (FormulaCell) source;
		formula = src.formula == null ? null : src.formula.clone(CopyInfo.getCopyInfo(context, null));
		value = null;
		lastChangeCount = src.lastChangeCount;
	}

	public Formula getFormula()
	{
		return formula;
	}

	/**
	 * The formula stands for cells (the items, the linked cell): its references, parsed as a
	 * cell's values, are taken as references.
	 */
	public void setFormula(Formula formula)
	{
		this.formula = formula;
		value = null;
		if (formula instanceof app.formula.BookReference)
			for (app.formula.Token t = ((app.formula.BookReference) formula).m_firstToken; t != null; t = t.m_next)
				if (t.isReference() && t.isValueOperand())
					t.m_eToken = t.getBaseToken();
	}

	public Formula swapFormula(Formula newFormula)
	{
		Formula old = formula;
		setFormula(newFormula);
		return old;
	}

	public Sheet getSheet()
	{
		return shape.getSheet();
	}

	public boolean isFormula()
	{
		return formula != null;
	}

	public boolean hasChangeCount()
	{
		return lastChangeCount >= 0;
	}

	public void setLastChangeCount(int value)
	{
		lastChangeCount = value;
	}

	/**
	 * Drops the formula and its result.
	 */
	public void clear()
	{
		formula = null;
		value = null;
	}

	/**
	 * Forgets the result, so that the next read evaluates the formula again.
	 */
	public void invalidate()
	{
		value = null;
	}

	/**
	 * Evaluates the formula on the control's sheet.
	 */
	public void recalc()
	{
		Sheet sheet = getSheet();
		value = formula == null ? null : sheet.m_book.getCalcEngine().evaluate(formula, sheet, 0, 0, false);
	}

	private FormulaResult value()
	{
		if (value == null && formula != null)
			recalc();
		return value;
	}

	public int getRow1()
	{
		FormulaResult v = value();
		return v != null && v.isReference() ? v.getRow1() : -1;
	}

	public int getCol1()
	{
		FormulaResult v = value();
		return v != null && v.isReference() ? v.getCol1() : -1;
	}

	/**
	 * The number of rows the result covers: the items of a list box.
	 */
	public int getDataPointCountInRows()
	{
		FormulaResult v = value();
		if (v == null)
			return 0;
		return v.isReference() ? v.getRow2() - v.getRow1() + 1 : 1;
	}

	/**
	 * The value of the result's cell at index, counted down the first column; null past the end.
	 */
	public CellValue getValueAt(int index)
	{
		FormulaResult v = value();
		if (v == null || index < 0 || index >= getDataPointCountInRows())
			return null;
		if (!v.isReference())
			return v;
		CellValue item = new CellValue();
		v.getSheet().getValue(v.getRow1() + index, v.getCol1(), item);
		return item;
	}

	/**
	 * Writes the text into the cell at row and col of the control's sheet.
	 */
	public void putCellValue(int row, int col, com.mirafen.util.CharBuffer text) throws com.mirafen.CellException
	{
		getSheet().setText(row, col, text.toString());
	}

	/**
	 * Writes the number into the cell the formula refers to, as a list box's link does.
	 */
	public void putDataPoint(int number) throws com.mirafen.CellException
	{
		FormulaResult v = value();
		if (v == null || !v.isReference())
			throw new com.mirafen.CellException((short) 7);
		v.getSheet().setNumber(v.getRow1(), v.getCol1(), number);
	}
}
