package com.mirafen.util;

/**
 * A shared object lent to a client, which uses it without owning it; it is discarded when the
 * client lets it go.
 */
public interface Borrowable extends Shareable {

    BorrowingClient getBorrowingClient();

    void discard();
}
