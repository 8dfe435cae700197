package com.mirafen.util;

/**
 * A registration of a listener with a source, which can be made and undone as a whole.
 */
public interface ModelSource
{
    void register();

    void unregister();

    boolean hasSource();
}
