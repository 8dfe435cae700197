package app.filter;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;

/**
 * The filter engine that filters in place: the database rows that the query does not match are
 * hidden. As the advanced filter (useDatabase) it first shows every data row again; as an
 * autofilter column it only hides, so the columns' filters add up.
 */
public class ExtractFilter extends Database
{
    private boolean useDatabase;
    private boolean extracted;

    public ExtractFilter()
    {
        super(false);
    }

    public void setUseDatabase(boolean useDatabase)
    {
        this.useDatabase = useDatabase;
    }

    public boolean dataWasExtracted()
    {
        return extracted;
    }

    public void done(int count, int[] rows) throws CellException
    {
        if (getDatabase().getAreaCount() == 0) {
            return;
        }
        Sheet sheet = getDatabase().m_sheet;
        TArea db = getDatabase().getArea(0);
        int first = db.getRow1() + 1;
        int last = db.getRow2();
        if (first > last) {
            extracted = false;
            return;
        }
        if (useDatabase) {
            sheet.setRowHiddenDirect(first, last, false);
        }
        int next = 0;
        int hideFrom = -1;
        for (int row = first; row <= last; row++) {
            boolean match = next < count && rows[next] == row;
            if (match) {
                next++;
                if (hideFrom >= 0) {
                    sheet.setRowHiddenDirect(hideFrom, row - 1, true);
                    hideFrom = -1;
                }
            } else if (hideFrom < 0) {
                hideFrom = row;
            }
        }
        if (hideFrom >= 0) {
            sheet.setRowHiddenDirect(hideFrom, last, true);
        }
        extracted = count < last - first + 1;
    }
}
