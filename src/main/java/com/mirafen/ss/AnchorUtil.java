package com.mirafen.ss;

/**
 * Helpers for the hit lists of cell anchors: an edit of a sheet collects the anchors it touches
 * in lists chained through CellAnchor.setNextHit, newest first.
 */
public final class AnchorUtil
{
    private AnchorUtil()
    {
    }

    /**
     * Unchains every anchor of the list that starts at head and clears its hit state.
     */
    public static void clearAnchorHits(CellAnchor head)
    {
        CellAnchor anchor = head;
        while (anchor != null)
        {
            CellAnchor next = anchor.getNextHit();
            anchor.setNextHit(null);
            anchor.clearHits();
            anchor = next;
        }
    }
}
