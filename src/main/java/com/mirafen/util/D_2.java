package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a shape or pivot object cannot do what is asked of it.
 */
public class D_2 extends ShapeException
{
    public D_2()
    {
        super();
    }

    public D_2(CellException.EType type)
    {
        super(type);
    }
}
