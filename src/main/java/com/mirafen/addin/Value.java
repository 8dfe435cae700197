package com.mirafen.addin;

import com.mirafen.util.CellValue;

/**
 * An argument as an add-in function sees it: its value, read through the cell value methods.
 */
public class Value extends CellValue
{
	public Value(CellValue value)
	{
		copy(value);
	}
}
