/*
 * Holds a snapshot of one cell's value together with its shared format, rich-text runs, text area
 * and hyperlink-followed flag. The holder is filled from a Cell through copy or set and emptied
 * with clear.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.paint.FontRunList;
import com.mirafen.util.CharBuffer;

import com.mirafen.ss.TArea;
/**
* Provides a cell value store.
*/
class CellValueHolder
	extends com.mirafen.util.CellValue
{
	/**
	* The cell's format.
	*/
	SharedCellFormat format;

	boolean formula;
	boolean matrix;
	boolean pending;

	/**
	* Flag for hyperlink being followed.
	*/
	boolean hyperlinkFollowed;

	TArea textArea;
	FontRunList textRuns;

	/**
	 * The undo-based copying that the base type declares is not available here; only the
	 * Cell-based copy and set fill a holder.
	 */
	public com.mirafen.util.CopyableNode newInstance( com.mirafen.util.UndoContext undoContext )
	{
		throw new UnsupportedOperationException();
	}

	public void copy( com.mirafen.util.ArrayValue arrayValue, com.mirafen.util.UndoContext undoContext )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The value comes from the superclass copy, and then the format reference and text runs are
	 * taken from the same cell.
	 */
	public void copy( Cell cell )
	{
		super.copy( cell );

		format = cell.m_format;
		textRuns = cell.getTextRuns();
		
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	/**
	 * Replaces the value with plain text, so any rich-text runs from an earlier copy are dropped.
	 */
	public void set( Cell cell, CharBuffer string )
	{
		setValue( string );

		format = cell.m_format;

		textRuns = null;
		
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}
	
	public final boolean isFormula()
	{ return formula; }

	public final boolean isMatrix()
	{ return matrix; }

	/**
	 * The formula, matrix, pending and hyperlink flags are left unchanged; only the value and
	 * object references are reset.
	 */
	public final void clear()
	{
		super.clear();

		format = null;
		textArea = null;
		textRuns = null;
	}
}
