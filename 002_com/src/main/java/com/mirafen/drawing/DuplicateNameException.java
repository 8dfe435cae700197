package com.mirafen.drawing;

// SKELETON-H9
public class DuplicateNameException extends com.mirafen.CellException
{
    public DuplicateNameException(String message)
    {
        super(message);
    }
}
