package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a formula part cannot be made into a reference; its eGeneric type is what the
 * formula parser of this part reports.
 */
public class HC extends KC
{
    public HC()
    {
        super();
    }

    public HC(CellException.EType type)
    {
        super(type);
    }
}
