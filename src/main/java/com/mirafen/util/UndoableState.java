/*
 * Undo context that starts in save mode and switches once to rollback mode, where isUndoSave and
 * isUndoRollback give opposite answers.
 */
package com.mirafen.util;

public class UndoableState extends UndoContext {

    boolean undoRollback = false;


    public UndoableState() {
        super();
    }

    public UndoableState(Object opHandle) {
        super(opHandle);
    }

    /**
     * Only the first call resets the context.
     */
    public void setUndoRollback() {
        if (!undoRollback) {
            undoRollback = true;
            reset();
        }
    }


    public boolean isUndoSave()     {return !undoRollback;}

    public boolean isUndoRollback() {return undoRollback;}

}
