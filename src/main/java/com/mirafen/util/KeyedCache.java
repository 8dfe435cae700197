package com.mirafen.util;

import java.util.HashMap;

/**
 * Objects of a group kept for reuse and found by a probe key: an entry is found when the probe
 * equals it (equal hash codes included).
 */
public class KeyedCache
{
    private final HashMap entries = new HashMap();

    /**
     * A cache for the objects of group; the group's lock serializes its users.
     */
    public KeyedCache(CellGroup group)
    {
    }

    public synchronized Object get(Object key)
    {
        return entries.get(key);
    }

    public synchronized void add(Object entry)
    {
        entries.put(entry, entry);
    }

    /**
     * Drops every entry.
     */
    public synchronized void destroy()
    {
        entries.clear();
    }
}
