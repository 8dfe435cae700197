package app.filter;

import com.mirafen.CellException;

/**
 * Receives the result of a criteria extraction: the database rows that match the query.
 */
public interface ExtractOutput
{
    /**
     * @param count number of matching rows
     * @param rows the matching sheet rows, ascending, in the first count slots
     */
    void done(int count, int[] rows) throws CellException;
}
