/*
 * Sets formats over a sheet range: both callbacks flag the shared cell format as using a format,
 * and changeFormat also stores the value format held here.
 */
package com.mirafen.ss;

import com.mirafen.util.ValueFormat;

class FormatCopyMode extends FormatApplier
{
	ValueFormat m_bUseFormat;

	FormatCopyMode(Sheet sheet, TArea range, ValueFormat bUseFormat)
	{
		super(sheet, range);

		m_bUseFormat = bUseFormat;
	}

	public void dontChangeFormat(SharedCellFormat state)
	{
		state.m_bUseFormat = true;
	}

	public void changeFormat(SharedCellFormat state)
	{
		state.m_valueFormat = m_bUseFormat;
		state.m_bUseFormat = true;
	}
}
