package filter;

import com.mirafen.CellException;
import com.mirafen.Filter;
import com.mirafen.RangeRef;
import com.mirafen.util.NoSuchItemException;

/**
 * A sheet's autofilter as the spreadsheet model hands it out: its filter columns, its range,
 * and stopping it. The sheet's own filter API (app.filter.FilterApi) is one.
 */
public interface AutoFilterRange
{
    int getNumFilters();

    Filter getFilter(int index) throws NoSuchItemException;

    RangeRef getRange();

    void stop() throws CellException;
}
