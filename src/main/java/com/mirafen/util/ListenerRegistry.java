package com.mirafen.util;

/**
 * The ListenerList under the name that CellGroup uses.
 */
public abstract class ListenerRegistry extends ListenerList
{
}
