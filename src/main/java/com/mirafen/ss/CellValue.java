/*
 * Snapshot of a sheet cell's value, together with its format, text runs and hyperlink-followed
 * state. It is filled only from a SheetCell; the generic copy and newInstance throw
 * UnsupportedOperationException.
 */
package com.mirafen.ss;

import com.mirafen.paint.FontRunList;
import com.mirafen.util.CharBuffer;

public class CellValue extends com.mirafen.util.CellValue {
	SharedCellFormat format;
	boolean formula, matrix, flagB;
	boolean hyperlinkFollowed;
	TArea area;
	FontRunList textRuns;

	@Override
	public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext ctxt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(com.mirafen.util.CopySource src, com.mirafen.util.ComputeContext ctxt) {
		throw new UnsupportedOperationException();
	}

	public void copy(SheetCell cell) {
		super.copy(cell);
		format = cell.m_format;
		textRuns = cell.getTextRuns();
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	/**
	 * Takes the value from the buffer rather than from the cell, and drops any text runs.
	 */
	public void set(SheetCell cell, CharBuffer crgch) {
		this.setValue(crgch);
		format = cell.m_format;
		textRuns = null;
		hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	public final boolean isFormula() {
		return formula;
	}

	public final boolean isMatrix() {
		return matrix;
	}

	@Override
	public final void clear() {
		super.clear();
		format = null;
		area = null;
		textRuns = null;
	}
}
