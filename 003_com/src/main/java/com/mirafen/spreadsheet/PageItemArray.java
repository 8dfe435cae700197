package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.Array;

/**
 * An array of RA ranges that getRange returns cast by index.
 */
class PageItemArray extends Array
{
	PageItemArray()
	{
		super(RA.class);
	}

	void addRange(int start, int end) throws CellException
	{
		add(new RA(start, end));
	}

	RA getRange(int i)
	{
		return (RA)items[i];
	}
}
