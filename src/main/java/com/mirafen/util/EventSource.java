package com.mirafen.util;

/**
 * A source of events that listeners register with (the pivot cache), under the name that the
 * pivot cache implements.
 */
public interface EventSource extends ListenerSource
{
}
