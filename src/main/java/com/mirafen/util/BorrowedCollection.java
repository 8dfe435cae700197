package com.mirafen.util;

/**
 * A borrowed collection: copied like a CopyableCollection, and recorded in the context as the copy of its
 * source so that the members that borrow it find the copy.
 */
public interface BorrowedCollection extends CopyableCollection
{
    /**
     * Records dst as the copy of this collection in context.
     */
    default void setDstCopy(BorrowedCollection dst, StrategyCopyContext context)
    {
        context.addDstCopy(this, dst);
    }
}
