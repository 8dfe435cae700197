/*
 * Checks UndoContext modes and its destination-copy map. getCopyInfo gives a plain, non-undo copy.
 * An UndoableState starts in save mode and switches to rollback, dropping the copies recorded
 * while saving. ObjectFactory.getDstCopy maps an object to its recorded copy, or to itself when
 * none is recorded.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UndoContextTest
{
    @Test
    void plainCopyIsNoUndoAndSaveTurnsIntoRollbackOnce()
    {
        UndoContext plain = UndoContext.getCopyInfo();
        assertFalse(plain.isUndo());

        UndoableState state = new UndoableState("op");
        assertTrue(state.isUndo());
        assertTrue(state.isUndoSave());
        Object src = new Object(), dst = new Object();
        state.addDstCopy(src, dst);
        state.setUndoRollback();
        assertTrue(state.isUndoRollback());
        // After the switch the save flag is off.
        assertFalse(state.isUndoSave());
        // switching to rollback forgets the copies recorded while saving
        assertNull(state.getDstCopy(src));
    }

    @Test
    void referencesFollowTheCopiesOfThisOperation()
    {
        UndoContext context = UndoContext.getCopyInfo();
        Object copied = new Object(), copy = new Object(), shared = new Object();
        context.addDstCopy(copied, copy);
        assertSame(copy, ObjectFactory.getDstCopy(copied, context));
        // An object with no recorded copy comes back as itself, and null gives null.
        assertSame(shared, ObjectFactory.getDstCopy(shared, context));
        assertNull(ObjectFactory.getDstCopy(null, context));
        // release clears the recorded copies.
        context.release();
        assertNull(context.getDstCopy(copied));
    }
}
