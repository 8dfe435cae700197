package app.filter;

import com.mirafen.CellException;

/**
 * Finds the rows of a database range that match a query and hands them to an output.
 */
public interface Extractor
{
    void extract(ExtractOutput output, ExtractQuery query) throws CellException;
}
