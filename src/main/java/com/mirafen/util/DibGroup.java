package com.mirafen.util;

import java.util.ArrayList;

/**
 * The pictures (device independent bitmaps) that a group of drawings holds in common, which a new
 * drawing may take over.
 */
public class DibGroup {
    private final ArrayList<Object> pictures = new ArrayList<>();

    public int add(Object picture) {
        pictures.add(picture);
        return pictures.size() - 1;
    }

    public Object get(int index) {
        return pictures.get(index);
    }

    public int getCount() {
        return pictures.size();
    }
}
