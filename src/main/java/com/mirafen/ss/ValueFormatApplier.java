package com.mirafen.ss;

import com.mirafen.util.ValueFormat;

/**
 * Gives the cells of an area one number format (Sheet.setValFormat).
 */
public class ValueFormatApplier extends FormatApplier
{
	private final ValueFormat format;

	public ValueFormatApplier(Sheet sheet, TArea area, ValueFormat format)
	{
		super(sheet, area);
		this.format = format;
	}

	@Override
	public void changeFormat(SharedCellFormat toFormat)
	{
		toFormat.m_valueFormat = format;
		toFormat.m_bUseFormat = true;
	}

	/**
	 * A format kept as it is still counts as defining its number format.
	 */
	@Override
	public void dontChangeFormat(SharedCellFormat toFormat)
	{
		toFormat.m_bUseFormat = true;
	}
}
