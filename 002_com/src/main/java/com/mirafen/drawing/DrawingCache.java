package com.mirafen.drawing;

import com.mirafen.util.CellGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The texture pictures of fills, shared by every drawing of a group: a fill that reads a
 * texture already held reuses it.
 */
public class DrawingCache
{
    private static final Map<CellGroup, DrawingCache> caches = new WeakHashMap<CellGroup, DrawingCache>();

    private final Map<Object, FillBlip> textures = new HashMap<Object, FillBlip>();

    /** The cache of a group, made on first use. */
    public static synchronized DrawingCache getInstance(CellGroup group)
    {
        DrawingCache cache = caches.get(group);
        if (cache == null) {
            cache = new DrawingCache();
            caches.put(group, cache);
        }
        return cache;
    }

    public synchronized FillBlip getTexture(Object key)
    {
        return textures.get(key);
    }

    public synchronized void addTexture(FillBlip texture)
    {
        textures.put(texture.getKey(), texture);
    }
}
