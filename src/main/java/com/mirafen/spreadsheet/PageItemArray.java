package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.Array;

/**
 * An array of ranges, each a start and end held in an IntPair, that getRange returns cast by
 * index.
 */
class PageItemArray extends Array
{
	PageItemArray()
	{
		super(IntPair.class);
	}

	void addRange(int start, int end) throws CellException
	{
		add(new IntPair(start, end));
	}

	IntPair getRange(int i)
	{
		return (IntPair)elements[i];
	}
}
