package com.mirafen.spreadsheet;

/**
 * The name that the com.mirafen.spreadsheet files give com.mirafen.util.EditException: thrown when an edit
 * of cells would split a merged cell or an array formula, or push cells off the sheet. The error
 * types are those of the util class.
 */
public class EditException extends com.mirafen.util.EditException
{
    public EditException()
    {
        super();
    }

    public EditException(EType type)
    {
        super(type);
    }
}
