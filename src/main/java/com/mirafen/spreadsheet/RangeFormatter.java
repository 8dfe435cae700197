/*
 * Applies a subclass-defined format change to a sheet area or to one shared format. Each entry
 * point stores the sheet, book and target, then applyFormat does the work: whole columns and rows
 * go through the sheet's column and row info chains, and other areas are handled cell by cell.
 * Each visited format passes through internFormat, which clones it, lets changeFormat alter the
 * clone and registers the result with the book. The formatter itself is handed to formatRange,
 * with firstRow and firstCol set to the position being formatted.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.CellIterator;
import com.mirafen.ss.CellRangeIterator;
import com.mirafen.ss.RowColInfo;
import com.mirafen.ss.RowColInfoChain;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;


import com.mirafen.ss.TArea;
/**
 * Applies a format change to a range of a sheet or to a single format.
 * The change itself is defined by the subclass.
 */

public abstract class RangeFormatter
{
	public Book m_book;

	Sheet sheet;

	/**
	 * When true, internFormat builds a new format on every call instead of reusing the index
	 * recorded on the source format.
	 */
	public boolean m_bCheckEveryFormat;
	/**
	 * When true, internFormat returns changeFormat for any input, and combineFormat merges its use
	 * flags instead of calling dontChangeFormat.
	 */
	boolean useChangeFormat;
	boolean updating;

	SharedCellFormat changeFormat;

	TArea area;

	int firstRow;
	int firstCol;

	SheetCell currentCell;

	/**
	 * Every entry point sets this to true; applyFormat then creates and visits every cell of the
	 * area unless whole rows or columns switch it to existing cells only.
	 */
	public boolean m_bFill;

	// set while a single format is changed instead of a range
	SharedCellFormat[] formatHolder;

	RangeFormatter()
	{
		area = new TArea();
	}

	public RangeFormatter(final Sheet sheet, final TArea area)
	{
		this.area = new TArea(area);
		this.sheet = sheet;
		this.m_book = sheet.m_book;
		this.m_bFill = true;
	}

	/**
	 * The format travels in a one-element holder so applyFormat can replace it with the interned
	 * result, which is returned; the holder is then cleared so later calls format areas.
	 */
	SharedCellFormat applyFormatTo(Sheet sheet, SharedCellFormat format, boolean bTestMerge)
	{
		this.sheet = sheet;
		this.m_book = sheet.m_book;
		this.formatHolder = new SharedCellFormat[1];
		formatHolder[0] = format;
		this.m_bFill = true;
		SharedCellFormat r = applyFormat(bTestMerge);
		this.formatHolder = null;
		return r;
	}

	void applyFormatArea(Sheet sheet, int nFirstRow, int nFirstCol, int nLastRow,
		int nLastCol, boolean bTestMerge)
	{
		area.set(nFirstRow, nFirstCol, nLastRow, nLastCol);
		this.sheet = sheet;
		this.m_book = sheet.m_book;
		this.m_bFill = true;
		applyFormat(bTestMerge);
	}

	/**
	 * Walks the runs of list from start to end and crosses each run with every info of opposite.
	 * Explicit cells with the interned merge are created wherever that result is not the same
	 * object as the merge with the run's interned format. A run covering 3..10 with end 7 is
	 * handled as 3..7, and i becomes 8, ending the loop. When bRows is true, i indexes columns.
	 */
	void mergeFormatsIntoRange(int start, int end, RowColInfoChain list,
		RowColInfoChain opposite, boolean bRows)
	{
		TArea mergeArea = new TArea();
		for (int i = start; i <= end;)
		{
			RowColInfo info = list.getInfo(i);
			int nDeltaEnd = info.getLastRC();
			if (nDeltaEnd > end)
			{
				nDeltaEnd = end;
			}

			SharedCellFormat r = info.getFormat();
			SharedCellFormat lastCross = internFormat(r);

			for (RowColInfo draw = opposite.getFirstInfo(); draw != null; draw = draw.next)
			{
				SharedCellFormat format1a = draw.getFormat();
				SharedCellFormat format1;
				SharedCellFormat crossVec1;
				if (bRows)
				{
					format1 = internFormat(sheet.mergeFormats(format1a, r));
					crossVec1 = sheet.mergeFormats(format1a, lastCross);
				}
				else
				{
					format1 = internFormat(sheet.mergeFormats(r, format1a));
					crossVec1 = sheet.mergeFormats(lastCross, format1a);
				}
				// Reference comparison: the same object means the crossing already shows the right
				// format.
				if (format1 != crossVec1)
				{
					if (bRows)
					{
						mergeArea.set(draw.getFirstRC(), i, draw.getLastRC(), nDeltaEnd);
					}
					else
					{
						mergeArea.set(i, draw.getFirstRC(), nDeltaEnd, draw.getLastRC());
					}

					format1.setUnusedIndexFlag();
					sheet.createNewValueCells(mergeArea.getRow1(), mergeArea.getCol1(),
						mergeArea.getRow2(), mergeArea.getCol2(), format1);
				}
			}
			i = nDeltaEnd + 1;
		}
	}

	protected SharedCellFormat applyFormat(boolean bTestMerge)
	{
		boolean skipFormulas = false;
		try
		{
			boolean refreshNeeded = false;
			currentCell = null;
			// Must precede every internFormat call of this pass, since internFormat reads and
			// writes each format's legacy new index.
			m_book.m_formats.setNewIndexToUnused();
			if (this.formatHolder != null)
			{
				this.formatHolder[0] = internFormat(this.formatHolder[0]);
			}
			else
			{
				boolean changeStyle = this.m_bFill;
				boolean deleteUnused = false;

				boolean wholeRows = this.area.isWholeRows();
				boolean wholeCols = this.area.isWholeCols();
				// Whole sheet in a one-sheet book: every book format from index 21 on, except the
				// three header formats, is changed in place.
				if (wholeRows && wholeCols && m_book.getSheetCount() == 1)
				{
					this.firstCol = 1;
					this.firstRow = 1;
					for (int i = 21; i < this.m_book.getFormatCount(); i++)
					{
						SharedCellFormat format = this.m_book.getFormat(i);
						if (!(format == this.sheet.getTopLeftHeaderFormat()
							|| format == this.sheet.getRowHeaderFormat() || format == this.sheet.getColHeaderFormat()))
						{
							this.changeFormat(format);
						}
					}
				}

				// whole columns and rows are formatted through the column and row infos
				if (wholeCols || (wholeRows && area.getRow2() == 1073741823))
				{
					if (!wholeRows)
					{
						mergeFormatsIntoRange(area.getCol1(), area.getCol2(),
							this.sheet.m_colInfo, this.sheet.m_rowInfo, true);
					}
					// With changeStyle false, only the existing cells are visited, by CellRangeIterator
					// instead of CellIterator.
					changeStyle = false;
					// Columns are formatted in up to three calls, first, middle and last: columns
					// 4..9 give 4..4, 5..8 and 9..9; one column gives only the first call, two
					// give first and last.
					this.firstRow = area.getRow1() + 1;
					this.firstCol = area.getCol1();
					int nCount = area.getNrCols();
					sheet.m_colInfo.formatRange(this.firstCol, this.firstCol,
						this);
					if (nCount > 2)
					{
						sheet.m_colInfo.formatRange(++this.firstCol,
							area.getCol2() - 1, this);
					}

					if (nCount > 1)
					{
						this.firstCol = area.getCol2();
						sheet.m_colInfo.formatRange(this.firstCol,
							area.getCol2(), this);
					}
				}

				if (wholeRows)
				{
					// Whole rows ending at row 1073741823 with row1 above zero pass only rows 0 to
					// row1 - 1, through formatLeadingRange.
					if ((area.getRow1() > 0 && area.getRow2() == 1073741823))
					{
						changeStyle = false;
						this.firstRow = 0;
						this.firstCol = area.getCol1() + 1;
						sheet.m_rowInfo.formatLeadingRange(0,
							area.getRow1() - 1, this);
					}
					else
					{
						if (!wholeCols)
						{
							mergeFormatsIntoRange(area.getRow1(), area.getRow2(),
								this.sheet.m_rowInfo, this.sheet.m_colInfo, false);
						}
						changeStyle = false;
						this.firstRow = area.getRow1();
						this.firstCol = area.getCol1() + 1;
						int nDelta = area.getRow2();
						if (wholeCols)
						{
							// skip the trailing rows that only carry the default format
							RowColInfo info = sheet.getRowInfo(nDelta);
							for (; info != null && info.getFormat() == m_book.getDefaultFormat(); info = info.getPrev())
							{
							}
							// nDelta becomes the last row of the nearest info not holding the
							// default format, or -1 when none is left, which skips the row calls
							// below.
							nDelta = info != null ? info.getLastRC() : -1;
						}
						if (nDelta >= this.firstRow)
						{
							int nCount = nDelta - this.firstRow + 1;
							sheet.m_rowInfo.formatRange(this.firstRow,
								this.firstRow, this);
							if (nCount > 2)
							{
								sheet.m_rowInfo.formatRange(++this.firstRow,
									nDelta - 1, this);
							}

							if (nCount > 1)
							{
								this.firstRow = nDelta;
								sheet.m_rowInfo.formatRange(nDelta,
									nDelta, this);
							}
						}
					}
				}
				this.updating = true;
				boolean bPrecisionAsDisplayed = m_book.isPrecisionAsDisplayed();
				if (changeStyle)
				{
					// Every place of the area gets a cell first, so that empty cells take the format
					// too; those left with only the default format are dropped again below.
					for (int r = area.getRow1(); r <= area.getRow2(); r++)
						for (int c = area.getCol1(); c <= area.getCol2(); c++)
							if (sheet.getCell(r, c) == null)
								sheet.newCell(r, c, false, true, false);
					CellIterator ti = new CellIterator(this.sheet, this.area);
					for (boolean bc = ti.getFirst(); true; bc = ti.getNext())
					{
						if (!bc)
						{
							break;
						}

						this.firstRow = ti.m_nRow;
						this.firstCol = ti.m_nCol;
						this.currentCell = ti.m_cell;
						SharedCellFormat cb = ti.m_cell.m_format;
						SharedCellFormat oCF = this.internFormat(cb);

						ti.m_cell.setFormat(oCF);
						boolean bPrecisionChanged = false;
						// A changed value format needs a recalculation; under precision as
						// displayed, number cells also get setPrecisionAsDisplayed with the new
						// value format.
						if (cb.m_valueFormat != oCF.m_valueFormat)
						{
							refreshNeeded = true;
							bPrecisionChanged = bPrecisionAsDisplayed
								&& ti.m_cell.isNumber();
						}
						// Extended cells are left as they are; an empty cell left with the default
						// format is cleared from its row, and shrinkRows is then called for the
						// area's rows.
						if (!ti.m_cell.isExtendedCell())
						{
							if (ti.m_cell.isEmpty()
								&& (ti.m_cell.m_format == this.m_book.getDefaultFormat()))
							{
								ti.m_row.clear(this.firstCol);
								deleteUnused = true;
							}
							else if (bPrecisionChanged)
							{
								oCF.m_valueFormat.setPrecisionAsDisplayed(m_book.getGroup(), ti.m_cell);
							}
						}
					}
				}
				else
				{
					CellRangeIterator ci = new CellRangeIterator(this.sheet, this.area);
					for (boolean bc = ci.getFirst(); true; bc = ci.getNext())
					{
						if (!bc)
						{
							break;
						}

						this.firstRow = ci.m_nRow;
						this.firstCol = ci.m_nCol;
						this.currentCell = ci.m_cell;
						SharedCellFormat format1 = ci.m_cell.m_format;
						SharedCellFormat format2 = this.internFormat(format1);
						ci.m_cell.setFormat(format2);
						boolean bPrecisionChanged = false;
						if (format1.m_valueFormat != format2.m_valueFormat)
						{
							refreshNeeded = true;
							bPrecisionChanged = bPrecisionAsDisplayed
								&& ci.m_cell.isNumber();
						}
						if (!ci.m_cell.isExtendedCell())
						{
							if (ci.m_cell.isEmpty()
								&& ci.m_cell.m_format == this.m_book.getDefaultFormat())
							{
								ci.m_row.clear(this.firstCol);
								deleteUnused = true;
							}
							else if (bPrecisionChanged)
							{
								format2.m_valueFormat.setPrecisionAsDisplayed(m_book.getGroup(), ci.m_cell);
							}
						}
					}
				}
				if (refreshNeeded)
				{
					m_book.invalidateRecalc();
				}
				this.updating = false;
				if (deleteUnused)
				{
					sheet.shrinkRows(area.getRow1(), area.getRow2());
				}
			}
			// Reached only without an exception; otherwise the finally block leaves the formats
			// made so far to the book's next garbage collection.
			skipFormulas = true;
		}
		finally
		{
			// Runs on success and failure: single-format mode invalidates the book, area mode
			// updates the area's rows with the caller's merge-test flag.
			this.updating = false;
			if (!skipFormulas)
			{
				this.m_book.scheduleGarbageCollection();
			}
			if (this.formatHolder != null)
			{
				this.m_book.invalidate(144);
			}
			else
			{
				sheet.updateRows(area.getRow1(), area.getRow2(),
					2080, 3, false, bTestMerge);
			}
		}
		return this.formatHolder == null ? null : this.formatHolder[0];
	}

	/**
	 * The first call for a source format clones it, applies changeFormat, registers the clone and
	 * records its index on the source; later calls return the book format at that index. So 100
	 * cells sharing one format cost one clone and 99 lookups.
	 */
	public SharedCellFormat internFormat(SharedCellFormat format)
	{
		if (this.useChangeFormat)
		{
			return this.changeFormat;
		}

		if (!format.isLegacyNewIndexDefined() || this.m_bCheckEveryFormat)
		{
			SharedCellFormat newFormat = (SharedCellFormat) format.clone(m_book.getNullCopyInfo());
			changeFormat(newFormat);
			SharedCellFormat newFormat2 = m_book.newFormat(newFormat);
			format.setLegacyNewIndex(m_book.m_formats.find(newFormat2));
			return newFormat2;
		}
		else
		{
			return m_book.getFormat(format.getLegacyNewIndex());
		}
	}

	/**
	 * With useChangeFormat, each use flag is true if either format sets it, e.g. false on the
	 * clone and true on changeFormat gives true; otherwise dontChangeFormat adjusts the clone
	 * before it is registered.
	 */
	SharedCellFormat combineFormat(SharedCellFormat format)
	{
		SharedCellFormat newFormat = (SharedCellFormat) format.clone(m_book.getNullCopyInfo());
		if (this.useChangeFormat)
		{
			newFormat.m_bUseAlignmentAndWrap |= this.changeFormat.m_bUseAlignmentAndWrap;
			newFormat.m_bUseBorder |= this.changeFormat.m_bUseBorder;
			newFormat.m_bUseFont |= this.changeFormat.m_bUseFont;
			newFormat.m_bUseFormat |= this.changeFormat.m_bUseFormat;
			newFormat.m_bUseLockedAndHidden |= this.changeFormat.m_bUseLockedAndHidden;
			newFormat.m_bUsePattern |= this.changeFormat.m_bUsePattern;
		}
		else
		{
			this.dontChangeFormat(newFormat);
		}

		return m_book.newFormat(newFormat);
	}

	// these are in the appropriate subclass
	public abstract void dontChangeFormat(SharedCellFormat newFormat);

	/**
	 * internFormat passes a fresh clone, while applyFormat's whole-sheet case passes book formats
	 * directly.
	 */
	public abstract void changeFormat(SharedCellFormat newFormat);
}
