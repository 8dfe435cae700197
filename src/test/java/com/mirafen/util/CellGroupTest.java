/*
 * Exercises CellGroup in four ways. A group that has screen preferences attached is still
 * collected once nothing else refers to it. Its lock counts nested takes by one key and can be
 * unwound and rewound to the same depth. Release listeners run only when the outermost hold ends.
 * setName moves a member into an existing group of that name and carries any held lock across.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CellGroupTest
{
    /** Records the group that it was put in. */
    static final class Member implements GroupMember
    {
        /**
         * The last group handed to setGroup, read by the naming test to see where a member ended
         * up.
         */
        CellGroup group;

        public void setGroup(CellGroup group)
        {
            this.group = group;
        }
    }

    @Test
    void aGroupNoLongerUsedIsDroppedWithTheScreenPreferencesKeptForIt() throws Exception
    {
        CellGroup group = new CellGroup();
        // The same group yields the same preferences object, so preferences are kept per group.
        com.mirafen.paint.ScreenPreferences preferences = com.mirafen.paint.ScreenPreferences.getPreferences(group);
        assertSame(preferences, com.mirafen.paint.ScreenPreferences.getPreferences(group));
        // Only a weak reference is kept, and clearing both strong locals leaves nothing in the
        // test holding the group.
        java.lang.ref.WeakReference<CellGroup> dropped = new java.lang.ref.WeakReference<CellGroup>(group);
        group = null;
        preferences = null;
        // System.gc is only a request, so the loop retries up to 50 times at 20 ms each, about one
        // second, before the assertion.
        for (int i = 0; i < 50 && dropped.get() != null; i++)
        {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dropped.get());
    }

    @Test
    void lockIsReentrantAndUnwindRewindKeepsItsDepth()
    {
        CellGroup group = new CellGroup();
        Object key = new Object();
        // Two takes by the same key nest, and another key cannot get the lock while they hold.
        group.getLock(key);
        group.getLock(key);
        assertTrue(group.hasLock(key));
        assertFalse(group.canGetLock(new Object()));

        // unwindLock drops the whole hold at once and returns its depth, 2 here; with nothing held
        // it returns 0.
        assertEquals(2, group.unwindLock(key));
        assertFalse(group.hasLock(key));
        assertEquals(0, group.unwindLock(key));

        // rewindLock restores the depth of 2 returned earlier, so it takes two releases to let go
        // again.
        group.rewindLock(key, 2);
        group.releaseLock(key);
        assertTrue(group.hasLock(key));
        group.releaseLock(key);
        assertFalse(group.hasLock(key));
    }

    @Test
    void releaseListenersFireOnceAtTheOutermostRelease()
    {
        CellGroup group = new CellGroup();
        int[] calls = new int[1];
        group.getLock();
        group.getLock();
        // The listener is added while the lock is held twice.
        group.addReleaseLockListener(() -> calls[0]++);
        // The inner release leaves one hold, so the listener has not run yet; only the second,
        // outermost release runs it.
        group.releaseLock();
        assertEquals(0, calls[0]);
        group.releaseLock();
        assertEquals(1, calls[0]);
        // A later outermost release does not run it again, so the listener fires once after being
        // added.
        group.getLock();
        group.releaseLock();
        assertEquals(1, calls[0]);
    }

    @Test
    void namingJoinsTheGroupOfThatNameAndCarriesTheLockOver() throws Exception
    {
        // nanoTime keeps the name unique to this run of the test.
        String name = "CellGroupTest-" + System.nanoTime();
        CellGroup first = new CellGroup();
        Member firstMember = new Member();
        first.add(firstMember);
        // a sole member names its own group
        assertSame(first, first.setName(name, firstMember));

        CellGroup second = new CellGroup();
        Member secondMember = new Member();
        second.add(secondMember);
        // second holds its lock two deep before joining.
        second.getLock();
        second.getLock();
        // Naming second after first's name returns first and moves secondMember into it. It also
        // hands over second's two-deep hold, which first then unwinds.
        assertSame(first, second.setName(name, secondMember));
        assertSame(first, secondMember.group);
        assertFalse(second.hasLock());
        assertEquals(2, first.unwindLock());

        // with another member left, dropping the name moves the caller to a new group
        CellGroup moved = first.setName(null, firstMember);
        assertNotSame(first, moved);
        assertSame(moved, firstMember.group);
        // first keeps its name after firstMember leaves it.
        assertEquals(name, first.getName());
    }
}
