package com.mirafen.drawing;

import com.mirafen.ss.UndoClient;

/**
 * An object whose changes to drawings can be undone: it hands the undo client that records
 * an edit.
 */
public interface UndoableObject
{
    UndoClient getUndoClient(UndoEdit edit);
}
