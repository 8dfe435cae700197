package app.filter;

import com.mirafen.CellException;

/**
 * The filter engine that filters in place: the database rows that the query does not match are
 * hidden. Filtering the whole database (the advanced filter) first shows every data row again;
 * an autofilter column only hides, so the columns' filters add up.
 */
public class ExtractFilterEngine extends FilterEngine
{
    private boolean filtering;
    private boolean extracted;

    public ExtractFilterEngine()
    {
        super(false);
    }

    public void setFiltering(boolean filtering)
    {
        this.filtering = filtering;
    }

    public boolean dataWasExtracted()
    {
        return extracted;
    }

    protected void done(int count, int[] rows) throws CellException
    {
        int first = database.getRow1() + 1;
        int last = database.getRow2();
        if (first > last) {
            extracted = false;
            return;
        }
        if (filtering) {
            dbSheet.setRowHiddenDirect(first, last, false);
        }
        int next = 0;
        int hideFrom = -1;
        for (int row = first; row <= last; row++) {
            if (next < count && rows[next] == row) {
                next++;
                if (hideFrom >= 0) {
                    dbSheet.setRowHiddenDirect(hideFrom, row - 1, true);
                    hideFrom = -1;
                }
            } else if (hideFrom < 0) {
                hideFrom = row;
            }
        }
        if (hideFrom >= 0) {
            dbSheet.setRowHiddenDirect(hideFrom, last, true);
        }
        extracted = count < last - first + 1;
    }
}
