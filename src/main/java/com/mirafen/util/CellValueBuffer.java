package com.mirafen.util;

/**
 * A cell value under the name that the trend line and formula code of this part use.
 */
public class CellValueBuffer extends DS
{
    public CellValueBuffer()
    {
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new CellValueBuffer();
    }
}
