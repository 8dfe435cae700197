/*
 * Walks the formulas of a sheet, one per next() call: formula cells row by row, then, unless
 * cellsOnly, formula1 and formula2 of each conditional format, then the formulas of each drawing
 * shape's wrapper. first() resets all three cursors and must come before next(). Each cursor keeps
 * its place between calls and, once used up, is skipped by later calls. getFormulaContainer holds
 * the current result, and getCell is null for non-cell results.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;

public final class FormulaCellIterator
{
	private Sheet	   sheet;
	private boolean    cellsOnly;

	// Cell info
	private int 		lastRow = -1;
	private int 		lastCol = -1;
	private int 		row, col;
	private CellArray cd;

	// Conditional-formatting info
	private int 		objectCount = -1;
	private int 		itemCount = -1;
	private int			objectIndex;
	private int			itemIndex;
	private int			partIndex;
	private NB conditionalFormatObject;
	private ConditionalFormat conditionalFormat;

	// Drawing info
	private int			drawingCount = -1;
	private int 		formulaCount = -1;
	private int 		drawingIndex;
	private int 		formulaIndex;
	private ShapeWrapper dc;
	private FormulaContainer formulaContainer;
	
	// General info (for whatever was selected last).
	private SheetCell			cell;

	public FormulaContainer getFormulaContainer()
	{
		return formulaContainer;
	}

	public SheetCell getCell()
	{
		return cell;
	}

	public int getRow()
	{
		return row;
	}
	
	public int getCol()
	{
		return col;
	}

	public boolean first(Sheet sheet, boolean cellsOnly)
	{
		this.sheet = sheet;
		this.cellsOnly = cellsOnly;

		// Setup cell info (and first row/col).
		col = -1;
		lastCol = -1;
		row = -1;
		lastRow = this.sheet.getRow2();

		// Setup conditional format objects.
		objectIndex = -1;
		objectCount = this.sheet.getConditionalFormatInfoCount();
		itemIndex = -1;
		itemCount =  -1;
		partIndex = 2;

		// Setup drawing info.
		drawingIndex = -1;
		drawingCount = sheet.hasDrawing() ? sheet.getDrawingImpl().getShapeCount() : 0;
		formulaIndex = -1;
		formulaCount = -1;

		return next();
	}

	public boolean next()
	{
		// While cells remain...

		if (row <= lastRow)
		{
			for (;;)
			{
				// Null rows need no special case because col is already past lastCol: after a
				// 6-column row (lastCol 5), a null row makes the next ++col give 7, and the
				// following row is fetched.
				if (++col > lastCol)
				{
					if (++row > lastRow)
					{
						break;
					}
					else
					{
						cd = sheet.getRow(row);

						if (cd != null)
						{
							lastCol = cd.getColCount() - 1;
							col = -1;
						}
					}
				}
				else
				{
					cell = cd.getCell(col);

					if (cell != null && cell.isFormula())
					{
						// Formula cells must implement FormulaContainer; getRow and getCol give
						// their position.
						formulaContainer = (FormulaContainer) cell;
						return (true);
					}
				}
			}
		}

		// No more cells so try requested items.

		cell = null;

		// Row is now past lastRow, so later calls skip the cell scan.
		if (!cellsOnly)
		{
			// While conditional-format objects remain...

			if (objectIndex < objectCount)
			{
				for (;;)
				{
					// While items of this object remain...

					if (itemIndex < itemCount)
					{
						// A found format sets partIndex to 0, then increments yield formula1 at 1,
						// formula2 at 2, and 3 moves to the next item; starting at 2 forces an
						// item fetch, and a null format stays above 2 so its item is skipped.
						for (;;)
						{
							// If no more parts...

							if (++partIndex > 2)
							{
								// If no more items in this object...

								if (++itemIndex >= itemCount)
								{
									break;
								}
								else
								{
									conditionalFormat = conditionalFormatObject.getConditionalFormat(itemIndex);

									if (conditionalFormat != null)
									{
										partIndex = 0;
									}
								}
							}
							else
							{
								ConditionalFormat.CalcFormulaContainerImpl formula = (partIndex == 1) ? conditionalFormat.m_formula1 : conditionalFormat.m_formula2;
						
								if (formula != null)
								{
									formulaContainer = formula;
									return (true);
								}
							}
						}
					}

					// If no more conditional-format objects...

					if (++objectIndex >= objectCount)
					{
						break;
					}
					else
					{
						// A null object leaves itemIndex at or past itemCount, so its item loop is
						// skipped.
						conditionalFormatObject = sheet.getConditionalFormatInfo(objectIndex);

						if (conditionalFormatObject != null)
						{
							itemCount = conditionalFormatObject.getConditionalFormatCount();
							itemIndex = -1;
							partIndex = 2;
						}
					}
				}
			}

			// While drawings remain...

			if (drawingIndex < drawingCount)
			{
				for (;;)
				{
					// Next formula of the current drawing object.

					if (++formulaIndex < formulaCount)
					{
						// Null containers are skipped and the next index is tried.
						FormulaContainer formula = dc.getFormulaContainer(formulaIndex);
						
						if (formula != null)
						{
							formulaContainer = formula;
							return (true);
						}

						continue;
					}

					// If no more drawings...

					if (++drawingIndex >= drawingCount)
					{
						break;
					}
					else
					{
						// A null shape or wrapper leaves formulaIndex at or past formulaCount, so
						// the loop moves straight on to the next drawing.
						ShapeImpl shape = sheet.getDrawingImpl().getShapeImpl(drawingIndex);

						if (shape != null)
						{
							dc = shape.m_cd;

							if (dc != null)
							{
								formulaCount = dc.getFormulaCount();
								formulaIndex = -1;
							}
						}
					}
				}
			}
		}

		return (false);
	}
	
}
