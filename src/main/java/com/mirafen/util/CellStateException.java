/*
 * Exception for a cell-state error; the no-argument form uses a fixed generic error type tied to
 * the Resources class.
 */
package com.mirafen.util;

import com.mirafen.CellException;

public class CellStateException extends BaseException
{
    public final static CellException.EType eGeneric = new CellException.EType(/*NLS*/Resources.class, 
                                    /*NLS*/1073741828, (short)35);
     
    
    public CellStateException(CellException.EType type)
    {
        super(type);
    }
    
    public CellStateException() 
    {
        this(eGeneric);
    }

}
