package com.mirafen.util;

/**
 * The owner that a Borrowable object is lent to, such as the sheet that shows a drawing; a copy of
 * the borrowable is mapped from the client's source.
 */
public interface BorrowingClient extends CopyTarget {
}
