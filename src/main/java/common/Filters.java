package common;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Picks elements out of an iteration.
 */
public final class Filters
{
    /**
     * Says whether an element is wanted.
     */
    public interface Selector
    {
        boolean select(Object obj);
    }

    private Filters()
    {
    }

    /**
     * The elements of source that selector wants, in order. They are collected first, so the
     * collection behind source may be changed while the result is walked.
     */
    public static Iterator select(Iterator source, Selector selector)
    {
        ArrayList<Object> selected = new ArrayList<Object>();
        while (source.hasNext())
        {
            Object obj = source.next();
            if (selector.select(obj))
                selected.add(obj);
        }
        return selected.iterator();
    }
}
