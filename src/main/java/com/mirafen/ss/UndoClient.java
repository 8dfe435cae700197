package com.mirafen.ss;

import com.mirafen.drawing.UndoEdit;

/**
 * The book's record of an undoable drawing edit: the edit that the drawing made of its change.
 */
public class UndoClient
{
    public final UndoEdit edit;

    public UndoClient(UndoEdit edit)
    {
        this.edit = edit;
    }
}
