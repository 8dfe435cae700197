package com.mirafen.util;

import java.util.ArrayList;

/**
 * A bounded list of locale objects, most recently added or found first; past its capacity the
 * least recently used object is dropped.
 */
public class LocaleObjectCache
{
    private final int capacity;
    private final ArrayList objects = new ArrayList();

    public LocaleObjectCache(int capacity)
    {
        this.capacity = Math.max(1, capacity);
    }

    /**
     * The object of kind classGroupId made for these locales, or null.
     */
    public synchronized LocaleObject get(int classGroupId, int format, int ui)
    {
        for (int i = 0; i < objects.size(); i++) {
            LocaleObject obj = (LocaleObject) objects.get(i);
            if (obj.matches(classGroupId, format, ui))
                return touch(i);
        }
        return null;
    }

    /**
     * For a cache that holds one kind of object: the object made for these locales, or null.
     */
    public synchronized LocaleObject get(int format, int ui)
    {
        for (int i = 0; i < objects.size(); i++) {
            LocaleObject obj = (LocaleObject) objects.get(i);
            if (obj.matches(obj.getClassGroupId(), format, ui))
                return touch(i);
        }
        return null;
    }

    public synchronized void add(LocaleObject obj)
    {
        objects.remove(obj);
        objects.add(0, obj);
        while (objects.size() > capacity)
            objects.remove(objects.size() - 1);
    }

    private LocaleObject touch(int i)
    {
        LocaleObject obj = (LocaleObject) objects.remove(i);
        objects.add(0, obj);
        return obj;
    }
}
