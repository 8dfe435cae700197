package app.filter;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.util.InvalidIndexException;

/**
 * The public face of a sheet's autofilter (SheetAutoFilter.getAPI): its columns, its range, and
 * stopping it.
 */
public interface AutoFilterApi
{
    int getNumFilters();

    FilterColumnApi getFilter(int index) throws InvalidIndexException;

    RangeRef getRange();

    void stop() throws CellException;
}
