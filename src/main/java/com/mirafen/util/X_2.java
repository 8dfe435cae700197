package com.mirafen.util;

/**
 * The source of an I(X_2, NodeCopyContext) copy: an ArrayValue, so the same object is the source of the
 * CopyableNode copies, and a CopyItem for the sharedCopy form.
 */
public interface X_2 extends ArrayValue, CopyItem
{
}
