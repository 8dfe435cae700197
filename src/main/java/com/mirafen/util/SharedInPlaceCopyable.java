package com.mirafen.util;

/**
 * A shared object that is also copied in place: recorded once per context like a QF, and
 * filled and cleared like a DeepCopyable.
 */
public interface SharedInPlaceCopyable extends QF, DeepCopyable
{
}
