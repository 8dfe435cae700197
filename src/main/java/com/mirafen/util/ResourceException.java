/*
 * Exception for resource failures, built with one fixed generic error type tied to the Resources
 * class.
 */
package com.mirafen.util;

import com.mirafen.CellException;

public class ResourceException extends CellException
{
    public final static EType eGeneric = new EType(/*NLS*/Resources.class, 
                                    /*NLS*/1073741826, (short)16);
     
    
    public ResourceException() 
    {
        super(eGeneric);
    }

}
