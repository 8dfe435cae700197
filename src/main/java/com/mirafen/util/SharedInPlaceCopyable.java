package com.mirafen.util;

/**
 * A shared object that is also copied in place: recorded once per context like a SharedConst, and
 * filled and cleared like a DeepCopyable.
 */
public interface SharedInPlaceCopyable extends SharedConst, DeepCopyable
{
}
