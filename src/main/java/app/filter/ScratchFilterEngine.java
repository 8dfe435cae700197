package app.filter;

/**
 * A filter engine that changes nothing on the sheet: it runs queries one after the other and
 * keeps the rows that all of them match, to be walked with {@link #next} and {@link #getRow}.
 * An autofilter column uses it to list the values that the other columns' filters leave.
 */
public class ScratchFilterEngine extends FilterEngine
{
    private boolean unfiltered = true;
    private int[] rows = new int[0];
    private int count;
    private int position = -1;

    public ScratchFilterEngine()
    {
        super(false);
    }

    /** Back to no query run: every row is included. */
    public void reset()
    {
        unfiltered = true;
        count = 0;
        position = -1;
    }

    /** Whether no query has narrowed the rows yet. */
    public boolean isUnfiltered()
    {
        return unfiltered;
    }

    protected void done(int matchCount, int[] matchingRows)
    {
        if (unfiltered) {
            rows = matchingRows.clone();
            count = matchCount;
            unfiltered = false;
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
