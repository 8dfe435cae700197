package com.mirafen.spreadsheet;

import app.filter.FilterApi;

import com.mirafen.CellException;
import com.mirafen.ss.Formula;
import com.mirafen.ss.SelectionRange;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Persistable;
import com.mirafen.util.UndoContext;

/**
 * The API of a RangeSelection as its default implementation, its hook managers and the hooks
 * implement it: the range API, plus the entry and filter forms that a hook may take over, and the
 * copy that the managers take of a hook's API.
 */
public interface RangeApi extends SelectionRange
{
    FilterApi autoFilter() throws CellException;

    int setEntry(CharBuffer entry) throws CellException;

    void advancedFilter(Formula criteria, boolean unique, boolean headerInput, Formula copyTo)
        throws CellException;

    Persistable getDstCopy(UndoContext context);
}
