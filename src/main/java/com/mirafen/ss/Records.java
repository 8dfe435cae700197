package com.mirafen.ss;

/**
 * The records of a sheet that a file reader loads.
 */
public final class Records
{
    private Records()
    {
    }

    /**
     * What a reader hands on with a sheet's drawing or hidden state (Sheet.setDrawing,
     * setHFDrawing, setHiddenState, setDisplayFlag); the readers pass none yet, and the sheet reads none of it.
     */
    public interface DrawingOptions
    {
    }
}
