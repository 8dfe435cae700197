package com.mirafen.util;

/**
 * A cell value under the name that the trend line and formula code of this part use.
 */
public class BS extends DS
{
    public BS()
    {
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new BS();
    }
}
