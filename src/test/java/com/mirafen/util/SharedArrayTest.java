/*
 * Checks IndexedArray as a table of unique entries. makeNew returns the stored entry equal to its
 * argument, or else stores a new copy. compact drops entries not kept and renumbers the rest.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SharedArrayTest
{
    /**
     * Entries compare by value alone, which is how makeNew finds an equal stored entry.
     */
    static class Code extends SharedFormatBase
    {
        int value;

        Code(int value)
        {
            this.value = value;
        }

        protected Copyable sharedNewInstance(ComputeContext context)
        {
            return new Code(0);
        }

        protected void sharedCopy(CopySource source, ComputeContext context)
        {
            value = ((Code) source).value;
            super.sharedCopy(source, context);
        }

        public int compare(CopySource other)
        {
            // Returns 0 for equal values and 1 otherwise; only equality matters for lookup here.
            return value == ((Code) other).value ? 0 : 1;
        }
    }

    @Test
    void keepsOneOfEachAndCompactsTheUnused()
    {
        IndexedArray table = new IndexedArray(Code.class, 10);
        Code first = (Code) table.makeNew(new Code(1));
        Code two = new Code(2);
        Code second = (Code) table.makeNew(two);
        // makeNew stores a copy and not the object passed in.
        assertNotSame(two, second);
        assertSame(first, table.makeNew(new Code(1)));
        Code third = (Code) table.makeNew(new Code(3));
        assertEquals(3, table.getSize());

        // Only third is marked used, yet after compact(1) first stays at index 0 while second is
        // dropped. The size goes from 3 to 2 and third moves to index 1.
        table.prepareNewIndex(1);
        third.setUsed();
        assertTrue(table.needsCompacting(1));
        table.compact(1);
        assertEquals(2, table.getSize());
        assertSame(first, table.getObject(0));
        assertSame(third, table.getObject(1));
        assertEquals(1, third.getNewIndex());
        assertFalse(table.needsCompacting(2));
    }
}
