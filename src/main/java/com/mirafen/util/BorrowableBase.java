package com.mirafen.util;

/**
 * Base of the borrowable objects. A copy within a group is made by cloneInGroup, the copy is
 * mapped from its source by mapDstCopy, and discard lets the object go through onDiscard.
 */
public abstract class BorrowableBase extends SharedObject implements Borrowable {
    private boolean discarded;

    public BorrowableBase() {
    }

    protected BorrowableBase(BorrowableBase src, ComputeContext context) {
        super(src, context);
    }

    public abstract BorrowingClient getBorrowingClient();

    /**
     * A copy of this object for the same group; by default a clone.
     */
    protected Borrowable cloneInGroup(ComputeContext context) {
        return (Borrowable) clone(context);
    }

    /**
     * Records this object as the copy of src in the context; on a move src's client is mapped to
     * this object's client as well.
     */
    protected void mapDstCopy(BorrowingClient src, ComputeContext context, boolean fMove) {
        context.addDstCopy(src, this);
        if (fMove && src instanceof Borrowable && getBorrowingClient() != null)
            context.addDstCopy(((Borrowable) src).getBorrowingClient(), getBorrowingClient());
    }

    public boolean isDiscarded() {
        return discarded;
    }

    /**
     * Lets the object go, once; onDiscard does the work.
     */
    public void discard() {
        if (!discarded) {
            discarded = true;
            onDiscard();
        }
    }

    /**
     * What discarding does; by default the object is destroyed.
     */
    protected void onDiscard() {
        destroy();
    }
}
