package com.mirafen.util;

import java.util.EventListener;

/**
 * The link of a listener (its owner, the pivot range) to the source it listens to (the pivot
 * cache), under the name that the pivot range uses: setSource moves the registration to another
 * source, and a copy links the owner's copy to the source's copy in the same context.
 */
public class SourceHolder extends ListenerRegistration
{
    public SourceHolder(EventListener owner)
    {
        super(owner);
    }
}
