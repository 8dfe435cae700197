package app.filter;

/**
 * A filter engine that changes nothing on the sheet: it runs queries one after the other and
 * keeps the rows that all of them match, to be walked with {@link #next} and {@link #getRow}.
 * An autofilter column uses it to list the values left by the other columns' filters.
 */
public class FilterWorker extends Database
{
    private boolean allRows = true;
    private int[] rows = new int[0];
    private int count;
    private int position = -1;

    public FilterWorker()
    {
        super(false);
    }

    /** Back to no query run: every row is included. */
    public void reset()
    {
        allRows = true;
        count = 0;
        position = -1;
    }

    /** Whether no query has narrowed the rows yet. */
    public boolean includesAllRows()
    {
        return allRows;
    }

    public void done(int matchCount, int[] matchingRows)
    {
        if (allRows) {
            rows = new int[matchCount];
            System.arraycopy(matchingRows, 0, rows, 0, matchCount);
            count = matchCount;
            allRows = false;
        } else {
            // keep the rows that both the earlier queries and this one match
            int kept = 0;
            for (int i = 0, j = 0; i < count && j < matchCount; ) {
                if (rows[i] == matchingRows[j]) {
                    rows[kept++] = rows[i];
                    i++;
                    j++;
                } else if (rows[i] < matchingRows[j]) {
                    i++;
                } else {
                    j++;
                }
            }
            count = kept;
        }
        position = -1;
    }

    /** Moves to the next included row; false when there is none left. */
    public boolean next()
    {
        if (position + 1 < count) {
            position++;
            return true;
        }
        return false;
    }

    /** The row that {@link #next} moved to. */
    public int getRow()
    {
        return rows[position];
    }
}
