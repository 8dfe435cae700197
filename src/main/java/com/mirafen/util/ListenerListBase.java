package com.mirafen.util;

/**
 * A list of listeners under the name that the pivot cache manager's error listeners use.
 */
public abstract class ListenerListBase extends ListenerList
{
}
