/*
 * Covers two copy paths of Array and the per-iteration bookkeeping of ComputeContext. A copy under
 * an UndoContext makes new elements, while shallowCopy keeps the same element objects. Destination
 * copies recorded between beginIteration and endIteration are forgotten at endIteration. A copy
 * recorded earlier under its handle survives.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ArrayTest
{
    @Test
    void deepCopyMakesNewElementsAndShallowCopyKeepsThem()
    {
        Array source = new Array(CharBuffer.class);
        source.add(new CharBuffer("abc"));
        source.add(new CharBuffer("de"));

        Array deep = new Array(CharBuffer.class);
        // Each element becomes a new CharBuffer with the same text, so deep.get(0) matches in text
        // but not in identity.
        deep.copy(source, new UndoContext());
        assertEquals(2, deep.getSize());
        assertEquals("abc", deep.get(0).toString());
        assertNotSame(source.get(0), deep.get(0));

        Array shallow = new Array(CharBuffer.class);
        shallow.shallowCopy(source, new ComputeContext());
        assertSame(source.get(1), shallow.get(1));
    }

    @Test
    void copiesMadeInAnIterationAreForgottenAfterIt()
    {
        ComputeContext context = new ComputeContext();
        Object kept = new Object(), repeated = new Object();
        // addDstCopy returns a handle, which the final lookup passes back together with the key.
        int handle = context.addDstCopy(kept, "kept copy");

        context.beginIteration();
        context.addDstCopy(repeated, "first copy");
        assertEquals("first copy", context.getDstCopy(repeated));
        context.endIteration();

        // This copy was recorded inside the iteration, so endIteration dropped it.
        assertNull(context.getDstCopy(repeated));
        assertEquals("kept copy", context.getDstCopy(handle, kept));
    }
}
