package com.mirafen.spreadsheet;

/**
 * The name that the com.mirafen.spreadsheet files give com.mirafen.util.SheetException: thrown
 * when a sheet can't carry out an operation. The error types are those of the util class.
 */
public class SheetException extends com.mirafen.util.SheetException
{
    public SheetException()
    {
        super();
    }

    public SheetException(EType type)
    {
        super(type);
    }
}
