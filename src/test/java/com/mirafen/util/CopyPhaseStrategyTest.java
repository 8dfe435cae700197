/*
 * Checks how the CopyPhaseStrategy singletons treat the roles a member can play in a copy. Full
 * members are copied into the given destination. Identity members get a new instance only under an
 * undo save. Borrowed shared constants resolve to the copy recorded in the context, where the
 * first record wins. Dispose clears a full member and leaves a borrowed one. The last test shows
 * CopyStrategy handing back the same copy strategy for ComputeContext callers, with the same
 * assign rules.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CopyPhaseStrategyTest
{
    /** A fully copied member: newInstance, copy in place and clear. */
    static class Box implements DeepCopyable
    {
        /**
         * The one piece of state that copy moves and clear resets, so each test can see which of
         * the two happened.
         */
        int value;

        Box(int value)
        {
            this.value = value;
        }

        /**
         * Returns a blank Box, so a new instance shows up as a different object holding 0.
         */
        public StrategyCopyable newInstance(StrategyCopyContext context)
        {
            return new Box(0);
        }

        public void copy(CopyItem source, StrategyCopyContext context)
        {
            value = ((Box) source).value;
        }

        public void clear()
        {
            value = 0;
        }
    }

    /** A shared constant: borrowed, copied once per context. */
    static class Shared implements SharedConst
    {
        /**
         * Returns a fresh Shared; copy does nothing, since the tests compare only identities.
         */
        public Copyable newInstance(ComputeContext context)
        {
            return new Shared();
        }

        public void copy(CopySource source, ComputeContext context)
        {
        }
    }

    /**
     * A context that reports an undo save, the case in which the newInstance strategy replaces
     * identity members.
     */
    static class Undo extends StrategyCopyContext
    {
        public boolean isUndoSave()
        {
            return true;
        }
    }

    @Test
    void copyStrategyCopiesFullMembersInPlaceAndKeepsSourceValues()
    {
        CopyPhaseStrategy copy = CopyPhaseStrategy.getCopyMethodStrategy();
        StrategyCopyContext context = new StrategyCopyContext();
        Box src = new Box(7);
        Box dst = new Box(3);

        // clone returns the destination it was given, which now holds the source value 7.
        assertSame(dst, copy.full().clone(src, dst, context));
        assertEquals(7, dst.value);
        // assign takes the source value and then the destination value, and the plain copy
        // strategy returns the source, 3.
        assertEquals(3, copy.full().assign(3, 9, context));
        // A set-destination copy keeps what the destination holds.
        assertEquals(9, CopyPhaseStrategy.getSetDstCopyMethodStrategy().full().assign(3, 9, context));
        assertTrue(copy.isCopy());
        assertFalse(copy.isNewInstance());
    }

    @Test
    void newInstancePreallocatesIdentityMembersOnlyUnderUndo()
    {
        CopyPhaseStrategy newInstance = CopyPhaseStrategy.getNewInstanceMethodStrategy();
        Box src = new Box(5);
        Box dst = new Box(2);

        // A plain copy keeps the destination; under undo a new instance replaces it and the old
        // one is cleared.
        assertSame(dst, newInstance.identity(new StrategyCopyContext()).clone(src, dst, new StrategyCopyContext()));
        Box made = (Box) newInstance.identity(new Undo()).clone(src, dst, new Undo());
        assertNotSame(dst, made);
        assertEquals(0, dst.value);
        assertTrue(newInstance.isNewInstance());
        // The pre-copy phase is a different strategy and does not report newInstance.
        assertFalse(CopyPhaseStrategy.getPreCopyMethodStrategy().isNewInstance());
    }

    @Test
    void sharedConstantsAreBorrowedAndTheirFirstDestinationWins()
    {
        StrategyCopyContext context = new StrategyCopyContext();
        Shared src = new Shared();
        Shared first = new Shared();
        Shared second = new Shared();

        // borrowedFinal records a destination for src in the context. A second copy of the same
        // src leaves the first record in place, so first is found and not second.
        CopyPhaseStrategy.CopyMethod finalDst = CopyPhaseStrategy.getCopyMethodStrategy().borrowedFinal();
        finalDst.copy(src, first, context);
        finalDst.copy(src, second, context);
        assertSame(first, context.getDstCopy(src));

        // Borrowed under COPY, a shared member resolves to the copy recorded for it.
        assertSame(first, CopyPhaseStrategy.getCopyMethodStrategy().borrowed().clone(src, null, context));
        // Outside the borrowed role a shared constant is refused.
        assertThrows(UnsupportedOperationException.class,
                () -> CopyPhaseStrategy.getCopyMethodStrategy().full().clone(src, second, context));
    }

    @Test
    void disposeClearsIdentityAndFullMembersOnly()
    {
        // Dispose copies take a null source and act on the destination alone.
        CopyPhaseStrategy dispose = CopyPhaseStrategy.getDisposeMethodStrategy();
        StrategyCopyContext context = new StrategyCopyContext();
        Box full = new Box(4);
        Box borrowed = new Box(6);

        dispose.full().copy(null, full, context);
        dispose.borrowed().copy(null, borrowed, context);
        // The full member is cleared from 4 to 0, while the borrowed member keeps its 6.
        assertEquals(0, full.value);
        assertEquals(6, borrowed.value);
        assertTrue(dispose.isDispose());
    }

    @Test
    void computeContextCallsRunTheSameStrategiesOnCopyablesOfTheOtherForm()
    {
        CopyStrategy copy = CopyStrategy.getCopyMethodStrategy();
        ComputeContext context = new ComputeContext();
        DS src = new DS();
        src.setValue(4.5);
        DS dst = new DS();

        assertSame(CopyPhaseStrategy.getCopyMethodStrategy(), copy);
        // Copying a DS through full() moves its number 4.5 into dst.
        copy.full().copy(src, dst, context);
        assertEquals(4.5, dst.getNumber());
        // assign follows the same rule as before: copy returns the source 4.5, and set-destination
        // keeps the destination 1.0.
        assertEquals(4.5, copy.full().assign(4.5, 1.0, context));
        assertEquals(1.0, CopyStrategy.getSetDstCopyMethodStrategy().full().assign(4.5, 1.0, context));
    }
}
